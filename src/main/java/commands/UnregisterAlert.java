/*
 * Stops alert delivery to the target and then asks the target's command handlers to run their own
 * unregister step.
 */
package commands;

import core.Element;
import core.ListElem;
import core.NoSuchElementException;
import core.NullElem;
import core.ObjectStore;
import core.OperationElem;

public class UnregisterAlert extends OperationElem
{
	public UnregisterAlert()
	{
		super();
	}
	
	public Element eval(Element self, ListElem args)
	{
		Element target = args.getChild(0);
		String method = args.getChild(1).stringValue();
		args.getChild(2).stringValue();
		
		// A missing listener is ignored, so the handler step still runs.
		try
		{
			ObjectStore.callMethod("transport", "stopListening", new ListElem().add(target).add("commands.receiveAlert"));
		}
		catch (NoSuchElementException nse)
		{
		}
		
		// let the command handler unregister
		Element returnObject = NullElem.getInstance();
		try
		{
			// The handler method receives the original arguments followed by "Unregister"; if it
			// does not exist, NullElem is returned.
			returnObject = ObjectStore.callMethod(
				target.getChild("_commandHandlers"),
				method,
				args.add("Unregister"));
		}
		catch (NoSuchElementException e)
		{
		}
		
		return returnObject;
	}
}
