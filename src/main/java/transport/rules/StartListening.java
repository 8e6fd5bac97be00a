/*
 * Reads a container and a variable name from the parse list's first two children, registers them
 * with AlertMapper, and evaluates to the null element.
 */
package transport.rules;

import core.Element;
import core.ListElem;
import core.NullElem;
import core.OperationElem;

public class StartListening extends OperationElem {

    public Element eval(Element object,ListElem parse) {

	Element container = parse.getChild(0);
	String varName = parse.getChild(1).stringValue();

	AlertMapper.getInstance().addListener(container, varName);
	return NullElem.getInstance();	
    }
}
