/*
 * Rule operation that collects, for every registered scheduled action id, the result of calling
 * "get" with that id on the element passed in.
 */
package scheduler.rules;

import core.Element;
import core.ListElem;
import core.ObjectStore;
import core.OperationElem;

import java.util.Enumeration;
import java.util.Hashtable;

import scheduler.SchedulerService;

public class ListSchedule extends OperationElem {
    public core.Element eval(Element value, ListElem operands) {
        ListElem result = new ListElem();
        Hashtable scheduledActionList = SchedulerService.getInstance().getScheduledActionList();
        Enumeration keys = scheduledActionList.keys();
        // Entries follow Hashtable key order, not id order or schedule order.
        while(keys.hasMoreElements()) {
            Integer key = (Integer)keys.nextElement();
            result.add(ObjectStore.callMethod(value,"get",new ListElem().add(key)));
        }
        return result;
    }
}
