/*
 * Picks a more specific class for a printer instance from its refine data, or failing that builds
 * an identifier string for it. Each refine block names an SNMP value to read and parse, a match
 * method and a list of tokens; the first block whose value matches any token supplies the class
 * name. On a match the instance is switched to that class and the class's refine method produces
 * the result.
 */
package device.snmpPrinter;

import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.NoSuchElementException;
import core.ObjectStore;
import core.OperationElem;
import core.StringElem;

import logging.Severity;
import logging.log;

public class Refine extends OperationElem
{
    public Element eval(Element instance, ListElem context)
    {
	StringElem refineClass = findRefineClass(instance, instance.getChild("_refineData"));
	log.write("device.refine", Severity.INFORMATION, "refineClass = " + refineClass);

	Element idElem = null;

	if (refineClass == null)
	{
	    String family = instance.getChild("family").stringValue();

	    try
	    {
		String serialNumber = instance.getChild("configuration").getChild("summary").
		    getChild("serialNumber").stringValue();
		if (serialNumber == null || serialNumber.length() == 0)
		    throw new NoSuchElementException();

		idElem = new StringElem("prt"+family+":"+serialNumber);
	    }
	    catch (NoSuchElementException e)
	    {
		try
		{
		    idElem = new StringElem("prt"+family+":"+
			    instance.getChild("configuration").getChild("macAddress").stringValue());
		}
		catch (NoSuchElementException f)
		{
		    idElem = new StringElem("prt"+family+":"+
			    instance.getChild("getAddress").getChild("transportAddress").getChild("getDisplayString").stringValue().replace('.', ':'));
		}
	    }
	}
	else
	{
	    // The class is changed before the call, so refine is looked up on the new class.
	    ObjectStore.changeClass(instance, refineClass.stringValue());
	    idElem = (Element)ObjectStore.callMethod(instance, "refine", context);
	}

	instance.getChild("familyId");

	return idElem;
    }

    private StringElem findRefineClass(Element instance, Element refineList)
    {
	for(ElementIterator j=refineList.iterator();j.hasNext();)
	{
	    Element refineBlock = j.next();
	    Element tokens = refineBlock.getChild("tokens");
	    String method = refineBlock.getChild("method").stringValue();
	    refineBlock.getChild("location");

	    try
	    {
		// A core NoSuchElementException from reading or parsing skips only this block; an
		// IllegalArgumentException from an unknown method propagates.
		String value = SnmpParse.parseSnmpValue(instance, refineBlock, true);
		if (isMatchAny(value, method, tokens))
		    return (StringElem)refineBlock.getChild("className");
	    }
	    catch (NoSuchElementException f) { }
	}

	return null;
    }

    private boolean isMatchAny(String value, String method, Element tokens)
    {
	int n = tokens.getNumChildren();
	for(int k = 0;k<n;k++)
	{
	    if (isMatch(value, method, tokens.getChild(k).stringValue()))
		return true;
	}

	return false;
    }

    private boolean isMatch(String value, String method, String token)
    {
	// A missing value matches only the plain null method. A leading ! inverts the test by XOR, and
	// the trimmed value is compared with the untrimmed token.
	if (value == null)
	    return method.equals("null");

	boolean negate = false;
	if (method.startsWith("!"))
	{
	    negate = true;
	    method = method.substring(1);
	}

	if (method.equals("equals"))
	    return value.trim().equals(token) ^ negate;
	else if (method.equals("startsWith"))
	    return value.trim().startsWith(token) ^ negate;
	else if (method.equals("endsWith"))
	    return value.trim().endsWith(token) ^ negate;
	else if (method.equals("indexOf"))
	    return (value.trim().indexOf(token) != -1) ^ negate;
	else if (method.equals("null"))
	    return (value == null) ^ negate;
	else if (method.equals("true"))
	    return !negate;
	else
	    throw new IllegalArgumentException();
    }
}
