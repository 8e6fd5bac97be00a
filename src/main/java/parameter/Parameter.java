/*
 * Dispatches on a command keyword in the first argument, matched case-insensitively, to
 * util.Parameter operations such as set, get, remove, enumerate, persist and refresh. Arguments
 * given at construction, when non-empty, replace the ones passed to eval. Most commands return
 * NullElem. get and getSet return a StringElem, enumerate returns a flat key/value list,
 * getAbsolutePath returns the file's absolute path and getAll returns util.Parameter.getAll's
 * result. An unrecognised keyword changes nothing and returns NullElem.
 */
package parameter;

import core.Element;
import core.ListElem;
import core.NullElem;
import core.ObjectStoreException;
import core.OperationElem;
import core.StringElem;

import java.io.File;
import java.util.AbstractSequentialList;
import java.util.Enumeration;
import java.util.LinkedList;

public class Parameter extends OperationElem
{
    private final ListElem _params;

    public Element eval(Element self, ListElem params)
    {
        // Constructor arguments take precedence, so a Parameter built with arguments ignores what
        // eval receives.
        if ((_params != null) && (_params.getNumChildren() > 0))
            { params = _params; }

        String key;
        Element result = NullElem.getInstance();
        StringElem strResult;

        key = params.getChild(0).stringValue();
        if ("refresh".equalsIgnoreCase(key))
        {
            util.Parameter.refresh();
        }
        else if ("persist".equalsIgnoreCase(key))
        {
            util.Parameter.persist();
        }
        else if ("set".equalsIgnoreCase(key))
        {
            String key1 = params.getChild(1).stringValue();
            String value1 = params.getChild(2).stringValue();
            util.Parameter.set(key1, value1);
        }
        else if ("get".equalsIgnoreCase(key))
        {
            String key1 = params.getChild(1).stringValue();
            String value1 = util.Parameter.get(key1);
            result = new StringElem(value1);
        }
        else if ("getSet".equalsIgnoreCase(key))
        {
            String key1 = params.getChild(1).stringValue();
            String value1 = params.getChild(2).stringValue();
            // Passes the key and the second argument to the two-argument util.Parameter.get and
            // returns its result.
            String value2 = util.Parameter.get(key1, value1);
            result = new StringElem(value2);
        }
        else if ("list".equalsIgnoreCase(key))
        {
            // Prints each entry to standard output; the cast requires enumerate to return a
            // LinkedList.
            LinkedList<String> keyList = (LinkedList<String>)util.Parameter.enumerate();
            for (String keyValuePair : keyList)
            {
                System.out.println(keyValuePair);
            }
            return result;
        }
        else if ("clear".equalsIgnoreCase(key))
        {
            util.Parameter.clear();
        }
        else if ("remove".equalsIgnoreCase(key))
        {
            String key1 = params.getChild(1).stringValue();
            util.Parameter.remove(key1);
        }
        else if ("enumerate".equalsIgnoreCase(key))
        {
            AbstractSequentialList<String> keyList = util.Parameter.enumerate();
            ListElem keyListElem = new ListElem();
            for (String keyValuePair : keyList)
            {
                // Splits at the first '=', so "a=b=c" gives key "a" and value "b=c".
                int keyValueSplitIndex = keyValuePair.indexOf("=");
                String newKey = keyValuePair.substring(0, keyValueSplitIndex);
                String newValue = keyValuePair.substring(keyValueSplitIndex + 1);
                // Keys and values are added alternately to one flat list rather than as pairs.
                keyListElem.add(new StringElem(newKey));
                keyListElem.add(new StringElem(newValue));
            }
            return keyListElem;
        }
        else if ("setMulti".equalsIgnoreCase(key))
        {
            Enumeration enumKeyValuePairs = params.getChildren();
            enumKeyValuePairs.nextElement(); // throw away "setMulti"
            // The arguments after the keyword are read two at a time as key and value, and each
            // must be a StringElem; e.g. setMulti a 1 b 2 sets a to 1 and b to 2.
            while (enumKeyValuePairs.hasMoreElements())
            {
                String newKey = ((StringElem)enumKeyValuePairs.nextElement()).stringValue();
                String newValue = ((StringElem)enumKeyValuePairs.nextElement()).stringValue();
                util.Parameter.set(newKey, newValue);
            }
        }
        else if ("getAbsolutePath".equalsIgnoreCase(key))
        {
            String filename = params.getChild(1).stringValue();
            // A nonexistent file raises ObjectStoreException; a relative name is resolved against
            // the working directory.
            if (!(new File(filename)).exists())
            {
                throw new ObjectStoreException("File not found. " + filename);
            }
            strResult = new StringElem((new File(filename)).getAbsolutePath());
            return strResult;
        }
        else if ("getAll".equalsIgnoreCase(key))
        {
            result = util.Parameter.getAll();
        }
        return result;
    }

    public Parameter()
    {
        // With no stored arguments, eval always uses the params it is given.
        _params = null;
    }

    public Parameter(ListElem params)
    {
        _params = params;
    }
}
