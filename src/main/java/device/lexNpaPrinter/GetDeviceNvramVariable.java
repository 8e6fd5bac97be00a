/*
 * Reads one NVRAM variable through the stream element's "getNvramVariable" method and may
 * post-process the reply according to a mode string given at construction. The variable name comes
 * from the "_getData" map, keyed by this element's name. An optional first argument overrides the
 * default "English" language. A mode of "addInteger" uses the second constructor argument as an
 * offset. With no mode, or an unrecognised one, the reply entry is returned unchanged.
 */
package device.lexNpaPrinter;

import core.Element;
import core.IntegerElem;
import core.LazyEvalElem;
import core.ListElem;
import core.NoSuchElementException;
import core.ObjectStore;
import core.ObjectStoreException;

import logging.Severity;

import util.ObjectModel;

public class GetDeviceNvramVariable extends LazyEvalElem {
  public Element eval(Element device, ListElem args) {
    Element streamElem = ObjectModel.getDevice(device);
    String name = getName();
    Element data = device.getChild("_getData").getChild(name);
    String dataName = data.stringValue();
    String language = "English";
    Element result = null;
    try {
      // A null args keeps the default language; an empty list throws NoSuchElementException, which
      // is swallowed with the same effect.
      if (args != null) {
        language = args.getChild(0).stringValue();
      }
    }
    catch (NoSuchElementException nsee) {
      // Do nothing
    }
    result = ObjectStore.callMethod(streamElem,"getNvramVariable",new ListElem().add(language).add(dataName));
    try {
      // Picks the requested variable's entry out of the reply map; if that fails, it is logged
      // against the stream element and rethrown.
      result = result.getChild(dataName);
    }
    catch (ObjectStoreException o) {
      ObjectModel.logWithDevice(streamElem,
                                "objectModel.read",
                                Severity.ERROR,
                                "Unable to query the requested information.",
                                o);
      throw o;
    }
    try {
      // A null mode makes equals throw NullPointerException, caught below, so the raw reply entry
      // is returned.
      if (_additionalParsing.equals("cache")) {
        cacheOptionally(device, result);
      }
      else if (_additionalParsing.equals("addInteger")) {
        // Example: an offset of 5 and a reply value of 3 store 8 under "value"; a null offset
        // throws before the store and leaves the reply unchanged.
        int arg1 = _data.intValue();
        int arg2 = result.getChild("value").intValue();
        result.addChild("value",new IntegerElem(arg1+arg2));
      }
      else if (_additionalParsing.equals("setDeviceEncodings")) {
        try {
          Element temp = device.getChild("supportedLanguages");
          temp = temp.getChild("id");
          // The reply value is used as a key into supportedLanguages.id; the matching "name"
          // becomes the result and sets the display encoding, as a string or else from its integer
          // "value".
          temp = temp.getChild(result.getChild("value").stringValue());
          result = temp.getChild("name");
          try {
            ObjectModel.setDeviceEncodings(streamElem, "display", result.stringValue());
          }
          catch (NoSuchElementException nsee) {
            ObjectModel.setDeviceEncodings(streamElem, "display", result.getChild("value").intValue());
          }
        }
        catch (ObjectStoreException lookupFailed) {
          // If the lookup or the encoding update throws, returns the "text" child of the current
          // result, or its "value" child when there is no text.
          try {
            result = result.getChild("text");
          }
          catch (NoSuchElementException nsee) {
            result = result.getChild("value");
          }
        }
      }
      else if (_additionalParsing.equals("convertNvramString")) {
        result = result.getChild("value");
      }
    }
    catch (NullPointerException npe) {
      // Do nothing
    }
    return result;
  }
  private String _additionalParsing = null;
  private Element _data = null;
  /**
   * Missing constructor arguments leave the mode and the offset null.
   */
  public GetDeviceNvramVariable(ListElem constructorArgs) {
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
