/*
 * Reads a text file of SQL statements one character at a time, splits it into statements and runs
 * each against a Database. execute drives the whole import: it sets up a Swing ProgressMonitor or
 * console progress, makes sure the database is connected, then pulls characters from readChar
 * until end of file. End of file arrives as an EOFException, which counts as success. A statement
 * ends at a ';' outside quoted literals and '^' sections. INSERT, UPDATE and DELETE statements go
 * to executeUpdate or into a batch, and all others go to execute. execute and readChar share the
 * reader and the read position through fields, and the reader and database are closed before
 * execute returns.
 */
package com.quaterio.db;

import java.awt.Component;
import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.FileReader;
import java.io.PrintStream;
import java.sql.SQLException;
import java.util.ArrayList;

import javax.swing.JFrame;
import javax.swing.ProgressMonitor;

/**
 * execute sets br back to null when it finishes, so a later call reopens the file and reads it
 * again from the start.
 */
public class SchemaImport implements Runnable {
	private static final String STMNT_TERMINATOR = ";";
	private static final String START_COMMENT = "/*";
	private static final String END_COMMENT = "*/";
	protected PrintStream logPrintStream = null;
	private ArrayList databases;
	private Component parentComponent;
	private Database database;
	private String filename;
	private boolean performBatchUpdate = false;
	private char newChar;
	/**
	 * Index in readLine of the next character to return; a value equal to the line length means
	 * the line end '\n' comes next, and anything greater makes readChar read the next line.
	 */
	private int readPos;
	private BufferedReader br;
	private String readLine;
	
	/**
	 * With DOUBLE_SINGLE_QUOTE, a doubled quote inside a literal is kept as two quotes; with
	 * SINGLE_QUOTE_SLASH it is rewritten as a backslash and a quote.
	 */
	public static final int DOUBLE_SINGLE_QUOTE = 10;
	public static final int SINGLE_QUOTE_SLASH = 20;
	private int singleQuoteMode = DOUBLE_SINGLE_QUOTE;
	
	/**
	 * Created by setShowGUIProgress(true), used as the ProgressMonitor parent when no
	 * parentComponent is set, and disposed at the end of execute.
	 */
	private JFrame tempFrame = null;
	private ProgressMonitor pm = null;
	private boolean showConsoleProgress = false;
	private boolean showGUIProgress;
	
	private String lastErrorMessage = "";
	
	/**
	 * The constructor logs to System.out, leaves console progress off, and turns GUI progress on,
	 * which creates a JFrame at once.
	 */
	public SchemaImport(Database db, String inFilename) {
		logPrintStream = System.out;
		database = db;
		filename = inFilename;
		setShowGUIProgress(true);
	}
	
