/*
 * Runs the scheduling operation named by the first constructor parameter and keeps a persistent
 * list of scheduled-action records for each service under "_schedule". Each record is a map
 * holding service, schedule, parameters and scheduleId. Registering an action with
 * SchedulerService writes _schedulerId, _reschedule, nextRun and status into that schedule map.
 * Schedule ids come from a persisted "_scheduleId" counter, while scheduler ids come from
 * SchedulerService. When its timer fires, an action starts a Task named
 * "serviceManager._scheduledAction" with the service name and schedule id; scheduledAction then
 * runs the service's "Control" method with the stored parameters and records the result.
 */
package services;

import core.BooleanElem;
import core.Element;
import core.ElementIterator;
import core.IntegerElem;
import core.ListElem;
import core.MapElem;
import core.NoSuchElementException;
import core.NonterminalElem;
import core.NumberElem;
import core.ObjectStore;
import core.ObjectStoreException;
import core.OperationElem;
import core.StringElem;
import core.Task;

import logging.Severity;
import logging.log;

import scheduler.Action;
import scheduler.SchedulerService;

/** Provides methods for adding, removing, and running tasks on a schedule. */
public class ServiceScheduler extends OperationElem {

    /**
     * Holds the constructor's list. Its first child names the operation that every eval call
     * performs, so one instance serves exactly one operation.
     */
    private ListElem _parameters;

    public Element eval(Element _this, ListElem operationArgs) throws ObjectStoreException {

        // The operation comes from construction, not from the call. Each branch takes its
        // arguments from the front with removeChild(0), and Java evaluates arguments left to
        // right, so the argument order must match each method's parameter order.
        String scheduler = _parameters.getChild(0).stringValue();

        if (scheduler.equals("ScheduleService"))
            return scheduleService(operationArgs.removeChild(0).stringValue(),
                                                   operationArgs.removeChild(0),
                                                   operationArgs.removeChild(0));
        else if (scheduler.equals("UnscheduleService")) {
            // The service name is always taken first. A second argument, if present, is the
            // schedule id of a single action.
            String serviceName = operationArgs.removeChild(0).stringValue();
            Element scheduleId;
            try {
                // If taking a second argument throws ObjectStoreException, the branch falls back
                // to unscheduling every action of the service.
                scheduleId = operationArgs.removeChild(0);
            } catch (ObjectStoreException ose) {
                return unscheduleService(serviceName);
            }
            return unscheduleService(serviceName, scheduleId);
        } else if (scheduler.equals("unscheduleServices"))
            return unscheduleServices();
        else if (scheduler.equals("RescheduleService"))
                return rescheduleService(operationArgs.removeChild(0).stringValue(), operationArgs.removeChild(0),
                                         operationArgs.removeChild(0), operationArgs.removeChild(0));
        else if (scheduler.equals("rescheduleServices"))
            return rescheduleServices();
        else if (scheduler.equals("ListSchedule")) {
            try {
                // As with UnscheduleService, a failure to take a service name switches to listing
                // the schedules of all registered services.
                return listServiceSchedule(operationArgs.removeChild(0).stringValue());
            } catch (ObjectStoreException ose) {
                return listServicesSchedule();
            }
        } else if (scheduler.equals("updateSchedule"))
            return updateSchedule(operationArgs.removeChild(0).stringValue(),
                                  operationArgs.removeChild(0), operationArgs.removeChild(0),
                                  operationArgs.removeChild(0));
        else if (scheduler.equals("updateScheduleStatus"))
            return updateScheduleStatus(operationArgs.removeChild(0).stringValue(),
                                        operationArgs.removeChild(0), operationArgs.removeChild(0));
        else if (scheduler.equals("GetScheduledAction")) {
            return getScheduledAction(operationArgs.removeChild(0).stringValue(),
                                      operationArgs.removeChild(0));
        } else if (scheduler.equals("getScheduledActionBySchedulerId"))
            return getScheduledActionBySchedulerId(operationArgs.removeChild(0).stringValue(),
                                                   operationArgs.removeChild(0));
        else if (scheduler.equals("scheduledAction"))
            return scheduledAction(operationArgs.removeChild(0).stringValue(), operationArgs.removeChild(0));
                    
        else {
            // Unknown operation names are not thrown as errors. They are logged as a warning and
            // the same message is returned to the caller as a string.
            log.write("services", Severity.WARNING, "ServiceManager: " + scheduler + " not Implemented.");
            return new StringElem("ServiceManager: " + scheduler + " not Implemented.");
        }
    }

