package purple;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Path;
import java.rmi.server.UnicastRemoteObject;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import core.Element;
import core.ListElem;

class MainTest
{
    @Test
    @Timeout( 120 )
    void clientUsesASessionOverRmiUntilTheServerStops( @TempDir Path dir ) throws Exception
    {
        System.setProperty( "directories.dataDir", dir.toString() );
        Main.startup();
        try {
            CoreSession session = CoreServiceFactory.getInstance().getCoreService( "localhost" ).requestSession( "" );
            assertEquals( 0, session.callRule( "GetDevices", new ListElem() ).getNumChildren() );

            final BlockingQueue events = new ArrayBlockingQueue( 1 );
            CoreObserverImpl observer = new CoreObserverImpl() {
                public void event( String objectId, String name, Element value ) {
                    events.add( objectId + " " + name + " " + value.stringValue() );
                }
            };
            session.addObserver( "deviceFactory", "newDevice", observer );
            session.callMethod( "deviceFactory", "notifyObservers", new ListElem().add( "newDevice" ).add( "x" ) );
            assertEquals( "deviceFactory newDevice x", events.take() );
            UnicastRemoteObject.unexportObject( observer, true );
            session.releaseSession();
        } finally {
            Main.shutdown();
        }
        assertThrows( IOException.class, () -> new Socket( InetAddress.getLoopbackAddress(), Main.getDebugPort() ) );
    }
}
