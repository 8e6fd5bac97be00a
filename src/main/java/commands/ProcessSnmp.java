/*
 * Translates between named attributes kept in the object store's SnmpMap and SnmpData tables and
 * SNMP requests and replies. Attribute names become request entries keyed by OID with null
 * placeholders. processRequest then chooses either a GetNext walk or a Get or Set with retries,
 * and sends the command through the "commands" object. Reply OIDs are mapped back to tables and
 * columns by OID prefix, and values are converted in each direction by single-letter codes in an
 * attribute's "type" string. The static OID tables are built once when the class loads and are
 * shared by every instance, and findTable depends on the key list being sorted by OidMatch.
 */
package commands;

import core.Element;
import core.ElementIterator;
import core.IntegerElem;
import core.ListElem;
import core.MapElem;
import core.NoSuchElementException;
import core.NonterminalElem;
import core.NotSupportedException;
import core.NullElem;
import core.ObjectElem;
import core.ObjectStore;
import core.StringElem;

import device.SettingConsts;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import logging.Severity;
import logging.log;

import util.Convert;
import util.Format;

/**
 * Instances hold no fields of their own; every lookup goes through the static tables below or the
 * object store.
 */
public class ProcessSnmp
{
    /**
     * Maps each SnmpMap entry's objectId string to that entry; a repeated objectId keeps the last
     * entry here but appears twice in _oidKeyList.
     */
    static Map _oidAttributeMap = new HashMap();
    /**
     * Every objectId from SnmpMap, sorted with _oidMatch by the static block so findTable can
     * binary-search it.
     */
    static List _oidKeyList = new ArrayList();
    /**
     * Static initializers run in textual order, so this field must stay above the static block
     * that sorts with it; placed below, it would still be null at sort time.
     */
    static Comparator _oidMatch = new OidMatch();
    static Comparator _oidContains = new OidContains();

    static
    {
        // Runs once at class load; an entry without objectId makes getChild throw here, which
        // fails class initialization.
        ElementIterator snmpIterator = ObjectStore.getAttribute("SnmpMap").iterator();
        while (snmpIterator.hasNext())
        {
            Element snmpElement = snmpIterator.next();
            String objectId = snmpElement.getChild("objectId").stringValue();
            _oidAttributeMap.put(objectId, snmpElement);
            _oidKeyList.add(objectId);
        }
        // Numeric component order, so "1.3.6.1.9" comes before "1.3.6.1.10".
        Collections.sort(_oidKeyList, _oidMatch);
    }

    /**
     * Looks up the first dot-separated part as a child of SnmpMap. When a second part parses as an
     * integer, e.g. "tbl.3", the first-level entry itself is returned and the number is left to
     * the index parsing elsewhere. A non-numeric second part, e.g. "tbl.col", selects the column
     * whose "name" equals it. Parts after the second are ignored here.
     */
    public Element findAttributeByName(Element process, String attributeName)
        throws NoSuchElementException
    {
        try
        {
            Element attributeList = ObjectStore.getAttribute("SnmpMap");
            StringTokenizer stringTokenizer = new StringTokenizer(attributeName, ".");
            // An empty or all-dot name has no first token, so nextToken throws
            // java.util.NoSuchElementException, which the catch below rewraps as the core
            // exception.
            Element attribute = attributeList.getChild(stringTokenizer.nextToken());
            if (stringTokenizer.hasMoreTokens())
            {
                String name = stringTokenizer.nextToken();
                try
                {
                    // Used only as a test; the parsed number is discarded.
                    Integer.parseInt(name);
                    return attribute;
                }
                catch (NumberFormatException ex)
                {
                    return findColumnName(attribute, name);
                }
            }
            else
                return attribute;
        }
        catch (java.util.NoSuchElementException ex)
        {
            throw new NoSuchElementException(
                "findAttributeByName: " + attributeName);
        }
    }

    /**
     * Linear scan comparing each child's "name"; children that throw NotSupportedException when
     * asked for "name" are skipped. Throws when no child matches.
     */
    private Element findColumnName(Element table, String column)
    {
        ElementIterator columns = table.iterator();
        while (columns.hasNext())
        {
            try
            {
                Element col = columns.next();
                if (col.getChild("name").stringValue().equals(column))
                    return col;
            }
            catch (NotSupportedException ex)
            {
            }
        }
        throw new NoSuchElementException(column);
    }

    /**
     * Exact string match only; an OID carrying an instance suffix is not found here, while
     * findTable matches by prefix.
     */
    public Element findAttributeByOid(Element process, String oid)
        throws NoSuchElementException
    {
        Element attribute = (Element)_oidAttributeMap.get(oid);
        if (attribute != null)
            return attribute;
        else
            throw new NoSuchElementException("findAttribute: " + oid);
    }

