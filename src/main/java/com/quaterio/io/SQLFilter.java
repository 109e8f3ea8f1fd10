package com.quaterio.io;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * File chooser filter that shows folders and SQL script files (*.sql, any case).
 */
public class SQLFilter
	extends FileFilter
{
	public boolean accept(File file)
	{
		return file.isDirectory() || file.getName().toLowerCase().endsWith(".sql");
	}

	public String getDescription()
	{
		return "SQL Scripts (*.sql)";
	}
}
