/*
 * Carries one request packet's bytes and sequence number, plus a retry count that callers raise
 * with incrementCurrentRetry or reset with setCurrentRetry.
 */
package transport;

/**
 * This class controls the sending to retries of packet data.
 */
public class PacketControlInfo {

    private int _seqNum;
    private int _currentRetry;
    private byte[] _data;

    public byte[] getData() {
        return _data;
    }
    public void setData(byte[] data) {
        // The array reference is stored as given, so later changes by the caller show through
        // getData.
        _data = data;
    }

    public int getCurrentRetry() {
        return _currentRetry;
    }

    public void incrementCurrentRetry() {
        ++_currentRetry;
    }
    public void setCurrentRetry(int retry) {
        _currentRetry = retry;
    }

    public int getSequenceNumber() {
        return _seqNum;
    }
    public void setSequenceNumber(int seqNo) {
        _seqNum = seqNo;
    }

}
