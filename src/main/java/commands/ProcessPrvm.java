package commands;

import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.MapElem;
import core.NoSuchElementException;
import core.NotSupportedException;
import core.NullElem;
import core.NumberElem;
import core.ObjectElem;
import core.ObjectStore;
import core.StringElem;

import device.SettingConsts;

import logging.Severity;
import logging.log;

import util.Convert;

// Looks up PRVM attributes by name or ID and converts values to and from the PRVM format.
public class ProcessPrvm
{
    /**
     * This will return the attributeMap for the ProcessPrvm Map that has the
     * same name as the passed in attribute.
     *
     * @param unused
     *                       not used.
     * @param attributeName
     *                       The name of the attribute to find.
     * @param type
     *                       Used to verify the type of the attribute found.
     *
     * @exception core.NoSuchElementException
     *                             Thrown if the Keyword was not found in the
     *                             Attribute map or has another type.
     *
     * @return an Element representing a single Prvm Map in shadow.
     */
    public Element findAttributeByName(Element unused, String attributeName, String type) throws NoSuchElementException
    {
        Element attributeElem = ObjectStore.getAttribute("PrvmMap").getChild(attributeName);

        // This is a substring match against the type string, as in ProcessOmvar: a request for "T"
        // accepts "AT".
        if (attributeElem.getChild("type").stringValue().indexOf(type) >= 0)
        {
            return attributeElem;
        }

        throw new NoSuchElementException("\"" + type + "\" is not a valid type for attribute: " + attributeName);
    }

    /**
     * This will return the attributeMap for the ProcessPrvm Map that has the
     * same ID as the passed in ID.
     *
     * @param unused
     *                       not used.
     * @param id
     *                       The ID of the attribute to find.
     *
     * @exception core.NoSuchElementException
     *                             Thrown if the attribute ID is not a valid
     *                             Prvm
     *                             Keyword ID
     *
     * @return an Element representing a single Prvm Map in shadow.
     */
    public Element findAttributeById(Element unused, int id) throws NoSuchElementException
    {
        // This is a linear scan of PrvmMap. Duplicate IDs resolve to the first in iteration order;
        // no match ends in NoSuchElementException.
        ElementIterator i = ObjectStore.getAttribute("PrvmMap").iterator();
        while (i.hasNext())
        {
            Element attribute = i.next();
            if (attribute.getChild("id").intValue() == id)
            {
                return attribute;
            }
        }

        throw new NoSuchElementException("\"" + id + "\" is not a valid attribute Id.");
    }

    /**
     * Converts Prvm Size into an actual Size.
     *
     * @param size
     *                 the size to convert.
     *
     * @return the converted size.
     */
    public static int convertPrvmSize(final String size) throws NotSupportedException
    {
        // Names must match exactly and case-sensitively: "Byte" gives 1, "Word" gives 2, "Dword"
        // gives 4. Anything else, such as "byte", throws NoSuchElementException, and a null size
        // throws NullPointerException from equals.
        if (size.equals("Byte"))
        {
            return 1;
        }
        else if (size.equals("Word"))
        {
            return 2;
        }
        else if (size.equals("Dword"))
        {
            return 4;
        }
        else
        {
            throw new NoSuchElementException("Unable to convert " + size + " to a PRVM size.");
        }
    }

