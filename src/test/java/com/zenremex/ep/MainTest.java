/*
 * Drives the program's main window, mini window, tray icon and message boxes from a script thread
 * while the program itself is started on the test thread. Each test sets the registration mode,
 * starts a script through Ui.script, then calls the program's startup, and Ui.finish rethrows any
 * failure the script recorded. Steps reach widgets only through Ui.ui calls on the UI thread, and
 * raise events with notifyListeners, except keys and pointer moves, which are posted to the
 * display. Tests that rewrite a data file put the original bytes back in a finally block.
 */
package com.zenremex.ep;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.TrayItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.swt.widgets.Widget;
import org.junit.Test;

/** The main window and what it opens, behind the licence as after an update. */
public class MainTest {
	/** Opens the main window as the program does after an update, runs the steps, then ends it. */
	private static void run(Ui.Step steps) throws Throwable {
		// Picks the local licence mode, the one StartTest sees logged as a Local Register.
		StartupManager.regstr = "local";
		// The script starts before the startup call, so its first step waits for the splash to go
		// and the main window to show; its last step disposes the main window, and that is how
		// every test here ends the program.
		Thread script = Ui.script(() -> {
			Ui.waitUntil("main window", () -> Ui.started() && Ui.main().isVisible());
			steps.run();
			Ui.ui(() -> Ui.main().dispose());
		});
		LocalReg.ShellStartup();
		Ui.finish(script);
	}

	/**
	 * Indexes follow Ui.all's depth-first order, so tree(0) is the first Tree found under the main
	 * window; like the helpers below, it must be called on the UI thread.
	 */
	private static Tree tree(int i) {
		return Ui.all(Ui.main(), Tree.class).get(i);
	}

	private static CTabFolder folder(int i) {
		return Ui.all(Ui.main(), CTabFolder.class).get(i);
	}

	/**
	 * Page checks go by this first Browser's URL, not by its content.
	 */
	private static Browser browser(Shell s) {
		return Ui.all(s, Browser.class).get(0);
	}

	/** Selects the tree item at the path of indexes below the root, as a click does. */
	private static TreeItem select(int... path) throws Exception {
		// The lookup, selection and event happen in one UI call, so the item cannot change between
		// them.
		return Ui.ui(() -> {
			// The walk starts at the root item; for example, path (1, 0) takes the root's second
			// child, then that child's first child.
			TreeItem item = tree(0).getItem(0);
			for (int i : path)
				item = item.getItem(i);
			tree(0).setSelection(item);
			// SWT's setSelection sends no Selection event, so one carrying the item is raised by
			// hand.
			Event e = new Event();
			e.item = item;
			tree(0).notifyListeners(SWT.Selection, e);
			return item;
		});
	}

	/** The main window's tool icons: the labels that carry their command. */
	private static List<Label> toolIcons() {
		// Tool icons are told apart from other labels only by non-null data.
		return Ui.all(Ui.main(), Label.class).stream().filter(l -> l.getData() != null).collect(Collectors.toList());
	}

	/**
	 * Only the folder's listeners are told; the folder's own selected tab is not changed by this.
	 */
	private static void choose(CTabFolder f, CTabItem item) {
		Event e = new Event();
		e.item = item;
		f.notifyListeners(SWT.Selection, e);
	}

	private static List<String> texts(Widget[] items) {
		List<String> texts = new ArrayList<String>();
		for (Widget w : items)
			texts.add(w instanceof CTabItem ? ((CTabItem) w).getText().trim() : ((TreeItem) w).getText());
		return texts;
	}

	private static void waitForPage(Callable<Shell> shell, String page) throws Exception {
		// The shell is fetched again on each poll, because a window such as the help window may
		// not exist at the first check.
		Ui.waitUntil(page, () -> browser(shell.call()).getUrl().endsWith(page));
	}

	@Test
	public void secondLaunchBringsTheWindowForward() throws Throwable {
		// The instance check must report true in this test JVM before the second launches below.
		assertTrue(LocalReg.isEPRunning("this instance"));
		run(() -> {
			// Round 0 runs with the main window showing, round 1 with it hidden; each must end
			// with a window visible.
			for (int hidden = 0; hidden < 2; hidden++) {
				if (hidden == 1) {
					Ui.ui(() -> Ui.main().setVisible(false));
				}
				// The child JVM presses Return on its boxes every second and must exit with status
				// 0 within 60 seconds, unlike the refused starts in StartTest, which end with 1.
				Process second = Ui.start("local");
				assertTrue(second.waitFor(60, TimeUnit.SECONDS));
				assertEquals(0, second.exitValue());
				// The alert box opens in this process, where Ui.box can read it; Return dismisses
				// it.
				Ui.box(Resources.ALERT_MESS);
				Ui.ui(() -> Ui.key(SWT.CR));
				Ui.waitUntil("a window again", () -> Ui.main().isVisible() || Ui.mini().isVisible());
			}
		});
	}