    /** Schedule a service method.
     *  @param serviceName the name of the service.
     *  @param schedule defines when to run the service method.
     *  @param parameters are the parameters passed to the service method.
     *  @returns scheduleId a unique id for the scheduled action
     */
    private Element scheduleService(String serviceName, Element schedule, Element parameters) {

        log.write("services", Severity.INFORMATION, "serviceManager.scheduleService: " + serviceName);

        // The action must be registered before it is saved. Registration writes _schedulerId,
        // _reschedule, nextRun and status into the schedule, so the saved record already carries
        // them.
        Element scheduleId = scheduleAction(serviceName, schedule, parameters);

        saveScheduledAction(serviceName, schedule, parameters, scheduleId);

        return scheduleId;
    }

    /** Remove a scheduled service action.
     *  @param serviceName the name of the service.
     *  @param scheduleId the id of the event to remove.
     *  @returns the given scheduleId
     */
    private Element unscheduleService(String serviceName, Element scheduleId) {
        log.write("services", Severity.INFORMATION, "serviceManager.unscheduleService: " + serviceName + " " + scheduleId);
        
        // The record is looked up while it still exists, so that its _schedulerId can cancel the
        // timer. Only after that is the record removed from the persistent list.
        unscheduleAction(serviceName, getScheduledAction(serviceName, scheduleId));
        
        removeScheduledAction(serviceName, scheduleId);
        
        return scheduleId;
    }

    /** Unschedule all actions for one service.
     */
    private Element unscheduleService(String serviceName) {
       
        log.write("services", Severity.INFORMATION, "serviceManager.unscheduleService: " + serviceName);
        
        // Throws ObjectStoreException if the service has no saved list. Each record's scheduleId
        // is handed to the two-argument overload, which both cancels the timer and deletes the
        // record.
        ElementIterator scheduledActions = getScheduledActions(serviceName).iterator();

        while (scheduledActions.hasNext()) {
            Element scheduledAction = scheduledActions.next();
            unscheduleService(serviceName, scheduledAction.getChild("scheduleId"));
        }

        return BooleanElem.TRUE;
    }

    /** Unschedule all actions for all services.
     */
    private Element unscheduleServices() {

        // Each entry under "_schedule" maps a service name to its list of records. Only the
        // SchedulerService timers are cancelled here; the saved records stay, so
        // rescheduleServices can restore them. An ObjectStoreException for one service skips the
        // rest of that service and moves on to the next.
        ElementIterator psIt = ServiceManager.getPersistentData("_schedule").iterator();

        while (psIt.hasNext()) {
            try {

                String serviceName = psIt.nextName();
                ListElem scheduledActions = (ListElem)psIt.next();

                for (int i=0; i < scheduledActions.getNumChildren(); i++) {
                    Element scheduledAction = scheduledActions.getChild(i);
                    unscheduleAction(serviceName, scheduledAction);
                }
                
            } catch (ObjectStoreException ose) {}
        }
        
        return BooleanElem.TRUE;
    }

    /** Reschedule a scheduled service action
     *  @param serviceName the name of the service.
     *  @param scheduleId the id of the event to remove.
     *  @param schedule defines when to run the service method.
     *  @param parameters are the parameters passed to the service method.
     *  @returns scheduleId a unique id for the scheduled action
     */
    private Element rescheduleService(String serviceName, Element scheduleId, Element schedule, Element parameters) {
        log.write("services", Severity.INFORMATION, "serviceManager.rescheduleService: " + serviceName + " " + scheduleId);
        
        // The old action is cancelled and its record dropped, then a fresh scheduleId is drawn
        // from the counter. The caller gets the new id back, not the one it passed in.
        unscheduleAction(serviceName, getScheduledAction(serviceName, scheduleId));
        
        removeScheduledAction(serviceName, scheduleId);

        Element newScheduleId = scheduleAction(serviceName, schedule, parameters);

        saveScheduledAction(serviceName, schedule, parameters, newScheduleId);

        return newScheduleId;
    }

