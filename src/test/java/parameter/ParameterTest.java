/*
 * Starts one server on a temp data folder for the whole class and calls the Parameter rule through
 * its session with string arguments. The tests check that a set value reads back and is written to
 * mvserver.properties by persist, that embedded ${key} references are replaced when read, and that
 * getAll reports the bounds and type of a parameter. The server and data folder are shared, so a
 * parameter set in one test stays set for the others.
 */
package parameter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import core.Element;
import core.ElementIterator;
import core.ListElem;
import purple.CoreSession;
import purple.Main;
import purple.TestServer;

/** The Parameter rule, as a session client calls it. */
@Timeout( 120 )
class ParameterTest
{
    private static File dataDir;
    private static CoreSession session;

    @BeforeAll
    static void startServer() throws Exception
    {
        dataDir = Files.createTempDirectory( "parameter" ).toFile();
        session = TestServer.start( dataDir );
    }

    @AfterAll
    static void stopServer() throws Exception
    {
        TestServer.stop( session );
    }

    /**
     * Each string becomes one list element, in order: first the action, then its arguments.
     */
    private static Element parameter( String... args ) throws Exception
    {
        ListElem list = new ListElem();
        for( String arg : args )
            list.add( arg );
        return session.callRule( "Parameter", list );
    }

    @Test
    void changedParameterIsInMvserverPropertiesAfterPersist() throws Exception
    {
        // The value is in effect at once; persist is what writes it to the file.
        parameter( "set", "device.offlineTimeout", "45" );
        assertEquals( "45", parameter( "get", "device.offlineTimeout" ).stringValue() );

        parameter( "persist" );
        Properties saved = new Properties();
        try( FileInputStream in = new FileInputStream( new File( dataDir, "mvserver.properties" ) ) ) {
            saved.load( in );
        }
        assertEquals( "45", saved.getProperty( "device.offlineTimeout" ) );
    }

    @Test
    void embeddedKeysAreReplacedByTheirValuesAndUnknownOnesDropped() throws Exception
    {
        // The queue folder is derived from the data folder, as dataDir + "/queue".
        assertEquals( dataDir.getPath() + "/queue", parameter( "get", "directories.persistentQueue" ).stringValue() );

        // ${debug.port} is replaced by its value and the unknown ${no.such.key} by nothing; with
        // debug port 1234 the value reads "1234-x".
        parameter( "set", "test.name", "${debug.port}-${no.such.key}x" );
        assertEquals( Main.getDebugPort() + "-x", parameter( "get", "test.name" ).stringValue() );
    }

    @Test
    void getAllGivesTheBoundsOfAParameter() throws Exception
    {
        Element core = null, port = null;
        // Each getAll entry carries a key and, where set, min, max and type children; a key that
        // is not found leaves its variable null and the assertions below throw.
        for( ElementIterator it = parameter( "getAll" ).iterator(); it.hasNext(); ) {
            Element entry = it.next();
            String key = entry.getChild( "key" ).stringValue();
            if( key.equals( "core.maxTasksAllowed" ) )
                core = entry;
            if( key.equals( "rmi.registry.port" ) )
                port = entry;
        }
        // core.maxTasksAllowed has a minimum of 5 and no maximum.
        assertEquals( "5", core.getChild( "min" ).stringValue() );
        assertEquals( false, core.hasChild( "max" ) );
        assertEquals( "1 65535 int", port.getChild( "min" ).stringValue() + " " + port.getChild( "max" ).stringValue()
                                     + " " + port.getChild( "type" ).stringValue() );
    }
}
