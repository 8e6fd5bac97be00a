/*
 * Returns the second argument, the request element, exactly as it was passed in.
 */
package commands;

import core.Element;
import core.ListElem;
import core.OperationElem;

public class CommandsHandler extends OperationElem {
	public Element eval(Element e, ListElem args) {
		Element cmd = args.getChild(0);
		Element req = args.getChild(1);
 
		return req;
	}
}
