package util;

import core.AliasElem;
import core.Element;
import core.ElementIterator;
import core.ExceptionElem;
import core.ListElem;
import core.MapElem;
import core.NoSuchElementException;
import core.ObjectStore;
import core.ObjectStoreException;
import core.OperationElem;
import core.StringElem;

import device.discovery.rules.RemoveDevice;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

import logging.Severity;
import logging.log;

/**
* Class ObjectModel
*
* Utility functions for the MarkVision object model.
*/

public class ObjectModel {

	/**
	 * Walks up from the element itself until one has an "addresses" child, so a device passed in
	 * is returned unchanged. Any exception on the way, including running past the top of the
	 * chain, becomes an ObjectStoreException and the cause is dropped.
	 */
	public static Element getDevice(Element object) {
		try {
			while (!object.hasChild("addresses")) {
				object = object.getParent();
			}

			return object;
		}

		catch (Exception e) {
			throw new ObjectStoreException("No device found in parent chain!");
		}
	}

	public static void logWithDevice(Element object, String message, Severity severity, Object context) {
		logWithDevice(object, message, severity, context, null);
	}


	/**
	 * Prefixes the context with "<name|address>", e.g. device "lab1" with context "poll" gives
	 * "<lab1|unknown address>poll". If no device is found in the parent chain, a fixed "<device
	 * not found|unknown address>" prefix is used, so logging still happens.
	 */
	public static void logWithDevice(Element object, String message, Severity severity, Object context, Object extra) {
		try {
			Element device = getDevice(object);

			log.write(message, severity,
			          new StringBuffer().append("<").append(device.getName()).append("|").append(getAddress(device)).append(">").append(context).toString(),
					  extra);
		}

		catch (ObjectStoreException e) {
			log.write(message, severity, new StringBuffer("<device not found|unknown address>").append(context).toString(), extra);
		}
	}

	/**
	 * Follows the getAddress.transportAddress.getDisplayString chain. Only ObjectStoreException is
	 * turned into "unknown address"; any other exception reaches the caller.
	 */
	private static String getAddress(Element device) {
		try {
			return device.getChild("getAddress").getChild("transportAddress").getChild("getDisplayString").stringValue();
		}

		catch (ObjectStoreException e) {
			return "unknown address";
		}
	}

	/**
	 * Every public print variant starts at an empty indent with a depth limit of 25.
	 */
	public static String print(Element element, String prefix) {
		StringWriter writer = new StringWriter();

		print(new PrintWriter(writer), "", prefix, element, 25);

		return writer.toString();
	}

	public static void print(Element element, PrintWriter stream, String prefix) {
		print(stream, "", prefix, element, 25);
	}

	public static void print(Element element, PrintStream stream, String prefix) {
		// The writer is flushed but not closed, so the caller's stream stays open and the output
		// still reaches it.
		PrintWriter writer = new PrintWriter(stream);
		print(writer, "", prefix, element, 25);
		writer.flush();
	}

	/**
	 * Prints one line per element as indent + prefix + ": " + element, then its children sorted by
	 * name and indented three more spaces. The limit is decremented before the check, so with 25
	 * the levels at depths 0 through 25 are printed, and the marker appears below each depth-25
	 * element instead of its children.
	 */
	private static void print(PrintWriter stream, String prefixSpaces, String prefix, Element element, int maxLevel) {
		// Each call catches its own exceptions. A failure in a child's own print only cuts off
		// that child's subtree. A failure in getChild here stops the remaining siblings at this
		// level.
		try {
			stream.println(new StringBuffer().append(prefixSpaces).append(prefix).append(": ").append(element.toString()).toString());

			if (--maxLevel < 0) {
				stream.println("MAX NUMBER OF LEVEL REACHED!");

				return;
			}
			else if ((element instanceof AliasElem)) {

				return;
			}

			String newPrefix = new StringBuffer().append(prefixSpaces).append("   ").toString();

			//Get the child names, but do not get the references

			List childNames = new LinkedList();
			ElementIterator elements = element.iterator(false);

			while (elements.hasNext()) {
				String name = elements.nextName();

				// A name is listed once even if the iterator yields it more than once. It is then
				// printed through getChild(name).
				if (!childNames.contains(name)) {
					childNames.add(name);
				}

				elements.next();
			}

			//Sort the childNames list

			Collections.sort(childNames, new StringComparator());

			for (Iterator i = childNames.iterator(); i.hasNext(); ) {
				String name = (String) i.next();

				print(stream, newPrefix, name, element.getChild(name), maxLevel);
			}
		}

		//Just continue through any method exceptions.

		catch (Exception e) {
		}
	}

