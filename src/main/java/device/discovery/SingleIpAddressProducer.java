/*
 * Stage that feeds one address, with its read and write community names, to one Visitor, then
 * refuses to produce more. A string with no letters is taken as a numeric address: its tries are
 * reset and the visitor goes straight to the next stage. A string with letters is a host name: the
 * visitor gets the next stage and is queued on the shared DNS list. The contains overloads match
 * filter queries against this single address, and resolve can swap a host name for its numeric
 * form on the current Task.
 */
package device.discovery;

import core.Task;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;

import logging.Severity;
import logging.log;

import util.Convert;

public final class SingleIpAddressProducer implements Stage, Address
{
    /**
     * Set once the single visitor is produced or stop is called; later next calls throw
     * ProductionCompleteException.
     */
    private boolean _done = false;
    
    private Stage _nextStage;
    
    private String  _addressString;
    
    /**
     * True while _addressString holds a name rather than a numeric address; resolve clears it only
     * when lookup succeeds.
     */
    private boolean _isHostName = false;
    
    private String _readCommunityName;
    
    private String _writeCommunityName;
    
    private List _visitorDnsList;
    
    public void stop()
    {
        _done = true;
        _nextStage.stop();
    }
    
    public void next(Visitor visitor) throws ProductionCompleteException
    {
        if (_done)
        {
            throw new ProductionCompleteException();
        }
        // Set before the visitor is sent on, so a second next call throws even if a later stage
        // fails.
        _done = true;
        // Both names go in at index 0, ahead of any names the visitor already holds.
        visitor.setReadCommunityName(_readCommunityName, 0);
        visitor.setWriteCommunityName(_writeCommunityName, 0);
        if (_isHostName)
        {
            visitor.setHostName(_addressString);

            // our next stage will come after we add this visitor to the DNS list
            visitor.setNextStage(_nextStage);
            visitor.addToList(_visitorDnsList);
        }
        else
        {
            visitor.setHostAddress(_addressString);
            // Tries are reset only after the address is set, because the limit depends on whether
            // that address is local.
            visitor.resetTries();
            _nextStage.next(visitor);
        }
    }
    
    /**
     * On a match, fills slots 0 and 1 with the read and write names, so the array needs at least
     * two entries.
     */
    public boolean contains(String address, String communityNames[],
                            int communityNameCount)
    {
        if (contains(address))
        {
            communityNames[0] = _readCommunityName;
            communityNames[1] = _writeCommunityName;
            return true;
        }
        return false;
    }
    
    public boolean contains(String address, String communityName)
    {
        // A null name on either side acts as a wildcard: with read name "public", "private" fails,
        // while null or "public" go on to the address check.
        if ((communityName != null) && (_readCommunityName != null) &&
            !communityName.equals(_readCommunityName))
        {
            return false;
        }
        return contains(address);
    }
    
    public boolean contains(String address)
    {
        // Exact string match, so a host name matches only itself until resolve replaces it.
        if(address.equals(_addressString))
        {
            return true;
        }
        return false;
    }
    
    public void resolve()
    {
        if (_isHostName)
        {
            Task currentTask = Task.getCurrentTask();
            // resolve the host name on the current task, waiting for it to finish
            currentTask.invokeBlocking(new Runnable()
            {
                public void run()
                {
                    long startTime = 0; // start the clock

                    try
                    {
                        final String hostName = _addressString;
                        startTime = System.currentTimeMillis();
                        // On UnknownHostException the field and the host-name flag stay as they
                        // were.
                        _addressString = InetAddress.getByName(_addressString).getHostAddress();
                        _isHostName = false;
                        long endTime = System.currentTimeMillis() - startTime; // get the elapsed time in millis
                    }
                    catch (UnknownHostException uhe)
                    {
                        long endTime = System.currentTimeMillis() - startTime;
                        log.write("device.discovery.dns", Severity.ERROR,
                            new StringBuffer().append("SingleIpAddressProducer.resolve() could not resolve ")
                            .append(_addressString).append(" (took ").append((endTime / 1000.0)).append(" seconds).  Filter may not work as expected.")
                            .toString());
                    }
                }
            });
        }
    }
    
    /* Address interface */
    
    /**
     * Get the estimated number of addresses to be inserted into the visitor list.
     */
    public long estimatedNumberOfAddresses()
    {
        return 1;
    }
    
    private boolean isHostName(String address)
    {
        boolean isHostName = false;
        int addressLen = address.length();
        for (int i = 0; i < addressLen; ++i)
        {
            char c = address.charAt(i);
            if (Character.isLetter(c))
            {
                isHostName = true;
                break;
            }
        }
        return isHostName;
    }
    
    public SingleIpAddressProducer (Stage nextStage, String address,
                                String readCommunityName, String writeCommunityName, List dnsList)
    {
        this(address, readCommunityName, writeCommunityName);
        _nextStage = nextStage;
        _visitorDnsList = dnsList;
    }
    public SingleIpAddressProducer (String addressString, String readCommunityName,
                                    String writeCommunityName)
    {
        _addressString = addressString;
        _readCommunityName = readCommunityName;
        _writeCommunityName = writeCommunityName;
        _isHostName = isHostName(_addressString);        
        // Numeric strings are checked here so a malformed address fails at construction.
        if (!_isHostName)
        {
            Convert.stringAddressToInt(_addressString);  // called for its side effect of throwing an exception
        }
    }
} // SingleIpAddressProducer
