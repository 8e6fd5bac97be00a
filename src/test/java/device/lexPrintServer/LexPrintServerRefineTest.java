package device.lexPrintServer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;


import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import core.AliasElem;
import core.Element;
import core.ListElem;
import core.ObjectStore;
import core.Task;
import device.lexNpaPrinter.LexmarkDevices;
import purple.CoreServiceFactory;
import purple.CoreSession;

/**
 * A print server object with an NPA address on 127.0.0.1 runs refine; this
 * test answers its NAVM reads on UDP 9300 (NavmMap ids, Npa.ctl layout) as a
 * "MarkNet S" adapter with one integrated port; the MAC address is then read
 * through configuration.macAddress (LAA, else UAA); a client then reads its ports
 * in a session, where the port names its print server by an alias.
 */
@Timeout( 120 )
class LexPrintServerRefineTest
{
    /**
     * There is one adapter for the class. Keys are component * 256 + variableId: 0x103 is
     * component 1, variable 3. Writes the server makes go into the same map.
     */
    private static final NavmAdapter adapter = new NavmAdapter();
    static {
        adapter.variables.put( 0x101, new byte[] { 1 } );                          // Adapter Descriptor
        adapter.variables.put( 0x102, "MarkNet S\0".getBytes() );                  // Adapter Name
        adapter.variables.put( 0x103, new byte[] { 0, 0x20, 0, 1, 2, 3 } );        // UAA
        adapter.variables.put( 0x104, new byte[] { 0, 0, 0, 0 } );                 // Adapter Capabilities
        adapter.variables.put( 0x106, new byte[] { 1 } );                          // Number Of Ports
        adapter.variables.put( 0x107, new byte[] { 0, 1 } );                       // Model ID
        adapter.variables.put( 0x10C, new byte[6] );                               // LAA: none, so the MAC is the UAA
        adapter.variables.put( 0x201, new byte[] { 1 } );                          // Port Type: IOP
        adapter.variables.put( 0x202, new byte[] { 1 } );                          // Port Status: NPAP Active
    }

    @Test
    void refineOverNavmMakesAMarkNetSWithItsIntegratedPort() throws Exception
    {
        // This binds UDP 9300 and starts the server. The close in finally frees the port even when
        // an assertion fails.
        adapter.start();
        try {
            final Element device = LexmarkDevices.make( "LexPrintServer" );
            // Both reads run in one Task, in list order. refine is evaluated first, so macAddress
            // is read from the refined device.
            Task task = LexmarkDevices.inTask( () -> new ListElem().add( device.getChild( "refine", new ListElem().add( "IP" ) ) )
                                                                  .add( device.getChild( "configuration" ).getChild( "macAddress" ) ) );

            // refine answers "ps" plus the UAA in hex. Because the LAA is all zeros, 00 20 00 01
            // 02 03 gives ps002000010203.
            assertEquals( "ps002000010203", task.getResult().getChild( 0 ).stringValue() );
            assertEquals( "002000010203", task.getResult().getChild( 1 ).stringValue() );
            assertTrue( ObjectStore.instanceOf( device, "LexMarkNetS" ) );
            assertTrue( ObjectStore.instanceOf( device.getChild( "ports" ).getChild( "integratedPort1" ), "IntegratedPortV2" ) );

            // The ports are read as a client would, through a session released right after.
            CoreSession session = CoreServiceFactory.getInstance().getCoreService( "localhost" ).requestSession( "" );
            Element port = session.getAttribute( ObjectStore.getName( device ), "ports" ).getChild( "integratedPort1" );
            session.releaseSession();
            assertEquals( 1, port.getChild( "configuration" ).getChild( "portNumber" ).intValue() );
            Element printServer = port.getChild( "connectedDevices" ).getChildForGUI( "thePrintServer" );
            assertTrue( printServer instanceof AliasElem );
            assertEquals( "aliases " + device.getFullName(), printServer.getRepresentation() );
        } finally {
            adapter.close();
        }
    }
}
