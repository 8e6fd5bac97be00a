package sydavel.rules;

import core.Element;
import core.ListElem;
import core.NullElem;
import core.ObjectStore;
import core.OperationElem;

import java.util.Enumeration;
import java.util.Vector;

import logging.Severity;
import logging.log;

/**
 * System shutdown rule
 */
public class SystemShutDownRule extends OperationElem
    implements SystemRuleRegistration {
    /**
     * This file name is passed to the ParseFileStream rule on the first eval.
     */
    private final static String _ruleName = "shutdown.rules";

    private boolean _processedRules = false;

    private Vector _persistedRules = new Vector();

    /**
     * Constructor
     */
    public SystemShutDownRule() {
    }

    /**
     * Invoked collectively to carry out all registered shutdown actions.
     *
     * @param event   the event that triggered the rule
     * @param context the context for the rule.
     * @return Element corresponding to the result.
     */
    public Element eval(Element event, ListElem context) {
        // The shutdown rules file is parsed only on the first eval. Later evals only run the
        // registered operations.
        if (!_processedRules) {
            ObjectStore.callRule("ParseFileStream",
                                 new ListElem().add(_ruleName));
            _processedRules = true;
        }

        Element r;
        // Operations run in registration order. One that throws is logged, and the rest still run.
        for (Enumeration permanentRules = _persistedRules.elements();
             permanentRules.hasMoreElements(); ) {
            Element ee = (Element) permanentRules.nextElement();
            try {
                // Registered operations are evaluated with a null event and a null context.
                r = ee.eval(null, null);
                log.write("sydavel.shutdown", Severity.INFORMATION,
                          "Registered startdown rule " + ee + " = " +
                          r);
            } catch (Exception e) {
                log.write("sydavel.shutdown", Severity.ERROR,
                          "Error calling shutdown rule " + ee);
            }
        }

        return NullElem.getInstance();
    }

    /**
     * Method executed with an object that requires registration.
     *
     * @param oe the operation to run at shutdown
     */
    public void register(OperationElem oe) {
        // Duplicates are kept, so an operation registered twice runs twice.
        _persistedRules.addElement(oe);
    }

    //end class SystemShutDownRule
}
