package services.devicePolicy;

import core.Element;
import core.ListElem;
import core.NullElem;
import core.ObjectStoreException;
import core.OperationElem;

public class Conformance extends OperationElem
{
    public Element eval(
        Element context,
        ListElem parameters
        ) throws ObjectStoreException
    {
        return NullElem.getInstance();
    }

}
