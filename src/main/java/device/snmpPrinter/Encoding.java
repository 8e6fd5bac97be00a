/*
 * Reads the printer's character-set encodings over SNMP in two round trips. The first read gets
 * the console and current localization indices. The second read fetches the character set for each
 * index that was found. Each character set is translated through the device's _translateEncoding
 * map and stored as display and general under the device's _encoding node. Communication failures
 * propagate; any other failure stores a NoSuchElementException marker for the affected key so it
 * reads as missing.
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

import logging.Severity;
import logging.log;

import transport.rules.CommunicationException;

import util.ObjectModel;
import util.Parameter;

//-------------------------------------------------------------------------------------------------
/**
 *	Lazy eval node for performing a query for the encoding information of the device.
 */
public class Encoding
	extends LazyEvalElem
{
//-------------------------------------------------------------------------------------------------
	/**
	 *	Performs the query for the encoding SNMP MIB nodes.
	 *
	 *	Generates the following MIB nodes:
	 *
	 *		_encoding.display	The encoding type of the control panel 
	 *							display.
	 *		_encoding.general	The encoding type.
	 */
	public Element eval( Element parent, ListElem args ) throws ObjectStoreException
	{
		Element device = ObjectModel.getDevice(parent);
		// Results are written into this existing node rather than a new one, so later reads of
		// display and general find them as ordinary children.
		Element encodingNode = device.getChild( "_encoding" );
		String displayEncoding;
		String generalEncoding;

		try
		{
			Command command = (Command)ObjectStore.callMethod( "commands", "newCommand", new ListElem().add("Snmp.Request.Read") );
			command.setAttribute( "prtGeneralTable.prtGeneralCurrentLocalization.1", null );
			command.setAttribute( "prtGeneralTable.prtConsoleLocalization.1", null );

			Element response = ObjectStore.callMethod( "commands", "sendCommandWithRetries", new ListElem().add( device )
				.add( command )
				.add( Parameter.get("commands.snmp.retries", 1) ) );

			if( log.isLoggingEnabled( logging.Severity.INFORMATION, "objectModel.read" ) )
			{
				log.write( "objectModel.read", logging.Severity.INFORMATION, response.print("Encoding.eval() response") );
			}

			SnmpParse.snmpStandardizeResponseData( response );
			
			int consoleLocalizationIndex;
			int currentLocalizationIndex;
		
			// A fresh command is built for the second request, and only the character-set rows for
			// the indices actually reported are added to it.
			command = (Command)ObjectStore.callMethod( "commands", "newCommand", new ListElem().add("Snmp.Request.Read") );

			try
			{
				consoleLocalizationIndex = response.getChild( "prtGeneralTable.prtConsoleLocalization.1" ).intValue();
				command.setAttribute( "prtLocalizationTable.prtLocalizationCharacterSet.1." + consoleLocalizationIndex, null );
			}
			catch( core.NoSuchElementException e )
			{
				// Device doesn't support this attribute.
				consoleLocalizationIndex = -1;
			}

			try
			{
				currentLocalizationIndex = response.getChild( "prtGeneralTable.prtGeneralCurrentLocalization.1" ).intValue();
				command.setAttribute( "prtLocalizationTable.prtLocalizationCharacterSet.1." + currentLocalizationIndex, null );
			}
			catch( core.NoSuchElementException e )
			{
				// Device doesn't support this attribute.
				currentLocalizationIndex = -1;
			}
		
			// When neither index was reported the second round trip is skipped, response still
			// holds the first reply, and both lookups below fail into their catch blocks.
			if( consoleLocalizationIndex != -1 || currentLocalizationIndex != -1 )
			{
				response = ObjectStore.callMethod( "commands", "sendCommandWithRetries", new ListElem().add( device )
					.add( command )
					.add( Parameter.get("commands.snmp.retries", 1) ) );

				if( log.isLoggingEnabled( logging.Severity.INFORMATION, "objectModel.read" ) )
				{
					log.write( "objectModel.read", logging.Severity.INFORMATION, response.print("Encoding.eval() response") );
				}

				SnmpParse.snmpStandardizeResponseData( response );
			}
			
			Element translateEncodingNode = device.getChild( "_translateEncoding" );

			// Translate the character sets reported by the device through the
			// device's _translateEncoding map.
			try
			{
				// For a console index of 2 the key is
				// "prtLocalizationTable.prtLocalizationCharacterSet.1.2"; a character set the
				// translate map does not know also throws and lands in the catch.
				displayEncoding = response.getChild( "prtLocalizationTable.prtLocalizationCharacterSet.1." + consoleLocalizationIndex 
					).stringValue();

				encodingNode.addChild(
					"display", 
					translateEncodingNode.getChild( displayEncoding )
					);
			}
			catch( Exception e )
			{
				// A missing or untranslatable display encoding is recorded as a marker, so general
				// is still attempted independently.
				encodingNode.addChild( "display", ExceptionElem.getNoSuchElementException() );
			}


			try
			{
				generalEncoding = response.getChild( "prtLocalizationTable.prtLocalizationCharacterSet.1." + currentLocalizationIndex 
					).stringValue();

				encodingNode.addChild(
					"general", 
					translateEncodingNode.getChild( generalEncoding )
					);
			}
			catch( Exception e )
			{
				encodingNode.addChild( "general", ExceptionElem.getNoSuchElementException() );
			}
		}
		catch( CommunicationException e )
		{
			// Transport errors are rethrown so the caller sees a communication failure instead of
			// a cached missing value.
			throw e;
		}
		catch( Exception e )
		{
			// Any other failure, such as a missing _translateEncoding node, is logged and both
			// keys are marked missing together.
			log.dump( "objectModel", logging.Severity.ERROR, "Encoding.eval()", e );

			encodingNode.addChild( "display", ExceptionElem.getNoSuchElementException() );
			encodingNode.addChild( "general", ExceptionElem.getNoSuchElementException() );
		}
		
		// The node's own name selects which of the two stored keys is returned, so one class can
		// serve either key.
		return encodingNode.getChild( getName() );
	}


//-------------------------------------------------------------------------------------------------
}
