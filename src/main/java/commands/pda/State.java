package commands.pda;

import org.xml.sax.AttributeList;
import org.xml.sax.SAXException;

/**
 * Interface which implements all Response Push-down Automaton states.<br>
 * <p>
 * These 'States' are used internally to compile arbitrarily nested response
 * XML strings back into a structure of CORE <code>Element</code>s.
 * <p>
 */
public interface State extends StateCodes
{
    /**
     * Handles the receipt of an XML Start Element tag, such as 
     * <code>&lt;response></code>.
     * 
     * @param obj the XmlCompiler that contains the PDA.
     * @param elementName the name of the current xml element.
     * @param atts the collection of attributes for this xml element.
     * @exception SAXException if there is a parsing error.
     */
    public abstract void handleStartElement( Object obj, String elementName, AttributeList atts ) throws SAXException;    

    /**
     * Handles the receipt of an XML End Element tag, such as 
     * <code>&lt;/response></code>.
     * 
     * @param obj the XmlCompiler that contains the PDA.
     * @param elementName the name of the current xml element.
     * @exception SAXException if there is a parsing error.
     */
    public abstract void handleEndElement( Object obj, String elementName ) throws SAXException;
    
    /**
     * Handles the receipt of XML cdata, typically CORE <code>Element</code> values
     * embedded in the XML tags.
     * 
     * @param obj the XmlCompiler that contains the PDA.
     * @param cdata The cdata as a String.
     * 
     * @exception SAXException if there is a parsing error.
     */
    public abstract void handleCharacters( Object obj, String cdata ) throws SAXException; 
}
