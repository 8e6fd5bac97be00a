package core;

import logging.Severity;
import logging.log;

/**
 * The observer methods that every object of the store has:
 * <pre>
 *   addObserver        (event, observer [, extra...])
 *   removeObserver     (event, observer)
 *   notifyObservers    (event, data)
 *   removeAllObservers ()
 * </pre>
 * An observer is the object id of a method ("folders.x._observe"), which
 * notifyObservers calls with (publisher, event, data, extra...), or a
 * client's purple.CoreObserver in an ObjectElem (see AddObserver).
 * The observers are kept in the object's member _eventObservers.
 * When an event gets its first observer the object's member
 * _firstObserverAdded is called with (event), if it has one; when the
 * event loses its last, _lastObserverRemoved.
 */
public class Observers extends OperationElem
{
    static final String TABLE = "_eventObservers";

    private String _command;


    public Observers( ListElem args )
    {
        // The command is fixed at construction, so there is one instance per observer method name.
        _command = args.getChild( 0 ).stringValue();
    }

    public Element eval( Element self, ListElem params )
    {
        if( _command.equals( "addObserver" ) )
        {
            add( self, params );
        }
        else if( _command.equals( "removeObserver" ) )
        {
            // The key is computed as in add, so the same ObjectElem observer finds its entry.
            remove( self, params.getChild( 0 ).stringValue(), key( params.getChild( 1 ) ) );
        }
        else if( _command.equals( "notifyObservers" ) )
        {
            notify( self, params.getChild( 0 ).stringValue(), params.getChild( 1 ) );
        }
        else if( _command.equals( "removeAllObservers" ) )
        {
            if( self.hasChild( TABLE ) )
            {
                // Removal goes through remove(), so each event that loses its last observer still
                // triggers _lastObserverRemoved.
                for( ElementIterator events = self.getChild( TABLE ).iterator(); events.hasNext(); )
                {
                    String event = events.nextName();
                    for( ElementIterator i = events.next().iterator(); i.hasNext(); i.next() )
                        remove( self, event, i.nextName() );
                }
            }
        }
        else
        {
            throw new NotSupportedException( _command + " is not supported by Observers." );
        }
        return NullElem.getInstance();
    }

    /**
     * Whether an object has observers.
     */
    static boolean isObserved( Element object )
    {
        try {
            // Any store error while looking counts as not observed.
            return object.hasChild( TABLE ) && object.getChild( TABLE ).getNumChildren() > 0;
        } catch( ObjectStoreException e ) {
            return false;
        }
    }

    private static String key( Element observer )
    {
        // An ObjectElem observer is keyed by "@" plus the hash of the wrapped object; any other
        // observer is keyed by its string. Adding the same key again replaces its entry and its
        // extras.
        return observer instanceof ObjectElem ? "@" + observer.objectValue().hashCode() : observer.stringValue();
    }

    private static void add( Element self, ListElem params )
    {
        String event = params.getChild( 0 ).stringValue();

        // The entry holds the observer at index 0, followed by the extras, taken from params after
        // the event.
        Element entry = new ListElem();
        for( int i = 1; i < params.getNumChildren(); i++ )
            entry.addChild( i - 1, params.getChild( i ) );

        boolean first;
        // Locking self makes creating the table and the first-observer check one step. The hook is
        // called after the lock is released.
        synchronized( self )
        {
            if( !self.hasChild( TABLE ) )
                self.addChild( TABLE, new MapElem() );
            Element table = self.getChild( TABLE );
            if( !table.hasChild( event ) )
                table.addChild( event, new MapElem() );
            Element observers = table.getChild( event );

            // This is checked before adding, so replacing an existing key never counts as the
            // first observer.
            first = observers.getNumChildren() == 0;
            observers.addChild( key( params.getChild( 1 ) ), entry );
        }

        if( first && self.hasChild( "_firstObserverAdded" ) )
            ObjectStore.callMethod( self, "_firstObserverAdded", new ListElem().add( event ) );
    }

    private static void remove( Element self, String event, String key )
    {
        boolean last;
        synchronized( self )
        {
            Element observers;
            try {
                // A missing table or event means there is nothing to remove, so it returns without
                // calling any hook.
                observers = self.getChild( TABLE ).getChild( event );
                observers.removeChild( key );
            } catch( NoSuchElementException e ) {
                return;     // not an observer
            }
            last = observers.getNumChildren() == 0;
            // The empty event map is dropped, so the next add for this event counts as the first
            // again.
            if( last )
                self.getChild( TABLE ).removeChild( event );
        }

        if( last && self.hasChild( "_lastObserverRemoved" ) )
            ObjectStore.callMethod( self, "_lastObserverRemoved", new ListElem().add( event ) );
    }

    private static void notify( Element self, String event, Element data )
    {
        Element observers;
        try {
            observers = self.getChild( TABLE ).getChild( event );
        } catch( NoSuchElementException e ) {
            return;     // no observer
        }

        for( ElementIterator i = observers.iterator(); i.hasNext(); )
        {
            String key = i.nextName();
            Element entry = i.next();
            Element observer = entry.getChild( 0 );
            try
            {
                if( observer instanceof ObjectElem )
                {
                    AddObserver.deliver( observer.objectValue(), self, event, data );
                }
                else if( isMethod( observer.stringValue() ) )
                {
                    // A method observer gets (publisher, event, data), followed by the extras
                    // stored at add time.
                    ListElem args = new ListElem().add( self ).add( event ).add( data );
                    for( int n = 1; n < entry.getNumChildren(); n++ )
                        args.add( entry.getChild( n ) );
                    ObjectStore.callMethod( observer.stringValue(), args );
                }
                // else a name that is no method: a requester's hold on the event (requestOffline's
                // introducer, e.g. ""), not called and kept until the requester removes it
            }
            catch( java.rmi.RemoteException e )
            {
                // A client observer that throws RemoteException is dropped. Any other failure is
                // logged and the observer kept, and the remaining observers are still notified.
                log.write( "core.observer", Severity.WARNING, "Observer " + key + " of " + event + " is gone", e );
                remove( self, event, key );
            }
            catch( Exception e )
            {
                log.dump( "core.observer", Severity.ERROR, "Observer " + key + " of " + event + " failed", e );
            }
        }
    }

    // Whether a method path ("objectId.method") names a member of an object.
    private static boolean isMethod( String path )
    {
        // For example, "a.b.m" looks for member m of object "a.b", and "m" looks for it in
        // globals. A failed lookup gives false, so the observer is not called.
        int dot = path.lastIndexOf( '.' );
        try {
            return ObjectStore.getObject( dot < 0 ? "" : path.substring( 0, dot ) ).hasChild( path.substring( dot + 1 ) );
        } catch( ObjectStoreException e ) {
            return false;
        }
    }
}
