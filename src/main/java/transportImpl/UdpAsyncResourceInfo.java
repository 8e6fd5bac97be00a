/*
 * A package-private constructor wraps one datagram socket and exposes it as asynchronous resource
 * information.
 */
package transportImpl;

import java.net.DatagramSocket;

import transport.AsyncResourceInfo;

public class UdpAsyncResourceInfo implements AsyncResourceInfo {
	DatagramSocket _asyncSocket;
	public DatagramSocket getAsyncSocket()
	{
		return _asyncSocket;
	}
	UdpAsyncResourceInfo(DatagramSocket sock) { _asyncSocket = sock; }
}
