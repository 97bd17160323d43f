/*
 * Checks the start's argument handling in child JVMs and in-process: refused licences end with
 * status 1 and the NO_LICENSE text, other arguments open no window, and a missing data file makes
 * loading fail.
 */
package com.zenremex.ep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ResourceBundle;
import java.util.concurrent.TimeUnit;

import org.eclipse.swt.SWT;
import org.junit.Test;

/** The start: arguments, licence, missing data. */
public class StartTest {
	/**
	 * The child's combined output is read from child.log and passed as the assertion message, so a
	 * failure shows it.
	 */
	private static String startRefused(String mode) throws Exception {
		Process p = Ui.start(mode);
		assertTrue("the start ends", p.waitFor(60, TimeUnit.SECONDS));
		String log = new String(Files.readAllBytes(new File("child.log").toPath()));
		assertEquals(log, 1, p.exitValue());
		assertTrue(log, log.contains(ResourceBundle.getBundle("resources.ep").getString("NO_LICENSE")));
		return log;
	}

	@Test
	public void localLicenceRefusedEndsWithStatus1() throws Exception {
		String log = startRefused("local");
		assertTrue(log, log.contains("is Local Register"));
	}

	@Test
	public void networkLicenceRefusedEndsWithStatus1() throws Exception {
		String log = startRefused("network");
		assertTrue(log, log.contains("is Network Register"));
	}

	@Test
	public void otherArgumentsDoNothing() {
		int shells = Ui.display.getShells().length;
		// No arguments, an unknown one, or two arguments open no shell; regstr keeps "foo", so the
		// two-argument call leaves it alone.
		StartupManager.main(new String[0]);
		StartupManager.main(new String[] { "foo" });
		StartupManager.main(new String[] { "local", "network" });
		assertEquals(shells, Ui.display.getShells().length);
		assertEquals("foo", StartupManager.regstr);
	}

	@Test
	public void missingDataStopsTheStart() throws Exception {
		for (String name : new String[] { Resources.TREE_XML, Resources.CONFIG_XML }) {
			File f = new File(name), moved = new File(name + ".away");
			assertTrue(f.renameTo(moved));
			try {
				// Return dismisses the box loadRes shows for the missing file.
				Ui.answer(SWT.CR);
				assertFalse(name, Resources.loadRes());
			} finally {
				// The file is moved back even if the assertion failed, so the final load succeeds.
				moved.renameTo(f);
			}
		}
		assertTrue(Resources.loadRes());
	}
}
