package transportImpl.conduits.broadcast;

import conduits.ConduitFactory;
import conduits.ConduitImpl;
import conduits.Message;
import conduits.Mux;
import conduits.Side;
import conduits.Visitor;

import logging.Severity;
import logging.log;

import transportImpl.conduits.SendMessage;

/**
 * Builds the graph for each new graph ID: an NpaSession on top of a DevProtoSession, each attached
 * to its mux under that ID.
 */
public class NpaSendFactory extends ConduitFactory
{

	Mux _topMux;
	Mux _bottomMux;
	
    /**
     * Accept a visitor.
     *
     * @param    visitor the visitor to accept
     */
	public void accept(Visitor visitor)
		throws Exception
	{
		// The side is A if the visitor came from the side-A conduit, otherwise B.
		visitor.atFactory(
			this,
			(visitor.getPrevious() == getSide(Side.A)) ? Side.A : Side.B);
	}

	/**
	 * Factor a new graph onto a message.
	 *
	 * @param	message the message which has newly arrived
	 */
	public void factor(Message message)
	{
		final short graphID = ((SendMessage)message).getGraphID();

		ConduitImpl rcvSession = new NpaSession(graphID);
		ConduitImpl sendSession = new DevProtoSession();
		
		try
		{
			// The two sessions are linked in both directions.
			rcvSession.attach(Side.B, sendSession);
			sendSession.attach(Side.A, rcvSession);
			
			// Both muxes use the graph ID, boxed as a Short, as the key.
			_topMux.attach(new Short(graphID), rcvSession);
			rcvSession.attach(Side.A, _topMux);
			
			_bottomMux.attach(new Short(graphID), sendSession);
			sendSession.attach(Side.B, _bottomMux);
		}
		catch(Exception e)
		{
			// A failure is logged, and any attachments already made stay in place.
			log.write("transport", Severity.ERROR, "Error creating broadcast send graph", e);
		}
	}
	
	/**
	 * Create a send application conduit factory.
	 *
	 * @param	rcvMux the top multiplexer the NPA session attaches to
	 * @param	sendMux the bottom multiplexer the device protocol session attaches to
	 */
	public NpaSendFactory(Mux rcvMux, Mux sendMux)
	{
		_topMux = rcvMux;
		_bottomMux = sendMux;
	}
}
