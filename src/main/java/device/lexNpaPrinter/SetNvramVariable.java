package device.lexNpaPrinter;

import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.MapElem;
import core.NoSuchElementException;
import core.NonterminalElem;
import core.NotSupportedException;
import core.OperationElem;

import device.CommandVector;
import device.GetVariable;
import device.SetVariable;
import device.SettingConsts;

import logging.Severity;

import transport.rules.CommunicationException;

import util.ObjectModel;

/**
 * Sets NVRAM variables on the device through the available management protocols.
 */
public class SetNvramVariable extends OperationElem
{
	/**
	 * One shared instance is stored under every "!name" key for unsupported variables, so it must
	 * not be altered for any single variable.
	 */
	private static Element _SETTING_NOT_SUPPORTED= new MapElem();
	
	
	static
	{
		_SETTING_NOT_SUPPORTED.addChild(
			"errorFlags.invalidId",
			SettingConsts.YES_ELEM
		);
	} //static


	/**
	 * Empty constructor.
	 */
	public SetNvramVariable()
	{
		super();
	} //SetNvramVariable()
	
	
	/**
	 * Sets the given variables and returns the results for each of them.
	 */
	public Element eval(Element a, ListElem b)
	{
		Element topDevice= null;
		MapElem retVal= null;
		
		Element settingsMap= null;
		Element rVarsMap= null;
		MapElem rVarsVector= null;		
		Element masterList= null;
		
		
		if ((null==b) || (0==b.getNumChildren()))
			throw new NoSuchElementException("No variables specified.");
		
		topDevice= ObjectModel.getDevice(a);		
		retVal= new MapElem(); //our return value
		masterList= SetVariable.createMasterList(b); //our intermediate object
		rVarsMap= a.getChild("_variables"); //the master list of all known variables and their SetVariable objects

		try
		{
			// The loop ends only when masterList is empty, so each pass must remove or resolve
			// every variable it handles.
			while (0!=masterList.getNumChildren())
			{
				ElementIterator masterListIterator= null;
				
				rVarsVector= new MapElem(); //we will store our CommandVectors in here
				settingsMap= new MapElem(); //results, including the variables that are not supported
				masterListIterator= masterList.iterator();

				while (masterListIterator.hasNext())
				{
					String setVarName= masterListIterator.nextName();
					Element setRVar= masterListIterator.next(); //SetVariable from the master list, corresponding to the variable that a user wants us to set
					
					//
					// Try to add a command to the vector.  If there are no commands for this variable's management protocol/object
					// than put the variable in the NotSupported list instead, so that the same variable is not
					// processed again.
					//
					if (!GetVariable.addCommand(topDevice, rVarsVector, "setCommand", 4, rVarsMap, setRVar))
					{
						if (topDevice.getChild("bidiStatus").stringValue().equals("bidiInactive"))
							// We ran out of protocols for the bidiInactive's.  There are no protocols left to try
							throw new CommunicationException("Ran out of management protocols and the device is bidiInactive.");

						// Remove the variable and mark it as not supported
						//
						GetVariable.removeVariableFromMasterList(masterList, setVarName);
						settingsMap.addChild(new StringBuffer("!").append(setVarName).toString(), _SETTING_NOT_SUPPORTED);
					}//if
				} //while()
				
				// Send the commands that were built; the results are always merged
				//
				try
				{
					sendCommands(topDevice, rVarsVector, settingsMap);
				}
				finally
				{
					// Merging in finally keeps not-supported markers and partial replies in retVal
					// even when a send throws.
					GetVariable.mergeResults(retVal, settingsMap, masterList);
				}
			} //while() Until the master list is empty
		}
		catch(NoSuchElementException e)
		{
			ObjectModel.logWithDevice(
				topDevice,
				"device.variable.write",
				Severity.ERROR,
				"Caught exception in SetNvramVariable()",
				e
			);//log
		}
		catch(NotSupportedException e)
		{
			ObjectModel.logWithDevice(
				topDevice,
				"device.variable.write",
				Severity.ERROR,
				"Caught exception in SetNvramVariable()",
				e
			);//log
		}
		
		return retVal;
	} //eval()

	
	/**
	 * Takes the given vectors and sends the commands of each, adding the
	 * responses to the results map.
	 * 
	 * @param topDevice the device
	 * @param rVarsVector - the vector of all CommandVectors necessary to set all of the variables
	 * @param results - the map the responses are added to
	 */
	private void sendCommands(Element topDevice, Element rVarsVector, Element results)
	{
		ElementIterator vectorIterator= rVarsVector.iterator();
		
		while (vectorIterator.hasNext())
		{
			Element rVarVector= vectorIterator.next();
			// Each rVarsVector entry must hold a CommandVector as its object value, or this cast
			// fails.
			CommandVector commandVector= (CommandVector)rVarVector.objectValue();
			
			//send the command and get the response.  add the response to the results vector.
			//
			results.addChildren((NonterminalElem)commandVector.sendCommands(topDevice));

			//if the command causes a device reset, mark the device as reset.
			//
			if (commandVector.willBeReset())
			{
				topDevice.getChild("_hasBeenReset", new ListElem().add(true));
			}//if
		} //while()
	} //sendCommands()
}