    /**
     * Marks data as a table walk by adding "_Table" with the table OID, then adds one null
     * placeholder per column OID. Columns are read as "0.column", "1.column" and so on, and the
     * first missing one throws NoSuchElementException. That is the loop's only exit, so the empty
     * catch is the normal end. If the table has no objectId, nothing is added.
     */
    public Element processTable(Element context, Element table, Element data)
    {
        try
        {
            data.addChild("_Table", table.getChild("objectId"));
            int columnNumber = 0;
            while (true)
            {
                Element column = table.getChild(columnNumber + "." + "column");
                String oid = column.getChild("objectId").stringValue();
                data.addChild(oid, NullElem.getInstance());
                columnNumber++;
            }
        }
        catch (NoSuchElementException ex)
        {
        }

        return data;
    }

    /**
     * This adds all indexed columns or all oids in the column.
     */
    public Element processColumn(Element process, String attributeName,
            Element column, Element data)
    {
        // With true, the first two parts are dropped, e.g. "tbl.col.1.2" yields ".1.2". The column
        // OID gets that suffix, and "_Index_<column name>" records it for addTableAttribute to
        // filter reply rows.
        try
        {
            // See if it is already an indexed column.
            String index =
                parseAttributeIndex(attributeName, true);
            String name = column.getChild("name").stringValue();
            data.addChild(column.getChild("objectId").stringValue() +
                index, NullElem.getInstance());
            data.addChild("_Index_" + name, new StringElem(index));
        }
        catch (NoSuchElementException ex)
        {
            // Collect all the indices for the column.
            data.addChild("_Table", new StringElem(""));

            // The "_Table" marker is an empty string here, unlike in processTable; processRequest
            // only checks that it is present to choose a GetNext walk.
            String oid = column.getChild("objectId").stringValue();
            data.addChild(oid, NullElem.getInstance());
            // Probes "_oidRoot0", "_oidRoot1" and so on until getChild throws. With roots 0 and 1
            // already present, this column OID goes into "_oidRoot2", so earlier roots are kept.
            int columnNumber = 0;
            // If there are multiple roots, append a suffix.
            try
            {
                while (true)
                {
                    data.getChild("_oidRoot" + columnNumber);
                    ++columnNumber;
                }
            }
            catch (NoSuchElementException e)
            {
                data.addChild("_oidRoot" + columnNumber, new StringElem(oid));
            }
        }
        return data;
    }

    /**
     * Drops only the first part of the name, e.g. "scalar.0" gives ".0", which is appended to the
     * attribute OID. The "_Index_" key uses the full attribute name including its suffix, unlike
     * processColumn, which uses the column name. A name without a suffix adds the bare OID.
     */
    public Element processSingleton(Element process, String attributeName,
            Element attribute, Element data)
    {
        try
        {
            String index =
                parseAttributeIndex(attributeName, false);
            String name = attributeName;
            data.addChild(attribute.getChild("objectId").stringValue() +
                index, NullElem.getInstance());
            data.addChild("_Index_" + name, new StringElem(index));
        }
        catch (NoSuchElementException ex)
        {
            data.addChild(attribute.getChild("objectId").stringValue(),
                NullElem.getInstance());
        }
        return data;
    }

    /**
     * A "_Table" child in the request selects a GetNext walk. Otherwise the interval selects a
     * single Get, a Get with retries or a Set with retries. Any other interval returns the null
     * element without sending anything.
     */
    public Element processRequest(Element process, Element request, String interval)
    {
        try
        {
            request.getChild("_Table");
            // The first reply is cloned, so each later GetNext is built from the OIDs the previous
            // step returned while the original keeps collecting children.
            Element response = sendCommand(process, request, "Snmp.Request.GetNext"), nextRequest =
                (Element)response.clone();
            // The only thing that can change the response's _Status is the merge in the loop body,
            // so the walk ends only when a merged reply brings a status other than "IN PROGRESS".
            while ("IN PROGRESS".equals(
                    response.getChild("_Status").stringValue()))
            {
                nextRequest = processTableNext(process, nextRequest);
                response.addChildren((NonterminalElem)nextRequest);
            }
            return response;
        }
        catch (NoSuchElementException ex)
        {
            // A NoSuchElementException from anywhere in the walk, such as a reply without _Status,
            // also lands here and leads to a plain Get or Set.
            Element emptyElem = NullElem.getInstance();
            if ("ReadOnce".equals(interval))
            {
                return sendCommandOnce(process, request, "Snmp.Request.Get");
            }
            else if ("Read".equals(interval))
            {
                return sendCommandWithRetries(process, request, "Snmp.Request.Get");
            }
            else if ("Write".equals(interval))
            {
                return sendCommandWithRetries(process, request, "Snmp.Request.Set");
            }
            return emptyElem;
        }
    }

    /**
     * Any _ErrorOid in the reply strips all of its children, so one bad OID discards every value;
     * there is no retry.
     */
    protected Element sendCommandOnce(Element process, Element request, String command)
    {
        Element response = sendCommand(process, request, command);
        try
        {
            response.getChild("_ErrorOid");
            response.removeChildren();
            return response;
        }
        catch (NoSuchElementException ex)
        {
            return response;
        }
    }

