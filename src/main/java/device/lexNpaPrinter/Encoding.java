/*
 * Reads the display language string from the device's configuration summary and records it as the
 * device encoding under this element's own name. It then returns whatever entry the device's
 * "_encoding" child holds under that name. Communication failures propagate to the caller. Any
 * other failure is logged, and a no-such-element marker is stored under the name so the final
 * lookup still finds an entry.
 */
package device.lexNpaPrinter;

import core.Element;
import core.ExceptionElem;
import core.LazyEvalElem;
import core.ListElem;
import core.ObjectStoreException;

import logging.Severity;
import logging.log;

import transport.rules.CommunicationException;

import util.ObjectModel;

/**
 * Current supported encoding.<br>
 * 
 *
 */
public class Encoding extends LazyEvalElem
{
  public Element eval( Element device, ListElem args ) throws ObjectStoreException
  {
    Element streamElem = ObjectModel.getDevice( device );
    // Get the key for the required attribute
    String itemName = this.getName();
    // Fetched before the try so the catch block can write the marker into it; if "_encoding"
    // itself is missing, eval fails before anything is logged.
    Element encodings = streamElem.getChild( "_encoding" ); 
    try
    {
      Element configuration =  streamElem.getChild("configuration");
      Element summary = configuration.getChild("summary");
      Element displayLanguage = summary.getChild("displayLanguage");
      String reply = displayLanguage.stringValue();
      if( log.isLoggingEnabled( Severity.INFORMATION, "objectModel.read" ))
      {
        log.write( "objectModel.read", 
                   Severity.INFORMATION, 
                   new StringBuffer().
                   append( "Encoding.eval() response=" ).append( reply ).toString() );
      }
      ObjectModel.setDeviceEncodings( streamElem, itemName, reply ); 
    }
    catch ( CommunicationException ce )
    {
        // Rethrown so the caller sees the communication failure rather than a stored marker.
        throw ce;
    }
    catch ( Exception e )
    {
      ObjectModel.logWithDevice( device, 
                                 "objectModel", 
                                 Severity.ERROR, 
                                 "Encoding.eval()", 
                                 e );
      // Add this child to the accumulating result map
      encodings.addChild( itemName, ExceptionElem.getNoSuchElementException() ); 
    }
    // Return the attribute we were asked for
    return encodings.getChild( itemName ); 
  }
}
