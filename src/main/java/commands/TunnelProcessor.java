/*
 * Turns a tunnel command into an adapter SendCommandToAdapter request that carries the command's
 * port and the raw bytes of its management data.
 */
package commands;

import core.Element;
import core.ListElem;
import core.NullElem;
import core.ObjectElem;
import core.ObjectStore;
import core.ObjectStoreException;
import core.OperationElem;

import transport.ManagementData;

public class TunnelProcessor extends OperationElem
{
	public TunnelProcessor()
	{
		super();
	}
	
	public Element eval(Element commandOrData, ListElem args)
	{
		args.getChild(0);
		Element command = args.getChild(1);
		args.getChild(2).stringValue();
		
		Element result = NullElem.getInstance();
		// Only ObjectStoreException is caught here. If it is thrown before newCommand returns, the
		// result stays NullElem; if thrown later, the partly filled command is returned.
		try
		{
			// The data child must hold a ManagementData object; any other value makes this cast
			// throw ClassCastException, which the catch below does not handle.
			ManagementData tunneledData = (ManagementData)command.getChild("data").objectValue();
		
                // Create a new object first...
                result = 
                  ObjectStore.callMethod("commands", "newCommand",
                                new ListElem().add("Npa.Request.LexmarkExtension.SendCommandToAdapter"));
                // And copy values into it.
                result.addChild(command.getChild("port"), "portId"); 
                
                // The tunneled data is copied into a new ObjectElem.
                result.addChild(new ObjectElem(tunneledData.toByteArray()), "data");
		}
		catch (ObjectStoreException ose)
		{
		}
		
		return result;
	}
}
