/*
 * Rule operation that describes one scheduled action as a map of its id, action name, status and
 * formatted next run time.
 */
package scheduler.rules;

import core.Element;
import core.IntegerElem;
import core.ListElem;
import core.MapElem;
import core.NoSuchElementException;
import core.OperationElem;
import core.StringElem;

import scheduler.ScheduledAction;
import scheduler.SchedulerException;
import scheduler.SchedulerService;

public class GetSchedule extends OperationElem {
    public core.Element eval(Element value, ListElem operands) {
        int scheduleID = operands.getChild(0).intValue();
        MapElem result;
        try {
            SchedulerService schedulerService = SchedulerService.getInstance();
            ScheduledAction action = schedulerService.getScheduledAction(
                    scheduleID);
            result = new MapElem();
            result.addChild("id", new IntegerElem(scheduleID));
            result.addChild("name", new StringElem(action.getAction().getName()));
            result.addChild("status", new StringElem(action.getStatus()));
            // The scheduler returns "unknown" when the queue cannot give a time, so this field
            // does not raise an error.
            result.addChild("nextRun", new StringElem(schedulerService.getScheduledActionTimeToRun(scheduleID)));
            return result;
        } catch ( SchedulerException se ) {
            // An id absent from the scheduler's list raises SchedulerException, which is reported
            // as NoSuchElementException for that id.
            throw new NoSuchElementException(scheduleID);
        }

    }
}
