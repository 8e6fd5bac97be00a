/*
 * Starts and stops the server. startup binds the RMI registry and the loopback debug socket first,
 * then adds the parsing and startup/shutdown rules to the store's globals, parses the scripts in
 * their listed order, runs SystemStartUp, binds CoreService and starts the thread that accepts
 * console connections. Each console connection gets its own thread, and each line becomes a rule
 * call whose first argument is the connection's writer. shutdown runs SystemShutDown and then,
 * even if that fails, closes the socket, releases the sessions, unexports the service and the
 * registry and shuts down the log. A null _debugSocket marks the server as not running.
 */
package purple;

import core.Element;
import core.ListElem;
import core.ObjectElem;
import core.ObjectStore;
import core.Task;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.Enumeration;

import logging.Severity;
import logging.log;

import sydavel.rules.ParseFileStreamRule;
import sydavel.rules.ParseInputStreamRule;
import sydavel.rules.ParseLocalTextStreamRule;
import sydavel.rules.ParseTextStreamRule;
import sydavel.rules.SystemShutDownRule;
import sydavel.rules.SystemStartUpRule;

import util.Parameter;
import util.Parse;

/**
 * Starts and stops the server: the object store and its scripts, the RMI
 * CoreService, and the debug console on the loopback address.
 * A line typed on the console names a rule, which is called with the
 * console's PrintWriter and the other words of the line; "shutdown" stops
 * the server.
 */
public class Main
{
    // The object-model scripts, parsed in this order before startup.rules.
    private static final String[] _scripts = {
        "core.rules",
        "devices.rules",
        "services.rules",
        "snmp.rules",
        "settings.rules",
        "graphics.rules",
        "database.rules",
        "accounts.rules",
        "policies.rules",
        "misc.rules",
        "lexmark.rules"
    };

    /**
     * Assigned only after both the registry and the debug socket have been bound.
     */
    private static Registry _registry = null;
    /**
     * Non-null exactly while the server runs; shutdown tests it, so a second shutdown does
     * nothing.
     */
    private static ServerSocket _debugSocket = null;


    /**
     * The port of the debug console (parameter debug.port).
     */
    public static int getDebugPort()
    {
        return Parameter.get( "debug.port", 9189 );
    }

    public static synchronized void startup() throws Exception
    {
        // The ports first: a start that cannot bind them ends here, before any service starts.
        Registry registry = null;
        try {
            // If the registry is created but the debug socket cannot bind, the catch unexports the
            // registry again, so a failed start leaves no port bound.
            registry = LocateRegistry.createRegistry( Parameter.get( "rmi.registry.port", 9188 ) );
            _debugSocket = new ServerSocket( getDebugPort(), 50, InetAddress.getLoopbackAddress() );
        } catch( IOException e ) {
            if( registry != null )
                UnicastRemoteObject.unexportObject( registry, true );
            log.shutdown();
            throw e;
        }
        _registry = registry;

        log.write( "purple", Severity.INFORMATION, "Granite Service starting" );

        Element globals = ObjectStore.getObject( "" );
        // The script parsing and startup calls below name these rules, so the rules have to be in
        // the globals before those calls are made.
        globals.addChild( "ParseFileStream", new ParseFileStreamRule() );
        globals.addChild( "ParseInputStream", new ParseInputStreamRule() );
        globals.addChild( "ParseTextStream", new ParseTextStreamRule() );
        globals.addChild( "ParseLocalTextStream", new ParseLocalTextStreamRule() );
        globals.addChild( "SystemStartUp", new SystemStartUpRule() );
        globals.addChild( "SystemShutDown", new SystemShutDownRule() );

        ListElem scripts = new ListElem();
        for( int i = 0; i < _scripts.length; i++ )
            scripts.add( _scripts[i] );
        // One call parses every script, in the order of _scripts.
        call( "ParseFileStream", scripts );
        call( "SystemStartUp", new ListElem() );

        // CoreService is published only after the scripts and SystemStartUp have run, so clients
        // cannot reach a half-built object model.
        _registry.rebind( "CoreService", CoreServiceImpl.getInstance() );

        Thread console = new Thread( "DebugConsole" )
        {
            public void run()
            {
                acceptConsoles();
            }
        };
        // The accept loop runs on its own thread, so startup returns while consoles are still
        // being served.
        console.start();

        log.write( "purple", Severity.INFORMATION, "Granite Service running" );
    }

    public static synchronized void shutdown() throws Exception
    {
        if( _debugSocket == null )
            return;

        log.write( "purple", Severity.INFORMATION, "Granite Service stopping" );
        try {
            call( "SystemShutDown", new ListElem() );
        } finally {
            // Closing the socket makes the blocked accept() throw, which ends acceptConsoles.
            _debugSocket.close();
            _debugSocket = null;
            // Sessions are released before the service they were reached through is unexported.
            CoreSessionLocal.releaseAll();
            UnicastRemoteObject.unexportObject( CoreServiceImpl.getInstance(), true );
            UnicastRemoteObject.unexportObject( _registry, true );
            log.write( "purple", Severity.INFORMATION, "Granite Service stopped" );
            log.shutdown();
        }
    }

    // Calls a rule in a core Task.
    private static Element call( String rule, ListElem args )
    {
        Task task = new Task( rule, args );
        task.start();
        // Blocks until the rule has finished.
        return task.getResult();
    }

    private static void acceptConsoles()
    {
        try {
            while( true )
            {
                // Each connection is handled on a separate thread, so one open console does not
                // stop others from connecting.
                final Socket connection = _debugSocket.accept();
                new Thread( "DebugConsoleConnection" )
                {
                    public void run()
                    {
                        console( connection );
                    }
                }.start();
            }
        } catch( Exception e ) {
            // the debug port was closed
        }
    }

    private static void console( Socket connection )
    {
        try {
            BufferedReader in = new BufferedReader( new InputStreamReader( connection.getInputStream() ) );
            PrintWriter out = new PrintWriter( connection.getOutputStream(), true );
            String line;
            while( ( line = in.readLine() ) != null )
            {
                if( line.trim().equals( "shutdown" ) )
                {
                    // The console thread does not hold the class lock, so it can call the
                    // synchronized shutdown; afterwards it leaves the loop and closes its own
                    // connection.
                    shutdown();
                    break;
                }

                Enumeration words = Parse.graniteCommandLine( line );
                // A line that yields no words is ignored.
                if( !words.hasMoreElements() )
                    continue;
                String rule = (String)words.nextElement();
                // If the words are a, b and c, rule a is called with (writer, b, c), so the rule
                // can print to the console.
                ListElem args = new ListElem().add( new ObjectElem( out ) );
                while( words.hasMoreElements() )
                    args.add( words.nextElement() );
                try {
                    call( rule, args );
                } catch( Exception e ) {
                    // A failing rule is reported on the console and the connection stays open for
                    // the next line.
                    out.println( rule + ": " + e );
                }
                out.flush();
            }
        } catch( Exception e ) {
            // An I/O failure ends this console only; the finally block still closes the
            // connection.
            log.write( "purple", Severity.WARNING, "Debug console", e );
        } finally {
            try {
                connection.close();
            } catch( IOException e ) {
                // closed
            }
        }
    }
}
