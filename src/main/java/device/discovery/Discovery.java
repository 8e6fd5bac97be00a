/*
 * Runs one device discovery pass. The constructor reads the configuration and picks a mode: SLP
 * listen, IP unicast, SLP multicast and/or IPX. For the two IP modes, setupIpDiscovery builds a
 * chain of stages, from an address producer through filters and detectors to a resolver and an
 * adapter adder. run() sends IPX broadcasts, then checks out pooled visitors up to a cap and
 * queues them. Each finished visitor comes back through next(), which feeds it into the producer
 * again until production ends. start() wraps run() with SLP listener bookkeeping kept as children
 * of the shared context element, waits for queued adapter tasks, and then removes stale devices.
 */
package device.discovery;

import core.ListElem;
import core.ObjectStore;
import core.Task;

import java.util.ArrayList;

import services.discovery.Service;

/**
 * Acts as a Stage so that every visitor returns to next() after a pass, and as a Runnable so that
 * start() can hand run() to the current task.
 */
public class Discovery implements Stage, Runnable
{
    private boolean _stopSlpListenWhenDone = false;
    /**
     * Set only for the SLP Multicast method; start() then coordinates the shared SLP listener, and
     * no address producer is built for IP.
     */
    private boolean _shouldSlpMulticast = false;
    /**
     * When set, next() stamps each visitor's return time into the context, and start() skips the
     * stale-device cleanup.
     */
    private boolean _isSlpListen = false;
    /**
     * Set by stop() or when the producer is exhausted; it ends the loop in run() and makes next()
     * return visitors to the pool.
     */
    private boolean _done = false;

    /**
     * Shared element holding the SLP bookkeeping children (_needsSlpListener, _slpListenerOn,
     * _resetSlpListener, _lastSlpAdvertisement), which other discovery tasks also read and write.
     */
    private core.Element _context;
    /**
     * Attempt counts are the retry count plus one, so 0 retries gives a single attempt.
     */
    private int _IPUnicastTries;
    private int _IPUnicastLocalTries;
    /**
     * Subnet mask packed into an int, copied onto every visitor in run().
     */
    private int _IPUnicastMask;
    private String _discoveryTaskId;

    /**
     * Built only when the configuration has an IPX section with an include list; otherwise run()
     * skips IPX.
     */
    private IpxBroadcast _ipxBroadcast;

    /**
     * Outermost IP stage; it stays null when IP setup returns early, and run() then skips the
     * visitor loop.
     */
    private Stage _addressProducer;
    /**
     * Synchronized list shared with IpAdapterAdder and IpxBroadcast; next() prunes finished tasks
     * from its head, and start() drains it and waits on each task.
     */
    private java.util.List _taskList = java.util.Collections.synchronizedList(new ArrayList());

    private java.util.List _visitorList;
    private java.util.List _visitorDnsList;
    private ObjectPool _visitorPool;

    /**
     * Cap on visitors checked out at once; 0 until setup, and every branch that sets
     * _addressProducer also sets it to at least 1.
     */
    private long _maxVisitorCount = 0;
    private int _curVisitorCount = 0;
    /**
     * Lock and wait/notify monitor guarding _curVisitorCount for checkoutVisitor, checkinVisitor
     * and the drain at the end of run().
     */
    private Object _visitorCountSync = new Object();


