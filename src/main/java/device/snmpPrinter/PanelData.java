/*
 * Builds a map describing a printer's front panel from one SNMP read of the console size, display
 * buffer text and console light tables. The response is standardized first, so null entries and
 * the counts of emptied tables are gone, and then each table is walked by row index up to its
 * count. Any lookup may throw NoSuchElementException, and each catch decides how much is dropped,
 * from one key up to a whole list, so the returned map can lack several keys.
 */
package device.snmpPrinter;

import commands.Command;

import core.Element;
import core.IntegerElem;
import core.LazyEvalElem;
import core.ListElem;
import core.MapElem;
import core.NoSuchElementException;
import core.ObjectStore;
import core.StringElem;

import logging.Severity;
import logging.log;

import util.ObjectModel;
import util.Parameter;

public class PanelData extends LazyEvalElem
{
    public Element eval(Element instance, ListElem context)
    {
	Element device = ObjectModel.getDevice(instance);

	MapElem panel = new MapElem();

	// Each attribute is requested with a null value; the reply names each value as table,
	// zero-based row and column, and adds a table.count entry that gives the row count.
	Command cmdRead = (Command)ObjectStore.callMethod("commands", "newCommand", new ListElem().add("Snmp.Request.Read"));

	cmdRead.setAttribute("prtGeneralTable.prtConsoleNumberOfDisplayLines", null);
	cmdRead.setAttribute("prtGeneralTable.prtConsoleNumberOfDisplayChars", null);

	cmdRead.setAttribute("prtConsoleDisplayBufferTable.prtConsoleDisplayBufferText", null);

	cmdRead.setAttribute("prtConsoleLightTable.prtConsoleOnTime", null);
	cmdRead.setAttribute("prtConsoleLightTable.prtConsoleOffTime", null);
	cmdRead.setAttribute("prtConsoleLightTable.prtConsoleDescription", null);
	cmdRead.setAttribute("prtConsoleLightTable.prtConsoleColor", null);

	Element response = ObjectStore.callMethod("commands", "sendCommandWithRetries",
				      new ListElem().add(device).add(cmdRead).add(Parameter.get("commands.snmp.retries", 1)));

	if (log.isLoggingEnabled(Severity.INFORMATION, "objectModel.read"))
	    log.write("objectModel.read", Severity.INFORMATION, response.print("PanelData.eval() response"));

	SnmpParse.snmpStandardizeResponseData(response);

	// Width and height go into the map unchanged and are also kept as ints for the range check; if
	// the general table row is absent they stay 0, which passes the check.
	int nLines = 0;
	try {
	    panel.addChild("panelHeight", response.getChild("prtGeneralTable.0.prtConsoleNumberOfDisplayLines"));
	    nLines = response.getChild("prtGeneralTable.0.prtConsoleNumberOfDisplayLines").intValue();
	} catch (NoSuchElementException e) { }

	int nChars = 0;
	try {
	    panel.addChild("panelWidth", response.getChild("prtGeneralTable.0.prtConsoleNumberOfDisplayChars"));
	    nChars = response.getChild("prtGeneralTable.0.prtConsoleNumberOfDisplayChars").intValue();
	} catch (NoSuchElementException e) { }

	panel.addChild("panelSizeUnits", new StringElem("Characters"));
	
	// Panel dimensions outside a plausible range are reported as zero.

	if (nLines < 0 || nLines > 100 || nChars < 0 || nChars > 200)
	{
	    panel.addChild("panelWidth", new IntegerElem(0));
	    panel.addChild("panelHeight", new IntegerElem(0));
	}
	else
	{
	    try
	    {
		ListElem lines = new ListElem();
		// A missing buffer count skips the whole lines list, while a missing single row only drops
		// that row, so lines can hold fewer entries than the count.
		int nbufLines = response.getChild("prtConsoleDisplayBufferTable.count").intValue();

		if (nLines == 0)
		    nLines = nbufLines; // Could be wrong but we need something

		int maxLength = 0;

		for (int i=0;i<nbufLines;i++)
		{
		    try
		    {
			Element line = response.getChild("prtConsoleDisplayBufferTable."+i+".prtConsoleDisplayBufferText");

			lines.add(line);

			int llen = 0;
			if ((llen = line.stringValue().length()) > maxLength)
			    maxLength = llen;
		    }
		    catch (NoSuchElementException e) { }
		}

		// A zero width is derived as twice the longest buffer text, e.g. a longest line of 20
		// characters gives 40.
		if (nChars == 0)
		    nChars = maxLength * 2;

		panel.addChild("lines", lines);
	    }
	    catch (NoSuchElementException e) { }

	    try
	    {
		ListElem leds = new ListElem();
		int nLeds = response.getChild("prtConsoleLightTable.count").intValue();

		for (int i=0;i<nLeds;i++)
		{
		    MapElem led = new MapElem();
	
		    // An LED missing either timing value is left out of the list by the continue, while a
		    // missing description or color only omits that key.
		    try
		    {
			Element onTime = response.getChild("prtConsoleLightTable."+i+".prtConsoleOnTime");
			Element offTime = response.getChild("prtConsoleLightTable."+i+".prtConsoleOffTime");

			led.addChild("onDuration", onTime);
			led.addChild("offDuration", offTime);

			String onstr = "";

			// Bit 0 is set for a non-zero on time and bit 1 for a non-zero off time: on 500 and
			// off 500 gives 3, Blink; on 0 and off 500 gives 2, reported as Off just like 0.
			int stateVal = (onTime.intValue() != 0 ? 1 : 0) |
			    (offTime.intValue() != 0 ? 2 : 0);

			switch (stateVal)
			{
			case 0:
			    onstr = "Off";
			    break;
			case 1:
			    onstr = "On";
			    break;
			case 2:
			    onstr = "Off";
			    break;
			case 3:
			    onstr = "Blink";
			    break;
			}

			// No state is reported for these printer classes

			if (!ObjectStore.instanceOf(device, "SnmpPrinterIbm") &&
			    !ObjectStore.instanceOf(device, "SnmpPrinterMinolta") &&
			    !ObjectStore.instanceOf(device, "SnmpPrinterQms") &&
			    !ObjectStore.instanceOf(device, "SnmpPrinterRicoh") &&
			    !ObjectStore.instanceOf(device, "SnmpPrinterMinoltaQms"))
			    led.addChild("state", new StringElem(onstr));
		    }
		    catch (NoSuchElementException e) { continue; }

		    try
		    {
			led.addChild("function", response.getChild("prtConsoleLightTable."+i+".prtConsoleDescription"));
		    }
		    catch (NoSuchElementException e) { }

		    try
		    {
			String colorStr = "";

			// Color codes 3 to 9 map to names; 2 and any other value become Unknown.
			switch (response.getChild("prtConsoleLightTable."+i+".prtConsoleColor").intValue())
			{
			case 2:
			    colorStr = "Unknown";
			    break;
			case 3:
			    colorStr = "White";
			    break;
			case 4:
			    colorStr = "Red";
			    break;
			case 5:
			    colorStr = "Green";
			    break;
			case 6:
			    colorStr = "Blue";
			    break;
			case 7:
			    colorStr = "Cyan";
			    break;
			case 8:
			    colorStr = "Magenta";
			    break;
			case 9:
			    colorStr = "Yellow";
			    break;
			default:
			    colorStr = "Unknown";
			    break;
			}
			led.addChild("color", new StringElem(colorStr));
		    }
		    catch (NoSuchElementException e) { }

		    leds.add(led);
		}

		panel.addChild("leds", leds);
	    }
	    catch (NoSuchElementException e) { }
	}

	return panel;
    }
}
