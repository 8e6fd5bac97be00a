/*
 * Lazily builds one process-wide factory that reads /mvclient.properties, picks the Factory
 * implementation named by core.service.factory.class and hands both getCoreService calls to it.
 * Failures while loading the file or the class are printed to standard error and replaced by
 * defaults, so construction never throws. The chosen Factory is initialized with the loaded
 * properties once, before any lookup can reach it.
 */
package purple;

import java.rmi.Naming;
import java.util.Properties;

/**
 * Construct a client-side reference to a CoreService implementation.  Get a
 * mechanism from a properties file and attempt to instantiate it.
 */
public class CoreServiceFactory {

  // /////////////////////////////////////////////////////////////
  //           singleton pattern protects construction
  // /////////////////////////////////////////////////////////////

  private static CoreServiceFactory _coreServiceFactory;

  /**
   * Synchronized so that concurrent first calls create only one instance, and so only one Factory
   * is ever initialized.
   */
  public static synchronized CoreServiceFactory getInstance() {
    if ( _coreServiceFactory == null )
      _coreServiceFactory = new CoreServiceFactory();
    return _coreServiceFactory;
  }


  // /////////////////////////////////////////////////////////////
  //           public interface
  // /////////////////////////////////////////////////////////////


  public CoreService getCoreService ( String hostname )
    throws Exception {
    return _factoryImpl.getCoreService( hostname );
  }

  public CoreService getCoreService( String hostname, int rmiPort )
    throws Exception {
    return _factoryImpl.getCoreService( hostname, rmiPort );
  }


  // /////////////////////////////////////////////////////////////
  //           "interface"
  // /////////////////////////////////////////////////////////////

  /**
   * Methods a factory must implement.
   */
  public interface Factory {
    public void initialize( Properties p );
    public CoreService getCoreService ( String hostname )
      throws Exception;
    public CoreService getCoreService( String hostname, int rmiPort )
      throws Exception;
  }



  // /////////////////////////////////////////////////////////////
  //           internal construction, private
  // /////////////////////////////////////////////////////////////


  private Properties _properties = new Properties();
  private Factory _factoryImpl;


  private CoreServiceFactory () {
    try {
      // A missing resource makes getResourceAsStream return null, which load rejects with an
      // exception; the catch then leaves the properties empty.
      _properties.load( this.getClass().getResourceAsStream( "/mvclient.properties" ) );
    } catch( Exception e ) {
      // continue with defaults
      System.err.println( "Error loading mvclient.properties, using defaults:\n\t" + e );
    }

    String factoryClassName = _properties.getProperty( "core.service.factory.class",
								    "purple.CoreServiceFactory$RmiFactory" );

    try {
      // The named class needs a public no-argument constructor and must implement Factory; a
      // reflection failure or a failed cast falls back to RmiFactory.
      _factoryImpl = (Factory)Class.forName( factoryClassName ).newInstance();
    } catch( Exception e ) {
      System.err.println( "Error loading CoreServiceFactory class: " + factoryClassName + " Using default.\n\t" + e );
      _factoryImpl = new RmiFactory();
    }
    _factoryImpl.initialize( _properties );
  }


  /**
   * Builds a proxy CoreService object that interacts with the server via RMI.
   */
  private static class RmiFactory implements Factory {

    private int _rmiPort;
    private String _serviceName;

    public void initialize ( Properties p ) {
      try {
        // A missing property yields null, and parseInt throws on null or non-numeric text, so both
        // cases use port 9188.
        _rmiPort = Integer.parseInt( p.getProperty( "rmi.registry.port" ) );
      } catch ( Exception e ) {
        _rmiPort = 9188; // fall back on default port
      }
      _serviceName = p.getProperty( "core.service.name", "CoreService" );
    }

    public CoreService getCoreService ( String hostname )
      throws Exception {
      return getCoreService( hostname, _rmiPort );
    }

    public CoreService getCoreService ( String hostname, int rmiPort )
      throws Exception {
      return (CoreService)Naming.lookup( "rmi://" + hostname + ":" + rmiPort + "/" + _serviceName );
    }

    // public so it can be created by reflection
    public RmiFactory() {}

  }


}
