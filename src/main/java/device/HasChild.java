package device;

import core.BooleanElem;
import core.Element;
import core.LazyEvalElem;
import core.ListElem;
import core.NoSuchElementException;
import core.ObjectStore;
import core.ObjectStoreException;

import util.Compare;

/**
 * Tests whether a child exists on the object given as the first parameter,
 * optionally comparing its value.
 * <br>Arguments:
 * <ol>
 *  <li> Query name of the child
 *  <li> (Optional) Method, to compare with
 *  <li> (Optional) Value, to test against
 * </ol>
 */
public class HasChild extends LazyEvalElem {

    public Element eval(Element ths, ListElem parameters)
        throws ObjectStoreException {
        // The object under test is the first call parameter, while the child query comes from the
        // constructor.
        Element object = parameters.getChild(0);
        BooleanElem result = BooleanElem.TRUE;

        try {
            Element child = ObjectStore.evalElement(object, _queryName);

            // With no method, only the child's existence is tested. With one, the child's string
            // value must also pass Compare.isMatch.
            if ( (_method != null) && 
                 (!Compare.isMatch(child.stringValue(), _method, _value))
                ) {
                result = BooleanElem.FALSE;
            }
        } catch (ObjectStoreException ex) {
            // A failed lookup counts as an absent child and yields FALSE instead of propagating.
            result = BooleanElem.FALSE;
        }
        return result;
    }

    /**
     * The constructor. Args will match the usage
     * @param args Arguments as followed by the usage above
     */
    public HasChild(ListElem args) {
        super();
        // Arguments are read in order, and the first missing one stops assignment. One argument
        // means an existence test, and two leave _value null.
        try {
            _queryName = args.getChild(0).stringValue();
            _method = args.getChild(1).stringValue();
            _value = args.getChild(2).stringValue();
        } catch (NoSuchElementException ex) { // okay
        }
    }

    private String _queryName = null; 
    private String _method = null;
    private String _value = null;
}