    /**
     * Builds the IP stage chain from the back to the front: each new stage wraps the previous
     * backStage. The adder and resolver come first, then the detectors (unicast only), then the
     * verify filters, then the always-exclude filter, and last the producer built from the include
     * list.
     */
    private void setupIpDiscovery(String discoveryMethod, core.MapElem discoveryConfig, java.util.List visitorList, boolean verifyAddresses)
    {
        if (discoveryConfig.hasChild("retries"))
        {
            // With a configured retries value, remote and local attempts are the same; retries 2
            // gives 3 attempts each.
            _IPUnicastTries = discoveryConfig.getChild("retries").intValue() + 1;
            _IPUnicastLocalTries = discoveryConfig.getChild("retries").intValue() + 1;
        }
        else
        {
            // Defaults: retries 0 gives 1 try, and localRetries 1 gives 2 local tries.
            _IPUnicastTries = new Integer(util.Parameter.get("device.discovery.IP.retries", 0) + 1);
            _IPUnicastLocalTries = new Integer(util.Parameter.get("device.discovery.IP.localRetries", 1) + 1);
        }

        _IPUnicastMask = util.Convert.stringAddressToInt(util.Parameter.get("transport.IP.subnetMask", "255.255.255.0"));

        boolean useLexmarkAdapter = Service.hasIpDeviceType(discoveryConfig, "Lexmark");
        boolean useSnmpAdapter = Service.hasIpDeviceType(discoveryConfig, "Generic SNMP");

        // At least one adapter type must be configured; the exception is thrown before any stage
        // is built.
        if (!useSnmpAdapter && !useLexmarkAdapter)
        {
            throw new core.NoSuchElementException("No valid adapter type was given.  For IP, need Lexmark or Generic SNMP");
        }

        String deviceReadCommunityName = util.Parameter.get("device.discovery.SNMP.defaultReadCommunityName", "public");
        String deviceWriteCommunityName = util.Parameter.get("device.discovery.SNMP.defaultWriteCommunityName", "public");

        Stage backStage = null;
        core.ListElem alwaysExclude = null;

        try
        {
            // A missing exclude list leaves alwaysExclude null, so the always-exclude filter step
            // is skipped.
            alwaysExclude= (core.ListElem)discoveryConfig.getChild("IP").getChild("exclude addresses");
        }
        catch (core.NoSuchElementException e)
        {};

        core.ListElem include = null;
        try
        {
            // With no include list the method returns with _addressProducer null and the cap at 0,
            // so run() does no IP work.
            include = (core.ListElem)discoveryConfig.getChild("IP").getChild("include addresses");
        }
        catch (core.NoSuchElementException e)
        {
            // There is no point doing discovery if we aren't told where to look
            return;
        }

        // Tail of every chain: the resolver forwards to the adder, which records its tasks in
        // _taskList.
        device.discovery.IpAdapterAdder adapterAdderStage = new device.discovery.IpAdapterAdder(this, _discoveryTaskId, _taskList);
        Stage ipResolverStage = new device.discovery.IpResolver(adapterAdderStage, this, _visitorDnsList);
        backStage = ipResolverStage;

        // Only unicast inserts detectors; for SLP Listen, backStage stays the resolver.
        if (discoveryMethod.equals("IP Unicast"))
        {
            Stage frontStage = ipResolverStage;
            // Each detector gets the previously built detector and the resolver; the first one
            // built gets null as its predecessor.
            backStage = null;

            // if we're not looking for Lexmarks, we must be looking for generic snmp printers.
            if (useSnmpAdapter)
            {
                // Three SNMP detectors are chained, each with its own OID and label and the
                // "SnmpDevice" adapter class; only the first passes 0x01 as its last argument.
                backStage = new device.discovery.IpAdapterDetector(this, backStage, frontStage, visitorList, "1.3.6.1.2.1.43", "PrintMIB", "SnmpDevice", (byte)0x01);

                backStage = new device.discovery.IpAdapterDetector(this, backStage, frontStage, visitorList, "1.3.6.1.4.1.480.1.1.1001.0", "custom_qmsLifetimePageCount", "SnmpDevice", (byte)0x00);

                backStage = new device.discovery.IpAdapterDetector(this, backStage, frontStage, visitorList, "1.3.6.1.4.1.11.2.3.9.1.1.7.0", "gdStatusID", "SnmpDevice", (byte)0x00);
            }

            // if we're looking for Lexmarks...
            if (useLexmarkAdapter)
            {
                // Built last, so when both adapter types are selected it wraps the SNMP detectors.
                backStage = new device.discovery.IpAdapterDetector(this, backStage, frontStage, visitorList, "1.3.6.1.4.1.641.1.1.2.0", "LexMIB", "LexPrintServer", (byte)0x00);
            }
        }

        // Verification re-reads the service's current configuration through Configure Get and
        // wraps the chain in its exclude list first, then its include list.
        if (verifyAddresses)
        {
            Stage defaultStage = null;

            core.Element serviceConfig = ObjectStore.callMethod(
                    ObjectStore.callMethod("serviceManager", "GetService", new ListElem().add("Discovery")),
                                "Configure", new ListElem().add("Get"));

            try
            {
                core.ListElem excludeList = (core.ListElem)serviceConfig.getChild("data").getChild("IP").getChild("exclude addresses");
                // The exclude wrapper differs from the include wrapper only in the second of the
                // three trailing flags; each wrapper is resolved right after it is built.
                backStage = new CompositeIpAddressProducer(this, backStage, excludeList, deviceReadCommunityName, deviceWriteCommunityName, _visitorDnsList, true, true, false);
                ((Address)backStage).resolve();
                util.Debug.TRACE("device.discovery", _discoveryTaskId + " verifying exclude " + util.Format.getDisplay("  ", excludeList));
            }
            catch (core.NoSuchElementException ignore)
            {
            }

            try
            {
                core.ListElem includeList = (core.ListElem)serviceConfig.getChild("data").getChild("IP").getChild("include addresses");
                backStage = new CompositeIpAddressProducer(this, backStage, includeList, deviceReadCommunityName, deviceWriteCommunityName, _visitorDnsList, true, false, false);
                ((Address)backStage).resolve();
                util.Debug.TRACE("device.discovery", _discoveryTaskId + " verifying include " + util.Format.getDisplay("  ", includeList));
            }
            catch (core.NoSuchElementException ignore)
            {
                // If the current configuration has no include list, setup stops with no producer,
                // so nothing is discovered over IP.
                return;
            }
        }

        if (alwaysExclude != null)
        {
            // The configuration's own exclude list is applied outside the verify filters, with
            // null community names.
            backStage = new CompositeIpAddressProducer(this, backStage, alwaysExclude, null, null, _visitorDnsList, true, true, false);
            ((Address)backStage).resolve();
        }

        if (discoveryMethod.equals("SLP Listen"))
        {
            // SLP Listen needs the vendor adapter type; SNMP alone is rejected.
            if (!useLexmarkAdapter)
            {
                throw new core.NoSuchElementException("No valid adapter type was given.  For SLP, need Lexmark");
            }

            // The include list wraps the chain with the last flag true, as in the unicast
            // producer, but the first flag is true here.
            CompositeIpAddressProducer lister = new CompositeIpAddressProducer(this, backStage, include, deviceReadCommunityName,
                                                                deviceWriteCommunityName, _visitorDnsList, true, false, true);
            ((Address)lister).resolve();
            
            device.discovery.SlpIpAddressResponse slpProducer = new device.discovery.SlpIpAddressResponse(this, lister);

            try
            {
                // If construction throws IOException, _addressProducer stays null and run() skips
                // the visitor loop.
                _addressProducer = new device.discovery.SlpIpAddressProducer(this, slpProducer, visitorList);
            }
            catch (java.io.IOException e)
            {
            }

            // SLP Listen works with a single visitor at a time.
            _maxVisitorCount = 1;
        }
        else if (discoveryMethod.equals("IP Unicast"))
        {
            // Outermost unicast producer, built over the include list; it is the only producer
            // built with the first flag false.
            _addressProducer = new CompositeIpAddressProducer(this, backStage, include, deviceReadCommunityName, deviceWriteCommunityName, _visitorDnsList, false, false, true);
            // The cap is the lower of the parameter (default 128) and the estimated address count:
            // a 254-address range gives 128, and one address gives 1.
            long max = Math.min( util.Parameter.get("device.discovery.maxVisitorsPerDiscovery", 128), ((Address)_addressProducer).estimatedNumberOfAddresses());

            // An estimate of 0 would give a cap of 0, and checkoutVisitor would then wait forever,
            // so the cap is kept at 1 or more.
            if (max <= 0)
            {
                max = 1;
            }

            _maxVisitorCount = max;
        }
    }

