/*
 * Sends reports to a collection server as HTTP/1.0 POSTs to /project/dataset over plain or SSL
 * sockets, and holds the process-wide settings these sends use. All state is static: init() must
 * run first to set the default host, port, SSL flag, project and working directory, and
 * getInstance() and the client-UUID methods throw until it has. getInstance() creates the single
 * instance and starts a ReportingThread bound to it. send() stamps autokey values into a report
 * and stores it through the filesystem layer. sendSync() stamps and posts at once on a new
 * connection, while sendPersistentInternal() reuses one shared keep-alive socket. shutdown() stops
 * the thread and closes that socket.
 */
package edu.melvatix.cs.aqualab.cattle;

import edu.melvatix.cs.aqualab.cattle.exception.CattleInitException;
import edu.melvatix.cs.aqualab.cattle.exception.CattleStateException;
import edu.melvatix.cs.aqualab.cattle.filesystem.Filesystem;
import edu.melvatix.cs.aqualab.cattle.filesystem.FilesystemImpl;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import edu.melvatix.cs.aqualab.cattle.logging.Logger;
import edu.melvatix.cs.aqualab.cattle.logging.Logging;
import edu.melvatix.cs.aqualab.cattle.socket.SelfSignedSSLSocketFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Writer;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.logging.Level;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocketFactory;

public class ReportManager {

    /**
     * Fills in path, body byte length and body. With HTTP/1.0 and no keep-alive, the server ends
     * the connection after replying; e.g. body {"a":1} on /proj/ds gives Content-Length: 7.
     */
    private static final String POST_FORMAT =
            "POST %s HTTP/1.0\r\n"
            + "Content-Length: %d\r\n"
            + "\r\n"
            + "%s\r\n";

    /**
     * Same request, but it asks the server to keep the connection open so the next persistent send
     * can reuse it.
     */
    private static final String POST_PERSISTENT_FORMAT =
            "POST %s HTTP/1.0\r\n"
            + "Content-Length: %d\r\n"
            + "Connection: Keep-Alive\r\n"
            + "\r\n"
            + "%s\r\n";

    /**
     * Only init() sets this to true and only reset() sets it back to false; the guarded methods
     * throw CattleStateException while it is false.
     */
    private static boolean            sInit      = false;
    /**
     * While this is false, send() drops reports and both sync paths return a success result
     * without opening a connection.
     */
    private static Boolean            sReportingEnabled   = true;
    private static ReportManager      sInstance           = null;
    private static Object             sInstanceLock       = new Object();
    /**
     * Holds every keystore added; the SSL factory is rebuilt from the whole list on each addition.
     */
    private static List<KeyStore>     sTrustedKeystores   = new ArrayList<KeyStore>();
    /**
     * Starts as the platform default and is replaced by the keystore-based factory once the static
     * block below adds the bundled store.
     */
    private static SocketFactory      sSocketFactory      = SSLSocketFactory.getDefault();
    private static ReportingThread    sReportingThread    = null;
    private static Object             sReportingThreadLock = new Object();
    private static UUID               sClientUUID         = null;
    private static Object             sClientUUIDLock     = new Object();
    /**
     * Maps each key name to a value supplier; the values are computed and written into a report's
     * JSON just before it is stored or posted.
     */
    private static ConcurrentMap<String, Callable<Object>> sAutokeys = makeDefaultAutokeys();

    // Set by init()
    private static String             sWorkingDir         = null;
    private static String sThreadNamePrefix = "";
    public static boolean sDebugMode = false;

    /**
     * Defaults for reports that leave host, port or project unset; the SSL flag applies to every
     * send regardless of the report.
     */
    private static String          sDefaultHost = null;
    private static int             sDefaultPort  = 0;
    private static boolean         sDefaultUseSSL  = false;
    private static String          sDefaultProject  = null;

