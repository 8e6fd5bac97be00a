package core;

import java.rmi.RemoteException;
import java.util.Hashtable;
import java.util.Vector;

import purple.CoreObserver;

/**
 * A rule that adds a client's observer to an object on behalf of the
 * session of the current Task (its attribute "session"), and keeps it with
 * the session so that the session's observers are removed with it.
 * params : (objectId, event, purple.CoreObserver in an ObjectElem)
 */
public class AddObserver extends OperationElem
{
    // session -> Vector of { objectId, event, observer }
    private static Hashtable _sessions = new Hashtable();


    /**
     * params must hold at least the object name, the event and the wrapped observer, in that
     * order.
     */
    public Element eval( Element parent, ListElem params )
    {
        String nodeName = params.getChild( 0 ).stringValue();
        String event = params.getChild( 1 ).stringValue();
        Element observer = params.getChild( 2 );

        // The observer is registered before the session records it, so a failing addObserver
        // leaves no entry to undo.
        ObjectStore.callMethod( ObjectStore.getObject( nodeName ), "addObserver",
                                new ListElem().add( event ).add( observer ) );

        // Without a session attribute the observer is still added, but it is not tracked and
        // removeSession never removes it.
        Object session = Task.getCurrentTask().getAttribute( "session" );
        if( session != null )
        {
            // The get-then-put must be atomic across tasks, or two calls could each create a
            // Vector and one list would be lost.
            synchronized( _sessions )
            {
                Vector entries = (Vector)_sessions.get( session );
                if( entries == null )
                    _sessions.put( session, entries = new Vector() );
                // The unwrapped observer is stored. Later matching uses equals on it, and removal
                // wraps it again.
                entries.addElement( new Object[] { nodeName, event, observer.objectValue() } );
            }
        }
        return NullElem.getInstance();
    }

    /**
     * Removes all the observers of a session.
     */
    static void removeSession( Object session )
    {
        Vector entries;
        synchronized( _sessions )
        {
            // The list is taken out under the lock, and the store calls below run outside it so
            // they never hold _sessions.
            entries = (Vector)_sessions.remove( session );
        }
        for( int i = 0; entries != null && i < entries.size(); i++ )
        {
            Object[] entry = (Object[])entries.elementAt( i );
            try {
                // A failure for one object is caught so the remaining observers are still removed.
                removeObserver( (String)entry[0], (String)entry[1], entry[2] );
            } catch( ObjectStoreException e ) {
                // the object is gone
            }
        }
    }

    /**
     * Removes one observer of a session from an object.
     */
    static void removeSessionEntry( Object session, String nodeName, String event, Object observer )
    {
        synchronized( _sessions )
        {
            Vector entries = (Vector)_sessions.get( session );
            for( int i = 0; entries != null && i < entries.size(); i++ )
            {
                Object[] entry = (Object[])entries.elementAt( i );
                // i-- rechecks the element shifted into slot i, so every duplicate matching entry
                // goes.
                if( entry[0].equals( nodeName ) && entry[1].equals( event ) && entry[2].equals( observer ) )
                    entries.removeElementAt( i-- );
            }
        }
        // This runs even when the session had no matching entry. Unlike in removeSession, an
        // ObjectStoreException propagates.
        removeObserver( nodeName, event, observer );
    }

    private static void removeObserver( String nodeName, String event, Object observer )
    {
        ObjectStore.callMethod( ObjectStore.getObject( nodeName ), "removeObserver",
                                new ListElem().add( event ).add( new ObjectElem( observer ) ) );
    }

    /**
     * Tells a client's observer of an event of publisher.
     */
    static void deliver( Object observer, Element publisher, String event, Element data ) throws RemoteException
    {
        ((CoreObserver)observer).event( ObjectStore.getName( publisher ), event, data.externalize( null ) );
    }
}
