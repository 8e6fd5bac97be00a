package commands;

import core.Element;
import core.ElementIterator;
import core.MapElem;
import core.NoSuchElementException;
import core.NotSupportedException;
import core.NullElem;
import core.NumberElem;
import core.ObjectElem;
import core.ObjectStore;
import core.StringElem;

import device.SettingConsts;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import util.Convert;
import util.io.NpaDataInputStream;

// Looks up OMVAR attributes by name or ID and converts values to and from the OMVAR format.
public class ProcessOmvar
{
    // ErrorObject Elements
    public static final Element _FAILURE_RC = new MapElem();
    public static final Element _DEFERRED_RC = new MapElem();
    public static final Element _INVALID_ID_RC = new MapElem();

    /**
     * Each shared return-code Element gets exactly one flag, set to YES once when the class loads.
     * processReturnCode hands out these same instances, so children a caller adds to one stay
     * there for every later call.
     */
    static
    {
        _FAILURE_RC.addChild("errorFlags.dataError", SettingConsts.YES_ELEM);
        _DEFERRED_RC.addChild("errorFlags.offlineRequired", SettingConsts.YES_ELEM);
        _INVALID_ID_RC.addChild("errorFlags.invalidId", SettingConsts.YES_ELEM);
    }

    /**
     * This will return the attributeMap for the ProcessOmvar Map that has the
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
     * @return an attribute's Element.
     */
    public Element findAttributeByName(Element unused, String attributeName, String type) throws NoSuchElementException
    {
        Element attributeElem = ObjectStore.getAttribute("OmvarMap").getChild(attributeName);

        // The type check is a substring test, so a request for "T" accepts an attribute typed
        // "AT".
        if (attributeElem.getChild("type").stringValue().indexOf(type) >= 0)
        {
            return attributeElem;
        }

        throw new NoSuchElementException("findAttributeByName() not valid type " + type);
    }

    /**
     * This will return the attributeMap for the ProcessOmvar Map that has
     * the same ID as the passed in ID.
     *
     * @param unused
     *                       not used.
     * @param id
     *                       The ID of the attribute to find.
     *
     * @exception core.NoSuchElementException
     *                             Thrown if the attribute ID is not a valid ID
     *
     * @return an attribute's Element.
     */
    public Element findAttributeById(Element unused, int id) throws NoSuchElementException
    {
        // This is a linear scan of OmvarMap. If two attributes share an ID, the first in iteration
        // order wins; if none matches, the call ends in NoSuchElementException.
        ElementIterator i = ObjectStore.getAttribute("OmvarMap").iterator();
        while (i.hasNext())
        {
            Element attributeElem = i.next();
            if (attributeElem.getChild("id").intValue() == id)
            {
                return attributeElem;
            }
        }
        throw new NoSuchElementException("\"" + id + "\" is not a valid attribute Id.");
    }

    /**
     * Maps Omvar command return code to an error flag.
     *
     * @param type
     *                      The command return code.
     *
     * @return an ErrorFlags Element: offline required for "Deferred", data
     *         error otherwise.
     */
    public Element processReturnCode(String type) throws NoSuchElementException
    {
        // Only an exact, case-sensitive "Deferred" maps to offline required. Every other code,
        // including unknown ones, maps to a data error. A null type throws NullPointerException
        // from equals.
        return type.equals("Deferred") ? _DEFERRED_RC : _FAILURE_RC;
    }

