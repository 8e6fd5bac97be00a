package ixraVik;

import core.BooleanElem;
import core.Element;
import core.ListElem;
import core.OperationElem;
import core.Task;

/**
 * Attempts to download each of the flash files in argument 2 to
 * the DeviceAdapter whose name is given in argument 1. Returns
 * True for flash update success, otherwise, false.
 **/
public class PerformIxraVik extends OperationElem
{
    /**
     * Attempts to download each of the flash files in argument 2 to
     * the DeviceAdapter whose name is given in argument 1. Returns
     * True for flash update success, otherwise, false.
     **/
    public Element eval
        ( Element caller,
          ListElem args )
    {
        // Arguments are read before the task runs; argument 1 must be a ListElem or the cast
        // throws here.
        final String deviceId = args.getChild( 0 ).stringValue();
        final ListElem flashFiles = ( ListElem )args.getChild( 1 );
        
        Task task = Task.getCurrentTask();
        
        return ( Element )task.invokeBlockingResult( new Task.Runnable(){
            public Object run()
            {
		try
                {
		    // Any exception becomes FALSE, so run returns a BooleanElem either way.
		    return FlashService.getInstance().ixraVik(deviceId,
								  flashFiles);
                }
                catch ( Exception e )
                {
                    return BooleanElem.FALSE;
                }
            }});
    }
}