	public boolean execute() throws SQLException {
	  boolean success = false;
		lastErrorMessage = "";
		showProgress("Importing from file [" + filename + "]...", true);
		showProgress("Reading file size...", false);
		File file = new File(filename);
		// This byte count is the progress maximum while readCount counts characters, so progress
		// is approximate. File.length gives 0 for a missing file, which keeps the ProgressMonitor
		// from being created.
		int filesize = (int) file.length();
		showProgress("complete.", true);
		
		// The ProgressMonitor needs both a parent and a non-empty file; otherwise progress goes to
		// the console. Without a parent component, GUI progress uses tempFrame.
		Component pmParent = (parentComponent == null && showGUIProgress) ? tempFrame : parentComponent;
		if (pmParent != null && filesize > 0) {
			pm = new ProgressMonitor(pmParent, "Importing Schema", "", 0, filesize);
			pm.setMillisToPopup(0);
		}
		
		// Make sure the database is connected.
		showProgress("Establishing connection to database...", false);
		if (database.getStatus() != Database.STATUS_CONNECTED) {
			database.getConnection();
		}
		showProgress("complete.", true);
		
		// Counts the '\n' characters returned so far, so it is the number of lines fully read when
		// an error occurs.
		int currentLine = 0;
		StringBuffer query = new StringBuffer();
	  try {
	  	// Console progress prints a five-character "  0%)" field that later updates overwrite with
	  	// five backspaces.
	  	if (pm == null) {
	  		showProgress("Executing sql...", true);
	  		showProgress("Import Progress (  0%)", false);
	  	}
	  	boolean stop = false;
	  	int readCount = 0;
	  	int lastProgressComplete = 0;
	  	boolean queryComplete = false;
	  	boolean inQuoteSection = false;
	  	boolean inExactQuerySection = false;
	  	// Without a ProgressMonitor, stop never becomes true, so the loop ends only through an
	  	// exception, normally the EOFException from readChar.
	  	while (!stop) {
	  		readCount++;
	  		if (pm != null) {
	  			pm.setProgress(readCount);
	  			stop = pm.isCanceled();
	  		} else {
	  			// With filesize 200 and readCount 50, complete is 0.25, which gives "25", padded
	  			// to " 25" and printed as " 25%)", only when the whole percent changes.
	  			float complete = (float) readCount / filesize;
	  			if (lastProgressComplete != (int) (complete * 100)) {
	  				String progress = Integer.toString((int) (complete * 100));
	  				while (progress.length() < 3) {
	  					progress = " " + progress;
	  				}
  					showProgress("\b\b\b\b\b" + progress + "%)", false);
  					lastProgressComplete = (int) (complete * 100);
	  			}
	  		}
	  		char input = readChar();
	  		switch (input) {
	  			// A tab or line end inside a statement is kept, so the words on either side stay
	  			// apart; one before a statement starts is dropped.
	  			case '\t': if (query.length() > 0) query.append(input); break;
	  			case '\n': {
	  				currentLine++;
	  				if (query.length() > 0) query.append(input);
	  				break;
	  			}
	  			// A quote reads the next character too. Two quotes in a row are appended together
	  			// and never toggle inQuoteSection; after a lone quote the section toggles and the
	  			// next character goes back to the reader, so a ';' right after a literal ends the
	  			// statement.
	  			case '\'': {
	  				char currentChar = input;
	  				readCount++;
	  				char nextChar = readChar();
	  				switch (singleQuoteMode) {
	  					case DOUBLE_SINGLE_QUOTE: {
	  						if (inQuoteSection) {
	  							if (nextChar != '\'') {
	  								inQuoteSection = !inQuoteSection;
	  							}
	  						} else {
	  							// Not in a quote section
	  							if (nextChar != '\'') {
	  								inQuoteSection = !inQuoteSection;
	  							}
	  						}
	  						query.append(currentChar);
	  						if (nextChar == '\'') query.append(nextChar);
	  						break;
	  					}
	  					case SINGLE_QUOTE_SLASH: {
	  						if (inQuoteSection) {
	  							if (nextChar != '\'') {
	  								inQuoteSection = !inQuoteSection;
	  							} else {
	  								// Two consecutive single quotes: escape with a backslash
	  								currentChar = '\\';
	  							}
	  						} else {
	  							// Not in a quote section
	  							if (nextChar != '\'') {
	  								inQuoteSection = !inQuoteSection;
	  							}
	  						}
	  						query.append(currentChar);
	  						if (nextChar == '\'') query.append(nextChar);
	  						break;
	  					}
	  				}
	  				// Undoing the single readPos increment from readChar pushes nextChar back,
	  				// whether it was a line's '\n' or the first character of a newly read line.
	  				// For example, in 'it''s' the doubled quote stays inside the literal, and the
	  				// final quote before ';' closes it.
	  				if (nextChar != '\'') {
	  					readPos--;
	  					readCount--;
	  				}
	  				break;
	  			}
	  			// A ';' that ends a statement is not added to it.
	  			case ';': {
	  				if (!inQuoteSection && !inExactQuerySection) {
	  					queryComplete = true;
	  				} else {
	  					query.append(input);
	  				}
	  				break;
	  			}
	  			
	  			// '^' toggles a section in which ';' does not end the statement.
	  			case '^': {
	  				// Neither '^' is added to the statement, and the closing one ends it, so
	  				// "^BEGIN a; b; END^" runs as one statement with both inner semicolons. A ';'
	  				// that follows then finds an empty buffer and is skipped.
	  				inExactQuerySection = !inExactQuerySection;
	  				if (!inExactQuerySection) {
	  					// No longer in the exact query section.
	  					queryComplete = true;
	  				}
	  				break;
	  			}
	  			default: {
	  				query.append(input);
	  				break;
	  			}
	  		}
	  		if (queryComplete) {
	  			String queryString = query.toString();
	  			if (!queryString.equals("")) {
	  				boolean performUpdate = false;
		  			// The prefix is uppercased, so lowercase "insert" also counts. Only statements
		  			// longer than 10 characters are tested: "DELETE FROM t" qualifies, while the
		  			// 8-character "DELETE t" goes through execute.
		  			if (queryString.length() > 10) {
		  				String first = queryString.substring(0, 10).toUpperCase();
		  				if (first.startsWith("INSERT") ||
		  						first.startsWith("UPDATE") ||
		  						first.startsWith("DELETE")) {
		  					performUpdate = true;
		  				}
		  			}
		  			if (performUpdate) {
		  				// Batched statements build up until the finally block runs them all at
		  				// once.
		  				if (performBatchUpdate) {
		  					database.addBatch(queryString);
		  				} else {
		  					database.executeUpdate(queryString);
		  				}
			  		} else {
			  			database.execute(queryString);
			  		}
	  			}
	  			// The buffer is cleared only after a statement has run, so when a statement fails,
	  			// query still holds it for the error report.
	  			query = new StringBuffer();
	  			queryComplete = false;
	  		}
	  	} // end while not stop
	  	// Cancelling the progress monitor stops the import unfinished.
	  	success = !stop;
	  	
	  } catch (EOFException eofe) {
	  	setLastErrorMessage(eofe.getMessage());
	  	if (showConsoleProgress) System.out.println("\b\b\b\b\b100%)");
	  	showProgress("End of file reached.", true);
	  	success = true;
	  } catch (java.io.FileNotFoundException fnfe) {
	  	setLastErrorMessage(fnfe.getMessage());
	  	showProgress("File ERROR: " + fnfe.getMessage(), true);
	  	showProgress("Could not find script file.\n\n", true);
	  	success = false;
	  } catch (java.io.IOException ioe) {
	  	setLastErrorMessage(ioe.getMessage());
	  	showProgress("IO ERROR: " + ioe.getMessage(), true);
	  	success = false;
		} catch (SQLException sqle) {
			String attemptedQuery = "Attempted Query: [" + query.toString() + "]";
			setLastErrorMessage(sqle.getMessage() + "\n" + attemptedQuery);
			if (showConsoleProgress) {
				System.out.println("DATABASE ERROR");
				System.out.println(attemptedQuery);
				System.out.println("SQL ERROR: " + sqle.getMessage());
				System.out.println("ERROR Line: " + currentLine);
				System.out.println("\n\n");
			}
			showProgress("DATABASE ERROR", true);
			showProgress(attemptedQuery, true);
			showProgress("SQL ERROR: " + sqle.getMessage(), true);
			showProgress("ERROR Line: " + currentLine, true);
			showProgress("\n\n", true);
			success = false;
		} catch (Exception e) {
			e.printStackTrace();
			setLastErrorMessage(e.getMessage());
			showProgress("ERROR: " + e.getMessage(), true);
			success = false;
		} finally {
			// The batch runs only when the loop succeeded and was not cancelled. A batch failure
			// turns the result into failure.
			if (success && performBatchUpdate) {
				System.out.println("Executing Batch Update...");
				showProgress("Executing Batch Update...", true);
  			if (pm != null) pm.setNote("Executing Batch Update...");
				try {
					database.executeBatch();
				} catch (SQLException sqle) {
					showProgress("BATCH UPDATE DATABASE ERROR", true);
					showProgress("SQL ERROR: " + sqle.getMessage(), true);
					sqle.printStackTrace();
					success = false;
				}
			}
			// The database is closed even if it was already connected before execute was called.
			// Errors while closing are ignored.
			try {
				if (br != null) br.close();
				if (database != null) database.close();
			} catch (Exception e) { }
			br = null;
		}
		if (success) {
			showProgress("Schema Import Completed.", true);
		}
		
		// The monitor is moved to its maximum before closing, even after a failure.
		if (pm != null) {
			pm.setProgress(filesize);
			pm.close();
		}
		
		if (tempFrame != null) {
			tempFrame.dispose();
		}
		
		return success;
	}
	
