/*
 * Writes a data folder with migration.version 7.3, starts the server on it in this JVM and checks
 * through a session that the schedules, the global persistent data and the parameters come out in
 * their migrated form. It then checks the backup holds the 7.3 properties and the live folder says
 * 7.4. After deleting the backup it starts a new server process on the same folder, shuts it down
 * through the debug console and checks that no backup was made and the version is still 7.4. A
 * second test moves a folder onto a path held by a plain file and checks that the source file
 * survives.
 */
package migration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import core.Element;
import core.ListElem;
import core.MapElem;
import purple.CoreSession;
import purple.Main;
import purple.TestServer;
import util.Persist;

/**
 * A data folder of version 7.3 is migrated at start-up to 7.4, and the next
 * start (a new server process) leaves it alone.
 */
class MigrationTest
{
    /**
     * Package-visible, so OlderLayoutMigrationTest uses it as well.
     */
    static Properties load( File file ) throws Exception
    {
        Properties properties = new Properties();
        try( FileInputStream in = new FileInputStream( file ) ) {
            properties.load( in );
        }
        return properties;
    }

    /**
     * Arguments come in pairs of name and value; an Element value is added as it is and any other
     * value is cast to String and wrapped, so a value of another type throws ClassCastException.
     */
    private static MapElem map( Object... namesAndValues )
    {
        MapElem map = new MapElem();
        for( int i = 0; i < namesAndValues.length; i += 2 )
            map.addChild( (String)namesAndValues[i], namesAndValues[i + 1] instanceof Element
                          ? (Element)namesAndValues[i + 1] : new core.StringElem( (String)namesAndValues[i + 1] ) );
        return map;
    }

    // The layout 7.3 left: its parameters, its schedules (a flash schedule in the
    // old parameter form) and the global persistent data of the clients.
    private static void writeOldDataFolder( File data ) throws Exception
    {
        data.mkdirs();
        Properties properties = new Properties();
        // The version the migration starts from.
        properties.setProperty( "migration.version", "7.3" );
        // A plain parameter that must survive migration unchanged.
        properties.setProperty( "device.offlineTimeout", "45" );
        try( OutputStream out = new FileOutputStream( new File( data, "mvserver.properties" ) ) ) {
            properties.store( out, null );
        }

        // The flash schedule keeps its file name and device list in the old parameter form: a list
        // of maps, each with flashFileName and deviceList.
        MapElem flash = map( "service", "Flash", "scheduleId", "flash_1",
                             "schedule", map( "frequency", "daily.1", "time", "1:00 AM" ),
                             "parameters", new ListElem().add( map( "flashFileName", "fw.psh",
                                 "deviceList", new ListElem().add( "deviceFactory.devices.ps1" ) ) ) );
        // The discovery schedule has nothing to migrate and must come back unchanged.
        MapElem discovery = map( "service", "Discovery", "scheduleId", "discovery_1",
                                 "schedule", map( "frequency", "weekly.1" ), "parameters", map( "type", "full" ) );
        Persist.writeElement( map( "_schedule", map( "Flash", new ListElem().add( flash ),
                                                     "Discovery", new ListElem().add( discovery ) ) ),
                              new File( data, "serviceManager._persistentData.elm" ).getPath() );
        // displayOrder holds one entry; after migration a second entry is expected at index 1.
        Persist.writeElement( map( "Granite", map( "_deviceName", map( "displayOrder", new ListElem().add( "IP Address" ) ) ) ),
                              new File( data, "_globalPersistentData._persistentData.elm" ).getPath() );
    }

