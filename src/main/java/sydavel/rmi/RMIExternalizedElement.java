package sydavel.rmi;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * RMI interface of an Element externalized for a SydaVel listener
 */
public interface RMIExternalizedElement extends Remote {

    /**
     * Each call may cross RMI and fail with RemoteException, so walking the children costs one
     * remote call per node.
     */
    public RMIExternalizedElement[] getChildren() throws RemoteException;

    public String getElementName() throws RemoteException;

    public String getRepresentation() throws RemoteException;

    public boolean isLeaf() throws RemoteException;

    public boolean isMetaElement() throws RemoteException;
}
