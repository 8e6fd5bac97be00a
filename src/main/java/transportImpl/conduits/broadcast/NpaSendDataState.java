package transportImpl.conduits.broadcast;

import conduits.Session;
import conduits.State;

import logging.Severity;
import logging.log;

import transport.ManagementData;

import transportImpl.conduits.GenericState;
import transportImpl.conduits.SendMessage;
import transportImpl.conduits.TimeoutMessage;
import transportImpl.conduits.TimeoutMessenger;

/**
 * Initial state of an NPA session. It arms the receive timeout and moves to NpaRcvDataState.
 */
class NpaSendDataState extends GenericState
{
	private static final NpaSendDataState instance = new NpaSendDataState();
	
	/**
	 * Send request to be broadcast by the management protocol layer.
	 *
	 * @param	message the message to process
	 * @param	session the session in which the call is to be made
	 */
	public void sendData(final SendMessage message, final Session session) throws Exception
	{
	    final NpaSession viSession = (NpaSession)session;
	    
	    // Cancel the current timeout
	    viSession.cancelTimeout();
	    
	    // Initialize the management data object and
	    // set the original management data object
	    final ManagementData mgmtData = message.getManagementData();
    	// Kept so the receive state can report the original request if it times out.
    	viSession.setOriginalManagementData(mgmtData);
    	mgmtData.initializeRequest(message.getGraphID());
    	
		// Transition to the receive state and set the timeout if the request requires confirmation
		if (message.getManagementData().responseExpected())
		{
			// The device's receive timeout is multiplied by 1000, so a value of 5 becomes 5000.
			session.setTimeout
			(
				new TimeoutMessage(TimeoutMessenger.getInstance()),
				message.getManagementData().getDeviceData().getRcvTimeout() * 1000
			);
			
			// Goto the next state
 			session.setState(NpaRcvDataState.getInstance());
 		}
 		else
 		{
 			// No timeout is armed and the state does not change, so the session stays in this
 			// state.
 			log.write("transport", Severity.ERROR,
				"NPA broadcasts without responses are not supported!");
 		}
	}

	/**
	 * Send request timeout occurred.
	 *
	 * @param	message the message to process
	 * @param	session the session in which the call is to be made
	 */
	public void timeout(TimeoutMessage message, Session session) throws Exception
	{
		// This state never arms a timeout, so a timeout arriving here is an error.
		throw new Exception("Invalid State! timeout in broadcast.NpaSendDataState");
	}
	
	/** Retrieve the single instance of the NPA send data state. */
	public static State getInstance() { return instance; }
}
