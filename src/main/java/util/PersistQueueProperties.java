/*
 * Operation that writes the counters of every loaded persistent queue to disk through
 * saveProperties, ignores its context and arguments, and returns the null element.
 */
package util;

import core.Element;
import core.ListElem;
import core.NullElem;
import core.ObjectStoreException;
import core.OperationElem;

public class PersistQueueProperties extends OperationElem
{
        public Element eval(Element context, ListElem args)
            throws ObjectStoreException
        {
            PersistentQueue.saveProperties();
            return(NullElem.getInstance());
        }
}
