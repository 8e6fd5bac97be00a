package purple;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;

/**
 * Starts the server of a test class on a data folder, with a session, and
 * stops it; or starts the server in its own JVM, as the README says.
 */
public class TestServer
{
    /**
     * The data folder property must be set before startup, which reads it.
     */
    public static CoreSession start( File dataDir ) throws Exception
    {
        System.setProperty( "directories.dataDir", dataDir.getPath() );
        Main.startup();
        return CoreServiceFactory.getInstance().getCoreService( "localhost" ).requestSession( "" );
    }

    public static void stop( CoreSession session ) throws Exception
    {
        // The session is released before the server it belongs to shuts down.
        session.releaseSession();
        Main.shutdown();
    }

    // Starts the server in its own JVM in dir (with the -D options given) and waits until it runs.
    public static Process startProcess( File dir, String... options ) throws Exception
    {
        Process server = process( dir, options );
        BufferedReader out = new BufferedReader( new InputStreamReader( server.getInputStream() ) );
        String line;
        while( ( line = out.readLine() ) != null && !line.contains( "Granite Service running" ) )
            ;
        // The output ended before the banner, so the process ended without starting.
        if( line == null )
            throw new IllegalStateException( "the server did not start" );
        // Reads the rest of the output so the server never blocks on a full pipe.
        new Thread( () -> { try { while( out.readLine() != null ); } catch( Exception e ) {} } ).start();
        return server;
    }

    // Starts the server in its own JVM in dir, its output and errors on one stream.
    public static Process process( File dir, String... options ) throws Exception
    {
        // This uses the running JVM's java and class path. Options come before the class name, so
        // they are JVM options.
        java.util.List<String> command = new java.util.ArrayList<>( java.util.List.of(
            System.getProperty( "java.home" ) + "/bin/java", "-cp", System.getProperty( "java.class.path" ) ) );
        command.addAll( java.util.List.of( options ) );
        command.add( "service.GraniteService" );
        return new ProcessBuilder( command ).directory( dir ).redirectErrorStream( true ).start();
    }

    // Asks the server to shut down on its debug console and waits until it has.
    public static void stopProcess( Process server ) throws Exception
    {
        // The debug port comes from this JVM's parameters, and the server must use the same one.
        // Reading until the server closes the connection shows the shutdown was taken.
        try( Socket console = new Socket( InetAddress.getLoopbackAddress(), Main.getDebugPort() ) ) {
            new PrintWriter( console.getOutputStream(), true ).println( "shutdown" );
            while( console.getInputStream().read() != -1 )
                ;
        }
        server.waitFor();
    }
}
