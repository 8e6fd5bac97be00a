/*
 * Exposes the shared util.DbConnectionManager singleton as an operation element whose behaviour is
 * chosen once, at construction. The first constructor parameter names a nested command class,
 * which is loaded by reflection, and every later eval is forwarded to that command. The commands
 * get or free pooled JDBC connections, or read or change the connection timeout and retry count.
 * All instances share the same singleton, so a Set command affects every connection obtained
 * afterwards. A class initializer seeds the timeout and retries from configuration.
 */
package services.alertBasedServices;

import core.Element;
import core.IntegerElem;
import core.ListElem;
import core.NoSuchElementException;
import core.NullElem;
import core.ObjectElem;
import core.ObjectStoreException;
import core.OperationElem;

import java.sql.Connection;
import java.sql.SQLException;

import util.Parameter;

public class DbConnectionManager extends OperationElem
{
  /**
   * Static, so every instance and every command class works on the same connection manager.
   */
  private static util.DbConnectionManager  _dbConnectionManager   =
    util.DbConnectionManager.getInstance();
  private DbConnectionManagerCommand _dbConnMgmtCommand;

  /**
   * Runs once on class load; the defaults "3" and "1" apply when the parameters are not
   * configured, and a non-numeric value makes Integer.parseInt throw.
   */
  static
  {
    _dbConnectionManager.setConnectionTimeout(Integer.parseInt(
      Parameter.get("databaseWriter.connectionTimeout", "3")));
    _dbConnectionManager.setConnectionRetries(Integer.parseInt(
      Parameter.get("databaseWriter.connectionRetries", "1")));
  }

  public Element eval(Element context, ListElem parameters)
    throws ObjectStoreException
  {
    // The command was fixed at construction; call parameters pass through to it unchanged.
    return _dbConnMgmtCommand.eval(context, parameters);
  }

  public DbConnectionManager(ListElem parameters)
  {
    String commandType = (parameters.getChild(0)).stringValue();
    Class commandTypeClass;
    try
    {
      // The name must match a nested class exactly, for example "GetConnection" loads
      // "services.alertBasedServices.DbConnectionManager$GetConnection"; an unknown name or a
      // class that is not a command fails construction with ObjectStoreException.
      commandTypeClass = Class.forName(
          "services.alertBasedServices.DbConnectionManager$" + commandType);
      _dbConnMgmtCommand = (DbConnectionManagerCommand)(
        commandTypeClass.newInstance());
    }
    catch ( Exception e )
      { throw new ObjectStoreException("DbConnectionManager.init()", e); }
  }

  /**
   * Common shape shared by the nested command classes so the constructor can hold any of them.
   */
  private interface DbConnectionManagerCommand
  {
    public Element eval(Element context, ListElem parameters)
      throws ObjectStoreException;
  }

  private static class GetConnection implements DbConnectionManagerCommand
  {
    public Element eval(Element context, ListElem parameters)
      throws ObjectStoreException
    {
      // Expects URL, user ID and password at positions 0, 1 and 2; each missing position is
      // rethrown with a message naming the missing value.
      String dbUrl;
      try
      { dbUrl = ( parameters.getChild(0) ).stringValue(); }
      catch (NoSuchElementException e)
      { throw new NoSuchElementException("Unable to determine the database URL."); }

      String dbId;
      try
      { dbId = ( parameters.getChild(1) ).stringValue(); }
      catch (NoSuchElementException e)
      { throw new NoSuchElementException("Unable to determine the database ID."); }

      String dbPass;
      try
      { dbPass = ( parameters.getChild(2) ).stringValue(); }
      catch (NoSuchElementException e)
      { throw new NoSuchElementException("Unable to determine the database password."); }

      try
      {
        // Establish connection
        Connection connection =
          _dbConnectionManager.getConnection(dbUrl, dbId, dbPass);
        // The JDBC connection is wrapped so it can travel through the object model and later be
        // returned through FreeConnection.
        return new ObjectElem(connection);
      }
      catch (SQLException e)
      { throw new ObjectStoreException(e.getMessage()); }
    }

    GetConnection() {}
  }

  private static class FreeConnection implements DbConnectionManagerCommand
  {
    public Element eval(Element context, ListElem parameters)
      throws ObjectStoreException
    {
      // Expects the connection object at position 0 followed by the same URL, ID and password used
      // to obtain it, presumably so the pool can match it.
      Connection connection;
      try
      { connection = (Connection)( parameters.getChild(0) ).objectValue(); }
      catch (NoSuchElementException e)
      { throw new NoSuchElementException("Unable to get the database connection."); }

      String dbUrl;
      try
      { dbUrl = ( parameters.getChild(1) ).stringValue(); }
      catch (NoSuchElementException e)
      { throw new NoSuchElementException("Unable to determine the database URL."); }

      String dbId;
      try
      { dbId = ( parameters.getChild(2) ).stringValue(); }
      catch (NoSuchElementException e)
      { throw new NoSuchElementException("Unable to determine the database ID."); }

      String dbPass;
      try
      { dbPass = ( parameters.getChild(3) ).stringValue(); }
      catch (NoSuchElementException e)
      { throw new NoSuchElementException("Unable to determine the database password."); }

      _dbConnectionManager.freeConnection(connection, dbUrl, dbId, dbPass);

      return NullElem.getInstance();
    }

    FreeConnection() {}
  }

  private static class GetConnectionTimeout implements DbConnectionManagerCommand
  {
    public Element eval(Element context, ListElem parameters)
      throws ObjectStoreException
    {
      // Reports the timeout currently set on the shared manager, either the configured default or
      // the last SetConnectionTimeout value.
      return new IntegerElem(_dbConnectionManager.getConnectionTimeout());
    }

    GetConnectionTimeout() {}
  }

  private static class SetConnectionTimeout implements DbConnectionManagerCommand
  {
    public Element eval(Element context, ListElem parameters)
      throws ObjectStoreException
    {
      // The new value must be at position 0 and be readable as an integer.
      int timeout;
      try
      { timeout = ( parameters.getChild(0) ).intValue(); }
      catch (NoSuchElementException e)
      { throw new NoSuchElementException("Unable to get the database connection timeout."); }
      
      _dbConnectionManager.setConnectionTimeout(timeout);

      return NullElem.getInstance();
    }

    SetConnectionTimeout() {}
  }

  private static class GetConnectionRetries implements DbConnectionManagerCommand
  {
    public Element eval(Element context, ListElem parameters)
      throws ObjectStoreException
    {
      return new IntegerElem(_dbConnectionManager.getConnectionRetries());
    }

    GetConnectionRetries() {}
  }

  private static class SetConnectionRetries implements DbConnectionManagerCommand
  {
    public Element eval(Element context, ListElem parameters)
      throws ObjectStoreException
    {
      int retries;
      try
        { retries = ( parameters.getChild(0) ).intValue(); }
      catch (NoSuchElementException e)
        { throw new NoSuchElementException("Unable to get the number of database connection retries."); }
      
      _dbConnectionManager.setConnectionRetries(retries);

      return NullElem.getInstance();
    }

    SetConnectionRetries() {}
  }
}
