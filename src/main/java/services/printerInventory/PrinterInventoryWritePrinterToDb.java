package services.printerInventory;

import core.BooleanElem;
import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.NoSuchElementException;
import core.ObjectStore;
import core.ObjectStoreException;
import core.OperationElem;
import core.StringElem;

import logging.Severity;
import logging.log;

import services.alertBasedServices.DatabaseWriter;

import transport.rules.CommunicationException;

import util.DataManipulation;
import util.ObjectModel;

/**
 * Helper class for PrinterInventoryTask that writes inventory data to the
 * database.
 */
public class PrinterInventoryWritePrinterToDb extends OperationElem
{
    // ===================
    // Constants

    /** Logging id */
    private static final String LoggingId = "objectModel.services.printerInventory";

    /** Error message to log when we can't externalize the printer information. */
    private static final String ExternalizeError = "PrinterInventory, problem externalizing printer information.";

    /** Message text used for logging. */
    private static final String CommError = "CommunicationException in PrinterInventoryWritePrinterToDb.";

    /** Exception message text */
    private static final String ExceptionError = "PrinterInventoryWritePrinterToDb exception";

    /** The attribute holding the definition of how printer data should be externalized. */
    private static final String PrinterDataExternalizer = "databaseMapper.PrinterInventory.selectiveExternalize";

    /** The attribute holding the definition of how printserver data should be externalized. */
    private static final String PrintServerDataExternalizer = "databaseMapper.PrinterInventory.selectiveExternalizePrintServer";

    /** The attribute holding the mapping defintion from printer externalized form to dbTree. */
    private static final String DatabaseWriterPrinter = "databaseMapper.PrinterInventory._DatabaseWriter";

    /** The attribute holding the mapping defintion from printserver externalized form to dbTree. */
    private static final String DatabaseWriterPrintServer = "databaseMapper.PrinterInventory._DatabaseWriterPrintServer";

    /** The attribute holding the static data that should be added to dbTree before database writing. */
    private static final String DatabaseWriterStaticData = "databaseMapper.PrinterInventory._DatabaseWriter.dbTreeStaticData";


    // ===================
    // Rule Methods

