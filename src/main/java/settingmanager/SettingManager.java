/*
 * Runs setting-manager operations: the constructor loads a nested command class by reflection from
 * the command name, and eval hands every call to it. The read commands serve views of the static
 * "Settings" attribute tree, which is keyed by setting type, then group, then setting.
 * Policy-filtered views of that tree are cached per type in _policySettings, and
 * ReloadSettingInformation re-reads the tree and empties the cache. The info and set commands use
 * getDeviceIds to turn a parameter definition (settingType, typeName, typeData) into device names.
 * SetSetting then picks a single-device or multiple-device task method and runs it synchronously
 * through ApplyMethod.
 */
package settingmanager;

import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.MapElem;
import core.NoSuchElementException;
import core.NullElem;
import core.ObjectStore;
import core.ObjectStoreException;
import core.OperationElem;

import java.util.Enumeration;
import java.util.Vector;

import util.ApplyMethod;

public class SettingManager extends OperationElem {

   /**
    * The "$" separates a nested class in its Java binary name; command "SetSetting" loads
    * "settingmanager.SettingManager$SetSetting".
    */
   private static final String SETTING_MANAGER = "settingmanager.SettingManager$";
   /**
    * Public so the set-setting task methods can report a device whose category differs from the
    * setting type.
    */
   public static final String SettingTypeError = "Incompatible SettingType and Device type";

   /**
    * Cache of policy-applicable setting info keyed by setting type; it is static, so all instances
    * share it.
    */
   private static Element _policySettings = new MapElem();
   /**
    * Read once when the class loads; only ReloadSettingInformation replaces it.
    */
   private static Element _settingsObject = ObjectStore.getAttribute("Settings");

   private interface SettingManagerCommand {
       public Element eval(Element implementation, ListElem parameters)
         throws ObjectStoreException;
   }

   private SettingManagerCommand _settingManagerCommand;

   public Element eval(Element deviceCollection, ListElem parameters)
                            throws ObjectStoreException {

      // Delegate to the appropriate command object
      return _settingManagerCommand.eval(deviceCollection, parameters);
   }

   /**
    * Resolves paramDefs to a list of device names by typeName: "all" scans the device factory,
    * "deviceIdList" uses typeData as given, and "folderList" collects devices from folders. Any
    * other typeName gives an empty list.
    */
   private static Element getDeviceIds(Element paramDefs) {

      // List of Device Ids which is eventually returned
      ListElem deviceIds = new ListElem();

      // Don't bother "converting" paramDefs to Device List if no devices are listed
      if (!paramDefs.hasChild("typeName")) {
         // Without typeName the list is empty, so GetSettingInfo falls to the global path and
         // SetSetting fails unless _forceGlobal is set.
         return deviceIds;
      }

      // Convert paramDef into deviceIds list
      String category = paramDefs.getChild("settingType").stringValue();
      String paramDefType = paramDefs.getChild("typeName").stringValue();
      Element paramDefData = paramDefs.getChild("typeData");

      // Loop through everything and add device ids which are of correct type
      if (paramDefType.equals("all")) {

         // For "all", every device under deviceFactory.devices is checked and full paths are built
         // from the child names.
         Element devices = ObjectStore.getAttribute("deviceFactory", "devices");
         Enumeration e = devices.getChildNames();
         while (e.hasMoreElements()) {
            String device = "deviceFactory.devices." + ((String)e.nextElement());
            // A lookup failure here propagates to the caller, unlike the folderList branch, which
            // skips failing devices.
            if (ObjectStore.getObject(device).getChild("category").stringValue().equals(category)) {
               deviceIds.add(device);
            }
         }
         return deviceIds;

      // List of device names were passed in
      } else if (paramDefType.equals("deviceIdList")) {
         // For "deviceIdList", typeData must already be a ListElem; it is used as given, with no
         // category check or de-duplication.
         deviceIds = (ListElem)paramDefData;

      // List of absolute folder paths pointing to folders containing list of device ids
      } else if (paramDefType.equals("folderList")) {

         // Keep list of all devices added so far so no device is included twice
         Vector devicesAdded = new Vector();

         Enumeration devices = paramDefData.getChildren();

         // Loop through each of the folders listed in folderList
         while (devices.hasMoreElements()) {

            String deviceFolder = ((Element)devices.nextElement()).stringValue();
            // Each folder's getDevices result is read as a list of device name strings.
            Element d = ObjectStore.callMethod(deviceFolder, "getDevices", new ListElem());

            Enumeration devices1 = d.getChildren();
            while (devices1.hasMoreElements()) {
               String deviceName = ((Element)devices1.nextElement()).stringValue();
               try {
                  // Devices whose lookup fails are skipped silently; a device listed in several
                  // folders is added once, checked through devicesAdded.
                  if (ObjectStore.getObject(deviceName).getChild("category").stringValue()
                                .equals(category) &&
                      !devicesAdded.contains(deviceName)) {

                     devicesAdded.addElement(deviceName);
                     deviceIds.add(deviceName);
                  }
               } catch (ObjectStoreException ex) { }
            }
         }
         return deviceIds;
      }
      return deviceIds;
   }

