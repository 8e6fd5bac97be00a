package services;

import core.Element;
import core.LatchElem;
import core.ListElem;
import core.NullElem;
import core.ObjectStore;
import core.ObjectStoreException;
import core.OperationElem;

/** An object to observe a list of statuses of observable objects.
    Once an object reaches its awaited status, stop observing it and continue to 
    observe the others.
*/
public class ServiceStatusObserver extends OperationElem {

    /** For completion notification purposes. */
    private LatchElem _latch;
    
    /** The (observed object, awaited status) pairs we're waiting on. */
    private ListElem _waitingOn;

    /** The method name to use in the observer method name "<this object>.<method>".  */
    private String _observerMethodName;

    public Element eval(Element _this, ListElem operationArgs) throws ObjectStoreException {

        try {

            if (operationArgs.getChild(0).stringValue().equals("wait")) {

                // Holding the lock on _waitingOn stops a status callback from changing the list
                // during this scan.
                synchronized (_waitingOn) {
                    for (int i=0; i<_waitingOn.getNumChildren(); i++) {
                        ListElem pair = (ListElem)_waitingOn.getChild(i);
                        Element observed = pair.getChild(0);
                        Element state = pair.getChild(1);
                        // Ask to be called back when the object's status changes.
                        ObjectStore.callMethod(observed, "addObserver",
                             new ListElem().add("status").add(ObjectStore.getName(_this) + "." + _observerMethodName));
                        // The observer is added before the status is read, so a change right after
                        // the read still calls back. If the awaited status already holds, the
                        // observer is removed and the pair dropped.
                        if (ObjectStore.callMethod(observed, "Status", new ListElem().add("get"))
                            .equals(state)) { 
                            ObjectStore.callMethod(observed, "removeObserver",
                                new ListElem().add("status").add(ObjectStore.getName(_this) + "." + _observerMethodName));
                            _waitingOn.removeChild(i);
                            // Step back so the pair that shifted into slot i is not skipped.
                            i--;
                        }
                    }
                }
                
                // Block only while pairs remain. If every status was already reached, return at
                // once.
                if (_waitingOn.getNumChildren() > 0) {
                    _latch.eval(null, new ListElem().add("wait"));
                }

            } else if (operationArgs.getChild(0).stringValue().equals("open")) {
                
                _latch.eval(null, new ListElem().add("open"));
                
            } else {
                // Any other first argument is handled as a status callback in the catch block.
                throw new Exception();
            }

        } catch (Exception e) {
            // We can only get here by observing an observable object in a state which we are waiting for...
            // or by calling a non-present method

            // If it doesn't match anything, then the match is silently ignored.
            Element observed = operationArgs.getChild(0);
            // A callback carries the observed object first and its new status third.
            Element state = operationArgs.getChild(2);

            synchronized (_waitingOn) {
                for (int i=0; i<_waitingOn.getNumChildren(); i++) {

                    ListElem pair = (ListElem)_waitingOn.getChild(i);

                    boolean match = observed.equals(pair.getChild(0)) && state.equals(pair.getChild(1));
                
                    if (match) {

                        _waitingOn.removeChild(i);

                        ObjectStore.callMethod(observed, "removeObserver",
                            new ListElem().add("status").add(ObjectStore.getName(_this) + "." + _observerMethodName));

                        // The last awaited status opens the latch and releases the waiting caller.
                        if (_waitingOn.getNumChildren() == 0) {
                            _latch.eval(null, new ListElem().add("open"));
                        }
                        // Each callback removes at most one matching pair.
                        break;
                    }
                }
            }
        }
        
        return NullElem.getInstance();
    }
    

    /**
     * waitingOn is used as given and shrinks as statuses are reached. observerMethodName is joined
     * to this object's store name to form the callback "<name>.<method>".
     */
    public ServiceStatusObserver(String observerMethodName, ListElem waitingOn) {

        _latch = new LatchElem();
        _waitingOn = waitingOn;
        _observerMethodName = observerMethodName;

        // Put the latch into a closed state.
        _latch.eval(null, new ListElem().add("reset"));
    }
}
