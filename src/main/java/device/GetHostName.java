/*
 * Finds a device's host name, first from its IP transport address. If that fails, it reads the
 * device variable named by the constructor argument. If neither works, it throws a
 * NoSuchElementException that names the device.
 */
package device;

import core.Element;
import core.LazyEvalElem;
import core.ListElem;
import core.NoSuchElementException;
import core.NotSupportedException;
import core.ObjectStore;
import core.ObjectStoreException;

import util.ObjectModel;

//
// device@GetHostname(deviceRef [, NWVar])
//
public class GetHostName extends LazyEvalElem {

  public Element eval(Element deviceReferenceArgPackage,
                      ListElem argPackage) {
    Element hostName = null;
    Object lookupError = null;
    Element device = ObjectModel.getDevice(deviceReferenceArgPackage);

    try {
      Element addresses = null;

      // Any NoSuchElementException, whether from the transport lookup or from a missing
      // "hostName", is recorded and turns on the fallback below.
      addresses = device.getChild("getTransportAddress", new ListElem().add("IP"));

      hostName =
        addresses.getChild("hostName");
    } catch (NoSuchElementException e) {
      lookupError = e;
    }


    if (lookupError != null) {
      try {
        // A constructor argument of "none" disables the variable fallback by throwing
        // NotSupportedException.
        if ("none".equals(_variable)) {
          throw new NotSupportedException();
        }

        String getVariable = _variable;
        Element variableResponse =
          ObjectStore.callMethod(device, "getVariable",
                                 new ListElem().add(getVariable));
        // The getVariable reply is keyed by the variable name.
        hostName =
          variableResponse.getChild(getVariable);
      } catch (ObjectStoreException e) {
        //
        // TODO:  we should try and reverse the IP address to
        // determine the devices hostname
        //
        throw new NoSuchElementException("Unable to determine "
                                         + device.getName()
                                         + "'s hostname.");
      }
    }

    return hostName;
  }

  //***************************************************************************
  //
  //   Instance variables
  //
  //***************************************************************************
  String _variable = null;

  //***************************************************************************
  //
  //   Constructor
  //
  //***************************************************************************
  public GetHostName(ListElem argPackage) {
    try {
      // Without an argument, _variable stays null.
      _variable = argPackage.getChild(0).stringValue();
    } catch (Exception e) {
      // do nothing
    }
  }
}