    /**
     * Each reply with _ErrorOid removes that OID from the caller's request, which is modified in
     * place. The request is resent while it still holds a data OID and the reply status is
     * "PARTIAL". For example, a request for A and B answered PARTIAL with _ErrorOid B is resent
     * with A alone. If the error OID cannot be removed, the reply is emptied and returned, which
     * stops an unchanged request from being resent.
     */
    protected Element sendCommandWithRetries(Element process, Element request, String command)
    {
        Element response;
        Element failedRequest = (Element)request.clone();
        do
        {
            response = sendCommand(process, request, command);
            try
            {
                String errorOid = response.getChild("_ErrorOid").stringValue();
                if (!removeOid(request, errorOid))
                {
                    response.removeChildren();
                    return response;
                }
            }
            catch (NoSuchElementException ex)
            {
            }
        }
        // A reply without _Status makes this condition throw to the caller.
        while (hasMoreOids(request) && "PARTIAL".equals(
            response.getChild("_Status").stringValue()));
        return response;
    }

    /**
     * Returns true with an information log when the named child existed, and false with an error
     * log otherwise.
     */
    private boolean removeOid(Element request, String errorOid)
    {
        try
        {
            request.removeChild(errorOid);
            log.write("commands.snmp", Severity.INFORMATION, "Removed bad oid " + errorOid);
            return true;
        }
        catch (NoSuchElementException ex)
        {
            log.write("commands.snmp", Severity.ERROR, "Couldn't remove bad oid " + errorOid);
            return false;
        }
    }

    /**
     * Gets a fresh command named by command from the "commands" object and adds the request's
     * children to it. It then sets _Status to "PENDING", logs the command and sends it for the
     * process. The reply is returned without further checks.
     */
    protected Element sendCommand(Element process, Element request, String command)
    {
        Element actualCommand = (Element)ObjectStore.callMethod("commands", "newCommand",
            (ListElem)new ListElem().add(command));

        actualCommand.addChildren((NonterminalElem)request);

        actualCommand.addChild(new StringElem("PENDING"), "_Status");

        log.write("commands.snmp", Severity.INFORMATION,
                "Sending command:\n" + actualCommand.print(command));
        return ObjectStore.callMethod("commands", "sendCommand",
                (ListElem)new ListElem().add(process).add(actualCommand));
    }

    /**
     * Returns true at the first child name without a leading underscore; names such as _Status and
     * _Table are metadata and do not count.
     */
    private boolean hasMoreOids(Element request)
    {
        ElementIterator it = request.iterator();
        while (it.hasNext())
        {
            String oid = it.nextName();
            if (!oid.startsWith("_"))
                return true;
            it.next();
        }
        return false;
    }

    /**
     * Builds the next GetNext from the previous reply. Underscore metadata is carried over with
     * its value, and each returned OID is listed with a null value, so by the GetNext rule the
     * agent answers with the entries that follow those OIDs.
     */
    protected Element processTableNext(Element process, Element request)
    {
        Element process2 =(Element) ObjectStore.callMethod("commands", "newCommand",
            (ListElem)new ListElem().add("Snmp.Request.GetNext"));
        ElementIterator it = request.iterator();
        while (it.hasNext())
        {
            String name = it.nextName();
            Element child = it.next();
            if (name.startsWith("_"))
                process2.addChild(child, name);
            else
                process2.addChild(NullElem.getInstance(), name);
        }
        process2.addChild(new StringElem("PENDING"), "_Status");

        Element ret = (Element)ObjectStore.callMethod("commands", "sendCommand",
            (ListElem)new ListElem().add(process).add(process2));
        try
        {
            // When the reply names an _ErrorOid, that entry is dropped. A missing _ErrorOid, or
            // one that matches no child, throws, and the reply is returned unchanged.
            ret.removeChild(ret.getChild("_ErrorOid").stringValue());
            return ret;
        }
        catch (NoSuchElementException ex)
        {
           return ret;
        }
    }

    /**
     * Binary search over the OidMatch-sorted keys using OidContains, which counts a key as equal
     * when one OID is a component-wise prefix of the other. For example, reply OID
     * "1.3.6.1.2.1.2.2.1.2.5" matches key "1.3.6.1.2.1.2.2". If several keys are prefixes of the
     * OID, the one returned is not fixed.
     */
    public Element findTable(Element process, String oid)
        throws NoSuchElementException
    {
        int index = Collections.binarySearch(_oidKeyList, oid, _oidContains);
        if (index >= 0)
        {
            String key = (String)_oidKeyList.get(index);
            Element table = (Element)_oidAttributeMap.get(key);
            if (table != null)
                return table;
        }

        throw new NoSuchElementException("findTable: " + oid);
    }

    /**
     * Returns a clone of the first column whose objectId plus "." begins the OID, with "index" set
     * to the rest of the OID including its leading dot. For example, column "1.3.6.1.2" and OID
     * "1.3.6.1.2.7" give ".7". The added dot keeps "1.3.6.1.2" from matching "1.3.6.1.20.7". The
     * index goes on the clone, not on the entry held in the shared map.
     */
    public Element findTableAttribute(Element table, String oid)
        throws NoSuchElementException
    {
        ElementIterator it = table.iterator();
        while (it.hasNext())
        {
            try
            {
                Element attribute = it.next();
                String attributeOid = attribute.getChild("objectId").stringValue();
                if (oid.startsWith(attributeOid + "."))
                {
                    Element copy = (Element)attribute.clone();
                    String index = oid.substring(attributeOid.length());
                    copy.addChild("index", new StringElem(index));
                    return copy;
                }
            }
            catch (NotSupportedException ex)
            {
            }
        }
        throw new NoSuchElementException("findTableAttribute: " + oid);
    }

