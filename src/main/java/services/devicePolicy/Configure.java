/*
 * Handles configuration requests for stored device policies, dispatching a method name to get,
 * save, copy, rename, remove or list the policies kept in the service's data, where set and copy
 * store each policy under its policyId. Saves, copies, renames and removals notify the service's
 * observers with a "change" event carrying an action word, an id or name, and the summary built by
 * getUserData. New ids come from a counter kept in the service manager's persistent data, so each
 * new id is one above the last. Type listing and setting info requests are passed on to
 * settingManager.
 */
package services.devicePolicy;

import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.MapElem;
import core.NoSuchElementException;
import core.NullElem;
import core.NumberElem;
import core.ObjectStore;
import core.ObjectStoreException;
import core.OperationElem;
import core.StringElem;

import logging.Severity;
import logging.log;

import services.ServiceManager;

public class Configure extends OperationElem
{
    private static final String LoggingId = "services.devicePolicy";

    private static final String MsgMethod = "DevicePolicy: invoking- ";
    private static final String MsgGet = "DevicePolicy Configure: get()- ";
    private static final String MsgSet = "DevicePolicy Configure: set()- ";
    private static final String MsgCopy = "DevicePolicy Configure: copy()- ";
    private static final String MsgRename = "DevicePolicy Configure: rename()- ";
    private static final String MsgRemove = "DevicePolicy Configure: remove()- ";
    private static final String MsgRemoveAll = "DevicePolicy Configure: removeAll()";
    private static final String MsgList = "DevicePolicy Configure: list()";
    private static final String MsgListDevicePolicyTypes = "DevicePolicy Configure: listDevicePolicyTypes()";
    private static final String MsgGetSettingInfoByType = "DevicePolicy Configure: getSettingInfoByType()";

    private static final String Saved = "Saved";
    private static final String Copied = "Copied";
    private static final String Renamed = "Renamed";
    private static final String Removed = "Removed";

    public Element eval(
        Element context,
        ListElem parameters
        ) throws ObjectStoreException
    {
        // The method name is removed from the parameters, so the request data, if any, then sits
        // at index 0. When no data argument is present, data stays null; Get, Set, Copy, Rename
        // and Remove all read children from it.
        String method = parameters.removeChild(0).stringValue();
        Element data = null;
        try {
            data = parameters.getChild(0);
        } catch (NoSuchElementException nsee) {
            data = null;
        }

        if (method.equals("Get"))
            return get(context, data);
        if (method.equals("Set"))
            return set(context, data);
        if (method.equals("Copy"))
            return copy(context, data);
        if (method.equals("Rename"))
            return rename(context, data);
        if (method.equals("Remove"))
            return remove(context, data);
        if (method.equals("RemoveAll"))
            return removeAll(context);
        if (method.equals("List"))
            return list(context);
	if (method.equals("ListDevicePolicyTypes"))
            return listDevicePolicyTypes();
	if (method.equals("GetSettingInfoByType"))
            return getSettingInfoByType(data);

	// Method names are matched case-sensitively, and an unknown method yields NullElem rather than
	// an error.
	return NullElem.getInstance();
    }

    /**
     * Returns the stored policy element itself. The "name" argument must be the storage key, which
     * set and copy make the policyId.
     */
    private Element get(Element context, Element arguments)
    {
        String key = arguments.getChild("name").stringValue();
        log.write(LoggingId, Severity.INFORMATION, MsgGet + key);
        Element mgr = services.Service.getServiceData(context);
        return mgr.getChild(key);
    }

    /**
     * An existing policyId in the data is kept, so saving a loaded policy overwrites its entry;
     * without one, a new id is assigned. The "name" argument becomes policyName, replacing any
     * name already in the data. Returns the id under which the policy was stored.
     */
    private Element set(Element context, Element arguments)
    {
        Element data = arguments.getChild("data");
        String key = arguments.getChild("name").stringValue();
        Element policyId = null;
        try {
            policyId = data.getChild("policyId");
        } catch (NoSuchElementException nsee) {
            policyId = newPolicyId();
            data.addChild("policyId", policyId);
        }
        data.addChild("policyName",new StringElem(key));
        log.write(LoggingId, Severity.INFORMATION, MsgSet + policyId.stringValue());
        services.Service.getServiceData(context).addChild(policyId.stringValue(),data);
        // The Saved event carries the id and a summary built after the id and name were set, so
        // observers see the final values.
        Element event = new ListElem().add(Saved).add(policyId).add(getUserData(data));
        ObjectStore.callMethod(context,"notifyObservers",new ListElem().add("change").add(event));
        return policyId;
    }

