package transport;

import java.util.Hashtable;

/**
 * A PacketVector is a Hashtable protected PacketControlInfo objects keyed by the sequenceNumber.
 * This works with management data as follows:
 * 
 * transport calls mgmtData.initializeRequest(requestNum).
 * - mgmtData prepares to send packets.
 * 
 * transport calls mgmtData.getNextRequestPacket()...
 * - mgmtData has its own list of packets (a PacketVector)
 * - it has an msb bit, when it does not have to wait for a response, it creates but doesn't add to the list this sequenceNumber, packet, etc
 * - it sets a bit that transport knows it doesn't need to wait
 * 
 *  - if it does not tell transport to proceed (thru asyncDataRspExpected()), it adds this packet to the list, gives transport the packetNo
 *  - the packetNo is to be the key to the packet should we need to exercise a retry, a get to see if packet was responded to
 * when mgmtData.responseComplete(), transport can remove each packet (removeRequestPacket(pkt));
 */
public class PacketVector extends Hashtable {
    
    /**
     * At most this many packets are handed out before removals free room. The default of 1 means a
     * packet is given only after the previous one is removed.
     */
    private int _maxOutstandingPkts = 1; // default
    private int _numOutstandingPkts = 0; // default
    private int _sendSequenceNumber = 0; // default

    /**
     * this tells PacketVector so it can tell when to return null to the implemntations
     */
    public void setMaximumNumberOutstandingPackets(int val) {
        _maxOutstandingPkts = val;
    }

    /**
     * returns the next packet to be sent...
     * if all possible outstanding packets sent, return null
     */
    public Object next() {

        // if we should not send any more packets at this time
        if (_numOutstandingPkts >= _maxOutstandingPkts) {
            // At the limit, null means wait for a removal, not that sending is finished.
            return null;
        }

        // get the next packet to be sent
        Object next = get(_sendSequenceNumber);
        // packet already removed (due to early receipt of ack?)
        if (next != null) {
            // Counters advance only when a packet is found, so a missing number is tried again on
            // the next call. Example with packets 0 to 2 and a maximum of 2: next gives 0, then 1,
            // then null. After remove(0), next gives 2.
            _sendSequenceNumber++;
            _numOutstandingPkts++;
        }
        // return
        return next;
    }

    public Object get(int i) {
        // The int is boxed to an Integer key, so these overloads and the inherited Object ones see
        // the same entries.
        return super.get(new Integer(i));
    }

    public Object put(int i, Object a) {
        return super.put(new Integer(i), a);
    }

    public Object remove(int i) {
        // maintain _numOutstandingPkts
        --_numOutstandingPkts;
        return super.remove(new Integer(i));
    }

    /** 
     * create an expandable Hash table
     */
    public PacketVector() {
        super();
    }

    /** 
     * create a Hash table with the specified initial size
     */
    public PacketVector(int initialSize) {
        super(initialSize);
    }
}
