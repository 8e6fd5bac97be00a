package util;

import core.ListElem;
import core.MapElem;
import core.StringElem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.AbstractSequentialList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.Properties;

import logging.Severity;
import logging.log;

/**
* Class Parameter
* <br>Goes to system properties, the parameters file and the default properties
* when looking for values.
*/

public class Parameter {
	/**
	 * get() searches these in order: system properties, then _parameters, then _default.
	 */
	private static Properties _system = null;
	private static Properties _default = null;  //_default is set by parameter.properties and the platform properties
	private static Properties _parameters = null; //_parameters is loaded from the parameters file in the data directory

	private static String _defaultFileName = "parameter.properties";

	private static String _parametersFileName = "mvserver.properties";

	static {
		getSystemAndOrParameterProperties();
	}

	private static synchronized void getSystemAndOrParameterProperties() {
		//Get all the System properties so that we can use them if the user
		//wants to over-ride any property. This may throw a security exception!

		try {
			// Both file names can be overridden by the system properties "default.fileName" and
			// "parameters.fileName". They are read only once, at class initialisation.
			_defaultFileName = System.getProperty("default.fileName", _defaultFileName);
			_parametersFileName = System.getProperty("parameters.fileName", _parametersFileName);
			// This is the live system Properties object, so later System.setProperty calls are
			// seen by get().
			_system = System.getProperties();
		}

		catch (SecurityException e) {
			log.dump("util", Severity.WARNING, "Couldn't get system properties: ", e);

			_system = new Properties();
		}

		_default = new Properties();
		_parameters = new Properties();

		//Read the default.fileName and parameters.fileName file

		refresh();
	}

	/**
	* Loads os specific properties.
	*
	*/
	private static synchronized void loadOSProperties(Properties currentProp) {
		// The OS name prefixes and file names are themselves read from currentProp, so the
		// defaults file must be loaded before this runs. Windows is tested before Mac, and
		// anything else counts as Unix.
		String fileName = null;
		String osName = System.getProperty("os.name");

		if (osName.startsWith(currentProp.getProperty("WindowsOSNameStartsWith", "Windows"))) {
			fileName = currentProp.getProperty("parameters.WindowsFileName", "windows.properties");
		}
		else if (osName.startsWith(currentProp.getProperty("MacOSNameStartsWith", "Mac"))) {
			fileName = currentProp.getProperty("parameters.MacFileName", "mac.properties");
		}
		else {
			fileName = currentProp.getProperty("parameters.UnixFileName", "unix.properties");
		}

		try {
			// A missing resource gives a null stream, so load throws. That is logged and the
			// platform file is skipped.
			currentProp.load(ClassLoader.getSystemResourceAsStream(fileName));
		}

		catch (Exception e) {
			log.dump("util", Severity.ERROR, new StringBuffer("Couldn't get platform properties: ").append(fileName).toString(), e);
		}
	}

	/**
	 * Only _parameters changes, so a system property with the same key still wins in get(). The
	 * value reaches the file only through persist().
	 */
	public static synchronized void set(String key, String value) {
		_parameters.put(key, value);
	}


	public static synchronized void set(String key, int value) {
		_parameters.put(key, String.valueOf(value));
	}


	public static synchronized String get(String key) {
		//Search the system properties, then the parameters, then default properties

		String value = _system.getProperty(key);

		if (value == null) {
			value = _parameters.getProperty(key);
		}

		if (value == null) {
			value = _default.getProperty(key);
		}

		return parseProperty(key, value);
	}


	public static synchronized String get(String key, String defaultValue) {
		//Search the system properties, then the parameters, then default properties (and set to the default if not found)

		String value = _system.getProperty(key);

		if (value == null) {
			value = _parameters.getProperty(key);
		}

		if (value == null) {
			value = _default.getProperty(key, defaultValue);
		}

		return parseProperty(key, value);
	}


	/**
	 * Expands each "${key}" through a nested get(); unknown keys are dropped. For example, with
	 * dir=/opt, "${dir}/x" becomes "/opt/x", and with dir unset it becomes "/x". A value must not
	 * refer to itself directly or through a chain. The scan restarts from the beginning, so
	 * substituted text is expanded again.
	 */
	private static synchronized String parseProperty(String key, String value) {
		try {
			for (int index = value.indexOf("${"); index != -1;) {
				// A missing "}" gives -1, which makes substring throw. The value is then logged
				// and returned with the expansions made so far.
				int endIndex = value.indexOf("}", index);
				String embeddedKey = value.substring(index + 2, endIndex);
				String substitution = get(embeddedKey);

				if (substitution != null) {
					value = new StringBuffer().append(value.substring(0, index)).append(substitution).append(value.substring(endIndex + 1)).toString();
				}
				else {
					value = new StringBuffer().append(value.substring(0, index)).append(value.substring(endIndex + 1)).toString();
				}

				index = value.indexOf("${");
			}

			return value;
		}

		catch (NullPointerException e) {
			//It is OK if some properties are not set (value == null).

			return value;
		}

		catch (StringIndexOutOfBoundsException e) {
			log.write("util", Severity.WARNING, new StringBuffer().append("Bad embedded key: ").append(key).append(" in parameters value: ").append(value).toString(), e);

			return value;
		}
	}


