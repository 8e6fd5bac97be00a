package services.alertBasedServices;

import core.BooleanElem;
import core.DataElem;
import core.Element;
import core.ElementIterator;
import core.IntegerElem;
import core.ListElem;
import core.MapElem;
import core.NoSuchElementException;
import core.NotSupportedException;
import core.NullElem;
import core.NumberElem;
import core.ObjectStore;
import core.ObjectStoreException;
import core.OperationElem;
import core.StringElem;
import core.Task;

import java.io.IOException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;

import logging.Severity;
import logging.log;

import util.DataManipulation;
import util.Parameter;
import util.PersistentQueue;
import util.Queue;

/**
 * Instances of this type are used to write <i>Persistent 
 * Queue</i> data to database tables.
 * <p>
 * Each queue entry holds the database connection parameters in child zero
 * and the table data in child one.
 *<p>
 *<dl>
 *  <dt> <b>databaseWriter.cache.secondsUntilDiscarded</b> </dt>
 *  <dd> The number of seconds that data will be retried before being 
 *  discarded.  Default is zero.  </dd>
 *  
 *  <dt>databaseWriter.tableNamePrefix</dt>
 *  <dd>The prefix to be added to each table name.</dd>
 *</dl>
 *<p>
 * @see QueueWriter
 */
public class DatabaseWriter extends OperationElem implements QueueWriter {


	// ============================================================
	// My dbType
	// ============================================================
	/**
	 *
	 * The supported database types.
	 */

	public interface DbType  {
		/**
		 * The unknown database type.
		 */
		static final int	UNKNOWN			= 0;

		/**
		 * The Oracle database type. 
		 */
		static final int	ORACLE			= 1;

		/**
		 * The Access database type. 
		 */
		static final int	ACCESS			= 2;

		/**
		 * The SQL Server database type. 
		 */
		static final int	SQL_SERVER		= 3;

		/**
		 * The Oracle MarkTrack database type. 
		 */
		static final int	ORACLE_MARKTRACK		= 4;
	}


	/*
	 * Other static construts
	 */
	private static final StringElem _YES = new StringElem("Y");
	/**
	 * Each row of a table with a primary key is inserted with DATA_READY set to this value, and
	 * the final UPDATE changes it to 'Y'.
	 */
	private static final StringElem _NO = new StringElem("N");
 	// ************* LoggingId 
	private final static String LoggingId = "objectModel.services";
	// ============================================================
	// Class Variables
	// ============================================================
	
	/*
	 * A temporary list of databases that are/aren't MarkTrack.
	 */
	private static Hashtable _markTrackDatabases = new Hashtable(5);


	// ============================================================
	// Class Methods
	// ============================================================

	/**
	 *
	 * Appends the discard date to <code>elem</code>, puts it on the
	 * Persistent Queue named by its third child and then invokes
	 * the callback method notifyObservers("_databaseWriterExit", null).
	 *
	 * @param Params Not used.
	 * @param elem The data to persist.  Child two is the name of the
	 * {@link PersistentQueue} the data is put on.
	 */
	public Element eval(Element Params, ListElem elem) throws ObjectStoreException {
		// A non-integer setting makes parseInt throw before anything is queued.
		int secondsUntilDiscarded = Integer.parseInt
			(Parameter.get("databaseWriter.cache.secondsUntilDiscarded","0"));

		long endDate = (new GregorianCalendar()).getTime().getTime();
		// Seconds times 1000 is int arithmetic before it widens to long, so it stays exact only up
		// to 2147483 seconds. For example, 60 gives a discard date 60000 ms after now.
		long discardOnDate = endDate + secondsUntilDiscarded * 1000;

		// This becomes child four only if the entry arrives with four children; writeQueue reads
		// the discard date back from index four and the printer from index three.
		elem.add( new NumberElem
				  (new Long(discardOnDate)));
		// A failed put is only logged, and observers are notified anyway.
		try {
			// Put the ListElem on the Persistent queue
			PersistentQueue.getInstance(elem.getChild(2).stringValue()).put(elem);
		} catch (IOException e) {
			log.write(LoggingId, Severity.ERROR, "Failed persisting database data.", e);
		}

		// invoke the call back.
		ObjectStore.callMethod("databaseWriter",
								"notifyObservers",
								(new ListElem()).add("_databaseWriterExit").add(NullElem.getInstance()));
		return NullElem.getInstance();
	}
	/**
	 * Stops this object from further functionality.
	 */
	public void shutdown() {
		// This is read only between entries in writeQueue.
		_keepAlive = false;
	}

