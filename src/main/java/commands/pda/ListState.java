/*
 * Start tags use ChildValueState's handling, so each child is one value; only </ListElem> restores
 * the previous state and pops the list.
 */
package commands.pda;

import commands.XmlCompiler;

import org.xml.sax.SAXException;

/**
 * State which processes an <code>IList</code> in the 
 * received XML.<br>
 */
final class ListState extends ChildValueState 
{
	public void handleEndElement( Object obj, String elementName )
			throws SAXException 
	{
        XmlCompiler compiler = (XmlCompiler)obj;

        if ( "ListElem".equals( elementName ) )
        {
        	compiler.getPda().restoreState();
            compiler.getPreviousElements().pop();
        }
	}
}
