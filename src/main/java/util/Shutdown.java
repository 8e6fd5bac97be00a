package util;

import java.io.PrintWriter;
import java.net.Socket;

import purple.Main;

/**
 * Command line tool that asks the running server to shut down.
 */
public class Shutdown {

    /**
     * Safely shuts down the running server by sending a shutdown message to the server's
     * debug port.
     *
     * @param args not used
     */
    public static void main(String[] args) {
        // Exit with 0 when the server closed the connection,
        // 1 when it is still open after a minute,
        // 2 on failure
        int status = 1;

        // Exit status is 2 for any exception, including the server not listening on the debug
        // port.
        try {
            // create socket for output
            Socket fromServer = new Socket("localhost", 
                                           Main.getDebugPort());
            
            // create output stream
            PrintWriter out = new PrintWriter(fromServer.getOutputStream(),
                                              true);
            
            // send 'shutdown' message to debug port
            out.println("shutdown");

            // we'll wait up to a minute for the server to go away
            for (int i=0; i<60; i++)
            {
                // wait before probing the debug port again
                try
                {
                    // Sixty one-second pauses make up the one-minute limit.
                    Thread.currentThread().sleep(1000);
                }
                catch (InterruptedException ex) { }
                // send message to debug port
                out.println();

                // If a check error occurs on the socket out, the server has
                // closed the connection, so break out of the for loop
                if (out.checkError())
                {
                    status = 0;
                    break;
                }
            }

            // close output stream and socket connection
            out.close();
            fromServer.close();
        } 
        catch (Exception e) 
        {
            // Status stays 1 if the loop runs all 60 times without an error.
            status = 2;
        }

        System.exit(status);
    }
}
