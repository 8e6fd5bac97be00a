/*
 * Runs a TCP server that hands each accepted connection to a Processor on its own thread. The
 * constructor stores the processor and port, then starts a Server thread that listens on that
 * port. For each accepted socket, the Server starts a Client thread, which passes the socket's
 * input and output streams to the shared processor and closes the socket when process returns or
 * throws.
 */
package util;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;

/**
 *  Simple TCP server that hands each connection to a Processor.<P>
 */

public class SimpleTcpServer extends Thread {

    /**
     *  Input/Output processor called for each new connection.
     */
    public interface Processor {
        public void process(InputStream in, OutputStream out) throws Exception;
    }

    /**
     *  The server thread, which simply accepts socket connections.
     */
    static class Server extends Thread {
        private final SimpleTcpServer owner;
        public Server(SimpleTcpServer owner) {
            this.owner = owner;
            super.setName("SimpleTcpServer");
        }
        public void run() {
        	try {
        		// Any failure here or in accept, such as the port already being bound, prints the
        		// stack trace and ends this thread, and no further connections are accepted.
        		ServerSocket server = new ServerSocket(owner._port);
        		while (true) {
        			Socket client = server.accept();
        			// Client thread.
                    new Client(owner, client).start();
        		}
            }
        	catch (Exception ex) {
        		ex.printStackTrace();
        	}
        }
    }

    /**
     *  The client thread.
     */
    static class Client extends Thread {
        final private SimpleTcpServer owner;
        private Socket _socket;

        public Client(SimpleTcpServer owner, 
                Socket socket)
        {
        	this.owner = owner;
            _socket = socket;
            super.setName("SimpleTcpServer:"
                       + _socket.getInetAddress().getHostAddress() + "("
                       + _socket.getPort() + ")");
        }

        public void run() {
        	String clientID = _socket.getInetAddress().getHostAddress() + "("
            + _socket.getPort() + "): ";
            try {
                // One Processor instance serves every client, so process can run on several Client
                // threads at once.
                owner._processor.process(_socket.getInputStream(),
                        _socket.getOutputStream());
            } catch (SocketException se) {
            } catch (Exception ex) {
                // SocketExceptions are dropped silently by the catch above; only other exceptions
                // are reported with the client's address.
                System.out.println("***Exception: " + clientID);
                ex.printStackTrace();
            } finally {
            	System.out.println("***Connection closed: " + clientID);
            	try {
            		_socket.close();
            	}
            	catch (Exception ex) {
            	}
            }
        }
    }
    
    public static final int DEFAULT_PORT = 9999;
    private int _port = DEFAULT_PORT;
    private Processor _processor;

    public SimpleTcpServer(Processor processor, int port) {
        _processor = processor;
        // A port of 0 becomes DEFAULT_PORT, so 0 never picks an ephemeral port. Both fields are
        // set before the Server thread starts, so that thread sees them.
        _port = port == 0 ? DEFAULT_PORT : port;
        new Server(this).start();
    }
}
