package device.snmpPrinter;

import core.Element;
import core.ExceptionElem;
import core.LazyEvalElem;
import core.ListElem;
import core.NoSuchElementException;
import core.ObjectStore;
import core.ObjectStoreException;

import util.ObjectModel;

//-------------------------------------------------------------------------------------------------
/**
 *	Lazy eval node for querying the language of the device.
 */
public class GetDeviceLanguage
	extends LazyEvalElem
{
//-------------------------------------------------------------------------------------------------
	/**
	 *	Request the language of the device.
	 *
	 *  Reads the following MIB nodes:
	 *
	 *      _getLanguageData.<node name>
	 *      configuration.summary.supportedLanguages.id?.name
	 *
	 *  On failure marks configuration.summary.<node name> as missing.
	 */
	public Element eval( Element parent, ListElem args ) throws ObjectStoreException
  {
  	Element device = ObjectModel.getDevice(parent);

		// Reading a language clears the cached encodings, so the next read of _encoding.general or
		// display queries the device again.
		resetDeviceEncodings( device );

    String lang = getName();
		
		// contains the variable path to query against the device
		String mibOid = parent.getChild( "_getLanguageData" ).getChild( lang ).stringValue();
		// The response is keyed by the same oid string that was requested.
		Element response = ObjectStore.callMethod( device, "getVariable", new ListElem().add( mibOid ) );

		int id;
		
		try
		{
			// Both failures, an unreadable value or an id with no entry under
			// supportedLanguages.id, mark configuration.summary.<name> as missing before throwing.
			id = response.getChild( mibOid ).intValue();
		}
		catch( Exception e )
		{
			device.getChild( "configuration" ).getChild( "summary" ).addChild( lang, ExceptionElem.getNoSuchElementException() );
			throw new NoSuchElementException( "Unable to query " + lang + "." );
		}

    try
    {
		  return mapSnmpIdToLang( device, id );
    }
    catch( Exception e )
    {
			device.getChild( "configuration" ).getChild( "summary" ).addChild( lang, ExceptionElem.getNoSuchElementException() );
			throw new NoSuchElementException( "Unable to map language id " + id + " to a known language." );
    }
	}


//-------------------------------------------------------------------------------------------------

	private Element mapSnmpIdToLang( Element device, int snmpId )
	{
		// The numeric SNMP id is used directly as the key under supportedLanguages.id.
		return device.getChild( "configuration" ).getChild( "summary" ).getChild( "supportedLanguages" ).getChild( "id" ).getChild( snmpId ).getChild("name");
	}


//-------------------------------------------------------------------------------------------------

/**
 *	Removes the cached encoding values so that they are read from the device
 *	again on the next query.
 *
 *	@param	device	Device whose encodings are cleared.
 */
	private void resetDeviceEncodings( Element device )
	{
		// Clear the "general" encoding value
		try
		{
			// Each removal is tried separately, so a missing "general" does not stop "display"
			// from being cleared. A missing _encoding is ignored.
			device.getChild( "_encoding" ).removeChild( "general" );
		}
		catch( Exception e )
		{
		}

		// Clear the "display" encoding value
		try
		{
			device.getChild( "_encoding" ).removeChild( "display" );
		}
		catch( Exception e )
		{
		}
	}
//-------------------------------------------------------------------------------------------------
}
