package transportImpl.conduits;

import conduits.ConduitTimer;
import conduits.Message;
import conduits.MessageTransporter;
import conduits.Session;
import conduits.Side;
import conduits.Timeout;
import conduits.VisitorScheduler;

import java.util.Enumeration;
import java.util.Hashtable;

import logging.Severity;
import logging.log;

import transport.ManagementData;
import transport.PacketControlInfo;
import transport.SendDeviceData;

/** GenericSession *************************************************************
 * This class is a <code>Session</code> that manages session information
 * such as <code>ManagementData</code> and <code>Timeout</code>s for single
 * devices (sending & recieveing data for same device).
 *****************************************************************************/
class GenericSession extends Session
{
    ///////////////////////////////////////////////////////////////////////////
    // Private Instance Data

    /**
     * Contains all the timeouts needed by this <em>GenericSession</em>.
     */
    private Hashtable _timeouts = new Hashtable();

    /**
     * The graph identifier.
     */
    short _graphID;

    /**
     * Device identifier for <code>getDeviceID()</code>.
     */
    String _deviceID;

    /**
     * Management data for received data.
     */
    ManagementData _rcvMdata;

    /**
     * Management data for send data.
     */
    ManagementData _sndMdata;

    /**
     * The management protocol in use.
     */
    String _mgmtProtocol;

    ///////////////////////////////////////////////////////////////////////////
    // Method
    // get/setDeviceID()

    public void setDeviceID(String identifier) { _deviceID = identifier; }

    public String getDeviceID() { return _deviceID; }

    ///////////////////////////////////////////////////////////////////////////
    // Method
    // resetSession()

    /**
     * Resets the ManagementData and cancels any timeouts that may be active.
     */
    public void resetSession()
    {
        // Only the two ManagementData references are cleared; device ID, protocol and graph ID are
        // kept.
        _rcvMdata = null;
        _sndMdata = null;
        cancelAllTimeouts();
    }

    ///////////////////////////////////////////////////////////////////////////
    // Method
    // get/setRcvManagementData()

    /**
     * <code>ManagementData</code> for use when device data (rcvDevData)
     * is being received.
     */
    public ManagementData getRcvManagementData()
    {
        return _rcvMdata;
    }

