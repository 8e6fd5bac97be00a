package device.discovery;

/**
 * An IPX address, or a set of them, from a discovery include or exclude
 * list: a network ("0000ABCD"), a range of networks ("00000001-0000000F"),
 * a node ("00AA00123456") or a network and node ("0000ABCD:00AA00123456").
 * (Not to be confused with transportImpl.IpxAddress, a transport address.)
 */
public interface IpxAddress
{
    /**
     * Produce the next address of the set.
     *
     * @throws ProductionCompleteException when there are no more
     */
    public String next() throws ProductionCompleteException;

    /**
     * Whether the address (a network, a node, or network:node) is in the set.
     */
    public boolean contains(String ipxAddress);
} // IpxAddress