	/**
	 * Writes the data associated with <i>queueName</i>.
	 * Any elements written, or whose discard date has passed,
	 * are removed from the queue.
	 *
	 * @param queueName The name of the Persistent Queue
	 * to read, such as PrinterInventory, JobAccounting,
	 * DeviceStatus or JobAccountingFromDisk.
	 * A {@link PersistentQueue} is required.
	 * @return The result of the last entry that was written to the
	 * database without an exception.
	 */
	public boolean writeQueue(String queueName)  throws InterruptedException {
		Queue queue = PersistentQueue.getInstance(queueName);
		// Count is taken once, so entries added during the pass wait for the next call.
		int count = queue.count();
		boolean written = false;

		int idx, numToRemove = 0;
		// Indexes are collected and removed only after the loop, which keeps peek(idx) positions
		// stable while iterating.
		int[] listToRemove = new int[count];

		log.write(LoggingId, Severity.INFORMATION, new StringBuffer().
				  append("Write Queue ").append(queueName).
				  append("Count ").append(count).toString());
		// After shutdown the loop stops between entries; the entry in progress finishes, and the
		// rest stay queued.
		for (idx = 0; idx < count && _keepAlive; idx ++) {
			Element entry;

			try {
				// Get the next entry
				entry = (ListElem) queue.peek(idx);
			} catch (IOException e) {
				// An entry that cannot be read is dropped without a retry.
				log.write(LoggingId, Severity.INFORMATION,
						  new StringBuffer().append("Unable to access file, queue(").
						  append(queueName).append(") removing ").
						  append(idx).toString(), e);
				// Remove the entry
				listToRemove[numToRemove++] = idx;
				continue;
			}

			// The entry is dropped whenever writeToDatabase returns, even with false, since false
			// only follows an SQL error on the ignoreExceptions list.
			try {
				// Write the data to the database
				written = writeToDatabase(queueName,(ListElem) entry);

				// Remove the entry
				listToRemove[numToRemove++] = idx;

			} catch (Exception e) {
				// A failed entry stays queued until its discard date passes. With the default of
				// zero seconds that date equals the time it was queued, so the first failure after
				// queuing drops it.
				try {
					// Get the date that this element should be discarded
					long discardOnDate = ((Long) ((ListElem)entry).getChild(4).objectValue()).longValue();
 					Severity severity;
					if((new GregorianCalendar()).getTime().getTime() > discardOnDate) {
						// Remove the entry
						listToRemove[numToRemove++] = idx;
						severity = Severity.ERROR;
					} else {
						severity = Severity.INFORMATION;
					}

					// Log the failure
					log.write(LoggingId, severity, "\nFailed writing persisted data to database.\n" +
							  "printer = " + ((ListElem) entry).getChild(3).stringValue() +
							  "\nquery = "+_query, e);
				} catch (Exception e2) {
					// A missing or non-Long discard date, or a missing printer child, also drops
					// the entry.
					log.write(LoggingId, Severity.INFORMATION,
							  new StringBuffer().append("Problem accessing discardOnDate, queue(").
							  append(queueName).append("), removing item.").toString(), e2);
					// Remove the entry
					listToRemove[numToRemove++] = idx;
				}
			}
			// An interrupt here leaves the method before the removal step, so entries already
			// written in this pass stay on the queue.
			Thread.currentThread().sleep(100);
		}

		// Actually remove the entries
		if (numToRemove != 0) {
  			// The index list is copied to its exact length because remove takes the whole array.
  			int [] removeList = new int[numToRemove];

			for (idx = 0; idx < numToRemove; idx++)
			    removeList[idx] = listToRemove[idx];
			((PersistentQueue) queue).remove(removeList);
		}

		// Let the observers know that the database was updated.
		if(written) {
			// Call back
			ListElem callbackParm = (ListElem) (new ListElem()).add("_updated").add(NullElem.getInstance());
			// Observers are notified on a separate task here, while eval calls them synchronously.
			new Task("databaseWriter.notifyObservers", callbackParm).start();	
		}
		return written;
	}

