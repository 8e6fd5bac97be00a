/*
 * Decides whether a printer is an OEM unit by reading an OEM bit from the device's non-volatile
 * variables, falling back to a model-name check when the bit cannot be read. The device's
 * _extendedDsaSupport capability selects which read path is used. The outcome, a shared
 * BooleanElem constant, is stored on the object as "oem" and returned.
 */
package device.lexNpaPrinter;

import core.BooleanElem;
import core.Element;
import core.LazyEvalElem;
import core.ListElem;
import core.NoSuchElementException;
import core.NullElem;
import core.ObjectStore;
import core.ObjectStoreException;

import logging.Severity;
import logging.log;

public class Oem extends LazyEvalElem
{
	public Element eval(Element obj,ListElem arglist)
    throws ObjectStoreException
	{
        // The passed object is used directly as the device, without going through
        // ObjectModel.getDevice.
        Element device = obj, oem;

        if(!device.getChild("capabilities").hasChild("_extendedDsaSupport"))
        {
            String key = "Oem Bit";
            Element rsp, cmd = ObjectStore.callMethod("commands", "newCommand",
                    new ListElem()
                            .add("Omvar.Request.Read"));
            // The read request names the single variable to fetch, with NullElem as its
            // placeholder value.
            cmd.addChild(key, NullElem.getInstance());

            rsp =
              ObjectStore.callMethod( "commands", "sendCommand",
                new ListElem()
                  .add( device ).add( cmd ) );

            if( log.isLoggingEnabled( Severity.INFORMATION, "objectModel.read" ) )
            {
              log.write( "objectModel.read", Severity.INFORMATION, rsp.print( "Oem.eval() response" ) );
            }

            try
            {
              oem = rsp.getChild( key ).getChild( "value" ).booleanValue() ?
                BooleanElem.TRUE : BooleanElem.FALSE;
            }
            catch( NoSuchElementException e )
            {
              // A reply lacking the bit or its value falls back to the model-name check.
              oem = tryModelName( device );
            }
        }
        else
        {
            String key = "nvram.general.oemBit";
            // Devices with extended support are read through the device's own getNvramVariable
            // method, which is asked for the variable under "English".
            Element rsp = ObjectStore.callMethod(device, "getNvramVariable",
                    new ListElem()
                            .add("English").add(key));

            if( log.isLoggingEnabled( Severity.INFORMATION, "objectModel.read" ) )
            {
              log.write( "objectModel.read", Severity.INFORMATION, rsp.print( "Oem.eval() response" ) );
            }

            try
            {
              oem = rsp.getChild( key ).getChild( "value" ).booleanValue() ?
                BooleanElem.TRUE : BooleanElem.FALSE;
            }
            catch( NoSuchElementException e )
            {
              // Same fallback as the non-extended path when the variable or its value is absent.
              oem = tryModelName( device );
            }
        }

        obj.addChild("oem", oem);

        return oem;
	}

    /**
     * Lowercases the configured model name and returns TRUE only when it contains neither of the
     * two vendor substrings; a name containing either one, in any letter case, gives FALSE.
     */
    private Element tryModelName( Element device )
    {
        String modelName = device.getChild("configuration").
                getChild("summary").getChild("modelName").stringValue().toLowerCase();
        return ( modelName.indexOf("lexmark") == -1 &&
                 modelName.indexOf("ibm") == -1) ?
               BooleanElem.TRUE : BooleanElem.FALSE;
    }
}
