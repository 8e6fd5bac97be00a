/*
 * Converts the text of a scalar value into a core element. Text events append to the compiler's
 * cdata buffer, and the closing tag turns the buffered text into an element of the type recorded
 * in currentElementName by the state that entered here. The element is added to the compiler, and
 * the state that entered terminal state is restored.
 */
package commands.pda;

import commands.XmlCompiler;

import core.BooleanElem;
import core.Element;
import core.IntegerElem;
import core.NullElem;
import core.NumberElem;
import core.StringElem;

import logging.Severity;
import logging.log;

import org.xml.sax.AttributeList;
import org.xml.sax.SAXException;

/**
 * State which processes most tags and cdata in the received XML.<br>
 * <p>
 */
final class TerminalState implements State 
{
    /**
     * Nothing to record at the start tag, since the type was already set by the state that entered
     * here.
     */
    public final void handleStartElement( Object obj, String elementName, AttributeList atts )
            throws SAXException 
    {
        // nothing to do
    }

    public void handleEndElement( Object obj, String elementName )
            throws SAXException 
    {
        XmlCompiler compiler = (XmlCompiler)obj;

        Element elem = null;
        String s = null;
        try
        {
            // NullElem takes the shared instance and does not read the text.
            if ( "NullElem".equals( compiler.currentElementName ) )
            {
                elem = NullElem.getInstance();
            }
            else
            {
                // The buffer is read and cleared so the next value starts empty.
                s = compiler.cdata.toString();
                compiler.cdata.setLength( 0 );

                if ( "BooleanElem".equals( compiler.currentElementName ) )
                {
                    elem = new BooleanElem( s );
                }
                else if ( "DoubleElem".equals( compiler.currentElementName ) )
                {
                    // For example "2.5" becomes a number element holding 2.5.
                    elem = new NumberElem( new Double( s ) );
                }
                else if ( "IntegerElem".equals( compiler.currentElementName ) )
                {
                    // Text such as "12x" throws NumberFormatException, which is rethrown below as
                    // a SAXException.
                    elem = new IntegerElem( new Integer( s ) );
                }
                else if ( "StringElem".equals( compiler.currentElementName ) )
                {
                    elem = new StringElem( s );
                }
                else if ( "Exception".equals( compiler.currentElementName ) )
                {
                    // The "!" prefix marks the string as an exception message, and a warning is
                    // logged.
                    elem = new StringElem( "!" + s );
                    log.write("commands.pda", 
                              Severity.WARNING, 
                              "Response contained an exception: " + s );
                }
                else
                {
                    // Any type not listed aborts the parse.
                    throw new SAXException( "Unknown type: " + compiler.currentElementName );
                }
            } 
        }
        catch ( NumberFormatException e )
        {
            // Names the expected type along with the parse error.
            throw new SAXException( "Invalid Number for " + compiler.currentElementName + ":" + e.getMessage() );
        }
        catch ( SAXException e )
        {
            throw e;
        }

        // Clears the type, stores the element, then returns to the state that entered terminal
        // state.
        compiler.currentElementName = null;
        compiler.addElement( elem );
        compiler.getPda().restoreState();
    }

    /** 
     * Reads an XML Text event and places it in the CDATA buffer.
     *
     *  @param cdata The CDATA stream
     */
    public final void handleCharacters( Object obj, String cdata )
        throws SAXException 
    {
        XmlCompiler compiler = (XmlCompiler)obj;
        // SAX can deliver one text run in several calls, so each piece is appended.
        compiler.cdata.append(cdata);
    }
}
