package device.lexNpaPrinter;

import core.Element;
import core.ExceptionElem;
import core.LazyEvalElem;
import core.ListElem;
import core.NoSuchElementException;
import core.ObjectStoreException;

import util.ObjectModel;

/**
 * LazyEvalElem that reads the scanner status from the print server's configuration data. 
 */
public class ScannerStatus extends LazyEvalElem
{
	/**
	 * Constructs an object.
	 * 
	 */
	public ScannerStatus()
	{
		super();
	}// ScannerStatus()

	/**
	 * eval method
	 * @param x Self Pointer
	 * @param y Parameter List Pointer
	 */
	public Element eval(Element x, ListElem y)
	{
		Element returnVal;
		Element dev= ObjectModel.getDevice(x);

		try
		{
			//throw an exception that will be caught if we don't have a scanner
			dev.getChild("capabilities").getChild("optraImageStatus");

			//get config data
			Element s= dev.getChild("_printServerWeAreTalkingThrough");
			// Any missing node on this path, like the capability check above, is caught below as a
			// missing scanner status.
			returnVal= s.getChild("configuration").getChild("scsiSettings").getChild("optraImageStatus");
		}
		catch (ObjectStoreException e)
		{
			// Keeping an ExceptionElem instead of throwing lets the step below cache the failure
			// on x when scannerStatus events are registered. The throw comes afterwards.
			returnVal= ExceptionElem.getNoSuchElementException();
		}

		try
		{
			//if this object is being registered directly and regular updates
			//are on the object, update it 
			if (true==dev.getChild("_registeredEvents").getChild("scannerStatus").booleanValue())
				x.addChild("scannerStatus", returnVal);
		}
		catch (NoSuchElementException ok){}

		//if we have an ExceptionElem, throw an exception
		//
		if (returnVal instanceof ExceptionElem)
			throw new NoSuchElementException();
		
		//return data to caller
		return returnVal;
	}// eval()
}// ScannerStatus