	/**
	 * The timeout is in seconds and is sent in milliseconds, e.g. timeout 30 and version 7 give
	 * "waitOffline=30000,deviceOnline=7", preceded by an empty string parameter. timeout * 1000 is
	 * int arithmetic and overflows above 2147483 seconds.
	 */
	public static void remoteOffline(Element device, int timeout, int objectVersion) {
		boolean ok;

		try {
			ListElem params = new ListElem();

			params.add("");

			StringBuffer coordinator = new StringBuffer();

			coordinator.append("waitOffline=").append(timeout * 1000);
			coordinator.append(",deviceOnline=").append(objectVersion);

			params.add(coordinator.toString());

			ok = ObjectStore.callMethod(device, "requestOffline", params).booleanValue();
		}

		catch (Exception e) {
			throw new ObjectStoreException("remoteOffline() failed.");
		}

		// The device refused to go offline, so requestOnline is sent to undo the request before
		// reporting failure.
		if (!ok) {
			remoteOnline(device);

			throw new ObjectStoreException("remoteOffline() failed.");
		}
	}

	/**
	 * The result of requestOnline is ignored. Exceptions from the call reach the caller.
	 */
	public static final void remoteOnline(Element device) {
		ListElem params = new ListElem();

		params.add("");

		ObjectStore.callMethod(device, "requestOnline", params);
	}


	/**
	* Set the states of encoding attributes of the "_encoding" object given an index into
	* the list of 'supportedLanguages' attribute of the configuration.summary section of
	* the MarkVision device object.
	* 
	* @param device The Mark Vision device object
	*  
	* @param attribute The specific attribute field of the _encoding object to be 
	*                    changed.
	* 
	* @param languageIndex This is the index into the list of languages.
	*                      For example, if it is 0 then the first 'supportedLanguage'
	*                      in the list will be used.
   **/
	public static void setDeviceEncodings(Element device, String attribute, int languageIndex) {
		// Fetched outside the try, so a device without "_encoding" throws to the caller. Any
		// failure after that, such as an index past the list or a missing path, stores a
		// NoSuchElementException marker under the attribute instead.
		Element target = device.getChild("_encoding");
	      
		try {
		   // This can throw an exception later so embed inside a try/catch
		   String encoding = 
		      device.getChild("configuration").getChild("summary").getChild("supportedLanguages").getChild("id").getChild(languageIndex).getChild("name").stringValue();		
	      
	      setDeviceEncodings(device, target, attribute, encoding);
		}
	   catch (Exception e) {
	       target.addChild(attribute, ExceptionElem.getNoSuchElementException());
	   }
	}

	/**
	* Set the states of device encoding attributes of the "_encoding" object.
	* 
	* @param device The Mark Vision device object
	*  
	* @param attribute The specific attribute field of the _encoding object to be 
	*                  changed.
	* 
	* @param languageName The language name of the encoding we are to use.
   **/
	public static void setDeviceEncodings(Element device, String attribute, String languageName) { 
		// A device without "_encoding" throws here. An unknown language does not.
		Element target = device.getChild("_encoding");

		setDeviceEncodings(device, target, attribute, languageName);
	}

