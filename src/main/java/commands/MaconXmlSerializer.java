/*
 * Converts between object-store call descriptions and XML text. On the way out, a Hashtable of
 * call attributes becomes a method document: its methodName picks a Formatter routine that writes
 * a fixed header, a method tag and one arg tag per expected key, while Element values are written
 * recursively as typed tags such as MapElem and ListElem. On the way in, bytes are parsed by a SAX
 * parser whose XmlCompiler handler builds an Element tree. That tree is either stored under "data"
 * in the caller's context or spread into a new Hashtable keyed by the root's child names.
 */
package commands;

import core.BooleanElem;
import core.Element;
import core.ElementIterator;
import core.IntegerElem;
import core.ListElem;
import core.MapElem;
import core.NullElem;
import core.NumberElem;
import core.StringElem;
import core.TerminalElem;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import org.xml.sax.InputSource;
import org.xml.sax.Parser;
import org.xml.sax.SAXException;

import uk.co.wilson.xml.MinML;

import util.SearchAndReplace;

public class MaconXmlSerializer implements XmlSerializer {


    /**
     * Expects a Hashtable of call attributes; any failure, including a non-Hashtable argument or
     * an unknown methodName, is rethrown wrapped in a SAXException so callers deal with one
     * exception type.
     */
    public String serialize(Object objStoreData) throws SAXException {
        try {
            return Formatter.formatAttributes((Hashtable) objStoreData);
        } catch (Exception e) {
            throw new SAXException(e);
        }
    }




    /**
     * Produces only the typed element markup, without the XML header or method wrapper that
     * serialize adds.
     */
    public String serializeElement(Element objStoreElem) throws SAXException {
        return Formatter.serializeElement(objStoreElem);
    }




    /**
     * This function can be called to deserialize the xml codec.
     * 1) It is called with simple xml to create a new context from the children of the parsed Element.
     * 2) It is called with the return xml and a context containing the attributes of a method call. The data from the rsponse is put in the context.
     */
    public Object deserialize(byte[] xmlData, Object objStoreContext) throws SAXException {

        Object rc = null;

        // With a context, the response data is stored in it;
        // without one, a context is built from the data
        Hashtable context = null;
        // A non-null context selects the response path; null selects the path that builds a new
        // context from the parsed data.
        if (objStoreContext != null) {
            context = (Hashtable) objStoreContext;

            // We don't want to call the deserialize if the methodName is not a command we are going to serialize/deserialize
            // These commands simply create a context from the serialized data.
            if (isDeserializeable(context)) {
                context.put("data", deserialize(xmlData) );
            } else {
                // Calls that isDeserializeable excludes still get a "data" key, holding NullElem,
                // and their response bytes are never parsed.
                context.put("data", NullElem.getInstance() );
            }

            rc = context;

        } else {

            // Each child of the parsed root becomes one entry, so a root with children methodName
            // and objName yields a two-key Hashtable.
            context = rebuildContext(deserialize(xmlData));
            rc = context;

        }

        return rc;
    }






    /**
     * Parses in memory; the XmlCompiler is the SAX document handler and holds the finished tree
     * once parse returns.
     */
    public Element deserialize(byte[] xmlData) throws SAXException {
        try {
            Parser parser = new MinML();
            XmlCompiler compiler = new XmlCompiler();
            parser.setDocumentHandler(compiler);
            parser.parse(new InputSource(new BufferedInputStream(new ByteArrayInputStream(xmlData))));
            return compiler.getRootElement();
        } catch (IOException e) {
            throw new SAXException(e);
        } catch (SAXException e) {
            // SAXException is caught before the generic Exception so parser errors pass through
            // unchanged instead of being wrapped a second time.
            throw e;
        } catch (Exception e) {
            throw new SAXException(e);
        }
    }





    private Hashtable rebuildContext(Element xmlElement) {
        Enumeration names;
        Hashtable context = new Hashtable();
        for (names = xmlElement.getChildNames(); names.hasMoreElements(); ) {
            String name = (String) names.nextElement();
            context.put(name, xmlElement.getChild(name));
        }

        return context;
    }






    /**
     * Only addObserver, removeObserver and setAttribute return false; any other name, including a
     * missing methodName (null), returns true.
     */
    private boolean isDeserializeable(Hashtable context) {
        String methodName = (String) context.get("methodName");
        if ("addObserver".equals(methodName) ||
                "removeObserver".equals(methodName) ||
                "setAttribute".equals(methodName)) {
            return false;
        } else {
            return true;
        } // if
    }






    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////
//
//  Formatter
//
//
//
    private static class Formatter {

