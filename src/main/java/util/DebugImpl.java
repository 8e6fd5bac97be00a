/*
 * Sets up tracing and assertion checks on top of Debug, with every trace switch held under a
 * dotted name with the prefix "trace.key." in one static Properties table. The static initializer
 * loads the settings from a classpath resource and opens an output: a socket, a file, both, or
 * else standard error. When an output opens, it also routes System.out and System.err through
 * tees, then writes a start banner. Trace calls go through print, which asks Debug.traceEnabled
 * and writes each line of the message with the thread name in front. _traceEnabled resolves a key
 * by walking up its dotted parents, and since all state is static, every instance shares the same
 * keys, writer and switch.
 */
package util;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Calendar;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

public class DebugImpl extends Debug {

    private static String DEFAULT_KEY = "default";
    private static String KEY_PREFIX = "trace.key.";

    /**
     * Global switch that _traceEnabled checks first; while it is false every key reports disabled.
     */
    private static boolean _traceEnabled = false;
    private static PrintWriter _out = null;
    /**
     * When the system properties can be read they serve as defaults, so a -D setting such as
     * trace.host also takes effect.
     */
    private static Properties properties;
    private static String _host = null;
    private static int _port = -1;

    static {
        String propertiesFile = "debug.properties";
        try {
            propertiesFile = System.getProperty("debug.properties", propertiesFile);
            properties = new Properties(System.getProperties());
        }
        catch (SecurityException e) {
            properties = new Properties();
        }

        try {
            // A missing resource gives a null stream, so load throws and the empty catch keeps
            // only the defaults.
            properties.load(ClassLoader.getSystemResourceAsStream(propertiesFile));
        }
        catch (Exception e) {}

        // Drop entries starting with an underscore
        Enumeration propertyNames = properties.propertyNames();
        // Keys such as _trace.key.net.desc hold descriptions, which _enumerateKeysWithDesc reloads
        // from the file itself.
        while (propertyNames.hasMoreElements()) {
            String key = (String) propertyNames.nextElement();
            if (key.startsWith("_")) {
                properties.remove(key);
            }
        }

        // The default key is forced on unless the settings give it a value.
        if (properties.getProperty(KEY_PREFIX + DEFAULT_KEY) == null) {
            properties.put(KEY_PREFIX + DEFAULT_KEY, "on");
        }

        // always enable error logging
        properties.put(KEY_PREFIX + "log", "on");

        // Setup all the trace files and/or streams
        OutputStream outputStream = null;

        // First check if we are to trace to a socket host
        _host = properties.getProperty("trace.host");
        if (_host != null) {
            try {
                // Default to port 9999
                _port = Integer.parseInt(properties.getProperty("trace.port", "9999"));
                // A bad port or a refused connection both land in the catch, leaving outputStream
                // null so the file becomes the only destination.
                Socket socket = new Socket(InetAddress.getByName(_host), _port);
                outputStream = socket.getOutputStream();
            }
            catch (Exception e) {
                // Report the failure and carry on without the socket
                Debug.systemErr.println("Failed to connect to trace host: " + _host + "(" + _port + ")");
            }
        }

        try {
            String traceFile = Parameter.get("trace.fileName", "granite.trace");
            if (traceFile != null) {
                try {
                    FileOutputStream fileOutStream = null;
                    // Append mode keeps earlier traces in the file; if a socket is also open, a
                    // TeeOutputStream sends every byte to both.
                    fileOutStream = new FileOutputStream(traceFile, true);
                    outputStream = (outputStream == null)
                        ? fileOutStream
                        : new TeeOutputStream(outputStream, fileOutStream);
                }
                catch (Exception e) {
                    // If we fail to open trace file then log it to the system error stream
                    Debug.systemErr.println("Failed to open trace file: " + traceFile);
                }
            }

        }
        catch (NoClassDefFoundError e) {
            // ignore a missing Parameter class
        }

        // Nothing opened, so trace goes to the console error stream alone and the System streams
        // are left untouched.
        if (outputStream == null) {
            outputStream = Debug.systemErr;
        }
        else {
            try {
                // From here console output from anywhere in the program is also copied to the
                // trace destination, with autoflush on.
                System.setErr(new PrintStream(new TeeOutputStream(outputStream, Debug.systemErr), true));
                System.setOut(new PrintStream(new TeeOutputStream(outputStream, Debug.systemOut), true));
            }
            catch (SecurityException e) {}
            // With trace.console left at true, the trace writer also echoes to the console; with a
            // connected host and an open file, each trace line then reaches socket, file and
            // console.
            boolean bTeeConsole = Boolean.valueOf(properties.getProperty("trace.console", "true"))
                .booleanValue();
            if (bTeeConsole) {
                outputStream = new TeeOutputStream(outputStream, Debug.systemErr);
            }
        }

        // Autoflush makes each println reach the socket or file at once.
        _out = new PrintWriter(outputStream, true);

        _out.println("--------------------------------------------------------");
        _out.println("Granite Tracing Started: " + Calendar.getInstance().getTime());
        _out.println("--------------------------------------------------------");

        // trace.disable=true only clears the global switch; the keys stay loaded and _setEnabled
        // can turn it back on.
        _traceEnabled = !new Boolean(properties.getProperty("trace.disable", "false"))
            .booleanValue();

    } // static

