package edu.melvatix.cs.aqualab.cattle;

import edu.melvatix.cs.aqualab.cattle.filesystem.Filesystem;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Common values and routines for Cattle unit tests
 *
 */
public class Common {
    /**
     * Set this to 'true' to talk to our local testing/dev reports
     * server.
     */
    private static final boolean USE_DEV_SERVER = false;

    public static final String HOST = USE_DEV_SERVER ? "203.0.113.14" : "reports.example";
    public static final int PORT = 443;
    /**
     * No listener is expected on this port, so sends fail and reports remain queued on disk.
     */
    public static final int INVALID_PORT = 444;
    public static final String PROJECT = "dummy";
    public static final String DATASET = USE_DEV_SERVER ? "test" : "dummy";
    public static final String INVALID_DATASET = "dummynope";
    public static final boolean USE_SSL = true;

    /**
     * All tests write report files into the system temp directory and delete them there.
     */
    public static final String WORKING_DIR = System.getProperty("java.io.tmpdir");

    /**
     * How long the async tests wait for the background sender before checking the disk.
     */
    public static final long ASYNC_WAIT = 2000; // milliseconds

    protected static void setValidRoot(Filesystem filesystem) {
        filesystem.setRoot(WORKING_DIR);
    }

    /**
     * Starts a plain local server that reads one request on each of its next connections and
     * answers it with the given reply, or resets the connection where the reply is null. Returns
     * its port.
     */
    protected static int serveReplies(final String... replies) throws IOException {
        final ServerSocket server = new ServerSocket(0);
        final Thread thread = new Thread() {
            public void run() {
                try {
                    for (final String reply : replies) {
                        final Socket socket = server.accept();
                        final BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                        while (!in.readLine().isEmpty()) {
                            // Request line and headers
                        }
                        in.readLine(); // Body
                        if (reply == null) {
                            socket.setSoLinger(true, 0);
                        } else {
                            socket.getOutputStream().write(reply.getBytes());
                        }
                        socket.close();
                    }
                    server.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        };
        thread.setDaemon(true);
        thread.start();
        return server.getLocalPort();
    }
}