	/**
	* Set the states of device encoding attributes of the "_encoding" object.
	* 
	* @param device The Mark Vision device object
	* 
	* @param targetObject The target object.  This is almost always the "_encoding" object
	*                     but just in case it isn't, we have this (targetObject) field.
	*  
	* @param attribute The specific attribute field of the _encoding object to be 
	*                  changed.
	* 
	* @param languageName The language name of the encoding we are to use.
   **/
	public static void setDeviceEncodings(Element device, Element targetObject, String attribute, String languageName) { 
		// A missing "_translateEncoding" throws to the caller. A language not found in it leaves a
		// NoSuchElementException marker under the attribute, so a lookup fails instead of reading
		// a stale value.
		Element translate = device.getChild("_translateEncoding");
		     
		try {
			targetObject.addChild(attribute, translate.getChild(languageName));
		}
		catch (Exception e) {
			targetObject.addChild(attribute, ExceptionElem.getNoSuchElementException());
		}
	}

	/**
	* By removing the child objects of _encoding, we will force the "encoding" to be set
	* using the default strategy instead of the user's preferences.
	* 
	* @param device The Mark Vision device object
   **/
	public static void resetDeviceEncodings(Element device) {
		// Each removal has its own try so that a missing "general" does not stop "display" from
		// being removed.
		try {
			device.getChild("_encoding").removeChild("general");
		}
		catch (Exception e) {
			// Deliberately do nothing with the Exception
		}

		try {
			device.getChild("_encoding").removeChild("display");
		}
		catch (Exception e) {
			// Deliberately do nothing with the Exception
		}
	}

	/**
	* Verifies the connected devices of the primary (print server) against the
	* secondary (printer) and tries to correct stale entries.
	* <p>
	* 
	* @param primaryDevice		The primary (print server) device
	* @param secondaryDevice	The secondary (printer) device
	* @param keyName			The value of the print-server-via attribute
	*/	
	public static void verifyPrintServerConnectedDevices(Element primaryDevice, Element secondaryDevice, String keyName){		
		// Each connectedDevices entry carries the name of the other side in "name" and the via key
		// in "connectedToPrintServerVia".
		Element connectedDevices = primaryDevice.getChild("connectedDevices");
		ElementIterator connectedDevicesIterator = connectedDevices.iterator();

		while (connectedDevicesIterator.hasNext()) {
			String connected = connectedDevicesIterator.nextName();
			Element ref = connectedDevicesIterator.next();
			String primaryName = ref.getChild("name").stringValue();
			String via = ref.getChild("connectedToPrintServerVia").stringValue();
					
			if (keyName.equals(via)) {
				// The entry claims this via key for a device other than the secondary, so it is
				// stale. The entry is removed, then the back-link on the named device. That device
				// is then removed entirely if RemoveDevice allows it; otherwise only its address
				// objects tied to the primary are deleted. If the named device no longer exists,
				// only the entry is removed.
				if(ObjectStore.getName(secondaryDevice).equals(primaryName) == false){
					// remove stale secondary device from printer
 					primaryDevice.getChild("connectedDevices").removeChild(connected);

					Element connectedObject;
					try {
					    connectedObject = ObjectStore.getObject(primaryName);					
					} catch (NoSuchElementException e) {
					    continue;
					}
					// remove stale printer from secondary
					try{
						connectedObject.getChild("connectedDevices").removeChild(primaryDevice.getName());
					}
					catch(NoSuchElementException e){}
					
					// remove the stale group or device.
					boolean removeOK = RemoveDevice.checkConnectedSecondaryDeviceForRemoval(connectedObject);
					if (removeOK) {
						// remove the stale group or device.
						ListElem removeParams = new ListElem();
						removeParams.add(primaryName);
						ObjectStore.callRule("RemoveDevice", removeParams);
					} else {
						MapElem params = new MapElem();
						params.addChild("primaryDeviceReference", new StringElem(ObjectStore.getName(primaryDevice)));
						RemoveDevice.deleteAddressObjectsFromSecondaryDevice(connectedObject, params);
					}
				}
				// else we have a valid connection
			} else if(ObjectStore.getName(secondaryDevice).equals(primaryName)){
				// Bogus entry in the connectedDevices list: delete its address objects.
				Element connectedObject;
				try {
				    connectedObject = ObjectStore.getObject(primaryName);					
				} catch (NoSuchElementException e) {
				    continue;
				}
								
				MapElem params = new MapElem();
				params.addChild("primaryDeviceReference", new StringElem(ObjectStore.getName(primaryDevice)));
				params.addChild("relativeDestination", ref.getChild("connectedToPrintServerVia"));
				RemoveDevice.deleteAddressObjectsFromSecondaryDevice(connectedObject, params);
			}
		}			
	}

