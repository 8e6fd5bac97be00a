package device;

import core.Element;
import core.IntegerElem;
import core.ListElem;
import core.NoSuchElementException;
import core.NullElem;
import core.ObjectStore;
import core.OperationElem;

import util.ObjectModel;

/**
 * Decrements the count of a reference in the status ping list and removes
 * it when the count reaches zero.
 */

public class StatusPingRemove extends OperationElem
{
    /**
     * @param arg the name of the reference to remove.
     */
    public Element eval( Element subject, ListElem arg ) {
        String refName = arg.getChild( 0 ).stringValue();
        Element list = subject.getChild( "list" );
        int count = 1;
        Element ref;
        try {
            ref = list.getChild( refName );
            // When the count reaches zero, the entry and its cached children are dropped.
            // Otherwise the lower count is stored.
            count = ref.getChild( "count" ).intValue() - 1;
            if( count == 0 ) {
                list.removeChild( refName );
                ObjectModel.deleteCache( ObjectStore.getObject( refName ), "_childrenToDelete2" );
            } else {
                ref.addChild( "count", new IntegerElem( count ) );
            }
        } catch( NoSuchElementException nse ) {
            // not in the list; nothing to remove
        }
        return NullElem.getInstance();
    }
}
