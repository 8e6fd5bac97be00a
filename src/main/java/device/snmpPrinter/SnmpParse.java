/*
 * Provides the SNMP helpers for the printer model: cached single-value reads, string extraction by
 * delimiter and position, response cleanup and request splitting. parseSnmpValue ties the first
 * two together: getSnmpValue returns the raw string, taken from the instance's _snmpCache or from
 * a fresh read, and parseValue cuts the wanted piece out of it. Every read response is
 * standardized before lookups, so absent values appear as missing children.
 */
package device.snmpPrinter;

import commands.Command;

import core.Element;
import core.ElementIterator;
import core.IntegerElem;
import core.ListElem;
import core.MapElem;
import core.NoSuchElementException;
import core.NullElem;
import core.ObjectStore;

import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;

import logging.Severity;
import logging.log;

import util.Parameter;

public class SnmpParse
{
    /**
     * The cache is checked under the response path first, and only a miss sends a read for the
     * request name. A path missing from the fresh response is stored as a NullElem, so with
     * caching on, a repeat lookup sends nothing.
     */
    static String getSnmpValue(Element instance, String name, String path, boolean cache)
    {
	// A blank SNMP name gives an empty value
	if (name.length() == 0)
	    return "";

	String value = "";

	Element snmpCache = instance.getChild("_snmpCache");

	Element responseElem = null;

	try
	{
	    if (path.startsWith("lex"))
		responseElem = snmpCache.getChild(path);
	    else
		responseElem = snmpCache.getChild(path);
	}
	catch (NoSuchElementException e)
	{
	    Command cmdRead = (Command)ObjectStore.callMethod("commands", "newCommand", new ListElem().add("Snmp.Request.Read"));
	    cmdRead.setAttribute(name, null);
	    Element response = ObjectStore.callMethod("commands", "sendCommandWithRetries",
					  new ListElem().add(instance).add(cmdRead).add(Parameter.get("commands.snmp.retries", 1)));

	    if (log.isLoggingEnabled(Severity.INFORMATION, "objectModel.read"))
		log.write("objectModel.read", Severity.INFORMATION, response.print("SnmpParse.getSnmpValue() responseElem"));

	    SnmpParse.snmpStandardizeResponseData(response);

	    try
	    {
		if (path.startsWith("lex"))
		    responseElem = response.getChild(path).getChild("value");
		else
		    responseElem = response.getChild(path);
	    }
	    catch (NoSuchElementException f)
	    {
		responseElem = NullElem.getInstance();
	    }

	    if (cache)
	    {
		// For table reads every returned row and count is cached too, so later lookups of other
		// cells in the same table need no further request.
		if (name.indexOf("Table") >= 0)
		{
		    for (ElementIterator j = response.iterator();j.hasNext();)
			snmpCache.addChild(j.nextName(), j.next());
		}

		snmpCache.addChild(path, responseElem);
	    }
	}

	value = responseElem.stringValue();

	return value;
    }

    /**
     * Applies the delimiter and position pairs in order, each splitting the previous step's
     * result; both lists must be the same length. Position p from 1 takes the p-th token, and p of
     * 1001 or more counts from the end: with tokens a,b,c,d, 1001 gives d and 1002 gives c.
     */
    static String parseValue(String value, Element locationElem)
    {
	ListElem delimetersElem = (ListElem)locationElem.getChild("delimiters");
	ListElem positionsElem = (ListElem)locationElem.getChild("positions");

	int m = delimetersElem.getNumChildren();
	if (m != positionsElem.getNumChildren())
	    throw new IllegalArgumentException();
	 String dataStr = value.trim();
	for(int j=0;j<m;j++)
	{
	    StringTokenizer subStr = new StringTokenizer(dataStr, delimetersElem.getChild(j).stringValue());
	    int k = positionsElem.getChild(j).intValue();
	    // Position 0 ends parsing at once: the first token starting with any key yields the text
	    // after that key, e.g. key SN: on MDL:X;SN:123 split on ; gives 123. With no match the
	    // result is empty.
	    if (k == 0)
	    {
		// Look for marker
		int sss = subStr.countTokens();
		dataStr = "";
		Element keysElem = locationElem.getChild("keys");
		int n = keysElem.getNumChildren();
		for(int r=0;r<sss;r++)
		{
		    String tok = subStr.nextToken().trim();
		    for(int t=0;t<n;t++)
		    {
			String checkStr = keysElem.getChild(t).stringValue();
			if (tok.startsWith(checkStr))
			    return tok.substring(checkStr.length()).trim();
		    }
		}
		return dataStr;
	    }
	    else
	    {
		if (k >= 1000)
		    k = 1001+subStr.countTokens()-k;

		for(int t=0;t<k;t++)
		    dataStr = subStr.nextToken();
		dataStr = dataStr.trim();
	    }
	}

	return dataStr;
    }

