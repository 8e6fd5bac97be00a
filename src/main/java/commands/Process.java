package commands;

import core.Element;
import core.ListElem;
import core.NoSuchElementException;
import core.NotSupportedException;
import core.NullElem;
import core.ObjectStore;
import core.ObjectStoreException;
import core.OperationElem;

import transport.rules.CommunicationException;

/**
 * Base class for operations that process and handle commands and alerts.
 */
public abstract class Process extends OperationElem {
  
  /**
   * The empty constructor.
   */
  public Process() { super(); }

  /**
   * Returns the protocol of the given element.
   * @param data Element The command or alert element.
   * @return String The protocol name.
   */
  protected abstract String getProtocol(Element data);

  /**
  * This method does the proper processing and handling of a command.
  * @param device Element The device object.
  * @param cmd Element The command object.
  * @return Element The processed or handled command element.
  */
  protected Element processCommand(Element device, Element cmd) {
    // Returned unchanged when the first dispatch throws ObjectStoreException.
    Element rv = NullElem.getInstance();
    String protocol = getProtocol(cmd);

    try {
      // The first dispatch uses the command's string value as the handler method name.
      rv = callProcessor(cmd.stringValue(), device, cmd, protocol.toUpperCase());
      if (rv.stringValue() != null) {
        // The second pass re-reads the protocol from the first result, which may differ from the
        // command's.
        rv = callProcessor("processCommands", device, rv, getProtocol(rv).toUpperCase());
      }
    } catch (NotSupportedException nse) {
      throw nse;
    } catch (CommunicationException ce) {
      throw ce;
    } catch (ObjectStoreException ose) {
      // handle this failure by ignoring command as intended
    }
    // If only the second pass throws ObjectStoreException, the first-pass result is returned.
    return rv;
  }
  
  /**
   * This method does the proper processing and handling of an alert.
   * @param device Element The device object.
   * @param resp Element The alert response object.
   * @return Element The processed or handled alert element.
   */
  protected Element processAlert(Element device, Element resp) {
    Element rv = NullElem.getInstance();
    
    String protocol = getProtocol(resp);  
   
    try {   
      // The method name uses the protocol as returned: "abc" gives "processabcAlerts", while the
      // argument passed is "ABC".
      rv = callProcessor("process" + protocol + "Alerts", device, resp, protocol.toUpperCase());
      
      if(rv.stringValue() != null) {     
        // Unlike processCommand, this pass keeps the alert's protocol rather than the result's.
        rv = callProcessor("processAlerts", device, rv, protocol.toUpperCase());     
      }
    } catch (ObjectStoreException ose) {
      // handle this failure by just ignoring alert as intended
    }
    return rv;
  }
  
  /** tries to call the given command processor with the given arguments.
   * tries to invoke the given method of device/_commandHandlers with given objects.  
   * if no such method is found, a copy of the current object is returned.
   */
  protected Element callProcessor(String name, Element device, Element current, String protocol) {
      // Cloned before the call, so with no handler the caller gets a copy and not current itself.
      // Only NoSuchElementException is absorbed; other failures propagate.
      Element rv = (Element) current.clone();

      try {
        rv = ObjectStore.callMethod(device.getChild("_commandHandlers"), name,
                new ListElem().add(device).add(current).add(protocol));
      } catch (NoSuchElementException nse) {
          // no processor found; return the copy
      }

    return rv;
  } 
  
  /** 
   * This method does the proper handling of a command.
   * @param device Element The device object.
   * @param cmd Element The command object.
   * @return The handled command element.
   */
  protected Element handleCommand(Element device, Element cmd) {
    try {
      // Stops at the first exception; cmd then holds the result of the last call that returned.
      cmd = callHandler(cmd.stringValue(), device, cmd);
      cmd = callHandler("handleCommands", device, cmd);
    } catch (NotSupportedException nse) {
        // ignore exception
      } catch (ObjectStoreException ose) {
        // do nothing; we need to have the following return statement anyway
      }
    return cmd;
  }

  /** 
   * This method does the proper handling of an alert.
   * @param device Element The device object.
   * @param alert Element The alert object.
   * @return The handled alert element.
   */  
  protected Element handleAlert(Element device, Element alert) {
    try {
      alert = callHandler(alert.stringValue(), device, alert);
      alert = callHandler("handleAlerts", device, alert);
    } catch (NotSupportedException nse) {
        // ignore exceptions
      } catch (ObjectStoreException ose) {
        // do nothing; we need to have the following return statement outside of try/catch
      }
    return alert;
  }
  
  /** 
   * This method calls the command handlers.
   * @param comm String The name of the handler method.
   * @param reqData Element The device object holding the command handlers.
   * @param respData Element The response data object.
   * @return The response data element.
   */
  protected Element callHandler(String comm, Element reqData, Element respData) {
      Element rv = respData;

      try {
        // A null string value leaves nothing to dispatch on, so respData is returned as is.
        if (rv.stringValue() != null) {
          // Handlers receive (device, data), without the protocol argument that callProcessor
          // passes.
          rv = ObjectStore.callMethod(reqData.getChild("_commandHandlers"), comm,
                  new ListElem().add(reqData).add(rv));
        }
      } catch (NotSupportedException nse) {
          rv = respData;
        } catch (NoSuchElementException whoops) {
          rv = respData;
        }

    return rv;
  }
  
}
