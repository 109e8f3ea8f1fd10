/*
 * Wraps one JDBC connection built from a driver class, URL and credentials, opening it lazily
 * whenever it is missing or closed, and reports every connection state change to registered
 * listeners as a "status" property. Plain SQL runs on a new statement from that connection and
 * records its elapsed milliseconds, while batched SQL goes to a separate statement that turns
 * auto-commit off until executeBatch runs it. Schema reads go through DatabaseMetaData for tables,
 * views, columns and foreign keys, and table and view names are cached until clearCache, close or
 * a new connection. getTablesInCreateOrder uses imported keys to put referenced tables before the
 * tables that point at them. Diagnostics go to a replaceable PrintStream that starts as
 * System.out.
 */
package com.quaterio.db;

import com.quaterio.db.schema.Field;
import com.quaterio.db.schema.ForeignKey;
import com.quaterio.db.schema.Table;

import java.beans.PropertyChangeSupport;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class Database
{
	/**
	 * Only consulted after the plain Class.forName and DriverManager attempt fails; its
	 * URLClassLoader gives a second way to load the driver class.
	 */
	private JDBCDriverManager jdbcDriverManager = null;

	private String alias;

	private String vendorName;

	private String url;
	private String driver;
	private String username;
	private String password;
	private Connection conn = null;
	private Statement statement = null;
	private Statement batchStatement = null;

	/**
	 * Sorted table and view names; null means not loaded yet, so the next getTables or getViews
	 * queries the metadata again.
	 */
	private List cachedTablesList;
	private List cachedViewsList;

	/**
	 * Passed to setStatus, which hands listeners the old and new values boxed as Integer.
	 */
	public static final int STATUS_DISCONNECTED = 1;
	public static final int STATUS_CONNECTED = 2;
	public static final int STATUS_CONNECTING = 3;
	public static final int STATUS_DISCONNECTING = 4;
	public static final int STATUS_ERROR = 99;

	/**
	 * Reset to 0 by startTime, so a statement that throws before endTime leaves 0 rather than the
	 * previous duration.
	 */
	private long lastQueryMS = 0;

	private int status = STATUS_DISCONNECTED;

	private PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);
	
	/**
	 * Receives every message from this class except the per-table scan trace in
	 * getTablesInCreateOrder, which prints to System.out.
	 */
	private PrintStream printStreamLog;

	/**
	 * Create a Database.
	 */
	public Database()
	{
		super();
		printStreamLog = System.out;
	}

	public Database(String driver, String url, String username, String password)
	{
		this();
		this.driver = driver;
		this.url = url;
		this.username = username;
		this.password = password;
	}


	public void clearCache()
	{
		cachedTablesList = null;
		cachedViewsList = null;
	}


	public Connection getConnection()
		throws SQLException
	{
		return getConnection(false);
	}

	/**
	 * A new connection is made when none exists, when the current one reports closed, or when
	 * forceCreation is true.
	 */
	public Connection getConnection(boolean forceCreation)
		throws SQLException
	{
		if((conn==null || conn.isClosed()) || forceCreation)
			createConnection();

		return conn;
	}


	/**
	 * The first attempt registers the driver by loading its class and asks DriverManager; on any
	 * exception the second attempt, possible only with a jdbcDriverManager, loads the driver
	 * through that loader and calls Driver.connect itself. Failures are logged, turned into
	 * SQLException, set the status to STATUS_ERROR and are rethrown.
	 */
	public Connection createConnection()
		throws SQLException
	{
		setStatus(STATUS_CONNECTING);
		// Clearing first means a failed attempt leaves isConnected false instead of reporting the
		// old connection.
		conn = null;

		// The new connection may reach a different database, so cached table and view names are
		// dropped.
		clearCache();
		try
		{
			try
			{
				Class.forName(driver).newInstance();
				conn = DriverManager.getConnection(url, username, password);
			}
			catch(Exception e)
			{
				try
				{
					printStreamLog.println("Error connecting: " + e.getMessage());
					if(jdbcDriverManager!=null)
					{
						printStreamLog.println("Loading JDBC driver via Classloader...");
						Class driverClass = Class.forName(driver, true, jdbcDriverManager.getURLClassLoader());
						Driver sqlDriver = (Driver)driverClass.newInstance();

						// "user" and "password" are the property keys JDBC drivers read for
						// credentials.
						Properties prop = new Properties();
						prop.setProperty("user", username);
						prop.setProperty("password", password);

						// Under JDBC, Driver.connect returns null when the driver does not accept
						// the URL; that case reaches the check below and yields STATUS_ERROR with
						// a null return instead of an exception.
						conn = sqlDriver.connect(url, prop);
						if(conn!=null)
							printStreamLog.println("Connected!");
						else
							printStreamLog.println("Error: Connect succeeded, but returned null connection.");
					}
					else
					{
						// With no jdbcDriverManager the first failure is thrown, and the status
						// becomes STATUS_ERROR.
						printStreamLog.println("Cannot Loading JDBC driver via Classloader... jdbcDriverManager not " +
							"defined (null)");
						throw new SQLException(e.getMessage(), e);
					}
				}
				catch(InstantiationException ex)
				{
					printStreamLog.println("ERROR InstantiationException... Message: [" + ex.getMessage() + "]");
					throw new SQLException(ex.getMessage());
				}
				catch(IllegalAccessException ex)
				{
					printStreamLog.println("ERROR IllegalAccessException... Message: [" + ex.getMessage() + "]");
					throw new SQLException(ex.getMessage());
				}
				catch(ClassNotFoundException ex)
				{
					printStreamLog.println("ERROR Cannot find driver: [" + driver + "] " +
						" Message: [" + ex.getMessage() + "]");
					throw new SQLException("Cannot find class: " + ex.getMessage());
				}
				catch(SQLException ex)
				{
					printStreamLog.println("ERROR Connecting: " + ex.getMessage());
					throw ex;
				}
			}

			if(conn!=null)
			{
				setStatus(STATUS_CONNECTED);
			}
			else
			{
				setStatus(STATUS_ERROR);
				printStreamLog.println("Connection == null!!!  Could not get connection to Database!");
			}
		}
		catch(SQLException e)
		{
			// Reached by the first-attempt failure when no jdbcDriverManager is set and by every
			// exception converted in the inner catches, so those are logged twice.
			printStreamLog.println("ERROR Connecting: " + e.getMessage());
			e.printStackTrace();
			setStatus(STATUS_ERROR);
			throw e;
		}

		return conn;
	}

	/**
	 * The status always ends as STATUS_DISCONNECTED, even when close throws; in that case conn
	 * keeps its reference.
	 */
	public void disconnect()
		throws SQLException
	{
		printStreamLog.println("Disconnecting...");
		if(conn!=null)
		{
			try
			{
				setStatus(STATUS_DISCONNECTING);
				conn.close();
				printStreamLog.println("Disconnected.");
				conn = null;
				setStatus(STATUS_DISCONNECTED);
			}
			catch(SQLException e)
			{
				printStreamLog.println("ERROR disconnecting: " + e.getMessage());
				setStatus(STATUS_DISCONNECTED);
				throw e;
			}
		}
		else
		{
			setStatus(STATUS_DISCONNECTED);
		}
	}

	/**
	 * Each call creates a new statement and overwrites the field, so close() can only close the
	 * most recent one.
	 */
	private synchronized java.sql.Statement getStatement()
		throws SQLException
	{
		statement = getConnection().createStatement();
		return statement;
	}

	// A new JDBC connection starts in auto-commit mode.
	private boolean autoCommitSetting = true;

	/**
	 * Calls the driver only when the value differs from the remembered one; startTransaction,
	 * endTransaction and a new connection do not update autoCommitSetting.
	 */
	public void setAutoCommit(boolean autoCommit)
		throws SQLException
	{
		if(autoCommitSetting!=autoCommit)
		{
			Connection conn = getConnection();
			conn.setAutoCommit(autoCommit);
			autoCommitSetting = autoCommit;
		}
	}

	boolean inTransaction = false;

	/**
	 * With auto-commit off, following statements on this connection form one transaction until
	 * endTransaction turns it back on, which under JDBC commits the pending work.
	 */
	public final void startTransaction()
		throws SQLException
	{
		inTransaction = true;
		Connection conn = getConnection();
		conn.setAutoCommit(false);
	}

	protected final void endTransaction()
		throws SQLException
	{
		inTransaction = false;
		Connection conn = getConnection();
		conn.setAutoCommit(true);
	}


	/**
	 * Created lazily, with auto-commit off, and reused until executeBatch closes it.
	 */
	private synchronized java.sql.Statement getBatchStatement()
		throws SQLException
	{
		if(batchStatement==null)
		{
			Connection conn = getConnection();

			// Auto-commit stays off from the first addBatch until executeBatch, so the batch runs
			// as one transaction committed when auto-commit is restored.
			setAutoCommit(false);
			batchStatement = conn.createStatement();
		}

		return batchStatement;
	}

	private long startTime;
	private long endTime;

	/**
	 * The timed span includes creating the statement; the caller must read and close the
	 * ResultSet, whose statement stays referenced only until the next getStatement call.
	 */
	public ResultSet executeQuery(String sql)
		throws SQLException
	{
		startTime();
		java.sql.ResultSet results = getStatement().executeQuery(sql);
		endTime();

		return results;
	}

	public boolean execute(String sql)
		throws SQLException
	{
		// Unlike executeQuery, the statement is created before timing starts, so lastQueryMS
		// covers only execution.
		java.sql.Statement statement = getStatement();
		startTime();
		boolean ret = statement.execute(sql);

		endTime();
		return ret;
	}




	/**
	 * Returns the driver's update count and records timing the same way as execute.
	 */
	public int executeUpdate(String sql)
		throws SQLException
	{
		java.sql.Statement statement = getStatement();
		startTime();
		int ret = statement.executeUpdate(sql);

		endTime();

		return ret;
	}



	/**
	 * Wall-clock milliseconds: a start of 1000 and an end of 1250 give lastQueryMS 250.
	 */
	private void startTime()
	{
		lastQueryMS = 0;
		startTime = new java.util.Date().getTime();
	}


	private void endTime()
	{
		endTime = new java.util.Date().getTime();
		lastQueryMS = endTime - startTime;
	}



	/**
	 * Unlike disconnect, this leaves the status unchanged and does not close a pending batch
	 * statement.
	 */
	public void close()
		throws SQLException
	{
		clearCache();
		if(conn!=null)
		{
			if(statement!=null)
			{
				statement.close();
				statement = null;
			}

			conn.close();
			conn = null;
		}
	}

	/**
	 * Reads one metadata row per column, with tableName used as a LIKE pattern across every
	 * catalog and schema, so "_" or "%" in the name can match other tables. IS_NULLABLE "NO" marks
	 * the field not-null; "YES" or an empty value (unknown) leaves it nullable.
	 */
	public List getTableFields(String tableName)
		throws SQLException
	{
		List fields = new ArrayList<Field>();

		Connection conn = getConnection();
		DatabaseMetaData dbMetaData = conn.getMetaData();
		ResultSet results = dbMetaData.getColumns(null, null, tableName, "%");
		while(results.next())
		{
			String name = results.getString("COLUMN_NAME");
			int jdbcTypeID = results.getInt("DATA_TYPE");
			int size = results.getInt("COLUMN_SIZE");
			int decimals = results.getInt("DECIMAL_DIGITS");
			String nullable = results.getString("IS_NULLABLE");

			Field field = new Field(name, jdbcTypeID);
			field.setSize(size);
			field.setDecimals(decimals);
			if(nullable.equalsIgnoreCase("NO"))
				field.setNotNull(true);
			else
				field.setNotNull(false);

			fields.add(field);
		}
		results.close();

		return fields;
	}


	/**
	 * Imported keys: rows where this table holds the referencing column and PKTABLE_NAME is the
	 * table it points at.
	 */
	public List getTableForeignKeys(String tableName)
		throws SQLException
	{
		return getImportExportKeys(10, tableName);
	}


	/**
	 * Exported keys: rows where other tables reference this table's key columns.
	 */
	public List getTableDependencies(String tableName)
		throws SQLException
	{
		return getImportExportKeys(20, tableName);
	}


	// type 20 reads exported keys, any other type reads imported keys
	private List getImportExportKeys(int type, String tableName)
		throws SQLException
	{
		List foreignKeys = new ArrayList<ForeignKey>();


		Connection conn = getConnection();
		try
		{
			DatabaseMetaData dbMetaData = conn.getMetaData();


			ResultSet result;

			switch(type)
			{
			case 20:

				result = dbMetaData.getExportedKeys(null, null, tableName);
				break;
			default:
				result = dbMetaData.getImportedKeys(null, null, tableName);
				break;
			}

			while(result.next())
			{
				ForeignKey fk = new ForeignKey();

				// The type, 10 or 20 from the public callers, tells later readers which direction
				// the key row was read in.
				fk.setType(type);
				fk.setPrimaryKeyTable(result.getString("PKTABLE_NAME"));
				fk.setPrimaryKeyField(result.getString("PKCOLUMN_NAME"));
				fk.setPrimaryKeyName(result.getString("PK_NAME"));

				fk.setForeignKeyTable(result.getString("FKTABLE_NAME"));
				fk.setForeignKeyField(result.getString("FKCOLUMN_NAME"));
				fk.setForeignKeyName(result.getString("FK_NAME"));

				foreignKeys.add(fk);
			}

			result.close();

		}
		catch(SQLException e)
		{
			// Some drivers do not support key metadata; the failure is logged and rethrown, not
			// swallowed.
			printStreamLog.println("WARNING: FAILD TO GET EXPORTED KEYS (Foregn Keys may not be supported)");
			throw e;
		}

		return foreignKeys;
	}


	/**
	 * Checks only the cached list of type TABLE, ignoring case, so a view name returns false.
	 */
	public boolean tableExists(String tableName)
		throws SQLException
	{
		List tables = getTables();
		return tableExists(tableName, false, tables);
	}
	

	/**
	 * Linear scan that stops at the first match; caseSensitive true uses equals, false uses
	 * equalsIgnoreCase.
	 */
	public boolean tableExists(String tableName, boolean caseSensitive, List tablesList)
		throws SQLException
	{
		boolean found = false;
		Iterator tItr = tablesList.iterator();
		while(tItr.hasNext() && !found)
		{
			String tmpTableName = (String)tItr.next();

			if(caseSensitive && tableName.equals(tmpTableName))
				found = true;
			else if(!caseSensitive && tableName.equalsIgnoreCase(tmpTableName))
				found = true;
		}

		return found;
	}


	/**
	 * For a table of n columns this makes n further imported-key lookups, one per field, via
	 * setFieldForeignKeyFields.
	 */
	public Table getTableObject(String tableName)
		throws SQLException
	{
		if(!tableExists(tableName))
			throw new IllegalArgumentException("Table [" + tableName + "] does not exist in " +
				"the database.");

		Table table = new Table(tableName);

		List fields = getTableFields(tableName);
		table.setFields(fields);

		Iterator fItr = fields.iterator();
		while(fItr.hasNext())
		{
			Field field = (Field)fItr.next();
			setFieldForeignKeyFields(tableName, field);

		}

		return table;
	}


	public List getTablesInCreateOrder()
		throws SQLException
	{
		return getTablesInCreateOrder(null);
	}


	/**
	 * Repeats passes over the remaining tables, moving each one whose referenced tables are all
	 * already ordered, and tables moved earlier in the same pass count. Example: [orders,
	 * customers] with orders referencing customers; pass one keeps orders and moves customers,
	 * pass two moves orders, giving [customers, orders]. If a pass moves nothing, as with a cycle,
	 * a self-reference or a referenced table outside the input, the rest are appended in their
	 * current order.
	 */
	public List getTablesInCreateOrder(List tables)
		throws SQLException
	{
		List orderedTables = new ArrayList<String>();

		createForeignKeyMap();

		List givenTables;
		if(tables==null)
			givenTables = new ArrayList<String>(getTables());
		else
		{
			givenTables = new ArrayList<String>();
			givenTables.addAll(tables);
		}

		String tableName;
		boolean tableAddedToOrderedList = false;
		while(givenTables.size()>0)
		{
			tableAddedToOrderedList = false;
			Iterator gtItr = givenTables.iterator();
			while(gtItr.hasNext())
			{
				tableName = (String)gtItr.next();
				System.out.println("Scanning table [" + tableName + "] for foreign key dependencies...");

				List fKeys = getTableForeignKeys(tableName);
				boolean allFKTablesFound = true;

				Iterator fkItr = fKeys.iterator();
				while(fkItr.hasNext() && allFKTablesFound)
				{
					ForeignKey fKey = (ForeignKey)fkItr.next();
					allFKTablesFound = tableExists(fKey.getPrimaryKeyTable(), false, orderedTables);
				}

				if(allFKTablesFound)
				{
					gtItr.remove();
					orderedTables.add(tableName);
					tableAddedToOrderedList = true;
				}
			}

			if(!tableAddedToOrderedList)
			{
				orderedTables.addAll(givenTables);
				givenTables.clear();
			}
		}

		return orderedTables;
	}


	/**
	 * Maps each referenced table name to the tables holding a foreign key to it, each dependant
	 * listed once.
	 */
	private Map createForeignKeyMap()
		throws SQLException
	{
		Map depMap = new HashMap<String,List>();

		List tables = getTables();
		Iterator itr = tables.iterator();
		String tableName;

		while(itr.hasNext())
		{
			tableName = (String)itr.next();

			List fKeys = getTableForeignKeys(tableName);
			Iterator fkItr = fKeys.iterator();
			while(fkItr.hasNext())
			{
				ForeignKey fKey = (ForeignKey)fkItr.next();

				String fkTable = fKey.getPrimaryKeyTable();

				List depList = (List)depMap.get(fkTable);
				if(depList==null)
				{
					depList = new ArrayList<String>();
					depMap.put(fkTable, depList);
				}

				if(!depList.contains(tableName))
					depList.add(tableName);
			}

		}

		return depMap;
	}


	/**
	 * Copies the referenced table and column from the first imported key whose referencing column
	 * equals the field name, ignoring case; a field with no match is left unchanged.
	 */
	public void setFieldForeignKeyFields(String tableName, Field field)
		throws SQLException
	{
		if(field==null)
			throw new IllegalArgumentException("Field cannot be null");

		if(!tableExists(tableName))
			throw new IllegalArgumentException("Table [" + tableName + "] does not exist in " +
				"the database.");

		List fKeys = getTableForeignKeys(tableName);

		Iterator fItr = fKeys.iterator();
		ForeignKey fKey;
		boolean found = false;
		while(fItr.hasNext() && !found)
		{
			fKey = (ForeignKey)fItr.next();
			if(fKey.getForeignKeyField().equalsIgnoreCase(field.getName()))
			{
				field.setForeignKeyField(fKey.getPrimaryKeyField());
				field.setForeignKeyTable(fKey.getPrimaryKeyTable());
				found = true;
			}
		}
	}



	public List getTables()
		throws SQLException
	{
		return getTables(true);
	}

	/**
	 * With useCache false the metadata is always read again and replaces the cached list.
	 */
	public List getTables(boolean useCache)
		throws SQLException
	{
		if(!useCache || cachedTablesList==null)
			cachedTablesList = getTables(new String[]{"TABLE"});

		return cachedTablesList;
	}

	public List getViews()
		throws SQLException
	{
		return getViews(true);
	}

	public List getViews(boolean useCache)
		throws SQLException
	{
		// Views are cached separately from tables, so refreshing one list leaves the other as it
		// was.
		if(!useCache || cachedViewsList==null)
			cachedViewsList = getTables(new String[]{"VIEW"});

		return cachedViewsList;
	}


	/**
	 * Column 3 of the getTables result is TABLE_NAME; names are sorted case-insensitively, so "b"
	 * comes before "C".
	 */
	public List getTables(String[] tableTypes)
		throws SQLException
	{
		List tableNames = new ArrayList<String>();

		Connection conn = getConnection();
		if(conn == null)
			throw new IllegalStateException("Failed to getTables(...).  Could not connect to database.");

		DatabaseMetaData dbMetaData = conn.getMetaData();

		ResultSet result = dbMetaData.getTables(null, null, "%", tableTypes);
		while(result.next())
			tableNames.add(result.getString(3));

		result.close();

		Collections.sort(tableNames, String.CASE_INSENSITIVE_ORDER);

		return tableNames;
	}


	//=============== Getters/Setters
	public boolean isConnected()
	{
		// Checks only that a reference is held, not whether the connection is still open.
		return conn != null;
	}

	public String getUrl()
	{
		return url;
	}

	public void setUrl(String url)
	{
		this.url = url;
	}

	public String getDriver()
	{
		return driver;
	}

	public void setDriver(String driver)
	{
		this.driver = driver;
	}

	public String getUsername()
	{
		return username;
	}

	public void setUsername(String username)
	{
		this.username = username;
	}

	public String getPassword()
	{
		return password;
	}

	public void setPassword(String password)
	{
		this.password = password;
	}


	//-- PROPERTY CHANGE LISTENERS -- For handling property changes to the
	//	 Database from multiple classes.

	//Registers PropertyChangeListeners with Database
	public void addPropertyChangeListener(java.beans.PropertyChangeListener l)
	{
		propertyChangeSupport.addPropertyChangeListener(l);
	}

	public void removePropertyChangeListener(java.beans.PropertyChangeListener l)
	{
		propertyChangeSupport.removePropertyChangeListener(l);
	}

	/** Getter for status.
	 * @return Value of status.
	 */
	public int getStatus()
	{
		return this.status;
	}

	/** Setter for status.
	 * @param status New value of status.
	 */
	public void setStatus(int status)
	{
		// PropertyChangeSupport fires nothing when old and new values are equal, so setting the
		// same status twice notifies listeners once.
		int oldStatus = this.status;
		this.status = status;
		propertyChangeSupport.firePropertyChange("status", new Integer(oldStatus),
			new Integer(status));
	}

	/** Getter for alias.
	 * @return Value of alias.
	 */
	public String getAlias()
	{
		return this.alias;
	}

	/** Setter for alias.
	 * @param alias New value of alias.
	 */
	public void setAlias(String alias)
	{
		this.alias = alias;
	}

	/** Getter for jdbcDriverManager.
	 * @return Value of jdbcDriverManager.
	 */
	public JDBCDriverManager getJdbcDriverManager()
	{
		return this.jdbcDriverManager;
	}

	/** Setter for jdbcDriverManager.
	 * @param jdbcDriverManager New value of jdbcDriverManager.
	 */
	public void setJdbcDriverManager(JDBCDriverManager jdbcDriverManager)
	{
		this.jdbcDriverManager = jdbcDriverManager;
	}

	/** Getter for vendorName.
	 * @return Value of vendorName.
	 */
	public String getVendorName()
	{
		return this.vendorName;
	}

	/** Setter for vendorName.
	 * @param vendorName New value of vendorName.
	 */
	public void setVendorName(String vendorName)
	{
		this.vendorName = vendorName;
	}


	/** Getter for last time of query in milliseconds.
	 * @return Value of lastQueryMS
	 */
	public long getLastQueryMS()
	{
		return this.lastQueryMS;
	}


	/**
	 * Adds provided sql to a batch of statements to be executed
	 * when executeBatch() is called.
	 * @param sql statement to add to the batch
	 * @throws SQLException
	 */
	public void addBatch(String sql)
		throws SQLException
	{
		// Every call before executeBatch adds to the same statement, so a batch collects SQL from
		// any number of calls.
		java.sql.Statement statement = getBatchStatement();
		statement.addBatch(sql);
	}

	/**
	 * Execute batched statements.
	 * @return update counts of the batch, empty if no batch was started
	 * @throws SQLException
	 */
	public int[] executeBatch()
		throws SQLException
	{
		// Returns an empty array when no batch was started. Closing the statement means the next
		// addBatch begins a new batch; turning auto-commit back on commits this one.
		int[] results = new int[]{};
		if(batchStatement!=null)
		{
			results = batchStatement.executeBatch();
			batchStatement.close();
			batchStatement = null;

			setAutoCommit(true);
		}

		return results;
	}






	public PrintStream getPrintStreamLog() {
		return printStreamLog;
	}

	public void setPrintStreamLog(PrintStream printStreamLog) {
		this.printStreamLog = printStreamLog;
	}
}