	/**
	 * Writes one queue entry to the database.  Child zero of
	 * <code>databaseWriterParams</code> holds the connection data:
	 * <dl>
	 * <dt>dbDriverClassName</dt><dd>The Java driver class name.</dd>
	 * <dt>url</dt><dd>The URL of the database.</dd>
	 * <dt>userId</dt><dd>The database user id.</dd>
	 * <dt>userPassword</dt><dd>The database password.</dd>
	 * <dt>type</dt><dd>The database type name.</dd>
	 * </dl>
	 * Child one holds the table data.
	 *
	 * @param tableBasedName The queue name, used to look up the stored
	 * procedure parameters.
	 * @param databaseWriterParams The queue entry.
	 * @return True if the data was committed, false if an ignorable
	 * SQL exception occurred.
	 */
	private boolean writeToDatabase(String tableBasedName, ListElem databaseWriterParams)
	throws Exception
	{
		// Any missing connection child throws here and is handled by writeQueue's discard-date
		// logic.
		boolean rowsWritten = false;
		Element dbArg = databaseWriterParams.getChild(0);
		Element dbData = databaseWriterParams.getChild(1);
		String dbDriverClassName = dbArg.getChild("dbDriverClassName").stringValue();
		String dbUrl = dbArg.getChild("url").stringValue();
		String dbUsername = dbArg.getChild("userId").stringValue();
		String dbPassword = dbArg.getChild("userPassword").stringValue();
		String dbType = dbArg.getChild("type").stringValue();
		Element params = null;

		Element dbConnectionManager =
			ObjectStore.getAttribute("dbConnectionManager");
		Connection con = null;
		Statement stmt = null;
		// The driver is loaded before the try, so a ClassNotFoundException skips the connection
		// cleanup; no connection exists yet at that point.
		Class.forName(dbDriverClassName);
		try
		{
			// Get a connection
			con = (Connection) dbConnectionManager.getChild
				("getConnection",new ListElem().add(dbUrl).add(dbUsername).add(dbPassword)).objectValue();
			// Auto-commit is off so that every INSERT and the final DATA_READY updates for one
			// queue entry commit or roll back together.
			con.setAutoCommit(false);
			stmt = con.createStatement();

			// The MarkTrack check is cached per URL only and never refreshed. A failed check
			// caches false as well.
			if(!_markTrackDatabases.containsKey(dbUrl)) {
				if(isMarkTrack(con)) {
					_markTrackDatabases.put(dbUrl, BooleanElem.TRUE);
				} else {
					_markTrackDatabases.put(dbUrl, BooleanElem.FALSE);
				}
			}

			int dbType0 = getDatabaseType(dbType, (BooleanElem) _markTrackDatabases.get(dbUrl));

			if (dbType0 == DbType.ORACLE_MARKTRACK) {
				// The procedure parameters are taken from the table data before the inserts.
				params = getStoredProcedures(dbData, tableBasedName);
			}

			String query;
			Vector queriesForLaterExecution = new Vector();
 			Element currentTable;
			int jdx, idx;
			for (idx = 0, jdx = dbData.getNumChildren(); idx < jdx; idx++) {
				currentTable = dbData.getChild(idx);
				ElementIterator iter = currentTable.iterator();
				// For each file
				while (iter.hasNext()) {
 					String tableName = iter.nextName();
 					Element fileData =  iter.next();
  					// This is the database name for this item.
 					String fileName = Parameter.get("databaseWriter.tableNamePrefix", "") + tableName;
									
					// Create the query for updatating the table.
					try {
						// Only tables carrying _primaryKey get DATA_READY set to 'N' on insert and
						// a later UPDATE to 'Y'. Without the key the lookup throws and both steps
						// are skipped.
						String primaryKey = fileData.getChild("_primaryKey").stringValue();
						fileData.addChild("DATA_READY VARCHAR2(1)", _NO);
						queriesForLaterExecution.addElement(buildUpdateQuery(fileData, fileName, primaryKey));
					} catch (core.NoSuchElementException e) {
					}

					// Temporarily remove the key entries
					Element primaryKey, foreignKey, foreignTable;
					// The control keys are taken out because addRow splits every child name into a
					// column name and a type. A single-token name such as _primaryKey would make
					// nextToken throw.
					try {
						primaryKey = fileData.removeChild("_primaryKey");
					} catch (Exception e) {
						primaryKey = null;
					}
					// If _foreignKey exists but _foreignTable does not, both are treated as absent
					// and _foreignKey is not put back.
					try {
						foreignKey = fileData.removeChild("_foreignKey");
						foreignTable = fileData.removeChild("_foreignTable");
					} catch (Exception e) {
						foreignKey = null;
						foreignTable = null;
					}
					try {
						// With a foreign key, each child of fileData is a separate row; without
						// one, fileData itself is the single row.
						if (foreignKey != null) {
							ElementIterator iter1 = fileData.iterator();
							while (iter1.hasNext()) {
								Element row = iter1.next();
								addRow(con, dbType0, stmt, fileName, row);
							}
						} else {
							addRow(con, dbType0, stmt, fileName, fileData);
						}
					} finally {
						if (primaryKey != null)
							fileData.addChild("_primaryKey", primaryKey);
						if (foreignKey != null) {
							fileData.addChild("_foreignKey", foreignKey);
							fileData.addChild("_foreignTable", foreignTable);
						}
					}
				}
			}

			// The updates run after every insert of the entry and inside the same transaction, so
			// DATA_READY turns 'Y' only together with the rows it marks.
			if(!queriesForLaterExecution.isEmpty()) {
				Enumeration enum1 = queriesForLaterExecution.elements();
				while (enum1.hasMoreElements()) {
					query = (String) enum1.nextElement();
					log.write(LoggingId,Severity.INFORMATION, 
							  new StringBuffer("Final Queries:\n").append(query).toString());
					stmt.execute(query);
				}
			}
			con.commit();
			con.setAutoCommit(true);
			rowsWritten = true;
			// The stored procedures run after the commit. Their failure is swallowed, so the
			// committed rows remain and true is still returned.
			if(dbType0 == DbType.ORACLE_MARKTRACK)
				try {
					callStoredProcedure(con, params);
				} catch (SQLException e) {
				}
		
		} catch(SQLException e) {
				try {
					con.rollback();
				} catch (SQLException se1) {
					log.write(LoggingId, Severity.WARNING, "Exception rolling back changes.", se1);
				}
				con.setAutoCommit(true);

			int error = e.getErrorCode();
			String errorMsg = e.getMessage();

			log.write(LoggingId,Severity.INFORMATION,
					new StringBuffer().append("SQLException: ").
					append(errorMsg).append(", ").
					append(error).toString());


			// See if we have an exception we can ignore
			if(containsSqlError(error, "ignoreExceptions")) {
				// Returning false after an ignored error still causes writeQueue to remove the
				// entry.
				log.write(LoggingId, Severity.WARNING,
						  new StringBuffer().append("Ignoring exception: ").
						  append(errorMsg).append(", ").
						  append(error).toString());
			} else {
				// A rethrown error makes writeQueue keep or drop the entry according to its
				// discard date.
				throw  e;
			}
		} finally {
			// Try to close stmt
			try {
				stmt.close();
			} catch(Exception e) {};

			// Try and close con
			try {
				// The connection goes back to the manager on every path, even after a failure.
				ListElem params1 = new ListElem();
				params1.add(con).add(dbUrl).add(dbUsername).add(dbPassword);
				dbConnectionManager.getChild("freeConnection",params1);  
			} catch(Exception ex) {};
		}
		return rowsWritten;
	}

	/**
	 * Builds and executes the INSERT statement for one row.
	 */
	private void addRow(Connection con, int dbType, Statement stmt, String fileName, Element row)
		throws SQLException
	{
			// Each column name must be "NAME TYPE"; a name with one token throws a runtime
			// exception that escapes the SQLException handling up to writeQueue.
			String keyField="";
			String valueField="";
			Element child;
			// Write out each row of data.
			ElementIterator iter = row.iterator();
			while (iter.hasNext()) {
				String column = iter.nextName();
				// Get the column name and type
				StringTokenizer tk = new StringTokenizer(column);
				String keyName =  tk.nextToken();
				String keyType =  tk.nextToken();
				
				// The data
				child = iter.next();

				// A null value leaves the column out of the INSERT entirely, so the database
				// supplies its default.
				String dataValue = child.stringValue();
				if (dataValue != null) {
					keyField += keyName+",";

					// Truncation happens before quotes are doubled, so the length counts original
					// characters. For example, a'b in VARCHAR2(2) becomes a' and then a''.
					dataValue = massageData(fileName, keyName, keyType, dataValue );

					// Only types starting with VAR are quoted; other values go in unquoted but
					// still pass through quote doubling.
					if(keyType.startsWith("VAR")) {
						valueField += "'"+handleSpecialChars(dataValue)+"',";
					} else {
						valueField += handleSpecialChars(dataValue)+",";
					}
				}
			}

			// Clean up the strings
			if(keyField.endsWith(",")) 
				keyField = keyField.substring(0,keyField.length()-1);
			if(valueField.endsWith(","))
				valueField = valueField.substring(0,valueField.length()-1);
			// Build the query
			String query = "INSERT INTO "+fileName+" ("+keyField+") VALUES ("+valueField+")";

			// Don't do empty queries
			if(!query.endsWith("()")) {
				// Execute the query
				execute(con, dbType, stmt, query, fileName, row);
				}
			}

