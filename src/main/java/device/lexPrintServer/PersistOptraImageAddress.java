/*
 * Records where this host listens for a device's alerts by storing the local IP address and the
 * alert socket's local port, both as strings, in the device's configuration/scsiSettings.
 */
package device.lexPrintServer;

import core.Element;
import core.ListElem;
import core.NullElem;
import core.ObjectStore;
import core.ObjectStoreException;
import core.OperationElem;
import core.StringElem;

import java.net.InetAddress;

import logging.Severity;

import transport.AlertService;
import transport.DeviceData;
import transport.ManagementData;

import transportImpl.UdpAsyncResourceInfo;

import util.ObjectModel;

/**
  * <P>
  *
  * Attached to the operation element scsiPersistOptraImageAddress, this
  * class stores the local IP address and alert port in the device's
  * scsiSettings.
  *
  * <P>
  *
  * @see         transport.AlertService
  */
public class PersistOptraImageAddress extends OperationElem
{            
  // resource: scsiPersistOptraImageAddress
  public Element eval( Element self, ListElem args ) throws ObjectStoreException
  {
    // The device is resolved outside the try block so that the catch block can log against it.
    final Element device = ObjectModel.getDevice( self ); 
    try
    {
      // Use a null address so we have a device data to pass in.
      final DeviceData deviceData = 
        ((ManagementData)ObjectStore.callMethod( "transport"
                                               , "newManagementData"
                       , new ListElem().add(device).add("NPA").add(NullElem.getInstance())
                                               ).objectValue()).getDeviceData();
      final AlertService alertService = AlertService.getInstance();
      final UdpAsyncResourceInfo objInfo = 
        (UdpAsyncResourceInfo)alertService.getAsyncResourceInfo( deviceData );

      int port = objInfo.getAsyncSocket().getLocalPort();
      // getLocalHost resolves this machine's own address, and its text form is what gets stored.
      String hostName = InetAddress.getLocalHost().getHostAddress();

      Element eh = device.getChild( "configuration" ).getChild( "scsiSettings" );


      // Both values are stored as StringElem; the port number is converted with String.valueOf, so
      // 5001 becomes "5001".
      eh.setChild( "optraImageIpAddress", new StringElem( hostName ) );
      eh.setChild( "optraImageAlertPortNumber"
                 , new StringElem( String.valueOf( port ) ) );
    }     
    catch( Exception e )
    {
      // Any failure, including a lookup, the cast or the local host lookup, is logged as a warning
      // and rethrown as an ObjectStoreException carrying the cause's text.
      ObjectModel.logWithDevice(
        device
      , "device"
      , Severity.WARNING
      , "Unable to persist the OptraImage address."
      , e );
      throw new ObjectStoreException( "Unable to persist the OptraImage address, " + e );
    } 
    return NullElem.getInstance();
  }
}
