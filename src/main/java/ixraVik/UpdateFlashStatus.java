package ixraVik;

import core.Element;
import core.ListElem;
import core.MapElem;
import core.NullElem;
import core.ObjectStore;
import core.OperationElem;

/**
 * Updates the FlashStatus element of the specified
 * DeviceAdapter with the status contents of argument 2.
 **/
public class UpdateFlashStatus extends OperationElem
{
    /**
     * Updates the FlashStatus element of the specified
     * DeviceAdapter with the status contents of argument 2.
     * Element == globals.<ia.key>.FlashStatus
     **/
    public Element eval
        ( Element caller,
          ListElem args )
    {
        // Argument 0 is the device key under globals; argument 1 must be a MapElem.
        Element target = ObjectStore.getElement( "globals." + args.getChild( 0 ).stringValue() );

	MapElem flashStatus = (MapElem)args.getChild(1);

	// Observers are notified before FlashStatus is stored on the target and receive the new status
	// as an argument.
	ObjectStore.callMethod(target,
			       "notifyObservers",
			       new ListElem().add("FlashStatus").add(flashStatus));
	target.addChild("FlashStatus", flashStatus);

	return NullElem.getInstance();
    }
}
