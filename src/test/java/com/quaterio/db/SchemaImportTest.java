/*
 * Runs SchemaImport on script files written to a temporary folder and executed against an
 * in-memory database, with the log captured in memory. The tests cover statement splitting:
 * multi-line statements, doubled quotes, semicolons inside quotes and ^-delimited blocks. They
 * also cover stopping at the first failing statement, batch mode, the slash quote mode, and the
 * GUI progress dialog, including its Cancel button.
 */
package com.quaterio.db;

import static com.quaterio.db.DatabaseTest.column;
import static com.quaterio.db.DatabaseTest.newDatabase;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SchemaImportTest
{
	/**
	 * The folder is injected per test, and importOf overwrites script.sql inside it on each call.
	 */
	@TempDir
	Path dir;

	private final Database db = newDatabase();
	private final ByteArrayOutputStream log = new ByteArrayOutputStream();

	/** A SchemaImport of the given script lines, set up as main sets it up, logging to log. */
	private SchemaImport importOf(String... lines)
		throws IOException
	{
		// Files.write ends each given line with the line separator.
		Path script = Files.write(dir.resolve("script.sql"), List.of(lines));
		SchemaImport schemaImport = new SchemaImport(db, script.toString());
		schemaImport.setShowGUIProgress(false);
		schemaImport.setShowConsoleProgress(true);
		// The PrintStream flushes automatically, so the log bytes are complete when the assertions
		// read them.
		schemaImport.setLogPrintStream(new PrintStream(log, true));
		return schemaImport;
	}

	@Test
	void importsAScript()
		throws Exception
	{
		SchemaImport schemaImport = importOf(
			"CREATE TABLE PERSON (",
			"  ID INT PRIMARY KEY,",
			"  NAME VARCHAR(40)",
			");",
			"INSERT INTO PERSON VALUES (1, 'O''Brien');",
			"INSERT INTO PERSON VALUES (2, 'semi; colon');",
			"INSERT INTO PERSON VALUES (3, 'Bob');",
			"UPDATE PERSON SET NAME = 'Ann' WHERE NAME = 'Bob';",
			"SELECT NAME",
			"FROM PERSON;",
			"^CREATE PROCEDURE ADD_PERSON() MODIFIES SQL DATA",
			"  BEGIN ATOMIC INSERT INTO PERSON VALUES (4, 'Dee'); END^",
			"CALL ADD_PERSON();");
		// The procedure body contains its own semicolons, so ^...^ must keep it as one statement;
		// its CALL then inserts row 4, Dee. The quoted 'semi; colon' stays whole, and 'O''Brien'
		// is stored as O'Brien.
		assertTrue(schemaImport.execute());
		assertEquals(List.of("O'Brien", "semi; colon", "Ann", "Dee"),
			column(db, "SELECT NAME FROM PERSON ORDER BY ID"));
		// Console progress is expected to print a percentage, such as 50% partway through.
		assertTrue(log.toString().contains(" 50%)"));
		assertTrue(log.toString().endsWith("Schema Import Completed." + System.lineSeparator()));
	}

	@Test
	void stopsAtAFailingStatement()
		throws Exception
	{
		SchemaImport schemaImport = importOf(
			"CREATE TABLE T (ID INT);",
			"INSERT INTO T VALUES (1);",
			"INSERT INTO NO_SUCH VALUES (2);",
			"INSERT INTO T VALUES (3);");
		assertFalse(schemaImport.execute());
		assertTrue(schemaImport.getLastErrorMessage().contains("Attempted Query: [INSERT INTO NO_SUCH VALUES (2)]"));
		assertTrue(log.toString().contains("DATABASE ERROR"));
		assertTrue(log.toString().contains("ERROR Line: 2"));
		assertFalse(log.toString().contains("Schema Import Completed."));
		assertEquals(List.of("1"), column(db, "SELECT ID FROM T"));

		// A script that does not exist makes execute return false.
		assertFalse(new SchemaImport(db, dir.resolve("missing.sql").toString()).execute());
	}

	@Test
	void batchSendsUpdatesAfterTheWholeFile()
		throws Exception
	{
		SchemaImport schemaImport = importOf(
			"CREATE TABLE T (ID INT);",
			"INSERT INTO T VALUES (1);",
			"INSERT INTO T VALUES (2);",
			"CREATE TABLE COPY AS (SELECT ID FROM T) WITH DATA;");
		schemaImport.setPerformBatchUpdate(true);
		assertTrue(schemaImport.execute());
		assertEquals(List.of("1", "2"), column(db, "SELECT ID FROM T ORDER BY ID"));
		// COPY copied zero rows, so its CREATE ran before the queued INSERTs reached the database,
		// even though both rows are in T by the end.
		assertEquals(List.of("0"), column(db, "SELECT COUNT(*) FROM COPY"));
	}

	@Test
	void slashModeSendsDoubledQuotesAsBackslashQuote()
		throws Exception
	{
		SchemaImport schemaImport = importOf(
			"CREATE TABLE T (NAME VARCHAR(20));",
			"INSERT INTO T VALUES ('O''Brien');");
		schemaImport.setSingleQuoteMode(SchemaImport.SINGLE_QUOTE_SLASH);
		// Slash mode rewrites '' as \'; HSQLDB reads that as standard SQL, so the statement fails
		// and the error shows the rewritten text.
		assertFalse(schemaImport.execute());
		assertTrue(schemaImport.getLastErrorMessage().contains("('O\\'Brien')"));
	}

	/**
	 * Runs the import on its own thread and tells whether a progress dialog showed meanwhile,
	 * pressing its Cancel when cancel is set.
	 */
	private static boolean showsProgressDialog(SchemaImport schemaImport, boolean cancel)
		throws Exception
	{
		// SchemaImport is Runnable; here the test thread polls every 20 ms for a showing dialog
		// while the import runs.
		Thread thread = new Thread(schemaImport);
		thread.start();
		boolean shown = false;
		while(thread.isAlive() && !shown)
		{
			for(Window window : Window.getWindows())
				if(window instanceof JDialog && window.isShowing())
				{
					shown = true;
					// ProgressMonitor's dialog is a JOptionPane whose only option is Cancel;
					// setting that value on the event thread marks the monitor as canceled.
					JOptionPane pane = (JOptionPane)((JDialog)window).getContentPane().getComponent(0);
					if(cancel)
						SwingUtilities.invokeAndWait(() -> pane.setValue(pane.getOptions()[0]));
				}
			Thread.sleep(20);
		}
		// join waits for the import to finish, so later checks see its final state.
		thread.join();
		return shown;
	}

	@Test
	void showsAProgressWindowForALongScript()
		throws Exception
	{
		assumeFalse(GraphicsEnvironment.isHeadless());
		// Each statement takes tens of milliseconds, so the import outlasts the monitor's decision.
		String[] lines = new String[30];
		Arrays.fill(lines, "SELECT COUNT(*) FROM UNNEST(SEQUENCE_ARRAY(1, 100000, 1));");
		SchemaImport schemaImport = importOf(lines);
		schemaImport.setShowGUIProgress(true);
		assertTrue(showsProgressDialog(schemaImport, false));

		// importOf leaves GUI progress off, so no dialog appears.
		assertFalse(showsProgressDialog(importOf(lines), false));

		// Cancel stops the import: the batched insert is not sent.
		lines[0] = "CREATE TABLE T (ID INT);";
		lines[1] = "INSERT INTO T VALUES (1);";
		// Clears earlier runs' output, so the completion check reads only this run.
		log.reset();
		schemaImport = importOf(lines);
		schemaImport.setShowGUIProgress(true);
		schemaImport.setPerformBatchUpdate(true);
		assertTrue(showsProgressDialog(schemaImport, true));
		assertFalse(log.toString().contains("Schema Import Completed."));
		// The count query succeeds, so T's CREATE ran at once, while the batched INSERT was never
		// sent.
		assertEquals(List.of("0"), column(db, "SELECT COUNT(*) FROM T"));
	}
}
