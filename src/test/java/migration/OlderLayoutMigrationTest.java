/*
 * Builds a data folder in the 6.0 layout, starts a server in this JVM on it, and checks through a
 * session that users, groups, privileges, folder names, schedules and client filters come out in
 * their migrated form. The folder is made in two steps: first a real server process writes the
 * accounts and folder files, then schedule and filter data are written straight to disk and
 * migration.version is set to 6.0. After the checks, the backup must still say 6.0 and the live
 * folder 7.4. A second start in its own process must not back up again.
 */
package migration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import core.Element;
import core.ListElem;
import core.MapElem;
import core.StringElem;
import purple.CoreServiceFactory;
import purple.CoreSession;
import purple.TestServer;
import util.Persist;

/**
 * A data folder of version 6.0 holding users, groups, folders and schedules is
 * migrated at start-up to 7.4, and the next start leaves it alone.
 */
class OlderLayoutMigrationTest
{
    /**
     * Strings are wrapped in StringElems and Elements go in as they are, so args( "ann", "pw" )
     * gives two StringElems; any other type fails the String cast.
     */
    private static ListElem args( Object... values )
    {
        ListElem list = new ListElem();
        for( Object value : values )
            list.add( value instanceof Element ? (Element)value : new StringElem( (String)value ) );
        return list;
    }

    // The 6.0 layout: the accounts and rootFolder .elm files as a server saves
    // them (with a privilege 7.3 dropped and a folder name with a backslash),
    // a JobAccounting schedule with a 6.0 frequency, and migration.version 6.0.
    private static void writeOldDataFolder( File dir, File data ) throws Exception
    {
        // Runs in a separate process so that the server itself writes the accounts and folder
        // files; the finally block stops it before this method edits files in the same folder.
        Process server = TestServer.startProcess( dir, "-Ddirectories.dataDir=" + data.getPath() );
        try {
            CoreSession session = CoreServiceFactory.getInstance().getCoreService( "localhost" ).requestSession( "" );
            // newUser and newGroup return object ids as strings, and the later calls use these ids
            // as targets.
            String ann = session.callMethod( "accounts", "newUser", args( "ann", "pw" ) ).stringValue();
            String staff = session.callMethod( "accounts", "newGroup", args( "staff" ) ).stringValue();
            session.callMethod( ann, "addGroup", args( staff ) );
            session.callMethod( ann, "addPrivilege", args( "Discovery", new MapElem() ) );
            // DeviceRemoval is given to both the user and the group so that the checks can find it
            // gone from both.
            session.callMethod( ann, "addPrivilege", args( "DeviceRemoval", new MapElem() ) );
            session.callMethod( staff, "addPrivilege", args( "DeviceRemoval", new MapElem() ) );
            String root = session.callRule( "GetFolders", new ListElem() ).stringValue();
            String lab = session.callMethod( root, "addFolder", args( "Lab" ) ).stringValue();
            // The test later reads this name back as "Lab/North".
            session.callMethod( lab, "setName", args( "Lab\\North" ) );
            // Linking the folder to the group lets the later check reach it through the group's
            // getFolders.
            session.callMethod( staff, "addFolder", args( lab ) );
            session.releaseSession();
        } finally {
            TestServer.stopProcess( server );
        }
        // Written by hand after the server has stopped, as a map of service name to a list of
        // schedule entries kept under _schedule; the checks expect "Daily" to come back as
        // "Daily.1" and the service as JobAccountingFromDisk.
        MapElem schedule = new MapElem();
        schedule.addChild( "_schedulerId", new StringElem( "7" ) );
        schedule.addChild( "days", new ListElem() );
        schedule.addChild( "frequency", new StringElem( "Daily" ) );
        schedule.addChild( "time", new StringElem( "1:00 AM" ) );
        MapElem accounting = new MapElem();
        accounting.addChild( "service", new StringElem( "JobAccounting" ) );
        accounting.addChild( "scheduleId", new StringElem( "1" ) );
        accounting.addChild( "schedule", schedule );
        accounting.addChild( "parameters", new MapElem() );
        MapElem services = new MapElem();
        services.addChild( "JobAccounting", new ListElem().add( accounting ) );
        MapElem persistent = new MapElem();
        persistent.addChild( "_schedule", services );
        Persist.writeElement( persistent, new File( data, "serviceManager._persistentData.elm" ).getPath() );
        // The clients' filters: one without settings, one on a renamed model, one compound on the first serial location
        MapElem filters = new MapElem();
        filters.addChild( "unfinished", new MapElem() );
        MapElem laser = new MapElem();
        // Settings are flat lists of path, value, operator triples; laser has one triple, so index
        // 1 holds its value, and serial has two triples followed by combiners, so indexes 1 and 4
        // hold the two Serial1 values checked later.
        laser.addChild( "settings", args( "configuration.summary.modelName", "\"\"Color Laser Printer 16\"\"", "EQUAL" ) );
        filters.addChild( "laser", laser );
        MapElem serial = new MapElem();
        serial.addChild( "settings", args( "status.deviceStatus.*.locationId", "Serial1", "EQUAL",
                                           "connectedDevices.*.<name>.status.deviceStatus.*.locationId", "Serial1", "EQUAL",
                                           "OR", "true", "AND" ) );
        filters.addChild( "serial", serial );
        MapElem markVision = new MapElem();
        markVision.addChild( "Filters", filters );
        File global = new File( data, "_globalPersistentData._persistentData.elm" );
        // The server run already wrote this file, so it is read and written back with one more
        // entry, keeping what the server stored.
        MapElem globalData = (MapElem)Persist.readElement( global.getPath() );
        globalData.addChild( "MarkVision", markVision );
        Persist.writeElement( globalData, global.getPath() );
        // Only migration.version is changed; store rewrites the whole file with the other
        // properties kept, so the next start treats the folder as 6.0.
        Properties properties = MigrationTest.load( new File( data, "mvserver.properties" ) );
        properties.setProperty( "migration.version", "6.0" );
        try( OutputStream out = new FileOutputStream( new File( data, "mvserver.properties" ) ) ) {
            properties.store( out, null );
        }
    }