	/**
	 * "0x1F" gives 31, "#FF" gives 255, "017" is octal and gives 15, and "0" gives 0. A missing
	 * key or malformed text such as "0x" or "-0x10" returns def.
	 */
	public static synchronized int get(String key, int def) {
		//Search the system properties then the parameters properties (and set to the default if not found)

		String prop = get(key);

		try {
			if (prop.startsWith("0x")) {
				return Integer.parseInt(prop.substring(2), 16);
			}

			else if (prop.startsWith("#")) {
				return Integer.parseInt(prop.substring(1), 16);
			}

			else if (prop.startsWith("0") && prop.length() > 1) {
				return Integer.parseInt(prop.substring(1), 8);
			}

			else {
				return Integer.parseInt(prop);
			}
		}

		catch (Exception e) {
			return def;
		}
	}

	/**
	* Stomp on the existing values in the _default property with new property values.  The user
	* should first call clear() to remove any existing parameters but this isn't necessary as long
	* as the properties file has all the values.
	* 
	* Exceptions are logged.
	* 
	*/
	public static synchronized void refresh() {
		// The order matters. Platform file names come from the defaults just loaded, and the data
		// directory is resolved through get(), which can use them too. A failure stops the steps
		// after it, e.g. a missing data file leaves only the defaults. Loading adds or overwrites
		// keys but never removes any.
		try {
			// From the .jar 
			_default.load(ClassLoader.getSystemResourceAsStream(_defaultFileName));

			// Add the operating system property to the existing _default Properties object.  
			loadOSProperties(_default);

			// From the directories.dataDir folder
			String parameterFileName = new StringBuffer().append(Parameter.get("directories.dataDir", ".")).append(File.separatorChar).append(_parametersFileName).toString();

			_parameters.load(new FileInputStream(parameterFileName));
		}

		catch (Exception e) {
			log.dump("util", Severity.WARNING, "Exception loading parameters.", e);
		}
	}

	/**
	 * Writes only _parameters; defaults and system properties are never saved.
	 */
	public static synchronized void persist() {
		try {
			String parameterFileName = new StringBuffer().append(Parameter.get("directories.dataDir", ".")).append(File.separatorChar).append(_parametersFileName).toString();

			FileOutputStream outStream = new FileOutputStream(parameterFileName);

			_parameters.save(outStream, "MarkVision Server System Parameters");

			outStream.close();
		}

		catch (IOException e) {
			log.dump("util", Severity.WARNING, "Exception saving parameters.", e);
		}
	}

	/**
	 * Deletes only the file; the values in memory stay in effect until clear() or a restart.
	 */
	public static synchronized void remove() {
		String storageName = new StringBuffer().append(Parameter.get("directories.dataDir", ".")).append(File.separatorChar).append(_parametersFileName).toString();

		File file1 = new File(storageName);

		file1.delete();
	}

	/**
	* Remove all properties from this list.
	 */
	public static synchronized void clear() {
		// System properties are kept and still answer get().
		_default.clear();
		_parameters.clear();
	}

	/**
	* Remove a property from this list.
	 */
	public static synchronized void remove(String key) {
		_default.remove(key);
		_parameters.remove(key);
	}


	public static synchronized void list(PrintStream out) {
		// The default property list
		_default.list(out);

		// The user defined property list
		_parameters.list(out);
	}


	public static synchronized void list(PrintWriter out) {
		// The default property list
		_default.list(out);

		// The user defined property list
		_parameters.list(out);
	}

