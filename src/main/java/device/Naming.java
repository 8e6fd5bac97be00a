/*
 * Resolves, caches and refreshes display names for devices, and keeps the order in which candidate
 * name sources are tried. The constructor picks one nested command class by the name in its first
 * argument, and eval delegates to it. A name is taken from the device's user name when that is
 * non-empty. Otherwise it is the first non-empty attribute reached through the alternatives in
 * display order, then the first address's displayName, then "Unknown". The result is cached as the
 * device's getName child. The order lives in persistent data shared by every instance, and
 * changing a name or the order clears the cache and notifies observers with a nameChange event.
 */
package device;

import core.Element;
import core.ElementIterator;
import core.LazyEvalElem;
import core.ListElem;
import core.MapElem;
import core.NoSuchElementException;
import core.NullElem;
import core.ObjectStore;
import core.ObjectStoreException;
import core.OperationElem;
import core.StringElem;

import java.util.StringTokenizer;

import logging.Severity;

import transport.rules.CommunicationException;

import util.ObjectModel;

public class Naming
	extends OperationElem
{
	static final String NAME_CHANGE_EVENT = "nameChange";
	private OperationElem _command;
	/**
	 * Initialised before the static block below because of textual order; the block reads and
	 * writes displayOrder through this map.
	 */
	static Element _persistentData = getPersistentData();
	/**
	 * Maps each display-order key to a ';'-separated list of attribute paths, which
	 * GetDefaultName.getDerivedName tries in turn.
	 */
	static MapElem _alternatives = new MapElem();
	
	static
	{
		_alternatives.addChild("Brass Tag", new StringElem("configuration.summary.propertyTag"));
		_alternatives.addChild("Serial Number", new StringElem("configuration.summary.serialNumber"));
		// Two paths: the device's own login name first, then the first connected device that has
		// one; '*' walks a list and '<name>' follows a stored path.
		_alternatives.addChild("Login Name", new StringElem(
			"configuration.netwareSettings.loginName;" +
			"connectedDevices.*.<name>.configuration.netwareSettings.loginName"));
		_alternatives.addChild("IP Hostname", new StringElem("_namingMacroIPHostName"));
		_alternatives.addChild("IP Address", new StringElem("_namingMacroIPAddress"));
		_alternatives.addChild("IPX Address", new StringElem("_namingMacroIPXAddress"));
		_alternatives.addChild("AppleTalk Name", new StringElem("_namingMacroAppleTalkName"));
		// The default list is written only when no order was stored yet; each of its seven keys
		// matches a key added above.
		try {getOrder();} catch (NoSuchElementException e)
		{
			setOrder(new ListElem()
				.add("Brass Tag")
				.add("IP Hostname")
				.add("IP Address")
				.add("IPX Address")
				.add("Serial Number")
				.add("Login Name")
				.add("AppleTalk Name"));
		}
	}
	
	public Element eval(Element device, ListElem args)
		throws ObjectStoreException
	{
		return _command.eval(device, args);
	}
	
	/**
	 * RefreshName removes this child before calling getName again, so the name is computed afresh.
	 */
	public static Element cacheName(Element device, Element name)
	{
		device.addChild("getName", name);
		return name;
	}
	
	public static Element removeCachedName(Element device)
	{
		try {return device.removeChild("getName");}
		catch (NoSuchElementException e) {return NullElem.getInstance();}
	}
	
	public static Element getAlternatives() {return _alternatives;}
	
	public static Element getOrder() throws NoSuchElementException
	{
		return _persistentData.getChild("displayOrder");
	}
	
	public static synchronized void setOrder(ListElem order)
	{
		_persistentData.addChild("displayOrder", order);
	}
	
	/**
	 * Gets the global process name from the GetPersistentData rule and returns the map stored
	 * under it. On first use it stores an empty map and reads it back, so later writes go into the
	 * stored element.
	 */
	static Element getPersistentData()
	{
		String NAME_DATA = "_persistentData.Granite._deviceName";
		ListElem list = new ListElem().add("global");
		Element processName = ObjectStore.callRule("GetPersistentData", list);
		try {return ObjectStore.getAttribute(
			processName.stringValue(), NAME_DATA);}
		catch (NoSuchElementException e)
		{
			ObjectStore.setAttribute(processName.stringValue(),
				NAME_DATA, new MapElem());
			return ObjectStore.getAttribute(
				processName.stringValue(), NAME_DATA);
		}
	}
	
	/**
	 * For example, a first argument of GetName loads device.Naming$GetName; an unknown name or a
	 * failed instantiation becomes an ObjectStoreException.
	 */
	public Naming(ListElem args)
	{
		String type = args.getChild(0).stringValue();
		try
		{
			// The command is one of the nested classes, chosen by name.
			_command = (OperationElem)
				Class.forName("device.Naming$" + type)
				.newInstance();
		}
		catch (Exception e)
			{throw new ObjectStoreException("Naming.Naming()", e);}
	}
	
	/**
	 * An empty or missing user name falls through to getDefaultName; either result is cached on
	 * the device before it is returned.
	 */
	private static class GetName extends LazyEvalElem
	{
		public Element eval(Element object, ListElem args)
			throws ObjectStoreException
		{
			try {return cacheName(object, getUserName(object));}
			catch (NoSuchElementException e)
				{return cacheName(object, getDefaultName(object));}
		}
		
		private Element getUserName(Element device)
			throws NoSuchElementException
		{
			Element userName = ObjectStore
				.callMethod(device, "getUserName", new ListElem());
			if (! "".equals(userName.stringValue())) {return userName;}
			else {throw new NoSuchElementException("No User Name");}
		}
		
		private Element getDefaultName(Element device)
		{
			return ObjectStore
				.callMethod(device, "getDefaultName", new ListElem());
		}
		
		GetName() {}
	}
	
	/**
	 * Any failure of the device's _getName is logged and turned into an empty string, which
	 * GetName treats as no user name.
	 */
	private static class GetUserName extends LazyEvalElem
	{
		public Element eval(Element device, ListElem args)
			throws ObjectStoreException
		{
			try {return ObjectStore.callMethod(
				device, "_getName", new ListElem());}
			catch (Exception e)
			{
				ObjectModel.logWithDevice(device, "device.name",
					Severity.INFORMATION, "Could not get a user name: ", e);
				return new StringElem("");
			}
		}
		
		GetUserName() {}
	}
	
	private static class GetDefaultName extends OperationElem
	{
		public Element eval(Element device, ListElem args)
			throws ObjectStoreException
		{
			try {return getDerivedName(device);}
			catch (NoSuchElementException e)
				{return getDefaultName(device);}
		}
		
		/**
		 * Walks the display order and, for each key, tries the alternative's paths in turn. Paths
		 * that are missing, unreachable or resolve to an empty string are skipped, and the first
		 * usable value is returned. If nothing matches it throws, which sends eval on to
		 * getDefaultName.
		 */
		private Element getDerivedName(Element device)
		{
			ElementIterator orderIt = getOrder().iterator();
			while (orderIt.hasNext())
			{
				Element alternative = getAlternatives().getChild(
					orderIt.next().stringValue());
				StringTokenizer listIt = new StringTokenizer(
					alternative.stringValue(), ";");
				// The try block is the whole body of this loop, so a caught exception moves on to
				// the next path.
				while (listIt.hasMoreTokens())
				try
				{
					Element derivedName = findAttribute(
						device, listIt.nextToken());
					if ("".equals(derivedName.stringValue())) {continue;}
					return derivedName;
				}
				catch (NoSuchElementException e) {}
				catch (CommunicationException e) {}
			}
			throw new NoSuchElementException("No Derived Name");
		}
		
		/**
		 * Uses displayName of the first entry from the device's getAddresses; any failure is
		 * logged as an error and yields the literal "Unknown".
		 */
		private Element getDefaultName(Element device)
		{
			try
			{
				return ObjectStore.callMethod(device, "getAddresses", new ListElem())
					.getChild(0) .getChild("displayName");
			}
			catch (Exception e)
			{
				ObjectModel.logWithDevice(device, "device.name",
					Severity.ERROR, "Could not get a default name: ", e);
			}
			return new StringElem("Unknown");
		}
		
		/**
		 * Splits the path on ':'. The first segment must resolve, and each later one that resolves
		 * is appended, so segments giving X and Y produce "X: Y :"; later segments that fail are
		 * ignored.
		 */
		private Element findAttribute(Element device, String text)
			throws NoSuchElementException, CommunicationException
		{
			StringTokenizer listIt = new StringTokenizer(text, ":");
			Element result = processAttribute(device, listIt.nextToken());
			while (listIt.hasMoreTokens())
			{
				String subattribute = listIt.nextToken();
				try
				{
					Element subresult = processAttribute(
						device, subattribute);
					result = new StringElem(result.stringValue()
						+ ": " +	subresult.stringValue()	+ " :");
				}
				catch (NoSuchElementException e) {}
				catch (CommunicationException e) {}
			}
			return result;
		}
		
		/**
		 * The first '*'-separated piece is read on the device, and each later piece is searched
		 * across the children of the current result. For the second Login Name path this reads
		 * connectedDevices, then the first child where
		 * <name>.configuration.netwareSettings.loginName resolves.
		 */
		private Element processAttribute(Element device, String attribute)
			throws NoSuchElementException, CommunicationException
		{
			StringTokenizer listIt = new StringTokenizer(attribute, "*");
			String current = listIt.nextToken();
			Element element = getAttribute(
				device, removeDot(current));
			while (listIt.hasMoreTokens())
			{
				current = listIt.nextToken();
				element = processList(element, removeDot(current));
			}
			return element;
		}
		
		private Element processList(Element list, String attribute)
			throws NoSuchElementException
		{
			ElementIterator listIt = list.iterator();
			while (listIt.hasNext())
			{
				try {return getAttribute(listIt.next(), attribute);}
				catch (NoSuchElementException e) {}
			}
			throw new NoSuchElementException(attribute);
		}
		
		/**
		 * A '<key>' part is an indirection. Leader plus key is read on the context, its string
		 * value names an object in the store, and the text after '>' is read on that object. With
		 * "<name>.configuration.x" it reads name, looks up that path, then reads configuration.x
		 * there.
		 */
		private Element getAttribute(Element context, String attribute)
			throws NoSuchElementException
		{
			char begin = '<'; char end = '>';
			int begining = attribute.indexOf(begin);
			if (begining > -1)
			{
				int ending = attribute.indexOf(end);
				String leader = attribute.substring(0, begining);
				String traditional = attribute.substring(begining + 1, ending);
				String redundant = leader + traditional;
				Element container = ObjectStore.getAttribute(context, redundant);
				context = ObjectStore.getAttribute(container.stringValue());
				attribute = removeDot(attribute.substring(ending + 1));
			}
			return ObjectStore.getAttribute(context, attribute);
		}
		
		private String removeDot(String string)
		{
			if (string.startsWith(".")) {return string.substring(1);}
			if (string.endsWith(".")) {return string.substring(0, string.length() - 1);}
			return string;
		}
		
		GetDefaultName() {}
	}
	
	/**
	 * Stores the name through the device's _setName, then refreshName recomputes, caches and
	 * announces it; the returned value is the refreshed name.
	 */
	private static class SetName extends OperationElem
	{
		public Element eval(Element device, ListElem args)
			throws ObjectStoreException
		{
			ObjectStore.callMethod(device, "_setName", args);
			return ObjectStore.callMethod(device, "refreshName", args);
		}
		
		SetName() {}
	}
	
	private static class RefreshName extends OperationElem
	{
		public Element eval(Element device, ListElem args)
			throws ObjectStoreException
		{
			removeCachedName(device);
			Element name = ObjectStore.callMethod(device, "getName", args);
			ListElem event = new ListElem()
				.add(NAME_CHANGE_EVENT)
				.add(name);
			ObjectStore.callMethod(device, "notifyObservers", event);
			return name;
		}
		
		RefreshName() {}
	}
	
	private static class GetDisplayOrder extends OperationElem
	{
		public Element eval(Element device, ListElem args)
			throws ObjectStoreException
		{
			return getOrder();
		}
		
		GetDisplayOrder() {}
	}
	
	/**
	 * Stores a new order only if every key is known and it differs from the current one, then
	 * renames every device; the current order is returned either way.
	 */
	private static class SetDisplayOrder extends OperationElem
	{
		public Element eval(Element device, ListElem args)
			throws ObjectStoreException
		{
			if (isValid(args)
				&& isDifferent(args)) 
				{setOrder((ListElem)args); refreshAllDevices();}
			return getOrder();
		}
		
		/**
		 * Never returns false: an unknown key throws NoSuchElementException, so the stored order
		 * stays as it was.
		 */
		private boolean isValid(Element order)
			throws NoSuchElementException
		{
			ElementIterator orderIt = order.iterator();
			while (orderIt.hasNext())
			{
				String key = orderIt.next().stringValue();
				if (! getAlternatives().hasChild(key))
					{throw new NoSuchElementException(key);}
			}
			return true;
		}
		
		private boolean isDifferent(Element order)
		{
			return ! getOrder().isDataEqual(order);
		}
		
		/**
		 * Calls refreshName on every child of deviceFactory.devices so that each name is derived
		 * again under the new order.
		 */
		private void refreshAllDevices()
		{
			ElementIterator devices = ObjectStore
				.getAttribute("deviceFactory.devices").iterator();
			while (devices.hasNext())
				{ObjectStore.callMethod(devices.next(), "refreshName", new ListElem());}
		}
		
		SetDisplayOrder() {}
	}
}
