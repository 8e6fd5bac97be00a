/*
 * Session that keeps per-device state for receiving alerts: management data and Timeouts, each
 * keyed by caller-chosen ids, plus a device id and a management protocol string. It starts in
 * RcvAlertState. setTimeout records a Timeout and schedules it on the shared ConduitTimer.
 * cancelTimeout stops it through that timer, or through the VisitorScheduler when the timer cannot
 * cancel it, while clearTimeout only forgets it.
 */
package transportImpl.conduits;

import conduits.ConduitTimer;
import conduits.Message;
import conduits.Session;
import conduits.Timeout;
import conduits.VisitorScheduler;

import java.util.Hashtable;

import transport.ManagementData;

/** AlertSession ***************************************************************
 * This class is a <code>Session</code> that handles all the devices receiving
 * alerts on one port.
 *
 *****************************************************************************/
class AlertSession extends Session
{
    ///////////////////////////////////////////////////////////////////////////
    // Private Instance Data

    /**
     * The graph identifier.
     */
    private short _graphID;

    /**
     * Device identifier for <code>getDeviceID()</code>.
     */
    private String _deviceID;

    /**
     * Table mapping to accumulated data for associated device(s).
     */
    private Hashtable _mdata;

    /**
     * Contains all the timeouts needed by this <em>AlertSession</em>.
     */
    private Hashtable _timeouts;

    /**
      * The management protocol in use.
      */
     private String _mgmtProtocol;

    ///////////////////////////////////////////////////////////////////////////
    // Method
    // get/setDeviceID()

    public String getDeviceID() { return _deviceID; }

    public void setDeviceID(String identifier) { _deviceID = identifier; }

    ///////////////////////////////////////////////////////////////////////////
    // Method
    // resetSession()

    public void resetSession()
    {
        // Clears management data only; timeouts stay scheduled and stay in the table.
        _mdata.clear();
    }

    ///////////////////////////////////////////////////////////////////////////
    // Methods
    // get/setRcvManagementData()

    public ManagementData getRcvManagementData(Object id)
    {
        // Returns null for an unknown id.
        return (ManagementData)_mdata.get(id);
    }
    public void setRcvManagementData(Object id, ManagementData mdata)
    {
        // Replaces any earlier data under the same id. A null id or value throws
        // NullPointerException, because Hashtable accepts neither.
        _mdata.put(id, mdata);
    }

    public void removeRcvManagementData(Object id)
    {
        _mdata.remove(id);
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

    public void setTimeout(Object id, Message msg, long timeout)
        throws Exception
    {
        Timeout to = new Timeout(this, msg, timeout);
        // Reusing an id replaces the table entry without cancelling the earlier Timeout, which
        // stays scheduled.
        _timeouts.put(id, to);
        ConduitTimer.getInstance().schedule(to);
    }

    public void cancelTimeout(Object id)
    {
        Timeout to = (Timeout)_timeouts.get(id);
        if (to != null)
        {
            // If the timer cannot cancel the timeout, it is removed from the VisitorScheduler
            // instead.
            if(!ConduitTimer.getInstance().cancel(to))
                VisitorScheduler.getInstance().unschedule(to);
            _timeouts.remove(id);
        }
    }

    public void clearTimeout(Object id)
    {
        // Forgets the timeout without stopping it.
        _timeouts.remove(id);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Constructor

    public AlertSession(String deviceID)
    {
        // Every new session begins in RcvAlertState.
        super(RcvAlertState.getInstance());
        _deviceID = deviceID;
        _mdata = new Hashtable();
        _timeouts = new Hashtable();
    }
}
