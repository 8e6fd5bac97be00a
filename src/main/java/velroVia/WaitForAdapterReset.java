package velroVia;

import core.Element;
import core.ListElem;
import core.ObjectStore;
import core.OperationElem;

/**
 * Asks the DeviceAdapter named in argument 1 whether it has been reset.
 **/
public class WaitForAdapterReset extends OperationElem
{
    /**
     * This method is invoked once an adapter is flashed to check if it has been
     * reset
     **/
    public Element eval
        ( Element caller,
          ListElem args )
    {
        ListElem _args = new ListElem();

	// Single true argument for _hasBeenReset; the returned element's booleanValue decides success
	// in FlashRequestImpl.waitForReset.
	_args.add(true);

        return ObjectStore.callMethod( args.getChild( 0 ).stringValue(), "_hasBeenReset", _args );
    }
}
