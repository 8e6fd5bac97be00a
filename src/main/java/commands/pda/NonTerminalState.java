package commands.pda;

import org.xml.sax.AttributeList;
import org.xml.sax.SAXException;

/**
 * Base class for all Response Push-down Automaton states that are
 * not <code>TerminalState</code>s.
 */
abstract class NonTerminalState implements State 
{
    abstract public void handleStartElement( Object obj, String elementName, AttributeList atts ) throws SAXException;

    abstract public void handleEndElement( Object obj, String elementName ) throws SAXException;

    /**
     * Only TerminalState collects text, so whitespace between structural tags never reaches the
     * cdata buffer.
     */
    public final void handleCharacters( Object obj, String cdata )
            throws SAXException 
    {
        // throw away whitespace cdata in between non-terminal elements
    }    
}
