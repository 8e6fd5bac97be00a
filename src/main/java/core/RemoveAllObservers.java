/*
 * Operation that drops every observer registered for the session given as its first parameter,
 * then returns the null element.
 */
package core;

import purple.CoreSessionLocal;

/**
 * Remove all observers for a particular session
 */
public class RemoveAllObservers extends OperationElem
{
    public Element eval(Element parent, ListElem params)
    {
        CoreSessionLocal session = (CoreSessionLocal) params.getChild(0).objectValue();
        AddObserver.removeSession(session);
        return NullElem.getInstance();
    }
}
