/*
 * Abstract base for session implementations that declares the session operations and, through its
 * superclass constructor, exports each instance as a remote object. Most operations take an
 * objectId, while getAttribute, getAttributes and setAttribute also have overloads without one.
 * CoreServiceImpl.requestSession hands out its subclasses CoreSessionLocal and CoreSessionProxy.
 */
package purple;

import core.Element;
import core.ListElem;
import core.ObjectStoreException;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

/**
 * CoreSessionImpl is an abstract class (instead of an interface) because any
 * and all implementations must extend UnicastRemoteObject.
 */
public abstract class CoreSessionImpl
  extends UnicastRemoteObject
  implements CoreSession {

  // Required because UnicastRemoteObject.UnicastRemoteObject() throws a RemoteException
  CoreSessionImpl () throws RemoteException, ObjectStoreException {
    // The UnicastRemoteObject constructor exports this object on an anonymous port, so creating
    // any subclass can fail with RemoteException.
    super();
  }


  /**
   * Release session
   * @throws RemoteException
   */
  public abstract void releaseSession ()
    throws RemoteException;


  // /////////////////////////////////////////////////////////////
  //           connection, comm primitives
  // /////////////////////////////////////////////////////////////


  public abstract CoreObject getObject( String objectId )
    throws RemoteException;

  /**
   * Every method here except releaseSession and getObject may also throw ObjectStoreException, so
   * callers must handle both store failures and transport failures.
   */
  public abstract Element callRule ( String rule, ListElem args )
    throws RemoteException, ObjectStoreException;

  public abstract Element callMethod ( String objectId, String method, ListElem args )
    throws RemoteException, ObjectStoreException;

  public abstract Element getAttribute ( String objectId, String name )
    throws RemoteException, ObjectStoreException;

  /**
   * Takes a ListElem of attribute names and returns one Element, whose layout is left to each
   * subclass.
   */
  public abstract Element getAttributes ( String objectId, ListElem names )
    throws RemoteException, ObjectStoreException;

  public abstract void setAttribute ( String objectId, String name, Element value )
    throws RemoteException, ObjectStoreException;

  public abstract Element getAttribute ( String name )
    throws RemoteException, ObjectStoreException;

  public abstract Element getAttributes ( ListElem args )
    throws RemoteException, ObjectStoreException;

  public abstract void setAttribute ( String name, Element value )
    throws RemoteException, ObjectStoreException;


  // /////////////////////////////////////////////////////////////
  //           event handling support
  // /////////////////////////////////////////////////////////////


  public abstract void addObserver ( String objectId, String event, CoreObserver session )
    throws RemoteException, ObjectStoreException;

  /**
   * Observers passed in are CoreObserver references, such as CoreObserverImpl subclasses, which
   * are exported so that the session can call back into them.
   */
  public abstract void removeObserver ( String objectId, String event, CoreObserver session )
    throws RemoteException, ObjectStoreException;


  // /////////////////////////////////////////////////////////////
  //           miscellaneous
  // /////////////////////////////////////////////////////////////


  public abstract void instantiate( String className, String objectId, ListElem args )
    throws RemoteException, ObjectStoreException;


}