		/**
		 * Executes <code>query</code>; if the table or a column is missing,
		 * the table is created and the query is retried.
		 */
		private void execute(Connection con, int dbType, Statement stmt, String query, String fileName, Element row)
										throws SQLException
		{
			// _query is static and holds the last INSERT from any instance; writeQueue logs it
			// when an entry fails.
			_query = query;
			try {
				log.write(LoggingId, Severity.INFORMATION, query);
				// Try to run the SQL Command
				stmt.execute(query);
			} catch (SQLException se) {
				// Get the database errorcode and messages
				int error = se.getErrorCode();
				String errorMsg = se.getMessage();

				// See if we have an exception we can ignore
				if (containsSqlError(error, "noSuchTable") ||
					containsSqlError(error, "noSuchColumn")) {
					// Committing here makes the inserts already run for this entry durable before
					// the table is created, so a later SQLException in writeToDatabase can no
					// longer roll them back.
					con.commit();
					con.setAutoCommit(true);
					log.write(LoggingId, Severity.WARNING,
							  new StringBuffer().append("Ignoring exception: ").
							  append(errorMsg).append(", ").
							  append(error).toString());

					// Trying to create table
					createTable(dbType, stmt, fileName, row);

					// Manual commit resumes for the retry; a second failure of the same query is
					// not caught here and reaches writeToDatabase's handler.
					con.setAutoCommit(false);

					// Try the query again
					stmt.execute(query);
				} else {
					throw se;
				}
			}
		}

	/**
	 * Collects the parameters of the stored procedures configured for
	 * <code>tableBasedName</code>, keyed by procedure name.
	 */
	private Element getStoredProcedures(Element dbSpooledData, String tableBasedName) {
		// An empty map is returned when no parameters are configured for this queue.
		Element params = new MapElem(), procedure,
						 storedProcedureParams = null, data;
		ListElem list;
		ElementIterator iter1, iter2;
		String dbProcedure;
		
		try {
			storedProcedureParams =
					ObjectStore.getAttribute(tableBasedName+
								"StoredProcedureParams");
		} catch (ObjectStoreException se) {
			return params;
		}

		// Only the tables in child zero are checked. Tables without a configured procedure are
		// skipped after next() advances the iterator.
		iter1 = dbSpooledData.getChild(0).iterator();
		while (iter1.hasNext()) {
			try {
				procedure = storedProcedureParams.getChild
							(iter1.nextName()); 
			} catch (core.NoSuchElementException ne) {
				iter1.next();
				continue;
			}

			data = iter1.next();
			dbProcedure = procedure.getChild("procedure").stringValue();
			try {
				list = new ListElem();
				iter2 = procedure.getChild("params").iterator();
				while (iter2.hasNext())
					list.add(data.getChild(iter2.next().stringValue()));
				params.addChild(dbProcedure, list);
			} catch (ObjectStoreException e) {
				log.write(LoggingId, Severity.ERROR, new StringBuffer().
								  append("Unable to query the desired stored ").
								  append("MarkTrack procedure parameters for ").
								  append(dbProcedure).append(", service: ").
								  append(tableBasedName).append(".").toString(),e);
			}
		}
		return params;
	}

	/**
	 * Calls each stored procedure in <code>params</code> with its parameters.
	 */
	private void callStoredProcedure(Connection con, Element params) 
																		throws SQLException {
		{
			ElementIterator iter1, iter2;
			ListElem list;
			String procedure;

			iter1 = params.iterator();
			while (iter1.hasNext()) {
				procedure = "{call " + iter1.nextName() + "}";

				try {
					list = (ListElem) iter1.next();
					CallableStatement sp = null;
					try { 
						sp = con.prepareCall(procedure);
						// Parameters are bound from index one, in the order of the configured
						// "params" list.
						int count = 1;
						iter2 = list.iterator();
						while (iter2.hasNext()) {
							sp.setString(count,iter2.next().stringValue());
							count++;
						}
						if (log.isLoggingEnabled(Severity.INFORMATION,
												"objectModel.services")) {
							int i = 1;
							String value = procedure + " VALUES (";
							iter2 = list.iterator();
							while (iter2.hasNext()) {
								if (i != 1) value += ", ";
								value += iter2.next().stringValue();
								i++;
							}
							value += ")";
							log.write(LoggingId, Severity.INFORMATION, new
												StringBuffer(("Stored Procedure Call: ")).
												append(value).toString());
						}
						sp.executeQuery();
					} finally {
						try {
							sp.close();
						} catch (Exception s) { }
					}
				} catch (SQLException se) {
					log.write(LoggingId, Severity.WARNING, new StringBuffer
								("Problem calling the stored MarkTrack procedure: ").
								append(procedure).toString(), se);
					// One failed procedure stops the remaining ones.
					throw se;
				}
			}
		}
	}