        private final static String HEADER = "<?xml version=\"1.0\"?>";
        /**
         * Templates whose $methodName, $argName and $argValue markers are filled by
         * SearchAndReplace; requestID is written as 1 in every request.
         */
        private final static String METHOD_TAG = "<method name=\"$methodName\" requestID=\"1\">";
        private final static String ARGUMENT = "<arg name=\"$argName\">$argValue</arg>";
        private final static String CLOSE_METHOD = "</method>";


        /**
         * Dispatches on methodName to a routine that appends that call's arguments in a fixed
         * order. For example getAttribute with objName printer and attribName status yields the
         * header, a method tag named getAttribute, an arg objName holding printer, an arg
         * attribName holding status, then the closing method tag.
         */
        public static String formatAttributes(Hashtable attributes) throws Exception {
            String methodName = (String) attributes.get("methodName");
            if ("callRule".equals(methodName)) {
                return formatCallRule(attributes);
            } else if ("callMethod".equals(methodName)) {
                return formatCallMethod(attributes);
            } else if ("getAttribute".equals(methodName)) {
                return formatGetAttribute(attributes);
            } else if ("setAttribute".equals(methodName)) {
                return formatSetAttribute(attributes);
            } else if ("addObserver".equals(methodName)) {
                return formatAddObserver(attributes);
            } else if ("removeObserver".equals(methodName)) {
                return formatRemoveObserver(attributes);
            } else {
                throw new Exception("Unrecognized methodName: " + methodName);
            }
        }




        /**
         * ruleName is written as escaped text and params as serialized element markup, in that
         * order.
         */
        private static String formatCallRule(Hashtable attributes) throws Exception {
            final String methodName = "callRule";

            StringBuffer buffer = new StringBuffer(HEADER);
            buffer.append(getMethod(methodName));
            buffer.append(getArgument(attributes, "ruleName"));
            buffer.append(getArgument(attributes, "params"));
            buffer.append(CLOSE_METHOD);
            return buffer.toString();
        }




        /**
         * objName and method are written as escaped text, params as element markup.
         */
        private static String formatCallMethod(Hashtable attributes) throws Exception {
            final String methodName = "callMethod";

            StringBuffer buffer = new StringBuffer(HEADER);
            buffer.append(getMethod(methodName));
            buffer.append(getArgument(attributes, "objName"));
            buffer.append(getArgument(attributes, "method"));
            buffer.append(getArgument(attributes, "params"));
            buffer.append(CLOSE_METHOD);
            return buffer.toString();
        }




        private static String formatGetAttribute(Hashtable attributes) throws Exception {
            final String methodName = "getAttribute";

            StringBuffer buffer = new StringBuffer(HEADER);
            buffer.append(getMethod(methodName));
            buffer.append(getArgument(attributes, "objName"));
            buffer.append(getArgument(attributes, "attribName"));
            buffer.append(CLOSE_METHOD);
            return buffer.toString();
        }




        /**
         * value is written as element markup; responses to setAttribute are not parsed by
         * deserialize.
         */
        private static String formatSetAttribute(Hashtable attributes) throws Exception {
            final String methodName = "setAttribute";

            StringBuffer buffer = new StringBuffer(HEADER);
            buffer.append(getMethod(methodName));
            buffer.append(getArgument(attributes, "objName"));
            buffer.append(getArgument(attributes, "attribName"));
            buffer.append(getArgument(attributes, "value"));
            buffer.append(CLOSE_METHOD);
            return buffer.toString();
        }




        /**
         * addObserver and removeObserver write the same three arguments, objName, event and
         * observer, all as escaped text.
         */
        private static String formatAddObserver(Hashtable attributes) throws Exception {
            final String methodName = "addObserver";

            StringBuffer buffer = new StringBuffer(HEADER);
            buffer.append(getMethod(methodName));
            buffer.append(getArgument(attributes, "objName"));
            buffer.append(getArgument(attributes, "event"));
            buffer.append(getArgument(attributes, "observer"));
            buffer.append(CLOSE_METHOD);
            return buffer.toString();
        }




        private static String formatRemoveObserver(Hashtable attributes) throws Exception {
            final String methodName = "removeObserver";

            StringBuffer buffer = new StringBuffer(HEADER);
            buffer.append(getMethod(methodName));
            buffer.append(getArgument(attributes, "objName"));
            buffer.append(getArgument(attributes, "event"));
            buffer.append(getArgument(attributes, "observer"));
            buffer.append(CLOSE_METHOD);
            return buffer.toString();
        }




