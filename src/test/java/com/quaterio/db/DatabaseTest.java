/*
 * Tests Database against in-memory HSQLDB databases. They cover connection status events, loading
 * a driver from a jar outside the class path, plain statements, batches and transactions. They
 * also cover the cached table and view lists, table descriptions built as Table, Field and
 * ForeignKey objects, and the ordering of tables so that referenced tables come first. Each test
 * gets a fresh database, because JUnit Jupiter makes a new instance per test method and
 * newDatabase numbers each URL. A second Database opened on the same URL acts as another session,
 * which tells committed work apart from uncommitted work.
 */
package com.quaterio.db;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quaterio.db.schema.Field;
import com.quaterio.db.schema.ForeignKey;
import com.quaterio.db.schema.Table;

import java.io.File;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class DatabaseTest
{
	/**
	 * The HSQLDB driver is expected on the test class path, unlike the H2 driver loaded below.
	 */
	static final String DRIVER = "org.hsqldb.jdbc.JDBCDriver";
	/**
	 * This counter is static, so every caller of newDatabase gets a distinct name (test1, test2,
	 * ...), including the other test classes that import it.
	 */
	private static int dbCount = 0;

	/** A new, empty HSQLDB database in memory. */
	static Database newDatabase()
	{
		// The hsqldb.tx=mvcc setting puts HSQLDB in MVCC mode, so the reads from a second session
		// in the batch and transaction tests see committed rows without waiting on the first
		// session's locks.
		return new Database(DRIVER, "jdbc:hsqldb:mem:test" + (++dbCount) + ";hsqldb.tx=mvcc", "SA", "");
	}

	/** The first column of each row that sql returns. */
	static List<String> column(Database db, String sql)
		throws SQLException
	{
		// getString(1) returns every value as text, so a COUNT(*) of two rows comes back as "2".
		List<String> values = new ArrayList<>();
		ResultSet results = db.executeQuery(sql);
		while(results.next())
			values.add(results.getString(1));
		return values;
	}

	/**
	 * This is made per test instance, so no two test methods share tables.
	 */
	private final Database db = newDatabase();

	/**
	 * The chain is A_ORDERS referencing B_CUSTOMER, which references C_REGION. The names sort in
	 * reverse of that chain, so an order that merely sorted by name would fail the ordering test.
	 */
	private void createShop()
		throws SQLException
	{
		db.execute("CREATE TABLE C_REGION (ID INT PRIMARY KEY)");
		db.execute("CREATE TABLE B_CUSTOMER (ID INT PRIMARY KEY, NAME VARCHAR(40) NOT NULL, " +
			"CREDIT DECIMAL(8,2), REGION_ID INT REFERENCES C_REGION(ID))");
		db.execute("CREATE TABLE A_ORDERS (ID INT PRIMARY KEY, CUSTOMER_ID INT REFERENCES B_CUSTOMER(ID))");
	}

	@Test
	void connectReportsStatusAndDisconnects()
		throws SQLException
	{
		List<Object> statuses = new ArrayList<>();
		// The listener records the new value of every property change, so the list holds the
		// status sequence in the order it was fired.
		db.addPropertyChangeListener(e -> statuses.add(e.getNewValue()));
		db.getConnection();
		assertEquals(List.of(Database.STATUS_CONNECTING, Database.STATUS_CONNECTED), statuses);
		assertTrue(db.isConnected());

		db.disconnect();
		assertEquals(Database.STATUS_DISCONNECTED, db.getStatus());
		assertFalse(db.isConnected());

		// No driver accepts this URL, so createConnection throws and the status is left as ERROR;
		// addBatch is expected to throw SQLException as well.
		Database noDriver = new Database(DRIVER, "jdbc:nosuch:db", "SA", "");
		assertThrows(SQLException.class, noDriver::createConnection);
		assertEquals(Database.STATUS_ERROR, noDriver.getStatus());
		assertFalse(noDriver.isConnected());
		assertThrows(SQLException.class, () -> noDriver.addBatch("INSERT INTO T VALUES (1)"));
	}

	@Test
	void connectsThroughDriverJarOffTheClassPath()
		throws Exception
	{
		// This proves that H2 is not on the class path, so the connection below can only succeed
		// through JDBCDriverManager's loader over target/h2.jar, which must exist before the test
		// runs.
		assertThrows(ClassNotFoundException.class, () -> Class.forName("org.h2.Driver"));
		Database h2 = new Database("org.h2.Driver", "jdbc:h2:mem:loaded", "sa", "");
		h2.setJdbcDriverManager(new JDBCDriverManager(new File[]{new File("target/h2.jar")}));

		h2.getConnection();
		assertEquals(Database.STATUS_CONNECTED, h2.getStatus());
		assertEquals(List.of("2"), column(h2, "SELECT 1 + 1"));
		h2.close();
	}

	@Test
	void executesQueriesUpdatesAndStatements()
		throws SQLException
	{
		db.execute("CREATE TABLE T (ID INT, NAME VARCHAR(20))");
		// One INSERT with two row values counts as two updated rows.
		assertEquals(2, db.executeUpdate("INSERT INTO T VALUES (1, 'a'), (2, 'b')"));
		assertEquals(List.of("a", "b"), column(db, "SELECT NAME FROM T ORDER BY ID"));
	}

	@Test
	void executesBatches()
		throws SQLException
	{
		db.execute("CREATE TABLE T (ID INT)");
		// An empty batch gives a zero-length array rather than failing.
		assertEquals(0, db.executeBatch().length);

		db.addBatch("INSERT INTO T VALUES (1)");
		db.addBatch("INSERT INTO T VALUES (2)");
		// Adding to a batch turns autocommit off on the shared connection.
		assertFalse(db.getConnection().getAutoCommit());
		assertArrayEquals(new int[]{1, 1}, db.executeBatch());
		Database other = new Database(DRIVER, db.getUrl(), "SA", "");
		// The second session sees both rows, so executeBatch has committed them.
		assertEquals(List.of("1", "2"), column(other, "SELECT ID FROM T ORDER BY ID"));
	}

	@Test
	void endTransactionCommits()
		throws SQLException
	{
		db.execute("CREATE TABLE T (ID INT)");
		db.startTransaction();
		db.executeUpdate("INSERT INTO T VALUES (1)");
		db.executeUpdate("INSERT INTO T VALUES (2)");
		Database other = new Database(DRIVER, db.getUrl(), "SA", "");
		// While the transaction is open the other session counts 0 rows; after endTransaction it
		// counts 2.
		assertEquals(List.of("0"), column(other, "SELECT COUNT(*) FROM T"));

		db.endTransaction();
		assertEquals(List.of("2"), column(other, "SELECT COUNT(*) FROM T"));
	}

	@Test
	void listsTablesAndViewsFromTheCache()
		throws SQLException
	{
		db.execute("CREATE TABLE B_ONE (ID INT)");
		db.execute("CREATE TABLE A_TWO (ID INT)");
		db.execute("CREATE VIEW V_ONE AS SELECT ID FROM B_ONE");
		// The list is sorted by name, so A_TWO comes first although it was created second; the
		// view appears only in getViews.
		assertEquals(List.of("A_TWO", "B_ONE"), db.getTables());
		assertEquals(List.of("V_ONE"), db.getViews());
		// The name lookup ignores case.
		assertTrue(db.tableExists("b_One"));

		db.execute("CREATE TABLE C_THREE (ID INT)");
		// C_THREE was created after the list was cached, so it is not found until getTables(false)
		// reads the metadata again and refreshes the cache.
		assertFalse(db.tableExists("C_THREE"));
		assertEquals(List.of("A_TWO", "B_ONE", "C_THREE"), db.getTables(false));
		assertTrue(db.tableExists("c_three"));
	}

	@Test
	void describesTablesAndTheirKeys()
		throws SQLException
	{
		createShop();
		Table customer = db.getTableObject("B_CUSTOMER");
		List fields = customer.getFields();
		assertEquals(4, fields.size());

		// Fields keep column order: index 1 is NAME, and VARCHAR(40) NOT NULL gives size 40 and
		// notNull true.
		Field name = (Field)fields.get(1);
		assertEquals("NAME", name.getName());
		assertEquals(Types.VARCHAR, name.getJdbcTypeID());
		assertEquals(40, name.getSize());
		assertTrue(name.isNotNull());
		assertNull(name.getForeignKeyTable());

		Field credit = (Field)fields.get(2);
		// DECIMAL(8,2) is read as size 8 and 2 decimals.
		assertEquals(8, credit.getSize());
		assertEquals(2, credit.getDecimals());
		assertFalse(credit.isNotNull());

		Field region = (Field)fields.get(3);
		assertEquals("C_REGION", region.getForeignKeyTable());
		assertEquals("ID", region.getForeignKeyField());

		// getTableForeignKeys lists the keys this table holds, while getTableDependencies lists
		// the keys in other tables that point at it: B_CUSTOMER's REGION_ID points at C_REGION.
		ForeignKey key = (ForeignKey)db.getTableForeignKeys("B_CUSTOMER").get(0);
		assertEquals("C_REGION", key.getPrimaryKeyTable());
		List dependencies = db.getTableDependencies("C_REGION");
		assertEquals(1, dependencies.size());
		assertEquals("B_CUSTOMER", ((ForeignKey)dependencies.get(0)).getForeignKeyTable());

		assertThrows(IllegalArgumentException.class, () -> db.getTableObject("NO_SUCH"));
	}

	@Test
	void ordersTablesForCreation()
		throws SQLException
	{
		createShop();
		List<String> createOrder = List.of("C_REGION", "B_CUSTOMER", "A_ORDERS");
		// C_REGION references nothing, B_CUSTOMER needs C_REGION and A_ORDERS needs B_CUSTOMER;
		// the call also fills the table cache, as tableExists then shows.
		assertEquals(createOrder, db.getTablesInCreateOrder());
		assertTrue(db.tableExists("A_ORDERS"));

		List<String> given = new ArrayList<>(List.of("A_ORDERS", "B_CUSTOMER", "C_REGION"));
		assertEquals(createOrder, db.getTablesInCreateOrder(given));
		// The overload returns a new ordered list and leaves the caller's list unchanged.
		assertEquals(List.of("A_ORDERS", "B_CUSTOMER", "C_REGION"), given);
	}

	@Test
	void appendsTablesInACycleLast()
		throws SQLException
	{
		db.execute("CREATE TABLE P_ONE (ID INT PRIMARY KEY, Q_ID INT)");
		db.execute("CREATE TABLE Q_TWO (ID INT PRIMARY KEY, P_ID INT REFERENCES P_ONE(ID))");
		// P_ONE and Q_TWO reference each other, so neither can precede the other. Z_BASE depends
		// on nothing and comes first, and the two cycle tables follow at the end.
		db.execute("ALTER TABLE P_ONE ADD FOREIGN KEY (Q_ID) REFERENCES Q_TWO(ID)");
		db.execute("CREATE TABLE Z_BASE (ID INT PRIMARY KEY)");
		assertEquals(List.of("Z_BASE", "P_ONE", "Q_TWO"), db.getTablesInCreateOrder());
	}
}