   /**
    * The first data element is the nested command class name, such as "ListTypes".
    */
   public SettingManager(ListElem deviceCollectionData) {

      String command = deviceCollectionData.getChild(0).stringValue();
      String classname = SETTING_MANAGER + command;

      try {

        Class cls = Class.forName(classname);
        SettingManagerCommand objectImplementation = (SettingManagerCommand)cls.newInstance();
        _settingManagerCommand = objectImplementation;

      } catch (Exception e) {
        // Any failure, such as an unknown command name or a class that isn't a command, is
        // reported as an ObjectStoreException.
        throw new ObjectStoreException("SettingManager.init()", e);
      }
   }

   private static class GetSettingInfo implements SettingManagerCommand {

      GetSettingInfo() { }

      public Element eval(Element implementation, ListElem parameters)
         throws ObjectStoreException {

         // removeChild(0) consumes the caller's list, and the next element shifts to index 0, so
         // paramDefs and then settings are taken in order.
         Element paramDefs = parameters.removeChild(0);
         Element settings = parameters.removeChild(0);

         Element deviceIds = getDeviceIds(paramDefs);

         // Return information on a single device
         if (deviceIds.getNumChildren() == 1) {
           // Exactly one device gives per-device info; zero or several devices give global info
           // for the setting type.
           return Settings.getDeviceSettings(deviceIds.getChild(0).stringValue(), settings);

         // Return information on a Global List of devices
         } else {
           return Settings.getGlobalSettings(paramDefs.getChild("settingType").stringValue(), settings);
         }
      }
   }

   private static class SetSetting implements SettingManagerCommand {

      SetSetting() { }

      public Element eval(Element implementation, ListElem parameters)
         throws ObjectStoreException {

         // Four parameters are required and taken in this order: task name, paramDefs, settings
         // and callback details.
         Element taskName = parameters.removeChild(0);
         Element paramDefs = parameters.removeChild(0);
         Element settings = parameters.removeChild(0);
         Element callbackDetails = parameters.removeChild(0);
         Element deviceIds = getDeviceIds(paramDefs);
         String category = paramDefs.getChild("settingType").stringValue();

         // parameters only contains finishTime... if it exists
         Element finishTime;
         try {
            finishTime = parameters.removeChild(0);
         } catch (NoSuchElementException e) {

            // no finish time was specified so use infinite timeout
            finishTime = NullElem.getInstance();
         }

         // Check to see if global settings should be forced for individual settingtype
         boolean _forceGlobal = false;
         try {
            // A missing _forceGlobal flag leaves it false.
            _forceGlobal = paramDefs.getChild("_forceGlobal").booleanValue();
         } catch (NoSuchElementException e) { }

         // Outcomes: one device and not forced runs the single-device method; more than one
         // device, or forced with any count including zero, runs the multiple-device method; zero
         // devices and not forced throws.
         if (deviceIds.getNumChildren() == 1 && !_forceGlobal) {

            // Run the task on a single device
			String deviceId = deviceIds.getChild(0).stringValue();
            SingleDeviceSetSettingTaskMethod m =
               new SingleDeviceSetSettingTaskMethod(category, settings, deviceId);

            // ApplyMethod runs the task method over the device list and returns its result once
            // execution finishes.
            return new ApplyMethod(taskName, m, deviceIds, callbackDetails, finishTime)
                                       .startSynchronousExecution();
         } else if (deviceIds.getNumChildren() > 1 || _forceGlobal) {

            MultipleDeviceSetSettingTaskMethod m =
               new MultipleDeviceSetSettingTaskMethod(category, settings);

            return new ApplyMethod(taskName, m, deviceIds, callbackDetails, finishTime)
                                       .startSynchronousExecution();
         } else {
            throw new ObjectStoreException("settingmanager.SettingManager$SetSetting error");
         }
      }
   }

   private static class StopSetSetting implements SettingManagerCommand {

      StopSetSetting() { }

      public Element eval(Element implementation, ListElem parameters)
         throws ObjectStoreException {

         try {
            // A missing task name or a failing stopTask is swallowed; the command always returns
            // null.
            String taskName = parameters.removeChild(0).stringValue();
            ApplyMethod.stopTask(taskName);
         } catch (ObjectStoreException e) { }

         return NullElem.getInstance();
      }
   }

   private static class GetSettingInfoByGroup implements SettingManagerCommand {
      GetSettingInfoByGroup() { }
      public Element eval(Element implementation, ListElem parameters)
         throws ObjectStoreException {
         try {
           // Position 0 is the setting type and position 1 is the group; a missing type or group
           // gives an empty map.
           return _settingsObject.getChild(parameters.getChild(0).stringValue())
                                 .getChild(parameters.getChild(1).stringValue());
         } catch (ObjectStoreException e) { }
         return new MapElem();
      }
   }

