package device.discovery;

import java.util.List;

import transport.AsyncListener;
import transport.ManagementData;

import transportImpl.SnmpManagementData;

/**
 * Hands a Visitor back to its visitor list when an asynchronous
 * response arrives.
 */
class VisitorAsyncListener implements AsyncListener
{
    private List _visitorList;

    /**
     * keep the Visitor until we are called back
     */
    private Visitor _visitor;

    /**
     * Add the response to this Visitor, return it to its visitor list.
     * 
     * @see transport.AsyncListener#handleResponse(transport.ManagementData)
     */
    public void handleResponse(ManagementData mData)
    {
        // Only SNMP data is expected. Any other ManagementData throws ClassCastException.
        _visitor.setResponse((SnmpManagementData) mData);
        _visitor.addToList(_visitorList);
    }

    public void handleSlpResponse(String hostAddress)
    {
        // Only the address changes. The visitor goes on from the next stage it already holds.
        _visitor.setHostAddress(hostAddress);
        _visitor.addToList(_visitorList);
    }

    
    public VisitorAsyncListener(List visitorList, Visitor visitor)
    {
        _visitorList = visitorList;
        _visitor = visitor;
    }
}
