/*
 * An operation that evaluates to the shared null element and does nothing else.
 */
package transport.rules;

import core.Element;
import core.ListElem;
import core.NullElem;
import core.OperationElem;

public class StartPolling extends OperationElem {  // NYI 

	public Element eval(Element object,ListElem parse) {
		return NullElem.getInstance();	
	}

}
