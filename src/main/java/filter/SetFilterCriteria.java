/*
 * Replaces the criteria list with the first parameter and removes "_processedCriteriaList"; any
 * exception is swallowed and the null element is returned.
 */
package filter;

import core.Element;
import core.ListElem;
import core.NullElem;
import core.OperationElem;

public class SetFilterCriteria extends OperationElem
{
	public Element eval( Element thisElem, ListElem params )
	{
		try
		{
			thisElem.setChild( "_criteriaList", params.getChild(0) );
			thisElem.removeChild( "_processedCriteriaList" );
		}
		catch (Exception e)
		{
		}
		return NullElem.getInstance();
	}
}
