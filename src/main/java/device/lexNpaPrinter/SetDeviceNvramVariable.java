package device.lexNpaPrinter;

import core.Element;
import core.ListElem;
import core.NoSuchElementException;
import core.ObjectStore;
import core.ObjectStoreException;
import core.OperationElem;

import logging.Severity;
import logging.log;

import util.ObjectModel;

/**
 * Sets a single device NVRAM variable.  The variable name is looked up in the
 * <code>_setData</code> map using this method's name (with a leading
 * <code>_set_</code> or <code>set_</code> removed).  The variable information
 * object is either passed as the second parameter or read from the
 * <code>&lt;prepend&gt;&lt;name&gt;Info</code> node.
 */
public class SetDeviceNvramVariable extends OperationElem
{
	private String _prepend= "";
	private String _additionalParsing= null;
	private Element _data= null;
	
	/**
	 * This constructor's array can contain 2 or 3 elements.
	 * The first element (0) should be prepended to the path to the variable information object.
	 * 
	 * The second element (1) names additional processing to do:
	 * <code>setDeviceEncodings</code> or <code>refreshName</code>.
	 * 
	 * The third element (2), if it exists, is stored as additional data.
	 * 
	 * @param d the array described above
	 */
	public SetDeviceNvramVariable(ListElem d)
	{
		try
		{
			// If element 1 is missing, _prepend keeps element 0 and _additionalParsing stays null.
			// Element 2 is read only when both exist.
			_prepend= d.getChild(0).stringValue();
			_additionalParsing= d.getChild(1).stringValue();
			
			try{ _data= d.getChild(2); }
			catch(NoSuchElementException ok){}
		}
		catch(NoSuchElementException ok)
		{}
	}//SetDeviceNvramVariable(ListElem d)

	
	/**
	 * Sets the specified NVRAM variable, going offline first if the variable
	 * information object requires it.
	 * 
	 * @param obj the device object pointer
	 * @param y the list of parameters
	 * @return the updated nvramVal object
	 */
	public Element eval(Element obj, ListElem y) throws ObjectStoreException
	{
		Element dev= ObjectModel.getDevice(obj);
		Element value;
		// For example, an operation named "_set_abc" or "set_abc" uses the short name "abc" below.
		String varName= getName();
		String nvramName;
		Element response;
		
		//parse the name to be what it normally is when get/setNvramVariable is called
		//on this device.
		//
		if (varName.startsWith("_set_"))
			varName= varName.substring(5); //drop "_set_"
		else if (varName.startsWith("set_"))
			varName= varName.substring(4); //drop "set_"
		//else, leave as-is.

		//
		// Determine the real name
		//
		nvramName= obj.getChild("_setData").getChild(varName).stringValue();

		//
		// Get the attribute value
		//
		try
		{
			// The value is logged before any language translation, so the log shows the caller's
			// raw input.
			value= y.getChild(0);
		}
		catch(NoSuchElementException ok)
		{
			throw new NoSuchElementException("Unable to get the value to set.");
		}
		
		
		//
		// Log the assignment
		//
		log.write(
			"objectModel.write",
			Severity.INFORMATION,
			nvramName + " = " + value.stringValue()
		);
		
		//
		// Parse the additional instructions
		//
		try
		{
			// A null _additionalParsing makes equals throw NullPointerException, which the catch
			// below takes to mean no extra parsing.
			if( _additionalParsing.equals("setDeviceEncodings") )
			{
				// An unknown language name stops the set here, before anything is sent to the
				// device.
				try
				{
					//translate to language id
					value= obj.getChild("supportedLanguages").getChild("name").getChild(value.stringValue()).getChild("id");
				}
				catch(NoSuchElementException ok2)
				{
					throw new ObjectStoreException("Unsupported language: " + value.stringValue());
				}
			}
		}
		catch(NullPointerException e)
		{}

		//
		// Get the variable information object
		//
		Element localObj;
		
		try
		{
			// A second parameter overrides the stored info node. Otherwise, with prefix "nvram."
			// and short name "abc", the node read is "nvram.abcInfo".
			localObj= y.getChild(1);
		}
		catch(NoSuchElementException ok)
		{
			try
			{
				localObj= obj.getChild( _prepend + varName + "Info" ).getChild("variableInformation");
			}
			catch(NoSuchElementException e)
			{
				throw new NoSuchElementException("Unable to query the information object.");
			}
		}

		Element vector;
		
		int requiresOffline= 0;
		
		try
		{
			// Only an exact "Yes" selects the offline path. Any failure reading the flag counts as
			// not required.
			if (localObj.getChild("variableFlags.remoteOfflineRequired").stringValue().equals("Yes"))
				requiresOffline= 1;
		}
		catch(Exception ok)
		{}

		if (requiresOffline != 0)
		{
			vector= ObjectStore.callMethod(dev,
				"setOfflineNvramVariable",
				(new ListElem()).add("").add(nvramName).add(localObj).add(value)
			);
		}
		else
		{
			vector= ObjectStore.callMethod(dev,
				"setNvramVariable",
				(new ListElem()).add(nvramName).add(localObj).add(value)
			);
		}

		//
		// Check the response and update the device's encodings or name
		//
		try
		{
			// A reply keyed by the NVRAM name triggers the encoding or name follow-up. One keyed
			// "!" plus the name is returned without it, and anything else is logged and thrown.
			response= vector.getChild(nvramName);
			
			try
			{
				if( _additionalParsing.equals("setDeviceEncodings") )
				{
					try
					{
						// If this fails with NoSuchElementException, such as when the translated
						// value has no int form, the device encodings are reset instead.
						ObjectModel.setDeviceEncodings( dev, "display", value.intValue() );
					}
					catch(NoSuchElementException e)
					{
						ObjectModel.resetDeviceEncodings(dev);
					}
				}
				else if( _additionalParsing.equals("refreshName") )
					ObjectStore.callMethod(dev,"refreshName",new ListElem());
			}
			catch(NullPointerException e)
			{}
		}
		catch(NoSuchElementException e)
		{
			try
			{
				response= vector.getChild("!" + nvramName);
			}
			catch(NoSuchElementException ok)
			{
				ObjectModel.logWithDevice( dev,
					"objectModel.write", Severity.ERROR,
					"An invalid response was received:\n"
					+ vector.print("response")
				);
				throw new ObjectStoreException("An invalid response was received.");
			}
		}//catch
		
		return response;
	} //eval()
}