    /**
     * Converts a value into Prvm form based on the command type.
     *
     * @param unused
     *                       not used.
     * @param attribute
     *                       attribute information.
     * @param information
     *                       The ProcessPrvm value information for a Keyword
     * @param value
     *                       the value of the desired Keyword that is to be
     *                       converted into ProcessPrvm format.
     *
     * @return a ProcessPrvm format generator-specific Element.
     *
     * @throws core.NoSuchElementException
     */
    public Element prvmFormatToData(Element unused, Element attribute, Element information, Element value) throws NoSuchElementException
    {
        Element result = NullElem.getInstance();

        String attributeName = attribute.getChild("name").stringValue();
        String commandType = "Unknown";
        // This is the same fallback as in ProcessOmvar. Only a NullPointerException, such as from
        // a null information, rebuilds information from the attribute's size and commandType. If
        // those are missing too, the call fails with NotSupportedException.
        try
        {
            commandType = information.getChild("commandType").stringValue();
        }
        catch (NullPointerException e)
        {
            try
            {
                Element sizeElem = attribute.getChild("size");
                commandType = attribute.getChild("commandType").stringValue();
                information = new MapElem();
                information.addChild("size", sizeElem);
            }
            catch (Exception ee)
            {
                throw new NotSupportedException("No attribute information is available for \"" + attributeName + "\".");
            }
        }

        if (commandType.equals("Setting"))
        {
            // The masks keep the low bits of the integer: 300 as a Byte becomes 44, and -1 as a
            // Word becomes 65535. The default branch is the 4-byte case, where masking and then
            // casting leaves the 32 bits of intValue() unchanged.
            int size = convertPrvmSize(information.getChild("size").stringValue());
            try
            {
                switch (size)
                {
                case 1: // PRVM_SIZE_BYTE
                    result = new ObjectElem(Convert.intToByteArray(value.intValue() & 0xFF, size));
                    break;
                case 2: // PRVM_SIZE_WORD
                    result = new ObjectElem(Convert.intToByteArray(value.intValue() & 0xFFFF, size));
                    break;
                default: // PRVM_SIZE_DWORD
                    result = new ObjectElem(Convert.intToByteArray((int) (value.intValue() & 0xFFFFFFFFL), size));
                }
            }
            catch (Exception e)
            {
                // Any conversion failure becomes NotSupportedException quoting the value.
                throw new NotSupportedException("Unable to convert \"" + value.stringValue() + "\" to an integer.");
            }
        }
        else if (commandType.equals("RangeCombo"))
        {
            // RangeCombo packs exactly as the Setting branch does.
            int size = convertPrvmSize(information.getChild("size").stringValue());
            try
            {
                switch (size)
                {
                case 1: // PRVM_SIZE_BYTE
                    result = new ObjectElem(Convert.intToByteArray(value.intValue() & 0xFF, size));
                    break;
                case 2: // PRVM_SIZE_WORD
                    result = new ObjectElem(Convert.intToByteArray(value.intValue() & 0xFFFF, size));
                    break;
                default: // PRVM_SIZE_DWORD
                    result = new ObjectElem(Convert.intToByteArray((int) (value.intValue() & 0xFFFFFFFFL), size));
                }
            }
            catch (Exception e)
            {
                throw new NotSupportedException("Unable to convert \"" + value.stringValue() + "\" to an integer.");
            }
        }
        else
        {
            // Other command types pass through as value.clone().
            result = (Element) value.clone();
        }
        return result;
    }

