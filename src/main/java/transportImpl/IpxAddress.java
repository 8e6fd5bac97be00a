/*
 * Holds an IPX address as a 12-byte array: 4 network bytes, 6 node bytes and 2 socket bytes. It
 * converts the array to and from the colon-separated hex display form. Every accessor reads fixed
 * offsets into that array, so each constructor must leave it exactly 12 bytes long. A separate
 * one-byte port value is kept beside the address.
 */
package transportImpl;

import transport.TransportAddress;

import util.Convert;

public class IpxAddress implements TransportAddress,Cloneable {
	byte[] _rawAddress = null;
	private byte _psPort;     //NYI *****

	public Object clone() {
		// Goes through the byte-array constructor, which copies into a new array, so the clone
		// shares no bytes with this address.
		return new IpxAddress(_rawAddress);
	}

	public String getDisplayString() {
		String network = Convert.byteArrayToHexString(_rawAddress,0,4) ;
		String node = Convert.byteArrayToHexString(_rawAddress,4,6) ;
		String socket= Convert.byteArrayToHexString(_rawAddress,10,2) ;

		return network+":"+node+":"+socket;
	}

	public void setPortNumber(byte portNum) {   // NYI *****
		_psPort = portNum;
	}

	public byte getPortNumber() {   // NYI *****
		return _psPort;
	}

	public String getIpxPortNumber() {  // NYI *****
		return Convert.byteArrayToHexString(_rawAddress,10,2) ;
	}

	public byte[] getRawAddress() {
		return _rawAddress;
	}

	public void setRawAddress(byte[] rawAddress) {
		// Copies into the existing 12-byte array, so the source must hold at least 12 bytes or
		// arraycopy throws.
		System.arraycopy(rawAddress,0,_rawAddress,0,_rawAddress.length);
	}

	public void setIpxPortNumber(String portNumber) {
		System.arraycopy(Convert.hexStringToByteArray(portNumber),0,_rawAddress,10,2);
	}

	public boolean isBroadcastAddress() {
		// True only when the six node bytes at offsets 4 to 9 render as FFFFFFFFFFFF.
		if (Convert.byteArrayToHexString(_rawAddress,4,6).equals("FFFFFFFFFFFF")) {
				return true;
		}
		return false;
	}

	public String getProtocol() {
		return "IPX";
	}


	public IpxAddress(String network, String node, String socket) {
		String s = network+node+socket;
		_rawAddress = Convert.hexStringToByteArray(s);
		_psPort = 41;	                              // NYI *****
	}

	public IpxAddress(byte[] rawAddress) {
		_rawAddress = new byte[12];
		System.arraycopy(rawAddress,0,_rawAddress,0,_rawAddress.length);
		_psPort = 41;	                                                 // NYI *****
	}

	public IpxAddress(String displayString) {                                // NYI *****
		// Expects the form NNNNNNNN:NNNNNNNNNNNN:SSSS; positions 8 and 21 are the colons that are
		// skipped.
		String network = displayString.substring(0,8);
		String node = displayString.substring(9,21);
		String socket = displayString.substring(22,26);
		String s = network+node+socket;
		_rawAddress = Convert.hexStringToByteArray(s);
		_psPort = 41;	
	}
}