	@Test
	public void lessonTreeShowsPagesTabsToolsAndPath() throws Throwable {
		run(() -> {
			// Choosing folder(0)'s second tab fills tree(1); with nothing selected it shows the
			// whole root, expanded.
			Ui.ui(() -> choose(folder(0), folder(0).getItem(1)));
			assertEquals(List.of("Computer Networks"), Ui.ui(() -> texts(tree(1).getItems())));
			assertTrue(Ui.ui(() -> tree(1).getItem(0).getExpanded()));
			// The root's first child loads phy.htm, offers two tabs and brings two tool icons.
			select(0);
			waitForPage(Ui::main, "resource/files/phy.htm");
			assertEquals(List.of("Principle", "Experiment"), Ui.ui(() -> texts(folder(1).getItems())));
			assertEquals(2, Ui.ui(() -> toolIcons().size()).intValue());
			// The second tab loads phylab.htm into the same browser.
			Ui.ui(() -> choose(folder(1), folder(1).getItem(1)));
			waitForPage(Ui::main, "resource/files/phylab.htm");

			select(1, 0);
			waitForPage(Ui::main, "resource/files/eth.htm");
			assertEquals(List.of("Ethernet"), Ui.ui(() -> texts(folder(1).getItems())));
			// The mini window carries the selected item's path, parent and child joined by an
			// arrow.
			assertTrue(Ui.ui(() -> Ui.all(Ui.mini(), Label.class).stream().anyMatch(l -> l.getText().equals("Data link layer → Ethernet"))));

			// After selecting the parent, the second tab rebuilds tree(1) rooted at that item,
			// expanded, with its one child.
			select(1);
			Ui.ui(() -> choose(folder(0), folder(0).getItem(1)));
			assertEquals(List.of("Data link layer"), Ui.ui(() -> texts(tree(1).getItems())));
			assertTrue(Ui.ui(() -> tree(1).getItem(0).getExpanded()));
			assertEquals(List.of("Ethernet"), Ui.ui(() -> texts(tree(1).getItem(0).getItems())));
		});
	}

	@Test
	public void toolIconRunsItsCommandAndShowsTheMiniWindow() throws Throwable {
		// The first tool's command "hostname -I" is replaced by a touch of a marker file, so the
		// file appearing proves the command ran.
		Path xml = Paths.get(Resources.TREE_XML);
		byte[] original = Files.readAllBytes(xml);
		File ran = new File("tool-ran");
		Files.write(xml, new String(original, UTF_8).replace("hostname -I", "touch " + ran.getAbsolutePath()).getBytes(UTF_8));
		try {
			run(() -> {
				select(0);
				Ui.click(Ui.ui(() -> toolIcons().get(0)));
				// Running a tool also swaps the main window for the mini window.
				Ui.waitUntil("the tool", () -> ran.exists() && Ui.mini().isVisible() && !Ui.main().isVisible());
				// The marker is removed so the second run is seen afresh.
				ran.delete();
				Ui.click(Ui.ui(() -> Ui.label(Ui.mini(), Resources.tp_btn2)));
				// tp_btn2 lists the tools into the mini window's fifth child; two labels match the
				// two icons.
				Ui.waitUntil("the tools listed", () -> ((Composite) Ui.mini().getChildren()[4]).getChildren().length == 2);
				Ui.click(Ui.ui(() -> (Label) ((Composite) Ui.mini().getChildren()[4]).getChildren()[0]));
				Ui.waitUntil("the tool again", () -> ran.exists());
			});
		} finally {
			// The original XML is written back even if a step failed.
			Files.write(xml, original);
			ran.delete();
		}
	}

