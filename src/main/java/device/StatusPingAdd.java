/*
 * Reference-counts entries in the subject's "list" map. The first add of a name creates an entry
 * holding the name to ping, stores it, and calls the StatusPing rule once for that name; later
 * adds only raise "count", which is written back in every case.
 */
package device;

import core.Element;
import core.IntegerElem;
import core.ListElem;
import core.MapElem;
import core.NoSuchElementException;
import core.NullElem;
import core.ObjectStore;
import core.OperationElem;
import core.StringElem;

/**
 * Adds a reference to the status ping list, or increments its count if it
 * is already there.
 */

public class StatusPingAdd extends OperationElem
{
    public Element eval( Element subject, ListElem arg ) {
        String refName = arg.getChild( 0 ).stringValue();
        Element list = subject.getChild( "list" );
        int count = 1;
        Element newRef;
        try {
            newRef = list.getChild( refName );
            count = newRef.getChild( "count" ).intValue() + 1;
        } catch( NoSuchElementException nse ) {
            newRef = new MapElem();
            Element ref = ObjectStore.getObject( refName );
            // With a "_statusPingRefineryId" of 12, for example, the stored name becomes
            // "deviceRefinery.devices.12". This stored name, not the ref name, is the object
            // StatusPingRule calls "_statusPing" on.
            if( ref.hasChild( "_statusPingRefineryId" ) ) {
                newRef.addChild( "name", new StringElem( "deviceRefinery.devices." +
                        ref.getChild( "_statusPingRefineryId" ).stringValue() ) );
            } else {
                newRef.addChild( "name", new StringElem( refName ) );
            }
            list.addChild( refName, newRef );
            ObjectStore.callRule( "StatusPing", new ListElem().add( refName ) );
        }
        newRef.addChild( "count", new IntegerElem( count ) );
        return NullElem.getInstance();
    }
}