    /**
     * Constructs an Element of a single keyword from the supplied response.
     * Attributes whose type contains 'C' are only handled for "Fax Baud".
     *
     * @param context
     *                           the Element used to look up the display
     *                           encoding.
     * @param attribute
     *                           attribute information.
     * @param response
     *                           the response Element.
     * @param offset
     *                           The index of the variable in the response.
     * @param tempDescriptionEncoding
     *                           The encoding to use when processing the
     *                           description text.
     *
     * @return a map from the attribute name to its value Element.
     *
     * @throws core.NoSuchElementException
     * @throws core.NotSupportedException
     *             if the command type is unknown.
     */
    public Element dataToPrvmFormat(Element context, Element attribute, Element response, int offset, final String tempDescriptionEncoding) throws NoSuchElementException, NotSupportedException
    {
        Element result = new MapElem();

        String attributeName = attribute.getChild("name").stringValue();
        String attributeType = attribute.getChild("type").stringValue();
        // The command type is read from the response at this offset, e.g. "3.commandType" for
        // offset 3, not from the attribute map. The device therefore decides how the value is
        // decoded.
        String snmpCommandType = response.getChild(offset + ".commandType").stringValue();
        Element temp;

        // 'C' is tested first, so a 'C' attribute never reaches the generic branches below. A 'C'
        // attribute not named exactly "Fax Baud" returns an empty map without error.
        if (attributeType.indexOf('C') >= 0)
        {
            if ("Fax Baud".equals(attributeName))
            {
                if (snmpCommandType.equals("String"))
                {
                    temp = new MapElem();
                    temp.addChild("commandType", SettingConsts.SETTING_ELEM);
                    byte[] value = (byte[]) response.getChild(offset + ".value").objectValue();
                    // A Fax Baud reported as String carries raw integer bytes, and the byte count
                    // picks the width. One byte masks to 0..255 and two bytes to 0..65535. Any
                    // other length is masked with 0xFFFFFFFFL into a Long, so an int of -1 becomes
                    // 4294967295.
                    switch (value.length)
                    {
                    case 1: // PRVM_SIZE_BYTE
                        temp.addChild("value", new NumberElem(new Short((short) (Convert.byteArrayToInt(value, 0, value.length) & 0xFF))));
                        break;
                    case 2: // PRVM_SIZE_WORD
                        temp.addChild("value", new NumberElem(new Integer(Convert.byteArrayToInt(value, 0, value.length) & 0xFFFF)));
                        break;
                    default: // PRVM_SIZE_DWORD
                        temp.addChild("value",
                                new NumberElem(new Long(Convert.byteArrayToInt(value, 0, value.length) & 0xFFFFFFFFL)));
                        break;
                    }
                    result.addChild(temp, attributeName);
                }
                else if (snmpCommandType.equals("Setting"))
                {
                    temp = processRangeComboAndSettingData(context, attributeName, response, offset, tempDescriptionEncoding);
                    temp.addChild("commandType", SettingConsts.SETTING_ELEM);
                    result.addChild(temp, attributeName);
                }
                else
                {
                    // Fax Baud accepts only String and Setting; any other command type is
                    // rejected.
                    throw new NotSupportedException("Unknown Prvm command type: " + snmpCommandType);
                }
            }
        }
        else if (snmpCommandType.equals("Setting"))
        {
            temp = processRangeComboAndSettingData(context, attributeName, response, offset, tempDescriptionEncoding);
            temp.addChild("commandType", SettingConsts.SETTING_ELEM);
            result.addChild(temp, attributeName);
        }
        else if (snmpCommandType.equals("RangeCombo"))
        {
            temp = processRangeComboAndSettingData(context, attributeName, response, offset, tempDescriptionEncoding);
            temp.addChild("commandType", SettingConsts.RANGE_COMBO_ELEM);
            result.addChild(temp, attributeName);
        }
        else if (snmpCommandType.equals("String"))
        {
            temp = processStringData(context, response, offset);
            temp.addChild("commandType", SettingConsts.STRING_ELEM);
            result.addChild(temp, attributeName);
        }
        else
        {
            // Command types are matched exactly, so anything else, including a different letter
            // case, is rejected.
            throw new NotSupportedException("Unknown Prvm command type: " + snmpCommandType);
        }
        return result;
    }

    /**
     * Processes error flags for a single variable.
     *
     * @param response
     *                       response
     * @param offset
     *                       offset
     *
     * @return an Element holding the error flags.
     *
     * @throws core.NoSuchElementException
     */
    public Element processErrorFlag(Element response, int offset) throws NoSuchElementException
    {
        Element result = new MapElem();

        // Response keys use "errorFlag" while the result uses "errorFlags". All five flags are
        // required, so one missing flag for this offset fails the whole call.
        result.addChild("errorFlags.invalidId", response.getChild(offset + ".errorFlag.invalidId"));
        result.addChild("errorFlags.dataError", response.getChild(offset + ".errorFlag.dataError"));
        result.addChild("errorFlags.readOnly", response.getChild(offset + ".errorFlag.readOnly"));
        result.addChild("errorFlags.offlineRequired", response.getChild(offset + ".errorFlag.offlineRequired"));
        result.addChild("errorFlags.stringTooLong", response.getChild(offset + ".errorFlag.stringTooLong"));

        return result;
    }