	/**
	* Verifies that the primary (print server) refers correctly to a printer in the
	* connected devices of the secondary (printer) and tries to correct if it does not.
	* <p>
	* 
	* @param primaryDevice		The primary (print server) device
	* @param secondaryDevice	The secondary (printer) device
	* @param keyName			The value of the printer-via attribute
	*/	
	public static void verifyPrinterConnectedDevices(Element primaryDevice, Element secondaryDevice, String keyName){		
		// Mirror of the print-server check, run over the secondary's list using
		// "connectedToPrinterVia".
		Element connectedDevices = secondaryDevice.getChild("connectedDevices");
		ElementIterator connectedDevicesIterator = connectedDevices.iterator();

		while (connectedDevicesIterator.hasNext()) {
			String connected = connectedDevicesIterator.nextName();
			Element ref = connectedDevicesIterator.next();
			String primaryName = ref.getChild("name").stringValue();
			String via = ref.getChild("connectedToPrinterVia").stringValue();
					
			if (keyName.equals(via)) {
				// A keyName of "Unknown" makes every matching entry count as valid. It also
				// disables the bogus-entry branch below.
				if (ObjectStore.getName(primaryDevice).equals(primaryName) || keyName.equals("Unknown")) {
					// already valid
				} else {
					// remove stale secondary device from printer
 					secondaryDevice.getChild("connectedDevices").removeChild(connected);

					Element connectedObject;
					try {
					    connectedObject = ObjectStore.getObject(primaryName);					
					} catch (NoSuchElementException e) {
					    continue;
					}
					// remove stale printer from secondary
					try{
						connectedObject.getChild("connectedDevices").removeChild(secondaryDevice.getName());
					}
					catch(NoSuchElementException e){}
					
					// remove the addresses from the printer.
					MapElem params = new MapElem();
					// Here the reference is the stale name, and the secondary's addresses are
					// deleted before the stale device is considered for removal.
					params.addChild("primaryDeviceReference", new StringElem(primaryName));
	 				RemoveDevice.deleteAddressObjectsFromSecondaryDevice(secondaryDevice, params);
					
					// remove the stale group or device.
					boolean removeOK = RemoveDevice.checkConnectedPrimaryDeviceForRemoval(connectedObject);
					if (removeOK) {
						// remove the stale group or device.
						ListElem removeParams = new ListElem();
						removeParams.add(primaryName);
						ObjectStore.callRule("RemoveDevice", removeParams);
					}
				}
			} else if(ObjectStore.getName(primaryDevice).equals(primaryName) && !keyName.equals("Unknown")){
				// Bogus entry in the connectedDevices list: delete its address objects.
				String destSlot = ref.getChild("connectedToPrinterVia").stringValue();
				try{
					Element destRelative = secondaryDevice.getChild("_portToSlotIds").getChild(destSlot);
				
					Element connectedObject;
					try {
					    connectedObject = ObjectStore.getObject(primaryName);					
					} catch (NoSuchElementException e) {
					    continue;
					}
					MapElem params = new MapElem();
					params.addChild("relativeDestination", destRelative);
					RemoveDevice.deleteAddressObjectsFromPrimaryDevice(connectedObject, params);
				}
				catch(NoSuchElementException e){}
			}
		}			
	}

