/*
 * Wraps a resolved internet host address with a byte port number and an int IP port, reports
 * protocol "IP", and never reports itself as a broadcast address.
 */
package transportImpl;

import java.net.InetAddress;

import transport.TransportAddress;

public class TcpipAddress implements TransportAddress, Cloneable
{
	InetAddress _addr;
	byte		_portNumber;
	int		_ipPort;
	/**
	 * The copy shares the same InetAddress object and copies both port values.
	 */
	public Object clone()
	{
		TcpipAddress tcpAddr = new TcpipAddress();
		tcpAddr._addr = _addr;
		tcpAddr._ipPort = _ipPort;
		tcpAddr._portNumber = _portNumber;
		return tcpAddr;
	}
	public String getDisplayString()
	{
		return _addr.getHostAddress();
	}
	public InetAddress getInetAddress() { return _addr; }
	public void setPortNumber(byte portNumber)
	{
		_portNumber = portNumber;
	}
	
	public byte getPortNumber() { return _portNumber; }
	public int getIPPortNumber() { return _ipPort; }
	public void setIPPortNumber(int ipPort)
	{
		_ipPort = ipPort;
	}

	
	public boolean isBroadcastAddress() { return false; }
	public String getProtocol() { return "IP"; }
	/**
	 * The name is resolved here, and a failed lookup is rethrown as IllegalArgumentException; the
	 * ports default to 49 and 9300.
	 */
	public TcpipAddress(String ipAddress)
	{
		_portNumber = 49; _ipPort=9300;
		try
		{
			_addr = InetAddress.getByName(ipAddress);
		}
		catch(Exception e)
		{
			throw new IllegalArgumentException(e);
		}
	}
	private TcpipAddress() { }
	public TcpipAddress(String ipAddress, byte portNum)
	{
		_portNumber = portNum; _ipPort=9300;
		try
		{
			_addr = InetAddress.getByName(ipAddress);
		}
		catch(Exception e)
		{
		}
		
	}
}
