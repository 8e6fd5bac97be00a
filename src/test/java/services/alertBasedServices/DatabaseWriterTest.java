/*
 * Runs the database writer against a real MariaDB and checks the rows it leaves there. Static
 * helpers open their own JDBC connections to drop tables and to read rows back as strings;
 * PrinterDatabaseServicesTest imports them too. Each test first puts rows on a named disk queue,
 * either through the _DatabaseWriter rule or by passing a device alert through the alert handlers.
 * It then runs one writeQueue pass itself rather than waiting for the background writer. Relay
 * stands in for a database that is down and later reachable again on the same port.
 */
package services.alertBasedServices;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import commands.JobAccountingExtensionAlertHandler;
import core.Element;
import core.ListElem;
import core.MapElem;
import core.ObjectElem;
import core.ObjectStore;
import core.StringElem;
import device.rules.DeviceAlertHandler;
import purple.CoreSession;
import purple.TestServer;
import util.PersistentQueue;

/**
 * The database writer against MariaDB (see README: the database "granite" and
 * its user on 127.0.0.1:3306): tables and columns made as needed, job
 * accounting alerts as rows, and rows kept on the disk queue while the
 * database cannot be reached.
 */
@Timeout( 120 )
class DatabaseWriterTest
{
    /**
     * This is also the URL that PrinterDatabaseServicesTest configures its services with.
     */
    static final String URL = "jdbc:mariadb://127.0.0.1:3306/granite";
    static final String USER = "granite", PASSWORD = "granite";

    private static CoreSession session;

    /** Connects to the test database; fails, never skips, when it cannot. */
    static Connection database()
    {
        try {
            return DriverManager.getConnection( URL, USER, PASSWORD );
        } catch( SQLException e ) {
            // fail is generic and always throws, so returning its result satisfies the return type
            // without a dummy connection.
            return fail( "MariaDB is needed at " + URL + " (user " + USER + "), see README: " + e.getMessage() );
        }
    }

    static void sql( String statement ) throws SQLException
    {
        // A fresh connection is opened for each statement, and try-with-resources closes the
        // statement and connection even when execute throws.
        try( Connection c = database(); Statement s = c.createStatement() ) {
            s.execute( statement );
        }
    }

    /** The rows of a query, each as its columns' values joined with "|". */
    static Vector rows( String query ) throws SQLException
    {
        Vector rows = new Vector();
        try( Connection c = database(); Statement s = c.createStatement(); ResultSet r = s.executeQuery( query ) ) {
            while( r.next() ) {
                StringBuffer row = new StringBuffer();
                // JDBC columns are numbered from 1. A SQL NULL makes getString return null, which
                // StringBuffer appends as the text null, as in printer1|Paper Jam|Warning|null.
                for( int i = 1; i <= r.getMetaData().getColumnCount(); i++ )
                    row.append( i > 1 ? "|" : "" ).append( r.getString( i ) );
                rows.add( row.toString() );
            }
        }
        return rows;
    }

    /**
     * The password is a parameter so that a test can pass a wrong one.
     */
    static MapElem writerParams( String url, String password )
    {
        MapElem params = new MapElem();
        params.addChild( "dbDriverClassName", new StringElem( "org.mariadb.jdbc.Driver" ) );
        params.addChild( "url", new StringElem( url ) );
        params.addChild( "userId", new StringElem( USER ) );
        params.addChild( "userPassword", new StringElem( password ) );
        params.addChild( "type", new StringElem( "SqlServer" ) );
        return params;
    }

    /**
     * Wraps the connection settings together with the writer name _DatabaseWriter, giving the
     * writerData that a service's Configure Set takes.
     */
    static MapElem writerData( String url )
    {
        MapElem data = new MapElem();
        data.addChild( "writerName", new StringElem( "_DatabaseWriter" ) );
        data.addChild( "writerParams", writerParams( url, PASSWORD ) );
        return data;
    }

    /** [ name = name, data = data ], the argument of Configure. */
    static MapElem named( String name, Element data )
    {
        MapElem arg = new MapElem();
        arg.addChild( "name", new StringElem( name ) );
        arg.addChild( "data", data );
        return arg;
    }

