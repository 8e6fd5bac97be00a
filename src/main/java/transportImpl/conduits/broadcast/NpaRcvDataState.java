package transportImpl.conduits.broadcast;

import conduits.Session;
import conduits.State;

import transport.ManagementData;
import transport.ManagementDataFactory;

import transportImpl.conduits.GenericState;
import transportImpl.conduits.ReceiveMessage;
import transportImpl.conduits.TimeoutMessage;
import transportImpl.conduits.TimeoutMessenger;

/**
 * The waiting state after an NPA broadcast. Each response packet restarts the receive timeout,
 * which is multiplied by 1000 (a value of 5 becomes 5000). The state only ends when no packet
 * arrives for that long.
 */
class NpaRcvDataState extends GenericState
{
	private static final NpaRcvDataState instance = new NpaRcvDataState();
	
	/**
	 * Receive raw data from the driver.
	 *
	 * @param	message the message to process
	 * @param	session the session in which the call is to be made
	 */
	public void rcvData(final ReceiveMessage message, final Session session) throws Exception
	{
		// Cancel the current timeout
		session.cancelTimeout();
		
		// Create a new NPA ManagementData object and
		// add the successfully constructed NPA packet
		NpaSession commSession = (NpaSession)session;
		ManagementDataFactory mdf = ManagementDataFactory.getInstance();
		// A new ManagementData is built for every packet. It is attached to the message only when
		// responseComplete() reports a full set.
		ManagementData mgmtData = mdf.newManagementData("NPA", message.getRcvDevData());
		mgmtData.addResponsePacket(message.getRcvMgmtProtoData(),
		                           message.getSequenceNumber(),
		                           message.isLastPacket());
		
		// If we have a complete set of responses, then we send
		// it up the ConduitsAPI, otherwise, we mark it as partial
		if (mgmtData.responseComplete())
		{
			// This is the only place where this state attaches management data to the message.
			message.setManagementData(mgmtData);
			mgmtData.setStatus("RESPONSE COMPLETE");
		}
		else
			mgmtData.setStatus("RESPONSE PARTIAL");
		
		// Set the timeout
		session.setTimeout
		(
			new TimeoutMessage(TimeoutMessenger.getInstance()),
			message.getRcvDevData().getRcvTimeout() * 1000
		);
	}
	
	/**
	 * Rcv timeout occurred.
	 *
	 * @param	message the message to process
	 * @param	session the session in which the call is to be made
	 */
	public void timeout(final TimeoutMessage message, final Session session) throws Exception
	{
		// Transition back to main state
		final ManagementData mgmtData = ((NpaSession)session).getOriginalManagementData();
		// The original request data, not a response, is marked and returned in the error. The
		// session then goes back to the send state for its next request.
		mgmtData.setStatus("NO RESPONSE");
		session.setState(NpaSendDataState.getInstance());
		
		// Send an error message back to ManagementConnection
		((NpaSession)session).generateError("TIMEOUT", mgmtData);
	}
	
	/** Retrieve the single instance of the Npa rcv data state. */
	public static State getInstance() { return instance; }
}
