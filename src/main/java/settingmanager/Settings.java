/*
 * Provides static lookups of setting information, either from one device's getSettingInfo method
 * or from the "Settings" attribute tree for a device category. Both log the request, and both
 * return an empty map when a lookup fails.
 */
package settingmanager;

import core.Element;
import core.ListElem;
import core.MapElem;
import core.ObjectStore;
import core.ObjectStoreException;

import java.util.Enumeration;
import java.util.StringTokenizer;

import logging.Severity;
import logging.log;

public class Settings {

   private static final String GET_SINGLE_INFO = "GetSettingInfo on single device- ";
   private static final String GET_GLOBAL_INFO = "GetSettingInfo on multiple devices";

   private static Element _settingsObject = ObjectStore.getAttribute("Settings");

   public static Element getDeviceSettings(String deviceName, Element settings) {

      log.write("settingManager", Severity.INFORMATION, GET_SINGLE_INFO + deviceName);

      Element deviceInfo = new MapElem();

      try {

         // With an empty settings list no device call is made; lookup failures are swallowed and
         // leave the empty map.
         if (settings.getNumChildren() != 0) {

            deviceInfo = ObjectStore.callMethod(ObjectStore.getObject(deviceName),
                                                "getSettingInfo",
                                                new ListElem().add(settings));
         }

      } catch (ObjectStoreException e) { }

      return deviceInfo;
   }

   public static Element getGlobalSettings(String type, Element settings) {

      log.write("settingManager", Severity.INFORMATION, GET_GLOBAL_INFO);

      Element globalInfo = new MapElem();

      Enumeration e = settings.getChildren();
      String temp;

      while (e.hasMoreElements()) {

         // Each entry is a "group.setting" name and becomes the key in the result.
         temp = ((Element)e.nextElement()).stringValue();
         StringTokenizer k = new StringTokenizer(temp);

         try {
            // nextToken(".") yields the group; nextToken(" ") switches the delimiter, so the next
            // token keeps the dot and substring(1) removes it, e.g. "Net.Timeout" gives "Net" then
            // ".Timeout" then "Timeout".
            globalInfo.addChild(temp,
               _settingsObject.getChild(type).getChild(k.nextToken("."))
               .getChild(k.nextToken(" ").substring(1)));
         } catch (ObjectStoreException ex) { }
      }

      return globalInfo;
   }
}
