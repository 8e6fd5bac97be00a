/*
 * Abstract remote element that subclasses complete by supplying its five accessors. Extending
 * UnicastRemoteObject exports each instance when it is constructed, and the element skeleton
 * dispatches incoming calls to those methods.
 */
package sydavel.rmi;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

/**
 * Abstract base for RMIExternalizedElement implementations exported over RMI.
 */
public abstract class RMIExternalizedElementImpl extends UnicastRemoteObject implements RMIExternalizedElement {
    /**
     * Throws RemoteException when the superclass cannot export the new object.
     */
    public RMIExternalizedElementImpl() throws RemoteException {
    }

    public abstract RMIExternalizedElement[] getChildren() throws RemoteException;

    public abstract String getElementName() throws RemoteException;

    public abstract String getRepresentation() throws RemoteException;

    public abstract boolean isLeaf() throws RemoteException;

    public abstract boolean isMetaElement() throws RemoteException;

}
