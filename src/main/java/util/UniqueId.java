package util;

import core.Element;
import core.ListElem;
import core.NoSuchElementException;
import core.ObjectStoreException;
import core.OperationElem;
import core.StringElem;

/**
 * UNIQUEID<P>
 *
 * Call with <b>uniqueId</b>(pre, post) where:<p>
 *
 * <li>pre = a prefix string to prepend to the generated id
 * <li>post = a postfix string to append to the generated id
 * <p>
 * Returns a String. Without arguments, the prefix and postfix given
 * to the constructor are used.
 */

public class UniqueId extends OperationElem 
{
    /**
     * Static, so ids are shared by all instances and restart from this value on every JVM start;
     * the first id is 1235.
     */
    private static long _id = 1234;
    private String _prefix = "";
    private String _postfix = "";
    
    public Element eval(Element source, ListElem args) throws ObjectStoreException
    {
        String pre = _prefix;
        String post = _postfix;

        try
        {
            pre = args.getChild(0).stringValue();
            // With just one argument, the prefix is replaced and the postfix keeps its default.
            post = args.getChild(1).stringValue();
        }
        catch (Exception e) {}

        // Example: prefix "a", id 1235, postfix "b" gives "a1235b".
        return new StringElem(pre + getNextId() + post);
    }
    
    /**
     * Synchronized on the class, so concurrent callers never get the same id.
     */
    public static final synchronized long getNextId()
    {
        return _id += 1;
    }
    
    public static final synchronized long getCurrentId()
    {
        return _id;
    }
    
    public UniqueId(ListElem args)
    {
        try
        {
            // Only NoSuchElementException is caught here; any other failure in reading the
            // arguments escapes the constructor.
            _prefix = args.getChild(0).stringValue();
            _postfix = args.getChild(1).stringValue();
        }
        catch (NoSuchElementException e){}
    }
}