    /**
     * Reached when a visitor has finished a pass through the chain, because setRestartStage points
     * it back here. After the end it returns the visitor to the pool; before that it resets the
     * visitor and sends it through the producer again.
     */
    public void next(Visitor visitor)
    {
        if (_done)
        {
            checkinVisitor(visitor);
        }
        else
        {
            try
            {
                synchronized (_taskList)
                {
                    try
                    {
                        // Only finished tasks at the head are removed; the scan stops at the first
                        // unfinished one. For [done, done] both are removed, and the next get(0)
                        // throws on the empty list, which ends the loop.
                        Task task = (Task)_taskList.get(0);
                        while (task.isDone())
                        {
                            _taskList.remove(0);
                            task = (Task)_taskList.get(0);
                        }
                    }
                    catch (IndexOutOfBoundsException ignore)
                    {
                    }
                }

                if (_isSlpListen)
                {
                   // start() of multicast-mode tasks sharing this context reads this time to
                   // decide how long to keep waiting for advertisements.
                   _context.addChild("_lastSlpAdvertisement", new core.NumberElem(new Long(System.currentTimeMillis())));
                }

                // The reset comes before reuse, and the restart stage is set again so the visitor
                // comes back to this method.
                visitor.reset();
                visitor.setRestartStage(this);

                _addressProducer.next(visitor);
            }
            catch (ProductionCompleteException e)
            {
                // The producer has run out: the recursive call takes the _done branch and checks
                // the visitor in, which lets run()'s final drain finish.
                _done = true;
                next(visitor);
            }
        }
    }

    /**
     * Blocks while the cap is reached, and counts the checkout under the lock before taking from
     * the pool. With a cap of 128 and 128 visitors out, the 129th caller waits until a checkin
     * notifies it. An interrupt is swallowed and the wait goes on.
     */
    public Visitor checkoutVisitor()
    {
        synchronized (_visitorCountSync)
        {
            while (_curVisitorCount >= _maxVisitorCount)
            {
                if (_curVisitorCount >= _maxVisitorCount)
                {
                    try
                    {
                        _visitorCountSync.wait();
                    }
                    catch (InterruptedException e)
                    {
                    }
                }
            }

            _curVisitorCount++;
        }

        return (Visitor)_visitorPool.checkout();
    }

