/*
 * Chooses the next parser state from the tag that starts a value. Scalar tags go to the terminal
 * state, which is told the type name so it can convert the text later. ListElem and MapElem create
 * an empty container, add it to the compiler and push it onto the previous elements so nested
 * values land inside it, then switch to list or map state. End tags need no work here.
 */
package commands.pda;

import commands.XmlCompiler;

import core.ListElem;
import core.MapElem;

import org.xml.sax.AttributeList;
import org.xml.sax.SAXException;

import util.DecoratedElement;

/**
 * State which processes a child's value.
 */
class ChildValueState extends NonTerminalState 
{
    public void handleStartElement( Object obj, String elementName, AttributeList attrs )
            throws SAXException
    {
        XmlCompiler             compiler        = (XmlCompiler)obj;
        PushDownAutomaton       currentState    = compiler.getPda();
        StateFactory            stateList       = StateFactory.getInstance();

        if ( "BooleanElem".equals( elementName )
          || "DoubleElem".equals( elementName )
          || "IntegerElem".equals( elementName )
          || "NullElem".equals( elementName )
          || "StringElem".equals( elementName ) )
        {
            // TerminalState reads this name at the closing tag to choose the element type.
            compiler.currentElementName = elementName;
            currentState.changeState( stateList.getState( StateCodes.TERMINAL_STATE ) );
        }
        else if ( "ListElem".equals( elementName ) )
        {
            ListElem le = new ListElem();
            compiler.addElement( le );
            // Stays on top until ListState sees </ListElem> and pops it.
            compiler.getPreviousElements().push( DecoratedElement.LIST_ELEM, le );
            currentState.changeState( stateList.getState( StateCodes.LIST_STATE ) );
        }
        else if ( "MapElem".equals( elementName ) )
        {
            MapElem me = new MapElem();
            compiler.addElement( me );
            compiler.getPreviousElements().push( DecoratedElement.MAP_ELEM, me );
            currentState.changeState( stateList.getState( StateCodes.MAP_STATE ) );
        }
        else
        {
            // Any other tag aborts the parse.
            throw new SAXException( "Unrecognized Element type: " + elementName );
        }
    }

    public void handleEndElement( Object obj, String elementName )
            throws SAXException
    {
    }
}
