/*
 * A per-graph broadcast session that starts in the send state and keeps the request's management
 * data so a receive timeout can report it. Errors travel up as an error message scheduled toward
 * the side A conduit.
 */
package transportImpl.conduits.broadcast;

import conduits.Message;
import conduits.MessageTransporter;
import conduits.Session;
import conduits.Side;
import conduits.VisitorScheduler;

import transport.ManagementData;

import transportImpl.conduits.ErrorMessage;
import transportImpl.conduits.ReceiveMessenger;

class LpaSession extends Session
{
	short _graphID;
	String _deviceID;
	/**
	 * Stored by the send state before it waits for replies, and read back by the receive state on
	 * timeout.
	 */
	ManagementData _origMgmtData;
	
	public void generateError(final String error, final ManagementData md)
	{
		try
		{
			final Message message = new ErrorMessage(_graphID, error);
			message.setMessenger(ReceiveMessenger.getInstance());
			((ErrorMessage)message).setManagementData(md);
			// Any exception here drops the error message.
			VisitorScheduler.getInstance().schedule(new MessageTransporter(this, getSide(Side.A), message), VisitorScheduler.NORMAL_PRIORITY);	
		}
		catch (Exception e) { }
	}

	public void setOriginalManagementData(final ManagementData mgmtData)
	{
		_origMgmtData = mgmtData;
	}

	public ManagementData getOriginalManagementData()
	{
		return _origMgmtData;
	}

	public LpaSession(final short graphID)
	{
		super(LpaSendDataState.getInstance());
		_graphID = graphID;
	}
}