    public Element addTableAttribute(Element process, Element data, Element table,
        Element tableAttribute)
    {
        // Builds tableName.index.attributeName entries with the value.
        try
        {
            String tableName = table.getChild("name").stringValue();
            String attributeName =
                tableAttribute.getChild("name").stringValue();
            String attributeIndex =
                tableAttribute.getChild("index").stringValue();
            Element value =
                tableAttribute.getChild("value");
            try
            {
                // When process carries "_Index_<attribute name>", only the requested instance is
                // kept: rows with another index are skipped, and a match is stored as
                // "<table>.<attribute><index>", e.g. "tbl.col.5", with count set to 1.
                String index =
                    process.getChild("_Index_" + attributeName).stringValue();
                if (!attributeIndex.equals(index))
                    return data;
                data.addChild(tableName + "." + attributeName + index, value);
                data.addChild(tableName + "." + "count", new IntegerElem(1));
            }
            catch (NoSuchElementException ex)
            {
                // Find the next index slot.
                int index = 0;
                // Otherwise rows are numbered in arrival order at the first free n where
                // "<table>.<n>.<attribute>" is absent. With slots 0 and 1 taken, the value goes to
                // "tbl.2.col" and count becomes 3, so count follows the attribute written last.
                while (data.hasChild(tableName + "." +
                    index + "." + attributeName) == true)
                {
                    index++;
                }
                data.addChild(tableName + "." + index + "." + attributeName,
                    value);
                data.addChild(tableName + "." + "count", new IntegerElem(index + 1));
                return data;
            }
        }
        catch (NoSuchElementException ex)
        {
            // A missing name, index or value on the table or attribute is only logged, and data
            // comes back unchanged.
            log.dump("commands.snmp", Severity.ERROR, "addTableAttribute failed", ex);
        }
        return data;
    }

    public String checkAttributeForIndex(String attributeName, String indexType,
        String attributeData)
    {
        try
        {
            String index;
            if (indexType.indexOf('C') != -1)
            {
                index = parseAttributeIndex(attributeName, true);
            }
            else
                index = parseAttributeIndex(attributeName, false);
            return attributeData + index;
        }
        catch (NoSuchElementException ex)
        {
            return attributeData;
        }
    }

    /**
     * Returns the text after the last dot; without a dot, lastIndexOf gives -1, so the whole name
     * comes back.
     */
    private String parseAttributeName(String attributeName)
        throws NoSuchElementException
    {
        try
        {
            return attributeName.substring(attributeName.lastIndexOf('.') + 1);
        }
        catch (StringIndexOutOfBoundsException ex)
        {
            throw new NoSuchElementException(attributeName + " is not valid.");
        }
    }

    /**
     * Skips the first part, and also the second when removeColumnNumber is set, then joins the
     * remaining parts, each with a leading dot. "a.b.1.2" gives ".1.2" when the column is removed
     * and ".b.1.2" otherwise. Running out of parts while skipping leaves the index empty, which is
     * reported as not indexed, like a name with nothing after the skipped parts.
     */
    private String parseAttributeIndex(String attributeName,
        boolean removeColumnNumber)
        throws NoSuchElementException
    {
        String index = new String();
        try
        {
            StringTokenizer st = new StringTokenizer(attributeName, ".");
            st.nextToken();
            if (removeColumnNumber)
                st.nextToken();
            while (st.hasMoreTokens())
            {
                index += ".";
                index += st.nextToken();
            }
        }
        catch (java.util.NoSuchElementException ex)
        {
        }
        if ((index.length() == 0) || ".".equals(index))
            throw new NoSuchElementException(attributeName + " is not indexed.");
        return index;
    }

    /**
     * Letters are tested in a fixed order and the first one present wins, so "sc" yields 1 because
     * 'c' is tested before 's'. A string with none of these letters yields -1.
     */
    public Element findSnmpType(String snmpCharacteristics)
    {
        int snmpType = -1;
        if (snmpCharacteristics.indexOf('c') != -1)
        {
            snmpType = 1;
        }
        else if (snmpCharacteristics.indexOf('g') != -1)
        {
            snmpType = 2;
        }
        else if (snmpCharacteristics.indexOf('i') != -1)
        {
            snmpType = 3;
        }
        else if (snmpCharacteristics.indexOf('a') != -1)
        {
            snmpType = 4;
        }
        else if (snmpCharacteristics.indexOf('n') != -1)
        {
            snmpType = 5;
        }
        else if (snmpCharacteristics.indexOf('o') != -1)
        {
            snmpType = 6;
        }
        else if (snmpCharacteristics.indexOf('s') != -1)
        {
            snmpType = 0;
        }
        else if (snmpCharacteristics.indexOf('t') != -1)
        {
            snmpType = 7;
        }
        return new IntegerElem(snmpType);
    }