   private static class GetSettingInfoByType implements SettingManagerCommand {
      GetSettingInfoByType() { }
      public Element eval(Element implementation, ListElem parameters)
         throws ObjectStoreException {
         try {
           // A missing setting type gives an empty map instead of an error.
           return _settingsObject.getChild(parameters.getChild(0).stringValue());
         } catch (ObjectStoreException e) { }
         return new MapElem();
      }
   }

   private static class ListGroups implements SettingManagerCommand {
      ListGroups() { }
      public Element eval(Element implementation, ListElem parameters)
         throws ObjectStoreException {

         try {
            ListElem s = new ListElem();
            // Lists the group names of the given setting type.
            Element s1 = _settingsObject.getChild(parameters.getChild(0).stringValue());

            Enumeration e = s1.getChildNames();

            while (e.hasMoreElements()) {
               s.add((String)e.nextElement());
            }
            return s;
         } catch (ObjectStoreException e) {
            // The lookup error is replaced by a generic message.
            throw new ObjectStoreException("Invalid setting type.");
         }
      }
   }

   private static class ListSettingsByGroup implements SettingManagerCommand {
      ListSettingsByGroup() { }
      public Element eval(Element implementation, ListElem parameters)
         throws ObjectStoreException {

         try {
            ListElem s = new ListElem();
	    Element s1 = _settingsObject.getChild(parameters.getChild(0).stringValue())
                                        .getChild(parameters.getChild(1).stringValue());

            Enumeration e = s1.getChildNames();

            while (e.hasMoreElements()) {
               s.add((String)e.nextElement());
            }
            return s;
         } catch (ObjectStoreException e) {
            throw new ObjectStoreException("Invalid setting type or group.");
         }
      }
   }

   private static class ListSettings implements SettingManagerCommand {
      ListSettings() { }
      public Element eval(Element implementation, ListElem parameters)
         throws ObjectStoreException {

         try {
            ListElem s = new ListElem();
	    Element s1 = _settingsObject.getChild(parameters.getChild(0).stringValue());

            ElementIterator e = s1.iterator();

            while (e.hasNext()) {
               // The group name must be read before next() advances; group "G" with settings "a"
               // and "b" adds "G.a" and "G.b".
               String groupName = e.nextName();
               Enumeration groups = e.next().getChildNames();

               while (groups.hasMoreElements()) {
                  s.add(groupName + "." + groups.nextElement());
               }
            }

            return s;
         } catch (ObjectStoreException e) {
            throw e;
         }
      }
   }

   private static class ListTypes implements SettingManagerCommand {
      ListTypes() { }
      public Element eval(Element implementation, ListElem parameters)
         throws ObjectStoreException {

         ListElem s = new ListElem();

         // Lists every top-level setting type name.
         Enumeration types = _settingsObject.getChildNames();

         while (types.hasMoreElements()) {
            s.add((String)types.nextElement());
         }

         return s;
      }
   }

   private static class GetPolicySettingInfoByType implements SettingManagerCommand {
      GetPolicySettingInfoByType() { }
      public Element eval(Element implementation, ListElem parameters)
         throws ObjectStoreException {

         try {
            // On a cache hit the stored view is returned; a missing type raises
            // NoSuchElementException and leads to building it.
            return _policySettings.getChild(parameters.getChild(0).stringValue());
         } catch (NoSuchElementException e) {

            // On a miss, the full info is fetched through settingManager's GetSettingInfoByType
            // and cloned, so the pruning below works on the clone.
            Element info = (Element)ObjectStore.callMethod("settingManager",
                                                           "GetSettingInfoByType",
                                                           parameters).clone();

            ElementIterator i1 = info.iterator();
            while (i1.hasNext()) {

               boolean empty = true;
               String groupName = i1.nextName();

               Element group = i1.next();
               ElementIterator s = group.iterator();
               while (s.hasNext()) {

                  try {
                     String settingName = s.nextName();
                     // A setting whose _policyApplicable is false is removed; a setting without
                     // the flag is kept and counts as present.
                     if (!s.next().getChild("variableInformation").getChild("_policyApplicable").booleanValue()) {
                        group.removeChild(settingName);
                     } else {
                        empty = false;
                     }
                  } catch (NoSuchElementException ex) {
                     empty = false;
                  }

               }

               // A group left with no policy-applicable settings is dropped from the view.
               if (empty) { info.removeChild(groupName); }
            }

            // Cached until ReloadSettingInformation, so the type is built only once.
            _policySettings.addChild(parameters.getChild(0).stringValue(), info);

            return info;
         }
      }
   }

   private static class ReloadSettingInformation implements SettingManagerCommand {
      ReloadSettingInformation() { }
      public Element eval(Element implementation, ListElem parameters)
         throws ObjectStoreException {
           // Re-reads the tree and empties the policy cache so the views are rebuilt from the new
           // data.
           _settingsObject = ObjectStore.getAttribute("Settings");
           _policySettings = new MapElem();

          return NullElem.getInstance();
      }
   }
}
