package sydavel.rules;

import core.LazyEvalElem;
import core.ListElem;

import logging.Severity;
import logging.log;

/**
 * Evaluates an attribute of a class object registered under sys.class.
 */
public class ClassObjectReferenceRule extends LazyEvalElem {
    /**
     * The sys.class element is looked up once, at class initialization.
     */
    private static core.Element _classes = core.ObjectStore.getElement("sys.class");

    private String _attributeName = null;
    private String _className = null;

    public ClassObjectReferenceRule(ListElem actions) {
        try {
            // Child 0 names the class and child 1 the attribute. If either is absent, the
            // remaining name stays null.
            _className = actions.getChild(0).stringValue();
            _attributeName = actions.getChild(1).stringValue();
        } catch (Exception ignored) {
            // missing arguments leave the names unset
        }
    }

    /**
     * Ignores both event and context.
     *
     * @param event   Element corresponding to an Event
     * @param context ListElem corresponding to a Context
     */
    public core.Element eval(core.Element event, core.ListElem context) {
        try {
            // Any failure is logged and rethrown as ObjectStoreException, so callers see a single
            // exception type.
            return core.ObjectStore.evalElement(_classes.getChild(_className), _attributeName);
        } catch (Exception ex) {
            log.write("objectModel", Severity.ERROR, "ClassObjectReferenceRule", ex);
            throw new core.ObjectStoreException("ClassObjectReferenceRule", ex);
        }
    }
}
