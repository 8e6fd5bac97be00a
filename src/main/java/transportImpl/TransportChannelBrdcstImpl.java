/*
 * A broadcast channel that keeps one broadcast adapter, one graph id and one listener, and passes
 * all three with every request it sends.
 */
package transportImpl;

import transport.BrdcstListener;
import transport.ManagementData;

import transportImpl.conduits.broadcast.TransportAdapter;

public class TransportChannelBrdcstImpl implements TransportChannel
{
	TransportAdapter _adapter;
	short			 _graphID;
	BrdcstListener   _listener;
	
	public ManagementData send(ManagementData request)
	{
		return _adapter.send(request, _graphID, _listener);
	}
	public TransportChannelBrdcstImpl(	
			TransportAdapter adapter,
			short graphID,
			BrdcstListener listener)
	{
		_adapter = adapter;
		_graphID = graphID;
		_listener = listener;	
	}
}
