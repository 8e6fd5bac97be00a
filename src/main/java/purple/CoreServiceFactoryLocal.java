package purple;

import java.util.Properties;

/**
 * Factory that ignores host and port and always returns the in-process CoreServiceImpl singleton;
 * chosen by naming this class in core.service.factory.class.
 */
class CoreServiceFactoryLocal implements CoreServiceFactory.Factory {
  public void initialize( Properties p ) { /* Nada */ }

  public CoreService getCoreService ( String hostname ) {
    return CoreServiceImpl.getInstance();
  }

  public CoreService getCoreService( String hostname, int rmiPort ) {
    return getCoreService( hostname );
  }

  public CoreServiceFactoryLocal() {}
}
