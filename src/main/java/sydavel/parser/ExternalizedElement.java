/*
 * Wraps a core Element together with the name it was reached by, and exposes it through the remote
 * element interface. A client walks the element tree one level per getChildren call, and each
 * child comes back in a new wrapper.
 */
package sydavel.parser;

import core.Element;
import core.MetaElement;
import core.NonterminalElem;
import core.TerminalElem;
import core.WrapperElem;

import sydavel.rmi.RMIExternalizedElement;
import sydavel.rmi.RMIExternalizedElementImpl;

import java.rmi.RemoteException;
import java.util.Enumeration;
import java.util.Vector;

public class ExternalizedElement extends RMIExternalizedElementImpl {

	private String _elementName;
	private Element _element;

	/**
	 * Only wrapper and nonterminal elements are treated as having children; every other element,
	 * and null, is a leaf.
	 */
	public boolean isLeaf() throws RemoteException {
		return !((_element instanceof WrapperElem) || (_element instanceof NonterminalElem));
	}
	
	public boolean isMetaElement() throws RemoteException {
		return (_element instanceof MetaElement);
	}

	public String getElementName() throws RemoteException {
		return _elementName;
	}

	public String getRepresentation() throws RemoteException {
		return _element.getRepresentation();
	}

	public RMIExternalizedElement[] getChildren() throws RemoteException {
		Vector children = new Vector();
		// A wrapper is unwrapped one level before its children are read; a terminal or null inner
		// element gives an empty array.
		Element element = (_element instanceof WrapperElem) ? ((WrapperElem)_element).getElement() : _element;
		if (element instanceof TerminalElem || element == null) {
			return new RMIExternalizedElement[0];
		}
		else {
			Enumeration childNames = element.getChildNames();
			while (childNames.hasMoreElements()) {
				String childName = (String) childNames.nextElement();
				Element childEl = element.getChildForGUI(childName);
				children.addElement(new ExternalizedElement(childName, childEl));
			}
			RMIExternalizedElement[] childArr = new RMIExternalizedElement[children.size()];
			children.copyInto(childArr);
			return childArr;
		}
	}

	public ExternalizedElement(String elementName, Element element) throws RemoteException {
		super();
		_elementName = elementName;
		_element = element;
	}
}
