package device.discovery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import core.Element;
import core.ListElem;
import core.MapElem;
import core.StringElem;
import purple.CoreSession;

/** The printer stand-in (stubs/printer) and its discovery, for the tests. */
public final class PrinterStandIn
{
    private PrinterStandIn()
    {
    }

    // Starts the printer stand-in on 127.0.0.1:161 (on its own table: "--table", path) and waits until it listens.
    public static Process start( String... options ) throws Exception
    {
        return run( "stubs/printer/printer.py", options );
    }

    // Starts a stand-in script (as "stubs/lexmark/lexmark.py") and waits until it listens.
    public static Process run( String script, String... options ) throws Exception
    {
        // Needs python3 on the PATH. The options follow the script name.
        java.util.List command = new java.util.ArrayList( java.util.Arrays.asList( "python3", script ) );
        command.addAll( java.util.Arrays.asList( options ) );
        // Stderr is merged, so a script that fails at start shows its error as the first line.
        Process printer = new ProcessBuilder( command ).redirectErrorStream( true ).start();
        // Blocks until the script prints its first line; null means it exited without output.
        String line = new BufferedReader( new InputStreamReader( printer.getInputStream() ) ).readLine();
        assertTrue( line != null && line.contains( "listening" ), script + ": " + line );
        return printer;
    }

    /**
     * The shape Configure "Set" takes: one include address string (a single address or a dashed
     * range), one adapter type, and unicast only.
     */
    private static MapElem ipRange( String include, String adapterType )
    {
        MapElem address = new MapElem();
        address.addChild( "address", new StringElem( include ) );
        MapElem ip = new MapElem();
        ip.addChild( "include addresses", new ListElem().add( address ) );
        ip.addChild( "adapter types", new ListElem().add( adapterType ) );
        ip.addChild( "methods", new ListElem().add( "IP Unicast" ) );
        MapElem data = new MapElem();
        data.addChild( "IP", ip );
        return data;
    }

    // Runs a full discovery of the addresses ("127.0.0.1-127.0.0.2").
    public static void discover( CoreSession session, String addresses ) throws Exception
    {
        discover( session, addresses, "Generic SNMP" );
    }

    // Runs a full discovery of the addresses for the adapter type ("Generic SNMP", "Lexmark").
    public static void discover( CoreSession session, String addresses, String adapterType ) throws Exception
    {
        MapElem configuration = new MapElem();
        configuration.addChild( "data", ipRange( addresses, adapterType ) );
        session.callMethod( "discoveryService", "Configure", new ListElem().add( "Set" ).add( configuration ) );
        MapElem request = new MapElem();
        request.addChild( "type", new StringElem( "full" ) );
        Element result = session.callMethod( "discoveryService", "Control", new ListElem().add( "run" ).add( request ) );
        // Callers read the devices right after this, so only a SUCCESS state is accepted.
        assertEquals( "SUCCESS", result.getChild( "state" ).stringValue() );
    }
}