	@Test
	public void miniWindowFollowsMovesAndReturns() throws Throwable {
		run(() -> {
			// The second item's page must follow into the mini window's browser.
			select(1);
			Ui.click(Ui.ui(() -> Ui.label(Ui.main(), Resources.tp_min)));
			Ui.waitUntil("mini window", () -> Ui.mini().isVisible() && !Ui.main().isVisible());
			waitForPage(Ui::mini, "resource/files/link.htm");
			// Child 1 is taken as the marquee; a change in its x shows it scrolling.
			int x = Ui.ui(() -> Ui.mini().getChildren()[1].getLocation().x);
			Ui.waitUntil("the marquee to scroll", () -> Ui.mini().getChildren()[1].getLocation().x != x);
			Ui.click(Ui.ui(() -> Ui.label(Ui.mini(), Resources.tp_btn4)));
			Ui.box(Resources.EXIT_MESS);
			// Escape declines the exit, so the mini window stays.
			Ui.ui(() -> Ui.key(SWT.ESC));
			Ui.waitUntil("mini window kept", () -> Ui.mini().isVisible());
			Point at = Ui.ui(() -> Ui.mini().getLocation());
			Ui.ui(() -> {
				// A press at (5, 5), then a move and release at (25, 15), must move the window by
				// the difference, 20 right and 10 down.
				Label top = (Label) Ui.mini().getChildren()[0];
				for (int type : new int[] { SWT.MouseDown, SWT.MouseMove, SWT.MouseUp }) {
					Event e = new Event();
					e.x = type == SWT.MouseDown ? 5 : 25;
					e.y = type == SWT.MouseDown ? 5 : 15;
					top.notifyListeners(type, e);
				}
			});
			assertEquals(new Point(at.x + 20, at.y + 10), Ui.ui(() -> Ui.mini().getLocation()));
			// tp_max brings the main window back, tp_min returns to the mini window, and tp_btn3
			// hides both into the tray.
			Ui.click(Ui.ui(() -> Ui.label(Ui.mini(), Resources.tp_max)));
			Ui.waitUntil("main window", () -> Ui.main().isVisible() && !Ui.mini().isVisible());
			Ui.click(Ui.ui(() -> Ui.label(Ui.main(), Resources.tp_min)));
			Ui.waitUntil("mini window", () -> Ui.mini().isVisible());
			Ui.click(Ui.ui(() -> Ui.label(Ui.mini(), Resources.tp_btn3)));
			Ui.waitUntil("hidden in the tray", () -> !Ui.mini().isVisible() && !Ui.main().isVisible());
		});
	}

	@Test
	public void trayRestoresAndHoldsTheMenu() throws Throwable {
		run(() -> {
			Ui.ui(() -> Ui.main().setVisible(false));
			// The program's tray item is found by the identity of its image.
			TrayItem item = Ui.ui(() -> {
				for (TrayItem i : Ui.display.getSystemTray().getItems())
					if (i.getImage() == Resources.tray_bg)
						return i;
				return null;
			});
			Ui.ui(() -> item.notifyListeners(SWT.Selection, new Event()));
			// Checked without waiting, so the Selection handler shows the mini window before it
			// returns.
			assertTrue(Ui.ui(() -> Ui.mini().isVisible()));
			// A one-element array lets the filter lambda store the menu.
			Menu[] shown = new Menu[1];
			Listener onShow = e -> shown[0] = (Menu) e.widget;
			Ui.ui(() -> {
				// A display filter on Show is the only way the test gets the menu the program pops
				// up on MenuDetect.
				Ui.display.addFilter(SWT.Show, onShow);
				item.notifyListeners(SWT.MenuDetect, new Event());
			});
			Ui.waitUntil("tray menu", () -> shown[0] != null);
			List<String> texts = new ArrayList<String>();
			Ui.ui(() -> {
				for (MenuItem m : shown[0].getItems())
					texts.add(m.getText());
				// The menu is hidden and the filter removed in one UI call; the empty texts are
				// separators.
				shown[0].setVisible(false);
				Ui.display.removeFilter(SWT.Show, onShow);
			});
			assertEquals(List.of(Resources.MIUN_TEXT, "", Resources.MIHP_TEXT, Resources.MIAT_TEXT, "", Resources.MIET_TEXT), texts);
		});
	}

	@Test
	public void helpShowsTheHelpPage() throws Throwable {
		run(() -> {
			Label help = Ui.ui(() -> Ui.label(Ui.main(), Resources.h_sc));
			// Two moves must leave the same Cursor object, so the handler does not create a new
			// cursor per move.
			Ui.ui(() -> help.notifyListeners(SWT.MouseMove, new Event()));
			Cursor hand = Ui.ui(() -> help.getCursor());
			Ui.ui(() -> help.notifyListeners(SWT.MouseMove, new Event()));
			assertSame(hand, Ui.ui(() -> help.getCursor()));
			// The click opens a window titled MIHP_TEXT that loads help.htm.
			Ui.click(help);
			Ui.waitUntil("help window", () -> Ui.shell(Resources.MIHP_TEXT) != null);
			waitForPage(() -> Ui.shell(Resources.MIHP_TEXT), "resource/help.htm");
		});
	}