    /** Reschedule all services 
     */
    private Element rescheduleServices() {

        // Rebuilds timers from the saved records, keeping their existing scheduleIds and drawing
        // nothing from the counter. Only records whose schedule has _reschedule true are restored.
        // Registering again overwrites _schedulerId, nextRun and status in the stored schedule.
        ElementIterator psIt = ServiceManager.getPersistentData("_schedule").iterator();

        while (psIt.hasNext()) {
            try {

                String serviceName = psIt.nextName();
                ListElem scheduledActions = (ListElem)psIt.next();

                for (int i=0; i < scheduledActions.getNumChildren(); i++) {

                    Element scheduledAction = scheduledActions.getChild(i);
                    if (scheduledAction.getChild("schedule").getChild("_reschedule").booleanValue()) {
                        scheduleAction(serviceName, scheduledAction.getChild("schedule"), 
                                       scheduledAction.getChild("scheduleId"), scheduledAction.getChild("parameters"));
                    }
                }
                
            } catch (ObjectStoreException ose) {}
        }
        
        return BooleanElem.TRUE;
    }

    /** List the scheduled actions for one service.
     */
    private Element listServiceSchedule(String serviceName) {
        // Starts as an empty list, so a service with no saved records yields an empty list instead
        // of an error.
        Element scheduledActions = new ListElem();
        try {
            scheduledActions = getScheduledActions(serviceName);
        } catch (ObjectStoreException ose) {
            // the list of scheduledActions will be empty.
        }
        return scheduledActions;
    }

    /** List the scheduled actions for all services.
     */
    private Element listServicesSchedule() {
        
        // Concatenates the records of every registered service in registry order. Services without
        // a saved list are skipped silently.
        Element registeredServices = ServiceManager.getRegisteredServices();
        
        ListElem scheduledActions = new ListElem();
        
        ElementIterator sIt = registeredServices.iterator();
        while (sIt.hasNext()) {
            String serviceName = sIt.next().stringValue();
            try {
                scheduledActions.addChildren((ListElem)getScheduledActions(serviceName));
            } catch (ObjectStoreException ose) {}
        }
        
        return scheduledActions;
    }

    /** Attempt to run a scheduled service action.
     */
    private Element scheduledAction(String serviceName, Element scheduleId) {
        log.write("services", Severity.INFORMATION, "serviceManager.scheduledAction: " + serviceName + " " + scheduleId);
        try {

            Element scheduledAction = getScheduledAction(serviceName, scheduleId);

            Element parameters = scheduledAction.getChild("parameters");

            // The inner call turns the service name into a reference string, and the outer call
            // invokes that service's "Control" method with "run". The service receives a clone of
            // the parameters, not the stored element itself.
            Element result = ObjectStore.callMethod(
                ObjectStore.callMethod(
                    "serviceManager", "GetServiceReference", new ListElem().add(serviceName)).stringValue(), 
                "Control", new ListElem().add("run").add((Element)parameters.clone()));
            
            // The call's result is stored as lastRun on the saved record. Any ObjectStoreException
            // is logged and reported as FALSE rather than thrown.
            scheduledAction.addChild("lastRun", result);
            
            return BooleanElem.TRUE;
        } catch (ObjectStoreException ose) {
            log.write("services", Severity.WARNING, "serviceManager.scheduledAction: " + serviceName + " could not run scheduled action");
            return BooleanElem.FALSE;
        }
    }

    /**
     * Get a specific scheduled service action.
     *
     *@param serviceName the name of the service
     *@param scheduleId the id of the scheduled action
     */
    private Element getScheduledAction(String serviceName, Element scheduleId) throws ObjectStoreException {
        
        log.write("services", Severity.INFORMATION, "serviceManager.getScheduledAction: " + serviceName + " " + scheduleId);
        
        // The index refers to the same list that getScheduledActions returns, so it is valid only
        // until that list changes.
        int scheduledActionIdx = findScheduledAction(serviceName, scheduleId);
        
        return getScheduledActions(serviceName).getChild(scheduledActionIdx);
    }

    /**
     * Matches on the SchedulerService id kept in schedule._schedulerId, not on this class's own
     * scheduleId.
     */
    private Element getScheduledActionBySchedulerId(String serviceName, Element schedulerId) throws ObjectStoreException {

        log.write("services", Severity.INFORMATION, "serviceManager.getScheduledActionBySchedulerId: " + serviceName + " " + schedulerId);

        int scheduledActionIdx = findScheduledActionBySchedulerId(serviceName, schedulerId);

        return getScheduledActions(serviceName).getChild(scheduledActionIdx);
    }
    
    private Element updateSchedule(String serviceName, Element scheduleId, Element schedule, 
                                   Element add) throws ObjectStoreException {

        // When add is true, the children of the new schedule are merged into the stored schedule;
        // when it is false, they are removed. The stored record is changed in place.
        updateSchedule(getScheduledActionBySchedulerId(serviceName, scheduleId).getChild("schedule"),
                       schedule, add.booleanValue());

        return BooleanElem.TRUE;
    }
    