    /**
     * Returns text information for a single variable.
     *
     * @param response
     *                           response
     * @param offset
     *                           offset
     * @param tempDescriptionEncoding
     *                           The encoding to use when processing the
     *                           description.
     *
     * @return text variables.
     *
     * @throws core.NotSupportedException
     *             if there is no text or it is empty.
     */
    private Element getTextInformation(Element response, String offset, final String tempDescriptionEncoding) throws NotSupportedException
    {
        try
        {
            // Missing text and empty text both end as NotSupportedException, which the caller
            // reads as "no text".
            byte[] descVar = (byte[]) response.getChild(offset + ".text").objectValue();
            if (descVar.length == 0)
            {
                throw new NotSupportedException();
            }
            return new StringElem(encodePrvmDescription(descVar, tempDescriptionEncoding));
        }
        catch (NoSuchElementException e)
        {
            throw new NotSupportedException();
        }
    }

    /**
     * Returns integer information for a single variable.
     *
     * @param response
     *                       response
     * @param offset
     *                       offset
     *
     * @return integer variable.
     */
    private Element getIntegerInformation(Element response, String offset) throws NoSuchElementException
    {
        // A missing value for this offset throws NoSuchElementException.
        return response.getChild(offset + ".value");
    }

    /**
     * Constructs an Element of a single setting or range value, with its text
     * when available, from the supplied Element.
     *
     * @param unused
     *                       not used.
     * @param attributeName
     *                       not used.
     * @param response
     *                       the response Element.
     * @param offset
     *                       The index of the variable in the response.
     * @param tempDescriptionEncoding
     *                       the encoding
     *
     * @return the Element of a single value
     *
     * @throws core.NoSuchElementException
     */
    private Element processRangeComboAndSettingData(Element unused, String attributeName, Element response, int offset, final String tempDescriptionEncoding) throws NoSuchElementException
    {
        Element result = new MapElem();

        // The value is required, and a missing one propagates NoSuchElementException. The text is
        // optional and is left out when absent or empty.
        result.addChild("value", getIntegerInformation(response, Integer.toString(offset)));
        try
        {
            result.addChild("text", getTextInformation(response, Integer.toString(offset), tempDescriptionEncoding));
        }
        catch (NotSupportedException e)
        {
        }
        return result;
    }

    /**
     * Constructs an Element of a single string from the supplied Element.
     *
     * @param context
     *                       the Element used to look up the display encoding.
     * @param response
     *                       the response Element.
     * @param offset
     *                       The index of the variable in the response.
     *
     * @return the Element of a single string
     *
     * @throws core.NoSuchElementException
     */
    private Element processStringData(Element context, Element response, int offset) throws NoSuchElementException
    {
        Element result = new MapElem();

        byte[] value = (byte[]) response.getChild(offset + ".value").objectValue();
        // The whole byte array is decoded with the display encoding and then trimmed.
        final String tempString = encodeStringData(context, value, value.length);
        result.addChild("value", new StringElem(tempString));
        return result;
    }

    /**
     * Constructs an information Element of a single variable from the supplied
     * response.
     *
     * @param context
     *                           the Element used to look up the display
     *                           encoding.
     * @param attribute
     *                           attribute information.
     * @param response
     *                           the response Element.
     * @param offset
     *                           The index of the variable in the response.
     * @param tempDescriptionEncoding
     *                           The encoding to use when processing the
     *                           description text.
     *
     * @return a map from the attribute name to its information Element.
     *
     * @throws core.NoSuchElementException
     * @throws core.NotSupportedException
     *             if the command type is unknown.
     */
    public Element infoToPrvmFormat(Element context, Element attribute, Element response, int offset, final String tempDescriptionEncoding) throws NoSuchElementException, NotSupportedException
    {
        Element result = new MapElem();

        String attributeName = attribute.getChild("name").stringValue();
        attribute.getChild("type").stringValue();
        String snmpCommandType = response.getChild(offset + ".commandType").stringValue();

        // The command type comes from the response, not from the attribute map, so the device
        // decides which information layout is built.
        if (snmpCommandType.equals("Setting"))
        {
            result.addChild(processSettingInfoData(response, offset, tempDescriptionEncoding), attributeName);
        }
        else if (snmpCommandType.equals("RangeCombo"))
        {
            result.addChild(processRangeComboInfoData(response, offset, tempDescriptionEncoding), attributeName);
        }
        else if (snmpCommandType.equals("String"))
        {
            result.addChild(processStringInfoData(context, response, offset), attributeName);
        }
        else
        {
            throw new NotSupportedException("Unknown Prvm command type: " + snmpCommandType);
        }
        return result;
    }

