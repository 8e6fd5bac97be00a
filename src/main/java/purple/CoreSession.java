/*
 * Obtained from CoreService.requestSession; each call crosses RMI and can throw RemoteException,
 * and the store calls also declare ObjectStoreException for failures the server reports.
 */
package purple;

import core.Element;
import core.ListElem;
import core.ObjectStoreException;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * A client's session with a server: calls on the object store.
 * Object ids are dotted paths from globals.
 * @see core.ObjectStore
 */
public interface CoreSession extends Remote {

  /**
   * Ends the session that CoreService.requestSession handed out.
   */
  public void releaseSession ()
    throws RemoteException;

  public CoreObject getObject( String objectId )
    throws RemoteException;

  public Element callRule ( String rule, ListElem args )
    throws RemoteException, ObjectStoreException;

  public Element callMethod ( String objectId, String method, ListElem args )
    throws RemoteException, ObjectStoreException;

  public Element getAttribute ( String objectId, String name )
    throws RemoteException, ObjectStoreException;

  public Element getAttributes ( String objectId, ListElem names )
    throws RemoteException, ObjectStoreException;

  public void setAttribute ( String objectId, String name, Element value )
    throws RemoteException, ObjectStoreException;

  /**
   * Unlike the two-argument form, takes no object id: the name alone says what to read.
   */
  public Element getAttribute ( String name )
    throws RemoteException, ObjectStoreException;

  public Element getAttributes ( ListElem args )
    throws RemoteException, ObjectStoreException;

  public void setAttribute ( String name, Element value )
    throws RemoteException, ObjectStoreException;

  /**
   * The observer is a remote CoreObserver, so its event callback is a call back to the client for
   * the given event of objectId.
   */
  public void addObserver ( String objectId, String event, CoreObserver observer )
    throws RemoteException, ObjectStoreException;

  /**
   * Takes the same objectId, event and observer as addObserver.
   */
  public void removeObserver ( String objectId, String event, CoreObserver observer )
    throws RemoteException, ObjectStoreException;

  public void instantiate( String className, String objectId, ListElem args )
    throws RemoteException, ObjectStoreException;

}