    static {
        // Load the bundled trust store used for SSL connections
        String errmsg = "Couldn't load keystore (bad jar?): ";
        // Runs when the class loads: if the resource is missing, or the store cannot be created,
        // CattleInitException is thrown and the class cannot be used.
        InputStream inputStream = ReportManager.class.getResourceAsStream(Const.KEYSTORE_PATH);
        if (inputStream == null) {
            throw new CattleInitException(errmsg + "Couldn't get resource!");
        }
        KeyStore ks = null;
        Exception exc = new Exception();
        try {
            ks = KeyStore.getInstance("JKS");
            ks.load(inputStream, "KEYSTORE_PASSWORD".toCharArray());
        } catch (KeyStoreException kse) {
            exc = kse;
        } catch (NoSuchAlgorithmException nsae) {
            exc = nsae;
        } catch (CertificateException ce) {
            exc = ce;
        } catch (IOException ioe) {
            exc = ioe;
        }
        if (ks == null) {
            throw new CattleInitException(errmsg + exc.getMessage());
        }

        // Adding the store rebuilds sSocketFactory so SSL sends trust it.
        addKeyStore(ks);
    }

    protected static Filesystem filesystem = null;
    static {
        // Default filesystem layer; the init overload that takes a Filesystem replaces it.
        filesystem = FilesystemImpl.getInstance();
        persistentSocket = null;
    }

    /**
     * Requires non-null host, project and working dir (the port is only checked at send time). It
     * stores them as defaults, points the filesystem at the working dir and marks the manager as
     * initialized. The debug flag is set before the checks, so it takes effect even when init then
     * throws.
     */
    public synchronized static void init(String host, int port, boolean useSSL, String project,
                                         String workingDir, boolean debug) {
        sDebugMode = debug;
        // Enforce state of parameters
        if (host == null) {
            throw new CattleStateException("host cannot be null");
        }
        if (project == null) {
            throw new CattleStateException("project cannot be null");
        }
        if (workingDir == null) {
            throw new CattleStateException("working dir cannot be null");
        }
        sDefaultHost = host;
        sDefaultPort = port;
        sDefaultUseSSL = useSSL;
        sDefaultProject = project;
        sWorkingDir = workingDir;
        // Otherwise a connection opened under the old host and port would keep being reused.
        closePersistentSocket();
        filesystem.setRoot(sWorkingDir);
        sInit = true;
        Logging.debug("init():");
        Logging.debug("\thost:\t\t%s", host);
        Logging.debug("\tport:\t\t%s", port);
        Logging.debug("\tSSL:\t\t%s", useSSL ? "yep" : "nope");
        Logging.debug("\tproject:\t%s", project);
        Logging.debug("\tworkingDir:\t%s", workingDir);
    }

    public synchronized static void init(String host, int port, boolean useSSL, String project,
                                         String workingDir, boolean debug, Filesystem filesystemImpl) {
        // Must be set before the delegated init, which calls setRoot on this filesystem.
        filesystem = filesystemImpl;
        init(host, port, useSSL, project, workingDir, debug);
    }

    /**
     * Clears the instance so the next getInstance() builds a new one and starts a new thread, and
     * waits in join() for the old thread to end. The init flag and defaults are kept; reset()
     * clears those as well.
     */
    public synchronized static void shutdown() {
        Logging.debug("shutdown() called.");
        if (sInstance != null) {
            sInstance = null;
        }
        if (sReportingThread != null) {
            sReportingThread.shutdown();
            try {
                sReportingThread.join();
            } catch (InterruptedException ie) {
                Logging.error("InterruptedException during sReportingThread.join()");
            }
            sReportingThread = null;
        }
        closePersistentSocket();
        Logging.debug("shutdown() complete.");
    }

