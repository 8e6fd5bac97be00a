/*
 * Sets up a filter element by fixing its "_elementRoot" path and storing the first parameter as
 * its criteria list, then returns the null element.
 */
package filter;

import core.Element;
import core.ListElem;
import core.NullElem;
import core.OperationElem;
import core.StringElem;

public class InstantiateFilter extends OperationElem
{
	public Element eval( Element thisElem, ListElem params )
	{
		thisElem.addChild( "_elementRoot", new StringElem("globals.deviceFactory.devices") );
		thisElem.addChild( "_criteriaList", params.getChild(0) );
		return NullElem.getInstance();
	}
}