    private Element updateSchedule(Element currentSchedule, Element newSchedule, boolean add)
        throws ObjectStoreException {

        // The cast requires newSchedule to be a NonterminalElem.
        if (add)
            currentSchedule.addChildren((NonterminalElem)newSchedule);
        else
            currentSchedule.removeChildren((NonterminalElem)newSchedule);

        return currentSchedule;
    }

    private Element updateScheduleStatus(String serviceName, Element schedulerId, Element completed) 
        throws ObjectStoreException {
        
        // The completed argument is read as a boolean and decides whether the scheduler is told
        // that the action finished.
        updateScheduleStatus(getScheduledActionBySchedulerId(serviceName, schedulerId).getChild("schedule"), completed.booleanValue());

        return BooleanElem.TRUE;
    }

    private Element updateScheduleStatus(Element schedule, boolean completed) throws ObjectStoreException {

        // Marks the action completed only when asked. It then always copies the scheduler's next
        // run time and status into nextRun and status on the schedule.
        int schedulerId = schedule.getChild("_schedulerId").intValue();

        if (completed)
            SchedulerService.getInstance().setScheduledActionStatus(schedulerId, "completed");

        String timeToRun = SchedulerService.getInstance().getScheduledActionTimeToRun(schedulerId);

        schedule.addChild("nextRun", new StringElem(timeToRun));

        String status = SchedulerService.getInstance().getScheduledActionStatus(schedulerId);

        schedule.addChild("status", new StringElem(status));

        return schedule;
    }

    private Element newScheduleId() {

        // Returns the current counter value and persists that value plus one. For example, a
        // stored 5 returns 5 and stores 6; with no stored counter the result is 0 and 1 is stored.
        Element scheduleId = getScheduleId();

        setScheduleId(scheduleId.numberValue().longValue() + 1);
    
        return scheduleId;
    }

    private Element getScheduleId() {
        try {
            return ServiceManager.getPersistentData().getChild("_scheduleId");
        } catch (ObjectStoreException ose) {
            // A missing counter starts the id sequence at 0.
            return new NumberElem(new Long(0));
        }
    }

    private void setScheduleId(long scheduleId) {
        // Overwrites "_scheduleId" in the service manager's persistent data with a new NumberElem.
        ServiceManager.getPersistentData().addChild("_scheduleId", new NumberElem(new Long(scheduleId)));
    }

    private Element scheduleAction(String serviceName, Element schedule, Element parameters) {

        Element scheduleId = newScheduleId();

        // Draws a fresh id, then delegates to the overload that accepts a known id.
        return scheduleAction(serviceName, schedule, scheduleId, parameters);
    }

    /** Schedule an action with a known scheduleId.
     *  @param serviceName is the name of the service 
     *  @param schedule defines the schedule for running the service task.
     *  @param parameters are the parameters to the service's callback method.
     */
    private Element scheduleAction(final String serviceName, Element schedule, 
                                               final Element scheduleId, final Element parameters) {
        
        final String service_ = serviceName;
        final Element scheduleId_ = scheduleId;
        // Priority is fixed once, when the action is scheduled. Later edits to the schedule's
        // _priority have no effect on this action.
        final int priority_ = getSchedulePriority(schedule);
        
        // The action captures the service name, schedule id and priority. When fired, it starts a
        // Task with those values and then calls getResult on it.
        Action action = new Action(serviceName) {
                public void doIt() {
                    Task task = new Task(
                        "serviceManager._scheduledAction",
                        new ListElem().add(service_).add(scheduleId_),
                        priority_);
                    
                    task.start();

                    task.getResult();
                }};
        
        // The ServiceTimer built from the service name and schedule determines when
        // SchedulerService fires the action.
        ServiceTimer scheduleTimer = new ServiceTimer(serviceName, schedule);
        
        int schedulerId = SchedulerService.getInstance().newScheduledAction(action, scheduleTimer);

        // These entries are written into the caller's schedule element. rescheduleServices and the
        // scheduler-id lookups read them back later.
        schedule.addChild("_schedulerId", new IntegerElem(schedulerId));
        schedule.addChild("_reschedule", BooleanElem.TRUE);
        
        // Passing false only refreshes nextRun and status; it does not mark the action completed.
        updateScheduleStatus(schedule, false);
        
        return scheduleId;
    }

