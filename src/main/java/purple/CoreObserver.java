package purple;

import core.Element;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * A client's callback for the events of an object of the store.
 */
public interface CoreObserver extends Remote {

  /**
   * Called remotely, so a client that has gone away shows up as a RemoteException.
   */
  public void event ( String objectId, String name, Element value )
    throws RemoteException;

}
