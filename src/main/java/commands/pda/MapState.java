/*
 * Handles the entries of a map. Each child start tag supplies the entry name from its first
 * attribute and switches to response state to read the value; the end of that child, handled by
 * ResponseState, returns here.
 */
package commands.pda;

import commands.XmlCompiler;

import org.xml.sax.AttributeList;
import org.xml.sax.SAXException;

/**
 * State which processes an <code>IMap</code> in the 
 * received XML.<br>
 */
final class MapState extends NonTerminalState 
{
    public void handleStartElement( Object obj, String elementName, AttributeList attrs )
            throws SAXException
    {
        XmlCompiler             compiler        = (XmlCompiler)obj;
        PushDownAutomaton       currentState    = compiler.getPda();
        StateFactory            stateList       = StateFactory.getInstance();

        // The name is set before the value is parsed, so the value is stored under it.
        String childName = attrs.getValue( 0 );
        compiler.setChildName( childName );
        
        currentState.changeState( stateList.getState( StateCodes.RESPONSE_STATE ) );
    }

    public void handleEndElement( Object obj, String elementName ) throws SAXException
    {
        XmlCompiler compiler = (XmlCompiler)obj;

        // Closing the map restores the previous state and pops the map pushed by ChildValueState.
        if ( "MapElem".equals( elementName ) )
        {
            compiler.getPda().restoreState();
            compiler.getPreviousElements().pop();
        }
    }
}
