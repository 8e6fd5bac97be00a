/*
 * Forwards every call unchanged to another CoreSession given at construction, so results and
 * exceptions come back as that session produced them. Only releaseSession adds a step of its own:
 * after the wrapped session is released, this proxy is unexported too. If the forwarded release
 * throws, the unexport is skipped and the proxy stays exported.
 */
package purple;

import core.Element;
import core.ListElem;
import core.ObjectStoreException;

import java.rmi.RemoteException;

/**
 * A session that forwards every call to a session of another server.
 */
public class CoreSessionProxy extends CoreSessionImpl {

  /**
   * Set once in the constructor; it receives every call made on this proxy.
   */
  private CoreSession _session;

  public CoreSessionProxy ( CoreSession session ) throws RemoteException {
    _session = session;
  }

  public void releaseSession () throws RemoteException {
    _session.releaseSession();
    // The force flag unexports the proxy even while calls to it are still in progress.
    unexportObject( this, true );
  }

  public CoreObject getObject( String objectId ) throws RemoteException {
    // The wrapped session's CoreObject is handed back, not one tied to this proxy.
    return _session.getObject( objectId );
  }

  public Element callRule ( String rule, ListElem args ) throws RemoteException, ObjectStoreException {
    return _session.callRule( rule, args );
  }

  public Element callMethod ( String objectId, String method, ListElem args ) throws RemoteException, ObjectStoreException {
    return _session.callMethod( objectId, method, args );
  }

  public Element getAttribute ( String objectId, String name ) throws RemoteException, ObjectStoreException {
    return _session.getAttribute( objectId, name );
  }

  public Element getAttributes ( String objectId, ListElem names ) throws RemoteException, ObjectStoreException {
    return _session.getAttributes( objectId, names );
  }

  public void setAttribute ( String objectId, String name, Element value ) throws RemoteException, ObjectStoreException {
    _session.setAttribute( objectId, name, value );
  }

  public Element getAttribute ( String name ) throws RemoteException, ObjectStoreException {
    return _session.getAttribute( name );
  }

  public Element getAttributes ( ListElem args ) throws RemoteException, ObjectStoreException {
    return _session.getAttributes( args );
  }

  public void setAttribute ( String name, Element value ) throws RemoteException, ObjectStoreException {
    _session.setAttribute( name, value );
  }

  public void addObserver ( String objectId, String event, CoreObserver observer ) throws RemoteException, ObjectStoreException {
    _session.addObserver( objectId, event, observer );
  }

  public void removeObserver ( String objectId, String event, CoreObserver observer ) throws RemoteException, ObjectStoreException {
    _session.removeObserver( objectId, event, observer );
  }

  public void instantiate( String className, String objectId, ListElem args ) throws RemoteException, ObjectStoreException {
    _session.instantiate( className, objectId, args );
  }

}