	/**
	 * Creates the tables and columns described by the database mapper
	 * configuration matching <code>tableName</code>.
	 */
	private void createTable(int dbType, Statement stmt, String tableName, Element exampleData)
			throws SQLException {
			// Trying to create table
			Element creationData =null;

			// Names ending in RAWPRNINV or containing RAWPI use the PrinterInventory mapping
			// merged with its print server part. RAWJA selects JobAccounting and a RAWDEVICESTATUS
			// suffix selects DeviceStatus. Any other name leaves creationData null, and the
			// getChild below then throws.
			if (!tableName.endsWith("RAWPRNINV") && tableName.indexOf("RAWPI") < 0) {
				if (tableName.indexOf("RAWJA") >= 0) {
					 creationData = (Element) ObjectStore.getAttribute
                                  ("databaseMapper.JobAccounting._DatabaseWriter").clone();
                } else if (tableName.endsWith("RAWDEVICESTATUS")) {			
					creationData = (Element) ObjectStore.getAttribute
			          					  ("databaseMapper.DeviceStatus._DatabaseWriter").clone();
				} 
			} else {
				 creationData = (Element) ObjectStore.getAttribute
				 ("databaseMapper.PrinterInventory._DatabaseWriter").clone();
				 DataManipulation.mergeTreeData(creationData,
					ObjectStore.getAttribute
					 ("databaseMapper.PrinterInventory._DatabaseWriterPrintServer"),true, true);
		   } 	
								
			
			Element newData = new MapElem();  // New data table

			// Merge in the static data
			Element staticData = creationData.getChild("dbTreeStaticData");
			for(int idx = 0, eod = staticData.getNumChildren(); idx < eod; idx++) {
				ElementIterator seg = staticData.getChild(idx).iterator();
				while(seg.hasNext()) {
					String name = seg.nextName();
					Element table = new MapElem();
					newData.addChild(name, table);

					ElementIterator rows = seg.next().iterator();
					while(rows.hasNext()) {
						table.addChild(rows.nextName(), NullElem.getInstance());
						rows.next();
					}
				}
			}

			// Now run through my data to add anything additional items needed.
			addData(newData, creationData.getChild("exact"));
			addData(newData, creationData.getChild("pattern"));


			// Now create my tables
			ElementIterator tables =  newData.iterator();
			while(tables.hasNext()) {
				// The names in newData come from the mapper configuration without the prefix, so
				// the prefix is added here.
				String tableName1 = Parameter.get("databaseWriter.tableNamePrefix","") + tables.nextName();
				// Each table is created with only DEVICE_ID; every other column is added by ALTER
				// TABLE below, which also brings existing tables up to date.
				try {
					// Try to create the table
					String sqlCmd =  "CREATE TABLE "+tableName1+
						" (DEVICE_ID "+convertType("VARCHAR2(255)",dbType)+")";
					log.write(LoggingId, Severity.INFORMATION, sqlCmd);
					stmt.execute(sqlCmd);
				} catch(SQLException e1) {
					// Get the database errorcode and messages
					int error = e1.getErrorCode();
					String errorMsg = e1.getMessage();

					// See if we have an exception we can ignore
					if (containsSqlError(error, "tableAlreadyExists")) {
						log.write(LoggingId,Severity.WARNING,
								  new StringBuffer().append("Ignoring exception: ").
								  append(errorMsg).append(", ").
								  append(error).toString());
					} else {
						// Something else happened, so just rethrow
						throw e1;
					}
				}

				// Now add each column to the table
				ElementIterator columns = tables.next().iterator();
				while(columns.hasNext()) {
					String columnName = columns.nextName();
					// Names starting with '_' are control entries, not columns.
					if(columnName.charAt(0) != '_') {
						try {
							// Try to create the column
							StringTokenizer tk = new StringTokenizer(columnName);
							String keyName = tk.nextToken();
							String keyType = convertType(tk.nextToken(),dbType);

							String sqlCmd =  "ALTER TABLE "+tableName1+
								" ADD "+keyName+" "+keyType;
							log.write(LoggingId, Severity.INFORMATION, sqlCmd);
							// Errors from adding a column, such as one that already exists, are
							// ignored so that the remaining columns still get added.
							stmt.execute(sqlCmd);
						} catch(SQLException e2) {}
					}
					columns.next();
				}
			}
	}
	
	/**
	 * Add the items in <code>source</code> to <code>data</code>.
	 * @param data The table based tree to add the values to
	 * @param source Data that will be added to <code>data</code>
	 */
	private void addData(Element data, Element source) {
		// Each field is a dotted path whose first segment is discarded: "root.T.C" adds column C
		// to table T. When T already holds _foreignKey, one more segment is skipped, so
		// "root.T.K.C" still adds C.
		ElementIterator iter = source.iterator();
		while(iter.hasNext()) {
			Element item = iter.next();
			String field;
			try {
				// An item is either a plain string path or a map whose "transform" child holds the
				// path.
				field = item.stringValue();
			} catch (NotSupportedException ne) {
				field = item.getChild("transform").stringValue();
			}

			StringTokenizer tk = new StringTokenizer(field,".");
			// Throw away the root key.
			tk.nextToken();

			// Get the table name
			String key1 = tk.nextToken();
			Element table;
			try {
				// Do we already have the table
				table = data.getChild(key1);
			} catch(core.NoSuchElementException e) {
				// Nope, so we add it here.
				table = new MapElem();
				data.addChild(key1,table);
			}

			try {
				// See if we have a foreign key to pass over
				table.getChild("_foreignKey");
				// Yep, so skip it.
				tk.nextToken();
			} catch(core.NoSuchElementException e1) {
			}

			// Now add the key 
			table.addChild(tk.nextToken(), NullElem.getInstance());
		}
	}


	/**
	 * Handle any embedded quotes in value data.  If there is an embedded
	 * single quote we double it up
	 * @param value The current value
	 * @return The value with each single quote doubled
	 */
	private String handleSpecialChars(String  value) {
		StringBuffer newBuffer;
		int length = value.length();

		// A new string buffer, just to be safe, we double the size
		newBuffer = new StringBuffer(2*length);
		// Loop over each character, single quotes get stored twice
		for(int i=0; i<length; i++) {
			char character = value.charAt(i);

			// Always take the current character
			newBuffer.append(character);

			switch(character) {
			case '\'':	
				// If quote, add it twice
				newBuffer.append(character);
				break;
			}
		}

		return newBuffer.toString();
	}

	/**
	 * Build the needed SQL to update the tables primary key.
	 * An UPDATE DATABASENAME SET DATA_READY='Y' WHERE PKColumn=PKValue[ AND PKcolumn=PKValue]
	 * String is built.
	 * @param table The tree that will be written to the database.
	 * @param tableName The DATABASENAME
	 * @param keys A string containing all of the primary keys. keyName1 keyType1,keyName2 keyType2
	 * @return The SQL String
	 */
	private String buildUpdateQuery(Element table, String tableName, String keys) {
		// For keys "ID NUMBER(10),NAME VARCHAR2(20)" this gives UPDATE T SET DATA_READY='Y' WHERE
		// ID=5 AND NAME='ab'. Each key entry is looked up by its full trimmed text, so it must
		// equal the column child's name. An empty keys string leaves the query ending in WHERE.
		String iterValue, query = "UPDATE "+tableName+" SET DATA_READY='Y' WHERE ";
		StringTokenizer tk, tk1 = new StringTokenizer(keys,",");
		while (tk1.hasMoreTokens()) {
			iterValue = tk1.nextToken();
			tk = new StringTokenizer(iterValue);
			String columnName = tk.nextToken();
			tk.nextToken();
			Element dataTypeElem = table.getChild(iterValue.trim());
			String dataValue = dataTypeElem.stringValue();
			iterValue = query+columnName+"=";
			if(dataTypeElem instanceof StringElem || dataTypeElem instanceof BooleanElem) {
				iterValue = iterValue + "'" + handleSpecialChars(dataValue) + "' AND ";
			} else {
				iterValue = iterValue + dataValue + " AND ";
			}
			query = iterValue;
		}
		// This strips the trailing " AND ", which is five characters.
		if (query.endsWith(" AND ")) query = query.substring(0,query.length() - 5);
		return query;
	}

