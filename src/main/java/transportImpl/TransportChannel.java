package transportImpl;

import transport.ManagementData;

/**
 * Transport channel defines the protocol used to send the request to a specific
 * remote device. Channel can only be used to send a specific request to a
 * specific device.
 * 
 *  <h2>Basic operation</h2>
 *  Typical operation for creating a request to a device looks like this.
 * 
 *   DeviceData data = *device data with remote address*
 *   OperationData op = *operation with correct type and address*
 *   ManagementData mdata = new ManagementData(data, op);
 * 
 *   TransportChannel channel = factory.newTransportChannel(mdata);
 *   ManagementData response = channel.send(mdata);
 *   ReadOperationResponse rdResponse = response.getOperationData().getResponse();
 */

public interface TransportChannel
{
	/**
	 * Send request to specifc device and return response. Note that broadcasts
	 * do no use this mechanism.
	 * 
	 * @param request 	Request meant for only one remote device.
	 * @return 			Response from the device.
	 */
	ManagementData send(ManagementData request);
}
