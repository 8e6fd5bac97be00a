/*
 * Rebuilds the device policy service's policies and points its scheduled actions at them. migrate
 * registers the service, rewrites the policies, rewrites the schedules, persists the service data
 * and unregisters the service, in that order. migrateScheduledPolicies reads _policyNameMap, which
 * only migratePolicies fills, so those two calls must not be swapped.
 */
package migration.v71to73;

import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.MapElem;
import core.ObjectStore;
import core.StringElem;

import migration.Migrate;

public class MigrateDevicePolicy implements Migrate
{
  /**
   * Maps each old policy name to the new policy element built for it; it is read when a scheduled
   * action's devicePolicy name is replaced.
   */
  private MapElem _policyNameMap = new MapElem();

  public void migrate( String input, String output, String optFile, String outputDir )
  {
    registerService();
    migratePolicies();
    migrateScheduledPolicies();
    persistServiceData();
    unregisterService();
  }

  private void migratePolicies()
  {
    Element service = getService();
    // The service data is cloned before the RemoveAll call, and the loop walks that clone.
    Element data = (Element)getServiceData().clone();
    ObjectStore.callMethod(service, "Configure",
       new ListElem().add("RemoveAll") );

    ElementIterator it = data.iterator();
    while( it.hasNext() ) {
      String policyName = it.nextName();
      Element policy = data.getChild(policyName);
      // Only policyDescription, policyType and settings carry over; any other child of the old
      // policy is dropped.
      Element newPolicy = new MapElem();

      newPolicy.addChild("policyDescription", policy.getChild("policyDescription") );
      newPolicy.addChild("policyType", policy.getChild("policyType") );
      newPolicy.addChild("settings", policy.getChild("settings") );

      _policyNameMap.addChild(policyName, newPolicy);

      Element params = new MapElem();
      params.addChild("name", new StringElem(policyName) );
      params.addChild("data", newPolicy );

      ObjectStore.callMethod( service, "Configure",
         new ListElem().add("Set").add(params) );

      it.next();
    }
  }

  private void migrateScheduledPolicies()
  {
    // Iterates a clone of the listing, because the loop unschedules and reschedules entries of
    // that same schedule.
    Element policies = (Element)getScheduledPolicies().clone();

    ElementIterator it = policies.iterator();
    while( it.hasNext() ) {
      Element scheduleId = it.next().getChild("scheduleId");
      Element action = getScheduledAction(scheduleId);
      Element schedule = action.getChild("schedule");
      Element params = action.getChild("parameters");
      // The second child of parameters holds the policy reference: its devicePolicy name is
      // removed and replaced by the policyId child of the matching entry in _policyNameMap.
      Element policy = params.getChild(1).removeChild("devicePolicy");
      Element policyId = _policyNameMap.getChild(policy.stringValue()).getChild("policyId");
      params.getChild(1).addChild("policyId", policyId);
      // The old action is removed, then scheduled again with its original schedule and the edited
      // parameters.
      ObjectStore.callMethod("serviceManager", "UnscheduleService",
                             new ListElem().add("DevicePolicy").add(scheduleId));
      ObjectStore.callMethod("serviceManager", "ScheduleService",
                             new ListElem().add("DevicePolicy").add(schedule).add(params));
    }
  }

  private void registerService()
  {
    ObjectStore.callMethod("serviceManager", "RegisterService",
                           new ListElem().add("DevicePolicy")
                                         .add("devicePolicyService"));
  }

  private void unregisterService()
  {
    ObjectStore.callMethod("serviceManager", "UnregisterService",
                           new ListElem().add("DevicePolicy"));
  }

  private Element getService()
  {
    return ObjectStore.callMethod("serviceManager", "GetService",
                                  new ListElem().add("DevicePolicy"));
  }

  private Element getServiceData()
  {
    return ObjectStore.callMethod("serviceManager", "GetServiceData",
                                  new ListElem().add("DevicePolicy"));
  }

  private Element getScheduledPolicies()
  {
    return ObjectStore.callMethod("serviceManager", "ListSchedule",
                                  new ListElem().add("DevicePolicy"));
  }

  private Element getScheduledAction(Element scheduleId)
  {
    return ObjectStore.callMethod("serviceManager",
        "GetScheduledAction", new ListElem().add("DevicePolicy").add(scheduleId));
  }

  private void persistServiceData()
  {
    // Sends "persist" to the service's persistent-data node so the rewritten policies are saved
    // before the service is unregistered.
    ObjectStore.callMethod("serviceManager._persistentData.DevicePolicy", new ListElem().add("persist"));
  }
}
