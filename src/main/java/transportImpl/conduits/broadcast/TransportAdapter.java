/*
 * Runs a blocking request over a conduit graph and routes the replies back to the caller. send
 * registers a lock object and a listener under the graph ID, schedules a SendMessage toward side A
 * and waits up to a minute. adapt passes each ReceiveMessage to that graph's listener. For any
 * other message it stores the management data in the graph's slot and wakes the waiting send,
 * first scheduling a SHUTDOWN_RECEIVER command when the message is an ErrorMessage. Graph IDs come
 * from getNextGraph and go back to the pool through freeGraphID after a send that succeeds.
 */
package transportImpl.conduits.broadcast;

import conduits.Adapter;
import conduits.Message;
import conduits.MessageTransporter;
import conduits.Side;
import conduits.VisitorScheduler;

import java.util.Hashtable;
import java.util.LinkedList;

import logging.Severity;
import logging.log;

import transport.BrdcstListener;
import transport.ManagementData;
import transport.TransportException;

import transportImpl.conduits.CommandMessage;
import transportImpl.conduits.CommandMessenger;
import transportImpl.conduits.ConduitsMessage;
import transportImpl.conduits.ErrorMessage;
import transportImpl.conduits.ReceiveMessage;
import transportImpl.conduits.SendMessage;
import transportImpl.conduits.SendMessenger;

public class TransportAdapter extends Adapter {
    /**
     * Keyed by graph ID: it holds the lock object while send waits, and adapt replaces that object
     * with the reply's management data.
     */
    private Hashtable _syncs;
    private Hashtable _brdcstListeners;
    /**
     * Freed graph IDs, handed out again first-in first-out before any new ID is minted from
     * _lastNewGraphID.
     */
    private LinkedList _graphsAvailable;
    private short _lastNewGraphID;


    public ManagementData send(ManagementData mgmtData, short graphID, BrdcstListener callback) throws TransportException {
        Short currentDeviceID = new Short(graphID);

        MySyncTimerObject temp = new MySyncTimerObject();
        _syncs.put(currentDeviceID, temp);
        _brdcstListeners.put(currentDeviceID, callback);

        // The message is scheduled while temp's monitor is held, so a reply handled on another
        // thread cannot reach notifyAll until wait has released the monitor.
        synchronized (temp) {
            try {
                Message message = new SendMessage(mgmtData, graphID);
                message.setMessenger(SendMessenger.getInstance());
                VisitorScheduler.getInstance().schedule(new MessageTransporter(this, this.getSide(Side.A), message), VisitorScheduler.NORMAL_PRIORITY);
                temp.wait(1000 * 60L);
            } catch (Exception e) {
            }
        }
        ManagementData retVal;

        Object handBack;

        handBack = _syncs.get(new Short(graphID));

        // A slot that still holds the lock object means no reply replaced it within the 60 000 ms
        // wait, and a null slot means there was no entry at all; both cases log the error and
        // throw.
        if ((handBack == null) || (handBack instanceof MySyncTimerObject)) {
            log.write("transport", Severity.ERROR, "Internal Error: no response, and no timeout <" + mgmtData.getDeviceID() + "/" + mgmtData.getDeviceData() + ">");
            throw new TransportException("Internal Error: no response, and no timeout! <" + mgmtData.getDeviceID() + "/" + mgmtData.getDeviceData() + ">");
        } else {
            retVal = (ManagementData) handBack;
        }

        freeGraphID(graphID);
        return retVal;
    }

    public void adapt(Message message) {
        if (message instanceof ReceiveMessage) {
            ReceiveMessage receiveMessage = (ReceiveMessage) message;

            // Broadcast responses do not wake the sender; they go only to the listener registered
            // by send for this graph ID.
            BrdcstListener listener = (BrdcstListener) _brdcstListeners.get(new Short(((ReceiveMessage) message).getGraphID()));

            listener.handleBrdcstResponse(receiveMessage.getManagementData());
        } else {
            ConduitsMessage conduitsMessage = (ConduitsMessage) message;
            Short currentDeviceID = new Short(conduitsMessage.getGraphID());
            Object temp = _syncs.get(currentDeviceID);
            if (message instanceof ErrorMessage) {
                try {
                    Message command = new CommandMessage(conduitsMessage.getManagementData(), conduitsMessage.getGraphID(), "SHUTDOWN_RECEIVER");
                    command.setMessenger(CommandMessenger.getInstance());
                    VisitorScheduler.getInstance().schedule(new MessageTransporter(this, this.getSide(Side.A), command), VisitorScheduler.NORMAL_PRIORITY);
                } catch (Exception e) {
                }
            }

            // The slot is overwritten before notifyAll, and send uses this to tell a reply from a
            // timeout. temp still refers to the lock object fetched before the overwrite.
            _syncs.put(currentDeviceID, conduitsMessage.getManagementData());
            synchronized (temp) {
                temp.notifyAll();
            }
        }
    }

    /**
     * A freed ID is returned if there is one. Otherwise the next new ID is returned by
     * post-increment: the first call returns 0 and leaves _lastNewGraphID at 1. New IDs stop at
     * Short.MAX_VALUE - 1, and after that an empty pool throws.
     */
    public synchronized short getNextGraph() throws TransportException {
        if (_graphsAvailable.isEmpty()) {
            if (_lastNewGraphID == Short.MAX_VALUE) {
                log.write("transport", Severity.CRITICAL, "Unable to allocate a new conduit graph! They're all in use");
                throw new TransportException("All transport channels in use");
            } else {
                return _lastNewGraphID++;
            }
        } else {
            return ((Short) _graphsAvailable.removeFirst()).shortValue();
        }
    }

    public synchronized void freeGraphID(short graphID) {
        _graphsAvailable.add(new Short(graphID));
    }

    /**
     * Empty marker that serves both as the wait/notify monitor and as the no-reply-yet value in
     * _syncs.
     */
    private class MySyncTimerObject {
    }


    public TransportAdapter() {
        _syncs = new Hashtable();
        _brdcstListeners = new Hashtable();
        _graphsAvailable = new LinkedList();
        _lastNewGraphID = 0;
    }

}