    /**
     * Processes generic variable information. Missing flags are skipped.
     *
     * @param newInfo
     *                       new info
     * @param response
     *                       response info
     * @param offset
     *                       offset
     */
    private void processGenericVariableInformation(Element newInfo, Element response, String offset)
    {
        // Each flag is copied on its own. A missing flag is skipped without stopping the others,
        // so newInfo holds only the flags the device sent.
        try
        {
            newInfo.addChild("variableFlags.remoteOfflineRequired", response.getChild(offset + ".variableFlags.remoteOfflineRequired"));
        }
        catch (NoSuchElementException e)
        {
        }
        try
        {
            newInfo.addChild("variableFlags.writeWillResetPrinter", response.getChild(offset + ".variableFlags.writeWillResetPrinter"));
        }
        catch (NoSuchElementException e)
        {
        }
        try
        {
            newInfo.addChild("variableFlags.readOnly", response.getChild(offset + ".variableFlags.readOnly"));
        }
        catch (NoSuchElementException e)
        {
        }
        try
        {
            newInfo.addChild("variableFlags.noInfoReturned", response.getChild(offset + ".variableFlags.noInfoReturned"));
        }
        catch (NoSuchElementException e)
        {
        }
        try
        {
            newInfo.addChild("variableFlags.isBoolean", response.getChild(offset + ".variableFlags.isBoolean"));
        }
        catch (NoSuchElementException e)
        {
        }
    }

    /**
     * Processes setting information.
     *
     * @param response
     *                       response
     * @param offset
     *                       offset
     * @param tempDescriptionEncoding
     *                       the encoding of the value texts
     *
     * @return setting info element.
     */
    private Element processSettingInfoData(Element response, int offset, final String tempDescriptionEncoding)
    {
        Element result = new MapElem();

        Element newInfo = new MapElem();
        result.addChild("variableInformation", newInfo);
        processGenericVariableInformation(newInfo, response, Integer.toString(offset));
        newInfo.addChild("commandType", SettingConsts.SETTING_ELEM);
        // dataSize, defaultOffset and factoryOffset are required; a missing one propagates
        // NoSuchElementException out of this method.
        newInfo.addChild("size", response.getChild(offset + ".dataSize"));
        // The device's default offset is stored as "current" and its factory offset as "default".
        result.addChild("current", response.getChild(offset + ".defaultOffset"));
        result.addChild("default", response.getChild(offset + ".factoryOffset"));

        // Indices must run contiguously from 0: with values at 0, 1 and 3, only 0 and 1 are
        // copied. A missing text for an index is skipped without ending the loop.
        int i = 0;
        try
        {
            // Copies values until the first missing index ends the loop.
            while (true)
            {
                result.addChild(i + ".value", response.getChild(offset + "." + i + ".value"));

                try
                {
                    byte[] descVar = (byte[]) response.getChild(offset + "." + i + ".text").objectValue();
                    result.addChild(i + ".text", new StringElem(encodePrvmDescription(descVar, tempDescriptionEncoding)));
                }
                catch (NoSuchElementException e)
                {
                }

                i++;
            }
        }
        catch (NoSuchElementException e)
        {
        }

        return result;
    }

