package purple;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

import util.Debug;

/**
 * <b>De facto</b> Singleton for this class since the instance is returned by the
 * static method getInstance.
 *
 * CoreServiceImpl extends UnicastRemoteObject so that it will make itself
 * available remotely.
 */
public class CoreServiceImpl
  extends UnicastRemoteObject
  implements CoreService {


  /**
   * Created once in the static block. It stays null if the constructor threw, so getInstance can
   * return null.
   */
  private static CoreService _coreService = null;
  InetAddress _serviceAddress = null;

  static {
    try {
      _coreService = new CoreServiceImpl();
    } catch ( RemoteException re ) {
      Debug.TRACE( "log", "Failed to create CoreServiceImpl." );
      Debug.DUMP( "log", re );
    }
  }

  public static CoreService getInstance() {
    return _coreService;
  }



  /**
   * Returns a session for the requestor.  An empty address stands for the
   * local machine.
   */
  public CoreSession requestSession ( String incomingAddress )
    throws RemoteException {
    // incomingAddress must not be null, because its length is read. An empty string means the
    // local machine.
    InetAddress requestorAddress;
    CoreSessionImpl coreSession;

    // Determine the identity of the session requestor.
    if ( incomingAddress.length() == 0 ) {
      // local machine
      requestorAddress = _serviceAddress;
    } else {
      // remote user, get IP address
      try {
        requestorAddress = InetAddress.getByName( incomingAddress );
      } catch ( UnknownHostException uhe  ) {
        throw new RemoteException( uhe.getMessage(), uhe );
      }
    }

    // First check if the request is from local machine.
    if ( _serviceAddress.equals( requestorAddress ) ) {

      //
      // use local instance
      //

      coreSession = new CoreSessionLocal();
      // Reached when the requestor's IP address equals this service's address. InetAddress.equals
      // compares addresses, so a host name and its numeric form match.
      return coreSession;

    } else {

      //
      // client is remote, return an RMI reference
      //

      try {

        // Two addresses may resolve to the same machine, so look up the
        // CoreService for the requestor's host name and compare it with this one.
        String hostname = requestorAddress.getHostName();
        // The factory is configured by properties. With the local factory, this lookup returns
        // this same instance.
        CoreService cs = CoreServiceFactory.getInstance().getCoreService( hostname );
        // A match means the requestor's host resolves back to this service, so the session is
        // served locally.
        if ( cs.equals( this ) ) {
          coreSession = new CoreSessionLocal();
        } else {
          // Otherwise the other host's service creates the session, and this proxy wraps it.
          CoreSession otherSession = cs.requestSession( requestorAddress.getHostName() );
          coreSession = new CoreSessionProxy( otherSession );
        }

      } catch ( RemoteException re ) {
        // This catch must stay before the generic Exception catch, so RemoteException passes
        // through unwrapped. The other failures are wrapped with their cause.
        throw re; // passthrough
      } catch ( NotBoundException nbe ) {
        throw new RemoteException( nbe.getMessage(), nbe );
      } catch ( MalformedURLException mue ) {
        throw new RemoteException( mue.getMessage(), mue );
      } catch ( Exception e ) {
        throw new RemoteException( e.getMessage(), e );
      }
    }

    return coreSession;
  }


  /**
   * If the local host address cannot be found, this throws. The static block then leaves the
   * singleton null.
   */
  private CoreServiceImpl () throws RemoteException {
    try {
      // get local address
      _serviceAddress = java.net.InetAddress.getLocalHost();
    } catch ( Exception e ) {
      throw new RemoteException( e.getMessage(), e );
    }
  }


}