	/**
	 * Return a sorted list of "key=value" entries.  Default keys starting with '_' are ignored.
	 */
	public static synchronized LinkedList enumerate() {
		// Takes the defaults not overridden by _parameters and not starting with "_", since "_"
		// keys hold metadata, plus every parameters key. Values come from _parameters first, then
		// _default. System properties and "${}" expansion are not applied.
		LinkedList sortedKeys = new LinkedList();
		LinkedList result = new LinkedList();
		Enumeration propEnum;

		for (propEnum = _default.propertyNames(); propEnum.hasMoreElements(); ) {
			String key = (String) propEnum.nextElement();

			if (!_parameters.containsKey(key) && !key.startsWith("_")) {
				sortedKeys.add(key);
			}
		}

		for (propEnum = _parameters.propertyNames(); propEnum.hasMoreElements(); ) {
			String key = (String) propEnum.nextElement();
			sortedKeys.add(key);
		}

		Collections.sort(sortedKeys);

		for (java.util.ListIterator li = sortedKeys.listIterator(); li.hasNext(); ) {
			String key = (String) li.next();
			String value = _parameters.getProperty(key);

			if (value == null) {
				value = _default.getProperty(key);
			}

			StringBuffer entry = new StringBuffer(key);

			entry.append("=").append(value);

			result.add(entry.toString());
		}

		return result;
	}

	/**
	 * Return the entries of enumerate() plus extra property detail.
	 */
	public static synchronized ListElem getAll() {
		// The platform file is chosen from _parameters with the built-in names as fallbacks. The
		// metadata base is the fixed resource "parameter.properties", not _defaultFileName.
		AbstractSequentialList list = enumerate();
		ListElem results = new ListElem();
		String detailFile;
		Properties properties = new Properties();

		String osName = System.getProperty("os.name");

		// Get the platform specific properties
		if (osName.startsWith(_parameters.getProperty("WindowsOSNameStartsWith", "Windows"))) {
			detailFile = _parameters.getProperty("parameters.WindowsFileName", "windows.properties");
		}
		else if (osName.startsWith(_parameters.getProperty("MacOSNameStartsWith", "Mac"))) {
			detailFile = _parameters.getProperty("parameters.MacFileName", "mac.properties");
		}
		else {
			detailFile = _parameters.getProperty("parameters.UnixFileName", "unix.properties");
		}

		try {
			properties.load(ClassLoader.getSystemResourceAsStream("parameter.properties"));

			// Platform properties override the above values.
			properties.load(ClassLoader.getSystemResourceAsStream(detailFile));
		}

		catch (Exception e) {
			log.dump("util", Severity.ERROR, new StringBuffer("Couldn't get platform properties (enumerateWithDesc()): ").append(detailFile).toString(), e);
		}

		for (java.util.ListIterator li = list.listIterator(); li.hasNext(); ) {
			String entryPair = (String) li.next();
			MapElem entry = new MapElem();
			// Splits at the first "=", so "a=b=c" gives key "a" and value "b=c".
			int splitPointIndex = entryPair.indexOf("=");
			String key = entryPair.substring(0, splitPointIndex);
			String value = entryPair.substring(splitPointIndex + 1);

			entry.addChild("key", new StringElem(key));
			entry.addChild("value", new StringElem(value));

			// Get the description, if one exists
			String desc = properties.getProperty("_" + key + ".desc");

			if (desc != null) {
				entry.addChild("desc", new StringElem(desc));
			}
			else {
				entry.addChild("desc", new StringElem("(runtime parameter)"));
			}

			// Get the disable string, if one exists
			String disable = properties.getProperty("_" + key + ".disable");

			if (disable != null) {
				entry.addChild("disable", new StringElem(disable));
			}

			// Get the min, if one exists
			String min = properties.getProperty("_" + key + ".min");

			if (min != null) {
				entry.addChild("min", new StringElem(min));
			}

			// Get the max, if one exists
			String max = properties.getProperty("_" + key + ".max");

			if (max != null) {
				entry.addChild("max", new StringElem(max));
			}

			// Get the default, if one exists
			String defaultValue = properties.getProperty("_" + key + ".default");

			if (defaultValue != null) {
				entry.addChild("defaultValue", new StringElem(defaultValue));
			}

			// Get the type, if one exists
			String type = properties.getProperty("_" + key + ".type");

			if (type != null) {
				entry.addChild("type", new StringElem(type));
			}

			// Get the need restart string, if one exists
			String needsRestart = properties.getProperty("_" + key + ".needsRestart");

			if (needsRestart != null) {
				entry.addChild("needsRestart", new StringElem(needsRestart));
			}

			// Get the read only string, if one exists
			String readOnly = properties.getProperty("_" + key + ".readOnly");

			if (readOnly != null) {
				entry.addChild("readOnly", new StringElem(readOnly));
			}

			results.add(entry);
		}

		return results;
	}


	public static void main(String[] cmds) {
		// This prints what class initialisation loaded, before refresh() loads the files again and
		// persist() writes the parameters back.
		list(System.err); //This should print the properties

		refresh();

		persist();
	}
}