    public void checkinVisitor(Visitor visitor)
    {
        // The pool gets the visitor back first; the decrement and notifyAll then wake both blocked
        // checkouts and run()'s wait for zero.
        _visitorPool.checkin(visitor);

        synchronized (_visitorCountSync)
        {
            _curVisitorCount--;
            _visitorCountSync.notifyAll();
        }
    }

    /**
     * The order matters: start the SLP listener if needed, multicast, run the visitors, wait until
     * advertisements go quiet, release the listener, wait for adapter tasks, then clean up
     * devices.
     */
    public void start()
    {
        long slpStartTime = 0;
        if ( _shouldSlpMulticast )
        {
            // Check if we need to start the slp discovery task and start it if needed
            if (_context.hasChild("_needsSlpListener") && _context.getChild("_needsSlpListener").intValue() == 1 &&
                ( !_context.hasChild("_slpListenerOn") || !_context.getChild("_slpListenerOn").booleanValue()))
            {
                util.Debug.TRACE("device.discovery", "Configure Set starting SLP task because no other discovery tasks are using the SLP Listener and we know it's not on because of !_slpListenerOn)" );
                // Started only when this task is the sole registered multicast user (counter
                // exactly 1) and _slpListenerOn is absent or false.
                ObjectStore.callMethod(_context, "_startSlpDiscoveryTask", new core.ListElem());
            }

            // Give the slp listener a chance to start up
            core.Task.getCurrentTask().sleep(50);
            // Recorded just before the multicast, so that older advertisement stamps are ignored
            // in the wait loop below.
            slpStartTime = System.currentTimeMillis();
            ObjectStore.callMethod(_context, "_slpDiscoveryTaskMulticast", new core.ListElem());
        }

        // Hands run() to the current task through invokeBlocking; the SLP wait and the task
        // draining below come after it.
        core.Task.getCurrentTask().invokeBlocking(this);

        if ( _shouldSlpMulticast )
        {
            long waitTime = 0;
            long lastAdvertTime = 0;
            long timeout = 0;
            long currentTime = 0;
            // The parameter is in seconds; the default 7 gives 7000 ms.
            timeout = (long)util.Parameter.get("device.discovery.SLP.multicast.timeout", 7) *  1000;

            // Each newer advertisement moves the deadline forward. With a 7000 ms timeout, a
            // multicast at t=1000 and a last advertisement at t=5000, the loop sleeps until about
            // t=12000.
            do
            {
                if ( waitTime > 0 )
                {
                    util.Debug.TRACE("device.discovery", _discoveryTaskId + " waiting for " + waitTime + " ms for more SLP advertisments from printers");
                    core.Task.getCurrentTask().sleep(waitTime);
                }

                try
                {
                    // A missing stamp keeps the previous value (0 on the first pass), which is
                    // then raised to slpStartTime.
                    lastAdvertTime = ((core.NumberElem)_context.getChild("_lastSlpAdvertisement")).numberValue().longValue();
                }
                catch ( core.NoSuchElementException ignore )
                {
                    // No advertisements were received.  This is ok because the lastAdvertTime is set
                }

                // If the last response happened before the multicast,
                // ignore it
                if ( slpStartTime > lastAdvertTime )
                {
                    lastAdvertTime = slpStartTime;
                }

                // Suppose timeout is 1000 milliseconds

                // lastAdvertTime = 0;
                // currentTime = 20,000 milli
                // waitTime = -19000 -> No printers responded so don't wait anymore for an advertisement.

                // lastAdvertTime = 10,000 milli
                // currentTime = 20,000 milli
                // waitTime = -9000 -> Printer has responded and the timeout since the last response if over.

                // lastAdvertTime = 20,000 milli
                // currentTime = 20,050 milli
                // waitTime = 950 -> Printer has responded but there might still be more so wait more time
                waitTime = (lastAdvertTime + timeout) - System.currentTimeMillis();
            }
            while ( waitTime > 0);

            // Undoes the increment the constructor made for this multicast task; getChild throws
            // if another task removed the child.
            int number = _context.getChild("_needsSlpListener").intValue();
            number--;
            _context.addChild("_needsSlpListener", new core.IntegerElem(number));

            // Only the last registered user releases or restarts the listener.
            if (number == 0)
            {
                // We need to restart the slp discovery_slpTask if it needs to be restarted on a Configure Set
                if (_context.hasChild("_resetSlpListener") && _context.getChild("_resetSlpListener").booleanValue())
                {
                    util.Debug.TRACE("device.discovery", _discoveryTaskId + " stopping and starting slp listener now that no other " +
                          "discovery tasks needs it.  It is restarting because Configure Set may have changed the include and exclude lists");
                    // Stop, pause, then start, so the listener picks up changed include and
                    // exclude lists; the reset flag is then cleared so this is not repeated.
                    ObjectStore.callMethod(_context, "_stopSlpDiscoveryTask", new core.ListElem());

                    // Gives the slp task a chance to stop
                    core.Task.getCurrentTask().sleep(50);

                    ObjectStore.callMethod(_context, "_startSlpDiscoveryTask", new core.ListElem());
                    _context.addChild("_resetSlpListener", core.BooleanElem.FALSE);
                }
                else if (!_context.hasChild("_slpListenerOn") || !_context.getChild("_slpListenerOn").booleanValue())
                {
                    // We are the only discovery task that needs the slp listener thread to be running so we should stop it
                    util.Debug.TRACE("device.discovery", _discoveryTaskId + " stopping slp listener because no discovery tasks need it and SLP_LISTEN is not set");
                    ObjectStore.callMethod(_context, "_stopSlpDiscoveryTask", new core.ListElem());
                }
            }
        }

        // Removes tasks from the head one at a time and polls each every 250 ms until it is done.
        // getResult() surfaces failures, which are swallowed so that the remaining tasks are still
        // awaited. Tasks added meanwhile are picked up because isEmpty() is checked again on each
        // pass.
        while (!_taskList.isEmpty())
        {
            try
            {
                Task ipAdapterTask = (Task) _taskList.remove(0);
                while (!ipAdapterTask.isDone())
                {
                    core.Task.getCurrentTask().sleep(250);
                }
                ipAdapterTask.getResult();
            }
            catch (core.NotSupportedException e)
            {
            }
            catch (Exception ignore)
            {

            }
        }

        // Stale devices are only cleaned up when not doing SLP listen.
        if (!_isSlpListen)
        {
            // Runs only after all adapter tasks have finished, so devices added during this pass
            // are already present.
            cleanDeviceFactory();
        }
    }

