/*
 * Reads the info record for one NVRAM variable, named in "_infoData" under this element's name,
 * through the stream element's "getNvramVariableInfo" method. The language comes from the first
 * argument, or defaults to "English". In "setDeviceEncodings" mode, the record's integer "current"
 * child sets the display encoding, and a missing "current" resets the encodings instead. Any other
 * mode, or none at all, returns the record unchanged.
 */
package device.lexNpaPrinter;

import core.Element;
import core.LazyEvalElem;
import core.ListElem;
import core.NoSuchElementException;
import core.ObjectStore;
import core.ObjectStoreException;

import logging.Severity;

import util.ObjectModel;

public class GetDeviceNvramVariableInfo extends LazyEvalElem {
  public Element eval(Element device, ListElem args) {
    Element streamElem = ObjectModel.getDevice(device);
    String name = getName();
    Element data = device.getChild("_infoData").getChild(name);
    String dataName = data.stringValue();
    String language = "English";
    Element result = null;
    try {
      if (args != null) {
        language = args.getChild(0).stringValue();
      }
    }
    catch (NoSuchElementException nsee) {
      // Do nothing
    }
    result = ObjectStore.callMethod(streamElem,"getNvramVariableInfo",new ListElem().add(language).add(dataName));
    try {
      result = result.getChild(dataName);
    }
    catch (ObjectStoreException o) {
      // Logged against the stream element and then rethrown, so the caller still sees the failed
      // lookup.
      ObjectModel.logWithDevice(streamElem,
                                "objectModel.read",
                                Severity.ERROR,
                                "Unable to query the requested information.",
                                o);
      throw o;
    }
    try {
      // A null mode throws NullPointerException here, caught below, leaving the record unchanged.
      if (_additionalParsing.equals("setDeviceEncodings")) {
        try {
          ObjectModel.setDeviceEncodings(streamElem, "display", result.getChild("current").intValue());
        }
        catch (NoSuchElementException nsee) {
          ObjectModel.resetDeviceEncodings(streamElem);
        }
      }
    }
    catch (NullPointerException npe) {
      // Do nothing
    }
    return result;
  }
  private String _additionalParsing = null;
  private Element _data = null;
  public GetDeviceNvramVariableInfo(ListElem constructorArgs) {
    try {
      _additionalParsing = constructorArgs.getChild(0).stringValue();
      try {
        _data = constructorArgs.getChild(1);
      }
      catch (NoSuchElementException nsee) {
        // Do nothing
      }
    }
    catch (NoSuchElementException e) {
      // Do nothing
    }
  }
}
