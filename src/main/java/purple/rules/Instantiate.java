package purple.rules;

import core.Element;
import core.ListElem;
import core.NullElem;
import core.ObjectStore;
import core.OperationElem;

/**
 * A rule that makes an object of a class and puts it in the store.
 * params : (className, objectId, constructor arguments)
 */
public class Instantiate extends OperationElem {
    public Element eval(Element context, ListElem args) {
        // Child 2 must be a ListElem. The object is made first and then stored under the id in
        // child 1.
        ObjectStore.setAttribute(args.getChild(1).stringValue(),
                                 ObjectStore.instantiate(args.getChild(0).stringValue(), (ListElem)args.getChild(2)));
        return NullElem.getInstance();
    }
}