    /**
     * IPX broadcasts run to completion first; the IP visitor loop runs only after them.
     */
    public void run()
    {
        if (_ipxBroadcast != null)
        {
            try
            {
                try
                {
                    // A failed init is logged as an error, and the IP part below still runs.
                    if (true == transportImpl.conduits.IpxWinSocket.init())
                    {
                        util.Debug.TRACE("device.discovery", _discoveryTaskId + " Discovery.run() sendBroadcasts()");
                        _ipxBroadcast.sendBroadcasts();
                        util.Debug.TRACE("device.discovery", _discoveryTaskId + " Discovery.run() after sendBroadcasts()");
                    }
                    else
                    {
                        util.Debug.TRACE("device.discovery", _discoveryTaskId + " IPX is not available for discovery.");
                        logging.log.write("device.discovery", logging.Severity.ERROR, "IPX is not available for discovery.");
                    }
                }
                catch ( UnsatisfiedLinkError ignore )
                {
                    // UnsatisfiedLinkError is an Error, not an Exception, so it needs its own
                    // catch to keep IP discovery going.
                    util.Debug.TRACE("device.discovery", _discoveryTaskId + " IPX is not available for discovery because the ipx dll could not be loaded.");
                    logging.log.write("device.discovery", logging.Severity.ERROR, "IPX is not available for discovery because the ipx dll could not be loaded.");
                }
            }
            catch (Exception e)
            {
                logging.log.write("device.discovery", logging.Severity.ERROR, "Exception while discovering over IPX.", e);
            }
        }

        if (_addressProducer != null)
        {
            // Each pass may block in checkoutVisitor at the cap; a visitor gets its attempt
            // counts, mask and next stage and is queued, and comes back later through next(). The
            // loop ends once next() or stop() sets _done.
            while (!_done)
            {
                Visitor visitor = checkoutVisitor();
                visitor.setMaxTries(_IPUnicastTries);
                visitor.setNetMask(_IPUnicastMask);
                visitor.setLocalTries(_IPUnicastLocalTries);
                visitor.setNextStage(this);

                visitor.addToList(_visitorList);
            }

            // Waits until every outstanding visitor is checked in, so start()'s later steps do not
            // overlap with visitors still in flight.
            synchronized (_visitorCountSync)
            {
                while (_curVisitorCount > 0)
                {
                    try
                    {
                        _visitorCountSync.wait();
                    }
                    catch (InterruptedException e)
                    {
                    }
                }
            }
        }
    }

    public void stop()
    {
        // Setting the flag ends run()'s loop after its current checkout; the producers are then
        // asked to stop.
        _done = true;

        if (_ipxBroadcast != null)
        {
            _ipxBroadcast.stop();
        }

        if (_addressProducer != null)
        {
            _addressProducer.stop();
        }
    }

    public void slpMulticast()
    {
        ((device.discovery.SlpIpAddressProducer)_addressProducer).slpMulticast();
    }


