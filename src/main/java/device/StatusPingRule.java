/*
 * Pings entries of the global "_pingList" attribute's "list" map by calling "_statusPing" on each
 * entry's stored name. The constructor asks StatusPingInterval for a period and, when it is
 * positive, schedules this rule through Scheduler.schedule and saves the returned handle under
 * "_scheduledGlobalRules".
 */
package device;

import core.BooleanElem;
import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.NoSuchElementException;
import core.ObjectStore;
import core.ObjectStoreException;
import core.OperationElem;

/**
 * Pings deviceRefs to see if they are offline.
 */

public class StatusPingRule extends OperationElem
{
    /**
     * Pings every deviceRef in the list, or only the one named in arg.
     * Returns the ping result for a single ref, false otherwise.
     */
    public Element eval( Element subject, ListElem arg ) throws ObjectStoreException {
        Element pingList = ObjectStore.getAttribute( "_pingList" );
        Element pingMap = pingList.getChild( "list" );
        Element result = BooleanElem.FALSE;
        // "StatusPing" marks the ping-all case; no argument and an explicit "StatusPing" argument
        // both ping every entry and return false.
        String targetRef = "StatusPing";
        try {
            targetRef = arg.getChild( 0 ).stringValue();
        } catch( NoSuchElementException nse ) {
            // no target given; ping all
        }
        if( targetRef.equals( "StatusPing" ) ) {
            ElementIterator iter = pingMap.iterator();
            while( iter.hasNext() ) {
                Element ref = iter.next();
                pingDeviceRef( pingMap, ref );
            }
        } else {
            // A named ref that is absent from the map is not caught here and raises out to the
            // caller.
            Element ref = pingMap.getChild( targetRef );
            result = pingDeviceRef( pingMap, ref );
        }
        return result;
    }

    /**
     * Returns the "_statusPing" result. When that call throws NoSuchElementException, the map
     * entry keyed by the full name is removed and false is returned.
     */
    private Element pingDeviceRef( Element pingMap, Element deviceRef ) {
        String fullName = deviceRef.getChild( "name" ).stringValue();
        try {
            return ObjectStore.callMethod( fullName, "_statusPing", new ListElem() );
        } catch( NoSuchElementException nse ) {
            pingMap.removeChild( fullName );
            return BooleanElem.FALSE;
        }
    }

    public StatusPingRule() {
        int seconds = ObjectStore.callRule( "StatusPingInterval", new ListElem() ).intValue();
        // Zero or a negative interval leaves the rule unscheduled.
        if( seconds > 0 ) {
            ObjectStore.setAttribute( "_scheduledGlobalRules", "StatusPing", ObjectStore
                    .callRule( "Scheduler.schedule", new ListElem().add( "StatusPing" ).add(
                            seconds ) ) );
        }
    }
}
