/*
 * Starts a server on a temporary directory, registers an RMI listener object with the javascript
 * global, and checks what it is sent while ParseTextStream runs a script. The listener records
 * every call as a string in a blocking queue. The test takes each message in turn and waits for
 * it, and @Timeout ends the test if one never comes.
 */
package brinolin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import core.ListElem;
import core.ObjectElem;
import core.StringElem;
import purple.CoreSession;
import purple.TestServer;
import sydavel.parser.ASTNode;
import sydavel.rmi.RMIExternalizedElement;
import sydavel.rmi.RMISydaVelListenerImpl;

/** A client's script listener, registered through globals.javascript, is told of each parsed script. */
@Timeout( 120 )
class JavaScriptTest
{
    private static CoreSession session;

    @BeforeAll
    static void startServer() throws Exception
    {
        session = TestServer.start( Files.createTempDirectory( "javascript" ).toFile() );
    }

    @AfterAll
    static void stopServer() throws Exception
    {
        TestServer.stop( session );
    }

    static class Listener extends RMISydaVelListenerImpl
    {
        /**
         * Filled by RMI calls that may come on other threads, hence a thread-safe queue.
         */
        final BlockingQueue told = new LinkedBlockingQueue();

        /**
         * Declared because the superclass constructor can throw RemoteException.
         */
        Listener() throws RemoteException { }

        public void notify( String channel, StringElem script, ASTNode node ) {
            told.add( channel + ": " + script.stringValue() );
        }

        public void writeExternalizedElement( RMIExternalizedElement element ) throws RemoteException {
            told.add( element.getElementName() + " = " + element.getRepresentation() );
        }
    }

    @Test
    void listenerIsToldOfParsedScriptsAndShownElementsUntilRemoved() throws Exception
    {
        Listener listener = new Listener();
        session.callMethod( "javascript", "addListener", new ListElem().add( new ObjectElem( listener ) ) );

        session.callRule( "ParseTextStream", new ListElem().add( "_shown = \"x\";\n_shown;\n" ) );
        // The element the script assigns arrives first as name = representation; the whole script
        // then arrives on the selected-text channel.
        assertEquals( "_shown = \"x\"", listener.told.take() );
        assertEquals( "<selected text>: _shown = \"x\";\n_shown;\n", listener.told.take() );

        session.callMethod( "javascript", "removeListener", new ListElem().add( new ObjectElem( listener ) ) );
        session.callRule( "ParseTextStream", new ListElem().add( "_shown;\n" ) );
        // After removal a parse must add nothing to the queue.
        assertEquals( 0, listener.told.size() );
        // Forced unexport, so the RMI runtime lets go of the listener even if a call is pending.
        UnicastRemoteObject.unexportObject( listener, true );
    }
}