        /**
         * Recursively maps each Element type to a tag named after it, except NumberElem, which is
         * written as DoubleElem. For example a MapElem whose child a holds the string x<y becomes
         * MapElem, then child name a, then StringElem x&lt;y. A TerminalElem of none of the five
         * handled types adds nothing; other non-terminal types raise SAXException.
         */
        public static String serializeElement(Element objStoreElem) throws SAXException {
            StringBuffer buffer = new StringBuffer();

            if ( objStoreElem instanceof TerminalElem ) {
                // The checks run in this order, so the first type that matches decides the tag.
                if (objStoreElem instanceof IntegerElem) {
                    buffer.append("<IntegerElem>" + objStoreElem.intValue() + "</IntegerElem>");
                } else if (objStoreElem instanceof StringElem) {
                    buffer.append("<StringElem>" + escapeXml(objStoreElem.stringValue()) + "</StringElem>");
                } else if (objStoreElem instanceof BooleanElem) {
                    buffer.append("<BooleanElem>" + objStoreElem.booleanValue() + "</BooleanElem>");
                } else if (objStoreElem instanceof NumberElem) {
                    buffer.append("<DoubleElem>" + objStoreElem.numberValue() + "</DoubleElem>");
                } else if (objStoreElem instanceof NullElem) {
                    buffer.append("<NullElem/>");
                }
            } else if ( objStoreElem instanceof MapElem ) {
                MapElem map = (MapElem) objStoreElem;
                buffer.append("<MapElem>");
                Enumeration keys = map.getChildNames();
                while ( keys.hasMoreElements() ) {
                    String key = (String) keys.nextElement();
                    // Keys are escaped because they land inside a quoted attribute value.
                    buffer.append("<child name=\"" + escapeXml(key) + "\">");
                    buffer.append(serializeElement(map.getChild(key)));
                    buffer.append("</child>");
                }
                buffer.append("</MapElem>");

            } else if ( objStoreElem instanceof ListElem ) {
                ListElem list = (ListElem) objStoreElem;
                buffer.append("<ListElem>");
                for ( ElementIterator iter = list.iterator(true); iter.hasNext(); ) {
                    buffer.append(serializeElement(iter.next()));
                }
                buffer.append("</ListElem>");

            } else {
                throw new SAXException("Unkown element type: " + objStoreElem.getClass().getName());
            }

            return buffer.toString();
        }




        private static String getMethod(String methodName) {
            return  SearchAndReplace.replace(METHOD_TAG, "$methodName", methodName);
        }




        /**
         * Null passes through as null. Each of the five XML special characters becomes its entity,
         * e.g. a&"b becomes a&amp;&quot;b, and every other character is copied.
         */
        private static String escapeXml(String value) {
            if (value == null) {
                return null;
            }
            StringBuffer out = new StringBuffer(value.length());
            for (int i = 0; i < value.length(); i++) {
                char c = value.charAt(i);
                switch (c) {
                    case '&': out.append("&amp;"); break;
                    case '<': out.append("&lt;"); break;
                    case '>': out.append("&gt;"); break;
                    case '"': out.append("&quot;"); break;
                    case '\'': out.append("&apos;"); break;
                    default: out.append(c);
                }
            }
            return out.toString();
        }






        /**
         * params and value carry data and are written as element markup: an Element directly, a
         * String wrapped in StringElem, an Integer in IntegerElem, and any other class raises an
         * exception. All other arguments are cast to String and escaped. The name is substituted
         * before the value, so the inserted value text is not searched for the $argName marker.
         */
        private static String getArgument(Hashtable attributes, String argName) throws Exception {
            String argument = SearchAndReplace.replace(ARGUMENT, "$argName", argName);

            if ("params".equals(argName) || "value".equals(argName)) {
                Object param = attributes.get(argName);
                String argValue = "";
                if (param instanceof Element) {
                    argValue = serializeElement((Element) attributes.get(argName));
                } else if (param instanceof String) {
                    argValue = serializeElement(new StringElem((String) param));
                } else if (param instanceof Integer) {
                    argValue = serializeElement(new IntegerElem(((Integer) param).intValue()));
                } else {
                    throw new Exception("Unable to serialize class type: " + param.getClass().getName());
                }
                argument = SearchAndReplace.replace(argument, "$argValue", argValue );
            } else {
                argument = SearchAndReplace.replace(argument, "$argValue", escapeXml((String) attributes.get(argName)));
            }

            return argument;
        }





        private static void validate(Hashtable attributes, String[] keys) throws Exception {
            for (int i = 0; i < keys.length; i++) {
                if (!attributes.containsKey(keys[i])) {
                    throw new Exception("Attributes does not contain required key: " + keys[i]);
                }
            }
        }


    } // Formatter
}