    @Test
    @Timeout( 300 )
    void usersGroupsFoldersAndSchedulesOfA60FolderAreMigratedOnce() throws Exception
    {
        File dir = Files.createTempDirectory( "migration" ).toFile();
        // The data folder sits inside dir, so the backup is expected beside it as dir/data.backup.
        File data = new File( dir, "data" );
        System.setProperty( "directories.dataDir", data.getPath() ); // before Main.getDebugPort reads the parameters
        writeOldDataFolder( dir, data );
        util.Parameter.refresh(); // this JVM starts as a new server on the folder

        // This start, in this JVM, is the one expected to migrate the folder.
        CoreSession session = TestServer.start( data );
        try {
            String ann = session.callMethod( "accounts", "getUser", args( "ann" ) ).stringValue();
            // Takes staff as ann's first group, so the group link must have survived.
            String staff = session.callMethod( ann, "getGroups", new ListElem() ).getChild( 0 ).stringValue();
            assertEquals( "staff", session.callMethod( staff, "getName", new ListElem() ).stringValue() );
            // No assertion: this passes only if the call does not throw for the new privilege
            // name.
            session.callMethod( ann, "getPrivilege", args( "DiscoveryUsingQuickFind" ) );
            assertThrows( Exception.class, () -> session.callMethod( ann, "getPrivilege", args( "DeviceRemoval" ) ) );
            assertThrows( Exception.class, () -> session.callMethod( staff, "getPrivilege", args( "DeviceRemoval" ) ) );
            String lab = session.callMethod( staff, "getFolders", new ListElem() ).getChild( 0 ).stringValue();
            assertEquals( "Lab/North", session.callMethod( lab, "getName", new ListElem() ).stringValue() );
            String root = session.callRule( "GetFolders", new ListElem() ).stringValue();
            // Root's first folder must be the same object as the group's folder, so the folder
            // kept its place in the tree.
            assertEquals( lab, session.callMethod( root, "getFolders", new ListElem() ).getChild( 0 ).stringValue() );
            // The schedule is looked up under its new service name, and the first entry is
            // checked.
            Element accounting = session.callMethod( "serviceManager", "ListSchedule", args( "JobAccountingFromDisk" ) ).getChild( 0 );
            assertEquals( "JobAccountingFromDisk", accounting.getChild( "service" ).stringValue() );
            assertEquals( "Daily.1", accounting.getChild( "schedule" ).getChild( "frequency" ).stringValue() );
            String global = session.callRule( "GetPersistentData", args( "global" ) ).stringValue();
            assertEquals( "Color Laser Printer.*", session.callMethod( global, "getData", args( "MarkVision", "Filters.laser.settings" ) )
                                                          .getChild( 1 ).stringValue() );
            Element serial = session.callMethod( global, "getData", args( "MarkVision", "Filters.serial.settings" ) );
            assertEquals( "Standard Serial", serial.getChild( 1 ).stringValue() );
            assertEquals( "Standard Serial", serial.getChild( 4 ).stringValue() );
        } finally {
            TestServer.stop( session );
        }
        // The backup holds the properties as they were before migration.
        assertEquals( "6.0", MigrationTest.load( new File( dir, "data.backup/mvserver.properties" ) ).getProperty( "migration.version" ) );
        assertEquals( "7.4", MigrationTest.load( new File( data, "mvserver.properties" ) ).getProperty( "migration.version" ) );

        // The next start, a new server process, does not migrate (nor back up) again.
        Files.walk( new File( dir, "data.backup" ).toPath() ).sorted( java.util.Comparator.reverseOrder() )
             .forEach( p -> p.toFile().delete() );
        // Started and stopped at once in its own process; the checks that follow look only at what
        // this start left on disk.
        TestServer.stopProcess( TestServer.startProcess( dir, "-Ddirectories.dataDir=" + data.getPath() ) );
        assertFalse( new File( dir, "data.backup" ).exists() );
        assertEquals( "7.4", MigrationTest.load( new File( data, "mvserver.properties" ) ).getProperty( "migration.version" ) );
    }
}
