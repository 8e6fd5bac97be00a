/*
 * Queries the printer's interpreter summary once and converts each reported interpreter into a map
 * holding its name, logical-unit id, memory figure, resolutions, font/input/output counts and a
 * nested features map of five booleans. Response fields are flattened keys prefixed by the
 * interpreter index, for example "0.interpreterName" and "0.features.stateSave". Each interpreter
 * map is registered into a result whose "id" and "name" sub-maps are created before the request,
 * so a failure still returns that skeleton. After a complete pass, the result is also attached to
 * the object passed to eval under this element's name.
 */
package device.lexNpaPrinter;

import core.BooleanElem;
import core.Element;
import core.IntegerElem;
import core.LazyEvalElem;
import core.ListElem;
import core.MapElem;
import core.ObjectStore;

import device.NameIdMap;

import logging.Severity;

import transport.rules.CommunicationException;

import util.ObjectModel;

public class Interpreters extends LazyEvalElem
{
	public Element eval( Element obj, ListElem arglist )
	{
        Element interpreterList = new MapElem();
		MapElem id = new MapElem();
		MapElem name = new MapElem();
		interpreterList.addChild( "id", id );
		interpreterList.addChild( "name", name );

        try
        {
            Element printer = ObjectModel.getDevice( obj );

            Element command = ObjectStore.callMethod( "commands", "newCommand",
                                                  new ListElem().add( "Npa.Request.InterpreterCharacteristics.Summary" ) );

            Element response = ObjectStore.callMethod( "commands", "sendCommand",
                                                 new ListElem().add( printer ).add( command ) );
	
            // A count of zero or less skips the loop and leaves both sub-maps empty.
            int numInterpreters = response.getChild( "count" ).intValue();
		
            for( int i=0; i<numInterpreters; i++ )
            {
                // extract the values
                Element logicalUnit = response.getChild(String.valueOf(i)+".logicalUnit");
                Element upperCaseName = response.getChild(String.valueOf(i)+".interpreterName");
			
                // maxMemory is expected as a raw byte array; any other object type throws
                // ClassCastException, which the generic handler below catches, ending processing
                // of the remaining interpreters.
                byte[] memory = (byte[])response.getChild(String.valueOf(i)+".maxMemory").objectValue();
                int memoryInt = 0;
                // Folds the bytes big-endian into an int, starting at index 1 so the first byte is
                // left out; for {0x00, 0x01, 0x02, 0x03} the shifts are 16, 8 and 0, giving
                // 0x010203 = 66051.
                for( int ii=1; ii<memory.length; ii++ ) memoryInt = memoryInt | ((memory[ii] & 0xFF) << (((memory.length-ii-1))*8));
                Element bytesFreeMemory = new IntegerElem(memoryInt);
			
                Element hRes = response.getChild(String.valueOf(i)+".horizontalResolution");
                Element vRes = response.getChild(String.valueOf(i)+".verticalResolution");
                Element numberFonts = response.getChild(String.valueOf(i)+".numFonts");
                Element numberInputs = response.getChild(String.valueOf(i)+".numInputs");
                Element numberOutputs = response.getChild(String.valueOf(i)+".numOutputs");
			
                // build interpreter map
                Element interpreter = new MapElem();
                interpreter.addChild( upperCaseName, "name" );
                interpreter.addChild( logicalUnit, "id" );
                interpreter.addChild( bytesFreeMemory, "freeMemory" );
                interpreter.addChild( hRes, "horizontalResolution" );
                interpreter.addChild( vRes, "verticalResolution" );
                interpreter.addChild( numberFonts, "numFonts" );
                interpreter.addChild( numberInputs, "numInputs" );
                interpreter.addChild( numberOutputs, "numOutputs" );
			
                // Feature flags are read as booleans and then replaced by the shared BooleanElem
                // constants rather than the response's own elements.
                boolean stateOnSwitch = response.getChild(""+i+".features.stateSave").booleanValue();
                boolean simultaneous = response.getChild(""+i+".features.runSimultaneous").booleanValue();
                boolean residentFont = response.getChild(""+i+".features.residentFont").booleanValue();
                boolean fontCard = response.getChild(""+i+".features.fontCard").booleanValue();
                boolean downloadFont = response.getChild(""+i+".features.downloadFont").booleanValue();
			
                Element feature = new MapElem();
                feature.addChild( stateOnSwitch ? BooleanElem.TRUE : BooleanElem.FALSE, "stateSaveOnSwitching" );
                feature.addChild( simultaneous ? BooleanElem.TRUE : BooleanElem.FALSE, "canRunSimultaneously" );
                feature.addChild( residentFont ? BooleanElem.TRUE : BooleanElem.FALSE, "canReportResidentFontInfo" ); 
                feature.addChild( fontCard ? BooleanElem.TRUE : BooleanElem.FALSE, "canReportFontCardInfo" );
                feature.addChild( downloadFont ? BooleanElem.TRUE : BooleanElem.FALSE, "canReportDownloadFontInfo" );
			
                interpreter.addChild( feature, "features" );
			
                // add to response map
                NameIdMap.addItem( interpreterList, interpreter );
            }

            // The list is added to obj under getName() only after every interpreter succeeds; a
            // failure skips this step, but the partially filled list is still returned.
            obj.addChild( interpreterList, getName() );

        }
        catch ( CommunicationException cex )
        {
            // Communication failures propagate; other exceptions are logged against obj and
            // swallowed.
            throw cex;
        }
        catch( Exception e )
        {
            ObjectModel.logWithDevice( obj, "objectModel", Severity.ERROR, "Interpreters.eval()", e );
        }
		
        return interpreterList;
	}
}
