package device;

import core.Element;
import core.ListElem;
import core.NoSuchElementException;
import core.NullElem;
import core.OperationElem;

/**
 * Changes the name of a ref in the status ping list.
 */

public class StatusPingRename extends OperationElem
{
    /**
     * The first argument is the list key and the second is the new name. The key stays the same;
     * only "name", which is what gets pinged, changes.
     */
    public Element eval( Element subject, ListElem arg ) {
        try {
            subject.getChild( "list" ).getChild( arg.getChild( 0 ).stringValue() ).addChild(
                    "name", arg.getChild( 1 ) );
        } catch( NoSuchElementException nse ) {
            // not in the list; nothing to rename
        }
        return NullElem.getInstance();
    }
}