    /**
     * writePrinter rule: transform and write inventory data for a single
     * printer to the database. Returns TRUE for success, FALSE otherwise.
     *
     * @param  context            The element on which the method was called.
     * @param  args               [0] The name of the printer,
     *                            [1] The database writer's input,
     *                            [2] The printer's extra data.
     * @returns                   Result code of evaluation.
     */
    public Element eval(Element context, ListElem args)
        throws ObjectStoreException
    {
        // get the printer (null if not found in store, should not happen)
        Element printer = null;
        // Starts as TRUE. A missing printer, a CommunicationException or any other Exception
        // inside the try sets it to FALSE, so exceptions raised there never leave this rule.
        BooleanElem result = BooleanElem.TRUE;

        try {
            // The name in args[0] is looked up under "globals.", so "p1" reads "globals.p1". A
            // missing entry leaves printer null and the rule returns FALSE instead of throwing.
            try { printer = ObjectStore.getElement("globals." + args.getChild(0).stringValue()); }
            catch (NoSuchElementException nse) {} /* printer not in object store */

            if (printer != null) {

                // identify writer and printer data element trees
                Element writerData = args.getChild(1); /* database writer input   */
                Element extraData = args.getChild(2);  /* other printer input    */
                Element printServer = null;            /* print server we use    */

                // Ensure statusPing is called and _printServerWeAreTalkingThrough is set
                ObjectStore.callMethod(printer, "_statusPing", new ListElem());

                // Get the description for selectively externalizing printer data.
                Element printerExternalizer = ObjectStore.getAttribute(PrinterDataExternalizer);

                // externalize all printer data that we need to write to the database
                Element printerExternalized;
                try {
                    printerExternalized = DataManipulation.selectiveExternalize( printer, printerExternalizer );
                } catch (ObjectStoreException ose) {
                    ObjectModel.logWithDevice(printer, LoggingId,
                        Severity.ERROR, ExternalizeError, ose);
                    // The cause is logged with the device and then replaced by a message-only
                    // exception. The outer catch turns that exception into FALSE.
                    throw new ObjectStoreException(ExternalizeError);
                }

                // Get the description for selectively externalizing print server data.
                Element printServerExternalizer = ObjectStore.getAttribute(PrintServerDataExternalizer);

                // Externalize all printserver data that we need to write to the database.  Optimize by only
                // including AppleTalk port info for the port actually used by the printer in question.
                Element printServerExternalized;
                try {
                    // This has to run after the _statusPing call, which sets this child. If the
                    // lookup fails, printServer stays null and the catch logs without a device.
                    printServer = printer.getChild("_printServerWeAreTalkingThrough");
                    printServerExternalized = DataManipulation.selectiveExternalize(printServer,
                        printServerExternalizer);
                    // Disabled protocols are removed before the AppleTalk checks below, so a
                    // disabled appleTalk block is already gone when those checks run.
                    removeDataForDisabledProtocols(printServerExternalized);
                } catch (ObjectStoreException ose) {
                    if (printServer != null) {
                        ObjectModel.logWithDevice(printServer, LoggingId,
                            Severity.ERROR, ExternalizeError, ose);
                    }
                    else {
                        log.write(LoggingId,
                            Severity.ERROR, ExternalizeError, ose);
                    }
                    throw new ObjectStoreException(ExternalizeError);
                }

                // find interface we got information from
                String connectedVia;
                try {
                    // The appleTalk lookup only acts as a guard, because its value is never read.
                    // If the server has no enabled appleTalk protocol, or the printer has no
                    // connectedDevices entry for this server, connectedVia becomes "".
                    Element appleTalkConfiguration = printServerExternalized.getChild("configuration")
                        .getChild("transportProtocol").getChild("appleTalk");
                    connectedVia = printer.getChild("connectedDevices").getChild(printServer.getName()).
                        getChild("connectedToPrintServerVia").stringValue();
                }
                catch (NoSuchElementException nee) { connectedVia = ""; }

                // don't store Apple Talk info unless we actually got our info from AppleTalk
                try {
                    // Every port whose name differs from connectedVia loses its appleTalk
                    // configuration. With ports "port1" and "port2" and connectedVia "port2", only
                    // port1 loses it. When connectedVia is "", every non-empty port name loses it.
                    ElementIterator i = printServerExternalized.getChild("ports").iterator();
                    while (i.hasNext()) {
                        String name = i.nextName();
                        Element port = i.next();
                        if (!name.equals(connectedVia)) {
                            try { port.getChild("configuration").removeChild("appleTalk"); }
                            catch (NoSuchElementException nse) {}
                        }
                    }
                }
                catch (NoSuchElementException nee) {}

                // don't store code level when the print server has an integrated port
                try {
                    // This checks the live print server, not the externalized copy. getChild
                    // throws when integratedPort1 is absent, which skips the codeLevel removal.
                    Element integratedPort =
                        printServer.getChild("ports").getChild("integratedPort1");
                    Element configuration = printServerExternalized.getChild("configuration");
                    // codeLevel is removed only from the externalized copy that gets written. The
                    // print server element itself keeps it.
                    configuration.removeChild("codeLevel");
                }
                catch (NoSuchElementException nee) {}

                // transform printer inventory for writing to dbTree
                Element dbTree = DataManipulation.transformElementTree
                        ( printerExternalized, ObjectStore.getAttribute(DatabaseWriterPrinter), printer );

                // transform print server inventory for writing to dbTree
                DataManipulation.mergeTreeData
                        ( dbTree, DataManipulation.transformElementTree
                          ( printServerExternalized,
                            ObjectStore.getAttribute(DatabaseWriterPrintServer), null ), true, true );

                // modify data for writing to dbTree
                preDatabaseWriter ( dbTree, writerData, printer, extraData );

                // write printer inventory to dbTree
                String description = new StringBuffer().append("<")
                    .append( printer.getName() ).append("|").toString();

                // The label has the form "<name|display string>". If the address cannot be read,
                // it becomes "<p1|unknown address>".
                try {
                    description = new StringBuffer().append(description).append
                        ( printer.getChild("getAddress").getChild("transportAddress")
                        .getChild("getDisplayString").stringValue() ).toString();
                } catch (ObjectStoreException ose) {
                    description = new StringBuffer().append(description).append("unknown address").toString();
                }

                String label = new StringBuffer().append(description).append(">").toString();

                // The arguments go in this order: writer input, merged tree, the name
                // "PrinterInventory", then the label.
                ObjectStore.callRule( "_DatabaseWriter", new ListElem().add(writerData)
                    .add(dbTree).add("PrinterInventory").add(label) );
            }
            else { /* printer not found */
                // A missing printer is reported only through the FALSE result, with no log entry.
                result = BooleanElem.FALSE;
            }
        }
        catch (CommunicationException ce) {
            // Communication failures are logged at INFORMATION, and other exceptions at ERROR.
            // Both give FALSE.
            ObjectModel.logWithDevice(printer, LoggingId, Severity.INFORMATION, CommError);
            result = BooleanElem.FALSE;
        }
        catch (Exception e) {
            ObjectModel.logWithDevice(printer, LoggingId, Severity.ERROR, ExceptionError, e);
            result = BooleanElem.FALSE;
        }

        // return success/failure state
        return result;
    }


