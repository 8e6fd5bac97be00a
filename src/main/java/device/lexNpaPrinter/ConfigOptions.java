/*
 * Builds a map of installed printer options by sending the device-characteristics options query
 * and classifying each reported option string by its prefix. Each recognized option becomes a
 * small map with a display name, a running id and a slot, plus size, free space or cartridge
 * fields parsed from the same string by the private helpers. Internal network adapters that appear
 * under the root's code levels but were not reported by the query are then added for slots 1 and
 * 2. Communication failures propagate; any other failure is logged, and the map built so far is
 * still cached and returned.
 */
package device.lexNpaPrinter;

import core.Element;
import core.IntegerElem;
import core.LazyEvalElem;
import core.ListElem;
import core.MapElem;
import core.NoSuchElementException;
import core.NumberElem;
import core.ObjectStore;
import core.StringElem;

import device.NameIdMap;

import java.util.StringTokenizer;

import logging.Severity;

import transport.rules.CommunicationException;

import util.ObjectModel;

//Description: This evaluation reads the list of installed options from the printer
public class ConfigOptions
extends LazyEvalElem
    {
    /**
     * Shared display names placed under each option's "name" key; the same instances are reused by
     * every evaluation.
     */
    private static final StringElem _DISK = new StringElem("Disk");
    private static final StringElem _FLASH = new StringElem("Flash");
    private static final StringElem _FONT_CARTRIDGE = new StringElem("Font Cartridge");
    private static final StringElem _INA = new StringElem("Internal Network Adapter");
    private static final StringElem _TRIPORT = new StringElem("TriPort");
    private static final StringElem _PARALLEL_SERIAL = new StringElem("Parallel/Serial");
    private static final StringElem _PARALLEL = new StringElem("Parallel");

    @Override public Element eval(Element rootElem, ListElem rangeList)
        {
        Element options = new MapElem();
        //prep map so it can be refined by NameIdMap
        options.addChild("name", new MapElem());
        options.addChild("id", new MapElem());
        try
            {
            Element device = ObjectModel.getDevice(rootElem);
            Element cmdDeviceCharacteristicsOptions = ObjectStore.callMethod("commands", "newCommand",
                new ListElem().add("Npa.Request.DeviceCharacteristics.Options"));
            Element resDeviceCharacteristicsOptions = ObjectStore.callMethod("commands", "sendCommand",
                new ListElem().add(device).add(cmdDeviceCharacteristicsOptions));
            // Indexed by slot number; a size of 3 lets slots 1 and 2 be checked by the code-level
            // loop below, and a reported slot of 3 or more is not recorded.
            boolean[] bInaSlotsFound = new boolean[3];// INA slots reported by the options query
            // One counter for every option added here, code-level adapters included, so ids run 1,
            // 2, 3 in the order options are added and never repeat within one evaluation.
            int nAntiCollisionSequence = 0;
            int nOptions = resDeviceCharacteristicsOptions.getChild("number").intValue();
            for (int i = 0; i < nOptions; i++)
                {
                String strOptionName;
                Element optionElem = new MapElem();
                strOptionName =
                    resDeviceCharacteristicsOptions.getChild(i + ".optionName").stringValue();
                if (strOptionName.startsWith("DISK:"))
                    {
                    optionElem.addChild("name", _DISK);
                    optionElem.addChild("id", new IntegerElem(++nAntiCollisionSequence));
                    // For a string such as "DISK: 1; size: 1024; freespace: 512" this yields slot
                    // 1, size 1024 and freeSpace 512; a value that is not numeric throws and ends
                    // the loop through the outer catch.
                    setSlotNumber(optionElem, strOptionName);
                    setNumericField(optionElem, strOptionName, "size");
                    setNumericField(optionElem, strOptionName, "freeSpace");
                    }
                else if (strOptionName.startsWith("FLASH:"))
                    {
                    optionElem.addChild("name", _FLASH);
                    optionElem.addChild("id", new IntegerElem(++nAntiCollisionSequence));
                    setSlotNumber(optionElem, strOptionName);
                    setNumericField(optionElem, strOptionName, "size");
                    setNumericField(optionElem, strOptionName, "freeSpace");
                    }
                else if (strOptionName.startsWith("FONT CARTRIDGE:"))
                    {
                    optionElem.addChild("name", _FONT_CARTRIDGE);
                    optionElem.addChild("id", new IntegerElem(++nAntiCollisionSequence));
                    setSlotNumber(optionElem, strOptionName);
                    setField(optionElem, strOptionName, "partName");
                    setField(optionElem, strOptionName, "partNumber");
                    setField(optionElem, strOptionName, "format");
                    }
                else if (strOptionName.startsWith("INA "))
                    {
                    optionElem.addChild("name", _INA);
                    optionElem.addChild("id", new IntegerElem(++nAntiCollisionSequence));
                    int nSlot = readSlot(optionElem, strOptionName);
                    // The adapter is still added when its slot is past the array; only the found
                    // flag is skipped.
                    if (nSlot < bInaSlotsFound.length)
                        {
                        bInaSlotsFound[nSlot] = true;
                        }
                    }
                else if (strOptionName.startsWith("ISL Omnibus ")
                    || strOptionName.startsWith("ISL Triport "))
                    {
                    optionElem.addChild("name", _TRIPORT);
                    optionElem.addChild("id", new IntegerElem(++nAntiCollisionSequence));
                    readSlot(optionElem, strOptionName);
                    }
                else if (strOptionName.startsWith("Parallel/Serial"))
                    {
                    // Checked before the plain "Parallel" branch because a "Parallel/Serial"
                    // string also starts with "Parallel" and would otherwise get the Parallel
                    // name.
                    optionElem.addChild("name", _PARALLEL_SERIAL);
                    optionElem.addChild("id", new IntegerElem(++nAntiCollisionSequence));
                    readSlot(optionElem, strOptionName);
                    }
                else if (strOptionName.startsWith("Parallel"))
                    {
                    optionElem.addChild("name", _PARALLEL);
                    optionElem.addChild("id", new IntegerElem(++nAntiCollisionSequence));
                    readSlot(optionElem, strOptionName);
                    }
                else
                    {   // All other options are ignored
                    // Unrecognized entries get no id, so the counter only advances for options
                    // that are kept.
                    optionElem = null;
                    }
                if (optionElem != null)
                    {
                    NameIdMap.addItem(options, optionElem);
                    }
                }
            //add "internal network adapter" elements found in the code levels
            for (int i = 1; i <= 2; i++)
                {
                try
                    {
                    // Only the lookup matters: if codeLevels or internalNetworkAdapter1/2 is
                    // absent it throws NoSuchElementException, which the catch below treats as no
                    // adapter in that slot.
                    rootElem.getChild("codeLevels").getChild(
                        new StringBuffer("internalNetworkAdapter").append(i).toString());
                    // Adds the adapter only when the query did not already report it in slot i, so
                    // a slot is not listed twice.
                    if (!bInaSlotsFound[i])
                        {   // INA name and slot must be added, because INA was detected in code levels
                        // but not through the device characteristics query response.
                        Element optionElem = new MapElem();
                        optionElem.addChild("name", _INA);
                        optionElem.addChild("id", new IntegerElem(++nAntiCollisionSequence));
                        optionElem.addChild("slot", new IntegerElem(i));
                        NameIdMap.addItem(options, optionElem);
                        }
                    }
                catch (NoSuchElementException nseex)
                    {   // INA element does not exist, so nothing was detected
                    }
                }
            }
        catch (CommunicationException cex)
            {
            throw cex;
            }
        catch (Exception ex)
            {
            // A failure such as an unparsable slot or size stops processing; the options collected
            // up to that point are kept and still cached below.
            ObjectModel.logWithDevice(rootElem, "objectModel", Severity.ERROR,
                "ConfigOptions.eval()", ex);
            }
        cacheOptionally(rootElem, options);
        return options;
        }

    /**
     * Splits on ':' and ';', skips the prefix token and parses the second token as the slot, so
     * "FLASH: 2; size: ..." gives 2; a missing second token or a non-integer slot throws.
     */
    private void setSlotNumber(Element curElem, String str)
        {
        StringTokenizer st = new StringTokenizer(str, ":;");
        st.nextToken();
        String slotStr = st.nextToken().trim();
        curElem.addChild("slot", new IntegerElem(Integer.valueOf(slotStr).intValue()));
        }

    private void setField(Element curElem, String str, String value)
        {
        // Finds the lowercase form of the field name, such as "partname" for "partName", and keeps
        // the text after it; StringTokenizer skips the leading ':' delimiter, so "partname: ABC;
        // ..." gives "ABC".
        String dispStr = str.substring(str.indexOf(value.toLowerCase()) + value.length());
        dispStr = new StringTokenizer(dispStr, ":;").nextToken().trim();
        curElem.addChild(value, new StringElem(dispStr));
        }

    private void setNumericField(Element curElem, String str, String value)
        {
        // Same lookup as setField, but the value is parsed as a long, so "freespace: 512" becomes
        // 512; a non-numeric token throws NumberFormatException.
        String dispStr = str.substring(str.indexOf(value.toLowerCase()) + value.length());
        dispStr = new StringTokenizer(dispStr, ":;").nextToken().trim();
        curElem.addChild(value, new NumberElem(new Long(dispStr)));
        }

    private int readSlot(Element curElem, String str)
        {
        // Everything after "Slot " must be an integer, so "INA Slot 1" gives 1, while any trailing
        // text makes Integer.valueOf throw.
        int slot = Integer.valueOf(str.substring(str.indexOf("Slot ") + 5)).intValue();
        curElem.addChild("slot", new IntegerElem(slot));
        return slot;
        }
    }
