/*
 * Builds the map of a printer's output bins and attached output options from one NPA
 * output-characteristics reply. eval sends the request, turns each numbered output in the reply
 * into an entry with id, capacity, features and name, and adds it through NameIdMap. Output names
 * starting with "Bin" also carry an option flag after a colon. parseOptionInfo reads that flag and
 * addOption records the option it names in a shared options map. After the loop, normalizeOptions
 * gives repeated options distinct numbered names, and addBinCounts counts the outputs that point
 * at each option.
 */
package device.lexNpaPrinter;

import core.BooleanElem;
import core.Element;
import core.ElementIterator;
import core.IntegerElem;
import core.LazyEvalElem;
import core.ListElem;
import core.MapElem;
import core.NoSuchElementException;
import core.NumberElem;
import core.ObjectStore;
import core.StringElem;

import device.NameIdMap;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

import logging.Severity;

import transport.rules.CommunicationException;

import util.ObjectModel;

/**
 * Returns a list of the output bins and device options attached
 * to your printer.
 */
public class Outputs extends LazyEvalElem
{
	private static final Element _SHEETS = new StringElem("Sheets");
	private static final Element _5_BIN_MAILBOX = new StringElem("5 Bin Mailbox");
	private static final Integer _1 = new Integer(1);
	/**
	 * Shared IntegerElem instances for 1 to 20, looked up by Integer key; any key outside that
	 * range returns null.
	 */
	private static final Hashtable integerElemMap = new Hashtable ();
	
	static
	{
		for (int i = 1; i <= 20; i++)
		{
			integerElemMap.put(new Integer(i), new IntegerElem (i));
		}
	}
	