	@Test
	public void aboutShowsTheProductOrItsFallback() throws Throwable {
		Path config = Paths.get(Resources.CONFIG_XML);
		byte[] original = Files.readAllBytes(config);
		try {
			run(() -> {
				// With the config intact, About names the version and the product.
				Ui.click(Ui.ui(() -> Ui.label(Ui.main(), Resources.a_sc)));
				Ui.box("Version 1.0");
				assertTrue(Ui.ui(() -> Ui.boxText()).contains("Experimental Teaching System for Computer Networks"));
				Ui.ui(() -> Ui.key(SWT.CR));
				Ui.waitUntil("main window back", () -> Ui.main().isVisible());
				// Removes each element whose tag begins with "Pro" while the program runs; the
				// next About then shows SHOW_MESS and MIAT_TEXT instead.
				Files.write(config, new String(original, UTF_8).replaceAll("<Pro\\w+>[^<]*</Pro\\w+>", "").getBytes(UTF_8));
				Ui.click(Ui.ui(() -> Ui.label(Ui.main(), Resources.a_sc)));
				Ui.box(Resources.SHOW_MESS);
				assertTrue(Ui.ui(() -> Ui.boxText()).contains(Resources.MIAT_TEXT));
				Ui.ui(() -> Ui.key(SWT.CR));
			});
		} finally {
			// The config's original bytes are restored whatever happened.
			Files.write(config, original);
		}
	}

	@Test
	public void exitAsksAndEndsAfterReleasingTheNetworkLicence() throws Throwable {
		// The native library is loaded by name before the network-mode start.
		System.loadLibrary("sentineldog");
		StartupManager.regstr = "network";
		NetworkReg.RUN_FLAG = true;
		Thread script = Ui.script(() -> {
			Ui.waitUntil("main window", () -> Ui.started() && Ui.main().isVisible());
			// close() goes through asyncExec because it raises a modal box; a syncExec would hold
			// the script until the box were answered.
			Ui.display.asyncExec(() -> Ui.main().close());
			Ui.box(Resources.EXIT_MESS);
			// Escape declines, keeping the main window.
			Ui.ui(() -> Ui.key(SWT.ESC));
			Ui.waitUntil("main window kept", () -> Ui.main() != null && Ui.main().isVisible());
			Ui.click(Ui.ui(() -> Ui.label(Ui.main(), Resources.e_sc)));
			Ui.box(Resources.EXIT_MESS);
			// Ui.ok picks OK, since Return alone would pick Cancel.
			Ui.ok();
		});
		NetworkReg.ShellStartup();
		Ui.finish(script);
		// After the exit no shell with the main window's title remains.
		assertNull(Ui.main());
	}

	/** The folder's minimise or maximise button, found by its tooltip. */
	private static ToolItem button(CTabFolder f, String tip) {
		// Buttons are matched by SWT's localised message for the key, so the lookup does not
		// depend on the locale; null if none matches.
		for (ToolBar tb : Ui.all(f, ToolBar.class))
			for (ToolItem i : tb.getItems())
				if (SWT.getMessage(tip).equals(i.getToolTipText()))
					return i;
		return null;
	}

	@Test
	public void tabFoldersMaximiseMinimiseAndRestore() throws Throwable {
		run(() -> Ui.ui(() -> {
			SashForm sf = Ui.all(Ui.main(), SashForm.class).get(0);
			Composite left = folder(0).getParent(), right = folder(1).getParent();
			// Maximising the left folder maximises its parent in the sash; restoring clears it.
			button(folder(0), "SWT_Maximize").notifyListeners(SWT.Selection, new Event());
			assertEquals(left, sf.getMaximizedControl());
			button(folder(0), "SWT_Restore").notifyListeners(SWT.Selection, new Event());
			assertNull(sf.getMaximizedControl());
			// Minimising the left folder maximises the right one's parent instead.
			button(folder(0), "SWT_Minimize").notifyListeners(SWT.Selection, new Event());
			assertEquals(right, sf.getMaximizedControl());
			button(folder(1), "SWT_Restore").notifyListeners(SWT.Selection, new Event());
			assertNull(sf.getMaximizedControl());
			// Two double-clicks on the right folder maximise it and then restore it.
			folder(1).notifyListeners(SWT.MouseDoubleClick, new Event());
			assertEquals(right, sf.getMaximizedControl());
			folder(1).notifyListeners(SWT.MouseDoubleClick, new Event());
			assertNull(sf.getMaximizedControl());
			// After all of this, neither folder keeps its own maximised flag.
			assertFalse(folder(0).getMaximized() || folder(1).getMaximized());
		}));
	}
}
