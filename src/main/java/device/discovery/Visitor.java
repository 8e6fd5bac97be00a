/*
 * Carries one address through the discovery stages, holding the stage to run next, a restart
 * stage, host address and name, the latest SNMP response, a device class, community name lists and
 * try counters. Worker threads call run, which hands the visitor to its next stage; addToList puts
 * it on a shared list and wakes one waiting thread. reset clears per-address state while keeping
 * the try limits and netmask.
 */
package device.discovery;

import java.util.List;
import java.util.Vector;

import transportImpl.SnmpManagementData;
import transportImpl.conduits.TransportAdapter;

/**
 * Visit each port of an IpAddress and ask for the DeviceClass (netcard, etc).
 * 
 */
public class Visitor
{
    private Stage _nextStage;

    private Stage _restartStage;

    private String _hostAddress;

    private String _hostName;

    private SnmpManagementData _response;

    /**
     * tries is the number of tries for the current address.
     */
    private int _tries;

    /**
     * maxTries is the greatest number of times an IP should be tried.
     */
    private int _maxTries;

    /*
     * localTries is the greatest number of times a local IP should be tried.
     */
    private int _localTries;

    /**
     * netmask is the number of bits in the netmask that was used to construct
     * this visitor.
     */
    private int _netmask;

    private String _deviceClass;

    private Vector _readCommunityNames;

    private Vector _writeCommunityNames;

    /**
     * The community vectors exist only after this runs, so it must precede the first set of a
     * community name; try counters and netmask are kept.
     */
    public void reset()
    {
        _nextStage = null;
        _restartStage = null;
        _hostAddress = null;
        _hostName = null;
        _deviceClass = null;
        _response = null;
        _readCommunityNames = new Vector();
        _writeCommunityNames = new Vector();
    }

    public Stage getRestartStage()
    {
        return _restartStage;
    }

    public void setRestartStage(Stage restartStage)
    {
        _restartStage = restartStage;
    }

    public void setNextStage(Stage nextStage)
    {
        _nextStage = nextStage;
    }

    public void run()
    {
        // A next stage must be set first; that stage decides where the visitor goes afterward.
        _nextStage.next(this);
    }

    public String getHostAddress()
    {
        return _hostAddress;
    }

    public void setHostAddress(String hostAddress)
    {
        _hostAddress = hostAddress;
    }

    public String getHostName()
    {
        return _hostName;
    }

    public void setHostName(String hostName)
    {
        _hostName = hostName;
    }

    public String getDeviceClass()
    {
        return _deviceClass;
    }

    public void setDeviceClass(String deviceClass)
    {
        _deviceClass = deviceClass;
    }

    public String getReadCommunityName(int index)
    {
        // Throws if index is outside the current list size.
        return (String) _readCommunityNames.elementAt(index);
    }

    public void setReadCommunityName(String readCommunityName, int index)
    {
        // Inserts rather than replaces, shifting existing names up: setting "x" at 0 over ["a"]
        // gives ["x","a"].
        _readCommunityNames.insertElementAt(readCommunityName, index);
    }

    public String getWriteCommunityName(int index)
    {
        return (String) _writeCommunityNames.elementAt(index);
    }

    public void setWriteCommunityName(String writeCommunityName, int index)
    {
        _writeCommunityNames.insertElementAt(writeCommunityName, index);
    }

    public SnmpManagementData getResponse()
    {
        return _response;
    }

    public void setResponse(SnmpManagementData response)
    {
        _response = response;
    }

    public int getTries()
    {
        return _tries;
    }

    public void setTries(int tries)
    {
        _tries = tries;
    }

    public void resetTries()
    {
        // Local addresses get the larger limit: local 5 and max 3 gives 5, local 2 and max 3 gives
        // 3. Remote addresses get maxTries.
        if(TransportAdapter.isInetAddressLocal(_hostAddress))
        {
        	if(_localTries > _maxTries)
        	{
        		_tries=_localTries;
        	}
        	else
        	{
        		_tries = _maxTries;
        	}
        }
        else
        {
        	_tries= _maxTries;        	
        }
        
    }

    public void setMaxTries(int maxTries)
    {
        _maxTries = maxTries;
    }

    public void setLocalTries(int localTries)
    {
        _localTries = localTries;
    }

    public int getNetMask()
    {
        return _netmask;
    }

    public void setNetMask(int netmask)
    {
        _netmask = netmask;
    }

    public void addToList(List visitorList)
    {
        synchronized (visitorList)
        {
            visitorList.add(this);
            // One added visitor needs only one waiting consumer, so notify wakes just one.
            visitorList.notify();
        }
    }
}
