package device.lexNpaPrinter;

import core.Element;
import core.ListElem;
import core.NoSuchElementException;
import core.ObjectStore;
import core.OperationElem;

public class RequestOnline extends OperationElem
{
	/**
	 * Removes the "remoteOffline" observer that RequestOffline registered for the same requester
	 * in args[0].
	 */
	public Element eval(Element parent, ListElem args)
	{
		if((args != null) && (args.getNumChildren() != 0))
		{
			// Get the name of person who requested this action
			String introducer = args.getChild(0).stringValue();

			return ObjectStore.callMethod(parent, "removeObserver", new ListElem().add("remoteOffline").add(introducer));
		}
		else // If there are no arguments assume they forgot to specify
		{
			throw new NoSuchElementException("No parameters specified.");
		}
	}

} // class RequestOnline