    /**
     * Collects device paths whose familyId passes isPrintServer. It builds include and exclude
     * filters from the saved service data and reads the enabled adapter types. It then removes
     * each device that shouldRemove rejects.
     */
    private void cleanDeviceFactory()
    {
        core.ListElem existingDevices = new core.ListElem();

        core.Element existingDevicesMap = ObjectStore.getAttribute("deviceFactory", "devices");

        core.ElementIterator deviceIter = existingDevicesMap.iterator();
        while (deviceIter.hasNext())
        {
            String deviceId = deviceIter.nextName();
            core.Element deviceData = existingDevicesMap.getChild(deviceId);

            if (isPrintServer(deviceData))
            {
                // Stored as "deviceFactory.devices.<id>", the full path passed to getAddresses and
                // RemoveDevice.
                existingDevices.add(new StringBuffer("deviceFactory.devices.").append(deviceId).toString());
            }

            // The name and child are read before next() is called, so each entry is inspected
            // before the iterator moves on.
            deviceIter.next();
        }


        device.discovery.Address includeIpAddresses = null;
        device.discovery.Address excludeIpAddresses = null;
        CompositeIpxAddress includeIpxAddresses = null;
        CompositeIpxAddress excludeIpxAddresses = null;

        try
        {
            String readCommunity = util.Parameter.get("device.discovery.SNMP.defaultReadCommunityName", "public");
            String writeCommunity = util.Parameter.get("device.discovery.SNMP.defaultWriteCommunityName", "public");

            // Reads the saved service data, not Configure Get. If it is missing, the outer catch
            // leaves all four filters null, and every print server not in a session is then
            // removed.
            core.Element discoveryConfig = ObjectStore.callMethod("serviceManager", "GetServiceData",
                                                        new core.ListElem().add("Discovery")).getChild("discoveryConfiguration").getChild("data");

            try
            {
                core.ListElem exclude = (core.ListElem)discoveryConfig.getChild("IP").getChild("exclude addresses");
                // These filters use the three-argument constructor and are resolved at once, as
                // the pipeline filters are.
                excludeIpAddresses = new CompositeIpAddressProducer(exclude, readCommunity, writeCommunity);
                excludeIpAddresses.resolve();
            }
            catch (core.NoSuchElementException ignore)
            {

            }

            try
            {
                core.ListElem include = (core.ListElem)discoveryConfig.getChild("IP").getChild("include addresses");
                includeIpAddresses = new CompositeIpAddressProducer(include, readCommunity, writeCommunity);
                includeIpAddresses.resolve();
            }
            catch (core.NoSuchElementException ignore)
            {

            }

            try
            {
                core.ListElem exclude = (core.ListElem)discoveryConfig.getChild("IPX").getChild("exclude addresses");
                // The second argument is true for the exclude list and false for the include list.
                excludeIpxAddresses = new CompositeIpxAddress(exclude, true);
            }
            catch (core.NoSuchElementException ignore)
            {

            }

            try
            {
                core.ListElem include = (core.ListElem)discoveryConfig.getChild("IPX").getChild("include addresses");
                includeIpxAddresses = new CompositeIpxAddress(include, false);
            }
            catch (core.NoSuchElementException ignore)
            {

            }

        }
        catch (core.NoSuchElementException ignore)
        {

        }

        boolean useLexmarkAdapter = false;
        boolean useSnmpAdapter = false;

        try
        {
            // Fetched again on its own, so a missing adapter type list leaves both flags false,
            // and an IP match alone then keeps no device.
            core.Element discoveryConfig = ObjectStore.callMethod("serviceManager", "GetServiceData",
                                                        new core.ListElem().add("Discovery")).getChild("discoveryConfiguration").getChild("data");

            core.ElementIterator iter = discoveryConfig.getChild("IP").getChild("adapter types").iterator();

            while (iter.hasNext())
            {
                core.Element e = iter.next();

                String adapterType = e.stringValue();

                if (adapterType.equals("Lexmark"))
                {
                    useLexmarkAdapter = true;
                }
                else if (adapterType.equals("Generic SNMP"))
                {
                    useSnmpAdapter = true;
                }
            }
        }
        catch (core.NoSuchElementException ignore)
        {

        }

        // Its length strips the prefix from a path, giving back the key in existingDevicesMap.
        final String deviceFactoryStr = "deviceFactory.devices.";

        int size = existingDevices.getNumChildren();
        for (int i = 0; i < size; i++)
        {
            String path = existingDevices.getChild(i).stringValue();

            // Skips a path whose key is no longer a child of existingDevicesMap.
            if (existingDevicesMap.hasChild(path.substring(deviceFactoryStr.length())))
            {
                if (shouldRemove(path, includeIpAddresses, excludeIpAddresses, includeIpxAddresses, excludeIpxAddresses, useLexmarkAdapter, useSnmpAdapter))
                {
                    try
                    {
                        core.ListElem args = new core.ListElem().add(path);
                        // A failure is traced, and the loop goes on to the next device.
                        ObjectStore.callRule("RemoveDevice", args);
                    }
                    catch (java.lang.Exception e)
                    {
                        util.Debug.TRACE(new StringBuffer("RemoveDevice threw ").append(e).toString());
                    }
                }
            }
        }
    }

