/*
 * Treats whatever tag opens inside an exception as its message, which the terminal state stores as
 * a string, and its end tag restores the previous state.
 */
package commands.pda;

import commands.XmlCompiler;

import org.xml.sax.AttributeList;
import org.xml.sax.SAXException;

final class ExceptionState extends ChildValueState 
{
    public void handleStartElement( Object obj, String elementName, AttributeList attrs )
            throws SAXException 
    {
        XmlCompiler             compiler        = (XmlCompiler)obj;
        PushDownAutomaton       currentState    = compiler.getPda();
        StateFactory            stateList       = StateFactory.getInstance();

        // TerminalState turns this type into a string prefixed with "!" and logs a warning.
        compiler.currentElementName = "Exception";
        currentState.changeState( stateList.getState( StateCodes.TERMINAL_STATE ) );
    }

    public void handleEndElement( Object obj, String elementName )
            throws SAXException 
    {
        XmlCompiler compiler = (XmlCompiler)obj;
        compiler.getPda().restoreState();
    }
}