    /**
     *    '1' selects the general encoding, '2' the display encoding,
     *    anything else the default encoding.
     */
    public Element findSnmpEncoding(Element process, String snmpCharacteristics)
    {
        Element encoding;
        try
        {
            // When both digits are present, '1' is tested first, so "12" selects the general
            // encoding.
            if (snmpCharacteristics.indexOf('1') >= 0)
            {
                encoding = process.getChild("_encoding").getChild("general");
            }
            else if (snmpCharacteristics.indexOf('2') >= 0)
            {
                encoding = process.getChild("_encoding").getChild("display");
            }
            else
            {
                encoding = process.getChild("_encoding").getChild("default");
            }
        }
        catch (NoSuchElementException ex)
        {
            // A missing encoding falls back to "default"; if that is missing too, the exception
            // leaves the method.
            encoding = process.getChild("_encoding").getChild("default");
        }
        return encoding;
    }

    public Element snmpFormatToData(Element process, Element attribute,
        Element table, Element value)
        throws NoSuchElementException
    {
        Element data = NullElem.getInstance();
        String attributeName = attribute.getChild("name").stringValue();
        // Special case lex formats according to content.
        if (attributeName.startsWith("lex"))
        {
            return typelessSnmpFormatToData(process, attributeName, attribute, value);
        }

        try
        {
            String snmpCharacteristics = attribute.getChild("type").stringValue();
            int bytes = attribute.getChild("size").intValue();
            if ((snmpCharacteristics.indexOf('I') >= 0) ||
                (snmpCharacteristics.indexOf('S') >= 0))
            {
                data = value;
            }
            else if (snmpCharacteristics.indexOf('K') >= 0)
            {
                data = findStringValueInt(attributeName, value.stringValue());
            }
            else if (snmpCharacteristics.indexOf('Q') >= 0)
            {
                data = findStringValueString(attributeName, value.stringValue());
            }
            else if (snmpCharacteristics.indexOf('M') >= 0)
            {
                data = createIntegerChoiceMask(attributeName, value);
            }
            else if (snmpCharacteristics.indexOf('B') >= 0)
            {
                // With size 4, the hex text is padded with '0' to 8 digits before decoding into 4
                // bytes; new String then decodes them with the platform default charset.
                byte[] rawValue = Convert.hexStringToByteArray(
                        Format.pad(value.stringValue(), '0', bytes * 2, true));
                data = new StringElem(new String(rawValue));
            }
        }
        catch (NoSuchElementException ex)
        {
            data = value;
        }
        return data;
    }

    /**
     * Handles names starting with "lex" using the same codes as snmpFormatToData, except that A
     * passes the value through and Q and M are not handled.
     */
    private Element typelessSnmpFormatToData(Element process, String attributeName,
        Element attribute, Element value)
        throws NoSuchElementException
    {
        Element data = NullElem.getInstance();
        try
        {
            String snmpCharacteristics = attribute.getChild("type").stringValue();
            int bytes = attribute.getChild("size").intValue();
            if ((snmpCharacteristics.indexOf('I') >= 0) ||
                (snmpCharacteristics.indexOf('S') >= 0))
            {
                data = value;
            }
            else if (snmpCharacteristics.indexOf('K') >= 0)
            {
                data = findStringValueInt(attributeName, value.stringValue());
            }
            else if (snmpCharacteristics.indexOf('A') >= 0)
            {
                data = value;
            }
            else if (snmpCharacteristics.indexOf('B') >= 0)
            {
                byte[] rawValue = Convert.hexStringToByteArray(
                        Format.pad(value.stringValue(), '0', bytes * 2, true));
                data = new StringElem(new String(rawValue));
            }
        }
        catch (NoSuchElementException ex)
        {
            data = value;
        }
        return data;
    }

