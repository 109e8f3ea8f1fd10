/*
 * Checks that SQLFilter accepts a real folder and an upper-case .sql name and rejects another
 * extension; the named files need not exist.
 */
package com.quaterio.io;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SQLFilterTest
{
	@Test
	void acceptsFoldersAndSqlFilesOnly(@TempDir Path dir)
	{
		SQLFilter filter = new SQLFilter();
		assertTrue(filter.accept(new File("schema.SQL")));
		assertTrue(filter.accept(dir.toFile()));
		assertFalse(filter.accept(new File("notes.txt")));
	}
}