    /** Get the task priority named by the schedule's "_priority" entry.
     *  @param schedule defines the schedule for running the service task.
     *  @return the core priority, normal if none or an unknown one is given.
     */
    private int getSchedulePriority(Element schedule) {
        
        int priority;

        try {
            // The match ignores case, so "high" selects HIGH_CORE_PRIORITY. A missing entry or any
            // other name yields NORMAL_CORE_PRIORITY.
            String priStr = schedule.getChild("_priority").stringValue();

            if ("LOWEST".equals(priStr.toUpperCase()))
                priority = Task.LOWEST_CORE_PRIORITY;
            else if ("LOW".equals(priStr.toUpperCase()))
                priority = Task.LOW_CORE_PRIORITY;
            else if ("HIGH".equals(priStr.toUpperCase()))
                priority = Task.HIGH_CORE_PRIORITY;
            else
                priority = Task.NORMAL_CORE_PRIORITY;
        } catch (NoSuchElementException f) {
            priority = Task.NORMAL_CORE_PRIORITY;
        }

        return priority;
    }

    private void unscheduleAction(String serviceName, Element scheduledAction) {
        // Cancels only the timer registered in SchedulerService; the saved record is left
        // untouched.
        Element schedule = scheduledAction.getChild("schedule");
        SchedulerService.getInstance().removeScheduledAction(schedule.getChild("_schedulerId").intValue());
    }
    
    private void saveScheduledAction(String serviceName, Element schedule, Element parameters, Element scheduleId) {
        try {
            // The record keeps the schedule and parameters elements as given, so later changes to
            // the schedule, such as status updates, show up in the saved record.
            MapElem scheduledAction = new MapElem();
            scheduledAction.addChild("service", new StringElem(serviceName));
            scheduledAction.addChild("schedule", schedule);
            scheduledAction.addChild("parameters", parameters);
            scheduledAction.addChild("scheduleId", scheduleId);
            
            try {
                ((ListElem)ServiceManager.getPersistentData("_schedule").getChild(serviceName)).add(scheduledAction);
            } catch (ObjectStoreException ose2) {
                ServiceManager.getPersistentData("_schedule").addChild(serviceName, new ListElem().add(scheduledAction));
            }
        } catch (ObjectStoreException ose) {}
    }
    
    private int findScheduledAction(String serviceName, Element scheduleId) throws ObjectStoreException {
        
        // Scans the list in order and returns the index of the first record whose scheduleId has
        // the same intValue. For example, ids [3, 7, 9] searched for 7 give 1. No match throws
        // NoSuchElementException.
        int idx=0; 
        ElementIterator eIt = ((ListElem)getScheduledActions(serviceName)).iterator();

        while (eIt.hasNext()) {
            
            if (scheduleId.intValue() == eIt.next().getChild("scheduleId").intValue()) {
                return idx;
            }
            idx++;
        }
        
        throw new NoSuchElementException("Could not find scheduled action: " + scheduleId.stringValue());
    }

    private int findScheduledActionBySchedulerId(String serviceName, Element schedulerId) throws ObjectStoreException {
        
        // Works the same way as findScheduledAction, but compares against each record's
        // schedule._schedulerId.
        int idx=0; 
        ElementIterator eIt = ((ListElem)getScheduledActions(serviceName)).iterator();

        while (eIt.hasNext()) {

            if (schedulerId.intValue() == eIt.next().getChild("schedule").getChild("_schedulerId").intValue()) {
                return idx;
            }
            idx++;
        }
        
        throw new NoSuchElementException("Could not find scheduled action by scheduler id: " + schedulerId.stringValue());
    }

    private Element removeScheduledAction(String serviceName, Element scheduleId) throws ObjectStoreException {
        
        int scheduledActionIdx = findScheduledAction(serviceName, scheduleId);
        
        // Returns the removed record.
        return getScheduledActions(serviceName).removeChild(scheduledActionIdx);
    }

    /** Get the scheduled actions for a service.
     */
    private Element getScheduledActions(String serviceName) throws ObjectStoreException { 
        try {
            // Failures are logged and then rethrown, so callers such as eval and
            // listServiceSchedule can fall back on the exception.
            return ServiceManager.getPersistentData("_schedule").getChild(serviceName);
        } catch (ObjectStoreException ose) {
            log.write("services", Severity.INFORMATION, "ServiceManager.getScheduledActions: could not get scheduled actions for " + serviceName + ".");
            throw ose;
        }
    }

    public ServiceScheduler(ListElem parameters) {
        // The parameters list is kept as given, and its first child selects the operation.
        _parameters = parameters;
    }
}
