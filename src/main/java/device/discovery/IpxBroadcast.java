package device.discovery;

import core.ListElem;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

import logging.Severity;
import logging.log;

import transport.BrdcstListener;
import transport.DeviceData;
import transport.DeviceDataFactory;
import transport.ManagementData;
import transport.SendService;
import transport.TransportException;

import transportImpl.LpaManagementData;

/**
 * IPX discovery: broadcast a query on each IPX network of the include
 * addresses and start a NewDevice task for each print server that answers
 * from an address that the include (and verify) addresses allow.
 * <p>
 * Only used after transportImpl.conduits.IpxWinSocket.init() succeeds, which
 * needs the Win32 IPX library.
 * <p>
 * The query is the LPA "Query LPA Parameters" request (the bytes that
 * commands.LpaTranslator writes for Lpa.Request.QueryLpaParameters), sent to
 * node FFFFFFFFFFFF, socket 83C1 (the LPA socket of
 * transport.rules.NewManagementData).  An NPA query is not broadcast: its
 * byte layout comes from the NPA command catalog (commands/npaParser/Npa.ctl),
 * which this build does not have.
 */
class IpxBroadcast
{
    private static final String BROADCAST_NODE = "FFFFFFFFFFFF";

    private static final String LPA_SOCKET = "83C1";

    private static final String LPA_QUERY = "Query LPA Parameters";

    private boolean _done = false;

    private String _discoveryTaskId;

    private List _taskList;

    private ListElem _include;

    private ListElem _exclude;

    private ListElem _includeVerify;

    private ListElem _excludeVerify;

    /**
     * network:node of the print servers already handed to NewDevice.
     */
    private HashSet _found = new HashSet();

    /**
     * Broadcast on every network of the include addresses; returns when
     * the last broadcast has timed out or when stopped.
     */
    void sendBroadcasts()
    {
        // The next() calls use up this set of addresses, which is why the filter keeps its own.
        CompositeIpxAddress networks = new CompositeIpxAddress(_include, false);
        AddressFilter filter = new AddressFilter();
        // Each network is broadcast on once. For example, "0000ABCD" and "0000ABCD:00AA00123456"
        // both give "0000ABCD".
        HashSet sent = new HashSet();

        log.write("device.discovery", Severity.WARNING,
            _discoveryTaskId + " IPX discovery broadcasts LPA only; the NPA query is not available.");

        // Stop is checked only between broadcasts.
        while (!_done)
        {
            String address;
            try
            {
                address = networks.next();
            }
            catch (ProductionCompleteException e)
            {
                break;
            }

            String network = networkOf(address);
            // A network is recorded even when it is filtered out, so it is checked only once.
            if (!sent.add(network) || !filter.allowsNetwork(network))
            {
                continue;
            }

            broadcastLpa(network, filter);
        }
    }

    void stop()
    {
        _done = true;
    }

    /**
     * The network part of an include address; a node alone means the
     * local network (00000000).
     */
    private static String networkOf(String address)
    {
        // For example, "0000ABCD" gives itself, "0000ABCD:00AA00123456" gives "0000ABCD", and a
        // 12-character node alone gives "00000000".
        if (address.length() == 8)
        {
            return address;
        }
        if (address.indexOf(':') == 8)
        {
            return address.substring(0, 8);
        }
        return "00000000";
    }

    private void broadcastLpa(String network, AddressFilter filter)
    {
        try
        {
            transportImpl.IpxAddress broadcastAddress =
                new transportImpl.IpxAddress(network, BROADCAST_NODE, LPA_SOCKET);
            DeviceData deviceData = DeviceDataFactory.getInstance().newDeviceData(
                "LPAV0", network + ":" + BROADCAST_NODE, broadcastAddress);

            LpaManagementData query = new LpaManagementData(deviceData);
            // The request name in ASCII followed by two bytes; the bytes must stay as
            // LpaTranslator writes them for this request.
            query.writeByteArray(LPA_QUERY.getBytes("US-ASCII"));
            query.writeByte((byte)0);
            query.writeByte((byte)248);

            util.Debug.TRACE("device.discovery", _discoveryTaskId + " LPA broadcast on IPX network " + network);
            // This returns only when the broadcast ends or the listener returns false.
            SendService.getInstance().broadcastData(query, new Listener(filter));
        }
        catch (TransportException e)
        {
            // the end of a broadcast is reported as "NO RESPONSE"
            util.Debug.TRACE("device.discovery", _discoveryTaskId + " LPA broadcast on " + network + " ended: " + e.getMessage());
        }
        catch (Exception e)
        {
            log.write("device.discovery", Severity.ERROR,
                _discoveryTaskId + " LPA broadcast on IPX network " + network + " failed: " + e);
        }
    }

