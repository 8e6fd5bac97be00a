/*
 * Compares a stored policy with the live settings of each selected device and reports, for each
 * device, the settings whose values differ. The policy is looked up by policyId, and its setting
 * names are requested from each device through getSetting. The device's reply is normalised by
 * Generation.extractCurrentSettings before the comparison. Each device gets a state: success,
 * warning when any setting differs, or error when talking to it throws ObjectStoreException. The
 * results map is then wrapped by the shared service feedback helper.
 */
package services.devicePolicy;

import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.MapElem;
import core.NullElem;
import core.ObjectStore;
import core.ObjectStoreException;
import core.OperationElem;
import core.StringElem;

import logging.Severity;
import logging.log;

public class Conformance extends OperationElem
{
    private static final String LoggingId = "services.devicePolicy";
    private static final String DevicePolicyConformance = "checking device policy conformance";

    // ([ policyId, printerSelection ]): each selected device with the policy settings it differs in,
    // [ <device id> = [ state, results = [ <setting> = [ policy, device ] ] ] ]
    public Element eval(
        Element context,
        ListElem parameters
        ) throws ObjectStoreException
    {
        Element request = parameters.removeChild(0);
        Element printerSelection = request.getChild("printerSelection");
        // The policy must already be stored under the given policyId. Its settings map drives both
        // the names requested from devices and the comparison.
        Element policy = services.Service.getServiceData(context).getChild(request.getChild("policyId").stringValue());
        Element policySettings = policy.getChild("settings");

        ListElem settingNames = new ListElem();
        for(ElementIterator names = policySettings.iterator(); names.hasNext(); names.next())
            settingNames.add(names.nextName());

        MapElem deviceQuery = new MapElem();
        deviceQuery.addChild("settingType",policy.getChild("policyType"));
        deviceQuery.addChild("typeName",printerSelection.getChild("typeName"));
        deviceQuery.addChild("typeData",printerSelection.getChild("typeData"));

        MapElem results = new MapElem();
        // Device selection follows Generation.getDeviceIds, so an unknown typeName selects no
        // devices and yields an empty results map.
        for(ElementIterator ids = Generation.getDeviceIds(deviceQuery).iterator(); ids.hasNext(); )
        {
            String deviceId = ids.next().stringValue();
            MapElem differences = new MapElem();
            Element state = services.Service.RC_SUCCESS_ELEM;
            try {
                Element device = ObjectStore.getObject(deviceId);
                // Each device call gets its own copy of the name list rather than the shared one.
                Element currentSettings = ObjectStore.callMethod(device,"getSetting",new ListElem().add(settingNames.clone()));
                Element deviceSettings = Generation.extractCurrentSettings(device,currentSettings);
                for(ElementIterator iter = policySettings.iterator(); iter.hasNext(); )
                {
                    String settingName = iter.nextName();
                    Element policyValue = iter.next();
                    // A setting the device did not report is compared as NullElem, using its
                    // string form like any other value.
                    Element deviceValue = deviceSettings.hasChild(settingName) ? deviceSettings.getChild(settingName) : NullElem.getInstance();
                    // Values are compared by their string form, so an integer 2 on the device
                    // matches a policy value "2". For example, a policy Duplex of 1 against a
                    // device Duplex of 0 gives results Duplex = [ policy 1, device 0 ] and state
                    // warning.
                    if (!policyValue.stringValue().equals(deviceValue.stringValue())) {
                        MapElem difference = new MapElem();
                        difference.addChild("policy",policyValue);
                        difference.addChild("device",deviceValue);
                        differences.addChild(settingName,difference);
                        state = services.Service.RC_WARNING_ELEM;
                    }
                }
            } catch (ObjectStoreException ose) {
                differences.addChild("ERROR",new StringElem(ose.getMessage()));
                state = services.Service.RC_ERROR_ELEM;
            }
            MapElem deviceResult = new MapElem();
            deviceResult.addChild("state",state);
            deviceResult.addChild("results",differences);
            results.addChild(deviceId,deviceResult);
        }

        if (log.isLoggingEnabled(Severity.INFORMATION,LoggingId))
        {
            log.write(LoggingId,Severity.INFORMATION,results.print(DevicePolicyConformance));
        }
        return services.Service.generateServiceFeedback(results);
    }

}
