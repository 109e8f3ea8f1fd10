/*
 * Drives ImportTool's window on the Swing event thread, finding its widgets by type. It clicks
 * Execute three times: with no script, with a working script and with a failing one. After each
 * click it reads the log area, and at the end it checks that only the working script's row reached
 * the database. The test is skipped when no display is available.
 */
package com.quaterio.db;

import static com.quaterio.db.DatabaseTest.column;
import static com.quaterio.db.DatabaseTest.newDatabase;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ImportToolTest
{
	/** Every component of the given type in the container, at any depth, in layout order. */
	private static <T> List<T> find(Container container, Class<T> type)
	{
		// The search is depth first, and a matching component that is also a container is added
		// before anything inside it.
		List<T> found = new ArrayList<>();
		for(Component component : container.getComponents())
		{
			if(type.isInstance(component))
				found.add(type.cast(component));
			if(component instanceof Container)
				found.addAll(find((Container)component, type));
		}
		return found;
	}

	@Test
	void executesTheChosenScriptIntoTheTargetDatabase(@TempDir Path dir)
		throws Exception
	{
		// The frame needs a display, so a headless run skips rather than fails.
		assumeFalse(GraphicsEnvironment.isHeadless());
		Database db = newDatabase();
		Path good = Files.write(dir.resolve("good.sql"),
			List.of("CREATE TABLE T (ID INT);", "INSERT INTO T VALUES (1);"));
		Path bad = Files.write(dir.resolve("bad.sql"), List.of("INSERT INTO NO_SUCH VALUES (2);"));

		// All widget access runs on the event thread, and invokeAndWait rethrows a failed
		// assertion wrapped, so the test still fails.
		SwingUtilities.invokeAndWait(() ->
			{
				ImportTool tool = new ImportTool();
				tool.setDatabase(db);
				Container pane = tool.getContentPane();
				// This relies on layout order: the first text field is taken as the script path.
				JTextField scriptField = find(pane, JTextField.class).get(0);
				JButton execute = find(pane, JButton.class).stream()
					.filter(button -> button.getText().equals("Execute")).findFirst().get();
				JTextArea logArea = find(pane, JTextArea.class).get(0);
				// One label is expected to show the target database's URL.
				assertTrue(find(pane, JLabel.class).stream().anyMatch(label -> db.getUrl().equals(label.getText())));

				// With an empty path the log names an empty file and does not report completion.
				execute.doClick();
				assertTrue(logArea.getText().contains("Importing from file []"));
				assertFalse(logArea.getText().contains("Schema Import Completed."));

				scriptField.setText(good.toString());
				execute.doClick();
				assertTrue(logArea.getText().trim().endsWith("Schema Import Completed."));

				scriptField.setText(bad.toString());
				execute.doClick();
				assertTrue(logArea.getText().contains("DATABASE ERROR"));
				tool.dispose();
			});
		// T holds only row 1, so the failing script added nothing.
		assertEquals(List.of("1"), column(db, "SELECT ID FROM T"));
	}
}
