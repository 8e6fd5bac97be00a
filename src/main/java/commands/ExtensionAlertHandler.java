package commands;

import core.Element;
import core.ElementIterator;
import core.IntegerElem;
import core.ListElem;
import core.MapElem;
import core.OperationElem;
import core.StringElem;

import java.util.StringTokenizer;

import logging.Severity;
import logging.log;

import util.Debug;

/**
 * The ExtensionAlertHandler is called to massage the data that has already been
 * translated from the MIB structure to the core element representation.
 */

public class ExtensionAlertHandler extends OperationElem
                                    { 


    /**
     * Shared instances: every supply entry that is clamped or reports sheets gets these same
     * element objects, not a new one each time.
     */
    private static IntegerElem _EMPTY = new IntegerElem(0);
    private static IntegerElem _FULL = new IntegerElem(100);
    private static StringElem _SHEETS = new StringElem("Sheets");



    /**
     * Constructs a new ExtensionAlertHandler.  The only interesting
     * "constructor" is call the parent constructor; everything else happens
     * in the eval() method. <p>
     *
     */
    public ExtensionAlertHandler () {
        super();

    } // ExtensionAlertHandler()


   /**
    * This is the method that is implemented to do some useful work.  The
    * argument <code>e</code> contains the primitive 'type-safe' object we are
    * manipulating, in the argument <code>args</code> is any additional arguments
    * that were supplied to this method. <p>
    *
    */
    public Element eval(Element e, ListElem args) {

        args.getChild(0);
        Element alert  = args.getChild(1);
        String command = "";

        // The guard skips building the printed dump of the alert unless this log category is on.
        if( log.isLoggingEnabled( Severity.INFORMATION, "objectModel.alert" )) {
            log.write( "objectModel.alert", Severity.INFORMATION,
                        ((Command) alert).getCommand() + "\n" +
                        alert.print("ExtensionAlertHandler.eval() command"));
        }

        try {

             // A non-Command alert or a missing command ends up in the catch below, and the alert
             // is returned unchanged.
             command = ((Command) alert).getCommand();

            /**
             * Stupid, hardcoded dispatching to handler routines.
             */
            if( command.indexOf( "Extension.SupplyStatus" ) >= 0 ||
                            command.indexOf( "Extension.Miscellaneous" ) >= 0 ) {
                handleSupplyStatus( alert, command );
            } else {

                /**
                 * For all paths other than SupplyStatus, just copy all the elements
                 * as children of a map under a meaningful name corresponding to the
                 * name of the terminal element of the path.
                 */
                StringTokenizer tokenizer = new StringTokenizer( command, "." );
                // The last dot-separated token names the new map. For example, "A.B.PaperStatus"
                // gives "paperStatus". An empty command leaves this null, the substring call below
                // throws, and the catch returns the alert without the map.
                String terminal = null;
                while( tokenizer.hasMoreTokens() ) {
                    terminal = tokenizer.nextToken();
                }

                /* Downcase the first character of the terminal element */
                terminal = terminal.substring( 0, 1 ).toLowerCase() + terminal.substring(1);
                Element map = new  MapElem();
                ElementIterator iter = alert.iterator();
                while( iter.hasNext() ) {
                    String name = iter.nextName();
                    Element child = iter.next();
                    // The entry count and flag entries are left out of the copy.
                    if( !name.equals( "length" ) && !name.startsWith( "flag." )) {
                        map.addChild( name, child );
                    }
                }
                // The new map is added only after the iteration is done, so it never ends up
                // inside itself.
                alert.addChild( terminal, map );

            }

        } catch( Exception ex ) {
            Debug.DUMP("log", ex);
        }

        return alert;
    } // eval()


    /**
     * Builds a "supplyStatus" map with one entry per supply, keyed "1" to numberOfSupplies. Zero
     * supplies still adds an empty map.
     */
    private void handleSupplyStatus( Element alert, String command ) {
        /**
         * Determine if this was SupplySC, SupplyS, or SuppliesColor.
         */
        int suppliesType = -1;
        final int SuppliesS = 1;
        final int SuppliesSC = 2;
        final int Color = 3;

        // These are checks on exact endings, so the S suffix never matches an SC command. An
        // unmatched command leaves the type at -1, and every supply entry stays empty.
        if( command.endsWith( "OptraS" )) {
            suppliesType = SuppliesS;
        } else if( command.endsWith( "OptraSC" )) {
            suppliesType = SuppliesSC;
        } else if( command.endsWith( "OptraColor" )) {
            suppliesType = Color;
        }


        /* Create the new supplyStatus map */
        Element supplyStatus = new MapElem();

        int numberOfSupplies = alert.getChild("numberOfSupplies").intValue();

        // Only the S variant ever sets this, so entries of the other variants carry no "type".
        Element supplyType = null;
        for( int ix = 0; ix < numberOfSupplies; ++ix ) {

            Element supplyData = new MapElem();
            Element capacity = null;
            Element percentFull = null;

            switch( suppliesType ) {
                case SuppliesS:
                    /** Nice simple lookups in `sheets'. 
                     */
                    capacity = alert.getChild("capacity");
                    // A negative capacity means it is unknown, and it is left out.
                    if( capacity.intValue() < 0 ) capacity = null;

                    if( alert.getChild("currentLevel.isValid").booleanValue()) {
                        int currentLevel = alert.getChild("currentLevel").intValue();
                        int numberOfLevels = alert.getChild("numberOfLevels").intValue();
                        if( currentLevel >= 0 && numberOfLevels >= 0 ) {
                            // Rounds to the nearest percent. For example, 3 of 8 levels is 37.5 +
                            // .5, which gives 38. Zero levels gives Infinity, which casts to
                            // Integer.MAX_VALUE and is clamped to 100. 0/0 gives NaN, which casts
                            // to 0.
                            percentFull = new IntegerElem((int)((currentLevel / (double) numberOfLevels * 100.0) + .5 ));
                        }
                    }
                    supplyType  = alert.getChild("tonerType");
                    break;

                case SuppliesSC:


                    /* Nice simple lookups in `sheets'. */
                    capacity = alert.getChild( ix + ".capacity");

                    if( capacity.intValue() < 0 ) capacity = null;

                    int currentLevel = alert.getChild( ix + ".currentLevel").intValue();
                    int numberOfLevels = alert.getChild( ix + ".numberOfLevels").intValue();
                    if( currentLevel >= 0 && numberOfLevels >= 0 ) {
                        percentFull = new IntegerElem((int)((currentLevel / (double) numberOfLevels * 100.0) + .5 ));
                   }

                    break;
                case Color:

                    /* This is an unlimited `sheets' printer:  Compute percentFull. */

                    /* Get the dot counts. */
                    long currentDotCount = (long) alert.getChild( ix + ".currentDotCount").intValue() & 0xFFFFFFFFL;

                    long maxDotCount = (long) alert.getChild( ix + ".maxDotCount").intValue() & 0xFFFFFFFFL;

                    // Capping the current count at the maximum keeps the remaining fraction from
                    // going negative.
                    if( currentDotCount > maxDotCount ) {
                        currentDotCount = maxDotCount;
                    }
                    // This is the percentage of dots still remaining. For example, a max of 1000
                    // and a current of 250 gives 75.5, which is truncated to 75. A zero max gives
                    // 0/0, which is NaN and casts to 0.
                    percentFull = new IntegerElem((int)((((double) maxDotCount - currentDotCount) / maxDotCount * 100)  + .5));

                    break;
            }

            if( capacity != null ) {
                supplyData.addChild( "capacity", capacity );
                supplyData.addChild( "capacityUnits", _SHEETS );
            }

            if( percentFull != null ) {
                 // Clamps to the range 0..100.
                 if( percentFull.intValue() < 0 ) {
                            percentFull = _EMPTY;
                } else if( percentFull.intValue() > 100 ) {
                            percentFull = _FULL;
                }
                supplyData.addChild( "percentFull", percentFull );
            }
            if( supplyType != null ) {
                supplyData.addChild( "type", supplyType);
            }
            supplyStatus.addChild(String.valueOf(ix+1), supplyData  );
        }
        alert.addChild( "supplyStatus", supplyStatus );
    }


}
