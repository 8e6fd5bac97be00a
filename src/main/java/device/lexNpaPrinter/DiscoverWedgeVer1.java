package device.lexNpaPrinter;

import commands.Command;

import core.Element;
import core.ListElem;
import core.NullElem;
import core.ObjectStore;
import core.OperationElem;
import core.StringElem;

import logging.Severity;

import transport.rules.CommunicationException;

import util.ObjectModel;

/**
 * Probes each printer slot for a LexMarkNetWedge and, when one answers, creates a tunneled device
 * through it. Failures are logged, never thrown, and the call always returns the null element.
 */
public class DiscoverWedgeVer1 extends OperationElem {
  /**
   * The first element of args is the address that each probed wedge's address is cloned from.
   */
  public Element eval( Element device, ListElem args ) {
    try {
      //
      // Find all potential Wedge targets and add LexMarkNetWedge objects
      // to the devices set to get the vendor information.  Based on the
      // presence (or absense) of a copier element in the reply we may also
      // establish a copier tunnel.
      //
      int slots = device.getChild( "_numberOfSlots" ).intValue();
      // Slots are numbered from 1 up to _numberOfSlots inclusive, so a count of zero or less
      // probes nothing.
      for (int i = 1; i <= slots; i++) {
        // A slot with a missing or non-numeric code level falls through to the silent catch at the
        // bottom, and only that slot is skipped.
        try {
          //
          // Check for codeLevels that indicate that the slot may have a wedge
          //
          float codeLevel = Float.valueOf( device.getChild( "configuration" )
            .getChild( "codeLevels" )
            .getChild( new StringBuffer( "internalNetworkAdapter" )
              .append( i ).toString() ).stringValue() ).floatValue();
          // Only code levels above 200, or from 8.2 up to but not including 51, may carry a wedge.
          // For example, 10.0 and 250 pass, while 51 and 100 do not.
          if ( 200 < codeLevel ||
               ( 8.2 <= codeLevel &&
                 51 > codeLevel ) ) {
            //
            // Obtain the Npa mode of the device
            //
            try {
              // For slot 1 this gives "Net1 Npa Mode". The reply is read back under this same
              // name.
              String netNpaModeName = new StringBuffer()
                .append( "Net" ).append( i )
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
                                                     .add(  cmd  )
                                                  );
              // A zero NPA mode skips the slot. A missing value throws and is logged by the catch
              // below.
              if ( reply.getChild( netNpaModeName )
                       .getChild( "value" )
                       .intValue() != 0 )
              {
                //
                // Obtain and check the downloadable emulators for this printer.
                // Skip the slot on the existance of even one emulator or when
                // the emulators cannot be read.
                //
                try {
                  if ( device
                         .getChild( "configuration" )
                         .getChild( "downloadEmulators" )
                         .getChild( "name" )
                         .getNumChildren()
                       != 0 ) /* if (1) */
                  {
                    ObjectModel.logWithDevice( device,
                                               "device.refine",
                                               Severity.INFORMATION,
                                               "Downloadable emulators exist."
                                             );
                    continue;
                  } /* fi (1) */
                }
                catch ( Exception e ) {
                  // An emulator list that cannot be read also skips the slot, and nothing is
                  // logged.
                  continue;
                }
                /*
                 * Determine if the slot has a LexMarkNetwedge by adding
                 * an appropriate wedge to the device set and sending
                 * a LexMarkNetwedge-specific command and then removing
                 * the wedge from the device set
                 */
                try {
                  // The wedge is added to the deviceRefinery set only so that commands can be sent
                  // to it. The finally block below removes it again, even when the probe throws.
                  Element deviceSet = ( Element ) ObjectStore.getAttribute( "deviceRefinery" );
                  Element wedge = ObjectStore.instantiate( "LexMarkNetWedge", null );
                  String newrefId = ObjectStore.callMethod( deviceSet,
                                                            "addDevice",
                                                             new ListElem().add( wedge )
                                                          ).stringValue();
                  // For slot 2 this gives "printerSlot2". It is the key into _slotIds and also the
                  // wedge's relative destination.
                  String slot = new StringBuffer( "printerSlot" ).append( i ).toString();
                  Element slotValue;
                  Element wedgeAddress;
                  // slotValue and wedgeAddress are assigned only inside this try. If any step
                  // throws, control leaves through the outer catch, so they are never used unset.
                  try {
                    slotValue = device.getChild( "_slotIds" ).getChild( slot );
                    // The address is cloned so that each wedge gets its own relativeDestination
                    // and tunneledDevice.
                    wedgeAddress = (Element) args.getChild(0).clone();
                    // give the wedge address the details of the printer it is wedging
                    String pid = ObjectStore.getName( device );
                    wedgeAddress.setChild( "relativeDestination", new StringElem(slot) );
                    wedgeAddress.setChild( "tunneledDevice", new StringElem(pid) );
                    // add the address to the device
                    wedge.getChild( "addresses" ).addChild( wedgeAddress, 0 );
                    Command c = ( Command) ObjectStore.callMethod( "commands",
                                                                   "newCommand",
                                                                    new ListElem().add( "Navm.Request.Read" )
                                                                 );
                    // Only this one attribute is requested. Whether the reply contains it decides
                    // if the slot holds a wedge.
                    c.setAttribute( "SCSI Copier Option Status", null );
                    // reply is reused and now holds the Navm answer, which is tested after the
                    // wedge has been removed.
                    reply = (Element) ObjectStore.callMethod( "commands",
                                                              "sendCommand",
                                                              new ListElem().add( wedge ).add( (Element) c )
                                                            );
                  } finally {
                    // remove the LexMarkNetWedge from the network
                    ObjectStore.callMethod( deviceSet,
                                            "removeDevice",
                                            new ListElem().add( newrefId )
                                          );
                  }
                  // if the slot has a lexmarknetwedge
                  if ( reply.hasChild( "SCSI Copier Option Status" ) ) {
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
                                             Severity.ERROR,
                                             "An exception occurred in DiscoverWedgeVer1()",
                                             pe );
                }
              } /* fi */
            }
            catch ( CommunicationException pe ) {
              // Device does not support this command
              // Do nothing for now
            }
            catch ( Exception pe ) {
              // Log the failure
              ObjectModel.logWithDevice( device,
                                         "device.refine",
                                         Severity.ERROR,
                                         new StringBuffer( "Could not obtain the NPA mode on slot: " )
                                         .append( i ).toString(),
                                         pe );
            } /* yrt */
          } /* fi codelevel check */
        } /* yrt */
        catch ( Exception e ) {
          // DO NOTHING. AN EXCEPTION IS EXPECTED. NO CODE LEVEL. WE DON'T CARE.
        } /* yrt */
      } /* for i */
    } /* yrt */
    catch ( Exception e ) {
      // This is reached only for failures outside the per-slot handling, such as a missing
      // _numberOfSlots. In that case no slot is probed.
      ObjectModel.logWithDevice( device,
                                 "device.refine",
                                 Severity.ERROR,
                                 "An exception occurred in DiscoverWedgeVer1()",
                                 e );
    } /* yrt */
    return NullElem.getInstance();
  } /* eval() */
} /* class */