	private void showProgress(String text, boolean newLine) {
		if (showConsoleProgress) {
			if (newLine) {
				logPrintStream.println(text);
			} else {
				logPrintStream.print(text);
			}
		}
	}
	
	/**
	 * Returns the character read just before the most recent one on the current line, or a space
	 * when fewer than two have been read from it.
	 */
	private char prevChar() {
		if (readPos > 1) {
			return readLine.charAt(readPos - 2);
		}
		return ' ';
	}
	
	/**
	 * Returns the file one character at a time, opening it lazily on first call. The end of each
	 * line, an empty one too, is returned as '\n' before the next line is read.
	 */
	private char readChar() throws java.io.IOException, java.io.EOFException {
		if (br == null) {
			File file = new File(filename);
			// An unreadable file raises IllegalStateException, which execute handles in its
			// generic Exception branch.
			if (!file.canRead()) throw new IllegalStateException("Cannot read file [" + file.getAbsolutePath() + "].  Check to see if the file is in use.");
			br = new BufferedReader(new FileReader(filename));
			readLine = br.readLine();
			// An empty file raises EOFException on the first call, which execute reports as a
			// successful import.
			if (readLine == null) throw new java.io.EOFException();
			readPos = 0;
		}
		
		// With the line "ab", calls return 'a', 'b', then '\n' (readPos becomes 3); the next call
		// finds 3 > 2 and reads the following line.
		if (readPos > readLine.length()) {
			readLine = br.readLine();
			if (readLine == null) throw new java.io.EOFException();
			readPos = 0;
		}
		
		char newChar = readPos < readLine.length() ? readLine.charAt(readPos) : '\n';
		readPos++;
		return newChar;
	}