    /**
     * Converts a value into OMVAR form based on the command type.
     *
     * @param unused
     *                       not used.
     * @param attribute
     *                       attribute information.
     * @param information
     *                       The ProcessOmvar value information for a Keyword
     * @param value
     *                       the value of the desired Keyword that is to
     *                       be converted into ProcessOmvar format.
     *
     * @return a ProcessOmvar format generator-specific Element.
     *
     * @throws core.NoSuchElementException
     */
    public Element omvarFormatToData(Element unused, Element attribute, Element information, Element value) throws NoSuchElementException
    {
        Element result = NullElem.getInstance();

        String attributeName = attribute.getChild("name").stringValue();
        String commandType = "Unknown";
        // Only a NullPointerException, such as from a null information, switches to the
        // attribute's own commandType and size. A new information map holding just that size is
        // built so the branches below read it the same way.
        try
        {
            commandType = information.getChild("commandType").stringValue();
        }
        catch (NullPointerException e)
        {
            // If the attribute also lacks size or commandType, the call fails with
            // NotSupportedException naming the attribute.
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
            // convertPrvmSize yields only 1, 2 or 4, so the default branch is the 4-byte case. The
            // masks keep the low bits: 300 as a Byte becomes 44, -1 as a Word becomes 65535, and
            // 70000 as a Word becomes 4464.
            int size = ProcessPrvm.convertPrvmSize(information.getChild("size").stringValue());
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
                    // For Dword the mask widens to long and the cast narrows back, so the 32 bits
                    // equal intValue(); -1 stays 0xFFFFFFFF.
                    result = new ObjectElem(Convert.intToByteArray((int) (value.intValue() & 0xFFFFFFFFL), size));
                }
            }
            catch (Exception e)
            {
                // Any conversion failure, such as a value with no numeric form, becomes
                // NotSupportedException quoting the value.
                throw new NotSupportedException("Unable to convert \"" + value.stringValue() + "\" to an integer.");
            }
        }
        else if (commandType.equals("RangeCombo"))
        {
            // RangeCombo packs exactly like Setting, with the same sizes, masks and error.
            int size = ProcessPrvm.convertPrvmSize(information.getChild("size").stringValue());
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
            // Any other command type, such as "String", is passed through as value.clone() rather
            // than as the caller's own Element.
            result = (Element) value.clone();
        }
        return result;
    }

    /**
     * Constructs an Element of a single keyword from the supplied Element.
     *
     * @param context
     *                       the Element passed on to the stream and string
     *                       encoding helpers.
     * @param attribute
     *                       attribute information.
     * @param response
     *                       the Element that contains all information sent
     *                       from the printer for a single keyword
     *
     * @return a map from the attribute name to its value Element.
     *
     * @throws core.NoSuchElementException
     *             if the response is empty.
     */
    public Element dataToOmvarFormat(Element context, Element attribute, Element response) throws NoSuchElementException
    {
        Element result = new MapElem();

        String attributeName = attribute.getChild("name").stringValue();
        String attributeType = attribute.getChild("type").stringValue();
        byte[] value = (byte[]) response.objectValue();
        Element temp;

        // An empty byte array is rejected here, before any decoding. The response must hold a
        // byte[], or the cast above fails.
        if (value.length == 0)
        {
            // no response received
            throw new NoSuchElementException(attributeName + ", no response received.");
        }

        // 'A' is tested before 'T', so a type holding both letters is decoded as RangeCombo. A
        // type with neither letter is decoded as a string.
        if (attributeType.indexOf('A') >= 0)
        {
            temp = processRangeComboAndSettingData(context, value);
            temp.addChild("commandType", SettingConsts.RANGE_COMBO_ELEM);
            result.addChild(attributeName, temp);
        }
        else if (attributeType.indexOf('T') >= 0)
        {
            temp = processRangeComboAndSettingData(context, value);
            temp.addChild("commandType", SettingConsts.SETTING_ELEM);
            result.addChild(attributeName, temp);
        }
        else
        {
            temp = processString(context, value, attributeType);
            temp.addChild("commandType", SettingConsts.STRING_ELEM);
            result.addChild(attributeName, temp);
        }
        return result;
    }

    /**
     * Reads the numeric value from the response bytes; the width read follows
     * the data length.
     *
     * @param context
     *                      the Element passed on to the data stream.
     * @param value
     *                      the bytes sent from the printer for a single keyword
     *
     * @return the Element of a numeric data value
     */
    private Element processRangeComboAndSettingData(Element context, byte[] value) throws NoSuchElementException
    {
        Element result = new MapElem();

        try
        {
            NpaDataInputStream data = new NpaDataInputStream(new ByteArrayInputStream(value), context);
            // The read width follows the byte count, not the attribute's declared size. One byte
            // gives 0..255, so 0xFF reads as 255, not -1. Two bytes give 0..65535, so 0xFFFE reads
            // as 65534. Any other length, including 3 or more than 4, takes the Dword read, which
            // is held in a Long.
            switch (value.length)
            {
            case 1: // PRVM_SIZE_BYTE
                result.addChild("value", new NumberElem(new Short((short) (data.readByte() & 0xFF))));
                break;
            case 2: // PRVM_SIZE_WORD
                result.addChild("value", new NumberElem(new Integer(data.readShort() & 0xFFFF)));
                break;
            default: // PRVM_SIZE_DWORD
                result.addChild("value", new NumberElem(new Long(data.readUnsignedInt())));
                break;
            }
        }
        catch (IOException e)
        {
        }

        return result;
    }

    /**
     * Constructs an Element of a single string data value from the supplied
     * bytes.
     *
     * @param context
     *                       the Element passed on to the string encoding.
     * @param value
     *                       The value bytes.
     * @param attributeType
     *                       the string type of the attribute.
     *
     * @return the Element of a single string data value
     */
    private Element processString(Element context, byte[] value, String attributeType) throws NoSuchElementException
    {
        Element result = new MapElem();

        // The decoded text is trimmed, so leading and trailing spaces and control characters from
        // the device never reach the value.
        String temp = ProcessNavm.encodeString(context, value, ProcessNavm.stringLength(value), ProcessNavm.findEncoding(attributeType));
        result.addChild("value", new StringElem(temp.trim()));
        return result;
    }
}
