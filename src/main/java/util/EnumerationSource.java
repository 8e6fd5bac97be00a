package util;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/** Enumeration Source
 */
public class EnumerationSource implements Source
{
    /* Public API */

    public EnumerationSource(Enumeration e) { _e = e; }

    /**
	Gets the next object from the Enumeration.
     
	@return The next Enumerated object returned from Enumeration.nextElement.  
	@exception NoSuchElementException.
     */
    public Object getNext() throws NoSuchElementException {
		// The end is signalled only by NoSuchElementException from nextElement; there is no
		// separate end test.
		return _e.nextElement();
    }
    
    /* Private data */
    private Enumeration _e;    
}