    /**
     * Keeps any device that is in a session. Otherwise a device is kept if its IP address is
     * included and not excluded and the matching adapter type is enabled, or if its IPX address is
     * included and not excluded. Example: an included IP on a vendor print server with the vendor
     * flag off and no IPX address is removed.
     */
    private boolean shouldRemove(String device, device.discovery.Address includeIp, device.discovery.Address excludeIp,
                                 IpxAddress includeIpx, IpxAddress excludeIpx, boolean useLexmarkAdapter, boolean useSnmpAdapter)
    {
        if (isSessionDevice(device))
        {
            return false;
        }

        String ipAddress = null;
        String ipxAddress = null;

        try
        {
            // If several entries carry an address, the last one wins for IP and the last one for
            // IPX.
            core.Element addressNames = core.ObjectStore.callMethod(device, "getAddresses", null);

            core.ElementIterator addressIter = addressNames.iterator();
            while (addressIter.hasNext())
            {
                core.Element addressName = addressIter.next();
                if (addressName.hasChild("ipAddress"))
                {
                    ipAddress = addressName.getChild("ipAddress").stringValue();
                }
                if (addressName.hasChild("ipxAddress"))
                {
                    ipxAddress = addressName.getChild("ipxAddress").stringValue();
                }
            }
        }
        catch (core.NoSuchElementException e)
        {
            util.Debug.TRACE(new StringBuffer("getAddresses threw ").append(e).toString());
            util.Debug.DUMP(e);
        }


        String readCommunity = null;

        if (ipAddress != null)
        {
            try
            {
                // The device's SNMP read community is passed to contains() for IP matching; it
                // stays null when missing.
                readCommunity = ObjectStore.callMethod(device, "getAddress", new core.ListElem().add("SNMP")).getChild("readCommunityName").stringValue();
            }
            catch (core.NoSuchElementException ignore)
            {

            }
        }

        boolean ipGood = false;
        boolean ipxGood = false;

        // A null include filter means no IP address counts as included, whatever the exclude
        // filter holds.
        if (ipAddress != null && includeIp != null && includeIp.contains(ipAddress, readCommunity) &&
            (excludeIp == null || !excludeIp.contains(ipAddress, readCommunity)))
        {
            // Vendor print servers need the vendor adapter type; all other devices need the SNMP
            // adapter type.
            if (isLexmarkPrintServer(device))
            {
                if (useLexmarkAdapter)
                {
                    ipGood = true;
                }
            }
            else
            {
                if (useSnmpAdapter)
                {
                    ipGood = true;
                }
            }
        }
        

        if (ipxAddress != null && includeIpx != null && includeIpx.contains(ipxAddress) &&
            (excludeIpx == null || !excludeIpx.contains(ipxAddress)))
        {
            ipxGood = true;
        }
        
        // Removal happens only when neither address family justifies keeping the device.
        return !(ipGood || ipxGood);
    }


    /**
     * Scans every session's _devices for the path; sessions without _devices are skipped, and a
     * missing _sessions attribute gives false.
     */
    private boolean isSessionDevice(String devicePath)
    {
        try
        {
            core.Element sessions = ObjectStore.getAttribute("_sessions");

            core.ElementIterator sessionIter = sessions.iterator();

            while (sessionIter.hasNext())
            {
                core.Element session = sessionIter.next();

                try
                {
                    if (session.getChild("_devices").hasChild(devicePath))
                    {
                        util.Debug.TRACE("device.discovery.clean", devicePath + " found in a session so keep it");
                        return true;
                    }
                }
                catch (core.NoSuchElementException ignore)
                {

                }
            }
        }
        catch (core.NoSuchElementException ignore)
        {

        }

        return false;
    }

    /**
     * Takes a device's data element, despite the parameter name, and tests whether the upper 16
     * bits of its familyId are nonzero: 0x00010005 passes, 0x0000FFFF does not.
     */
    private boolean isPrintServer(core.Element familyId)
    {

        if ((familyId.getChild("familyId").intValue() & 0xFFFF0000) != 0x00)
        {
            return true;
        }

        return false;
    }

    /**
     * Requires the upper 16 bits to equal 0xFF00 exactly: 0xFF000123 passes, 0xFF010000 does not.
     * Every family that passes also passes isPrintServer.
     */
    private boolean isLexmarkPrintServer(String device)
    {
        if ((ObjectStore.getAttribute(device, "familyId").intValue() & 0xFFFF0000) == 0xFF000000)
        {
            return true;
        }

        return false;
    }


