package device.discovery;

import java.util.Enumeration;
import java.util.List;

import logging.Severity;
import logging.log;

import transport.DeviceData;
import transport.DeviceDataFactory;
import transport.SendService;

import transportImpl.SnmpManagementData;
import transportImpl.TcpipAddress;

/**
 * Ask the visitor's address for one SNMP object, without waiting for the
 * answer.  The request goes out asynchronously; the answer (or the timeout)
 * puts the visitor back on the visitor list, and the visitor comes back here.
 * <ul>
 * <li>An answer that holds the object (for GETNEXT: an object inside the
 * subtree asked for) gives the visitor our device class and sends it to
 * the front stage.</li>
 * <li>No answer: ask again while the visitor has tries left, then give up
 * on the address (restart stage).</li>
 * <li>Any other answer (noSuchName, an object outside the subtree, an error):
 * the device talks SNMP but not this MIB, so the visitor goes to the back
 * stage (the next detector), or to the restart stage when there is none.</li>
 * </ul>
 */
public class IpAdapterDetector implements Stage
{
    private static final int SNMP_PORT = 161;

    private boolean _done = false;

    /**
     * Where a visitor goes when it is finished with (or when we are stopped).
     */
    private Stage _restartStage;

    /**
     * The next detector, tried when this one does not match; may be null.
     */
    private Stage _backStage;

    /**
     * Where a visitor goes when this detector matches.
     */
    private Stage _frontStage;

    /**
     * Answers put the visitors back on this list.
     */
    private List _visitorList;

    private String _oid;

    private String _mibName;

    private String _deviceClass;

    /**
     * SnmpManagementData.CMDGET or SnmpManagementData.CMDGETNEXT.
     */
    private byte _commandType;

    public void next(Visitor visitor)
    {
        // The answer is cleared before branching, so the visitor leaves this stage without it. A
        // null answer means a visitor that has not been asked yet.
        SnmpManagementData response = visitor.getResponse();
        visitor.setResponse(null);

        // Once stopped, every visitor goes to the restart stage, even one carrying an answer.
        if (_done)
        {
            _restartStage.next(visitor);
        }
        else if (response == null)
        {
            send(visitor);
        }
        else if ("NO RESPONSE".equals(response.getStatus()))
        {
            // The tries count includes the request just made. With 3 tries, the address is asked
            // at most 3 times before it is given up.
            if (visitor.getTries() > 1)
            {
                visitor.setTries(visitor.getTries() - 1);
                send(visitor);
            }
            else
            {
                util.Debug.TRACE("device.discovery", new StringBuffer("no answer from ")
                    .append(visitor.getHostAddress()).append(" for ").append(_mibName).toString());
                _restartStage.next(visitor);
            }
        }
        else if (isMatch(response))
        {
            log.write("device.discovery", Severity.INFORMATION,
                new StringBuffer("IpAdapterDetector found ").append(_mibName).append(" at ")
                .append(visitor.getHostAddress()).append(", device class ").append(_deviceClass).toString());
            visitor.setDeviceClass(_deviceClass);
            _frontStage.next(visitor);
        }
        else
        {
            util.Debug.TRACE("device.discovery", new StringBuffer().append(visitor.getHostAddress())
                .append(" does not support ").append(_mibName).append(" (").append(response.getStatus())
                .append(")").toString());
            // Reset so the next detector starts with a full count of tries.
            visitor.resetTries();
            if (_backStage != null)
            {
                _backStage.next(visitor);
            }
            else
            {
                _restartStage.next(visitor);
            }
        }
    }

    public void stop()
    {
        // Stop is passed to the back and front stages, but not to the restart stage.
        _done = true;
        if (_backStage != null)
        {
            _backStage.stop();
        }
        if (_frontStage != null)
        {
            _frontStage.stop();
        }
    }

    /**
     * Send the request; the visitor comes back to us with the answer.
     * A visitor that cannot be sent gives up on its address.
     */
    private void send(Visitor visitor)
    {
        try
        {
            String hostAddress = visitor.getHostAddress();

            TcpipAddress address = new TcpipAddress(hostAddress);
            address.setIPPortNumber(SNMP_PORT);

            DeviceData deviceData = DeviceDataFactory.getInstance().newDeviceData("SNMP", hostAddress, address);
            SnmpManagementData request = new SnmpManagementData(deviceData);
            // Only the first read community name is used.
            request.setReadCommunityName(visitor.getReadCommunityName(0));
            request.setCommandType(_commandType);
            request.addAttribute(_oid);

            // Set before sending, so the answer brings the visitor back to this stage.
            visitor.setNextStage(this);
            SendService.getInstance().sendDataAsync(request, new VisitorAsyncListener(_visitorList, visitor));
        }
        catch (Exception e)
        {
            log.write("device.discovery", Severity.ERROR,
                new StringBuffer("IpAdapterDetector could not ask ").append(visitor.getHostAddress())
                .append(" for ").append(_mibName).append(": ").append(e).toString());
            // Cleared so the restart stage never sees an answer.
            visitor.setResponse(null);
            _restartStage.next(visitor);
        }
    }

    /**
     * Whether the answer holds our object: a complete answer whose first
     * object is the one asked for (GET) or lies inside its subtree (GETNEXT).
     */
    private boolean isMatch(SnmpManagementData response)
    {
        // Only a complete answer can match, and only its first object is checked.
        if (!"RESPONSE COMPLETE".equals(response.getStatus()))
        {
            return false;
        }

        try
        {
            Enumeration oids = response.getAttributes();
            if (!oids.hasMoreElements())
            {
                return false;
            }
            String oid = (String) oids.nextElement();
            return (oid != null) && response.IsInOidSubtree(_oid, oid);
        }
        catch (Exception e)
        {
            // an answer we cannot read is not a match
            return false;
        }
    }

    /**
     * @param restartStage where a visitor goes when finished or stopped
     * @param backStage the next detector, or null
     * @param frontStage where a visitor goes on a match
     * @param visitorList the list the answers put visitors back on
     * @param oid the object (GET) or subtree (GETNEXT) asked for
     * @param mibName a name for the object, for the log
     * @param deviceClass the device class a match gives
     * @param commandType SnmpManagementData.CMDGET or CMDGETNEXT
     */
    public IpAdapterDetector(Stage restartStage, Stage backStage, Stage frontStage, List visitorList,
                             String oid, String mibName, String deviceClass, byte commandType)
    {
        _restartStage = restartStage;
        _backStage = backStage;
        _frontStage = frontStage;
        _visitorList = visitorList;
        _oid = oid;
        _mibName = mibName;
        _deviceClass = deviceClass;
        _commandType = commandType;
    }
} // IpAdapterDetector