    @Test
    @Timeout( 180 )
    void olderDataFolderIsMigratedOnceAtStartUp() throws Exception
    {
        File dir = Files.createTempDirectory( "migration" ).toFile();
        File data = new File( dir, "data" );
        writeOldDataFolder( data );

        CoreSession session = TestServer.start( data );
        try {
            // The first Flash schedule, whose parameters should now be under data keyed by device,
            // each device holding the file name.
            Element flash = session.callMethod( "serviceManager", "ListSchedule", new ListElem().add( "Flash" ) ).getChild( 0 );
            assertEquals( "fw.psh", flash.getChild( "parameters" ).getChild( "data" )
                                         .getChild( "deviceFactory.devices.ps1" ).getChild( 0 ).stringValue() );
            assertEquals( "weekly.1", session.callMethod( "serviceManager", "ListSchedule", new ListElem().add( "Discovery" ) )
                                             .getChild( 0 ).getChild( "schedule" ).getChild( "frequency" ).stringValue() );
            // The id of the global persistent data object, used as the target of the next call.
            String global = session.callRule( "GetPersistentData", new ListElem().add( "global" ) ).stringValue();
            // The migrated displayOrder keeps "IP Address" first and has "AppleTalk Name" added
            // after it.
            assertEquals( "AppleTalk Name", session.callMethod( global, "getData", new ListElem().add( "Granite" ).add( "_deviceName" ) )
                                                   .getChild( "displayOrder" ).getChild( 1 ).stringValue() );
            assertEquals( "45", session.callRule( "Parameter", new ListElem().add( "get" ).add( "device.offlineTimeout" ) ).stringValue() );
        } finally {
            // Stopping in finally keeps a failed assertion from leaving the server running for
            // later tests.
            TestServer.stop( session );
        }
        // The backup keeps the folder as it was before migration.
        assertEquals( "7.3", load( new File( dir, "data.backup/mvserver.properties" ) ).getProperty( "migration.version" ) );
        assertEquals( "7.4", load( new File( data, "mvserver.properties" ) ).getProperty( "migration.version" ) );

        // The next start, a new server process, does not migrate (nor back up) again.
        Files.walk( new File( dir, "data.backup" ).toPath() ).sorted( java.util.Comparator.reverseOrder() )
             .forEach( p -> p.toFile().delete() );
        // A new JVM, so nothing remembered by this JVM can stop a second migration; the data
        // folder is given with -D and the working directory is dir.
        Process server = new ProcessBuilder( "java", "-cp", System.getProperty( "java.class.path" ),
                                             "-Ddirectories.dataDir=" + data.getPath(), "service.GraniteService" )
            .directory( dir ).redirectErrorStream( true ).start();
        final BufferedReader out = new BufferedReader( new InputStreamReader( server.getInputStream() ) );
        String line;
        // Reads until the server reports it is running; a null line means the process ended first.
        while( ( line = out.readLine() ) != null && !line.contains( "Granite Service running." ) )
            ;
        assertTrue( line != null, "the server did not start" );
        // Keeps reading the rest of the server's output so the child never blocks on a full pipe.
        Thread drain = new Thread( () -> { try { while( out.readLine() != null ); } catch( Exception e ) { } } );
        drain.start();
        // The debug port is read from the parameters in this JVM; the shutdown command is sent on
        // that console.
        Socket console = new Socket( InetAddress.getLoopbackAddress(), Main.getDebugPort() );
        console.getOutputStream().write( "shutdown\n".getBytes() );
        console.getOutputStream().flush();
        // The server must end normally, with exit code 0.
        assertEquals( 0, server.waitFor() );
        console.close();
        // No new backup means the second start did not migrate.
        assertFalse( new File( dir, "data.backup" ).exists() );
        assertEquals( "7.4", load( new File( data, "mvserver.properties" ) ).getProperty( "migration.version" ) );
    }

    // A data folder moved aside (a down-level start) keeps each file whose copy failed
    @Test
    void aFileWhoseCopyFailsIsNotDeletedWhenItsFolderIsMoved() throws Exception
    {
        File dir = Files.createTempDirectory( "move" ).toFile();
        File data = new File( dir, "data" );
        data.mkdirs();
        File kept = new File( data, "a.elm" );
        Files.write( kept.toPath(), "data".getBytes() );
        File backup = new File( dir, "data.backup" );
        // Writing an empty file at the backup path means a directory cannot be created there.
        Files.write( backup.toPath(), new byte[0] );      // a file where the folder goes: no copy can be made
        // moveDir copies the folder to the backup path and then removes the source.
        new CopyDirectory( data.getPath(), backup.getPath(), true ).moveDir();
        // The file whose copy failed must still be there.
        assertTrue( kept.exists() );
    }
}
