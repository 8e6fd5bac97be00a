/*
 * A server-side session: the constructor takes a unique id under a class lock, creates the
 * session's object in the store and adds the session to a static list of open sessions. Every
 * operation becomes a core Task through run(), tagged with the session and its id, and the caller
 * blocks until the result is ready. Object paths join an object id and a member name with a dot;
 * an empty object id means a top-level name. releaseSession tears down one session, while
 * releaseAll force-unexports whatever sessions are still listed.
 */
package purple;

import core.Element;
import core.ListElem;
import core.MapElem;
import core.ObjectElem;
import core.ObjectStoreException;
import core.Task;

import java.rmi.RemoteException;
import java.rmi.server.ServerNotActiveException;
import java.util.Vector;

/**
 * A session with this server.  Each call runs as a core Task that carries
 * the attributes "session" (this) and "sessionId"; the session's object in
 * the store is _sessions.&lt;sessionId&gt;.
 */
public class CoreSessionLocal extends CoreSessionImpl {

  /**
   * Shared by all sessions and only changed under the class lock; it is pre-incremented, so the
   * first session gets "session1".
   */
  private static int _lastId = 0;

  // the sessions that are open
  private static Vector _openSessions = new Vector();

  /**
   * Fixed at construction; it names the store object _sessions.<id> and is attached to every Task
   * this session runs.
   */
  private String _sessionId;


  CoreSessionLocal () throws RemoteException, ObjectStoreException {
    // _lastId is static, so two sessions constructed at the same time could otherwise read the
    // same value and get the same id.
    synchronized ( CoreSessionLocal.class ) {
      _sessionId = "session" + ++_lastId;
    }

    String address;
    try {
      // Gives the remote caller's host when the constructor runs inside an RMI call.
      address = getClientHost();
    } catch ( ServerNotActiveException e ) {
      address = "localhost";   // an in-process client
    }

    // _sessionId must already be set here, because instantiate goes through run(), which tags the
    // Task with it; if this throws, the session is never added to _openSessions.
    instantiate( "Session", "_sessions." + _sessionId, new ListElem().add( address ).add( _sessionId ) );
    _openSessions.addElement( this );
  }

  /**
   * Runs a rule as a Task of this session and waits for its result.
   */
  private Element run ( String rule, ListElem args ) throws ObjectStoreException {
    // A null argument list is passed on as an empty list.
    Task task = new Task( rule, args == null ? new ListElem() : args );
    task.addAttribute( "session", this );
    task.addAttribute( "sessionId", _sessionId );
    task.start();
    // Blocks until the Task has produced its result.
    return task.getResult();
  }

  private static String path ( String objectId, String name ) {
    // For example, ("printer", "status") gives "printer.status", and ("", "status") gives
    // "status".
    return objectId.length() == 0 ? name : objectId + "." + name;
  }

  public void releaseSession () throws RemoteException {
    try {
      run( "_sessions." + _sessionId + "._released", null );
    } finally {
      // The finally block runs even if _released fails, so observers are removed, the session is
      // delisted and it is force-unexported in every case.
      run( "RemoveAllObservers", new ListElem().add( new ObjectElem( this ) ) );
      _openSessions.removeElement( this );
      unexportObject( this, true );
    }
  }

  /**
   * Ends the sessions that are open.
   */
  static void releaseAll () {
    // A snapshot array, so the loop is not disturbed if a session removes itself from the Vector
    // at the same moment.
    Object[] sessions = _openSessions.toArray();
    for ( int i = 0; i < sessions.length; i++ ) {
      try {
        // Only unexports: neither _released nor RemoveAllObservers runs for sessions ended this
        // way.
        unexportObject( (CoreSessionLocal)sessions[i], true );
      } catch ( RemoteException e ) {
        // not exported
      }
    }
    _openSessions.removeAllElements();
  }

  public CoreObject getObject( String objectId ) throws RemoteException {
    return new CoreObject( objectId, this );
  }

  public Element callRule ( String rule, ListElem args ) throws RemoteException, ObjectStoreException {
    return run( rule, args );
  }

  public Element callMethod ( String objectId, String method, ListElem args ) throws RemoteException, ObjectStoreException {
    // The method is run as a rule named by its path; ("printer", "reset") runs "printer.reset".
    return run( path( objectId, method ), args );
  }

  public Element getAttribute ( String objectId, String name ) throws RemoteException, ObjectStoreException {
    // Reading an attribute is running its path as a rule with no arguments.
    return run( path( objectId, name ), null );
  }

  /**
   * @return a map of each name to its value
   */
  public Element getAttributes ( String objectId, ListElem names ) throws RemoteException, ObjectStoreException {
    MapElem values = new MapElem();
    // Each name costs a separate Task; an empty name list gives an empty map.
    for ( int i = 0; i < names.getNumChildren(); i++ ) {
      String name = names.getChild( i ).stringValue();
      values.addChild( name, getAttribute( objectId, name ) );
    }
    return values;
  }

  public void setAttribute ( String objectId, String name, Element value ) throws RemoteException, ObjectStoreException {
    // Writes go through the SetAttribute rule, not the path, with (objectId, name, value).
    run( "SetAttribute", new ListElem().add( objectId ).add( name ).add( value ) );
  }

  public Element getAttribute ( String name ) throws RemoteException, ObjectStoreException {
    return getAttribute( "", name );
  }

  public Element getAttributes ( ListElem args ) throws RemoteException, ObjectStoreException {
    return getAttributes( "", args );
  }

  public void setAttribute ( String name, Element value ) throws RemoteException, ObjectStoreException {
    setAttribute( "", name, value );
  }

  public void addObserver ( String objectId, String event, CoreObserver observer ) throws RemoteException, ObjectStoreException {
    // The observer is wrapped in an ObjectElem so it can be passed as a rule argument.
    run( "AddObserver", new ListElem().add( objectId ).add( event ).add( new ObjectElem( observer ) ) );
  }

  public void removeObserver ( String objectId, String event, CoreObserver observer ) throws RemoteException, ObjectStoreException {
    run( "RemoveObserver", new ListElem().add( objectId ).add( event ).add( new ObjectElem( observer ) ) );
  }

  public void instantiate( String className, String objectId, ListElem args ) throws RemoteException, ObjectStoreException {
    run( "Instantiate", new ListElem().add( className ).add( objectId ).add( args == null ? new ListElem() : args ) );
  }

}