    /**
     * The next queued send opens a new shared connection, to the host and port set then.
     */
    private static void closePersistentSocket() {
        if (persistentSocket != null) {
            try {
                persistentSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            persistentSocket = null;
        }
    }

    /**
     * Returns the manager to its state before init: thread stopped, defaults cleared, autokeys
     * rebuilt from scratch (dropping any added through getAutokeys) and the init flag cleared.
     */
    protected synchronized static void reset() {
        shutdown();
        sDefaultHost = null;
        sDefaultPort = 0;
        sDefaultUseSSL = false;
        sDefaultProject = null;
        sWorkingDir = null;
        sAutokeys = makeDefaultAutokeys();
        sInit = false;
    }

    /**
     * Locking the list keeps each addition in step with its factory rebuild; factory setup errors
     * are rethrown as unchecked RuntimeException.
     */
    private static void addKeyStore(KeyStore ks) {
        Logging.debug("addKeyStore() called.");
        synchronized(sTrustedKeystores) {
            sTrustedKeystores.add(ks);
            try {
                sSocketFactory = new SelfSignedSSLSocketFactory(sTrustedKeystores);
            } catch (KeyManagementException kme) {
                throw new RuntimeException(kme.getMessage(), kme.getCause());
            } catch (NoSuchAlgorithmException nsae) {
                throw new RuntimeException(nsae.getMessage(), nsae.getCause());
            }
        }
    }

    public static boolean isReportingEnabled() {
        synchronized (sReportingEnabled) {
            return sReportingEnabled;
        }
    }

    public static void setReportingEnabled(boolean enabled) {
        Logging.debug("setReportingEnabled(%s)", enabled);
        synchronized(sReportingEnabled) {
            sReportingEnabled = enabled;
        }
    }

    /**
     * Resolves the client ID once per process. It uses the cached value, else the one the
     * filesystem layer has stored, else a new random UUID, which is written back so later runs
     * read the same ID.
     */
    public static UUID getClientUUID() {
        if (!sInit) {
            throw new CattleStateException("getClientUUID called before init()!");
        }
        synchronized (sClientUUIDLock) {
            if (sClientUUID == null) {
                sClientUUID = filesystem.readClientUUID();
                if (sClientUUID == null) {
                    sClientUUID = UUID.randomUUID();
                    setClientUUID(sClientUUID);
                }
            }
            return sClientUUID;
        }
    }

    public static void setClientUUID(UUID newUUID) {
        // A null argument throws NullPointerException here, before the init check.
        Logging.debug("setClientUUID(%s)", newUUID.toString());
        if (!sInit) {
            throw new CattleStateException("setClientUUID called before init()!");
        }
        synchronized (sClientUUIDLock) {
            // The cached value is a new UUID with the same bits, so it equals the argument; it is
            // then persisted.
            sClientUUID = new UUID(newUUID.getMostSignificantBits(),
                                   newUUID.getLeastSignificantBits());
            filesystem.writeClientUUID(sClientUUID);
        }
    }

    /**
     * Builds the two default autokeys. "+client" gives the client UUID as a string, which throws
     * before init. "+clienttstamp" gives whole seconds, e.g. 1234567 ms becomes 1234.
     */
    private static ConcurrentMap<String, Callable<Object>> makeDefaultAutokeys() {
        ConcurrentMap<String, Callable<Object>> autokeys = new ConcurrentHashMap<String, Callable<Object>>();
        autokeys.put("+client", new Callable<Object>() {
            public Object call() throws Exception {
                return ReportManager.getClientUUID().toString();
            }
        });
        autokeys.put("+clienttstamp", new Callable<Object>() {
            public Object call() throws Exception {
                return System.currentTimeMillis() / 1000;
            }
        });

        return autokeys;
    }

    /**
     * Returns the live map, so callers can add or remove autokeys for all later reports.
     */
    public static Map<String, Callable<Object>> getAutokeys() {
        return sAutokeys;
    }

    /**
     * A running reporting thread is renamed at once; a thread started later gets the prefix in
     * getInstance().
     */
    public static void setThreadNamePrefix(String prefix) {
        Logging.warn("setThreadNamePrefix(%s)", prefix);
        synchronized (sThreadNamePrefix) {
            sThreadNamePrefix = prefix;
        }
        updateThreadName();
    }

    private static void updateThreadName() {
        synchronized (sReportingThreadLock) {
            if (sReportingThread != null) {
                sReportingThread.setName(sThreadNamePrefix + Const.REPORTING_THREAD_NAME);
            }
        }
    }

    public static void setThreadLoopDelay(long period) {
        Logging.warn("setThreadLoopDelay(%d)", period);
        synchronized (ReportingThread.sLoopDelay) {
            ReportingThread.sLoopDelay = period;
        }
    }

    public synchronized static void setDiskUsageLimit(long bytes) {
        Logging.debug("setDiskUsageLimit(): now %,d B", bytes);
        filesystem.setDiskUsageLimit(bytes);
    }

    protected static void setReportableBytesLimit(long bytes) {
        Logging.debug("setReportableBytesLimit: %,d B", bytes);
        ReportingThread.setReportableBytesLimit(bytes);
    }

    /**
     * Creating the instance and starting the thread both happen under sInstanceLock, so concurrent
     * first calls start only one thread.
     */
    public static ReportManager getInstance() {
        if (!sInit) {
            throw new CattleStateException();
        }
        synchronized(sInstanceLock) {
            if (sInstance == null) {
                sInstance = new ReportManager();

                synchronized (sReportingThreadLock) {
                    sReportingThread = new ReportingThread(sInstance);
                    updateThreadName();
                    sReportingThread.start();
                }
            }

            return sInstance;
        }
    }

    private ReportManager() {
        // Nothing
    }

    /**
     * In debug mode this writes "+debug": true, then calls each autokey and overwrites any key of
     * the same name in the payload. Number results are stored as they are; anything else is stored
     * as its string. A supplier that throws does not stop the send: the exception's toString() is
     * stored under that key instead.
     */
    private void addAutokeys(Report report) {
        JSONObject reportData = report.getJSONObject();
        if (sDebugMode) {
            reportData.put("+debug", true);
        }
        for (String key : sAutokeys.keySet()) {
            Object callableResult = null;
            try {
                callableResult = sAutokeys.get(key).call();
            } catch (Exception e) {
                callableResult = e;
            }
            if (callableResult instanceof Number) {
                reportData.put(key, callableResult);
            } else {
                reportData.put(key, callableResult.toString());
            }
        }
    }

    /**
     * Stores the report through the filesystem layer instead of posting it; nothing is stored
     * while reporting is disabled.
     */
    public void send(Report report) {
        Logging.debug("send(): %s", report);
        if (!sReportingEnabled) {
            return;
        }
        // A report object sent a second time gets a new UUID and creation time, so the stored copy
        // is a separate report and not a duplicate of the first.
        if (report.mPreviouslyAsyncSent) {
            UUID oldUUID = report.mUUID;
            report.mUUID = UUID.randomUUID();
            report.createdAt = System.currentTimeMillis();
            String msg = String.format("send(): Report %s is now %s",
                                       oldUUID.toString().substring(0, 6),
                                       report.mUUID.toString().subSequence(0, 6));
            Logging.debug(msg);
        } else {
            report.mPreviouslyAsyncSent = true;
        }
        // Autokeys are computed at queue time, so "+clienttstamp" records when send() ran, not
        // when the report is delivered.
        addAutokeys(report);
        filesystem.writeReport(report);
    }

    /**
     * Posts at once on a new connection and returns the outcome; with reporting disabled it
     * returns success without sending.
     */
    public ReportResult sendSync(Report report) {
        if (!sReportingEnabled) {
            ReportResult fakeResult = new ReportResult();
            fakeResult.success = true;
            return fakeResult;
        }
        addAutokeys(report);
        return sendInternal(report);
    }

    /**
     * Fills an unset host, port or project from the init defaults, then validates all four
     * destination fields, throwing CattleStateException on the first invalid one. It then posts
     * and parses the reply. Network and I/O failures are returned in result.exception instead of
     * being thrown.
     */
    protected ReportResult sendInternal(Report report) {
        if (!sReportingEnabled) {
            ReportResult fakeResult = new ReportResult();
            fakeResult.success = true;
            return fakeResult;
        }
        // Use defaults for anything that's not already set
        if (report.mHost == null) {
            report.mHost = sDefaultHost;
        }
        if (report.mPort == -1) {
            report.mPort = sDefaultPort;
        }
        if (report.mProject == null) {
            report.mProject = sDefaultProject;
        }
        Logging.debug("sendSync(): %s", report);

        // Enforce state of report
        if (!Validate.validateHost(report.mHost)) {
            throw new CattleStateException("Invalid host: " + report.mHost);
        }
        if (!Validate.validatePort(report.mPort)) {
            throw new CattleStateException("Invalid port: " + String.valueOf(report.mPort));
        }
        if (!Validate.validateProject(report.mProject)) {
            throw new CattleStateException("Invalid project: " + report.mProject);
        }
        if (!Validate.validateDataset(report.mDataset)) {
            throw new CattleStateException("Invalid dataset: " + report.mDataset);
        }

        // Attempt to push data to the report's host

        ReportResult result = new ReportResult();
        Socket socket = null;
        Writer writer = null;
        BufferedReader reader = null;
        try {
            // Whether SSL is used comes from the init flag, even when the report names its own
            // host.
            if (sDefaultUseSSL) {
                socket = sSocketFactory.createSocket(report.mHost, report.mPort);
            } else {
                socket = new Socket(report.mHost, report.mPort);
            }
            writer = new PrintWriter(socket.getOutputStream(), false);
            reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));

            String resource = String.format("/%s/%s", report.mProject, report.mDataset);
            String body = report.getBody();
            // HTTP 1.0 with no persistent connections
            String post = String.format(POST_FORMAT, resource, body.getBytes().length, body);
            writer.write(post);
            writer.flush();

            // Only the status line is read first. A null means the server closed without replying,
            // and the error text points to an SSL mismatch as the likely cause.
            String reply = reader.readLine();
            if (reply == null) {
                if (sDefaultUseSSL) {
                    throw new IOException("no response read - maybe you need to turn off SSL?");
                } else {
                    throw new IOException("no response read - maybe you need to turn on SSL?");
                }
            }
            Logging.debug("sendSync(): Received reply: %s", reply);
            // e.g. "HTTP/1.1 200 OK"
            result.HTTPStatus = Integer.parseInt(reply.split("\\s")[1]);
            // Any other status leaves success false with no exception, and the headers and body
            // are not read.
            if (result.HTTPStatus == 200) {
                // Skips the headers up to the blank line that ends them.
                while (!(reply = reader.readLine()).equals("")) {
                    // Wait for the blank line
                }
                reply = reader.readLine(); // Body should be Content-Length
                                           // bytes long. Just read a line.
                try {
                    // Body text that is not valid JSON parses to null and counts as failure. Valid
                    // JSON that is not an object, e.g. [1,2], fails the cast instead; that is
                    // caught below and also leaves success false.
                    result.response = reply == null ? null : (JSONObject) JSONValue.parse(reply);
                    // A 200 response still counts as failure when its body holds no JSON object
                    // or its JSON object has an "error" key.
                    result.success = result.response != null && !result.response.containsKey("error");
                } catch (ClassCastException cce) {
                    result.exception = cce;
                    result.success = false;
                }
            }
        } catch (UnknownHostException uhe) {
            result.exception = uhe;
        } catch (IOException ioe) {
            result.exception = ioe;
        } finally {
            try {
                if (writer != null) {
                    writer.close();
                }
                if (reader != null) {
                    reader.close();
                }
                if (socket != null) {
                    socket.close();
                }
            } catch (IOException ioe) {
                // Not much we can do
            }

            // Runs in finally, so both failed and successful attempts are counted.
            report.last_attempt = System.currentTimeMillis();
            report.attempts++;
        }