    /**
     * Turns the raw "data" child into a presentable element by the first matching code, tested in
     * the order I, K, M, S, U, Q, P, B, so a type of "SQ" is handled as S. Size defaults to 0 when
     * absent. A missing type, or a K, M, Q or P lookup that finds neither a match nor "_default",
     * is caught below and the data is encoded with the default encoding. A NumberFormatException
     * returns the data unchanged.
     */
    public Element dataToSnmpFormat(Element context, Element attribute)
        throws NoSuchElementException
    {
        String attributeName = attribute.getChild("name").stringValue();
        // Special case lex formats according to content.
        if (attributeName.startsWith("lex"))
        {
            return dataToTypelessSnmpFormat(context, attributeName, attribute);
        }
        Element data = attribute.getChild("data");
        Element returnElement;
        try
        {
            String type = attribute.getChild("type").stringValue();
            NullElem.getInstance();
            int count = 0;
            try
            {
                count = attribute.getChild("size").intValue();
            }
            catch (NoSuchElementException ex)
            {
            }
            if (type.indexOf('I') >= 0)
            {
                returnElement = data;
            }
            else if (type.indexOf('K') >= 0)
            {
                // K reads the bytes as an integer, with size as the length, and maps it back to
                // the name of the SnmpData child holding that number.
                returnElement = findIntAttributeString(
                    attributeName, attributeDataToInt(data, count).intValue());
            }
            else if (type.indexOf('M') >= 0)
            {
                Element value = attributeDataToInt(data, count);
                returnElement = new MapElem();
                // M yields a map from the attribute name to its Yes/No flag map.
                returnElement.addChild(attributeName,
                    integerChoiceMask(attributeName, value.intValue()));
            }
            else if (type.indexOf('S') >= 0)
            {
                returnElement = attributeDataToString(context, data, type);
            }
            else if (type.indexOf('U') >= 0)
            {
                if (data instanceof ObjectElem)
                {
                    Object rawValue = data.objectValue();
                    // U decodes the byte array with Convert.unicodeByteArrayToString; an element
                    // that is not an ObjectElem is returned as is.
                    String value = Convert.unicodeByteArrayToString((byte [])rawValue);
                    returnElement = new StringElem(value);
                }
                else
                    returnElement = data;
            }
            else if (type.indexOf('Q') >= 0)
            {
                returnElement = findStringAttributeString(attributeName,
                    attributeDataToString(context, data, type).stringValue());
            }
            else if (type.indexOf('P') >= 0)
            {
                // P lowercases the encoded text and uses it directly as a child name in SnmpData,
                // whereas Q compares the children's values.
                returnElement = findStringAttributeStringAlt1(attributeName,
                    attributeDataToString(context, data, type).stringValue().toLowerCase());
            }
            else if (type.indexOf('B') >= 0)
                returnElement = attributeDataToHexString(data);
            else
                returnElement = attributeDataToString(context, data, type);
        }
        catch (NoSuchElementException ex)
        {
            returnElement = attributeDataToString(context, data, "");
        }
        catch (NumberFormatException ex)
        {
            returnElement = data;
        }
        return returnElement;
    }

    /**
     * Wraps the converted value in a map keyed by the attribute name. The inner map pairs
     * "commandType", one of the SettingConsts elements, with "value". K falls back to the plain
     * number when neither a matching name nor "_default" exists, and A yields the number as a
     * mask. When type is missing, the inner map is replaced by the encoded data itself with no
     * commandType, and a NumberFormatException puts the raw data there.
     */
    private Element dataToTypelessSnmpFormat(Element context, String attributeName,
        Element attribute)
        throws NoSuchElementException
    {
        Element data = attribute.getChild("data");
        Element returnElement = new MapElem();
        Element commandData = new MapElem();
        try
        {
            String type = attribute.getChild("type").stringValue();
            int count = 0;
            try
            {
                count = attribute.getChild("size").intValue();
            }
            catch (NoSuchElementException ex)
            {
            }

            if (type.indexOf('I') >= 0)
            {
                commandData.addChild("commandType", SettingConsts.RANGE_COMBO_ELEM);
                commandData.addChild("value", data);
            }
            else if (type.indexOf('K') >= 0)
            {
                Element numElem = attributeDataToInt(data, count);
                commandData.addChild("commandType", SettingConsts.SETTING_ELEM);
                try
                {
                    commandData.addChild("value",
                        findIntAttributeString(attributeName, numElem.intValue()));
                }
                catch (NoSuchElementException ex)
                {
                    commandData.addChild("value", numElem);
                }
            }
            else if (type.indexOf('A') >= 0)
            {
                Element numElem = attributeDataToInt(data, count);
                commandData.addChild("commandType", SettingConsts.MASK_ELEM);
                commandData.addChild("value", numElem);
            }
            else if (type.indexOf('M') >= 0)
            {
                Element numElem = integerChoiceMask(attributeName,
                    attributeDataToInt(data, count).intValue());
                commandData.addChild("commandType", SettingConsts.CUSTOM_ELEM);
                commandData.addChild("value", numElem);
            }
            else if (type.indexOf('U') >= 0)
            {
                if (data instanceof ObjectElem)
                {
                    commandData.addChild("commandType", SettingConsts.STRING_ELEM);
                    Object rawValue = data.objectValue();
                    String value = Convert.unicodeByteArrayToString((byte [])rawValue);
                    commandData.addChild("value", new StringElem(value));
                }
                else
                {
                    commandData.addChild("commandType", SettingConsts.STRING_ELEM);
                    commandData.addChild("value", data);
                }
            }
            else if (type.indexOf('B') >= 0)
            {
                commandData.addChild("commandType", SettingConsts.STRING_ELEM);
                commandData.addChild("value", attributeDataToHexString(data));
            }
            else
            {
                commandData.addChild("commandType", SettingConsts.STRING_ELEM);
                commandData.addChild("value", attributeDataToString(context, data, type));
            }
        }
        catch (NoSuchElementException ex)
        {
            commandData = attributeDataToString(context, data, "");
        }
        catch (NumberFormatException ex)
        {
            commandData = data;
        }
        returnElement.addChild(attributeName, commandData);
        return returnElement;
    }

