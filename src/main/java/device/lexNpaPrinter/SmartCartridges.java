package device.lexNpaPrinter;

import core.BooleanElem;
import core.Element;
import core.ElementIterator;
import core.ExceptionElem;
import core.LazyEvalElem;
import core.ListElem;
import core.MapElem;
import core.NoSuchElementException;
import core.NullElem;
import core.ObjectStore;
import core.ObjectStoreException;

import logging.Severity;
import logging.log;

import util.ObjectModel;

public class SmartCartridges extends LazyEvalElem
{
	public SmartCartridges()
	{
		super();
	}//SmartCartridges

	/**
	 * Gets smartCartridge data with the extended RDC command or, for older
	 * devices, the SmartCartridgeCharacteristics RPC command.
	 * @param x Self Pointer
	 * @param y Parameter List Pointer
	 * @return smartCartridges data
	 */
	public Element eval(Element x, ListElem y)
	{
		Element dev = ObjectModel.getDevice(x);
		Element response;
		
		// The RDC path keys results by each supply's installedId. The older path puts everything
		// under the first toner supply id.
		if (dev.getChild("configuration").getChild("summary").getChild("npaExtLevel").intValue() >= 17)
		{
		    // devices with NPA extension level 17 or later use the RDC command
			Element command = ObjectStore.callMethod(
				"commands", // object
				"newCommand", // method
				new ListElem().add(
					"Npa.Request.LexmarkExtension.BaseCommandExtension.DeviceCharacteristics.ExtendedRdc"
				)
			);
			command.addChild("Supplies", NullElem.getInstance());
			
			Element status = ObjectStore.callMethod(
				"commands", "sendCommand",
				new ListElem().add(dev).add(command)
			);
			
			response = parseSmartCartridgeInfo(dev, status.getChild("rdcContainer"));
			
			// An empty parse counts as failure. Like the error and version checks below, the
			// failure is cached on x as smartCartridges before throwing.
			if (response.getNumChildren() == 0)
			{
				x.addChild("smartCartridges", ExceptionElem.getNoSuchElementException());
				throw new NoSuchElementException();
			}//if
		}//if
		else
		{
			//construct command vector
			Element command = ObjectStore.callMethod(
				"commands",
				"newCommand",
				new ListElem().add("Npa.Request.LexmarkExtension.BaseCommandExtension.DeviceCharacteristics.SmartCartridgeCharacteristics")
			);

			Element status = ObjectStore.callMethod(
				"commands", "sendCommand",
				new ListElem().add(dev).add(command)
			);
			
			if (status.getChild("flag.error").booleanValue())
			{
				x.addChild("smartCartridges", ExceptionElem.getNoSuchElementException());
				throw new NoSuchElementException();
			}//if
			
			//only versions 1 and 2 of the response are understood
			int version= status.getChild("version").intValue();
			
			if ( (1!=version) && (2!=version) )
			{
				x.addChild("smartCartridges", ExceptionElem.getNoSuchElementException());
				throw new NoSuchElementException();
			}
			
			Element cartridgeData= new MapElem();
			
			try
			{
				// Entries 0.serialNumber, 1.serialNumber and so on are read until a node is
				// missing. A missing node partway through an entry also ends the scan and drops
				// that entry.
				for (int k=0; ; k++)
				{
					Element cartridgeDatum= new MapElem();
					
					cartridgeDatum.addChild(
						"serialNumber",
						status.getChild(k+".serialNumber")
					);
					
					Element prebateFlag= status.getChild(k+".prebate");
					// "unknown" in any letter case leaves the key out rather than converting it to
					// a boolean.
					if (!prebateFlag.stringValue().toLowerCase().equals("unknown"))
						cartridgeDatum.addChild("prebate", prebateFlag.booleanValue() ? BooleanElem.TRUE : BooleanElem.FALSE);
					
					Element isRefilledFlag= status.getChild(k+".refilled");
					if (!isRefilledFlag.stringValue().toLowerCase().equals("unknown"))
						cartridgeDatum.addChild("refilled", isRefilledFlag.booleanValue() ? BooleanElem.TRUE : BooleanElem.FALSE);
					
					if (status.getChild(k+".currentlyInstalledCartridge").booleanValue())
						cartridgeData.addChild("current", cartridgeDatum);
					else
						cartridgeData.addChild("previous", cartridgeDatum);
				}//for
			}//try
			catch (NoSuchElementException noMore) {}//catch
		
			//first "sub" object should have a type node with "Toner" menu-item
			int id = findFirstCartridgeId(dev);
		
			response= new MapElem();
			response.addChild(id, cartridgeData);
		}//else
		
		return response;
	}//eval()

	
	//uses the supplies object to find the first available toner cartridge
	//in the printer
	private int findFirstCartridgeId(Element dev)
	{
		// Stays 1 when supplies is missing or has no Toner entry. It also stays 1 when the scan
		// meets an entry lacking type, or a Toner entry lacking id.
		int returnVal= 1;
		
		try
		{
			Element infoObject = dev.getChild("configuration").getChild("supplies");
			for (ElementIterator k= infoObject.iterator(); k.hasNext(); )
			{
				Element datum= k.next();
				
				if (datum.getChild("type").stringValue().equals("Toner"))
				{
					returnVal= datum.getChild("id").intValue();
					break;
				}//if
			} //for()
		}//try
		catch (NoSuchElementException assumeFirstId){};//catch
		
		return returnVal;
	}//findFirstCartridgeId()


