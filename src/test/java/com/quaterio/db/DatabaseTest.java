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
	static final String DRIVER = "org.hsqldb.jdbc.JDBCDriver";
	private static int dbCount = 0;

	/** A new, empty HSQLDB database in memory. */
	static Database newDatabase()
	{
		return new Database(DRIVER, "jdbc:hsqldb:mem:test" + (++dbCount) + ";hsqldb.tx=mvcc", "SA", "");
	}

	/** The first column of each row that sql returns. */
	static List<String> column(Database db, String sql)
		throws SQLException
	{
		List<String> values = new ArrayList<>();
		ResultSet results = db.executeQuery(sql);
		while(results.next())
			values.add(results.getString(1));
		return values;
	}

	private final Database db = newDatabase();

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
		db.addPropertyChangeListener(e -> statuses.add(e.getNewValue()));
		db.getConnection();
		assertEquals(List.of(Database.STATUS_CONNECTING, Database.STATUS_CONNECTED), statuses);
		assertTrue(db.isConnected());

		db.disconnect();
		assertEquals(Database.STATUS_DISCONNECTED, db.getStatus());
		assertFalse(db.isConnected());

		Database noDriver = new Database(DRIVER, "jdbc:nosuch:db", "SA", "");
		assertNull(noDriver.createConnection());
		assertEquals(Database.STATUS_ERROR, noDriver.getStatus());
		assertFalse(noDriver.isConnected());
	}

	@Test
	void connectsThroughDriverJarOffTheClassPath()
		throws Exception
	{
		assertThrows(ClassNotFoundException.class, () -> Class.forName("org.h2.Driver"));
		Database h2 = new Database("org.h2.Driver", "jdbc:h2:mem:loaded", "sa", "");
		h2.setJdbcDriverManager(new JDBCDriverManager(new File[]{new File("target/h2.jar")}));

		h2.getConnection();
		assertEquals(Database.STATUS_CONNECTED, h2.getStatus());
		assertEquals(List.of("2"), column(h2, "SELECT 1 + 1"));
		h2.close();
	}
}
