/*
 * Carries one IPX datagram: a data buffer, its valid length, and the peer address and port. The
 * accessors synchronize on the packet, so values set on one thread are seen on another. They store
 * and return the given array and address objects themselves.
 */
package transportImpl;

public class IpxDatagramPacket {
    byte[] _ibuf;
    int _iport;
    int _ilength;
    IpxAddress _iaddr;


    public synchronized IpxAddress getAddress() {
        return _iaddr;
    }

    public synchronized int getPort() {
        return _iport;
    }

    public synchronized byte[] getData() {
        return _ibuf;
    }

    public synchronized int getLength() {
        return _ilength;
    }

    public synchronized void setAddress(IpxAddress address) {
        _iaddr = address;
    }

    public synchronized void setPort(int port) {
        _iport = port;
    }

    public synchronized void setData(byte[] data) {
        _ibuf = data;
    }

    public synchronized void setLength(int length) {
        _ilength = length;
    }

    /**
     * Leaves the address null and the port 0 until the setters fill them.
     */
    public IpxDatagramPacket(byte[] data, int length) {
        _ibuf  = data;
        _ilength = length;
    }

    public IpxDatagramPacket(byte[] data, int length,
                            IpxAddress address, int port) {
        _ibuf = data;
        _ilength = length;
        _iaddr = address;
        _iport = port;
    }
}