    public void _setEnabled(boolean enabled) {

        _traceEnabled = enabled;
    }

    /**
     * For example, _setTraceKey("net.io", "off") stores trace.key.net.io=off.
     */
    public void _setTraceKey(String key, String value) {
        properties.put(KEY_PREFIX + key, value);
    }

    public void _removeTraceKey(String key) {
        // "deferred" counts as unset in _traceEnabled, so the lookup moves on to the parent key
        // instead of reading a same-named system default.
        properties.put(KEY_PREFIX + key, "deferred");
    }

    /**
     * Returns "name = value" strings sorted by full property name, including names that come from
     * the defaults.
     */
    public Vector _getKeys() {
        Vector keys = new Vector();
        LinkedList list = new LinkedList();
        Enumeration e = properties.propertyNames();
        // we do this so we can get sorted output out
        while (e.hasMoreElements()) {
            String thisKey = (String) e.nextElement();
            if (thisKey.startsWith(KEY_PREFIX)) {
                list.add(thisKey);
            }
        }
        java.util.Collections.sort(list);
        for (String thisKey : (LinkedList<String>) list) {
            String value = properties.getProperty(thisKey);
            keys.addElement(thisKey + " = " + value);
        }
        return keys;
    }

    /**
     * Returns a flat run of triples (short key, value, description); the description is null when
     * the file has none, and the order is not sorted.
     */
    public Enumeration _enumerateKeysWithDesc() {
        Vector keys = new Vector();

        Properties propertiesDesc = new Properties();
        String defaultPropertiesFile = "debug.properties";
        // We just discard the result if this fails, dont worry
        try {
            propertiesDesc
                .load(ClassLoader.getSystemResourceAsStream(System.getProperty("debug.properties", defaultPropertiesFile)));
        }
        catch (Exception e) {}

        Enumeration en = properties.propertyNames();
        while (en.hasMoreElements()) {
            String key = (String) en.nextElement();
            if (key.startsWith(KEY_PREFIX)) {
                keys.add(key.substring(KEY_PREFIX.length()));
                keys.add(properties.getProperty(key));
                keys.add(propertiesDesc.getProperty("_" + key + ".desc"));
            }
        }
        return keys.elements();
    }

    public String _getHost() {
        return _host;
    }

    public int _getPort() {
        return _port;
    }

    public void _setHost(String hostName) {
        _host = hostName;
    }

    public void _setPort(int port) {
        _port = port;
    }

    public void _TRACE(Object msg, Object obj) {
        // Each line of obj is printed as "thread: msg: line".
        print(DEFAULT_KEY, Thread.currentThread().getName() + ": " + msg.toString(), obj);
    }

    public void _TRACE(Object obj) {
        print(DEFAULT_KEY, Thread.currentThread().getName(), obj);
    }

