package settingmanager;

import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.MapElem;
import core.ObjectStore;
import core.ObjectStoreException;
import core.StringElem;

import device.GetVariableInfo;

import java.util.Enumeration;

import services.Service;

import transport.rules.CommunicationException;

import util.ApplyMethodAdapter;
import util.Parameter;

/**
 * Task method that applies one shared set of settings to each device of an ApplyMethod run. Each
 * device yields a map with a "state" and a "results" entry.
 */
public class MultipleDeviceSetSettingTaskMethod
    extends ApplyMethodAdapter {

    private Element _settings;
    private String _settingType;

    /**
     * Each child of settings must carry a "setting" named "group.name". The passed element itself
     * gains "info" children, taken from the global setting information.
     */
    public MultipleDeviceSetSettingTaskMethod(String settingType,
                                              Element settings) {

       // Get uncustomized setting informations
       ListElem customized = new ListElem();
       Enumeration e = settings.getChildren();
       while (e.hasMoreElements()) {
          customized.add(((Element)e.nextElement())
                             .getChild("setting")
                                 .stringValue());
       }

       Element info = Settings.getGlobalSettings(settingType, customized);

       // Add the uncustomized setting information
       e = settings.getChildren();
       while (e.hasMoreElements()) {
          // A setting with no global entry is left without "info", because the exception is
          // swallowed.
          try {
          Element setting = (Element)e.nextElement();
          setting.addChild("info",
              info.getChild(
                  setting.getChild("setting").stringValue())
                  .getChild("variableInformation"));
          } catch (Exception ex) {}
       }

       _settings = settings;
       _settingType = settingType;
       // The retry count falls back to 2 when the parameter is not set.
       setNumberOfRetries(Parameter.get("settingManager.NumberOfRetries", 2));
    }

    /**
    * Lookup the family dependent information for each setting and fill in the
    * info slot, and translate values from unique to family related where a
    * conversion exists.  If the family dependent information doesn't
    * exist then the info slot in the settings Element will
    * NOT be changed.
    * @param info The device implementation
    * @param settings The informatin about settings
    */
    private Element applyFamilyDependentDataToSettings(Element info, Element settings) {
       // The clone keeps the shared _settings unchanged, since family data differs from device to
       // device.
       Element r = (Element)settings.clone();
       ElementIterator i = r.iterator();

       while(i.hasNext()) {

          Element e = i.next();
          String lookupName = e.getChild("setting").stringValue();

          try {
			// Lookup setting name
             String setting = lookupName.substring(0, lookupName.indexOf('.'));
             String name = lookupName.substring(lookupName.indexOf('.') + 1);

             Element uniqueVariableInformation =
                 info.getChild("_settings").getChild(setting).getChild(name);

			 // Does the variable information have family dependent information?  If so replace uniqe information with
			 // family information
             if (uniqueVariableInformation.getChild("_familyDependentInfo").booleanValue()) {
					Element familyDependentInfo =
						GetVariableInfo.lookupFamilyDependentInformation(info,
											  uniqueVariableInformation.getChild("variableName").stringValue());
	                  e.addChild("info", familyDependentInfo.getChild("variableInformation"));
             }

          } catch (ObjectStoreException ex) { }

          try {
			// See if the value needs to be translated from family related to unique related
			String data = e.getChild("value").stringValue();

			Element typeConversions =
				info.getChild("_uniqueToFamilyConversion");

			if (typeConversions.hasChild(lookupName)) {
				// The value is looked up by its own text in the conversion table for this setting.
				// The result replaces the original value.
				e.addChild("value", typeConversions.getChild(lookupName).getChild(data));
			}
		  } catch (ObjectStoreException ex) { }
       }
       return r;
    }

    /**
    * This utility method checks responce to see if offline is required
    * @param responce The responce from calling the "setSetting" method
    * on the device
    */
    private boolean isDeviceOffLineRequired(Element responce) {

       ElementIterator i = responce.iterator();
       while (i.hasNext()) {

          if (i.next().equals(device.Settings._OFFLINE_REQUIRED)) {
             return true;
          }
       }
       return false;
    }

    public Element evaluate(Element deviceName) {

       String device = deviceName.stringValue();
       // State starts as error and is raised only after setSetting returns.
       Element state = Service.RC_ERROR_ELEM;
       Element results = new MapElem();

       try {

		 Element deviceImpl = ObjectStore.getObject(device);
		 Element s = applyFamilyDependentDataToSettings(deviceImpl, _settings);

          // Verify that SettingType and Device type match
          if (ObjectStore.getObject(device).getChild("category").stringValue().equals(_settingType)) {
		    results = ObjectStore.callMethod(deviceImpl, "setSetting",
                                                          new ListElem().add(s));
             // Warning is the default after a call. Success requires an empty response that also
             // has no offline-required entry.
             state = Service.RC_WARNING_ELEM;

             // if no offline required and all settings succeeded then change state to RC_SUCCESS_ELEM
             if (!isDeviceOffLineRequired(results) &&
                 results.getNumChildren() == 0) {

                state = Service.RC_SUCCESS_ELEM;
             }

             // indicate task was successfully run
             setSuccessful(deviceName);

          } else {
             // A category mismatch is recorded in the results map and not retried.
             results.addChild("ERROR", new StringElem(SettingManager.SettingTypeError));
             // Don't retry in the case of invalid settingType- info won't change
             setFailedNoRetries(deviceName);
          }

       } catch (CommunicationException e) {
		  // Only communication failures are retried. Every other exception fails the device
		  // without retries.
		  results.addChild("ERROR", new StringElem(e.getMessage()));
          setFailed(deviceName);
       } catch (Exception e) {
		  results.addChild("ERROR", new StringElem(e.getMessage()));
          setFailedNoRetries(deviceName);
       }

       Element final_result = new MapElem();

       final_result.addChild("state", state);
       final_result.addChild("results", results);

       return final_result;
    }
}
