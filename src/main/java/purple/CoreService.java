package purple;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * The server's entry point for clients: it hands out sessions.
 */
public interface CoreService extends Remote {

  /**
   * @param address  the host of the server to talk to; "" for this one
   */
  public CoreSession requestSession ( String address )
    throws RemoteException;

}