    // ===================
    // Helper Methods

    /**
     * Helper method to modify dbTree data.
     *
     * @param  dbTree    printer's data as generated by code and mappings
     * @param  writerData databse writer's configurable input
     * @param  printer   printer object for which information is written
     * @param  extraData supplementary dbTree data as generated by code
     */
    private void preDatabaseWriter(Element dbTree,
                                   Element writerData,
                                   Element printer,
                                   Element extraData )
    {
        // A convenience variable that avoids repeated look up/cloning.
        StringElem deviceId = new StringElem(printer.getName());
        // Get the element tree that is written to the RAWPRNINV table.
        Element rawInventory = dbTree.getChild(0).getChild("RAWPRNINV");
        // Column keys combine the column name and its SQL type. The same deviceId element is added
        // to RAWPRNINV and to every row below.
        rawInventory.addChild("DEVICE_ID VARCHAR2(255)", deviceId);
        // extraData must contain "START_TIME_UTC NUMBER(10)". The lookup after this merge is
        // outside any try, so a missing key aborts the method, and eval then returns FALSE.
        DataManipulation.mergeTreeData (rawInventory, extraData, true, true);

        // A convenience variable that avoids repeated look up/cloning.
        Element startTime =
            extraData.getChild("START_TIME_UTC NUMBER(10)");

        ElementIterator tables;
        ElementIterator rows;
        Element        nextRow;
        String nextRowName;

        try {
            // Child 1 holds tables of rows. Every row gets the same DEVICE_ID and START_TIME_UTC
            // elements. If child 1 is missing, this whole step is skipped.
            tables = dbTree.getChild(1).iterator();
            while (tables.hasNext()) {
                rows = tables.next().iterator();
                while (rows.hasNext()) {
                    nextRow = rows.next();
                    nextRow.addChild("DEVICE_ID VARCHAR2(255)", deviceId );
                    nextRow.addChild("START_TIME_UTC NUMBER(10)", startTime );
                }
            }
        }
        catch (NoSuchElementException nee) {}

        // Use each code level row's name as its NAME column
        try {
            // A row keyed "level1" gets the NAME value "level1". If there is no RAWPICODELEVEL
            // table, this step is skipped.
            rows = dbTree.getChild(1).getChild("RAWPICODELEVEL").iterator();
            while (rows.hasNext()) {
                nextRowName = rows.nextName();
                nextRow = rows.next();
                nextRow.addChild("NAME VARCHAR2(64)",new StringElem(nextRowName));
            }
        }
        catch (NoSuchElementException nse) {}

        // Get static data from attribute and merge into dbTree.
        DataManipulation.mergeTreeData
            (dbTree, ObjectStore.getAttribute(DatabaseWriterStaticData), false, false);

        // Push data down the tree before writing.
        DatabaseWriter.pushDataDownward (dbTree);
    }

    /**
     * Don't include known nonsensical information.
     *
     * @param  element The element to remove data from.
     */
    private void removeDataForDisabledProtocols(Element element)
    {
        try {
            Element transportProtocol = element.getChild("configuration").
                getChild("transportProtocol");
            ElementIterator protocols = transportProtocol.iterator();
            while (protocols.hasNext()) {
                String name = protocols.nextName();
                Element protocol = protocols.next();
                // A protocol whose "enabled" value is false is removed. A protocol without an
                // "enabled" child ends the scan, and any protocols already removed stay removed.
                if (!protocol.getChild("enabled").booleanValue()) {
                    transportProtocol.removeChild(name);
                }
            }
        }
        catch(NoSuchElementException nse) {} // Ignore problems and leave element alone.
    }
}
