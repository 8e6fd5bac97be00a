/*
 * Operation that unregisters one observer: it takes the node name, observer id and observer object
 * from the first three parameters and removes that entry.
 */
package core;

import purple.CoreObserver;
import purple.CoreSessionLocal;

/**
 * Removes an element's observer
 */
public class RemoveObserver extends OperationElem
{
    public Element eval(Element parent, ListElem params)
    {
        String nodename = params.getChild(0).stringValue();
        String observerid = params.getChild(1).stringValue();
        CoreObserver observer = (CoreObserver)params.getChild(2).objectValue();

        // get the session and remove observers
        CoreSessionLocal session = (CoreSessionLocal) Task.getCurrentTask().getAttribute("session");
        // The session comes from the current task's attributes, not from the parameters.
        AddObserver.removeSessionEntry(session, nodename, observerid, observer);

        return NullElem.getInstance();
    }
}
