/*
 * Lazily evaluated element that returns an object store attribute's string value with an optional
 * suffix; both the attribute path and the suffix come from the constructor arguments.
 */
package parameter;

import core.Element;
import core.LazyEvalElem;
import core.ListElem;
import core.NoSuchElementException;
import core.ObjectStore;
import core.StringElem;

public class GetAttribute extends LazyEvalElem
{
    private final String _attribute;
    /**
     * Empty unless a second argument is given; e.g. attribute value "a" with suffix "/" yields
     * "a/".
     */
    private String _append = "";

    public Element eval(Element self, ListElem params)
    {
        String attributeValue = ObjectStore.getAttribute(_attribute).stringValue() + _append;
        return new StringElem(attributeValue);
    }

    public GetAttribute(ListElem params)
    {
        _attribute = params.getChild(0).stringValue();
        try
        {
            _append = params.getChild(1).stringValue();
        }
        catch (NoSuchElementException nsee)
        {
        }
    }
}