    /** One pass of the QueueWriterThread over a queue, while that thread waits. */
    static boolean writeQueue( String queue ) throws Exception
    {
        // Looks up the writer object _DatabaseWriter as a child of the root object.
        QueueWriter writer = (QueueWriter)ObjectStore.getObject( "" ).getChildForGUI( "_DatabaseWriter" );
        // The pass runs while holding QueueWriterThread._sync, the lock the method comment ties to
        // that thread waiting. It returns true after the queue is written and false when it is
        // not, as in the down-database test.
        synchronized( QueueWriterThread._sync ) {
            return writer.writeQueue( queue );
        }
    }

    @BeforeAll
    static void start() throws Exception
    {
        // Opens and closes one connection first, so a missing database fails here with the README
        // message before the server starts.
        try( Connection c = database() ) {}
        // Dropping the tables means no run sees rows from an earlier one, and the writer has to
        // create the tables itself.
        String[] tables = { "RAWDEVICESTATUS", "RAWJAPRINTJOB", "RAWJAPRINTJOBINPUT", "RAWJAPRINTJOBSUPPLY" };
        for( int i = 0; i < tables.length; i++ )
            sql( "DROP TABLE IF EXISTS " + tables[i] );
        session = TestServer.start( Files.createTempDirectory( "database" ).toFile() );
    }

    @AfterAll
    static void stop() throws Exception
    {
        TestServer.stop( session );
    }

    /** Queues one RAWDEVICESTATUS row of the device through the _DatabaseWriter rule. */
    private static void queueStatus( String url, String device, String message ) throws Exception
    {
        MapElem row = new MapElem();
        // Each column key is the column name followed by its SQL type.
        row.addChild( "DEVICE_ID VARCHAR2(255)", new StringElem( device ) );
        row.addChild( "MESSAGE_ID VARCHAR2(255)", new StringElem( message ) );
        row.addChild( "SEVERITY VARCHAR2(16)", new StringElem( "Warning" ) );
        MapElem level0 = new MapElem();
        // The tree nests level 0, then the table name, then the row's columns.
        level0.addChild( "RAWDEVICESTATUS", row );
        MapElem dbTree = new MapElem();
        dbTree.addChild( "0", level0 );
        // The arguments are the connection settings, the row tree, the queue name DeviceStatus
        // that writeQueue later drains, and the device given as <name|address>.
        session.callRule( "_DatabaseWriter", new ListElem().add( writerParams( url, PASSWORD ) ).add( dbTree )
                          .add( "DeviceStatus" ).add( "<" + device + "|127.0.0.1>" ) );
    }

    @Test
    void writerCreatesTheMissingTableAndColumnThenInserts() throws Exception
    {
        // The table is dropped so that the pass must create RAWDEVICESTATUS itself.
        sql( "DROP TABLE IF EXISTS RAWDEVICESTATUS" );
        queueStatus( URL, "printer1", "Paper Jam" );
        assertTrue( writeQueue( "DeviceStatus" ) );
        // the table has every column of the DeviceStatus mapper, not only those of the row
        assertEquals( "[printer1|Paper Jam|Warning|null]",
                      rows( "SELECT DEVICE_ID, MESSAGE_ID, SEVERITY, LOCATION_ID FROM RAWDEVICESTATUS" ).toString() );

        // With SEVERITY gone, the second row can only show Warning if the writer adds the column
        // back.
        sql( "ALTER TABLE RAWDEVICESTATUS DROP COLUMN SEVERITY" );
        queueStatus( URL, "printer2", "Toner Low" );
        assertTrue( writeQueue( "DeviceStatus" ) );
        assertEquals( "[Toner Low|Warning]",
                      rows( "SELECT MESSAGE_ID, SEVERITY FROM RAWDEVICESTATUS WHERE DEVICE_ID='printer2'" ).toString() );
    }

    @Test
    void configureTestReportsAWrongPasswordAsAnError() throws Exception
    {
        // The Test action reports its outcome in the result's state child; this first call uses
        // the right password.
        MapElem data = new MapElem();
        data.addChild( "writerParams", writerParams( URL, PASSWORD ) );
        assertEquals( "SUCCESS", session.callMethod( "deviceStatusService", "Configure",
            new ListElem().add( "Test" ).add( named( "writerData", data ) ) ).getChild( "state" ).stringValue() );
        // The same map, now with writerParams set again using the password wrong.
        data.addChild( "writerParams", writerParams( URL, "wrong" ) );
        assertEquals( "ERROR", session.callMethod( "deviceStatusService", "Configure",
            new ListElem().add( "Test" ).add( named( "writerData", data ) ) ).getChild( "state" ).stringValue() );
    }

