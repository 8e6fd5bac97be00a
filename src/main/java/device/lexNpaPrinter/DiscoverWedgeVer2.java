package device.lexNpaPrinter;

import commands.Command;

import core.Element;
import core.ListElem;
import core.NoSuchElementException;
import core.NullElem;
import core.ObjectStore;
import core.OperationElem;
import core.StringElem;

import logging.Severity;
import logging.log;

import transport.rules.CommunicationException;

import util.ObjectModel;

/**
 * Same discovery as DiscoverWedgeVer1, but the slots come from the Extended Option Characteristics
 * reply instead of from code levels.
 */
public class DiscoverWedgeVer2 extends OperationElem {

  /**
   * Bit values of the external-interface mask, read from child "5" of each option item. Only the
   * SCSI and FAX bits are tested below.
   */
  static final int WEDGE_INTERFACE_TOKEN_RING_4MBIT   = 0x0001;
  static final int WEDGE_INTERFACE_TOKEN_RING_16MBIT  = 0x0002;
  static final int WEDGE_INTERFACE_ETHERNET802_3      = 0x0010;
  static final int WEDGE_INTERFACE_ETHERNETDIX        = 0x0020;
  static final int WEDGE_INTERFACE_LOCALTALK          = 0x0100;
  static final int WEDGE_INTERFACE_SCSI               = 0x0200;
  static final int WEDGE_INTERFACE_PDDI               = 0x0400;
  static final int WEDGE_INTERFACE_PARALLEL           = 0x1000;
  static final int WEDGE_INTERFACE_SERIAL             = 0x2000;
  static final int WEDGE_INTERFACE_IR                 = 0x4000;
  static final int WEDGE_INTERFACE_FAX                = 0x8000;

