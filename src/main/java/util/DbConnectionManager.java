/*
 * Hands out JDBC connections from per-credential pools behind a lazily created singleton.
 * getConnection keys a pool by url, user and password, then reuses an idle connection or opens a
 * new one with timeout retries. freeConnection returns a connection to the pool for the same key.
 * Every public method is synchronized on the single instance, which also serializes all access to
 * the unsynchronized inner pools.
 */
package util;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Vector;

public class DbConnectionManager {

    private static DbConnectionManager _connectionManager;
    private Hashtable _pools = new Hashtable();
    private int _timeoutRetries = 0;

    static {
        SingletonRegistry.register(DbConnectionManager.class);
        _connectionManager = null;
    }

    public static synchronized DbConnectionManager getInstance() {
        if (_connectionManager == null) {
            _connectionManager = new DbConnectionManager();
        }

        return _connectionManager;
    }

    public synchronized Connection getConnection(
        String url, 
        String user, 
        String password) throws SQLException {
        // The key joins all three values, so the same url with another user or password gets its
        // own pool.
        String key = new StringBuffer()
            .append(url).append("\\").append(user).append("\\")
            .append(password).toString();

        ConnectionPool pool = (ConnectionPool) _pools.get(key);
        if (pool == null) {
            pool = new ConnectionPool();
            _pools.put(key, pool);
        }

        return pool.getConnection(url, user, password);
    }

    public synchronized void freeConnection(
        Connection con, 
        String url, 
        String user, 
        String password) {
        String key = new StringBuffer()
            .append(url).append("\\").append(user).append("\\")
            .append(password).toString();

        ConnectionPool pool = (ConnectionPool) _pools.get(key);
        // The pool for this key exists only after getConnection has been called with the same url,
        // user and password.
        pool.putConnection(con);
    }

    public synchronized int getConnectionTimeout() {
        // Delegates to DriverManager's login timeout, which applies to the whole JVM, not just
        // this manager.
        return DriverManager.getLoginTimeout();
    }

    public synchronized void setConnectionTimeout(int seconds) {
        DriverManager.setLoginTimeout(seconds);
    }

    public synchronized int getConnectionRetries() {
        return _timeoutRetries;
    }

    public synchronized void setConnectionRetries(int retries) {
        _timeoutRetries = retries;
    }

    private DbConnectionManager() {
        super();
    }

    private class ConnectionPool {

        private Vector pool = new Vector();

        public Connection getConnection(
            String url, 
            String user, 
            String password) throws SQLException {
            // Idle connections are taken from the front and returned at the back. A closed one is
            // dropped and the call repeats, so it ends with another idle connection or a new one.
            if (pool.size() > 0) {
                Connection cur = (Connection) pool.elementAt(0);
                pool.removeElementAt(0);
                if (cur.isClosed()) {
                    cur = getConnection(url, user, password);
                }
                return cur;
            }
            else {
                Connection connection = null;
                try {
                    connection = DriverManager.getConnection(url, user, password);
                }
                catch (SQLException retryex) { // first attempt failed, so retry

                    // bail unless retries are enabled and this was a timeout
                    if (!(_timeoutRetries >= 0 
                        && retryex.getMessage().toLowerCase().indexOf("timeout") >= 0)) {
                        throw retryex;
                    }

                    // Only failures whose message contains "timeout", in any case, reach here.
                    // Each is retried up to _timeoutRetries more times: with 2 there are at most
                    // three tries, with 0 just one. If all fail, the first exception is rethrown.
                    boolean shouldRetry = true;
                    for (int nIdx = 0; nIdx < _timeoutRetries && shouldRetry; nIdx++) {
                        try {
                            connection = DriverManager.getConnection(url, user, password);
                            shouldRetry = false;
                        }
                        catch (SQLException subex) {
                            // keep going...
                        }
                    }
                    // still waiting?
                    if (shouldRetry) {
                        throw retryex;
                    }

                }

                return connection;
            }
        }

        public void putConnection(Connection con) {
            if (!(con instanceof Connection)) {
                throw new IllegalArgumentException();
            }
            pool.addElement(con);
        }
    }

}
