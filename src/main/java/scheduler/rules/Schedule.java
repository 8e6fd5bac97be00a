/*
 * Rule operation that turns a rule name and a poll frequency into a repeating scheduled action and
 * returns the scheduler's id for it.
 */
package scheduler.rules;

import core.Element;
import core.IntegerElem;
import core.ListElem;
import core.OperationElem;
import core.Task;

import scheduler.Action;
import scheduler.SchedulerService;

import schedulerImpl.PollRelativeTimer;

/**
 * Schedules the rule named by the first operand to run repeatedly,
 * with the poll frequency given by the second operand.
 *
 */

public class Schedule extends OperationElem {
    public core.Element eval(Element context, ListElem operands) {
        final Element actionElement = operands.getChild(0);
        Element pollFrequencyElement = operands.getChild(1);
        // The whole operand list, name and frequency included, is what the rule receives on each
        // run.
        final ListElem paramList = operands;
        Action instance = new Action(actionElement.stringValue()) {
            public void doIt()
            {
                // Each run starts a fresh Task for the named rule and calls getResult before doIt
                // returns.
                Task pjt = new Task(
                    actionElement.stringValue(), paramList);
                pjt.start();
                pjt.getResult();
            }
        };
        PollRelativeTimer pollRelativeTimer = new PollRelativeTimer(pollFrequencyElement.intValue());
        int scheduledActionId = SchedulerService.getInstance().newScheduledAction(instance, pollRelativeTimer); 
        return new IntegerElem(scheduledActionId);
    }
}
