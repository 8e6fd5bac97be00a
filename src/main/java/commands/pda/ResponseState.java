package commands.pda;

import commands.XmlCompiler;

import org.xml.sax.SAXException;

/**
 * State which processes a CORE response XML string.<br>
 * <p>
 */
final class ResponseState extends ChildValueState 
{
    /**
     * Any end tag returns to the state that entered this one, e.g. a map entry or the <response>
     * element.
     */
    public void handleEndElement( Object obj, String elementName ) throws SAXException 
    {
        XmlCompiler compiler = (XmlCompiler)obj;
        compiler.getPda().restoreState();
    }
}