    /**
     * A job accounting extended alert as a printer sends it (see
     * JobAccountingExtensionAlertHandler): one input (5 sheets), user data,
     * one toner tally record.
     */
    private static byte[] jobAccountingAlert() throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream( bytes );
        out.writeByte( 1 );                 // input (pdl) descriptions
        out.writeByte( 3 );                 // interpreter
        out.writeShort( 42 );               // job id
        out.writeShort( 7 );                // duration, seconds
        out.writeInt( 5 );                  // sheets
        out.writeInt( 9 );                  // impressions
        out.writeInt( 0 );                  // color impressions
        out.writeShort( 0 );
        out.writeByte( 1 );                 // port
        // Key-value pairs separated by semicolons; they end up as USER_NAME alice, JOB_NAME
        // report.pdf and HOST_NAME host1 in RAWJAPRINTJOB.
        byte[] user = "UR:alice;JN:report.pdf;HT:host1".getBytes( "ISO8859_1" );
        // The length is written as a single byte, so the user data must stay under 256 bytes.
        out.writeByte( user.length );
        out.write( user );
        out.writeByte( 0 );                 // serial number (the device's is used)
        out.writeInt( 20480 );              // job size
        out.writeShort( 0 );
        out.writeInt( 0 );                  // color sheets
        out.writeInt( 0 );                  // auto color sheets
        out.writeByte( 1 );                 // toner tally version
        out.writeByte( 1 );                 // records
        out.writeByte( 0 );
        out.writeByte( 1 );                 // color
        out.writeInt( 77 );                 // tally
        out.writeShort( 0 );                // staple failures
        out.writeShort( 1 );                // output bins
        out.writeByte( 0 );
        out.writeByte( 0 );
        out.writeShort( 1 );                // n-up
        out.writeInt( 0 );
        return bytes.toByteArray();
    }

    @Test
    void jobAccountingAlertEndsAsPrintJobRows() throws Exception
    {
        // a printer whose alert map delivers the job accounting of its alerts as "jobAccounting"
        session.callRule( "ParseTextStream", new ListElem().add(
            "JobPrinter extends Object {\n" +
            "    category = \"Printer\";\n" +
            "    configuration = [ summary = [ serialNumber = \"SN-JA-1\" ] ];\n" +
            "    _eventHandling = static [ alertMap = static [ JobAccountingAlert = static [ dataNames = \"jobAccounting\" ] ] ];\n" +
            "}\n" +
            "deviceFactory.devices.jobPrinter = new JobPrinter();\n" ) );
        // Points the job accounting service at the database, then adds the scripted printer to its
        // selection.
        session.callMethod( "jobAccountingService", "Configure",
                            new ListElem().add( "Set" ).add( named( "writerData", writerData( URL ) ) ) );
        MapElem selection = new MapElem();
        selection.addChild( "typeName", new StringElem( "addDeviceIdList" ) );
        selection.addChild( "typeData", new ListElem().add( "deviceFactory.devices.jobPrinter" ) );
        session.callMethod( "jobAccountingService", "Configure",
                            new ListElem().add( "Set" ).add( named( "printerSelection", selection ) ) );

        Element device = ObjectStore.getObject( "deviceFactory.devices.jobPrinter" );
        MapElem alert = new MapElem();
        alert.addChild( "data", new ObjectElem( jobAccountingAlert() ) );
        // The extension handler parses the raw bytes under data into the alert map that replaces
        // alert.
        alert = (MapElem)new JobAccountingExtensionAlertHandler().eval( null, new ListElem().add( device ).add( alert ) );
        // The alert name JobAccountingAlert matches the key in the printer's alertMap; the
        // resulting rows are then on the JobAccounting queue that the next line writes.
        new DeviceAlertHandler().eval( null, new ListElem().add( device ).add( "JobAccountingAlert" ).add( alert ) );
        assertTrue( writeQueue( "JobAccounting" ) );

        // DEVICE_ID is the last segment of the device path and SERIAL_NUMBER comes from the
        // scripted configuration. Job 42 and interpreter 3 come from the alert bytes.
        assertEquals( "[jobPrinter|SN-JA-1|42|3|alice|report.pdf|host1|Granite]",
                      rows( "SELECT DEVICE_ID, SERIAL_NUMBER, JOB_ID, INTERPRETER_ID, USER_NAME, JOB_NAME, HOST_NAME, " +
                            "DATA_SOURCE FROM RAWJAPRINTJOB" ).toString() );
        // This is input 1, with the 5 sheets and 9 impressions written into the alert.
        assertEquals( "[jobPrinter|42|1|5|9]", rows( "SELECT DEVICE_ID, JOB_ID, INPUT_ID, SHEET_COUNT, IMPRESSION_COUNT " +
                                                      "FROM RAWJAPRINTJOBINPUT" ).toString() );
        assertEquals( "[1|77]", rows( "SELECT SUPPLY_ID, TONER_COUNT FROM RAWJAPRINTJOBSUPPLY" ).toString() );
        // Exactly one join match shows that the job row and its input row share device, time and
        // job id.
        assertEquals( 1, rows( "SELECT 1 FROM RAWJAPRINTJOB j JOIN RAWJAPRINTJOBINPUT i " +
                               "ON i.DEVICE_ID = j.DEVICE_ID AND i.TIME_UTC = j.TIME_UTC AND i.JOB_ID = j.JOB_ID" ).size() );
    }

    /**
     * A TCP relay to the database that can be closed and opened again on
     * the same port: the database as the writer sees it, stopped and back.
     */
    static class Relay extends Thread
    {
        final ServerSocket server;
        /**
         * Holds both ends of every relayed connection so that close can cut them. It is a Vector
         * because the accept thread adds to it while the test thread reads it.
         */
        final Vector sockets = new Vector();

        Relay( int port ) throws IOException
        {
            server = new ServerSocket();
            // Address reuse lets the bind succeed on the port the test's probe socket has just
            // freed.
            server.setReuseAddress( true );
            server.bind( new java.net.InetSocketAddress( InetAddress.getLoopbackAddress(), port ) );
            setDaemon( true );
            // The accept loop starts as soon as the relay is built.
            start();
        }

        public void run()
        {
            try {
                // accept throws once close has shut the listening socket, and the catch below then
                // ends the loop.
                while( true ) {
                    Socket client = server.accept();
                    // Each client gets its own connection to the real database on 3306, with one
                    // pump thread for each direction.
                    Socket db = new Socket( InetAddress.getLoopbackAddress(), 3306 );
                    sockets.add( client );
                    sockets.add( db );
                    pump( client, db );
                    pump( db, client );
                }
            } catch( IOException closed ) {
            }
        }

        private void pump( final Socket from, final Socket to )
        {
            Thread t = new Thread() {
                public void run() {
                    byte[] buffer = new byte[8192];
                    try( InputStream in = from.getInputStream(); OutputStream out = to.getOutputStream() ) {
                        // read returns -1 at end of stream, which ends the copy. Closing the
                        // streams on exit also closes both sockets.
                        for( int n; ( n = in.read( buffer ) ) > 0; )
                            out.write( buffer, 0, n );
                    } catch( IOException closed ) {
                    }
                }
            };
            t.setDaemon( true );
            t.start();
        }

        void close() throws IOException
        {
            // The listening socket closes first, so no new connection is accepted while the
            // existing ones are cut.
            server.close();
            for( int i = 0; i < sockets.size(); i++ )
                ( (Socket)sockets.elementAt( i ) ).close();
        }
    }

    @Test
    void rowQueuedWhileTheDatabaseIsDownIsWrittenWhenItIsBack() throws Exception
    {
        int port;
        // Binds an ephemeral loopback port and frees it at once, so the port number is known but
        // nothing listens there.
        try( ServerSocket free = new ServerSocket( 0, 1, InetAddress.getLoopbackAddress() ) ) {
            port = free.getLocalPort();
        }
        String url = "jdbc:mariadb://127.0.0.1:" + port + "/granite";

        queueStatus( url, "queued", "Offline" );   // nothing listens on the port: the database is down
        // The pass fails and leaves the row on the disk queue.
        assertFalse( writeQueue( "DeviceStatus" ) );
        assertEquals( 1, PersistentQueue.getInstance( "DeviceStatus" ).count() );

        // The relay now listens on that port and forwards to the real database, so the URL stored
        // with the queued row can connect.
        Relay relay = new Relay( port );
        try {
            assertTrue( writeQueue( "DeviceStatus" ) );
        } finally {
            // The relay is closed in finally so its port and sockets are freed even if the
            // assertion fails.
            relay.close();
        }
        assertEquals( "[Offline]", rows( "SELECT MESSAGE_ID FROM RAWDEVICESTATUS WHERE DEVICE_ID='queued'" ).toString() );
    }
}
