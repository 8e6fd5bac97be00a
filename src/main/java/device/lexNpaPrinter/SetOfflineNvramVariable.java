package device.lexNpaPrinter;

import core.Element;
import core.ListElem;
import core.NoSuchElementException;
import core.NotSupportedException;
import core.NullElem;
import core.ObjectStore;
import core.OperationElem;

import logging.Severity;

import util.ObjectModel;
import util.Parameter;

/**
 * SetOfflineNvramVariable: Takes the macro from the first parameter, goes offline,
 * sets the variables, goes back online, then returns
 * 
 */
public class SetOfflineNvramVariable extends OperationElem
{
	/**
	 * Empty constructor.
	 */
	public SetOfflineNvramVariable()
	{
		super();
	} //SetOfflineNvramVariable()
	
	
	public Element eval(Element x, ListElem y)
	{
		Element dev= null;
		Element macro= null;
		Element setSettingsMap = NullElem.getInstance();

		
		// Make sure we have what we need
		if ((null==y) || (0==y.getNumChildren()))
			throw new NoSuchElementException("No variables specified.");
		
		dev= ObjectModel.getDevice(x);

		// The macro is removed from y itself, so the caller's list loses it and the rest goes to
		// setNvramVariable.
		macro= y.removeChild(0);
		
		
		try
		{
			// The parameter is in seconds and is sent in milliseconds, so the default 30 becomes
			// waitOffline=30000. A non-numeric value fails here and is reported as
			// NotSupportedException.
			int timeoutNonEmulationSeconds= Integer.parseInt(Parameter.get("device.offlineTimeout", "30"));

			boolean isOffline=ObjectStore.callMethod(dev, "requestOffline",(new ListElem()).add(macro).add("waitOffline="+(timeoutNonEmulationSeconds*1000))).booleanValue();
			
			//
			// Set the variables if we went offline
			//
			try
			{
				if(true==isOffline)
					setSettingsMap=ObjectStore.callMethod(dev, "setNvramVariable", y);
			}
			finally
			{
				// Online is requested even when going offline failed or the set threw.
				ObjectStore.callMethod(dev, "requestOnline",(new ListElem()).add(macro));
			}
			
			if(isOffline==false)
			{
				throw new Exception("The device did not go offline in the specified timeout.");
			}//if
		}
		catch(Exception e)
		{
			ObjectModel.logWithDevice(dev, "device", Severity.ERROR, "Unable to set offline NVRAM variables.",e);
			throw new NotSupportedException("Unable to set offline NVRAM variables.");
		}
	
		return setSettingsMap;
	} //eval()
}
