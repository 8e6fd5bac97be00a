/*
 * Builds an element tree from SAX events. Each start, character and end event is passed to the
 * current state of a push-down automaton, along with this compiler. Those states work on the
 * compiler through its accessors, addElement, the child name and the stack of previous elements.
 * The constructor seeds that stack with a root map, so compiled elements are attached under it,
 * and getRootElement returns the map's "Root" child.
 */
package commands;

import commands.pda.PushDownAutomaton;

import core.Element;
import core.ListElem;
import core.MapElem;

import java.util.EmptyStackException;

import org.xml.sax.AttributeList;
import org.xml.sax.DocumentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

import util.DecoratedElement;
import util.ElementStack;

public class XmlCompiler implements DocumentHandler
{
    public StringBuffer cdata = new StringBuffer();
	
	public String currentElementName;
	public String _childName;
	private Element _currentCoreElement;
	private Element _rootElement;
	private ElementStack _previousElements;
	/**
	 * Taken from getInstance rather than created per compiler, so the automaton's current state is
	 * not reset by building a new compiler.
	 */
	private final PushDownAutomaton _pda = PushDownAutomaton.getInstance();

	public Element getRootElement()
	{
		// Only meaningful once parsing has added a child named Root to the seed map.
		return _rootElement.getChild("Root");
	}
	
	// DocumentHandler interface

	public void setDocumentLocator(Locator locator)
	{
	}

	public void startDocument()
		throws SAXException
	{
	}

	public void endDocument()
		throws SAXException
	{
	}

	public void startElement(String name, AttributeList attributeList)
		throws SAXException
	{
		_pda.getCurrentState().handleStartElement(this, name, attributeList);
	}

	public void characters(char[] ch, int start, int length)
		throws SAXException
	{
		// SAX may split one text run across several characters calls, so the state can receive it
		// in pieces.
		_pda.getCurrentState().handleCharacters(this, new String(ch, start, length));
	}

	public void processingInstruction(String target, String data)
		throws SAXException
	{
	}

	public void ignorableWhitespace(char[] ch, int start, int length)
		throws SAXException
	{
	}

	public void endElement(String name) throws SAXException {
		_pda.getCurrentState().handleEndElement(this, name);
	}

	// Getters and Setters
	
	public PushDownAutomaton getPda() 
	{
		return _pda;
	}
	
	public ElementStack getPreviousElements() 
	{
		return _previousElements;
	}
	
	public Element getCurrentCoreElement() 
	{
		return _currentCoreElement;
	}
	
	public void setCurrentCoreElement(Element currentCoreElement)
	{
		_currentCoreElement = currentCoreElement;
	}

	public void setChildName(String name)
	{
		_childName = name;
	}
	
	/**
	 * Attaches element to the top of the previous-elements stack: it is appended if that entry is
	 * a list, and otherwise stored under the current _childName, so setChildName must come first
	 * for map parents.
	 */
	public void addElement(Element element)
	{
		DecoratedElement previousElement = null;
		
		try
		{
			// peek only reads the parent; this method never pushes or pops the stack.
			previousElement = 
				(DecoratedElement)_previousElements.peek();
		}
		catch (EmptyStackException ese)
		{
			// No previous element to add this one to.
			
			return;
		}
		
		// If the previous element is a list element, we know
		// that we can add this as one of its children.
		if (previousElement.type == DecoratedElement.LIST_ELEM)
		{
			((ListElem)previousElement.value).add(element);
		}
		else
		{
			// Otherwise add it as a child named _childName.
			previousElement.value.addChild(_childName, element);
		}		
	}
	
	public XmlCompiler()
	{
		_rootElement = new MapElem();
		_previousElements = new ElementStack();
		// The root is pushed as a MAP_ELEM, so the first element added goes into it by _childName
		// rather than as a list entry.
		_previousElements.push(DecoratedElement.MAP_ELEM, _rootElement);
	}
}