    /**
     * Only an ObjectElem holding a byte array is encoded, through the context's encodeString
     * method with the key "general" for '1', "display" for '2' and "default" otherwise. These are
     * the same keys and precedence as findSnmpEncoding. Any other element is returned unchanged.
     */
    protected Element attributeDataToString(Element context, Element data, String type)
    {
        if (data instanceof ObjectElem)
        {
            byte [] rawValue = (byte [])data.objectValue();
            if (type.indexOf('1') >= 0)
            {
                return (Element)ObjectStore.callMethod(
                    context, "encodeString", (ListElem)new ListElem().add(rawValue).add("general"));
            }
            else if (type.indexOf('2') >= 0)
            {
                return (Element)ObjectStore.callMethod(
                    context, "encodeString", (ListElem)new ListElem().add(rawValue).add("display"));
            }
            else
            {
                return (Element)ObjectStore.callMethod(
                    context, "encodeString", (ListElem)new ListElem().add(rawValue).add("default"));
            }
        }
        else
            return data;
    }

    /**
     * Byte arrays become upper-case hex. Other elements use the bytes of their string value in the
     * platform default charset, so "AB" gives "4142". A null string value makes getBytes throw
     * NullPointerException, and the element is then returned as is.
     */
    protected Element attributeDataToHexString(Element data)
    {
        if (data instanceof ObjectElem)
        {
            byte [] rawValue = (byte [])data.objectValue();
            String returnValue1 = Convert.byteArrayToHexString(rawValue);
            return new StringElem(returnValue1.toUpperCase());
        }
        else
        {
            try
            {
                byte [] rawValue2 = data.stringValue().getBytes();
                String returnValue2 = Convert.byteArrayToHexString(rawValue2);
                return new StringElem(returnValue2.toUpperCase());
            }
            catch (NullPointerException ex)
            {
                return data;
            }
        }
    }

    /**
     * Reads an integer from a byte-array ObjectElem starting at offset 0, with size as the length
     * argument. Any other element is returned unchanged, so the caller's intValue then works on
     * that element.
     */
    protected Element attributeDataToInt(Element data, int size)
    {
        if (data instanceof ObjectElem)
        {
            byte [] rawValue = (byte [])data.objectValue();
            int intValue = Convert.byteArrayToInt(rawValue, 0, size);
            return new IntegerElem(intValue);
        }
        return data;
    }

    /**
     * Reverse lookup in SnmpData: returns the name of the first non-underscore child whose integer
     * equals value, otherwise the "_default" child. With children up=1 and down=2, value 2 gives
     * "down". It throws when neither a match nor "_default" exists, or the attribute is missing.
     */
    protected Element findIntAttributeString(String attributeName, int value)
        throws NoSuchElementException
    {
        Element list = ObjectStore.getAttribute("SnmpData");
        Element attribute = list.getChild(attributeName);
        ElementIterator it = attribute.iterator();
        while (it.hasNext())
        {
            String name = it.nextName();
            Element elem = it.next();
            if (name.startsWith("_"))
                continue;
            if (elem.intValue() == value)
            {
                // Found a match.
                return new StringElem(name);
            }
        }
        return attribute.getChild("_default");
    }

    /**
     * Forward lookup by child name, returning that child's integer; with the children above,
     * "down" gives 2.
     */
    protected Element findStringValueInt(String attributeName, String value)
        throws NoSuchElementException
    {
        Element list = ObjectStore.getAttribute("SnmpData");
        Element attribute = list.getChild(attributeName);
        ElementIterator it = attribute.iterator();
        while (it.hasNext())
        {
            String name = it.nextName();
            Element elem = it.next();
            if (name.startsWith("_"))
                continue;
            if (name.equals(value))
            {
                // Found a match.
                return new IntegerElem(elem.intValue());
            }
        }
        return attribute.getChild("_default");
    }

    /**
     * Each non-underscore child is a flag, marked Yes when all its bits are set in value. With
     * flags a=1 and b=4, value 5 marks both Yes, and value 1 marks a Yes and b No. A flag of 0 is
     * always Yes. "_default" is used only when the attribute has no flags at all.
     */
    protected Element integerChoiceMask(String attributeName, int value)
        throws NoSuchElementException
    {
        MapElem attrElem = new MapElem();
        Element list = ObjectStore.getAttribute("SnmpData");
        Element attribute = list.getChild(attributeName);
        ElementIterator it = attribute.iterator();
        while (it.hasNext())
        {
            String name = it.nextName();
            Element elem = it.next();
            if (name.startsWith("_"))
                continue;
            if ((elem.intValue() & value) == elem.intValue())
            {
                attrElem.addChild(SettingConsts.YES_ELEM, name);
                // Found a match.
            }
            else
                attrElem.addChild(SettingConsts.NO_ELEM, name);
        }
        if (attrElem.getNumChildren() == 0)
        {
            return attribute.getChild("_default");
        }
        else
        {
            return attrElem;
        }
    }

    /**
     * Inverse of integerChoiceMask: ORs in each flag whose entry in value reads exactly "Yes",
     * while flags that are absent or set to other text add nothing. With a=1, b=4 and {a: Yes, b:
     * No}, the result is 1.
     */
    protected Element createIntegerChoiceMask(String attributeName, Element value)
        throws NoSuchElementException
    {
        int attr = 0;
        Element list = ObjectStore.getAttribute("SnmpData");
        Element attributeElem = new MapElem();
        Element attribute = list.getChild(attributeName);
        ElementIterator it = attribute.iterator();
        while (it.hasNext())
        {
            String name = it.nextName();
            Element elem = it.next();
            if (name.startsWith("_"))
                continue;
            try
            {
                String enabled = value.getChild(name).stringValue();
                if (enabled.equals("Yes"))
                    attr |= elem.intValue();
            }
            catch (NoSuchElementException ex)
            {
                // Skip the elements not set.
            }
        }
        return new IntegerElem(attr);
    }