	/**
	 * Convert the database type to the format required for the database
	 * @param type The database type name
	 * @param dbType The name of the database this column is heading towards.
	 * @return The converted column type.
	 */
	private String convertType(String type, int dbType) {
		// The default type is what the sender thought it should be
		String returnType = type;

		switch(dbType) {
		// These are the types that will be seen by default
		case DbType.ACCESS:
			// VARCHAR2(30) becomes VARCHAR(30); substring(8) keeps the "(30)".
			if(type.startsWith("VARCHAR2")) {
				// Need to change the name from VARCHAR2
				returnType = "VARCHAR"+type.substring(8);
			} else if(type.startsWith("NUMBER")) {
				// Access picks its integer type from the NUMBER precision: 1 to 3 gives BYTE, 4
				// gives SHORT, 5 to 9 gives LONG, and anything larger gives DOUBLE. NUMBER with no
				// precision, or a form such as NUMBER(10,2), makes the parse throw.
				returnType = null;
				// Use the precision to determine the datatype
				StringTokenizer tk = new StringTokenizer(type," ()");
				// Skip over the actual type, which is NUMBER
				tk.nextToken();
				// This is the precision
				int precision = Integer.parseInt(tk.nextToken());
				switch(precision) {
				case 1:
				case 2:
				case 3:
					// This is the Access BYTE type
					returnType = "BYTE";
					break;
				case 4:
					// This is the Access SHORT type
					returnType = "SHORT";
					break;
				case 5:
				case 6:
				case 7:
				case 8:
				case 9:
					// This is the Access LONG type
					returnType = "LONG";
					break;
				default:
					// Anything else we default to DOUBLE
					returnType = "DOUBLE";
					break;
				}
			}
			break;
		case DbType.SQL_SERVER:
			// NUMBER(10) becomes NUMERIC(10) and VARCHAR2(30) becomes VARCHAR(30). All types other
			// than Access and SQL Server pass through unchanged.
			if(type.startsWith("VARCHAR2")) {
				// Need to change the name from VARCHAR2
				returnType = "VARCHAR"+type.substring(8);
			} else if(type.startsWith("NUMBER")) {
				// Need to change the name from NUMBER
				returnType = "NUMERIC"+type.substring(6);
			}
			break;
		}

		// Return the (possible) result
		return returnType;
	}

	/**
	 * Truncates the value to the maximum length of a VARCHAR2 column.
	 *
	 * @param value The string value to check
	 * @return value is truncated if necessary and returned
	 */
	private String massageData(String fileName, String columnName, String columnType, String value) {
		// Only VARCHAR2 is truncated; for example, "abcd" in VARCHAR2(3) becomes "abc". Plain
		// VARCHAR and other types are returned as they are.
		if(columnType.startsWith("VARCHAR2")) {
			// Convert to a length
			StringTokenizer tk = new StringTokenizer(columnType," ()");
			// Skip over text
			tk.nextToken();
						
			int length = Integer.parseInt(tk.nextToken());
			if(value.length() > length) {
				// Supply a warning
				log.write(LoggingId, Severity.WARNING,
						  new StringBuffer().append("TableName: ").
						  append(fileName).append(", ").
						  append("truncating ").append(columnName).
						  append(" data=\"").append(value).
						  append("\" to its maximum length: ").
						  append(length).toString());
				// return truncated data
				return value.substring(0,length);
			} else {
				return value;
			}
		} else {
			return value;
		}
	}
			
	/**
	 * Each configured name is matched as a substring of message. An empty check list gives false.
	 */
	private boolean containsOneOf(String message, Element check) {
		ElementIterator iter = check.iterator();
		while(iter.hasNext()) {
			if(message.indexOf(iter.nextName()) >= 0) {
				return true;
			}
			iter.next();
		}

		return false;
	}

	/**
	 * Convert the string version the type of database into
	 * the integer version used throughout this object.
	 * @param type The string name of the type
	 *				Oracle,  Access,	 or 
	 *				SqlServer
	 * @param isMarkTrack Is this the oracle MarkTrack database?
	 * @return The integer that will be used to facilitate database work.
	 */
	private int getDatabaseType(String type, BooleanElem isMarkTrack) {
		// The comparisons are case-sensitive; any other spelling gives UNKNOWN, which leaves
		// column types unconverted.
		int databaseType = DatabaseWriter.DbType.UNKNOWN;

		if(type.equals("Oracle")) {
			if(isMarkTrack.booleanValue()) {
				databaseType = DatabaseWriter.DbType.ORACLE_MARKTRACK;
			} else {
				databaseType = DatabaseWriter.DbType.ORACLE;
			}
		} else if(type.equals("Access")) {
			databaseType = DatabaseWriter.DbType.ACCESS;
		} else if(type.equals("SqlServer")) {
			databaseType = DatabaseWriter.DbType.SQL_SERVER;
		}
		return databaseType;
	}