	/**
	 * Always returns a map with "id" and "name" children. If anything other than a
	 * CommunicationException fails, it is logged and the outputs gathered so far are returned,
	 * with no "options" child unless it was reached.
	 */
	public Element eval(Element parent, ListElem args)
	{
		Element returnValue = null;
		returnValue = new MapElem();
		returnValue.addChild("id", new MapElem());
		returnValue.addChild("name", new MapElem());
		try
		{
			// Get a reference to the device element
			Element device = ObjectModel.getDevice (parent);

			Element command = (Element)ObjectStore.callMethod("commands", "newCommand",
					new ListElem().add("Npa.Request.DeviceCharacteristics.Output"));
			Element reply = (Element)ObjectStore.callMethod("commands", "sendCommand",
							new ListElem().add(device).add(command));
			// Option registry filled while outputs are read: "name" maps option name to option
			// object, "id" maps option number to the same object.
			Element options = new MapElem();
			
			options.addChild("name", new MapElem());
			options.addChild("id", new MapElem());
			// Running option number, raised only when an output sits at option location 1; it also
			// becomes the optionId of each later output until the next such option.
			int optionCount = 0;
			
			Element outputOptionsTypes = parent.getChild("_outputOptionTypes");
			
			// iterate through all outputs
			int numberOfOutputs = reply.getChild("number").intValue();
			for(int n = 0; n < numberOfOutputs; n++)
			{
				Element output = new MapElem();

				// Reply fields are flattened as "<index>.<field>", for example "0.outputId" for
				// the first output.
				Element outputId = reply.getChild(new StringBuffer().append(n).append(".outputId").toString());
				Element name = reply.getChild(new StringBuffer().append(n).append(".description").toString());
				int numOfPositions = reply.getChild(new StringBuffer().append(n).append(".numberOfPositions").toString()).intValue();
				long capacityPerPos = reply.getChild(new StringBuffer().append(n).append(".capacityPerPosition").toString()).numberValue().longValue();
				// The int position count is promoted to long before multiplying, so 3 positions of
				// 500 sheets give 1500 without int overflow.
				NumberElem capacity = new NumberElem(new Long(numOfPositions * capacityPerPos));

				boolean faceUpPresent = reply.getChild(new StringBuffer().append(n).append(".featuresSupported1.faceUp").toString()).booleanValue();
				boolean separationPresent = reply.getChild(new StringBuffer().append(n).append(".featuresSupported1.separation").toString()).booleanValue();
				boolean securityPresent = reply.getChild(new StringBuffer().append(n).append(".featuresSupported1.security").toString()).booleanValue();
				boolean burstingPresent = reply.getChild(new StringBuffer().append(n).append(".featuresSupported1.bursting").toString()).booleanValue();
				boolean collationPresent = reply.getChild(new StringBuffer().append(n).append(".featuresSupported1.collation").toString()).booleanValue();
				boolean faceDownPresent = reply.getChild(new StringBuffer().append(n).append(".featuresSupported1.faceDown").toString()).booleanValue();
				boolean levelSensingPresent = reply.getChild(new StringBuffer().append(n).append(".featuresSupported1.levelSensing").toString()).booleanValue();
				boolean stitchingPresent = reply.getChild(new StringBuffer().append(n).append(".featuresSupported2.stitching").toString()).booleanValue();
				boolean bindingPresent = reply.getChild(new StringBuffer().append(n).append(".featuresSupported2.binding").toString()).booleanValue();
				boolean punchingPresent = reply.getChild(new StringBuffer().append(n).append(".featuresSupported2.punching").toString()).booleanValue();
				boolean joggingPresent = reply.getChild(new StringBuffer().append(n).append(".featuresSupported2.jogging").toString()).booleanValue();
				boolean additionalOptionsPresent = reply.getChild(new StringBuffer().append(n).append(".featuresSupported2.additionalOptions").toString()).booleanValue();

				Element features = new MapElem();
				features.addChild(faceUpPresent ? BooleanElem.TRUE : BooleanElem.FALSE, "faceUp");
				features.addChild(separationPresent ? BooleanElem.TRUE : BooleanElem.FALSE, "separation");
				features.addChild(securityPresent ? BooleanElem.TRUE : BooleanElem.FALSE, "security");
				features.addChild(burstingPresent ? BooleanElem.TRUE : BooleanElem.FALSE, "bursting");
				features.addChild(collationPresent ? BooleanElem.TRUE : BooleanElem.FALSE, "collation");
				features.addChild(faceDownPresent ? BooleanElem.TRUE : BooleanElem.FALSE, "faceDown");
				features.addChild(levelSensingPresent ? BooleanElem.TRUE : BooleanElem.FALSE, "levelSensing");
				features.addChild(stitchingPresent ? BooleanElem.TRUE : BooleanElem.FALSE, "stitching");
				features.addChild(bindingPresent ? BooleanElem.TRUE : BooleanElem.FALSE, "binding");
				features.addChild(punchingPresent ? BooleanElem.TRUE : BooleanElem.FALSE, "punching");
				features.addChild(joggingPresent ? BooleanElem.TRUE : BooleanElem.FALSE, "jogging");
				features.addChild(additionalOptionsPresent ? BooleanElem.TRUE : BooleanElem.FALSE, "additionalOptions");

				output.addChild(outputId, "id");
				output.addChild(capacity, "capacity");
				output.addChild(features, "features");
				output.addChild("capacityUnits", _SHEETS);
				
				String nameString = name.stringValue();
				// Check to see if the name starts with Bin. ... this means there is an option associated with it
				if (nameString.startsWith("Bin"))
				{
					// With no colon, indexOf gives -1, so the whole name is passed on as the
					// option flag below.
					int colonIndex = nameString.indexOf(':');
					// Suffix the name with the bin number if there is one.
					if (colonIndex > 3)
						name = new StringElem(new StringBuffer("Bin ").append(nameString.substring(3, colonIndex)).toString());
					optionCount = parseOptionInfo(output, options, nameString, nameString.substring(colonIndex + 1), outputOptionsTypes, optionCount);
					// The output records the number of the latest option added.
					output.addChild("optionId", (Element)integerElemMap.get(new Integer(optionCount)));
				}
				
				output.addChild("name", name);
				NameIdMap.addItem(returnValue, output);
			}

			// Renaming must happen before the options are attached and cached, so callers see the
			// numbered names.
			normalizeOptions(options);
			returnValue.addChild("options", options);
		
			// store the returnValue (maybe)
			cacheOptionally(parent,returnValue);

			// Runs after cacheOptionally, adding binCount to the option objects already attached
			// to returnValue.
			addBinCounts(returnValue, options);
		}
		catch (CommunicationException ce)
		{
			throw ce;
		}
		catch(Exception e)
		{
			ObjectModel.logWithDevice(parent, "objectModel", Severity.ERROR, "Outputs.eval()", e);
		}
		return returnValue;
	}  // method eval


	/**
	 * Returns the possibly increased option count, which eval stores back into its running
	 * counter.
	 */
	private int parseOptionInfo(Element output, Element options, String nameString, String optionFlag, Element outputOptionsTypes, int optionCount)
	{
		Element optionName;
		Element optionLocation;
	
			if (optionFlag.startsWith("MBS"))
			{
				// special case handled here ... 5-Bin-Mailbox
				optionName = _5_BIN_MAILBOX;
				// The eighth character of the flag is read as a digit: subtracting 48, the code of
				// '0', turns '3' into location 3.
				optionLocation = (Element)integerElemMap.get(new Integer (optionFlag.charAt(7) - 48));
			}
			else
			{
				// Looked up by the exact flag text; a missing type throws NoSuchElementException,
				// which eval logs.
				optionName = outputOptionsTypes.getChild(optionFlag);
				if (optionFlag.equals("Mailbox") || optionFlag.equals("Finisher"))
				{
					// StringTokenizer treats 'B', 'i', 'n' and ':' as separate delimiter
					// characters, so "Bin3:Mailbox" yields "3" as its first token. A non-numeric
					// token makes valueOf throw, and eval logs it.
					String w1 = new StringTokenizer(nameString, "Bin:").nextToken();
					optionLocation = (Element)integerElemMap.get(Integer.valueOf(w1));
				}
				else
				{
					optionLocation = (Element)integerElemMap.get(_1);
				}
			}
		
		output.addChild("optionLocation", optionLocation);
		
		// Only the first location of an option registers it; bins at later locations share the
		// option already counted.
		if (optionLocation.intValue() == 1)
		{
			// add option
			optionCount++;
			addOption(options, optionCount, optionName);
		}
		
		return optionCount;
	} // method: parseOptionInfo

