package transportImpl.conduits.broadcast;

import conduits.Session;

/**
 * The Conduits device protocol session conduit.
 *
 */
public class DevProtoSession extends Session
{
	/**
	 * Every session starts in the one shared process-data state instance.
	 */
	public DevProtoSession()
	{
		super(DevProtoProcessDataState.getInstance());
	}
}
