/*
 * Writes an SNMP community name to a device, first through its tcpIp.communityName setting and
 * otherwise on its SNMP address entry.
 */
package device;

import core.Element;
import core.ListElem;
import core.MapElem;
import core.NoSuchElementException;
import core.NullElem;
import core.ObjectStore;
import core.ObjectStoreException;
import core.OperationElem;
import core.StringElem;

import util.ObjectModel;

public class SetCommunityName
	extends OperationElem
{
	private String _communityType;
	private static final String _SETTING = "tcpIp.communityName";
	private static final Element _SETTING_ELEM = new StringElem(_SETTING);
	
	public Element eval(Element device, ListElem args)
	{
		device = ObjectModel.getDevice(device);
		Element value = args.getChild(0);
		
		try 
		{
			Element setting = new MapElem();
			setting.addChild("setting", _SETTING_ELEM);
			setting.addChild("value", value);
			
			// A failed setting is reported back; fall back to the SNMP address then.
			if (ObjectStore.callMethod(device, "setSetting", new ListElem().add(
					new ListElem().add(setting))).hasChild(
						"tcpIp.communityName"))
			{
				throw new ObjectStoreException();
			}
		} 
		catch(ObjectStoreException e)
		{
			// The fallback writes the child named after the lowered type plus CommunityName, for
			// example readCommunityName.
			device.getChild("getAddress",
				new ListElem().add("SNMP"))
					.setChild(_communityType + "CommunityName", value);
		}
		return NullElem.getInstance();
	}
	
	public SetCommunityName(ListElem args)
	{
		// Lower-cases the type, so "Write" gives writeCommunityName; with no argument the type is
		// read.
		try {_communityType = args.getChild(0).stringValue().toLowerCase();}
		catch (NoSuchElementException e) {_communityType = "read";}
	}
}
