/*
 * Runs one end-to-end policy test against a PrinterStandIn process and a TestServer session, all
 * held in static fields that start() sets up and stop() tears down. The process serves a temporary
 * copy of the printer table, so the test can rewrite that file to change the device's contact
 * underneath the server. The test generates a Printer policy from the discovered device and then
 * alters the table. It expects a conformance check to report the one changed setting, ApplyPolicy
 * to write the policy value back, and a second check to pass.
 */
package services.devicePolicy;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import core.Element;
import core.ListElem;
import core.MapElem;
import core.StringElem;
import device.discovery.PrinterStandIn;
import purple.CoreSession;
import purple.TestServer;

/** A policy generated from the discovered printer stand-in (on a copy of its table) checked against it and applied to it. */
@Timeout( 180 )
class PrinterPolicyTest
{
    private static Process printer;
    private static Path table;
    private static CoreSession session;

    @BeforeAll
    static void start() throws Exception
    {
        // The test rewrites this table later, so the process is given a copy in a fresh temp
        // directory and stubs/printer/printer.table itself is never modified.
        table = Files.createTempDirectory( "printer" ).resolve( "printer.table" );
        Files.copy( Paths.get( "stubs/printer/printer.table" ), table );
        printer = PrinterStandIn.start( "--table", table.toString() );
        session = TestServer.start( Files.createTempDirectory( "policy" ).toFile() );
        // Discovery must finish here, because the test takes the first entry of GetDevices as the
        // printer's device id.
        PrinterStandIn.discover( session, "127.0.0.1" );
    }

    @AfterAll
    static void stop() throws Exception
    {
        TestServer.stop( session );
        printer.destroy();
        // Waiting for the process to exit ensures it has stopped before the next test class
        // starts.
        printer.waitFor();
    }

    private static Element run( String job, MapElem request ) throws Exception
    {
        // Wraps a job as devicePolicyService Control with the arguments [ "run", [ job, request ]
        // ] and returns that job's feedback element.
        return session.callMethod( "devicePolicyService", "Control", new ListElem().add( "run" ).add( new ListElem().add( job ).add( request ) ) );
    }

    private static String contact( String device ) throws Exception
    {
        // Reads general.contact through the device's getSetting each time it is called, so the
        // result reflects the table as it is now.
        return session.callMethod( device, "getSetting", new ListElem().add( new ListElem().add( "general.contact" ) ) )
                .getChild( "general.contact" ).getChild( "value" ).stringValue();
    }

    @Test
    void aPolicyGeneratedFromThePrinterReportsAndPutsBackItsChangedContact() throws Exception
    {
        String device = session.callRule( "GetDevices", new ListElem() ).getChild( 0 ).stringValue();
        MapElem selection = new MapElem();
        selection.addChild( "typeName", new StringElem( "deviceIdList" ) );
        selection.addChild( "typeData", new ListElem().add( device ) );
        MapElem generate = new MapElem();
        generate.addChild( "policyName", new StringElem( "printer" ) );
        generate.addChild( "policyDescription", new StringElem( "from the printer" ) );
        generate.addChild( "policyType", new StringElem( "Printer" ) );
        generate.addChild( "printerSelection", selection );
        Element policy = run( "GeneratePolicy", generate );
        assertEquals( "admin@localhost", policy.getChild( "settings" ).getChild( "general.contact" ).stringValue() );

        // Replaces the contact in the served table file, so the device now disagrees with the
        // policy that was generated before this edit.
        Files.write( table, new String( Files.readAllBytes( table ) ).replace( "admin@localhost", "someone@else" ).getBytes() );
        // Confirms the device reports the edited value before conformance is checked.
        assertEquals( "someone@else", contact( device ) );
        MapElem apply = new MapElem();
        apply.addChild( "taskId", new StringElem( "apply printer" ) );
        apply.addChild( "policyId", policy.getChild( "policyId" ) );
        apply.addChild( "printerSelection", selection );
        Element check = run( "CheckConformance", apply );
        assertEquals( "WARNING", check.getChild( "state" ).stringValue() );
        Element differences = check.getChild( "results" ).getChild( device ).getChild( "results" );
        assertEquals( 1, differences.getNumChildren() );
        assertEquals( "someone@else", differences.getChild( "general.contact" ).getChild( "device" ).stringValue() );
        // The same selection and policyId are reused, so ApplyPolicy targets the device that was
        // just checked.
        assertEquals( "SUCCESS", run( "ApplyPolicy", apply ).getChild( "state" ).stringValue() );
        assertEquals( "admin@localhost", contact( device ) );
        // Once the contact is back to admin@localhost, the policy and the device match and the
        // check reports SUCCESS instead of WARNING.
        assertEquals( "SUCCESS", run( "CheckConformance", apply ).getChild( "state" ).stringValue() );
    }
}
