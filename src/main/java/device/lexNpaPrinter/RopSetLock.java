package device.lexNpaPrinter;

import core.Element;
import core.IntegerElem;
import core.ListElem;
import core.MapElem;
import core.NoSuchElementException;
import core.NullElem;
import core.ObjectStore;
import core.ObjectStoreException;
import core.OperationElem;

import device.SettingConsts;

import logging.Severity;

import util.ObjectModel;

public class RopSetLock extends OperationElem
{
	public RopSetLock()
	{
		super();
	}// RopSetLock()

	/**
	 * Sets the device's panel to the locked or unlocked state.
	 * @param x Self Pointer
	 * @param y Parameter List Pointer
	 * @return NullElem.getInstance()
	 */
	public Element eval(Element x, ListElem y)
	{
		// The first parameter's booleanValue decides lock (true) or unlock (false). It is read
		// again for the written value and for the Ready press.
		Element setLock= y.getChild(0);
		Element dev= ObjectModel.getDevice(x);
		
		if (!dev.getChild("capabilities").hasChild("_extendedDsaSupport"))
		{
			// The _info_Menu Disable map, passed beside the value, describes the write as a
			// setting of byte size. The value itself is 1 to lock and 0 to unlock.
			MapElem omvar = new MapElem();
		
			omvar.addChild("commandType", SettingConsts.SETTING_ELEM);
			omvar.addChild("size", SettingConsts.BYTE_ELEM);
			
			Element vector = ObjectStore.callMethod(
				"commands", // object
				"newCommand", // method
				new ListElem().add("Omvar.Request.Write")
			);
			
			vector.addChild(
				"Menu Disable",
				setLock.booleanValue() ? new IntegerElem(1) : new IntegerElem(0)
			);
			vector.addChild("_info_Menu Disable", omvar);
			
			// send vector
			ObjectStore.callMethod(
				"commands", "sendCommand",
				new ListElem().add(dev).add(vector)
			);
		}//if
		else
		{
			String opPanelVarName = "nvram.general.menuDisable";
			
			Element varInfo;
			
			try {
				//get the variable information object for the op-panel variable
				Element infoObjs = ObjectStore.callMethod(
					dev,
					"getNvramVariableInfo",
					new ListElem().add("English").add(opPanelVarName)
				);
			
				varInfo= infoObjs.getChild(opPanelVarName).getChild("variableInformation");

				//set the op-panel variable
				ObjectStore.callMethod(
					dev,
					"setNvramVariable", 
					new ListElem().add(opPanelVarName).add(varInfo).add(setLock.booleanValue() ? 1 : 0)
				);
			}
			catch (ObjectStoreException ose)
			{
				// Any ObjectStoreException from the info query or the write is logged with its
				// cause, then replaced by one generic lock failure.
				ObjectModel.logWithDevice(x, "objectModel.write", Severity.ERROR, "Unable to query the menuDisable variable information object.", ose);

				throw new ObjectStoreException("Unable to lock the remote op-panel");			
			}
		}//else
	
		//if we are locking, press Ready so that the op-panel shows up "correctly" as locked
		if (setLock.booleanValue())
		{
			// A device with no Ready entry in _buttonIdMap skips the press silently. The lock has
			// already been written by then.
			try
			{
				Element cmd;
				Element buttonId= dev.getChild("_buttonIdMap").getChild("Ready");
				
				cmd= ObjectStore.callMethod("commands", "newCommand", new ListElem().add("Npa.Request.LexmarkExtension.FrontPanelPushButton"));
				cmd.addChild(buttonId, "button");
				cmd= ObjectStore.callMethod("commands", "sendCommand", new ListElem().add(dev).add(cmd));
			}//try
			catch (NoSuchElementException _ok)
			{}//catch
		}//if
		
		return NullElem.getInstance();
	}// eval()
}//RopSetLock