  // Find all the 'Extended Option Container' items applicable
  // and add LexMarkNetWedge objects (for all present devices corresponding
  // to the 'Extended Option Container' items) to the devices-set, to get
  // the vendor information.
  public Element eval( Element device, ListElem args ) {
    try {
      // Key of the commands cache. The command is going to be sent out to the
      // printer only if it is not present in this cache.
      String dataName = "Npa.Request.LexmarkExtension.BaseCommandExtension.DeviceCharacteristics.ExtendedOptionCharacteristics";
      // _npaCache lives on the device, so the option data is requested at most once and reused on
      // later calls.
      Element npaCache = device.getChild( "_npaCache" ) ;
      Element rootChild = null ;
      Element childValues = null ;

      try {
        childValues = npaCache.getChild( dataName ) ;
      }
      catch ( NoSuchElementException e ) {
        // Sent only on a cache miss. If sending fails, nothing is cached and the outer catch logs
        // a warning.
        Command cmd = ( Command ) ObjectStore.callMethod( "commands",
                                                          "newCommand",
                                                          new ListElem().add( dataName ) );
        childValues = ObjectStore.callMethod( "commands",
                                              "sendCommand",
                                              new ListElem()
                                              .add( device )
                                              .add( ( Element )cmd ) ).getChild( "data" ) ;
        // Keep the reply data for later calls
        npaCache.addChild( dataName, childValues ) ;
      }
      // Parse the returned encoded information ( according to the data format)
      int index = 1 ;
      try {
        // The extended option container lies below the root container.
        rootChild = childValues.getChild( "1" );
      }
      catch (NoSuchElementException e )
      {
        // A missing root container aborts the whole discovery through the outer catch.
        throw new Exception("Unable to get the Root Container.");
      }

      try
      {
        // The options sit at data/1/1. If they are absent, this is treated as normal: it is logged
        // as information and nothing is probed.
        childValues = rootChild.getChild( "1" );
      }
      catch (NoSuchElementException e ) {
        // The requested information is not available in the response, therefore return
        // without further processing.
        ObjectModel.logWithDevice( device, "device.refine",
                                   Severity.INFORMATION,
                                   "Unable to get the Extended Option Container." , e);
        return NullElem.getInstance();
      }

      try {
        // Option items are keyed "1", "2", … without gaps. The first missing index ends the loop,
        // so any item after a gap is never seen.
        for ( ; ; index++ ) {
          Element e0 = null ;
          try {
            e0 = childValues.getChild( String.valueOf(index) ) ;
          }
          catch ( NoSuchElementException e ) {
            break ;
          }
          int slotNumber = 0;
          try {
            // Child "1" must hold a Long. Any other type throws ClassCastException, which ends the
            // discovery through the outer catch.
            slotNumber = ( int ) ( ( Long ) e0.getChild( "1" ).objectValue() )
              .intValue() ;
          }
          catch ( NoSuchElementException e ) {
            // Without the slot number this option item is skipped.
            log.write( "device.refine",
                       Severity.WARNING,
                       new StringBuffer( "Unable to get the slot number for the tunneled device, index=" )
                       .append(index).toString() ) ;
            // continue still increments index, so the next item is read.
            continue;
          }
          int interfaceMaskValue = 0;
          try {
            interfaceMaskValue = ( int ) ( ( Long ) e0.getChild( "5" ).objectValue() )
              .intValue() ;
          }
          catch ( NoSuchElementException e ) {
            // If the attribute specified by the Key is not found, then we have an error, and
            // hence return without further processing.
            log.write( "device.refine",
                       Severity.WARNING,
                       new StringBuffer( "Unable to get the Bit Mask of External Interfaces for slot: " )
                       .append(slotNumber).toString() ) ;
            // The rethrow is caught after the loop, so every remaining item is skipped and the
            // method still returns normally.
            throw e ;
          }
          // Only items with SCSI set and FAX clear are probed. For example, 0x0210 (SCSI plus
          // Ethernet 802.3) qualifies, but 0x8200 does not.
          if( ( ( interfaceMaskValue&WEDGE_INTERFACE_FAX ) == 0 ) &&
              ( ( interfaceMaskValue&WEDGE_INTERFACE_SCSI) == WEDGE_INTERFACE_SCSI) ) {
            try {
              // Now, obtain the Npa mode of the device
              if(device.getChild("capabilities").hasChild("_extendedDsaSupport")) {
                // Devices with extended DSA support don't support the "Omvar.Request.Read"
                // command; the equivalent information is obtained by reading the NVRAM
                // variable: "nvram.general.netXNpaMode" for slot X.
                String netNpaModeName = new StringBuffer()
                  .append( "nvram.general.net" ).append( slotNumber )
                  .append( "NpaMode" ).toString();
                // For slot 2 the variable is "nvram.general.net2NpaMode", and the reply is keyed
                // by the same name.
                Element reply = ObjectStore.callMethod( device,
                                                        "getNvramVariable",
                                                        new ListElem().add( "English" )
                                                        .add( netNpaModeName ));
                try
                {
                  // A zero or missing NPA mode skips the item.
                  if ( reply.getChild( netNpaModeName )
                    .getChild( "value" ).intValue() == 0 ) {
                    continue;
                  }
                }
                catch ( NoSuchElementException e ) {
                  continue;
                }
              }
              else {
                // For slot 2 this gives "Net2 Npa Mode".
                String netNpaModeName = new StringBuffer()
                  .append( "Net" ).append( slotNumber )
                  .append( " Npa Mode" ).toString();
                Element cmd = ( Element ) ObjectStore.callMethod( "commands",
                                                                  "newCommand",
                                                                  new ListElem()
                                                                  .add( "Omvar.Request.Read" ) );
                cmd.addChild( netNpaModeName, NullElem.getInstance() );
                Element reply = ( Element ) ObjectStore.callMethod(
                  "commands",
                  "sendCommand",
                  new ListElem()
                  .add( device )
                  .add(  cmd  ) );
                if ( reply.getChild( netNpaModeName )
                       .getChild( "value" )
                       .intValue() == 0 ) {
                  continue;
                }
              }
            }
            catch ( CommunicationException pe ) {
              // Device does not support this command
              continue;
            }
            catch ( Exception pe ) {
              // Log the failure
              ObjectModel.logWithDevice( device,
                                         "device.refine",
                                         Severity.ERROR,
                                         new StringBuffer( "Could not obtain the NPA mode on slot: " )
                                         .append( slotNumber ).toString(),
                                         pe );
              continue;
            } /* yrt */
            /*
             * Determine if the slot has a LexMarkNetwedge by adding
             * an appropriate wedge to the device set and sending
             * a LexMarkNetwedge-specific command and then removing
             * the wedge from the device set
             */
            Element deviceSet = null;
            // These are declared outside the try so the finally block can still remove the wedge.
            // newrefId stays null if addDevice throws, so nothing is removed in that case.
            String newrefId = null;
            try {
              deviceSet = ( Element ) ObjectStore.getAttribute( "deviceRefinery" );
              Element wedge = ObjectStore.instantiate( "LexMarkNetWedge", null );
              newrefId = ObjectStore.callMethod( deviceSet,
                                                        "addDevice",
                                                        new ListElem().add( wedge ) ).stringValue();
              String slot = new StringBuffer( "printerSlot" ).append( slotNumber ).toString();
              // If this lookup or any later step throws after addDevice, the finally block removes
              // the wedge.
              Element slotValue = device.getChild( "_slotIds" ).getChild( slot );
              // The address is cloned so that each wedge gets its own relativeDestination and
              // tunneledDevice.
              Element wedgeAddress = (Element) args.getChild(0).clone();
              // give the wedge address the details of the printer it is wedging
              String pid = ObjectStore.getName( device );
              wedgeAddress.setChild( "relativeDestination", new StringElem(slot) );
              wedgeAddress.setChild( "tunneledDevice", new StringElem(pid) );
              // add the address to the device
              wedge.getChild( "addresses" ).addChild( wedgeAddress, 0 );

              Command c = ( Command) ObjectStore.callMethod( "commands",
                                                             "newCommand",
                                                             new ListElem().add( "Navm.Request.Read" ) );
              c.setAttribute( "SCSI Copier Option Status", null );
              Element reply = (Element) ObjectStore.callMethod( "commands",
                                                                "sendCommand",
                                                                new ListElem().add( wedge ).add( (Element)c ) );

              // Also read the model ID; a wedge reporting model ID 1 is not tunneled through.
              Command cc = ( Command) ObjectStore.callMethod( "commands",
                                                              "newCommand",
                                                              new ListElem().add( "Navm.Request.Read" ) );
              cc.setAttribute( "Model ID", null );
              // If either Navm read throws, no tunnel is created, and the finally block still
              // removes the wedge.
              Element replyc = (Element) ObjectStore.callMethod( "commands",
                                                                 "sendCommand",
                                                                 new ListElem().add( wedge ).add( (Element)cc ) );

              // remove the LexMarkNetWedge from the network
              ObjectStore.callMethod( deviceSet,
                                      "removeDevice",
                                      new ListElem().add( newrefId ) );
              // newrefId is cleared after a normal removal so the finally block does not remove
              // the wedge a second time.
              newrefId = null;
              // if the slot has a lexmarknetwedge
              if ( (reply.hasChild( "SCSI Copier Option Status" )) &&
                   ( 1 != replyc.getChild("Model ID").getChild("value").intValue()) ) {
                // tunnel through the copier card
                ObjectStore.callMethod( "NewTunneledDevice",
                                        new ListElem().add( device )
                                        .add( "LexMarkNetWedge" )
                                        .add( wedgeAddress )
                                        .add( slotValue.intValue() ) );
              }
            }
            // device does not support this command
            catch ( CommunicationException pe ) {
              // Do nothing for now
            }
            catch ( Exception pe ) {
              // log the failure
              ObjectModel.logWithDevice( device,
                                         "device.refine",
                                         Severity.WARNING,
                                         "An exception occurred in DiscoverWedgeVer2()",
                                         pe );
            }
            finally {
              // remove the LexMarkNetWedge from the network if it is still there
              if ( newrefId != null ) {
                // A failed removal is logged rather than thrown, so it neither hides an earlier
                // exception nor stops the loop over the remaining items.
                try {
                  ObjectStore.callMethod( deviceSet,
                                          "removeDevice",
                                          new ListElem().add( newrefId ) );
                }
                catch ( Exception re ) {
                  ObjectModel.logWithDevice( device,
                                             "device.refine",
                                             Severity.WARNING,
                                             "Could not remove the temporary wedge in DiscoverWedgeVer2()",
                                             re );
                }
              }
            }
          }
        } // for
      }
      catch (NoSuchElementException e)
      {// a missing interface mask ends the processing of the option items.
      }
    } /* yrt */
    catch ( Exception e )
    {
      // Logged at WARNING without device context. The method still returns the null element.
      log.write( "device.refine",
                 Severity.WARNING,
                 new StringBuffer( "An exception occurred in DiscoverWedgeVer2(), exception=" ).append(e).toString() ) ;
    }
    return NullElem.getInstance();
  }
}