    public void setRcvManagementData(ManagementData mdata)
    {
        _rcvMdata = mdata;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Method
    // get/setSndManagementData()

    /**
     * <code>ManagementData</code> for use when data is being sent.
     */
    public ManagementData getSndManagementData()
    {
        return _sndMdata;
    }

    public void setSndManagementData(ManagementData mdata)
    {
        _sndMdata = mdata;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Revealing Mutator set/getManagementProtocol().

    public void setManagementProtocol(String mgmtProtocol)
    {
        _mgmtProtocol = mgmtProtocol;
    }

    public String getManagementProtocol()
    {
        return _mgmtProtocol;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Method
    // set/cancel/clearTimeout()

    /**
     * The <i>Messenger</i> of the message delayed by this timeout
     * must be set by the caller.
     *
     * @param id identifier used to store/pickup the timeout
     * @param message <code>Message</code> to fire when the timeout expires
     * @param timeout the delay
     * @see ConduitTimer
     */
    public void setTimeout(Object id, Message message, long timeout) throws Exception
    {
        Timeout to = new Timeout(this, message, timeout);
        // Storing under an id already present replaces the table entry; the earlier Timeout is not
        // cancelled here.
        _timeouts.put(id, to);
        ConduitTimer.getInstance().schedule(to);
    }

    /**
     * Cancels the identified timeout regardless of what state it is in
     * and clears it out the table.
     * @param id identifier used to store/pickup the timeout
     */
    public void cancelTimeout(Object id)
    {
        Timeout to = (Timeout)_timeouts.get(id);
        if (to != null)
        {
            // If ConduitTimer.cancel reports false, the timeout is withdrawn from VisitorScheduler
            // instead.
            if(!ConduitTimer.getInstance().cancel(to))
                VisitorScheduler.getInstance().unschedule(to);
            clearTimeout(id);
        }
    }

    /**
     * Stop all timeouts for this session.
     */
    private void cancelAllTimeouts()
    {
        // The table is cleared only after the loop, so the enumeration is not changed while it is
        // walked.
        Enumeration e = this._timeouts.elements();
        while (e.hasMoreElements())
        {
            Timeout to = (Timeout)e.nextElement();
            if(!ConduitTimer.getInstance().cancel(to))
                VisitorScheduler.getInstance().unschedule(to);
        }
        _timeouts.clear();
    }

    /**
     * Clear the timeout from the internal table without stopping it.
     * @param id identifier used to store/pickup the timeout
     */
    public void clearTimeout(Object id)
    {
        // Leaves the Timeout scheduled if it has not fired yet.
        _timeouts.remove(id);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Public Helpers

    /**
     * Sends the data by creating a <code>SendMessage</code>.
     * Failures are only logged.
     */
    public void sendData(byte[] data)
    {
        try
        {
            // Requires _sndMdata to be set. The message is scheduled toward side B rather than
            // sent on the calling thread.
            SendMessage sndMsg = new SendMessage(_sndMdata, _graphID);
            sndMsg.setMessenger(SendMessenger.getInstance());
            sndMsg.setSendData(data);
            VisitorScheduler.getInstance().schedule(
                new MessageTransporter(this,
                    this.getSide(Side.B), sndMsg), VisitorScheduler.NORMAL_PRIORITY);
        }
        catch (Exception e)
        {
            log.write("transport", Severity.ERROR,
                "Problem sending data in GenericSession.", e);
        }
    }

    /**
     * Attempt a retry on the PacketControlInfo.  Return false if the
     * device has run out of retries or an exception occurs.
     */
    public boolean scheduleRetry(PacketControlInfo pci)
    {
        boolean result = true;
        try
        {
            int retryNumber = pci.getCurrentRetry();
            // Retries are allowed while the count is below the limit. Example: a limit of 3 allows
            // retries after tries 0, 1 and 2, then returns false.
            if (retryNumber < ((SendDeviceData)_sndMdata.getDeviceData()).
                                  getMaxNumberPacketRetries())
            {
                pci.incrementCurrentRetry();
                // Example: a send timeout of 5 on retry number 2 gives 5002.
                int retryTimeout =
                    retryNumber
                        + (((SendDeviceData)_sndMdata.getDeviceData()).
                           getSndTimeout() * 1000);
                TimeoutMessage retryMessage =
                    new TimeoutMessage(RetryMessenger.getInstance(),
                        new Integer(pci.getSequenceNumber()));
                // The timeout is keyed by sequence number, so cancelTimeout can find it and a
                // later retry for the same packet replaces the entry.
                setTimeout(
                    new Integer(pci.getSequenceNumber()), retryMessage,
                    retryTimeout);
            }
            else
                result = false;
        }
        catch (Exception e)
        {
            log.write("transport", Severity.ERROR,
                "Problem scheduling retry in GenericSession.", e);
            result = false;
        }
        return result;
    }

    /**
     * Generates a error at the receive side of this session.
     */
    public void generateError(String errorType)
    {
        try
        {
            // The error goes toward side A, the receive side, carries the receive management data,
            // and is applied by ReceiveMessenger.
            ErrorMessage errMsg = new ErrorMessage(_graphID, errorType);
            errMsg.setMessenger(ReceiveMessenger.getInstance());
            errMsg.setManagementData(_rcvMdata);
            VisitorScheduler.getInstance().schedule(
                new MessageTransporter(this,
                    this.getSide(Side.A), errMsg), VisitorScheduler.NORMAL_PRIORITY);
        }
        catch (Exception e)
        {
            log.write("transport", Severity.ERROR,
                "Problem generating error in GenericSession.", e);
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Constructor

    public GenericSession(short graphID)
    {
        // New sessions start in SendDataState.
        super(SendDataState.getInstance());
        // _timeouts already exists here, because its field initializer runs before the constructor
        // body.
        resetSession();
        // resetSession does not touch the graph ID, so setting it afterwards is safe.
        _graphID = graphID;
    }
}
