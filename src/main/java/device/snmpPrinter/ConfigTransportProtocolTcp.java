package device.snmpPrinter;

import core.Element;
import core.LazyEvalElem;
import core.ListElem;
import core.ObjectStore;
import core.ObjectStoreException;

import util.ObjectModel;

//-------------------------------------------------------------------------------------------------
/**
 *	Lazy eval node returning the IP transport address of the device.
*/
public class ConfigTransportProtocolTcp
	extends LazyEvalElem
{
//-------------------------------------------------------------------------------------------------

	public Element eval( Element parent, ListElem args ) throws ObjectStoreException
  {
    // grab the current device
		Element device = ObjectModel.getDevice( parent );

    // create an argument list using the name of the transport address
    ListElem callArgs = new ListElem().add( "IP" );

    // this will ask the device for its IP address
    return ObjectStore.callMethod( device, "getTransportAddress", callArgs );
	}

//-------------------------------------------------------------------------------------------------


}
