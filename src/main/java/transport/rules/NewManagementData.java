/*
 * Rule operation that builds a ManagementData request for a device element and returns it wrapped
 * in an ObjectElem. It asks the device for its address under the given transport protocol, reuses
 * or builds and caches a TransportAddress on that address element, and creates a DeviceData for
 * the device protocol. The factory then makes an empty or byte-filled request, and SNMP requests
 * also get the read and write community names from the address. Any failure along the way is
 * rethrown as CommunicationException.
 */
package transport.rules;

import core.Element;
import core.ListElem;
import core.ObjectElem;
import core.OperationElem;

import transport.DeviceData;
import transport.DeviceDataFactory;
import transport.ManagementData;
import transport.ManagementDataFactory;
import transport.TransportAddress;

import transportImpl.IpxAddress;
import transportImpl.SnmpManagementData;
import transportImpl.TcpipAddress;

public class NewManagementData extends OperationElem {
	public NewManagementData()
		{ }

	/**
	 * Arguments: 0 is the device element, 1 the transport protocol name, 2 an object that is
	 * either null or a byte array of request content.
	 */
	public Element eval(Element base, ListElem args) {
        try {
		Element device = args.getChild(0);
		String transportProtocol = args.getChild(1).stringValue();
		Object data = args.getChild(2).objectValue();
		String deviceName = core.ObjectStore.getName(device);

		// get the address object
		Element addr = core.ObjectStore.callMethod(
			device,
			"getAddress",
			new ListElem().add(transportProtocol));
		String deviceProtocol = addr.getChild("deviceProtocol").stringValue();
		TransportAddress transportAddr = null;
		// The cached object is stored under _rawTransportAddressObject, so only the first call for
		// an address element pays for building it.
		try {
			transportAddr =
				(TransportAddress)addr.getChild("_rawTransportAddressObject").objectValue();
		}
		catch (core.NoSuchElementException obj_not_found) {
			//create a transport address object if failed to retrieve one
			
			Element addrConfigs =
				core.ObjectStore.getElement("globals." + addr.getChild("primaryDeviceReference").stringValue());
			transportAddr = makeTransportAddressObject(addr, addrConfigs);	
			addr.addChild("_rawTransportAddressObject", new core.ObjectElem(transportAddr));
		}

		// create the DeviceData object
		DeviceData deviceData =
			DeviceDataFactory.getInstance().newDeviceData(deviceProtocol, deviceName, transportAddr);

		ManagementData newData = null;
		// Null data gives an empty request; otherwise the object is cast to byte[], so any other
		// type fails here and is wrapped below.
		if (data == null)
			newData = ManagementDataFactory.getInstance().newManagementData(transportProtocol, deviceData);
		else
			newData = ManagementDataFactory.getInstance().newManagementData((byte[])data, transportProtocol, deviceData);

		// The test is on deviceProtocol, and the result is then cast to SnmpManagementData to
		// receive both community names.
		if (transport.TransportConsts.SNMP.equals(deviceProtocol)) {
			// set community names if SNMP request
			String readName = addr.getChild("readCommunityName").stringValue();
			String writeName = addr.getChild("writeCommunityName").stringValue();
			((SnmpManagementData)newData).setReadCommunityName(readName);
			((SnmpManagementData)newData).setWriteCommunityName(writeName);
		}
		return
			new ObjectElem(newData);
        }
        catch (Exception e) {
            // Every exception above, including NotSupportedException and cast failures, leaves as
            // CommunicationException with the original as its cause.
            throw new CommunicationException("NewManagementData Failed", e);
        }
    }

	/**
	 * relativeDestination picks the port and IPX suffix. Example: integratedPort1 with
	 * _integratedPortNumberRoot 4 gives port 5 and suffix ":862C"; over IP with NPA this yields
	 * TcpipAddress with port 5 and IP port 9300. Any unmatched relativeDestination keeps port 0
	 * and no suffix.
	 */
	private TransportAddress makeTransportAddressObject(Element addr, Element addrConfigs)
		throws core.NotSupportedException
	{
		TransportAddress rawTransportAddressObject = null;

		final String relDestAddr = addr.getChild("relativeDestination").stringValue();
		final Element   taObj = addr.getChild("transportAddress");
		
		byte portNumber = 0x00;
		String ipPort = null;

		if ( relDestAddr.equals("self") == true ) {
			ipPort = ":861C";
			portNumber = 41;
		}
		else if ( relDestAddr.equals("integratedPort1") == true ) {
			ipPort = ":862C";
			// portNumber referenced by named elem
			portNumber = (byte) (addrConfigs.getChild("_integratedPortNumberRoot").intValue() + 1);
		}
		else if ( relDestAddr.equals("parallelPort1") == true ) {
			ipPort = ":862D";
			portNumber = (byte) (addrConfigs.getChild("_parallelPortNumberRoot").intValue() + 1);
		}
		else if ( relDestAddr.equals("parallelPort2") == true ) {
			ipPort = ":862E";
			portNumber = (byte) (addrConfigs.getChild("_parallelPortNumberRoot").intValue() + 2);
		}
		
		if (transport.TransportConsts.IP.equals(addr.getChild("transportProtocol").stringValue())) {
			String ipAddr = taObj.getChild("ipAddress").stringValue();
			rawTransportAddressObject = new TcpipAddress( ipAddr, portNumber );
			// Any management protocol other than SNMP, NPA or XML is rejected for IP.
			if (addr.getChild("managementProtocol").stringValue().equals(transport.TransportConsts.SNMP))
				((TcpipAddress)rawTransportAddressObject).setIPPortNumber( 161 );
			else if (addr.getChild("managementProtocol").stringValue().equals(transport.TransportConsts.NPA))
				((TcpipAddress)rawTransportAddressObject).setIPPortNumber( 9300 );
			else if (addr.getChild("managementProtocol").stringValue().equals(transport.TransportConsts.XML))
				((TcpipAddress)rawTransportAddressObject).setIPPortNumber( 6000 );
			else
				throw new core.NotSupportedException("unsupported management protocol");
		}
		else if (transport.TransportConsts.IPX.equals(addr.getChild("transportProtocol").stringValue())) {
			String ipxAddr = taObj.getChild("ipxAddress").stringValue();
			// IPX accepts NPA and LPA: NPANT devices use a fixed suffix with the computed port,
			// other NPA devices use the relativeDestination suffix, and LPA uses its own fixed
			// suffix; those last two set port 0.
			if (addr.getChild("managementProtocol").stringValue().equals(transport.TransportConsts.NPA)) {
				if ( addr.getChild("deviceProtocol").stringValue().equals(transport.TransportConsts.NPANT) == true ) {
					ipxAddr += ":83C4";
					rawTransportAddressObject = new IpxAddress( ipxAddr );
					rawTransportAddressObject.setPortNumber( portNumber );
				}
				else {
					ipxAddr += ipPort;
					rawTransportAddressObject = new IpxAddress( ipxAddr );
					rawTransportAddressObject.setPortNumber( (byte) 0 );
				}
			}
			else if (addr.getChild("managementProtocol").stringValue().equals(transport.TransportConsts.LPA)) {
				ipxAddr += ":83C1";
				rawTransportAddressObject = new IpxAddress( ipxAddr );
				rawTransportAddressObject.setPortNumber( (byte)0 );
			}
			else
				throw new core.NotSupportedException("unsupported management protocol");
			
		}
		else {
			throw new core.NotSupportedException("unsupported transport protocol");
		}
		
		return rawTransportAddressObject;
	}

}
