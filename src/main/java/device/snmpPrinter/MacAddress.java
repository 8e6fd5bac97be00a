/*
 * Finds the device's MAC address with one SNMP read of the IP address table and the interface
 * table. The interface row whose IP matches the device's transport IP supplies the physical
 * address. If there is no IP table, the first interface row is used instead. For certain interface
 * types the address is passed through Format.toCanonical. The result must be 12 characters long,
 * otherwise it counts as missing. The value or a missing marker is cached as macAddress on the
 * parent, and a NoSuchElementException is thrown when it is missing.
 */
package device.snmpPrinter;

import commands.Command;

import core.Element;
import core.ExceptionElem;
import core.LazyEvalElem;
import core.ListElem;
import core.NoSuchElementException;
import core.ObjectStore;
import core.ObjectStoreException;
import core.StringElem;

import logging.Severity;
import logging.log;

import util.Format;
import util.ObjectModel;
import util.Parameter;

//-------------------------------------------------------------------------------------------------
/**
 *	Lazy eval node for performing a query for the MAC address of the device.
 *
 *	Generates the following MIB nodes:
 *						
 *		configuration.macAddress		MacAddress of the device
 */

public class MacAddress extends LazyEvalElem
{
//-------------------------------------------------------------------------------------------------
	public Element eval( Element parent, ListElem args ) throws ObjectStoreException
	{
		Element device = ObjectModel.getDevice(parent);

		Command command = (Command)ObjectStore.callMethod("commands", "newCommand", new ListElem().add("Snmp.Request.Read"));
		command.setAttribute( "ipAddrTable.ipAdEntAddr", null );
		command.setAttribute( "ipAddrTable.ipAdEntIfIndex", null );
		command.setAttribute( "ifTable.ifPhysAddress", null );
		command.setAttribute( "ifTable.ifType", null );

		Element response = ObjectStore.callMethod( "commands", "sendCommandWithRetries", new ListElem().add( device )
			.add( command )
			.add( Parameter.get("commands.snmp.retries", 1) ) );

		if( log.isLoggingEnabled( logging.Severity.INFORMATION, "objectModel.read" ) )
		{
			log.write( "objectModel.read", logging.Severity.INFORMATION, response.print("MacAddress.eval() response") );
		}

		SnmpParse.snmpStandardizeResponseData( response );
		Element macAddress = null;

		try
		{
			Element ifPhysAddress = null;
			int ipTotalAddresses;
			// Row 0 of ifTable is the default, used when there is a single interface or no IP
			// table.
			int index = 0;

			try
			{
				ipTotalAddresses = response.getChild( "ipAddrTable.count" ).intValue();
			}
			catch( NoSuchElementException e )
			{
				// An absent count is treated as an empty IP table, which takes the
				// single-interface branch.
				ipTotalAddresses = 0;
			}

			if( ipTotalAddresses != 0 )							// If ipAddrTable is populated
			{											// use it to get MacAddress
				String deviceIpAddress = device.getChild( "getAddress" ).getChild( "transportAddress" ).getChild( "ipAddress" ).stringValue();

				for( int i = 0; i < ipTotalAddresses; i++ )
				{
					String ipAddress =  response.getChild( "ipAddrTable." + i + ".ipAdEntAddr" ).stringValue();
		
					if( ipAddress.equals(deviceIpAddress) )
					{						// Address matched
						// With exactly one ifTable row, index stays 0 whatever ipAdEntIfIndex
						// says. Otherwise ipAdEntIfIndex is 1-based, so an ifIndex of 3 selects
						// row 2.
						if( response.getChild("ifTable.count").intValue() != 1 )
						{
							index = response.getChild( "ipAddrTable." + i + ".ipAdEntIfIndex" ).intValue()-1;
						}
				
						// If no IP matches, ifPhysAddress stays null and the stringValue call
						// below throws, which the catch turns into a missing marker.
						ifPhysAddress = response.getChild( "ifTable." + index + ".ifPhysAddress" );
						break;
					}
				}
			}
			else								// Otherwise assume there is 
			{								// only one physical device
				log.write( "objectModel.read"
					,logging.Severity.INFORMATION
					,"In device.snmpPrinter.MacAddress(), assuming only one IP address is present in the MIB.");

				ifPhysAddress = response.getChild( "ifTable.0.ifPhysAddress" );
			}

			// The type is read from the same row as the address, so index must match the chosen
			// row.
			int ifType = response.getChild( "ifTable." + index + ".ifType" ).intValue();

			// Only these three ifType codes are canonicalized; any other type keeps the raw
			// physical address value.
			if( ifType == 6 || ifType == 7 || ifType == 26 )
			{
				macAddress = new StringElem( 
					Format.toCanonical( ifPhysAddress.stringValue() ) 
					);					// macAddress in readable format
			}
			else
			{
				macAddress = ifPhysAddress;
			}

			// Any address that is not exactly 12 characters after trimming is rejected as missing.
			if( macAddress.stringValue().trim().length() != 12 )
			{
				throw new NoSuchElementException();
			}
		}
		catch( Exception e )
		{
			macAddress = ExceptionElem.getNoSuchElementException();
		}

		// The marker is cached too, so a failed lookup is stored and not queried again through
		// this node.
		parent.addChild( "macAddress", macAddress );

		if( macAddress instanceof ExceptionElem )
		{
			throw new NoSuchElementException();
		}

		return macAddress;
	}
 
//-------------------------------------------------------------------------------------------------
}
