package device.snmpPrinter;

import core.Element;
import core.ExceptionElem;
import core.IntegerElem;
import core.LazyEvalElem;
import core.ListElem;
import core.NoSuchElementException;
import core.NullElem;
import core.ObjectStore;

import logging.Severity;

import util.ObjectModel;

//-------------------------------------------------------------------------------------------------
/**
 *	Lazy eval node computing the family id of the device.
 *
 *	Reads from the following attribute map:
 *
 *		SnmpFamilyId^	(map) Map containing the family id data to use when converting
 *						the SNMP data into a formatted value.
 */
public class LookUpFamilyId
	extends LazyEvalElem
{
//-------------------------------------------------------------------------------------------------
/**
 *	Generates the following MIB nodes:
 *
 *		familyId		(manufacturer id << 16) | model id
 *
 *	Reads the following MIB nodes:
 *
 *      configuration.summary.modelName
 *		manufacturer
 *	
 *
 *	Reads from the following attribute map:
 *
 *		modelName^->id?
 *		manufacturer->id?
 *      Unknown->id?
 *
 */
	public Element eval( Element parent, ListElem args )
	{
		Element device = ObjectModel.getDevice(parent);
		Element formattedIdElem = NullElem.getInstance();
		Element idMap;

		try
		{
      // get attribute map
      idMap = ObjectStore.getAttribute( "SnmpFamilyId" );

      // check if the model name exists as an id
      try
      {
        // The model name is lower-cased before lookup; the manufacturer is used as stored. If
        // either lookup fails, the model falls back to _unknownModelValue.
        int id = idMap.getChild(
          device.getChild( "configuration" ).getChild( "summary" ).getChild( "modelName" ).stringValue().toLowerCase()
          ).intValue();
        int manufacturerId = idMap.getChild( device.getChild( "manufacturer" ).stringValue() ).intValue();
        // The manufacturer goes in the upper 16 bits and the model in the lower 16: manufacturer 3
        // with model 5 gives 0x30005 (196613). Model ids above 0xffff would overlap the
        // manufacturer bits.
        formattedIdElem = new IntegerElem((manufacturerId << 16) | id);
      }
      catch(NoSuchElementException e )
      {
        // check if the manufacturer exists as an id
        try
        {
          int manufacturerId = idMap.getChild( device.getChild( "manufacturer" ).stringValue() ).intValue();
          formattedIdElem = new IntegerElem((manufacturerId << 16) | _unknownModelValue);
        }
        catch( NoSuchElementException f )
        {
          // manufacturer id is not listed
          int manufacturerId = idMap.getChild( "Unknown" ).intValue();
          // The "Unknown" entry is the last fallback; if it is absent too, the outer catch records
          // a missing value.
          formattedIdElem = new IntegerElem((manufacturerId << 16) | _unknownModelValue);
        }
      }
		}
		catch( Exception e )
		{
			// Any failure, including a missing SnmpFamilyId map, stores a missing-value marker
			// instead of throwing.
			ObjectModel.logWithDevice( device, "objectModel.read", logging.Severity.WARNING, 
				"Unable to map the UPS family id." );

			formattedIdElem = ExceptionElem.getNoSuchElementException();
		}


		// The result is stored on the parent under "familyId" as well as being returned.
		parent.addChild( "familyId", formattedIdElem );
		return parent.getChild( "familyId" );
	}


//-------------------------------------------------------------------------------------------------


  // store a default value to represent any model that is unknown
  private int _unknownModelValue = 0xffff;
}