	/**
	 * Each option is a dash, one letter and its value with no space between them, as in
	 * -xschema.sql. At least three arguments are required before any import runs.
	 */
	public static void main(String[] args) {
		if (args.length < 3) {
			System.out.println("Utility to import data from a text file to a database");
			System.out.println("Usage: SchemaImport [Options]");
			System.out.println("\t");
			System.out.println("\t-x Import Filename (text file with sql statements. NOTE: Each statement requires a ; (REQUIRED)");
			System.out.println("\t-v JDBC Driver name (JDBC jar must be in path) (REQUIRED)");
			System.out.println("\t-r JDBC Database URL (REQUIRED)");
			System.out.println("\t-u Database Username");
			System.out.println("\t-p Database Password");
			System.out.println("\t-g Show Progress (true/false) (Default true)");
			System.out.println("\t-c Show Console Progress (true/false) (Default false)");
			System.out.println("\t");
			System.out.println("");
			System.out.println("NOTE:  Make sure that your JDBC driver is in your classpath");
			return;
		}
		
		String dbType = "";
		String schemaFilename = "";
		String dbDriver = "";
		String dbURL = "";
		String dbUsername = "";
		String dbPassword = "";
		String dbTempPath = "";
		boolean includeInserts = true;
		boolean showGUIProgress = true;
		boolean showConsoleProgress = false;
		
		for (int i=0; i<args.length; i++) {
			String arg = args[i];
			// Arguments that do not start with '-' are ignored.
			if (arg.charAt(0) == '-') {
				String value = arg.substring(2);
				switch (arg.charAt(1)) {
					case 'c': showConsoleProgress = Boolean.parseBoolean(value); break;
					case 'd': dbType = value; break;
					case 'g': showGUIProgress = Boolean.parseBoolean(value); break;
					case 'i': includeInserts = Boolean.parseBoolean(value); break;
					case 'p': dbPassword = value; break;
					case 'r': dbURL = value; break;
					case 'u': dbUsername = value; break;
					case 'v': dbDriver = value; break;
					case 'w': dbTempPath = value; break;
					case 'x': schemaFilename = value; break;
					default: System.out.println("Unknown parameter: " + arg.charAt(1)); break;
				}
			}
		}
		
		SchemaImport si = new SchemaImport(new Database(dbDriver, dbURL, dbUsername, dbPassword), schemaFilename);
		si.setShowGUIProgress(showGUIProgress);
		si.setShowConsoleProgress(showConsoleProgress);
		try {
		si.execute();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The JVM exits with status 0 whether or not the import succeeded.
		System.exit(0);
	}

	/**
	 * Lets the import run on its own thread. The boolean result is discarded, so callers read
	 * getLastErrorMessage instead.
	 */
	public void run() {
		try {
			this.execute();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public int getSingleQuoteMode() {
		return singleQuoteMode;
	}

	/**
	 * Any value other than the two constants matches neither case in execute, so quote characters
	 * are dropped from statements and no quoted section is ever entered.
	 */
	public void setSingleQuoteMode(int singleQuoteMode) {
		this.singleQuoteMode = singleQuoteMode;
	}

	public boolean isShowConsoleProgress() {
		return showConsoleProgress;
	}

	public void setShowConsoleProgress(boolean showConsoleProgress) {
		this.showConsoleProgress = showConsoleProgress;
	}

	public Database getDatabase() {
		return database;
	}

	public void setDatabase(Database database) {
		this.database = database;
	}

	public boolean isShowGUIProgress() {
		return showGUIProgress;
	}

	/**
	 * Each call with true creates a new JFrame and replaces the previous one. With false and no
	 * parent component, execute reports progress only on the console.
	 */
	public void setShowGUIProgress(boolean showGUIProgress) {
		this.showGUIProgress = showGUIProgress;
		if (showGUIProgress) {
			try {
				tempFrame = new JFrame();
			} catch (Exception e) {
				System.out.println("Failed to create UI: " + e.getMessage());
			}
		}
	}

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public Component getParentComponent() {
		return parentComponent;
	}

	/**
	 * When set, this component is the ProgressMonitor parent and tempFrame is not used.
	 */
	public void setParentComponent(Component parentComponent) {
		this.parentComponent = parentComponent;
	}

	public PrintStream getLogPrintStream() {
		return logPrintStream;
	}

	/**
	 * Used only when console progress is on; some error output still goes straight to System.out.
	 */
	public void setLogPrintStream(PrintStream logPrintStream) {
		this.logPrintStream = logPrintStream;
	}

	public String getLastErrorMessage() {
		return lastErrorMessage;
	}

	private void setLastErrorMessage(String lastErrorMessage) {
		this.lastErrorMessage = lastErrorMessage;
	}

	public boolean isPerformBatchUpdate() {
		return performBatchUpdate;
	}

	/**
	 * Must be set before execute; when true, qualifying statements are collected and run in one
	 * executeBatch call at the end.
	 */
	public void setPerformBatchUpdate(boolean performBatchUpdate) {
		this.performBatchUpdate = performBatchUpdate;
	}
}
