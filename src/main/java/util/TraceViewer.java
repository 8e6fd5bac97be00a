package util;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

/**
 * The TraceViewer is a small utility to display a log over a TCP connection.
 * <p>
 * Running TraceViewer will cause a server to be started that listens on a
 * well-known port (9999 by default). Any output from any client connected to
 * that port will be copied to STDOUT.
 */

class TraceViewer {

    public static void main(String[] args) {
        // Port 0 lets SimpleTcpServer fall back to its default of 9999.
        int port = 0;
        if (args.length > 0) {
            try {
                port = Integer.parseInt(args[0]);
            }
            catch (NumberFormatException ex) {
                System.err.println("Invalid parameter: " + args[0]);
                System.out.println("usage: TraceViewer [port]");
                System.exit(1);
            }
        }
        // Each client has its own thread, so lines from concurrent clients can interleave, though
        // each line is printed whole.
        new SimpleTcpServer(new SimpleTcpServer.Processor() {
            public void process(InputStream in, OutputStream out) throws Exception {
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                for (;;) {
                    String line = reader.readLine();
                    if(line == null)
                        return;
                    System.out.println(line);
                }
            }
        }, port).start();
        System.out.println("Waiting for trace from clients. <ctrl>-c to quit.");
        try {
            // Blocks until stdin reaches EOF; System.exit then stops the non-daemon server
            // threads.
            while (System.in.read() != -1)
                ;
        }
        catch (Exception ex) {
        }
        System.exit(0);
    }
}
