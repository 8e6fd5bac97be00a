package transport;

/**
 * Protocol-neutral device address. The byte port number here is separate from an IP port such as
 * 161 or 9300.
 */
public interface TransportAddress {

	/** Returns a string suitable for use by transpt-dependent code. */
	public String getDisplayString();
	
	/** Sets, for protocols where tempor IP address is allowed, the port number to use. */
	public void setPortNumber(byte portNumber);
	
	/** Returns, for protocols where temp IP address is allowed, the port number to use. */
	public byte getPortNumber();
	
	/** Returns true if address is a broadcast address. */
	public boolean isBroadcastAddress();
	
   public String getProtocol();

}