    /**
     * Clones the stored policy so the copy can take its own id and name without touching the
     * source. The event names the source key, while the new id appears in the summary and is
     * returned.
     */
    private Element copy(Element context, Element arguments)
    {
        String key = arguments.getChild("name").stringValue();
        String saveAs = arguments.getChild("saveAs").stringValue();
        log.write(LoggingId, Severity.INFORMATION, MsgCopy + key);
        Element policyId = newPolicyId();
        Element policy = (Element)services.Service.getServiceData(context).getChild(key).clone();
        policy.addChild("policyId",policyId);
        policy.addChild("policyName",new StringElem(saveAs));
        services.Service.getServiceData(context).addChild(policyId.stringValue(),policy);
        Element event = new ListElem().add(Copied).add(key).add(getUserData(policy));
        ObjectStore.callMethod(context,"notifyObservers",new ListElem().add("change").add(event));
        return policyId;
    }

    /**
     * Only policyName changes. The entry stays under the same key, and its policyId is unchanged.
     */
    private Element rename(Element context, Element arguments)
    {
        String key = arguments.getChild("name").stringValue();
        String saveAs = arguments.getChild("saveAs").stringValue();
        log.write(LoggingId, Severity.INFORMATION, MsgRename + key);
        Element policy = services.Service.getServiceData(context).getChild(key);
        policy.addChild("policyName",new StringElem(saveAs));
        Element event = new ListElem().add(Renamed).add(key).add(getUserData(policy));
        ObjectStore.callMethod(context,"notifyObservers",new ListElem().add("change").add(event));
        return NullElem.getInstance();
    }


    private Element remove(Element context, Element arguments)
    {
        String key = arguments.getChild("name").stringValue();
        log.write(LoggingId, Severity.INFORMATION, MsgRemove + key);
        // removeChild hands back the removed policy, so its summary can still go into the Removed
        // event.
        Element policy = services.Service.getServiceData(context).removeChild(key);
        Element event = new ListElem().add(Removed).add(key).add(getUserData(policy));
        ObjectStore.callMethod(context,"notifyObservers",new ListElem().add("change").add(event));
        return NullElem.getInstance();

    }

    /**
     * Clears every stored policy in one step, and no change event is sent.
     */
    private Element removeAll(Element context)
    {
        log.write(LoggingId, Severity.INFORMATION, MsgRemoveAll);
        Element mgr = services.Service.getServiceData(context);
        mgr.removeChildren();
        return NullElem.getInstance();
    }

    private Element list(Element context)
    {
        Element data = services.Service.getServiceData(context);
        MapElem list = new MapElem();
        log.write(LoggingId, Severity.INFORMATION, MsgList);
        // The update step entries.next() moves past the entry whose name nextName read in the
        // body.
        for(ElementIterator entries = data.iterator(); entries.hasNext(); entries.next())
        {
            String policyId = entries.nextName();
            Element policy = data.getChild(policyId);
            // Each summary is keyed by policyId and copies the four summary fields; the settings
            // themselves are left out.
            MapElem entry = new MapElem();
            entry.addChild("policyId",new StringElem(policyId));
            entry.addChild("policyName",policy.getChild("policyName"));
            entry.addChild("policyType",policy.getChild("policyType"));
            entry.addChild("policyDescription",policy.getChild("policyDescription"));
            list.addChild(policyId,entry);
        }
        return list;
    }

    private Element listDevicePolicyTypes()
    {
        log.write(LoggingId, Severity.INFORMATION, MsgListDevicePolicyTypes);
        return ObjectStore.callMethod("settingManager","ListTypes",new ListElem());
    }

    private Element getSettingInfoByType(Element parms)
    {
        log.write(LoggingId, Severity.INFORMATION, MsgGetSettingInfoByType);
        // The data argument is cast to ListElem, so GetSettingInfoByType needs a list as its
        // parameter.
        return ObjectStore.callMethod("settingManager","_GetPolicySettingInfoByType",(ListElem)parms);
    }

    /**
     * Builds the summary used in the change events here and as task user data in Application. Each
     * of the four fields must be present in the policy, since getChild is called on each one.
     */
    static Element getUserData(Element policy)
    {
        MapElem userData = new MapElem();
        userData.addChild("policyId",policy.getChild("policyId"));
        userData.addChild("policyName",policy.getChild("policyName"));
        userData.addChild("policyType",policy.getChild("policyType"));
        userData.addChild("policyDescription",policy.getChild("policyDescription"));
        return userData;
    }

    /**
     * Uses the counter's current value as the id and stores that value plus one. For example, a
     * stored 4 gives "policy_4" and leaves 5 for the next call.
     */
    private Element newPolicyId()
    {
        Element lastId = getPolicyId();
        setPolicyId(lastId.numberValue().longValue() + 1);
        return new StringElem("policy_" + lastId.stringValue());
    }

    /**
     * If reading the persistent data throws ObjectStoreException, numbering starts from 0.
     */
    private Element getPolicyId()
    {
        Element lastId;
        try {
            lastId = ServiceManager.getPersistentData().getChild("_policyId");
        } catch (ObjectStoreException ose) {
            lastId = new NumberElem(new Long(0));
        }
        return lastId;
    }

    private void setPolicyId(long value)
    {
        ServiceManager.getPersistentData().addChild("_policyId",new NumberElem(new Long(value)));
    }

}
