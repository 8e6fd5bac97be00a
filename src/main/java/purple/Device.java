package purple;

/**
 * A client's handle on a device of the server, named by its object id
 * ("deviceFactory.devices.X").
 */
public class Device extends CoreObject {

  /**
   * name is the device's object id and becomes the CoreObject's object id.
   */
  public Device ( String name, CoreSession session ) {
    super( name, session );
  }

}
