/*
 * Sets a named parameter through util.Parameter. The name is fixed at construction from the first
 * argument, and each eval takes the new value from its own first argument.
 */
package parameter;

import core.Element;
import core.ListElem;
import core.NoSuchElementException;
import core.NullElem;
import core.ObjectStoreException;
import core.OperationElem;

public class ChangeParameter extends OperationElem
{
    /**
     * Stays null if the constructor cannot read a first argument, because that failure is
     * swallowed.
     */
    private String _parameterName = null;

    public Element eval(Element self, ListElem params)
    {
        String parameterValue;
        try
        {
            parameterValue = params.getChild(0).stringValue();
        }
        catch (NoSuchElementException e)
        {
            // A missing value argument is reported as ObjectStoreException.
            throw new ObjectStoreException("Unable to determine the new value for the " + _parameterName + "parameter.");
        }
        
        util.Parameter.set(_parameterName, parameterValue);
        
        return NullElem.getInstance();
    }

    public ChangeParameter(ListElem params)
    {
        try
        {
            _parameterName = params.getChild(0).stringValue();
        }
        catch (Exception e)
        {
        }
    }
}
