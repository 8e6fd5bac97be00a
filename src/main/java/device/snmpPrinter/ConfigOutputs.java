/*
 * Reads the printer's output-bin table over SNMP and turns each row into a map of id, name,
 * optional capacity and boolean features. The collection is stored under "outputs" on the
 * evaluated object and also returned. The constructor's first argument picks how the read is
 * issued: "splitRequests" requests each column separately through SnmpParse.splitRequest, and any
 * other value requests the whole table in one command sent with the configured retry count. The
 * response is standardized before parsing. Each row then goes through NameIdMap.addItem into a map
 * that carries "name" and "id" indexes.
 */
package device.snmpPrinter;

import commands.Command;

import core.BooleanElem;
import core.Element;
import core.LazyEvalElem;
import core.ListElem;
import core.MapElem;
import core.NoSuchElementException;
import core.ObjectStore;
import core.StringElem;

import device.NameIdMap;

import logging.Severity;
import logging.log;

import util.ObjectModel;
import util.Parameter;

public class ConfigOutputs extends LazyEvalElem {
    /**
     * Stays empty unless the constructor can read its first argument; only the exact value
     * "splitRequests" changes what eval sends.
     */
    private String _action = "";

    public Element eval(Element object, ListElem context ) {
        Element result;

        Element printer = ObjectModel.getDevice( object );
        // A new read command is built on every evaluation; the attributes set on it, all with null
        // values, name the table columns to fetch.
        Command command = (Command)ObjectStore.callMethod( "commands", "newCommand", new ListElem().add("Snmp.Request.Read") );

        // This branch lists every column on its own and lets SnmpParse.splitRequest send them,
        // while the other branch names the whole table in one attribute.
        if ( _action.equals( "splitRequests" ) ) {
            command.setAttribute( "prtOutputTable.prtOutputType", null );
            command.setAttribute( "prtOutputTable.prtOutputCapacityUnit", null );
            command.setAttribute( "prtOutputTable.prtOutputMaxCapacity", null );
            command.setAttribute( "prtOutputTable.prtOutputRemainingCapacity", null );
            command.setAttribute( "prtOutputTable.prtOutputStatus", null );
            command.setAttribute( "prtOutputTable.prtOutputName", null );
            command.setAttribute( "prtOutputTable.prtOutputVendorName", null );
            command.setAttribute( "prtOutputTable.prtOutputModel", null );
            command.setAttribute( "prtOutputTable.prtOutputVersion", null );
            command.setAttribute( "prtOutputTable.prtOutputSerialNumber", null );
            command.setAttribute( "prtOutputTable.prtOutputDescription", null );
            command.setAttribute( "prtOutputTable.prtOutputSecurity", null );
            command.setAttribute( "prtOutputTable.prtOutputDimUnit", null );
            command.setAttribute( "prtOutputTable.prtOutputMaxDimFeedDir", null );
            command.setAttribute( "prtOutputTable.prtOutputMaxDimXFeedDir", null );
            command.setAttribute( "prtOutputTable.prtOutputMinDimFeedDir", null );
            command.setAttribute( "prtOutputTable.prtOutputMinDimXFeedDir", null );
            command.setAttribute( "prtOutputTable.prtOutputStackingOrder", null );
            command.setAttribute( "prtOutputTable.prtOutputPageDeliveryOrientation", null );
            command.setAttribute( "prtOutputTable.prtOutputBursting", null );
            command.setAttribute( "prtOutputTable.prtOutputDecollating", null );
            command.setAttribute( "prtOutputTable.prtOutputPageCollated", null );
            command.setAttribute( "prtOutputTable.prtOutputOffsetStacking", null );
            result = SnmpParse.splitRequest( new ListElem().add(printer).add((Element)command) );
        } else {
            command.setAttribute( "prtOutputTable", null );
            result = (Element)ObjectStore.callMethod( "commands", "sendCommandWithRetries", new ListElem().add(printer).
             add((Element)command).add( Parameter.get("commands.snmp.retries",1) ) );
        }

        // The check keeps the response dump from being printed when information logging is off for
        // this category.
        if ( log.isLoggingEnabled( Severity.INFORMATION, "objectModel.read" ) )
         log.write( "objectModel.read", Severity.INFORMATION, result.print( "ConfigOutputs.eval() response" ) );

        // The parsing below expects the standardized paths "prtOutputTable.count" and
        // "prtOutputTable.<row>.<column>".
        SnmpParse.snmpStandardizeResponseData( result );

        MapElem outputs = new MapElem();
        MapElem names   = new MapElem();
        MapElem ids     = new MapElem();

        // Both index maps are attached before any row is read, so an object with no rows still
        // gets "name" and "id" children.
        outputs.addChild("name",names);
        outputs.addChild("id",ids);
        try {
            // If the count is absent, the outer catch skips every row, and an empty outputs map is
            // still stored and returned.
            int count = result.getChild( "prtOutputTable.count" ).intValue();

            for ( int i = 0; i < count; i++ ) {
                Element name;
                // Ids are one-based row positions: row 0 gets "1" and row 2 gets "3".
                Element id = new StringElem( String.valueOf(i+1) );

                // The name falls back from the output name to the description and then to the id
                // whenever a column is missing or only whitespace. For example, a blank name and
                // no description in row 1 give the name "2".
                try {
                    name = result.getChild( "prtOutputTable." + i + ".prtOutputName" );
                    if ( name.stringValue().trim().length() == 0 ) throw new NoSuchElementException();
                } catch ( NoSuchElementException e ) {
                 try {
                    name = result.getChild( "prtOutputTable." + i + ".prtOutputDescription" );
                    if ( name.stringValue().trim().length() == 0 ) throw new NoSuchElementException();
                 } catch ( NoSuchElementException ee ) { name = id; }
                }

            /* Build the output map */
                MapElem output   = new MapElem();
                MapElem features = new MapElem();
                output.addChild("features",features);
                output.addChild("id",id);
                output.addChild("name",name);
                try {
                    // A capacity of zero or less throws, so neither "capacity" nor "capacityUnits"
                    // is added. If the unit column is missing, the capacity stays without units.
                    Element capacity = result.getChild( "prtOutputTable." + i + ".prtOutputMaxCapacity" );
                    if ( capacity.intValue() <= 0 ) throw new IllegalArgumentException();
                    output.addChild( "capacity", capacity );
                    name = result.getChild( "prtOutputTable." + i + ".prtOutputCapacityUnit" );
                    output.addChild( "capacityUnits", new StringElem(name.stringValue()) );
                } catch ( Exception e ) { }
                try {
                    // An orientation value of 3 sets faceUp true and faceDown false, and any other
                    // value reverses them. A missing column adds neither feature.
                    boolean orientation = ( result.getChild("prtOutputTable." + i + ".prtOutputPageDeliveryOrientation").intValue() == 3 );
                    features.addChild( "faceUp", (orientation)? BooleanElem.TRUE : BooleanElem.FALSE );
                    features.addChild( "faceDown", (orientation)? BooleanElem.FALSE : BooleanElem.TRUE );
                } catch ( Exception e ) { }
                try  {
                    // For security and for the bursting and collation checks below, a value of 5
                    // maps to false and any other value to true. A missing column leaves that
                    // feature out.
                    features.addChild( "security", (result.getChild("prtOutputTable." + i + ".prtOutputSecurity").intValue() == 5)? BooleanElem.FALSE : BooleanElem.TRUE );
                } catch ( Exception e ) { }
                try  {
                    features.addChild( "bursting", (result.getChild("prtOutputTable." + i + ".prtOutputBursting").intValue() == 5)? BooleanElem.FALSE : BooleanElem.TRUE );
                } catch ( Exception e ) { }
                try  {
                    features.addChild( "collation", (result.getChild("prtOutputTable." + i + ".prtOutputPageCollated").intValue() == 5)? BooleanElem.FALSE : BooleanElem.TRUE );
                } catch ( Exception e ) { }
                try  {
                    // A remaining capacity of -1 or -2 sets levelSensing to false. Any other
                    // number, such as 0 or 150, sets it to true.
                    int sensing = result.getChild("prtOutputTable." + i + ".prtOutputRemainingCapacity").intValue();
                    features.addChild( "levelSensing", ((sensing != -1) && (sensing != -2))? BooleanElem.TRUE : BooleanElem.FALSE );
                } catch ( Exception e ) { }

            /* Add it to maps */
                NameIdMap.addItem( outputs, output );
            }
        } catch ( NoSuchElementException e ) { }

        // The collection is placed on the object as well as returned to the caller.
        object.addChild( "outputs", outputs );

        return outputs;
    }

    /**
     * A missing or unreadable first argument leaves the action empty, which selects the single
     * whole-table read.
     */
    public ConfigOutputs( ListElem args ) {
        try {
            _action = args.getChild(0).stringValue();
        } catch ( Exception e ) {}
    }

}
