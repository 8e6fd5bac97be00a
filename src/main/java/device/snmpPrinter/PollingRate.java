/*
 * Returns the result of the object store's PollingRate rule, called with no arguments.
 */
package device.snmpPrinter;

import core.Element;
import core.LazyEvalElem;
import core.ListElem;
import core.ObjectStore;

public class PollingRate extends LazyEvalElem
{
    public Element eval(Element instance, ListElem context)
    {
	return ObjectStore.callRule("PollingRate", new ListElem());
    }
}
