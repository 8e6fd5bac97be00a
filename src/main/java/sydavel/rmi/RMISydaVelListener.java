package sydavel.rmi;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * RMI interface for receiving SydaVel notification
 */
public interface RMISydaVelListener extends Remote {

    /**
     * Delivers a notification to this listener.
     * @param channel channel name to which the notification belongs
     * @param string description of the notification
     * @param node cause of the notification if exists
     */
    public void notify(String channel, core.StringElem string, sydavel.parser.ASTNode node) throws RemoteException;

    /**
     * use this method to transmit string representation of an Element over RMI
     * @param externalizedElement externalized Element
     */
    public void writeExternalizedElement(RMIExternalizedElement externalizedElement) throws RemoteException;
}
