/*
 * Rule operation that removes the scheduled action whose id is the first operand and returns the
 * null element.
 */
package scheduler.rules;

import core.Element;
import core.ListElem;
import core.NullElem;
import core.OperationElem;

import scheduler.SchedulerService;

public class Unschedule extends OperationElem {
    public core.Element eval(Element value, ListElem operands) {
        Element actionIdElement = operands.getChild(0);
        SchedulerService.getInstance().removeScheduledAction(actionIdElement.intValue());
        return NullElem.getInstance();
    }
}
