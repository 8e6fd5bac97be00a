/*
 * Evaluates to the instance it is called on, unchanged, and ignores the context list.
 */
package device.snmpPrinter;

import core.Element;
import core.ListElem;
import core.ObjectStoreException;
import core.OperationElem;

public class PrintServerWeAreTalkingThrough extends OperationElem
{
    public Element eval(Element instance, ListElem context) throws ObjectStoreException
    {
	return instance;
    }
}
