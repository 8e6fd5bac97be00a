package device.snmpPrinter;

import commands.Command;

import core.Element;
import core.LazyEvalElem;
import core.ListElem;
import core.MapElem;
import core.NoSuchElementException;
import core.ObjectStore;
import core.ObjectStoreException;
import core.StringElem;

import device.NameIdMap;

import logging.Severity;
import logging.log;

import util.Convert;
import util.ObjectModel;
import util.Parameter;

//-------------------------------------------------------------------------------------------------
/**
 *	ConfigSupplies.java
 *
 *	Lazy eval node for performing a query for printer supplies.
 */
public class ConfigSupplies 
	extends LazyEvalElem
{
//-------------------------------------------------------------------------------------------------
	/**
	 *	Performs the query for the printer supplies SNMP MIB node.
	 *
	 *	Generates the following MIB nodes:
	 *
	 *		configuration.summary.supplies.name^				(map) For use by NameIdMap
	 *		configuration.summary.supplies.id^					(map) For use by NameIdMap
	 *		configuration.summary.supplies.id?.name				Name of the supply
	 *		configuration.summary.supplies.id?.id				ID of the supply
	 *		configuration.summary.supplies.id?.type				Type of the supply
	 *		configuration.summary.supplies.id?.color			Color of the supply
	 *
	 *	@param	parent			Owner of the lazy eval node.
	 *	@param	args			Not used.
	 *
	 *	@return		A MapElem containing the names and id's of the supplies on the device.
	 */
	public Element eval(Element parent, ListElem args)
	{
		Element colorantData = null;
		Element device = ObjectModel.getDevice( parent );

		// One read request fetches all five supplies-table columns, so every row below comes from
		// the same response.
		Command command = (Command)ObjectStore.callMethod( "commands", "newCommand", new ListElem().add("Snmp.Request.Read") );
		command.setAttribute( "prtMarkerSuppliesTable.prtMarkerSuppliesMarkerIndex", null );
		command.setAttribute( "prtMarkerSuppliesTable.prtMarkerSuppliesColorantIndex", null );
		command.setAttribute( "prtMarkerSuppliesTable.prtMarkerSuppliesClass", null );
		command.setAttribute( "prtMarkerSuppliesTable.prtMarkerSuppliesType", null );
		command.setAttribute( "prtMarkerSuppliesTable.prtMarkerSuppliesDescription", null );

		Element response = ObjectStore.callMethod( "commands", "sendCommandWithRetries", new ListElem().add( device )
			.add( command )
			.add( Parameter.get("commands.snmp.retries", 1) ) );

		if( log.isLoggingEnabled( logging.Severity.INFORMATION, "objectModel.read" ) )
		{
			log.write( "objectModel.read", logging.Severity.INFORMATION, response.print("ConfigSupplies.eval() response") );
		}

		// Standardized before any lookup: the count and the per-row
		// "prtMarkerSuppliesTable.i.column" keys below are read from the standardized response.
		SnmpParse.snmpStandardizeResponseData( response );
		MapElem suppliesNode = new MapElem();
		MapElem supplyNameMap = new MapElem();
		MapElem supplyIdMap = new MapElem();

		// Both maps are attached before any row is read, so a device with no supplies table still
		// returns empty name and id maps.
		suppliesNode.addChild( "name", supplyNameMap );
		suppliesNode.addChild( "id", supplyIdMap );

		try
		{
			// A missing count lands in the outer catch and returns the empty supplies node rather
			// than failing.
			int supplyCount = response.getChild( "prtMarkerSuppliesTable.count" ).intValue();

			for( int i = 0; i < supplyCount; i++ )
			{
				Element supplyName;		
				// Supply ids are 1-based: table row 0 gets id "1".
				Element supplyId = new StringElem(String.valueOf( i + 1 ));

				// Grab the description of the item, if there is no description grab the type of the item.
				try
				{
					// Name fallback order is description, then type, then the id itself; a blank
					// value counts as missing. A row 2 with a blank description and no type is
					// named "3".
					supplyName = response.getChild( "prtMarkerSuppliesTable." + i + ".prtMarkerSuppliesDescription" );
					
					if( supplyName.stringValue().trim().length() == 0 )
					{
						throw new NoSuchElementException();
					}
				}
				catch( NoSuchElementException e )
				{
					try
					{
						supplyName = response.getChild( "prtMarkerSuppliesTable." + i + ".prtMarkerSuppliesType" );
					
						if( supplyName.stringValue().trim().length() == 0 )
						{
							throw new NoSuchElementException();
						}
					}
					catch( NoSuchElementException e2 )
					{
						supplyName = supplyId;
					}
				}

				// Fill in information we got for this supply.
				MapElem supplyNode = new MapElem();
				supplyNode.addChild( "id", supplyId );
				supplyNode.addChild( "name", supplyName );

				try
				{
					// Type and color are only filled in for supplies that report a non-blank type.
					Element itemType = response.getChild( "prtMarkerSuppliesTable." + i + ".prtMarkerSuppliesType" );

					if( itemType.stringValue().trim().length() == 0 )
					{
						throw new NoSuchElementException();
					}

					supplyNode.addChild( "type", itemType );

					// Get the colorant value data if we need it.
					if( colorantData == null )
					{
						colorantData = queryColorantValues( device );
					}

					// Only attempt to add color information if there is any
					int colorantValue = response.getChild( "prtMarkerSuppliesTable." + i + ".prtMarkerSuppliesColorantIndex" ).intValue();
					Element supplyColor;
					// A colorant index of 0 means no colorant; such supplies get no color child at
					// all.
					if( colorantValue != 0 )
					{
						try
						{
							// colorantData keys are 1-based to match this index: colorant index 2
							// reads colorant table row 1.
							String itemColor = colorantData.getChild(colorantValue).stringValue();
							supplyColor = new StringElem(Convert.firstToUpperCase(itemColor).trim());

							// A color named in the supply name takes precedence over the colorant value.
							try
							{
								// A color named in the supply name wins: colorant "black" with the
								// name "Cyan Toner" gives Cyan.
								supplyColor = lookForColorInDescription( supplyName.stringValue().toLowerCase() );
							}
							catch( NoSuchElementException e )
							{
								// No known color in the supply name, keep the colorant value.
							}
						}
						catch( NoSuchElementException e )
						{
							// No colorant entry for this supply.
							// But it will be overwritten if the following code finds a better value
							supplyColor = _UNKNOWN;

							// Check the supply name for a color.
							try
							{
							  // With no colorant entry, the name is the only source; if it names
							  // no color, the supply keeps "Unknown".
							  supplyColor = 
                  lookForColorInDescription( supplyName.stringValue().toLowerCase() );
							}
							catch( NoSuchElementException e2 )
							{
								// No color information for this supply.
							}
						}

						supplyNode.addChild( "color", supplyColor );
					}
				}
				catch( ObjectStoreException e )
				{
					// This is okay.  MIB node 'prtMarkerSuppliesType' not required by the spec.
				}


				NameIdMap.addItem( suppliesNode, supplyNode );
			}
		}
		catch( NoSuchElementException e )
		{
			// This is okay, the device doesn't have any supplies.
		}

		// The node is stored on the parent under "supplies" as well as being returned.
		parent.addChild( "supplies", suppliesNode );
		return suppliesNode;
	}


//-------------------------------------------------------------------------------------------------
	/**
	 *	Attempts to map a description of a supply item to a known color.
	 *	
	 *	@param	description		Lower case description of a supply item (consumable).
	 *	@return		The known color of the supply item.
	 *	@throws	NoSuchElementException	If the description names no known color.
	 */
	private Element lookForColorInDescription( String description )
	{
    // Matching is case-sensitive, so callers must pass lower case. The order decides ties:
    // "cyan/black" maps to Cyan.
    if( description.indexOf("cyan") != -1 )
    {
      return _CYAN;
    }
    else if( description.indexOf("magenta") != -1 )
    {
      return _MAGENTA;
    }
    else if( description.indexOf("yellow") != -1 )
    {
      return _YELLOW;
    }
    else if( description.indexOf("black") != -1 )
    {
      return _BLACK;
    }

    throw new NoSuchElementException();
	}


//-------------------------------------------------------------------------------------------------
	/**
	 *	Attempts to query for the colorant values of the printer supplies.
	 *
	 *	@param	device		Device to query.
	 *	@return		Element containing the colorant information of the device.
	 */
	private Element queryColorantValues( Element device )
	{
		Command command = (Command)ObjectStore.callMethod( "commands", "newCommand", new ListElem().add("Snmp.Request.Read") );
		command.setAttribute( "prtMarkerColorantTable.prtMarkerColorantMarkerIndex", null );
		command.setAttribute( "prtMarkerColorantTable.prtMarkerColorantValue", null );

		Element response = ObjectStore.callMethod( "commands", "sendCommandWithRetries", new ListElem().add( device )
			.add( command )
			.add( Parameter.get("commands.snmp.retries", 1) ) );

		if( log.isLoggingEnabled( logging.Severity.INFORMATION, "objectModel.read" ) )
		{
			log.write( "objectModel.read", logging.Severity.INFORMATION, response.print("ConfigSupplies.queryColorantValues() response") );
		}

		SnmpParse.snmpStandardizeResponseData( response );
		Element colorantData = new MapElem();

		try
		{
			// A missing count or row value leaves the map with the rows read so far, which may be
			// none; nothing is thrown.
			int colorantCount = response.getChild( "prtMarkerColorantTable.count" ).intValue();

			for( int i = 0; i < colorantCount; i++ )
			{
				// Row i is stored under i + 1, matching the 1-based prtMarkerSuppliesColorantIndex
				// used in eval.
				colorantData.addChild( i + 1, response.getChild( "prtMarkerColorantTable." + i + ".prtMarkerColorantValue" ) );
			}
		}
		catch( core.NoSuchElementException e )
		{
		}

		if( log.isLoggingEnabled( logging.Severity.INFORMATION, "objectModel.read" ) )
		{
			log.write( "objectModel.read", logging.Severity.INFORMATION, colorantData.print( "colorantData" ) );
		}

		return colorantData;
	}


//-------------------------------------------------------------------------------------------------

	private static StringElem _UNKNOWN = new StringElem( "Unknown" );
	/**
	 * These are shared instances: the same element object is added to every supply node with that
	 * color.
	 */
	private static StringElem _BLACK = new StringElem( "Black" );
	private static StringElem _MAGENTA = new StringElem( "Magenta" );
	private static StringElem _CYAN = new StringElem( "Cyan" );
	private static StringElem _YELLOW = new StringElem( "Yellow" );
}