    static String parseSnmpValue(Element instance, Element refineElem, boolean cache)
    {
	Element locationElem = refineElem.getChild("location");
	String value = getSnmpValue(instance, refineElem.getChild("snmpRequestName").stringValue(),
	    refineElem.getChild("snmpResponseName").stringValue(), cache);
	if (value == null)
	    throw new NoSuchElementException();
	return parseValue(value, locationElem);
    }

    /**
     * The first pass drops null-valued entries and records the table prefix (before the first dot)
     * of each surviving entry. The second pass drops non-zero counts of tables left with no
     * entries, so a table whose two rows were both null loses its count and callers treat it as
     * absent, while a count of 0 is kept.
     */
    public static void snmpStandardizeResponseData(Element response)
    {
	// Walk through the returned data, removing any NullElem's
	Set tables = new HashSet();
	for(ElementIterator j = response.iterator();j.hasNext();)
	{
	    String name = j.nextName();
	    Element child = j.next();

	    if (!name.endsWith(".count"))
	    {
		if (child instanceof NullElem)
		    response.removeChild(name);
		else
		{
		    int dotIdx = name.indexOf('.');
		    if (dotIdx != -1)
			tables.add(name.substring(0, dotIdx));
		}
	    }
	}

	// Walk the response again, removing non-zero table counts of tables that have no entries left.
	for(ElementIterator j = response.iterator();j.hasNext();)
	{
	    String name = j.nextName();
	    Element child = j.next();

	    if (name.endsWith(".count"))
	    {
		if (child.intValue() != 0 && !tables.contains(name.substring(0, name.indexOf('.'))))
		{
		    response.removeChild(name);
		}
	    }
	}
    }

    // Sends one read request per requested name and merges the responses, keeping the largest table counts.
    static Element splitRequest(ListElem args)
    {
	// Args hold the instance at index 0 and, at index 1, an element whose child names are the
	// attributes to request.
	Element merged = new MapElem();
	Element instance = args.getChild(0);

	for (ElementIterator j = args.getChild(1).iterator();j.hasNext();)
	{
	    String name = j.nextName();

	    Command cmdRead = (Command)ObjectStore.callMethod("commands", "newCommand", new ListElem().add("Snmp.Request.Read"));
	    cmdRead.setAttribute(name, null);
	    Element response = ObjectStore.callMethod("commands", "sendCommandWithRetries",
					  new ListElem().add(instance).add(cmdRead).add(Parameter.get("commands.snmp.retries", 1)));

	    if (log.isLoggingEnabled(Severity.INFORMATION, "objectModel.read"))
		log.write("objectModel.read", Severity.INFORMATION, response.print("SnmpParse.splitRequest() response"));

	    snmpStandardizeResponseData(response);

	    for (ElementIterator k = response.iterator();k.hasNext();)
	    {
		String responseName = k.nextName();
		Element child = k.next();

		// Counts keep the largest value seen, and a missing count acts as -1 so a 0 is still
		// stored: 3 then 5 gives 5, while 5 then 3 keeps 5. Other entries from later responses
		// replace earlier ones.
		if (responseName.endsWith(".count"))
		{
		    int oldCount;
		    try
		    {
			oldCount = merged.getChild(responseName).intValue();
		    }
		    catch (NoSuchElementException e)
		    {
			oldCount = -1;
		    }

		    int newCount = child.intValue();
		    if (newCount > oldCount)
			merged.addChild(responseName, new IntegerElem(newCount));
		    continue;
		}

		merged.addChild(responseName, response.getChild(responseName));
	    }

	    // Completes the nextName and next pair for the entry whose name was read at the top of the
	    // loop.
	    j.next();
	}

	return merged;
    }

    static void logFailedRequests(Element instance, Command cmdRead, Element response)
    {
    }

    // Replaces the last underscore in the model name with a space.
    static String parseRicohModelName(Element instance, String name)
    {
	// For example A_B_C becomes A_B C, and a name with no underscore is returned unchanged.
	String s = name;
	int loc = name.lastIndexOf("_");
	if (loc >= 0)
	{
	    String beforeBit =  name.substring(0, loc);
	    String afterBit = beforeBit+" ";

	    s = afterBit+name.substring(loc+1);
	}

	return s;
    }
}
