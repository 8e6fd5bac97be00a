/*
 * Handles the children of a method element. The first attribute of each child is taken as its
 * name; a child named "data" is parsed as a full value, and any other child's text becomes a
 * string. The closing method tag ends the event.
 */
package commands.pda;

import commands.XmlCompiler;

import org.xml.sax.AttributeList;
import org.xml.sax.SAXException;

final class EventState extends NonTerminalState 
{
    public void handleStartElement( Object obj, String elementName, AttributeList attrs )
            throws SAXException 
    {
        XmlCompiler             compiler        = (XmlCompiler)obj;
        PushDownAutomaton       currentState    = compiler.getPda();
        StateFactory            stateList       = StateFactory.getInstance();

        // Uses the first attribute whatever it is called; with no attributes SAX AttributeList
        // returns null.
        String childName = attrs.getValue( 0 );
        compiler.setChildName( childName );
        
        // "data" is parsed like a response, so it may hold any value type, including lists and
        // maps.
        if ( "data".equals( childName ) )
        {
            currentState.changeState( stateList.getState( StateCodes.RESPONSE_STATE ) );
        }
        else
        {
            // the value of the event is a string
            compiler.currentElementName = "StringElem";
            currentState.changeState( stateList.getState( StateCodes.TERMINAL_STATE ) );
        }
    }

    public void handleEndElement( Object obj, String elementName )
            throws SAXException 
    {
        XmlCompiler compiler = (XmlCompiler)obj;

        // Leaves event state and pops the map pushed by InitialState for this method.
        if ( "method".equals( elementName ) )
        {
            compiler.getPda().restoreState();
            compiler.getPreviousElements().pop();
        }
    }
}
