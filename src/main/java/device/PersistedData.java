/*
 * Reads or writes one named per-device value kept in deviceFactory's _data map, first under the
 * device's name and then under the attribute name. The constructor takes "Get" or "Set", the
 * attribute name, and an optional flag that makes writes notify the device's observers.
 */
package device;

import core.Element;
import core.ListElem;
import core.MapElem;
import core.NoSuchElementException;
import core.NullElem;
import core.ObjectStore;
import core.ObjectStoreException;
import core.OperationElem;
import core.StringElem;

public class PersistedData
	extends OperationElem
{
	private Command _command;
	private String _attributeName;
	/**
	 * Stays false when the constructor gets no third argument.
	 */
	private boolean _generateEvent = false;
	
	public Element eval(Element device, ListElem args)
		throws ObjectStoreException
	{
		return _command.eval(device, args);
	}
	
	public PersistedData(ListElem args)
	{
		String cmd = args.getChild(0).stringValue();
		if ("Get".equals(cmd)) {_command = new Get();}
		else if ("Set".equals(cmd)) {_command = new Set();}
		else throw new ObjectStoreException("PersistedData.PersistedData()");
		_attributeName = args.getChild(1).stringValue();
		
		try {_generateEvent = args.getChild(2).booleanValue();}
		catch (NoSuchElementException e) {}
	}
	
	private interface Command
	{
		Element eval(Element device, ListElem args)
			throws ObjectStoreException;
	}
	
	private class Get implements Command
	{
		public Element eval(Element device, ListElem args)
			throws ObjectStoreException
		{
			// Nothing here catches a missing device entry or attribute, so that failure reaches
			// the caller.
			return ObjectStore.getAttribute("deviceFactory", "_data").getChild(
				device.getName()).getChild(_attributeName);
		} 
	}
	
	private class Set implements Command
	{
		public Element eval(Element device, ListElem args)
			throws ObjectStoreException
		{
			Element data = ObjectStore.getAttribute("deviceFactory", "_data");
			String name = device.getName();
			
			// An empty string value removes the stored attribute.
			boolean isDeleting = false;
			if (args.getChild(0) instanceof StringElem)
			{
				isDeleting = "".equals(args.getChild(0).stringValue());
			}

			if (isDeleting)
			{
				try 
				{
					// Removing an attribute that is not stored, or from a device with no entry, is
					// silently ignored.
					data.getChild(name).removeChild(_attributeName);
				}
				catch (NoSuchElementException e)
				{
				}
			}
			else
			{
				try
				{
					data.getChild(name).addChild(
						_attributeName,
						args.getChild(0));
				}
				catch (NoSuchElementException e)
				{
					// The first write for a device creates its map, and then the write is
					// repeated.
					data.addChild(name, new MapElem());
					data.getChild(name).addChild(
						_attributeName,
						args.getChild(0));
				}
			}
			// Observers get the attribute name and the value as given, even when the value deletes
			// the entry.
			if (_generateEvent)
			{
				ObjectStore.callMethod(device, "notifyObservers",
					new ListElem()
						.add(_attributeName)
						.add(args.getChild(0)));
			}
			return NullElem.getInstance();
		}
	}
}
