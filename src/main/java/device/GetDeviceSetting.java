/*
 * Looks up a device setting's info item and can optionally reduce it to its current value and
 * cache it. getName() is mapped through the argument package's "_settingLookup" to a setting name,
 * which is passed to the device's getSettingInfo method. The constructor flags "cache" and
 * "extractData" enable the two extra steps, and their failures are logged rather than thrown.
 */
package device;

import core.Element;
import core.ElementIterator;
import core.LazyEvalElem;
import core.ListElem;
import core.ObjectStore;
import core.ObjectStoreException;

import logging.Severity;
import logging.log;

import util.ObjectModel;

public class GetDeviceSetting extends LazyEvalElem {
  //****************************************************************************
  //
  //   eval
  //
  //****************************************************************************
  public Element eval(Element deviceReferenceArgPackage,
                      ListElem argPackage) {
    Element device = ObjectModel.getDevice(deviceReferenceArgPackage);
    String getName = getName();
    Element setting = deviceReferenceArgPackage.getChild("_settingLookup").
                          getChild(getName);
    // The reply is keyed by the setting's string value, so the matching entry is taken out of it.
    Element settingItem = ObjectStore.callMethod(device, "getSettingInfo",
        new ListElem().add(new ListElem().add(setting))).
        getChild(setting.stringValue());

    try {
      // If extraction fails, settingItem stays the full info item, and that is what gets cached
      // and returned.
      if(_extractData) {
        settingItem = extractData(settingItem);
      }
    } catch(ObjectStoreException e) {
      ObjectModel.logWithDevice(
          device, "objectModel.read", Severity.ERROR,
          "Problem extracting data.", e);
    }

    try {
      if(_cache) {
        cacheOptionally(deviceReferenceArgPackage, settingItem);
      }
    } catch(ObjectStoreException e) {
      ObjectModel.logWithDevice(
          device, "objectModel.read", Severity.ERROR,
          "Problem in caching data.", e);
    }

    return settingItem;
  }


  //****************************************************************************
  //
  //   extractData
  //
  //****************************************************************************
  private Element extractData(Element settingItem) {
  // Reads commandType from the item's "variableInformation". "String" returns the "current" child.
  // "Setting" treats "current" as an index, so current 2 returns the "2.text" child.
  String commandType =
    settingItem.
        getChild("variableInformation").
        getChild("commandType").
        stringValue();

    if(commandType.equals("String")) {
      settingItem = settingItem.
                        getChild("current");

    } else if(commandType.equals("Setting")) {
      int settingItemIndex = settingItem.
                                 getChild("current").
                                 intValue();
      settingItem = settingItem.
                        getChild(settingItemIndex + ".text");

    } else {
      // Any other command type is logged, and the item is returned unchanged.
      log.write("objectModel.read", Severity.ERROR,
                       "Unsupported commandType in " +
                       "GetDeviceSetting: " + commandType);
    }

    return settingItem;
  }


  //****************************************************************************
  //
  //   Instance variables
  //
  //****************************************************************************
  private boolean _cache = false;
  private boolean _extractData = false;

  //****************************************************************************
  //
  //   Constructor
  //
  //****************************************************************************
  public GetDeviceSetting(ListElem argPackage) {
    try {
      // Arguments are matched exactly and unknown strings are ignored. An exception part way
      // through keeps any flags already set.
      ElementIterator iter = argPackage.iterator();

      while(iter.hasNext()) {
        String arg = iter.next().stringValue();
        if(arg.equals("cache")) {
          _cache = true;
        } else if(arg.equals("extractData")) {
          _extractData = true;
        }
      }
    } catch(Exception e) {
      // do nothing
    }
  }
}
