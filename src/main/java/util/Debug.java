/*
 * Static facade for tracing and design-by-contract checks. Class initialisation tries to
 * instantiate util.DebugImpl by name and otherwise falls back to a plain Debug. The plain Debug's
 * instance methods do nothing and return empty or default values. Every static method forwards to
 * that one instance, so callers use the static wrappers while an implementation overrides the
 * underscore-prefixed methods.
 */
package util;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Vector;

public class Debug {

    /**
     * Compile-time constants taken from DebugFlag; a block guarded by if (_DEBUG) is dropped by
     * the compiler when the flag is false.
     */
    public static final boolean _DEBUG = DebugFlag._DEBUG;
    public static final boolean _REQUIRE = _DEBUG;
    public static final boolean _ENSURE = _DEBUG;
    public static final boolean _INVARIANT = _DEBUG;

    /**
     * Captured before the static block below runs, so these keep the original console streams even
     * if DebugImpl later replaces System.out and System.err.
     */
    public static final PrintStream systemOut = System.out;
    public static final PrintStream systemErr = System.err;

    private static Debug _debugImpl;
    static {
        try {
            // Any exception, such as ClassNotFoundException when DebugImpl is absent, leaves the
            // do-nothing base in place.
            _debugImpl = (Debug) Class.forName("util.DebugImpl").newInstance();
        }
        catch (Exception e) {
            _debugImpl = new Debug();
        }
    }

    /**
     * The base versions report nothing: no keys, no host, port -1, every key disabled, and
     * waitForInput returns 0 without reading.
     */
    public void _setEnabled(boolean enabled) {}

    public void _setTraceKey(String key, String value) {}

    public void _removeTraceKey(String key) {}

    public Vector _getKeys() {
        return new Vector();
    }

    public Enumeration _enumerateKeysWithDesc() {
        return new Vector().elements();
    }

    public String _getHost() {
        return null;
    }

    public int _getPort() {
        return -1;
    }

    public void _setHost(String hostName) {}

    public void _setPort(int port) {}

    public void _TRACE(Object msg, Object obj) {}

    public void _TRACE(Object msg) {}

    public void _TRACE(String key, Object obj) {}

    public void _DUMP(Throwable e) {}

    public void _DUMP(String key, Throwable e) {}

    public boolean _traceEnabled(String key) {
        return false;
    }

    public void _require(String desc, boolean assertion) {}

    public void _require(boolean assertion) {}

    public void _ensure(String desc, boolean assertion) {}

    public void _ensure(boolean assertion) {}

    public void _invariant(String desc, boolean assertion) {}

    public void _setPrintWriter(PrintWriter pw) {}

    public int _waitForInput(String terminators) {
        return 0;
    }

    // Implementation stub method wrappers.

    public static void setEnabled(boolean enabled) {
        _debugImpl._setEnabled(enabled);
    }

    public static void setTraceKey(String key, String value) {
        _debugImpl._setTraceKey(key, value);
    }

    public static void removeTraceKey(String key) {
        _debugImpl._removeTraceKey(key);
    }

    public static Vector getKeys() {
        return _debugImpl._getKeys();
    }

    public static Enumeration enumerateKeysWithDesc() {
        return _debugImpl._enumerateKeysWithDesc();
    }

    public static String getHost() {
        return _debugImpl._getHost();
    }

    public static int getPort() {
        return _debugImpl._getPort();
    }

    public static void setHost(String hostName) {
        _debugImpl._setHost(hostName);
    }

    public static void setPort(int port) {
        _debugImpl._setPort(port);
    }

    public static void TRACE(Object msg, Object obj) {
        _debugImpl._TRACE(msg, obj);
    }

    public static void TRACE(Object obj) {
        _debugImpl._TRACE(obj);
    }

    public static void TRACE(String key, Object obj) {
        _debugImpl._TRACE(key, obj);
    }

    public static void DUMP(Throwable e) {
        _debugImpl._DUMP(e);
    }

    public static void DUMP(String key, Throwable e) {
        _debugImpl._DUMP(key, e);
    }

    /**
     * Goes through the loaded implementation, so with the base class every key reads as disabled.
     */
    public static boolean traceEnabled(String key) {
        return _debugImpl._traceEnabled(key);
    }

    public static void require(String desc, boolean assertion) {
        _debugImpl._require(desc, assertion);
    }

    public static void require(boolean assertion) {
        // Without a description the check is reported as "None".
        _debugImpl._require("None", assertion);
    }

    public static void ensure(String desc, boolean assertion) {
        _debugImpl._ensure(desc, assertion);
    }

    public static void ensure(boolean assertion) {
        _debugImpl._ensure("None", assertion);
    }

    public static void invariant(String desc, boolean assertion) {
        _debugImpl._invariant(desc, assertion);
    }

    public static void setPrintWriter(PrintWriter pw) {
        _debugImpl._setPrintWriter(pw);
    }

    public static int waitForInput(String terminators) {
        return _debugImpl._waitForInput(terminators);
    }

}
