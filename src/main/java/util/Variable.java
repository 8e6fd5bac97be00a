/*
 * Static helpers for element data and variable names. One builds an indexed name by putting a
 * number where a marker character first appears. One copies a map's top-level children into a new
 * MapElem, renaming them through a table while keeping any leading "!". Two append to a ListElem
 * only when no matching entry is already there. The methods share no state and can be called in
 * any order, and main prints sample results of the name builder.
 */
package util;

import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.MapElem;
import core.ObjectStoreException;
import core.StringElem;

import java.util.Hashtable;

import logging.Severity;
import logging.log;

public class Variable {

	/**
	 * Will replace the char indicated by replaceChar with the int changeValue.
	 *
	 * - A sample variable name is: 'variable'.
	 * - An indexed variable looks like 'variable_1'.
	 */
	public static String createIndexedVariableName (int changeValue, String varName, int replaceChar) {
		String indexedReference = varName;
		// Only the first occurrence counts, so "_variable_" with 1 becomes "1variable_". If the
		// character is absent, the name comes back unchanged, as in the '+' sample in main.
		int indexCharPosition = varName.indexOf(replaceChar);
		if (indexCharPosition >= 0) {
		    String tempStr = varName.substring(0, indexCharPosition)+changeValue;
		    // Resuming one character past the marker drops it, so "port_.variable" with 7 yields
		    // "port7.variable".
		    indexedReference = tempStr + varName.substring(indexCharPosition + 1);
		}
		return indexedReference;
	}

	/**
	 * reorganizeData
	 *
	 * Copies the top-level children of the Element data into a new map.
	 * Each key that matches a key in the HashTable is replaced with the
	 * corresponding value in the HashTable.
	 *
	 * N.B. keys with the internal key character notation like
	 * "!hallo" etc. are handled by this routine.
	 *
	 * @param data
	 * @param nameReOrganizationTable
	 * @return Element
	 */
	public static Element reorganizeData (Element data, Hashtable nameReOrganizationTable) {
		Element outputData = new MapElem();
		try {
			ElementIterator iterator = data.iterator();
			while ( iterator.hasNext() ) {
				String nodeName = iterator.nextName();
				Element childNode = iterator.next();
				// A leading "!" is stripped before lookup and put back after. With a table mapping
				// hallo to greeting, "!hallo" becomes "!greeting", and unmatched names keep their
				// "!".
				if (nodeName.startsWith("!")) {
					String argumentString = nodeName.substring(1);
					if ((nameReOrganizationTable.containsKey(argumentString))) {
                        String newNodeName = (String)nameReOrganizationTable.get(argumentString);
						outputData.addChild("!" + newNodeName, childNode);
					} else {
						outputData.addChild("!" + argumentString, childNode);
					}
					continue;
				}
				if ((nameReOrganizationTable.containsKey(nodeName))) {
					String newNodeName = (String)nameReOrganizationTable.get(nodeName);
					outputData.addChild(newNodeName, childNode);
				} else {
					outputData.addChild(nodeName, childNode);
				}
			}
		} catch (ObjectStoreException e) {
			log.write( "util", Severity.ERROR, "Problem reorganizing data.", e );
		}
		return outputData;
	}

    /**
     * This is a linear scan using equals, and the new element is appended only when no existing
     * entry equals it, so cost grows with list length.
     */
    public static void addUniquelyToList( final ListElem aListElem, StringElem newObjectElem ) {
        ElementIterator existingObjects = aListElem.iterator();
        while (existingObjects.hasNext()) {
            Element anExistingElement = existingObjects.next();
            if (anExistingElement.equals(newObjectElem) ) return;
        }
		aListElem.add(newObjectElem);
    }

    public static void addUniquelyToList( final ListElem aListElem, MapElem newObjectElem ) {
        ElementIterator existingObjects = aListElem.iterator();
        while (existingObjects.hasNext()) {
            // Every existing entry is cast to MapElem, so this overload expects the list to hold
            // only maps, and entries are compared by isDataEqual rather than equals.
            MapElem anExistingElement = (MapElem)existingObjects.next();
            if ( anExistingElement.isDataEqual(newObjectElem) ) return;
        }
		aListElem.add(newObjectElem);
    }

	/**
	 * Prints before-and-after pairs for createIndexedVariableName, covering a marker in the
	 * middle, an absent marker, markers at either end, and a different index value.
	 */
	public static void main(String[] args) {
		System.out.println("***********************************************");
		System.out.println("***********************************************");
		String testString =  "port_.variable";
		System.out.println("Before: " + testString);
		String newStr = createIndexedVariableName( 1, testString, '_' );
		System.out.println("After replacing \"_\" with a \"1\": " + newStr);
		System.out.println("***********************************************");

		testString =  "port_.variable";
		System.out.println("Before: " + testString);
		newStr = createIndexedVariableName( 1, testString, '+' );
		System.out.println("After replacing \"+\" with a \"1\": " + newStr);
		System.out.println("***********************************************");


		testString =  "_variable";
		System.out.println("Before: " + testString);
		newStr = createIndexedVariableName( 1, testString, '_' );
		System.out.println("After replacing \"_\" with a \"1\": " + newStr);
		System.out.println("***********************************************");

		testString =  "variable_";
		System.out.println("Before: " + testString);
		newStr = createIndexedVariableName( 1, testString, '_' );
		System.out.println("After replacing \"_\" with a \"1\": " + newStr);
		System.out.println("***********************************************");

		testString =  "_variable_";
		System.out.println("Before: " + testString);
		newStr = createIndexedVariableName( 1, testString, '_' );
		System.out.println("After replacing \"_\" with a \"1\": " + newStr);
		System.out.println("***********************************************");


		testString =  "port_.variable";
		System.out.println("Before: " + testString);
		newStr = createIndexedVariableName( 7, testString, '_' );
		System.out.println("After replacing \"_\" with a \"7\": " + newStr);
		System.out.println("***********************************************");
	}

}