	/**
	 * The child names of the prefix object are dotted paths relative to source itself, not to the
	 * prefix. Each named object is copied to the same path under dest.
	 */
	public static void mergeData(Element dest, Element source, String prefix) {
		try {
			mergeData(dest, source, source.getChild(prefix));
		}

		catch (NoSuchElementException e) {
			//If the object is not present, there is nothing to merge
		}
	}

	public static void mergeData(Element dest, Element source, Element prefix) {
		ElementIterator iter = prefix.iterator(true);

		while (iter.hasNext()) {
			mergeObject(dest, source, iter.nextName());

			iter.next();
		}
	}

	/**
	 * Nothing is added when the path is missing or its last part is an OperationElem.
	 */
	public static void mergeObject(Element dest, Element source, String name) {
		Element element = cloneObject(source, name);

		if (element != null) {
			cacheObject(dest, name, element);
		}
	}

	/**
	 * A name such as "a.b.c" descends through a and b and clones c. An empty name or one made only
	 * of dots has no tokens and returns null.
	 */
	private static Element cloneObject(Element source, String name) {
		Element result = null;

		try {
			StringTokenizer tokenizer = new StringTokenizer(name, ".");

			while (tokenizer.hasMoreTokens()) {
				String objectName = tokenizer.nextToken();

				if (tokenizer.hasMoreTokens()) {
					source = source.getChild(objectName);
				}
				else {
					// Operations are never copied, only data objects.
					if (!(source.getChildForGUI(objectName) instanceof OperationElem)) {
						result = (Element) source.getChild(objectName).clone();
					}
					else {
						result = null;
					}
				}
			}
		}

		catch (NoSuchElementException e) {
			result = null;
		}

		return result;
	}


	/**
	 * Intermediate objects must already exist under dest. If one is missing, nothing is added and
	 * no error is raised. The last part is stored with addChild.
	 */
	private static void cacheObject(Element dest, String name, Element element) {
		try {
			StringTokenizer tokenizer = new StringTokenizer(name, ".");

			while (tokenizer.hasMoreTokens()) {
				String objectName = tokenizer.nextToken();

				if (tokenizer.hasMoreTokens()) {
					dest = dest.getChild(objectName);
				}
				else {
					dest.addChild(objectName, element);
				}
			}
		}

		catch (NoSuchElementException e) {}
	}

	public static void deleteCache(Element dest, String prefix) {
		try {
			Element object = dest.getChild(prefix);

			deleteCache(dest, object);
		}

		catch (NoSuchElementException e) {
			//If the object is not present, the cache does not have to be deleted
		}
	}

	/**
	 * Removes from dest the same dotted paths that mergeData would have copied for this prefix.
	 */
	public static void deleteCache(Element dest, Element prefix) {
		ElementIterator iter = prefix.iterator(true);

		while (iter.hasNext()) {
			deleteObject(dest, iter.nextName());

			iter.next();
		}
	}


	/**
	 * A missing intermediate or leaf is ignored, so deleting twice has no effect.
	 */
	public static void deleteObject(Element dest, String name) {
		try {
			StringTokenizer tokenizer = new StringTokenizer(name, ".");

			while (tokenizer.hasMoreTokens()) {
				String objectName = tokenizer.nextToken();

				if (tokenizer.hasMoreTokens()) {
					dest = dest.getChild(objectName);
				}
				else {
					dest.removeChild(objectName);
				}
			}
		}

		catch (NoSuchElementException e) {}
	}

	static class StringComparator implements Comparator {
		public int compare(Object o1, Object o2) {
			// Non-String elements throw ClassCastException.
			return ((String) o1).compareTo((String) o2);
		}

		public boolean equals(Object o1) {
			return false;
		}

	}
}
