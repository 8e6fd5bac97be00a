/*
 * Reads the device variable adapter.ipNumRestrictedServers and caches it as an IntegerElem child
 * under this property's name. Any failure while reading gives 0 instead of an error. It returns
 * the child as read back from the element.
 */
package device.lexPrintServer;

import core.Element;
import core.IntegerElem;
import core.LazyEvalElem;
import core.ListElem;
import core.ObjectStore;
import core.StringElem;

import util.ObjectModel;

public class QueryNumRestrictedServers extends LazyEvalElem
{
    
    private static String _VARIABLE="adapter.ipNumRestrictedServers";    
    public QueryNumRestrictedServers()
    {
        super();
    }
    
    public Element eval(Element element, ListElem parms)
    {

        Element device = ObjectModel.getDevice(element);    
        String name = getName();
        // Default result used when the variable cannot be read.
        int value = 0;   
        try
        {      
            ListElem list = new ListElem();
            list.add( new StringElem(_VARIABLE) );
            // Any exception, including a missing variable or a missing "value" child, is
            // swallowed, so value stays 0.
            value = ObjectStore.callMethod(device, "_getVariable", list).
                    getChild(_VARIABLE).getChild("value").intValue();
        }
        catch(Exception e)
        {
            
        }
        element.addChild( name, new IntegerElem(value) );
        // The element is read back by name, so the caller gets whatever the element holds for that
        // name after the add.
        element = element.getChild(name);                  
        return element;
    }
}
