package purple;

import core.Element;
import core.ListElem;

/**
 * @see core.ObjectStore
 */
public class CoreObject implements java.io.Serializable {

  /**
   * Acts as a handle made only of an id and a session. Every operation forwards to the session,
   * passing this id.
   */
  private String _objectId;
  private CoreSession _coreSession;


  // /////////////////////////////////////////////////////////////
  //           constructor (package access)
  // /////////////////////////////////////////////////////////////


  CoreObject ( String id, CoreSession session ) {
    _objectId = id;
    _coreSession = session;
  }


  // /////////////////////////////////////////////////////////////
  //           accessor functions
  // /////////////////////////////////////////////////////////////


  public String getId () { return _objectId; }

  public CoreSession getSession () { return _coreSession; }

  /**
   * Generate a child object ''name'' off of this object's ID.  This is just a
   * geneology-based objectId.  This does not attempt to contact the object
   * actually named by this id.  This way of creating a new CoreObject may be
   * useful when accessing attributes in child data structures, such as
   * <code>obj.getObject("people").getObject("teacher").getAttribute("name")</code>
   * @see core.ObjectStore
   */

  public CoreObject getObject ( String name ) {
    // With id "root", getObject("people") gives "root.people". Nothing is contacted, so the child
    // need not exist yet.
    return new CoreObject( _objectId + "." + name, _coreSession );
  }


  // /////////////////////////////////////////////////////////////
  //           actual work commands
  // /////////////////////////////////////////////////////////////


  public Element callMethod ( String method, ListElem args )
    throws java.rmi.RemoteException {
    return _coreSession.callMethod( _objectId, method, args );
  }


  /**
   * Every call here is a round trip through the session, and each one can fail with
   * RemoteException.
   */
  public Element getAttribute ( String name )
    throws java.rmi.RemoteException {
    return _coreSession.getAttribute( _objectId, name );
  }


  public void setAttribute ( String name, Element value )
    throws java.rmi.RemoteException {
    _coreSession.setAttribute( _objectId, name, value );
  }


  public void addObserver ( String event, CoreObserver observer )
    throws java.rmi.RemoteException {
    _coreSession.addObserver( _objectId, event, observer );
  }


  public void removeObserver ( String event, CoreObserver observer )
    throws java.rmi.RemoteException {
    _coreSession.removeObserver( _objectId, event, observer );
  }

}