    /**
     * Reads its inputs from the adapters table; verifyAddresses is unboxed from a Boolean, so that
     * key must be present.
     */
    public Discovery(core.Element context, java.util.Hashtable adapters) throws core.NoSuchElementException, java.io.IOException
    {
        _context = context;

        _discoveryTaskId = (String) adapters.get("discoveryTaskId");

        _visitorPool = (ObjectPool) adapters.get("visitorPool");
        _visitorList = (java.util.List) adapters.get("visitorList");
        _visitorDnsList = (java.util.List) adapters.get("visitorDnsList");
        boolean verifyAddresses = (Boolean) adapters.get("verifyAddresses");
        core.MapElem discoveryConfig = (core.MapElem) adapters.get("discoveryConfiguration");

        // SLP Listen wins over everything else, IPX included; that branch sets up nothing more.
        if (Service.hasIpMethod(discoveryConfig, "SLP Listen"))
        {
            _isSlpListen = true;
            setupIpDiscovery("SLP Listen", discoveryConfig, _visitorList, verifyAddresses);
        }
        else
        {
            if (discoveryConfig.hasChild("IP"))
            {
                // IP Unicast is preferred over SLP Multicast when both methods are listed.
                if (Service.hasIpMethod(discoveryConfig, "IP Unicast"))
                {
                    core.MapElem ipdiscoveryConfig = (core.MapElem)discoveryConfig.getChild("IP");
                    setupIpDiscovery("IP Unicast", discoveryConfig, _visitorList, verifyAddresses);
                }
                else if( Service.hasIpMethod( discoveryConfig, "SLP Multicast" ) )
                {
                    _shouldSlpMulticast = true;
                    int number = 0;

                    if (context.hasChild("_needsSlpListener"))
                    {
                        number = context.getChild("_needsSlpListener").intValue();
                    }

                    // Registers this task as a listener user at construction time, so concurrent
                    // tasks see the count before start() runs; start() decrements it.
                    context.addChild("_needsSlpListener", new core.IntegerElem(number + 1));
                }
                else
                {
                    // An IP section with no recognised method is rejected before any IPX setup.
                    throw new core.NoSuchElementException("No valid IP method was given");
                }
            }

            if (discoveryConfig.hasChild("IPX"))
            {
                core.ListElem excludeVerify = null;
                core.ListElem includeVerify = null;

                if (verifyAddresses)
                {
                    // As in IP setup, verification uses the current configuration from Configure
                    // Get; missing lists are left null.
                    core.Element serviceConfig = (core.Element)ObjectStore.callMethod(
                                (core.Element)ObjectStore.callMethod("serviceManager", "GetService", new core.ListElem().add("Discovery")),
                                "Configure", new core.ListElem().add("Get"));
                    try
                    {
                        core.Element data = serviceConfig.getChild("data");
                        excludeVerify = (core.ListElem)data.getChild("IPX").getChild("exclude addresses");
                        util.Debug.TRACE("device.discovery", new StringBuffer("verifying exclude ").append(util.Format.getDisplay("  ", excludeVerify)).toString());
                    }
                    catch (core.NoSuchElementException ignore)
                    {

                    }

                    try
                    {
                        core.Element data = serviceConfig.getChild("data");
                        includeVerify = (core.ListElem)data.getChild("IPX").getChild("include addresses");
                        util.Debug.TRACE("device.discovery", new StringBuffer("verifying include ").append(util.Format.getDisplay("  ", includeVerify)).toString());
                    }
                    catch (core.NoSuchElementException ignore)
                    {

                    }
                }

                // From here on, discoveryConfig refers to the IPX sub-map only.
                discoveryConfig = (core.MapElem)discoveryConfig.getChild("IPX");

                core.ListElem exclude = null;
                try
                {
                    exclude= (core.ListElem)discoveryConfig.getChild("exclude addresses");
                }
                catch (core.NoSuchElementException ignore)
                {

                }

                try
                {
                    if (verifyAddresses)
                    {
                        if (includeVerify == null)
                        {
                            // When verifying, a current configuration without an IPX include list
                            // means no IPX broadcaster is built.
                            return;
                        }
                    }
                    // A missing include list jumps to the catch and leaves _ipxBroadcast null, so
                    // run() skips IPX.
                    core.ListElem include = (core.ListElem)discoveryConfig.getChild("include addresses");

                    // The broadcaster shares _taskList, so start() also waits on the tasks it
                    // creates.
                    _ipxBroadcast = new device.discovery.IpxBroadcast(_discoveryTaskId, _taskList, include, exclude, includeVerify, excludeVerify);

                }
                catch (core.NoSuchElementException ignore)
                {

                }
            }
        }
    }
}
