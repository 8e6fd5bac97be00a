package purple.rules;

import core.Element;
import core.ListElem;
import core.ObjectStore;
import core.OperationElem;

/**
 * A rule to call a named method of an object, for code that can only run
 * rules (a core Task runs a rule by name).
 *
 * Usage is:
 * (call-method objectId methodName arg...)
 */

public class CallMethod extends OperationElem {
    public core.Element eval(Element context, ListElem args) {

        // removeChild changes args: the first two children are removed and the rest become the
        // method's arguments, so (call-method a.b m 1 2) calls m with (1 2).
        String objectId = args.removeChild(0).stringValue();
        String method = args.removeChild(0).stringValue();

        return ObjectStore.callMethod(objectId, method, args);
    }
}
