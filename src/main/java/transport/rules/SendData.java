/*
 * Rule operation that sends a ManagementData request for a device element and returns the reply
 * wrapped in an ObjectElem. Devices whose address names a tunneledDevice are reached by sending a
 * Tunnel.Request command to that device. Other requests go through SendService inside a blocking
 * task invocation, broadcasting when the request's address is a broadcast address. A
 * TransportException from that send becomes a CommunicationException.
 */
package transport.rules;

import core.Element;
import core.ListElem;
import core.ObjectElem;
import core.ObjectStore;
import core.ObjectStoreException;
import core.OperationElem;
import core.Task;

import transport.BrdcstListener;
import transport.ManagementData;
import transport.SendService;
import transport.TransportException;

public class SendData extends OperationElem {
	
	private Element _addressObject;
	private String _tunneledDevice;
	
	public SendData()
		{ }

	public Element eval(Element base, ListElem args) throws ObjectStoreException {
		try {
			final Element device = args.getChild(0);

			final ManagementData requestData = (ManagementData)args.getChild(1).objectValue();
			BrdcstListener tmp = null;
			try {
				// The third argument is optional; any failure reading or casting it leaves the
				// listener null.
				tmp = (BrdcstListener)args.getChild(2).objectValue();
			}
			catch (Exception not_there_odd_huh) { /* ignore on purpose */ }
			final BrdcstListener brdcstListener = tmp;
			
			// One-element arrays let the anonymous Runnable hand back its result and exception,
			// since captured locals must be final.
			final ManagementData[] responseData = new ManagementData[1];
			final TransportException[] exceptionData = new TransportException[1];
			// isTunneledDevice must run before tunnelData, because it stores the address element
			// and tunneled device name in the fields that tunnelData reads. Tunneled requests run
			// on the calling thread.
			if (isTunneledDevice(device, requestData.getProtocol())) {			
				responseData[0] = tunnelData(requestData);			
			}
			else {
				Runnable r =
					new Runnable() {
						public void run() {
							try {
                                // The destination address, not the presence of a listener, chooses
                                // broadcast; a broadcast address with no listener still ends on
                                // doIt's ordinary channel.
                                if ( !requestData.getDeviceData().getAddress().isBroadcastAddress() ) {
                                    responseData[0] = SendService.getInstance().sendData(requestData);
                                }
                                else {
                                    responseData[0] = SendService.getInstance().broadcastData(requestData, brdcstListener);
                                }
                            }
							catch (TransportException e) {
								exceptionData[0] = e;
							}
						}
					};
				// invoke blocking; this call wont return to the caller
				// until 'run' returns.
				Task.getCurrentTask().invokeBlocking(r);
			}
	
			if (exceptionData[0] != null)
				throw new CommunicationException("SendData Failed", exceptionData[0]);
				
			return
				new ObjectElem(responseData[0]);
		}
		catch (ObjectStoreException e) {
			throw e;
		}
    }
    
	private boolean isTunneledDevice(Element device, String transportProtocol) {
		try {
			_addressObject = ObjectStore.callMethod(device, "getAddress",
				new ListElem().add(transportProtocol));
			_tunneledDevice = _addressObject.getChild("tunneledDevice").stringValue();
			// An empty tunneledDevice name, or any ObjectStoreException during the lookup, means a
			// direct send.
			return	(_tunneledDevice.length() > 0);
		}
		catch (ObjectStoreException e) {
			return false;
		}
	}
	
	/**
	 * Wraps the request in a Tunnel.Request command whose port is the relativeDestination element,
	 * sends it to the tunneling device and returns the ManagementData from the reply's data child.
	 */
	private ManagementData tunnelData(ManagementData data) throws ObjectStoreException {
		final Element tunneledDevice = ObjectStore.getObject(_tunneledDevice);
		final Element tunnelRequest =
			ObjectStore.callMethod("commands", "newCommand", new ListElem().add("Tunnel.Request"));
			
		tunnelRequest.addChild(_addressObject.getChild("relativeDestination"), "port");
		tunnelRequest.addChild(new ObjectElem(data), "data");
				
		return
			(ManagementData)ObjectStore.callMethod("commands", "sendCommand",
				new ListElem().add(tunneledDevice).add(tunnelRequest)).getChild("data").objectValue();
	}
    
}
