/*
 * Builds a name/id map describing each printer input (paper source) from a single
 * device-characteristics request, copying per-input fields such as id, description, capacity, form
 * type, feed type and form size. Each input's map is registered into the result through
 * NameIdMap.addItem; the result's "id" and "name" sub-maps are created empty up front. When the
 * device reports an extension level of at least 9, a second request asks for the media type of
 * every listed input and overwrites formType on the matching id entries. The finished map goes to
 * cacheOptionally when the constructor flag allows it.
 */
package device.lexNpaPrinter;

import core.Element;
import core.ElementIterator;
import core.IntegerElem;
import core.LazyEvalElem;
import core.ListElem;
import core.MapElem;
import core.NoSuchElementException;
import core.ObjectStore;
import core.StringElem;

import device.NameIdMap;

import logging.Severity;
import logging.log;

import transport.rules.CommunicationException;

import util.Format;
import util.ObjectModel;

/**
 * This Element retrieves and returns printer input information.
 *
 */
public class Inputs extends LazyEvalElem
{
	/**********************************************************************
	 * Inputs
	 *
	 * @result -- MapElem  -- name/id mapping with paper form information
	 *                        mapped off each input
	 *
	 * @note  Return value optionally cached into provided child store, if one
	 *		provided.  Storage depends on a parameters information.
	 ***********************************************************************/

	private boolean _cacheInputInfo = true;
	/**
	 * Single shared "Sheets" element, reused as capacityUnits for every input that reports a
	 * capacity.
	 */
	private static Element _SHEETS = new StringElem( "Sheets" );

	/**
	 * Returns the input map even when a non-communication failure cuts the loop short, so callers
	 * may receive only the inputs processed before the error.
	 */
	public Element eval(Element rootObject, ListElem args)
	{
		Element device = ObjectModel.getDevice( rootObject );
        Element inputList = new MapElem();
		Element nameIdMap = new MapElem();

		// Both sub-maps exist before any request is sent, so a map with empty "id" and "name"
		// children comes back when the device reports zero inputs or the command fails.
		inputList.addChild( "id", new MapElem() );
		inputList.addChild( "name", nameIdMap );


        try
        {

            Element cmd = ObjectStore.callMethod( "commands", "newCommand",
                    new ListElem()
                            .add( "Npa.Request.DeviceCharacteristics.Input" ) );

            Element rsp = ObjectStore.callMethod( "commands", "sendCommand",
                    new ListElem()
                            .add( device ).add( cmd ) );
            if( log.isLoggingEnabled( Severity.INFORMATION, "objectModel.read" ) )
            {
                log.write( "objectModel.read", Severity.INFORMATION, rsp.print( "Inputs.eval() command" ) );
            }
            // Response fields are flattened keys prefixed by the input index; for i = 2 the code
            // reads "2.inputId", "2.description", "2.capacity" and so on.
            int number = rsp.getChild( "number" ).intValue();

            for( int i = 0; i < number; ++i )
            {
                Element data = new MapElem();

                Element id = rsp.getChild(""+i+".inputId");
                Element label = rsp.getChild(""+i+".description");

                data.addChild( id, "id" );

                int capacity = rsp.getChild(""+i+".capacity").intValue();
                // One specific reported capacity value is replaced by 500 before being stored;
                // every other value passes through unchanged.
                if( capacity == 0x1f44164 )
                {
                    capacity = 500;
                }

                data.addChild( label, "name" );

                // A capacity of -1 leaves both capacity and capacityUnits out of the input's map;
                // 0 or any positive value is stored with units "Sheets".
                if( capacity != -1 )
                {
                    data.addChild( new IntegerElem(capacity), "capacity" );
                    data.addChild( "capacityUnits", _SHEETS );
                }

                Element formType = rsp.getChild(""+i+".formCharacteristic");

                data.addChild( formType, "formType" );

                // feedType and formSize arrive as strings and are run through Format.decodeString
                // before being wrapped as new StringElem values.
                String feedType = Format.decodeString(
                        rsp.getChild(""+i+".feedType" ).stringValue());
                data.addChild( new StringElem( feedType ), "feedType");

                String formSize = Format.decodeString(
                        rsp.getChild(""+i+".formSize" ).stringValue());
                data.addChild( new StringElem( formSize ), "formSize");

                NameIdMap.addItem( inputList, data );
            }

            // The media-type request is sent only when the device summary's npaExtLevel is 9 or
            // higher; a missing configuration path throws here and is logged by the generic catch
            // below.
            if( 9 <= device.getChild( "configuration" ).getChild( "summary" ).getChild( "npaExtLevel" ).intValue() )
            {
                Element cmd3 = ObjectStore.callMethod(
                        "commands",
                        "newCommand",
                        new ListElem()
                                .add( "Npa.Request.LexmarkExtension.ReadWriteVariables.GetSetMediaType" ) );

                int jj = 0;
                // Walks the "name" sub-map in iteration order, using jj to number the command
                // children "0.id", "1.id", … so each input id gets its own slot.
                for( ElementIterator i = inputList.getChild( "name" ).iterator();
                     i.hasNext(); ++jj )
                {
                    Element j = i.next();
                    cmd3.addChild( ""+jj+".id",
                            j.getChild( "id" ) );
                }

                Element rsp3 = ObjectStore.callMethod(
                        "commands",
                        "sendCommand",
                        new ListElem()
                                .add( device ).add( cmd3 ) );

                int numberOfTrays = rsp3.getChild( "numberOfTrays" ).intValue();

                for( int i = 0; i < numberOfTrays; ++i )
                {
                    // A tray id in the reply with no entry in the "id" sub-map throws
                    // NoSuchElementException, which is swallowed so the remaining trays are still
                    // updated.
                    try
                    {
                        Element inId = inputList.getChild( "id" ).getChild(
                                rsp3.getChild( ""+i+".trayId" ).stringValue() );
                        String pageType = rsp3.getChild( ""+i+".mediaType" ).stringValue();
                        // Overwrites the formType copied from the first response with the decoded
                        // media type.
                        inId.addChild( new StringElem(Format.decodeString( pageType )),
                                       "formType" );
                    }
                    catch( NoSuchElementException e )
                    {
                    }
                }
            }

            if( true == _cacheInputInfo )
            {
                cacheOptionally( rootObject, inputList );
            }

        }
        catch ( CommunicationException cex )
        {
            // Communication failures are rethrown so the caller sees transport errors; everything
            // else is logged against the device and the partial map is returned.
            throw cex;
        }
        catch( Exception e )
        {
            ObjectModel.logWithDevice( device, "objectModel", Severity.ERROR, "Inputs.eval()", e );
        }

		return inputList;
	}

	/*************************************************************************
	 *  The optional first argument decides whether input info is cached.
	 *************************************************************************/
    public Inputs( ListElem args )
	{
        try
        {
            // Any failure here, such as no first argument or one that is not boolean, keeps the
            // default of caching enabled.
            _cacheInputInfo = args.getChild(0).booleanValue();
        }
        catch( Exception e )
        {
        }
	}
}
