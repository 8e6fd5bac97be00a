/*
 * Reads the root tag of a document and picks the first state. Response and exception roots switch
 * directly to their states. A method root also creates a map, adds it to the compiler and pushes
 * it as the current container, so the event's fields are gathered into it.
 */
package commands.pda;

import commands.XmlCompiler;

import core.MapElem;

import org.xml.sax.AttributeList;
import org.xml.sax.SAXException;

import util.DecoratedElement;

/**
 * State which processes the base level tags.
 */
final class InitialState extends NonTerminalState 
{
    public void handleStartElement( Object obj, String elementName, AttributeList attrs )
            throws SAXException 
    {
        XmlCompiler             compiler        = (XmlCompiler)obj;
        PushDownAutomaton       currentState    = compiler.getPda();
        StateFactory            stateList       = StateFactory.getInstance();

        // Top-level values are named "Root".
        compiler.setChildName( "Root" );
        if ( "response".equals( elementName ) )
        {
            currentState.changeState( stateList.getState( StateCodes.RESPONSE_STATE ) );
        }
        else if ( "exception".equals( elementName ) )
        {
            currentState.changeState( stateList.getState( StateCodes.EXCEPTION_STATE ) );
        }
        else if ( "method".equals( elementName ) )
        {
            // The state changes before the map is pushed; EventState pops both when </method>
            // closes.
            currentState.changeState( stateList.getState( StateCodes.EVENT_STATE ) );
            MapElem    me = new MapElem();
            compiler.addElement( me );
            compiler.getPreviousElements().push( DecoratedElement.MAP_ELEM, me );
        }
        else
        {
            // Any other root tag aborts the parse.
            throw new SAXException( "Documents must begin with <response>, <exception>, or <method> tags" );
        }
    }

    public void handleEndElement( Object obj, String elementName )
            throws SAXException 
    {
    }
}
