package sydavel.rules;

import core.Element;
import core.ListElem;
import core.NullElem;
import core.ObjectStore;
import core.OperationElem;

import logging.Severity;
import logging.log;

/**
 * System startup rule
 */
public class SystemStartUpRule extends OperationElem
    implements SystemRuleRegistration {
    private final static String _ruleName = "startup.rules";

    private boolean _processedRules = false;

    /**
     * Constructor
     */
    public SystemStartUpRule() {
    }

    /**
     * Parses the startup rules file once.
     *
     * @param event   the event that triggered the rule
     * @param context the context for the rule.
     * @return Element corresponding to the result.
     */
    public Element eval(Element event, ListElem context) {
        // Parsing happens once. The flag is set only after callRule returns, so a call that throws
        // leaves it false for the next eval.
        if (!_processedRules) {
            ObjectStore.callRule("ParseFileStream",
                                 new ListElem().add(_ruleName));
            _processedRules = true;
        }
        return NullElem.getInstance();
    }

    /**
     * Method executed with an object that requires registration.
     * The object is evaluated immediately.
     *
     * @param oe the operation to run at startup
     */
    public void register(OperationElem oe) {
        Element r;
        try {
            // Registration runs the operation at once with a null event and context. Nothing is
            // stored.
            r = oe.eval(null, null);
            log.write("sydavel.startup", Severity.INFORMATION,
                      "Registered startup rule " + oe + " = " + r);
        } catch (Exception e) {
            // A failing operation is logged and not rethrown, so register never fails its caller.
            log.write("sydavel.startup", Severity.ERROR,
                      "Error calling startup rule " + oe, e);
        }
    }

    //end class SystemStartUpRule
}
