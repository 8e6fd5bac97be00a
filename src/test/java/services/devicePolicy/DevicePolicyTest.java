/*
 * Checks that the device policy service saves, copies, renames, reads and removes policies through
 * Configure and reports each change as an event. configure builds the argument map of name,
 * optional saveAs and optional data. An observer on the change property records each event's
 * action and policy name in order.
 */
package services.devicePolicy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.rmi.server.UnicastRemoteObject;
import java.util.Vector;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import core.Element;
import core.ListElem;
import core.MapElem;
import core.StringElem;
import purple.CoreObserverImpl;
import purple.CoreSession;
import purple.TestServer;

/** The policies kept by the DevicePolicy service. */
@Timeout( 120 )
class DevicePolicyTest
{
    private static CoreSession session;

    @BeforeAll
    static void start() throws Exception
    {
        session = TestServer.start( Files.createTempDirectory( "policy" ).toFile() );
    }

    @AfterAll
    static void stop() throws Exception
    {
        TestServer.stop( session );
    }

    /**
     * saveAs and data are added only when given, so Get and Remove send just the name.
     */
    private static Element configure( String method, String name, String saveAs, Element data ) throws Exception
    {
        MapElem arguments = new MapElem();
        arguments.addChild( "name", new StringElem( name ) );
        if( saveAs != null )
            arguments.addChild( "saveAs", new StringElem( saveAs ) );
        if( data != null )
            arguments.addChild( "data", data );
        return session.callMethod( "devicePolicyService", "Configure", new ListElem().add( method ).add( arguments ) );
    }

    @Test
    void policiesAreSavedCopiedRenamedAndRemovedWithChangeEvents() throws Exception
    {
        final Vector events = new Vector();
        CoreObserverImpl observer = new CoreObserverImpl() {
            public void event( String objectId, String name, Element value ) {
                // Child 0 of the event value is the action, and child 2 holds the policy, whose
                // policyName is recorded.
                events.add( value.getChild( 0 ).stringValue() + " " + value.getChild( 2 ).getChild( "policyName" ).stringValue() );
            }
        };
        session.addObserver( "devicePolicyService", "change", observer );

        MapElem policy = new MapElem();
        policy.addChild( "policyType", new StringElem( "Printer" ) );
        policy.addChild( "policyDescription", new StringElem( "lab printers" ) );
        policy.addChild( "settings", new MapElem() ).addChild( "contact", new StringElem( "admin@lab" ) );
        // Set returns the new policy's id, and the later calls use that id rather than the name.
        String id = configure( "Set", "lab", null, policy ).stringValue();
        // Copy saves a new policy named lab 2 and returns its own id, which must differ from the
        // original's.
        String copy = configure( "Copy", id, "lab 2", null ).stringValue();
        configure( "Rename", copy, "lab copy", null );
        assertEquals( "admin@lab", configure( "Get", copy, null, null ).getChild( "settings" ).getChild( "contact" ).stringValue() );
        configure( "Remove", id, null, null );

        // Only the renamed copy remains once the original is removed.
        Element list = session.callMethod( "devicePolicyService", "Configure", new ListElem().add( "List" ) );
        assertEquals( 1, list.getNumChildren() );
        assertEquals( "lab copy", list.getChild( copy ).getChild( "policyName" ).stringValue() );
        assertFalse( id.equals( copy ) );
        UnicastRemoteObject.unexportObject( observer, true );
        // The Removed event carries the removed policy's name, lab.
        assertEquals( "[Saved lab, Copied lab 2, Renamed lab copy, Removed lab]", events.toString() );
    }
}
