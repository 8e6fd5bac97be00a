/*
 * Operation that calls the RemoveObserver rule once for each name in the first parameter, passing
 * the second and third parameters along unchanged.
 */
package core;

/**
 * Remove observers from a list of element/observer pairs
 */
public class RemoveObservers extends OperationElem
{
    public Element eval(Element parent, ListElem params)
    {
        Element params_nodes = params.getChild(0);
        Element params_sessions = params.getChild(1);
        Element params_observer = params.getChild(2);

        // Keeps only the most recent failure, so an error for one name does not stop the remaining
        // names.
        ObjectStoreException exc = null;

        for( ElementIterator iter = params_nodes.iterator(); iter.hasNext(); )
        {
            try
            {
                String name = iter.next().stringValue();

                ObjectStore.callRule( "RemoveObserver",
                                      new ListElem().add(name).add(params_sessions).add(params_observer));
            }
            catch( ObjectStoreException e )
            {
                exc = e;
            }
        }

        // Thrown only after every name was tried; earlier failures are lost.
        if( exc != null ) throw exc;

        return NullElem.getInstance();
    }
}
