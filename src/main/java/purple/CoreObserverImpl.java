/*
 * Base class for observer callbacks: subclasses implement event, and construction exports each
 * instance as a remote object so other processes can call it.
 */
package purple;

import core.Element;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

public abstract class CoreObserverImpl extends UnicastRemoteObject
  implements CoreObserver {

  /**
   * Needed for serialization.
   */
  static final long serialVersionUID = -1649703469672548709L;

  protected CoreObserverImpl() throws java.rmi.RemoteException {
    super();
  }

  abstract public void event ( String objectId, String name, Element value )
    throws RemoteException;

}