    /**
     * Reverse lookup by string value, returning the first non-underscore child name whose value
     * equals it, otherwise "_default".
     */
    protected Element findStringAttributeString(String attributeName, String value)
        throws NoSuchElementException
    {
        Element list = ObjectStore.getAttribute("SnmpData");
        Element attribute = list.getChild(attributeName);
        ElementIterator it = attribute.iterator();
        while (it.hasNext())
        {
            String name = it.nextName();
            Element elem = it.next();
            if (name.startsWith("_"))
                continue;
            if (elem.stringValue().equals(value))
            {
                // Found a match.
                return new StringElem(name);
            }
        }
        return attribute.getChild("_default");
    }

    /**
     * Direct lookup using value as the child name, which dataToSnmpFormat passes lowercased.
     * Underscore names are not excluded here, so a value that is itself an underscore name finds
     * that child.
     */
    protected Element findStringAttributeStringAlt1(String attributeName, String value)
        throws NoSuchElementException
    {
        Element list = ObjectStore.getAttribute("SnmpData");
        Element attribute = list.getChild(attributeName);
        try
        {
            return attribute.getChild(value);
        }
        catch (NoSuchElementException ex)
        {
            return attribute.getChild("_default");
        }
    }

    /**
     * Forward lookup by name, returning the child's string value in a new StringElem, otherwise
     * "_default".
     */
    protected Element findStringValueString(String attributeName, String value)
        throws NoSuchElementException
    {
        Element list = ObjectStore.getAttribute("SnmpData");
        Element attribute = list.getChild(attributeName);
        ElementIterator it = attribute.iterator();
        while (it.hasNext())
        {
            String name = it.nextName();
            Element elem = it.next();
            if (name.startsWith("_"))
                continue;
            if (name.equals(value))
            {
                // Found a match.
                return new StringElem(elem.stringValue());
            }
        }
        return attribute.getChild("_default");
    }

    /**
     * Collects child names in iteration order, including underscore metadata, and orders them with
     * OidMatch. Collections.sort is stable, so names that compare equal keep their iteration
     * order.
     */
    public LinkedList sortChildren(Element element)
    {
        LinkedList list = new LinkedList();
        ElementIterator iterator = element.iterator();
        while (iterator.hasNext())
        {
            list.add(iterator.nextName());
            iterator.next();
        }
        Collections.sort(list, _oidMatch);
        return list;
    }

    /**
     * Compares dot-separated OIDs component by component as integers, so "1.9" sorts before
     * "1.10". A pair where either part is not an int, including numbers too large for int, counts
     * as equal, and the next pair is compared.
     */
    static class OidMatch
        implements Comparator
    {
        public int compare(Object o1, Object o2)
        {
            String s1 = (String)o1;
            String s2 = (String)o2;
            int diff = 0;
            StringTokenizer t1 = new StringTokenizer(s1, ".");
            StringTokenizer t2 = new StringTokenizer(s2, ".");
            try
            {
                while (diff == 0)
                {
                    String s11 = t1.nextToken();
                    String s21 = t2.nextToken();
                    try
                    {
                        int i1 = Integer.parseInt(s11);
                        int i2 = Integer.parseInt(s21);
                        if (i1 < i2)
                            diff = -1;
                        else if (i1 > i2)
                            diff = 1;
                    }
                    catch (NumberFormatException ex)
                    {
                    }
                }
            }
            catch (java.util.NoSuchElementException ex)
            {
                // Reached when either tokenizer runs out. For "1.2" against "1.2.3", the third
                // read on the first throws while the second still holds "3", giving -1; equal OIDs
                // give 0.
                if (t1.hasMoreTokens())
                    diff = 1;
                else if (t2.hasMoreTokens())
                    diff = -1;
                else
                    diff = 0;
            }
            return diff;
        }
    }

    // s1 is maybe contained in s2.
    static class OidContains
        implements Comparator
    {
        public int compare(Object o1, Object o2)
        {
            String s1 = (String)o1;
            String s2 = (String)o2;
            int diff = 0;
            StringTokenizer t1 = new StringTokenizer(s1, ".");
            StringTokenizer t2 = new StringTokenizer(s2, ".");
            try
            {
                while (diff == 0)
                {
                    String s11 = t1.nextToken();
                    String s21 = t2.nextToken();
                    try
                    {
                        int i1 = Integer.parseInt(s11);
                        int i2 = Integer.parseInt(s21);
                        if (i1 < i2)
                            diff = -1;
                        else if (i1 > i2)
                            diff = 1;
                    }
                    catch (NumberFormatException ex)
                    {
                    }
                }
            }
            catch (java.util.NoSuchElementException ex)
            {
                return 0;
            }
            return diff;
        }
    }

}