	/**
	 * An option name seen before gets the new number appended to its additionalIds list instead of
	 * a second entry. So names stay unique here, and the id map holds only first occurrences until
	 * normalizeOptions.
	 */
	private void addOption(Element options, int idNum, Element optionName)
	{
		// Populate the options
		Element optionNameMap = options.getChild("name");
		try
		{
			// Does this option already exist in the name map?
			Element optionNameObject = optionNameMap.getChild(optionName.stringValue());
			ListElem  additionalIds;

			// If it does exist then check to see if an additional Id listing exists		
			try
			{
				// getChild throws when the list is absent, which is how a first repeat is detected
				// and the list created.
				additionalIds = (ListElem)optionNameObject.getChild("additionalIds");
			}
			catch (NoSuchElementException e)
			{
				additionalIds = new ListElem ();
				optionNameObject.addChild("additionalIds", additionalIds);
			}
			additionalIds.add(idNum);
		}
		catch (NoSuchElementException e)
		{
			Element optionObject = new MapElem();
			// idNum must be 1 to 20 for the cached IntegerElem lookup to return an element.
			optionObject.addChild("id", (Element)integerElemMap.get(new Integer (idNum)));
			optionObject.addChild("name", optionName);
			// Type keeps the unnumbered option name, so it survives the renaming in
			// normalizeOptions.
			optionObject.addChild("type", optionName);
			optionNameMap.addChild(optionName.stringValue(), optionObject);
			options.getChild("id").addChild(idNum, optionObject);
		}
	} // method: addOption

	// We've already computed this list, we need to adjust the list to account for the multipleBins count etc.
	private void normalizeOptions(Element optionsList)
	{
		Element optionNameMap = optionsList.getChild("name");
		Element optionIDMap = optionsList.getChild("id");
		ElementIterator iterator = optionNameMap.iterator();
		while (iterator.hasNext())
		{
			String optionName = iterator.nextName();
			Element nameObject = iterator.next();
			Element additionalIds;
			try
			{
				// removeChild throws when there is no additionalIds list, so single options skip
				// to the empty catch unchanged.
				additionalIds = nameObject.removeChild("additionalIds");
				String firstOptionName = new StringBuffer().append(optionName).append(" 1").toString();
				nameObject.addChild("name", new StringElem(firstOptionName));
				// The same object is re-keyed under its new name; its id-map entry already points
				// to it.
				optionNameMap.addChild(firstOptionName, nameObject);
				optionNameMap.removeChild(optionName);

				int idNum = 1;
				ElementIterator idIterator = additionalIds.iterator();
				while (idIterator.hasNext())
				{
					Element oid = idIterator.next();
					// Numbering starts at 2 because the first occurrence took " 1".
					Element optionNameElem = new StringElem(new StringBuffer().append(optionName).append(" ").append(++idNum).toString());
					Element optionType = nameObject.getChild("type");
					Element optionObject = new MapElem();
					optionObject.addChild("name", optionNameElem);
					optionObject.addChild("id", oid);
					optionObject.addChild("type", optionType);
					optionNameMap.addChild(optionNameElem.stringValue(), optionObject);
					optionIDMap.addChild(oid.intValue(), optionObject);
				} // ... while (idIterator.hasNext())
			} // ... try
			catch (NoSuchElementException e) {} // There wasn't an additionalIds list
		} // ... while (iterator.hasNext())

	} // method: normalizeOptions


	private void addBinCounts(Element outputs, Element options)
	{
		// With no options there are no optionId values to count.
		if (options.getChild("id").getNumChildren() == 0)
			return;

		Hashtable optionCount = new Hashtable ();
		ElementIterator iterator = outputs.getChild("id").iterator();
		while (iterator.hasNext())
		{
			Element output = iterator.next();
			try
			{
				// Counting is keyed by the option number's string form; outputs without an
				// optionId throw and are skipped.
				String optionId = output.getChild("optionId").stringValue();
				IntegerElem count = (IntegerElem)optionCount.get(optionId);
				if (count == null)
				{
					optionCount.put(optionId, new IntegerElem(1));
				}
				else
				{
					optionCount.put(optionId, new IntegerElem(count.intValue() + 1));
				}
			}
			catch (NoSuchElementException e) {}
		} // ... while (iterator.hasNext())
		
		Enumeration e = optionCount.keys();
		while (e.hasMoreElements())
		{
			String optionId = (String)e.nextElement();
			IntegerElem count = (IntegerElem)optionCount.get(optionId);
			// Each counted key is used to look up the option by that same string in the "id" map.
			options.getChild("id").getChild(optionId).addChild("binCount", count);
		}
	} // method: addBinCounts
	
} // class Outputs
