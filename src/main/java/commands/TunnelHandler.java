/*
 * Wraps the response to an adapter command in a Tunnel.Response command, which carries the
 * response's port id and its data converted into NPA management data.
 */
package commands;

import core.Element;
import core.ListElem;
import core.NullElem;
import core.ObjectStore;
import core.OperationElem;

public class TunnelHandler extends OperationElem
{
	public TunnelHandler()
	{
		super();
	}
	
	public Element eval(Element self, ListElem args)
	{
		Element device = args.getChild(0);
		Element command = args.getChild(1);
		Element returnObject = NullElem.getInstance();

		// Wrap the adapter's response into a Tunnel.Response command
		if ("Npa.Response.LexmarkExtension.SendCommandToAdapter".equals(command.stringValue()))
		{
			// Any failure while building the wrapper is swallowed. The result then stays NullElem,
			// the same value returned for every other command.
			try
			{
				Element mgmtData = ObjectStore.callMethod("transport", "newManagementData",
					new ListElem().add(device).add("NPA").add(command.getChild("data")));

				returnObject = ObjectStore.callMethod("commands", "newCommand",
                                new ListElem().add("Tunnel.Response"));
				
				// The response's portId is copied under the name port.
				returnObject.addChild(command.getChild("portId"), "port");
				returnObject.addChild(mgmtData, "data");
			}
			catch (Exception e)
			{
			}
		}
		
		return returnObject;
	}
}
