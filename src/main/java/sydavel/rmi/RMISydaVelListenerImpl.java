/*
 * Abstract remote listener whose notify and writeExternalizedElement methods subclasses supply.
 * Extending UnicastRemoteObject exports each instance on construction, and the listener skeleton
 * dispatches calls to it.
 */
package sydavel.rmi;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

/**
 * Abstract base for RMISydaVelListener implementations exported over RMI.
 */
public abstract class RMISydaVelListenerImpl extends UnicastRemoteObject implements RMISydaVelListener {
    public RMISydaVelListenerImpl() throws RemoteException {
    }

    public abstract void notify(String channel, core.StringElem string, sydavel.parser.ASTNode node) throws RemoteException;

    public abstract void writeExternalizedElement(sydavel.rmi.RMIExternalizedElement externalizedElement) throws RemoteException;
}
