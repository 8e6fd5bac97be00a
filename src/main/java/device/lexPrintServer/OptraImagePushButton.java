package device.lexPrintServer;

import core.Element;
import core.IntegerElem;
import core.ListElem;
import core.NoSuchElementException;
import core.NullElem;
import core.ObjectStore;
import core.ObjectStoreException;
import core.OperationElem;

import util.ObjectModel;

/** 
  * <P>
  * Attached to the _pushButton operation element, this element looks up
  * the device variable mapped to the given button id and sets it to 1.
  */
public class OptraImagePushButton extends OperationElem
{ 
    public Element eval( Element self, ListElem args )
    {
        final String desiredButtonId = args.getChild( 0 ).stringValue();
        final Element tester = ObjectModel.getDevice( self );
        final Element desiredButton;
        try
        {
           // An unmapped id is reported as an ObjectStoreException naming the id, not as the raw
           // lookup failure.
           desiredButton = tester.getChild( "_buttonIdMap" ).getChild( desiredButtonId );
        }
        catch (NoSuchElementException e)
        {
           throw new ObjectStoreException( "Invalid button id: " + desiredButtonId );
        }
        // The mapped element, not the button id, is passed as the variable to set, with the value
        // 1.
        final ListElem params = new ListElem()
           .add( desiredButton )
           .add( new IntegerElem ( 1 ) );
        ObjectStore.callMethod (tester, "setVariable", params);
        return NullElem.getInstance();
    }
}
