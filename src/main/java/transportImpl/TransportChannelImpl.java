/*
 * A point-to-point channel that keeps one adapter, one graph id and an optional async listener,
 * and passes all three to the adapter on every send.
 */
package transportImpl;

import transport.AsyncListener;
import transport.ManagementData;

import transportImpl.conduits.TransportAdapter;

public class TransportChannelImpl implements TransportChannel
{
	TransportAdapter 	_adapter;
	short				_graphID;
	AsyncListener		_listener;
	
	public ManagementData send(ManagementData request)
	{
		return _adapter.send(request, _graphID, _listener);
	}
	public TransportChannelImpl(	
			TransportAdapter adapter,
			short graphID,
			AsyncListener listener)
	{
		_adapter = adapter;
		_graphID = graphID;
		_listener = listener;	
	}
}
