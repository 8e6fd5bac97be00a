package services.devicePolicy;

import core.BooleanElem;
import core.Element;
import core.ListElem;
import core.MapElem;
import core.ObjectElem;
import core.ObjectStore;
import core.ObjectStoreException;
import core.OperationElem;
import core.StringElem;

import java.util.Enumeration;

import logging.Severity;
import logging.log;

/**
 * Applies a stored policy to a printer selection by building a PolicyTask and having the service
 * run it through _runTask.
 */
public class Application extends OperationElem
{
    private static final String LoggingId = "services.devicePolicy";
    private static final String DevicePolicyApplication = "applying device policy";

    public Element eval(
        Element context,
        ListElem parameters
        ) throws ObjectStoreException
    {
        // The request map is removed from the parameter list, so the caller's list is one element
        // shorter afterwards.
        Element request = parameters.removeChild(0);
        Element taskId = request.getChild("taskId");
        Element printerSelection = request.getChild("printerSelection");
        Element policyId = request.getChild("policyId");

        Element data = services.Service.getServiceData(context);
        Element policy = data.getChild(policyId.stringValue());

	// This address must match the one PolicyTask builds for its observed object. For example,
	// context "devicePolicy" and task "t1" give "devicePolicy._observedIds.t1".
	String observedContainer = ObjectStore.getName(context) + "._observedIds";
	Element observedId = new StringElem(observedContainer + "." + taskId.stringValue());

        Element policySettings = getPolicySettings(policy);

        // This query has the same fields Conformance and Generation pass to
        // Generation.getDeviceIds, plus _forceGlobal.
        MapElem settingQuery = new MapElem();
        settingQuery.addChild("_forceGlobal", BooleanElem.TRUE);
        settingQuery.addChild("settingType", policy.getChild("policyType"));
        settingQuery.addChild("typeName", printerSelection.getChild("typeName"));
        settingQuery.addChild("typeData", printerSelection.getChild("typeData"));

        Element userData = Configure.getUserData(policy);

        // _runTask will instantiate the task, hook it to this service, and call run on the object
        // it never gives back the actual object to the caller.
        // so we instantiate it here, because we need to hold onto it so we can access the result data.
        // of course we must pass everything required to instantiate the task :-)
        ListElem taskParams = (ListElem)new ListElem().add(taskId).add(settingQuery).add(policySettings).add(userData).add(observedId);
        // taskParams goes unchanged to settingManager SetSetting, so the order taskId, query,
        // settings, userData, observedId is part of that call's contract.
        PolicyTask task = new PolicyTask(context, taskId, userData, taskParams
                                    );
        ListElem params = (ListElem)new ListElem().add(new ObjectElem(task));
        // now ask the service to run the task

        if (log.isLoggingEnabled(Severity.INFORMATION,LoggingId))
        {
            log.write(LoggingId,Severity.INFORMATION,policy.print(DevicePolicyApplication));
        }

        // Results are read only when _runTask reports true. The failure constant is cloned so
        // callers never hold the shared instance.
        if (ObjectStore.callMethod(context, "_runTask", params).booleanValue())
        {
            // we do this here, because we need to pass back the results, so
            // we put them together. this way we do not need to instantiate the task twice.
            return services.Service.generateServiceFeedback(task.getResults());
        }
        return (Element)services.Service.RC_APPLICATION_FAILURE.clone();
    }

    /**
     * Turns the policy's settings map into a list of {setting, value} entries, in getChildNames
     * order. An empty map gives an empty list.
     */
    private Element getPolicySettings(Element policy)
    {
        ListElem settings = new ListElem();
        Element settingsElem = policy.getChild("settings");
        policy.getChild("policyType").stringValue();
        for(Enumeration names = settingsElem.getChildNames(); names.hasMoreElements(); )
        {
            MapElem entry = new MapElem();
            String settingName = (String) names.nextElement();
            entry.addChild("setting",new StringElem(settingName));
            entry.addChild("value",settingsElem.getChild(settingName));
            settings.add(entry);
        }
        return settings;
    }


}
