/*
 * Returns the null element for any device and arguments, reading and changing neither.
 */
package device;

import core.Element;
import core.ListElem;
import core.NullElem;
import core.OperationElem;

public class SetDeviceSetting
	extends OperationElem
{
	public Element eval(Element device, ListElem args)
	{

		return NullElem.getInstance();
	}
}
