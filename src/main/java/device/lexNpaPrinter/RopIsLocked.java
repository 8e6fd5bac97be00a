/*
 * Reports whether the device's operator panel menus are disabled, choosing the read path from the
 * device's capabilities. Devices without the _extendedDsaSupport capability get an Omvar read of
 * the "Menu Disable" variable; the others read the nvram.general.menuDisable variable through the
 * device's getNvramVariable method.
 */
package device.lexNpaPrinter;

import core.BooleanElem;
import core.Element;
import core.LazyEvalElem;
import core.ListElem;
import core.NoSuchElementException;
import core.NullElem;
import core.ObjectStore;

import util.ObjectModel;

public class RopIsLocked extends LazyEvalElem
{
	public RopIsLocked()
	{
		super();
	}//RopIsLocked

	/**
	 * Reads whether the device's operator panel menus are disabled.
	 * @param x Self Pointer
	 * @param y Parameter List Pointer
	 * @return Boolean value.
	 */
	public Element eval(Element x, ListElem y)
	{
		// FALSE is the default, and only a true value read back changes it, so a response without
		// the value node reports the panel as unlocked instead of failing.
		BooleanElem retVal= BooleanElem.FALSE;
		
		
		Element dev = ObjectModel.getDevice(x);

		if (!dev.getChild("capabilities").hasChild("_extendedDsaSupport"))
		{
			// Get
			Element cmd = ObjectStore.callMethod(
				"commands",
				"newCommand",
				new ListElem().add("Omvar.Request.Read")
			);

			cmd.addChild("Menu Disable", NullElem.getInstance());
			
			Element status = ObjectStore.callMethod(
				"commands", "sendCommand",
				new ListElem().add(dev).add(cmd)
			);
			
			try
			{
				if ( status.getChild("Menu Disable").getChild("value").booleanValue() )
					retVal= BooleanElem.TRUE;
			}
			catch (NoSuchElementException ok) {}
		}//if
		else
		{
			String opPanelVarName = "nvram.general.menuDisable";
			
			Element status= ObjectStore.callMethod(
				dev,
				"getNvramVariable", 
				(new ListElem()).add("English").add(opPanelVarName)
			);
			
			try
			{
				// The response is keyed by the variable name that was requested, so the same
				// string is used to look up the result.
				if ( status.getChild(opPanelVarName).getChild("value").booleanValue() )
					retVal= BooleanElem.TRUE;
			}
			catch (NoSuchElementException ok) {}
		}//else
		
		return retVal;
	}//eval()
}//RopIsLocked
