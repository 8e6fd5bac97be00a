/*
 * Returns the element's "_criteriaList" child, or null when reading it throws, for example when
 * the child is absent.
 */
package filter;

import core.Element;
import core.ListElem;
import core.OperationElem;

public class GetFilterCriteria extends OperationElem
{
	public Element eval( Element thisElem, ListElem params )
	{
		Element retval = null;
		try
		{
			retval = thisElem.getChild( "_criteriaList" );
		}
		catch (Exception e)
		{
		}
		return retval;
	}
}