	/**
	 * This parses out the relevant data from the RDC.
	 * @param dev the device
	 * @param response the rdcContainer of the RDC response
	 * @return the smart cartridge data, keyed by installed id
	 */
	private Element parseSmartCartridgeInfo(Element dev, Element response)
	{
		Element returnValue = new MapElem();
		Element originalReturnValue = returnValue;
		try
		{
			Element supplies = response.getChild("supplies");
			Element supply;
			// Supplies are numbered from 1, and the scan stops at the first missing number. With
			// 1, 2 and 4 present, 4 is never read.
			int k = 1;
			
			if (log.isLoggingEnabled(Severity.INFORMATION, "objectModel.read"))
			{
				ObjectModel.logWithDevice(
					dev,
					"objectModel.read",
					Severity.INFORMATION,
					supplies.print("SmartCartridges.parseSmartCartridgeInfo() command")
				);
			}//if

			try
			{
				//parse each smart cartridge
				for (;;k++)
				{
					supply = supplies.getChild(k);

					// A supply missing installedId, serialNumber, isPrebate or isRefilled is
					// logged and skipped whole, and the scan moves to the next number.
					try
					{
						ObjectModel.logWithDevice(
							dev,
							"objectModel.read",
							Severity.INFORMATION,
							"Parsing supply, i=" + k
						);
						
						int id = supply.getChild("installedId").intValue();

						Element smartCart = new MapElem();
						Element cartCurrent = new MapElem();

						cartCurrent.addChild("serialNumber", supply.getChild("serialNumber"));
						cartCurrent.addChild("prebate", supply.getChild("isPrebate"));
						cartCurrent.addChild("refilled", supply.getChild("isRefilled"));

						smartCart.addChild("current", cartCurrent);
						returnValue.addChild(id, smartCart);

					}//try
					catch (ObjectStoreException e)
					{
						//If we have any problem at all, all we can do is
						//ignore it and move on
						//
						ObjectModel.logWithDevice(
							dev,
							"objectModel.read",
							Severity.WARNING,
							"Supply object, i=" + k + ", must not be a smart cartridge.",
							e
						);
					}//catch
				}//for
			}//try
			catch (NoSuchElementException endOfIterator) {}//catch
		}//try
		catch (Exception e1)
		{
			// Any other failure, such as a missing supplies node, is logged and rethrown as a
			// NoSuchElementException named after this element.
			ObjectModel.logWithDevice(
				dev,
				"objectModel",
				Severity.ERROR,
				"SmartCartridges.parseSmartCartridgeInfo()",
				e1
			);
			throw new NoSuchElementException(getName());
		}//catch

		return originalReturnValue;
	}//parseSmartCartridgeInfo()
		
	}//SmartCartridges
