package transportImpl.conduits.broadcast;

import conduits.Session;
import conduits.State;

import transportImpl.conduits.GenericState;
import transportImpl.conduits.ReceiveMessage;
import transportImpl.conduits.SendMessage;

/**
 * The only state of the device-protocol session. On receive it just clears the timeout; on send it
 * fills in the raw bytes of the next request packet.
 */
class DevProtoProcessDataState extends GenericState
{
	private static final DevProtoProcessDataState instance = new DevProtoProcessDataState();

	/**
	 * Receive raw data from the driver.
	 *
	 * @param	message the message to process
	 * @param	session the session in which the call is to be made
	 */
	public void rcvData(final ReceiveMessage message, final Session session) throws Exception
	{
	    // The received message passes on unchanged.
	    session.cancelTimeout();
	}
	
	/**
	 * Send raw data to the driver.
	 *
	 * @param	message the message to process
	 * @param	session the session in which the call is to be made
	 */
	public void sendData(final SendMessage message, final Session session) throws Exception
	{
		// Cancel the current timeout
		session.cancelTimeout();
		
		// Get the raw send data from the management data
		message.setSendData(message.getManagementData().getNextRequestPacket().getData());
	}
	
	/** Retrieve the single instance of the device protocol process data state. */
	public static State getInstance() { return instance; }
}