    public void _TRACE(String key, Object obj) {
        // The key both selects the switch and appears in the line prefix.
        print(key, Thread.currentThread().getName() + ": " + key, obj);
    }

    private void print(String key, String prefix, Object obj) {
        if (Debug.traceEnabled(key)) {
            if (obj != null) {
                // Splitting on CR and LF gives every line its own prefix, and empty tokens are
                // skipped, so "a\r\n\nb" from thread main under the default key prints "main: a"
                // and "main: b".
                StringTokenizer tok = new StringTokenizer(obj.toString(), "\n\r");
                while (tok.hasMoreTokens()) {
                    _out.println(prefix + ": " + tok.nextToken());
                }
            }
            else {
                _out.println(prefix + ": " + null);
            }
        }
    }

    public void _DUMP(Throwable e) {
        if (Debug.traceEnabled(DEFAULT_KEY)) {
            Debug.TRACE(DEFAULT_KEY, e.toString());
            // The stack trace goes straight to _out, after the line written by TRACE.
            e.printStackTrace(_out);
        }
    }

    public void _DUMP(String key, Throwable e) {
        if (Debug.traceEnabled(key)) {
            Debug.TRACE(key, e.toString());
            e.printStackTrace(_out);
        }
    }

    public boolean _traceEnabled(String key) {
        // For key "net.io" the loop reads trace.key.net.io, then trace.key.net, then stops,
        // because "trace.key" is shorter than the prefix; so trace.key.default is never consulted,
        // and any value other than "on" means off.
        String thisKey = KEY_PREFIX + key;
        String keyEnabled = null;
        try {
            if (_traceEnabled) {
                // walk up the dotted key until an explicit setting is found
                do {
                    keyEnabled = properties.getProperty(thisKey);
                    if (keyEnabled != null && !keyEnabled.equals("deferred")) {
                        return (keyEnabled.equals("on")) ? true : false;
                    }
                    thisKey = thisKey.substring(0, thisKey.lastIndexOf('.'));
                } while (thisKey.length() > KEY_PREFIX.length());
            }
        }
        catch (Exception e) {
            return false;
        }
        return false;
    }

    /**
     * The Error is dumped under "log", which the initializer forces on, and is then thrown; catch
     * blocks for Exception do not stop it.
     */
    public void _require(String desc, boolean assertion) {

        if (!assertion) {
            Error e = new Error("Precondition Error: " + desc);
            Debug.DUMP("log", e);
            throw e;
        }
    }

    public void _require(boolean assertion) {

        Debug.require("None", assertion);
    }

    public void _ensure(String desc, boolean assertion) {

        if (!assertion) {
            Error e = new Error("Postcondition Error: " + desc);
            Debug.DUMP("log", e);
            throw e;
        }
    }

    public void _ensure(boolean assertion) {

        Debug.ensure("None", assertion);
    }

    public void _invariant(String desc, boolean assertion) {

        if (!assertion) {
            Error e = new Error("Invariant Error: " + desc);
            Debug.DUMP("log", e);
            throw e;
        }
    }

    /**
     * All later trace output goes to pw; the previous writer is not closed.
     */
    public void _setPrintWriter(PrintWriter pw) {

        _out = pw;
    }

    /**
     * Reads stdin until a character found in terminators or end of input and returns that
     * character or -1; for terminators "\nq", typing "xq" returns 'q'.
     */
    public int _waitForInput(String terminators) {

        int ch = -1;

        try {
            while ((ch = System.in.read()) != -1) {
                if (terminators.indexOf(ch) != -1) {
                    break;
                }
            }
        }
        catch (NullPointerException e) {}
        catch (Exception e) {}
        finally {
            // Clear the input buffer
            try {
                // Drops whatever is still buffered, so leftover input does not satisfy the next
                // call.
                System.in.skip(System.in.available());
            }
            catch (Exception e1) {}
        }

        return ch;
    }

    /**
     * Class initialization runs before main, so with a trace destination open both lines are also
     * copied there.
     */
    public static void main(String args[]) {
        System.out.println("System.out");
        System.err.println("System.err");
    }

}