        Logging.debug("sendSync(): Returning result: %s", result);
        return result;
    }

    /**
     * One connection shared by every persistent send. It is opened on first use from the init
     * defaults and dropped on init, shutdown, an empty reply or any I/O error.
     */
    static TimedSocket persistentSocket =  null;
    /**
     * Uses the same defaults, checks and reply parsing as sendInternal, but writes to the shared
     * keep-alive socket. That socket always goes to the default host and port, even when the
     * report names another host; the report's project and dataset still form the path.
     */
    protected ReportResult sendPersistentInternal(Report report) {
        if (!sReportingEnabled) {
            ReportResult fakeResult = new ReportResult();
            fakeResult.success = true;
            return fakeResult;
        }
        // Use defaults for anything that's not already set
        if (report.mHost == null) {
            report.mHost = sDefaultHost;
        }
        if (report.mPort == -1) {
            report.mPort = sDefaultPort;
        }
        if (report.mProject == null) {
            report.mProject = sDefaultProject;
        }
        Logging.debug("sendSync(): %s", report);

        // Enforce state of report
        if (!Validate.validateHost(report.mHost)) {
            throw new CattleStateException("Invalid host: " + report.mHost);
        }
        if (!Validate.validatePort(report.mPort)) {
            throw new CattleStateException("Invalid port: " + String.valueOf(report.mPort));
        }
        if (!Validate.validateProject(report.mProject)) {
            throw new CattleStateException("Invalid project: " + report.mProject);
        }
        if (!Validate.validateDataset(report.mDataset)) {
            throw new CattleStateException("Invalid dataset: " + report.mDataset);
        }

        // Attempt to push data over the shared keep-alive connection

        ReportResult result = new ReportResult();
        Socket socket = null;
        Writer writer = null;
        BufferedReader reader = null;
        try {
            if (persistentSocket == null) {
                // When SSL is off the factory argument is null, giving a plain connection.
                persistentSocket = new TimedSocket(sDefaultHost, sDefaultPort, 5000, sDefaultUseSSL ? sSocketFactory : null);
            }
            socket = persistentSocket;
            // This writer and reader are not closed here, because closing a socket's streams would
            // close the shared socket.
            writer = new PrintWriter(socket.getOutputStream(), false);
            reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));

            String resource = String.format("/%s/%s", report.mProject, report.mDataset);
            String body = report.getBody();

            String post = String.format(POST_PERSISTENT_FORMAT, resource, body.getBytes().length, body);
            writer.write(post);
            writer.flush();

            String reply = reader.readLine();
            if (reply == null) {
                // Closes and drops the shared connection so the next call opens a new one.
                closePersistentSocket();
                if (sDefaultUseSSL) {
                    throw new IOException("no response read - maybe you need to turn off SSL?");
                } else {
                    throw new IOException("no response read - maybe you need to turn on SSL?");
                }
            }

            Logging.debug("sendSync(): Received reply: %s", reply);
            //e.g. "HTTP/1.1 200 OK"
            result.HTTPStatus = Integer.parseInt(reply.split("\\s")[1]);
            if (result.HTTPStatus == 200) {
                while(!(reply = reader.readLine()).equals("")) {
                    // Wait for the blank line
                }

                reply = reader.readLine(); // Body should be Content-Length
                // bytes long. Just read a line.
                try {
                    result.response = reply == null ? null : (JSONObject) JSONValue.parse(reply);
                    result.success = result.response != null && !result.response.containsKey("error");
                } catch (ClassCastException cce) {
                    result.exception = cce;
                    result.success = false;
                }
            }
        } catch (UnknownHostException uhe) {
            result.exception = uhe;
        } catch (IOException ioe) {
            result.exception = ioe;
            // A broken connection is not reused.
            closePersistentSocket();
        } finally {
            // Otherwise the connection is kept open for reuse
            report.last_attempt = System.currentTimeMillis();
            report.attempts++;
        }

        Logging.debug("sendSync(): Returning result: %s", result);
        return result;
    }

    public static void setDebugMode(boolean debug) {
        sDebugMode = debug;
    }

    public static void setLogger(Logger logger) {
        Logging.setLogger(logger);
    }

    /**
     * Adapts a java.util.logging logger, mapping error, warn and debug to severe, warning and
     * info. Each message is dropped unless debug mode is on at the moment it is logged. Lines read
     * label:tag:level message; e.g. label app, tag Net, format "retry %d" and argument 2 give
     * "app:Net:warn retry 2".
     */
    public static void setLogger(final java.util.logging.Logger logger, final String label) {
        Logging.setLogger(new Logger() {

            @Override
            public void error(String tag, String message, Object... args) {
                if (sDebugMode) {
                    logger.severe(stdLog(tag, "error", message, args));
                }
            }

            @Override
            public void warn(String tag, String message, Object... args) {
                if (sDebugMode) {
                    logger.warning(stdLog(tag, "warn", message, args));
                }
            }

            @Override
            public void debug(String tag, String message, Object... args) {
                if (sDebugMode) {
                    logger.info(stdLog(tag, "debug", message, args));
                }
            }

            private String stdLog(String tag, String level, String message, Object... args) {
                StringBuilder sb = new StringBuilder();
                sb.append(label);
                sb.append(":");
                sb.append(tag);
                sb.append(":");
                sb.append(level);
                sb.append(" ");
                sb.append(String.format(message, args));

                return sb.toString();
            }

        });

        // INFO is the lowest level the adapter uses, so this lets debug messages pass the logger's
        // own level check.
        logger.setLevel(Level.INFO);
    }

}