	/**
	 * Check the database error code against the list of error codes
	 * configured for a category.
	 * @param error The database error code
	 * @param category The name of the list of possible error codes.
	 * @return True if and only if the code is found in <code>category</code>
	 */
	static public boolean containsSqlError(int error, String category) {
		ElementIterator iter = ((Element) ObjectStore.getAttribute("databaseWriter", "sqlExceptionMessages")).
			getChild(category).iterator();
		while(iter.hasNext()) {
			if(error == iter.next().intValue()) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Check the exception message against the list of messages
	 * configured for a category.
	 * @param errorMsg The exception message
	 * @param category The name of the list of possible messages.
	 * @return True if and only if one of the messages is found in <code>errorMsg</code>
	 */
	private boolean containsSqlError(String errorMsg, String category) {
		// The message is lowercased but the configured names are not, so only lowercase names can
		// ever match.
		String msg;

		// All changed errors to lower case
		errorMsg = errorMsg.toLowerCase();
 
		// Now get the list of possible error messages and loop over each
		ElementIterator iter = ((Element) ObjectStore.getAttribute("databaseWriter", "sqlExceptionMessages")).
			getChild(category).iterator();
		while(iter.hasNext()) {
			// Does errorMsg contain the search msg

			msg = iter.nextName();

			if(errorMsg.indexOf(msg) >= 0) {
				return true;
			}
			iter.next();
		}

		return false;
	}

	/** 
	 * Check for MarkTrack Oracle.  Does the db contain valid objects named "MT"?
	 * @param con An open connection to the database.
	 */
	private boolean isMarkTrack(Connection con) {
 		String sqlString =
			"SELECT COUNT(*) FROM SYS.ALL_OBJECTS WHERE OBJECT_NAME='MT'"+
			"AND STATUS='VALID'";
		Statement statement = null;
		
		try {
			statement = con.createStatement();
			// Only a count of exactly two valid objects named MT counts as MarkTrack. Any
			// SQLException, such as on a database without SYS.ALL_OBJECTS, yields false.
			ResultSet rs = statement.executeQuery(sqlString);
			if (rs.next())
				return rs.getInt(1) == 2;
		} catch (SQLException se) {
			log.write("objectModel.services", Severity.INFORMATION, 
								new StringBuffer("Problem executing query: ").
								append(sqlString).toString(), se);
		} finally {
			try {
				statement.close();
			} catch (SQLException e) { }
		}
		return false;
	}
	
	/**
	 * Attempt to access the database.
	 * <p>
	 * @param writerParms See {@link QueueWriter} writerParms.
	 * @exception ObjectStoreException The database couldn't be opened
	 */
	public static void accessDatabase(final Element writerParms)
		throws ObjectStoreException {
		
		// The connection is opened and freed at once, which only proves the database is reachable.
		// The runnable returns the Exception, or null on success.
		Object retVal = Task.getCurrentTask().invokeBlockingResult( 
					new Task.Runnable() { 
						public Object run() {	
		
							Object err;
				
							String dbUrl = null;
							String dbUsername = null;
							String dbPassword = null;
							Connection con = null;
				
							Element dbConnectionManager =
								ObjectStore.getAttribute("dbConnectionManager");
				
							try {
								String dbDriverClassName = 
									writerParms.getChild("dbDriverClassName").stringValue();
								Class.forName(dbDriverClassName);

								dbUrl = writerParms.getChild("url").stringValue();
								dbUsername = writerParms.getChild("userId").stringValue();
								dbPassword = writerParms.getChild("userPassword").stringValue();
				
								// Get a connection
								con = (Connection) dbConnectionManager.getChild
									("getConnection",new ListElem().add(dbUrl).add(dbUsername).add(dbPassword)).objectValue();

				
								err = null;		
								
							} catch(Exception e) {
								err = e;
							} finally {
								if (con != null) {
									ListElem params = new ListElem();
									params.add(con).add(dbUrl).add(dbUsername).add(dbPassword);
									dbConnectionManager.getChild("freeConnection",params);  
								}
							}

							return err;
						}
		});
						
		// A non-null result is always the Exception caught in the runnable.
		if (retVal != null) {
			log.write (LoggingId, Severity.ERROR, "Database could not be accessed.", 
				(Exception)retVal);
			throw new ObjectStoreException("Database could not be accessed.", 
				(Exception)retVal);
		}
	}


	// ************************** getCurrentTimeFields
	/**
	 * Creates the subtree that is equivalent to creating
	 * a Date Object at "now".  Specifically this method 
	 * creates the following tree
	 * <p><dl>
	 * <dt>"TIME_UTC NUMBER(10)"</dt> <dd> "the number of seconds since Jan 1, 1900 00:00:00  GMT Time."</dd>
	 * <dt>"YEAR NUMBER(4)"</dt> <dd> "the year.  Thus 1999."</dd>
	 * <dt>"MONTH NUMBER(2)"</dt> <dd> "the month.  Numbering is 1 to 12."</dd>
	 * <dt>"DAY NUMBER(2)"</dt> <dd> "the day.  Numbering is 1 to 31."</dd>
	 * <dt>"DAY_OF_WEEK NUMBER(1)"</dt> <dd> "the day of the week.  Numbering is Sunday is 1 to Saturday is 7."</dd>
	 * <dt>"HOURS NUMBER(2)"</dt> <dd> "the hour of the day.  Use in conjunction with  MINUTES.  Range is 0 to 23."</dd>
	 * <dt>"MINUTES NUMBER(2)"</dt> <dd> "the minute of the hour.  Use in conjunction with HOURS. Range is 0 to 59."</dd>
	 * <dt>"SECONDS NUMBER(2)"</dt> <dd> "the second of the minute.  Use in conjunction with MINUTES."</dd>
	 * <dt>"GMT_OFFSET_IN_SECONDS NUMBER(5)"</dt> <dd> "the offset of this location from GMT in seconds.  A value of zero indicates GMT Time."</dd>
	 * <dt> "IS_USING_DST VARCHAR2(1)" </dt> <dd> "'Y' if,and only  if, there is a change from standard local time to daylight saving time, or vice-versa, within this location." </dd>
	 * <dt> "DST_OFFSET_IN_SECONDS NUMBER(4)" </dt> <dd> "this is the difference, in seconds, between the standard local time and the daylight saving time.  A value of zero indicates that there is no difference between the standard local time and the daylight saving time." </dd>
	 * </dl><p>
	 * @return The listed Element subtree.
	 */								
	public static Element getCurrentTimeFields() {
		// Rounding to the nearest second works like this: 1499 ms gives 1 and 1500 ms gives 2.
		Calendar currentTime = new GregorianCalendar();

		// Get the number of milliseconds since 00:00:00 1/1/1970.
		long time0 = currentTime.getTime().getTime();
		// Add 500 milliseconds so round off occurs.
		long time1 = (time0 + 500) / 1000;	
		// Now adjust to get to Jan 1, 1900 time.
		long time = time1 + 2208988799L;		

		Element si = new MapElem();
		
		/* "the number of seconds since Jan 1, 1900 00:00:00  GMT Time." */
		si.addChild("TIME_UTC NUMBER(10)", new NumberElem(new Long(time)));
		/* "the year.  Thus 1999." */
		si.addChild("YEAR NUMBER(4)", 
				new IntegerElem(currentTime.get(Calendar.YEAR)));
		// Note in the call to get, Calendar.MONTH is in the range of 0 to 11.
		/* "the month.  Numbering is 1 to 12." */
		si.addChild("MONTH NUMBER(2)",
				new IntegerElem(currentTime.get(Calendar.MONTH) + 1));
		/* "the day.  Numbering is 1 to 31." */
		si.addChild("DAY NUMBER(2)",
				new IntegerElem(currentTime.get(Calendar.DAY_OF_MONTH))); 
		/* "the day of the week.  Numbering is Sunday is 1 to Saturday is 7." */
		si.addChild("DAY_OF_WEEK NUMBER(1)",
				new IntegerElem(currentTime.get(Calendar.DAY_OF_WEEK))); 
		/* "the hour of the day.  Use in conjunction with 
										 MINUTES.  Range is 0 to 23." */
		si.addChild("HOURS NUMBER(2)", 
				new IntegerElem(currentTime.get(Calendar.HOUR_OF_DAY))); 
		/* "the minute of the hour.  Use in conjunction with 
				HOURS. Range is 0 to 59." */ 
		si.addChild("MINUTES NUMBER(2)", 
				new IntegerElem(currentTime.get(Calendar.MINUTE))); 
		/* "the second of the minute.  Use in conjunction with 
				MINUTES." */
		si.addChild("SECONDS NUMBER(2)",
				new IntegerElem(currentTime.get(Calendar.SECOND))); 
		/* "the offset of this location from GMT in seconds.
		A value of zero indicates GMT Time." */
		si.addChild("GMT_OFFSET_IN_SECONDS NUMBER(5)", new IntegerElem(
					currentTime.get(Calendar.ZONE_OFFSET) / 1000));	// in msecs
		/* "'Y' if,and only  if, there is a change from standard local time to 
		daylight saving time, or vice-versa, within this location." */
		TimeZone tz = currentTime.getTimeZone();
		si.addChild("IS_USING_DST VARCHAR2(1)", 
				new StringElem(tz.useDaylightTime() ? "Y" : "N"));
		/* "this is the difference, in seconds, between the standard local 
		time and the daylight saving time.  A value of zero indicates that
		there is no difference between the standard local time and the
		daylight saving time." */
		si.addChild("DST_OFFSET_IN_SECONDS NUMBER(4)", new IntegerElem(
				currentTime.get(Calendar.DST_OFFSET) / 1000)); 	// in seconds
		
		return si;
	}
	
	// *************** pushDataDownward
	/**
	 * Run through the rows of each level of <code>dataTree</code>, starting
	 * with child one, and look for simple values.  If simple values,
	 * DataElem, not starting with '_' are found, they are removed from
	 * the row and added to each child element of the row that does not
	 * already have them.
	 * <p>
	 * @param dataTree The resolved data tree.
	 */
	public static void pushDataDownward(Element dataTree) {
		// Levels start at child one, so child zero is never changed.
		int jdx, idx = 1, numChildren = dataTree.getNumChildren();
		ElementIterator levelIter, rowIter;
		Element row;
		while (idx < numChildren) {
			levelIter = dataTree.getChild(idx).iterator();
			while (levelIter.hasNext()) {
				row = levelIter.next();	// Row of data.
				Vector primitives = new Vector();
				Vector elements = new Vector();
		    	/*
				 * The keys are collected first so the row is not
				 * modified while it is being iterated.
		 		*/
				rowIter = row.iterator();
				while (rowIter.hasNext()) {
					String key = rowIter.nextName();
					Element element = rowIter.next();
					if (element instanceof DataElem) {
						// Keys starting with '_' stay in the row.
						if (key.charAt(0) != '_')	
						primitives.addElement(key);
					} else
						elements.addElement(key);
			    }
				// A simple value is removed from the row even when the row has no child elements
				// to take it. A child that already has the key keeps its own value.
				int size0 = primitives.size();
				for (jdx = 0; jdx < size0; jdx++) {
					String primitive = (String) primitives.elementAt(jdx);
					Element currentData = row.removeChild(primitive);
					int size1 = elements.size();
					for (int kdx = 0; kdx < size1; kdx++) {
						Element	currentElement = row.getChild((String) elements.elementAt(kdx));
						try {
							currentElement.getChild(primitive);	
						} catch (NoSuchElementException ne) {
							currentElement.addChild(primitive, currentData);
						}
					}
				}
			}
			idx++;
		}
	}	
		
	/*
	 * Cleared by shutdown to stop writing further queue entries.
	 */
	private boolean _keepAlive = true;
	
	private static String _query;
	/* *********** DatabaseWriter Constructor.   ******************
	 * 
	 */
	public DatabaseWriter() {
		// These names must match the PersistentQueue names and the "<name>StoredProcedureParams"
		// attributes read by getStoredProcedures.
		Vector queueNames;

		// Register the persistent queues this writer handles
		queueNames = new Vector();
		queueNames.addElement("PrinterInventory");
		queueNames.addElement("JobAccounting");
		queueNames.addElement("DeviceStatus");
		queueNames.addElement("JobAccountingFromDisk");
		QueueWriterThread.register(this, queueNames);
	}


}