    /**
     * Processes rangeCombo information.
     *
     * @param response
     *                       response
     * @param offset
     *                       offset
     * @param tempDescriptionEncoding
     *                       the encoding of the value texts
     *
     * @return a rangeCombo info element.
     */
    private Element processRangeComboInfoData(Element response, int offset, final String tempDescriptionEncoding)
    {
        Element result = new MapElem();

        Element newInfo = new MapElem();
        result.addChild("variableInformation", newInfo);
        processGenericVariableInformation(newInfo, response, Integer.toString(offset));
        newInfo.addChild("commandType", SettingConsts.RANGE_COMBO_ELEM);
        // dataSize, isSigned, both range flags, start, end, increment, defaultValue and
        // factoryValue are all required. A missing one propagates NoSuchElementException.
        newInfo.addChild("size", response.getChild(offset + ".dataSize"));
        newInfo.addChild("rangeFlags.isSigned", response.getChild(offset + ".rangeFlags.isSigned"));
        // The flag names shift by one role. The device's defaultValueIsRange is stored as
        // currentValueIsRange, and factoryValueIsRange as defaultValueIsRange, matching current
        // and default below.
        newInfo.addChild("rangeFlags.currentValueIsRange", response.getChild(offset + ".rangeFlags.defaultValueIsRange"));
        newInfo.addChild("rangeFlags.defaultValueIsRange", response.getChild(offset + ".rangeFlags.factoryValueIsRange"));
        result.addChild("start", response.getChild(offset + ".start"));
        result.addChild("end", response.getChild(offset + ".end"));
        result.addChild("increment", response.getChild(offset + ".increment"));
        // The device's defaultValue becomes "current" and its factoryValue becomes "default".
        result.addChild("current", response.getChild(offset + ".defaultValue"));
        result.addChild("default", response.getChild(offset + ".factoryValue"));

        // The same contiguous-index rule applies as for settings: copying stops at the first
        // missing value index, and texts are optional per index.
        int i = 0;
        try
        {
            // Copies values until the first missing index ends the loop.
            while (true)
            {
                result.addChild(i + ".value", response.getChild(offset + "." + i + ".value"));

                try
                {
                    byte[] descVar = (byte[]) response.getChild(offset + "." + i + ".text").objectValue();
                    result.addChild(i + ".text", new StringElem(encodePrvmDescription(descVar, tempDescriptionEncoding)));
                }
                catch (NoSuchElementException e)
                {
                }
                i++;
            }
        }
        catch (NoSuchElementException e)
        {
        }

        return result;
    }

    /**
     * Processes string information.
     *
     * @param context
     *                       the Element used to look up the display encoding.
     * @param response
     *                       response
     * @param offset
     *                       offset
     *
     * @return a string info element.
     */
    private Element processStringInfoData(Element context, Element response, int offset)
    {
        Element result = new MapElem();

        Element newInfo = new MapElem();
        result.addChild("variableInformation", newInfo);
        processGenericVariableInformation(newInfo, response, Integer.toString(offset));
        newInfo.addChild("commandType", SettingConsts.STRING_ELEM);
        // maxLength and value are required. The current string is the whole value array decoded
        // with the display encoding and trimmed.
        newInfo.addChild("maxLength", response.getChild(offset + ".maxLength"));
        byte[] value = (byte[]) response.getChild(offset + ".value").objectValue();
        final String tempString = encodeStringData(context, value, value.length);
        result.addChild("current", new StringElem(tempString));
        return result;
    }

    /**
     * Decodes description bytes with the given encoding, falling back to the
     * platform default encoding.
     *
     * @param oD
     *                       Source byte Array
     * @param dEnc
     *                       the encoding to use
     *
     * @return the trimmed description.
     */
    private String encodePrvmDescription(byte[] oD, final String dEnc)
    {
        try
        {
            // A null or unknown encoding name lands in the catch, which logs a warning and decodes
            // with the platform default charset instead. Either way the text is trimmed.
            return new String(oD, 0, oD.length, dEnc).trim();
        }
        catch (Exception e)
        {
            // Unable to find encoding.
            log.write("commands", Severity.WARNING,
                    "Unable to encode the Prvm description using Snmp encoding: " + dEnc + ".");
            return new String(oD, 0, oD.length).trim();
        }
    }

    /**
     * Decodes string bytes with the display encoding, falling back to the
     * platform default encoding.
     *
     * @param context
     *                       the Element used to look up the display encoding.
     * @param oD
     *                       Source byte Array
     * @param length
     *                       length of the string
     *
     * @return the trimmed string.
     */
    private String encodeStringData(Element context, byte[] oD, int length)
    {
        try
        {
            // Any failure, in the encoding lookup or in the decode, falls back to the platform
            // default charset, without the warning that description decoding logs.
            Element encoding = ObjectStore.callMethod(context, "getEncoding", new ListElem().add("display"));
            return new String(oD, 0, length, encoding.stringValue()).trim();
        }
        catch (Exception e)
        {
            return new String(oD, 0, length).trim();
        }
    }
}
