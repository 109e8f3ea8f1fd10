package com.quaterio.db;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * Holds a class loader over JDBC driver jar files that are not on the class path, so that
 * Database can load a driver class from them.
 */
public class JDBCDriverManager
{
	private URLClassLoader urlClassLoader;

	/**
	 * The loader is made here, once, over the given jar files.
	 */
	public JDBCDriverManager(File[] driverFiles)
		throws MalformedURLException
	{
		URL[] urls = new URL[driverFiles.length];
		for(int i=0; i<driverFiles.length; i++)
			urls[i] = driverFiles[i].toURI().toURL();

		urlClassLoader = new URLClassLoader(urls);
	}

	/** Getter for urlClassLoader.
	 * @return Value of urlClassLoader.
	 */
	public URLClassLoader getURLClassLoader()
	{
		return this.urlClassLoader;
	}
}