    /**
     * Start a NewDevice task for a print server that answered.
     */
    private void addDevice(String ipxAddress, String deviceProtocol, byte[] lpaParameters)
    {
        // Checked and added under the lock, so a print server starts at most one NewDevice task
        // even when it answers several broadcasts.
        synchronized (_found)
        {
            if (!_found.add(ipxAddress))
            {
                return;
            }
        }

        // This is held as a Hashtable because lpaParameters is a byte[]; Properties.getProperty
        // returns null for any value that is not a String.
        Hashtable properties = new Properties();
        properties.put("className", "LexPrintServer");
        properties.put("transportProtocol", "IPX");
        properties.put("ipxAddress", ipxAddress);
        properties.put("managementProtocol", "LPA");
        properties.put("deviceProtocol", deviceProtocol);
        if (lpaParameters != null)
        {
            properties.put("lpaParameters", lpaParameters);
        }

        core.Task task = new core.Task("NewDevice", new core.ListElem().add(properties), core.Task.LOW_CORE_PRIORITY);
        // This ties the task to this discovery.
        task.addAttribute("discoveryNumber", _discoveryTaskId);
        task.start();

        // The task list is shared, so it is locked while adding.
        synchronized (_taskList)
        {
            _taskList.add(task);
        }
    }

    /**
     * The include, exclude and verify addresses.  CompositeIpxAddress.next()
     * uses up its addresses, so these are kept apart from the one that
     * produces the networks.
     */
    private class AddressFilter
    {
        /**
         * Each filter has its own sets, since next() uses up addresses. _include must not be null;
         * a null exclude or verify list means that check is skipped.
         */
        private IpxAddress _includeAddresses = new CompositeIpxAddress(_include, false);

        private IpxAddress _excludeAddresses = (_exclude == null) ? null : new CompositeIpxAddress(_exclude, true);

        private IpxAddress _includeVerifyAddresses = (_includeVerify == null) ? null : new CompositeIpxAddress(_includeVerify, false);

        private IpxAddress _excludeVerifyAddresses = (_excludeVerify == null) ? null : new CompositeIpxAddress(_excludeVerify, true);

        boolean allowsNetwork(String network)
        {
            // The include list is not checked here, because the networks come from it.
            return allows(network);
        }

        boolean allowsDevice(String ipxAddress)
        {
            return _includeAddresses.contains(ipxAddress) && allows(ipxAddress);
        }

        private boolean allows(String address)
        {
            // An address must not be excluded, must be in the include-verify list when there is
            // one, and must not be in the exclude-verify list.
            if ((_excludeAddresses != null) && _excludeAddresses.contains(address))
            {
                return false;
            }
            if ((_includeVerifyAddresses != null) && !_includeVerifyAddresses.contains(address))
            {
                return false;
            }
            if ((_excludeVerifyAddresses != null) && _excludeVerifyAddresses.contains(address))
            {
                return false;
            }
            return true;
        }
    }

    /**
     * Receives the answers to one broadcast.
     */
    private class Listener implements BrdcstListener
    {
        private AddressFilter _filter;

        public boolean handleBrdcstResponse(ManagementData response)
        {
            try
            {
                // "network:node:socket"; the device is network:node
                String display = response.getDeviceData().getAddress().getDisplayString();
                // For example, "0000ABCD:00AA00123456:83C1" gives "0000ABCD:00AA00123456". A
                // display string with no ':' throws here and is logged below.
                String ipxAddress = display.substring(0, display.lastIndexOf(':'));

                if (_filter.allowsDevice(ipxAddress))
                {
                    // The whole answer is passed on as the LPA parameters.
                    addDevice(ipxAddress, response.getDeviceData().getProtocol(), response.toByteArray());
                }
                else
                {
                    util.Debug.TRACE("device.discovery", _discoveryTaskId + " IPX answer from " + ipxAddress + " filtered out");
                }
            }
            catch (Exception e)
            {
                log.write("device.discovery", Severity.ERROR,
                    _discoveryTaskId + " could not handle an IPX broadcast answer: " + e);
            }

            // Returning false stops the broadcast once this detector is stopped.
            return !_done;
        }

        Listener(AddressFilter filter)
        {
            _filter = filter;
        }
    }

    IpxBroadcast(String discoveryTaskId, List taskList, ListElem include, ListElem exclude,
                 ListElem includeVerify, ListElem excludeVerify)
    {
        _discoveryTaskId = discoveryTaskId;
        _taskList = taskList;
        _include = include;
        _exclude = exclude;
        _includeVerify = includeVerify;
        _excludeVerify = excludeVerify;
    }
} // IpxBroadcast
