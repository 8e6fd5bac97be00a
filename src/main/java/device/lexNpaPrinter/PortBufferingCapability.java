package device.lexNpaPrinter;

import core.BooleanElem;
import core.Element;
import core.LazyEvalElem;
import core.ListElem;
import core.ObjectStoreException;

// True when the device has the named physical port and has a disk, false otherwise.
public class PortBufferingCapability extends LazyEvalElem
{
	/**
	 * Stays null when the constructor gets no usable first argument.
	 */
	private String _portName = null;
	
	/**
	 * Only the presence of the port name and of _hasDisk is checked. Their values are never read.
	 */
	public Element eval(Element parent, ListElem args)
	{
		// The device comes from the first argument, not from parent.
		Element device = args.getChild(0);
		BooleanElem returnVal = BooleanElem.FALSE;

		try
		{
			device.getChild("configuration").getChild("physicalPorts").getChild("name").getChild(_portName);

			// check to see if printer has disk
			device.getChild("capabilities").getChild("storageManagement").getChild("_hasDisk");
			returnVal = BooleanElem.TRUE;
		}
		catch (ObjectStoreException e) {} // port or disk missing, so no buffering

		return  returnVal;
	}
	
	public PortBufferingCapability (ListElem args)
	{
		try
		{
			_portName = args.getChild(0).stringValue();
		}
		catch (Exception e)
		{
			// just leave _portName as null
		}
	}

} // class PortBufferingCapability
