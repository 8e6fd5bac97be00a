/*
 * Takes the container from the parse list's first child, asks AlertMapper to remove its listener,
 * and evaluates to the null element.
 */
package transport.rules;

import core.Element;
import core.ListElem;
import core.NullElem;
import core.OperationElem;

public class StopListening extends OperationElem {

    public Element eval(Element object,ListElem parse) {
	//invokes the removeListener method of AlertMapper

	Element container = parse.getChild(0);

	AlertMapper.getInstance().removeListener(container); 
	return NullElem.getInstance();	
    }
}
