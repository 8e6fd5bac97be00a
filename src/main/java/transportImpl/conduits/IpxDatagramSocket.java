/*
 * Contract for a datagram socket over IPX addresses, mirroring the methods of
 * java.net.DatagramSocket. It covers send and receive of IpxDatagramPacket, close, the local port
 * and address, and a receive timeout.
 */
package transportImpl.conduits;

import java.io.IOException;
import java.net.SocketException;

import transportImpl.IpxAddress;
import transportImpl.IpxDatagramPacket;

/**
 * This interface is the definition of an Ipx DatagramSocket.
 */
public interface IpxDatagramSocket
{
   public void close();
   public void receive(IpxDatagramPacket p) throws IOException;
   public void send(IpxDatagramPacket p) throws IOException;
   public int getLocalPort();
   public IpxAddress getLocalAddress();
   public int getSoTimeout() throws SocketException;
   public void setSoTimeout(int timeout) throws SocketException;
}
