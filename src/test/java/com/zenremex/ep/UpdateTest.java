/*
 * Runs the update server as a separate process on a free local port, serving files from the
 * "served" folder, and points the config at it by replacing ":8090/" in the original config bytes.
 * Tests then start the program or open the update window, answering boxes from a script, and check
 * which files were downloaded and which time was written to TIMEDIFF. After each test the config
 * is re-pointed and the downloaded and served files are removed; after all tests the server is
 * killed and the original config restored. The last test skips that server and uses raw sockets
 * that send scripted HTTP replies.
 */
package com.zenremex.ep;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The update check at start and the update window, against the servlet stand-in. */
public class UpdateTest {
	private static final Path config = Paths.get(Resources.CONFIG_XML);
	private static final File served = new File("served");
	private static byte[] originalConfig;
	private static Process server;
	private static int port;

	@BeforeClass
	public static void startServer() throws Exception {
		StartupManager.regstr = "local";
		// The resources must load before the config path is read.
		assertTrue(Resources.loadRes());
		originalConfig = Files.readAllBytes(config);
		port = freePort();
		useServerOn(port);
		served.mkdirs();
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "../../stubs/UpdateServer.java",
				String.valueOf(port), served.getPath()).inheritIO().start();
		// Polls with a connect up to 100 times, 100 ms apart, about 10 seconds; the first
		// successful connect returns.
		for (int i = 0; i < 100; i++) {
			try (Socket s = new Socket("127.0.0.1", port)) {
				return;
			} catch (Exception e) {
				Thread.sleep(100);
			}
		}
	}

	@AfterClass
	public static void stopServer() throws Exception {
		server.destroy();
		Files.write(config, originalConfig);
	}

	@After
	public void clean() throws Exception {
		useServerOn(port);
		// "resource/notes" comes after new2.htm because File.delete removes a folder only when it
		// is empty.
		for (String f : new String[] { Resources.TIMEDIFF, Resources.UPDATELIST, "resource/files/new1.htm", "resource/notes/new2.htm", "resource/notes" })
			new File(f).delete();
		for (File f : served.listFiles())
			delete(f);
	}

	private static void delete(File f) {
		if (f.isDirectory())
			for (File c : f.listFiles())
				delete(c);
		f.delete();
	}

	private static int freePort() throws Exception {
		// Port 0 lets the system choose a port, which is then released for the server to bind.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	private static void useServerOn(int p) throws Exception {
		Files.write(config, new String(originalConfig, UTF_8).replace(":8090/", ":" + p + "/").getBytes(UTF_8));
	}

	private static void serve(String path, String text, long time) throws Exception {
		File f = new File(served, path);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(UTF_8));
		// The server compares this time with the request's date and lists it after the bar.
		f.setLastModified(time);
	}

	@Test
	public void startAsksOnlyWhenTheServerListsNewerFiles() throws Throwable {
		serve("files/new1.htm", "one", 1000000000000L);
		// TIMEDIFF equal to the file's time means the server lists only strictly newer files, so
		// none, and no box appears.
		Files.write(Paths.get(Resources.TIMEDIFF), "1000000000000".getBytes(UTF_8));
		Thread script = Ui.script(() -> {
			Ui.waitUntil("main window without asking", () -> Ui.started() && Ui.main().isVisible());
			Ui.ui(() -> Ui.main().dispose());
		});
		LocalReg.ShellStartup();
		Ui.finish(script);

		// With TIMEDIFF gone the file is listed, so the start asks; Escape declines the update.
		new File(Resources.TIMEDIFF).delete();
		script = Ui.script(() -> {
			Ui.box(Resources.CUE_MESS);
			Ui.ui(() -> Ui.key(SWT.ESC));
			Ui.waitUntil("main window back", () -> Ui.main().isVisible());
			Ui.ui(() -> Ui.main().dispose());
		});
		LocalReg.ShellStartup();
		Ui.finish(script);
	}

	@Test
	public void updateDownloadsEachFileIntoItsFolder() throws Throwable {
		serve("files/new1.htm", "one", 1000000000000L);
		// Two files a second apart; the newer time, 1000000001000, is what TIMEDIFF must hold
		// afterwards.
		serve("notes/new2.htm", "two", 1000000001000L);
		Thread script = Ui.script(() -> {
			Ui.box(Resources.CUE_MESS);
			// OK accepts; Return alone would pick Cancel.
			Ui.ok();
			Ui.waitUntil("all files", () -> {
				Shell us = Ui.shell(Resources.US_TEXT);
				ProgressBar pb = us == null ? null : Ui.all(us, ProgressBar.class).get(0);
				// Done when the bar's maximum is 2, one step per file, and its selection has
				// reached it.
				return pb != null && pb.getSelection() == pb.getMaximum() && pb.getMaximum() == 2;
			});
			List<String> shown = Ui.ui(() -> Ui.all(Ui.shell(Resources.US_TEXT), Label.class).stream().map(Label::getText).collect(Collectors.toList()));
			// The labels show the percentage, the count and the last file's name.
			assertTrue(shown.toString(), shown.containsAll(List.of("100%", "2/2", "new2.htm")));
			assertEquals("one", Files.readString(Paths.get("resource/files/new1.htm")));
			assertEquals("two", Files.readString(Paths.get("resource/notes/new2.htm")));
			assertEquals("1000000001000", Files.readString(Paths.get(Resources.TIMEDIFF)));
			Button finish = Ui.ui(() -> Ui.all(Ui.shell(Resources.US_TEXT), Button.class).get(0));
			assertEquals(Resources.FD_TEXT, Ui.ui(() -> finish.getText()));
			Ui.display.asyncExec(() -> finish.notifyListeners(SWT.Selection, new Event()));
			Ui.waitUntil("main window after Finish", () -> Ui.shell(Resources.US_TEXT) == null && Ui.started() && Ui.main().isVisible());
			Ui.ui(() -> Ui.main().dispose());
		});
		LocalReg.ShellStartup();
		Ui.finish(script);
	}

	/** Opens the update window as the Update icon does and returns the message it ends with. */
	private static String updateMessage() throws Throwable {
		// A one-element array carries the label text out of the script lambda.
		final String[] text = new String[1];
		Thread script = Ui.script(() -> {
			Ui.waitUntil("a message", () -> {
				Shell us = Ui.shell(Resources.US_TEXT);
				// A window with no ProgressBar is taken as showing its final message.
				return us != null && Ui.all(us, ProgressBar.class).isEmpty();
			});
			Ui.ui(() -> {
				Shell us = Ui.shell(Resources.US_TEXT);
				text[0] = Ui.all(us, Label.class).get(0).getText();
				us.dispose();
			});
		});
		new UpdateShell().openwin();
		Ui.finish(script);
		return text[0];
	}

	@Test
	public void updateWindowReportsEachFailure() throws Throwable {
		// A fresh free port with nothing listening gives ER_TEXT.
		useServerOn(freePort());
		assertEquals(Resources.ER_TEXT, updateMessage());
		useServerOn(port);

		serve("files/new1.htm", "one", 1000000000000L);
		Files.write(Paths.get(Resources.TIMEDIFF), "1000000000000".getBytes(UTF_8));
		// The only served file is no newer than TIMEDIFF, giving AN_TEXT.
		assertEquals(Resources.AN_TEXT, updateMessage());

		// In a URL "#" starts a fragment, so the listed lost#1.htm is fetched as files/lost and
		// gets a 404.
		serve("files/lost#1.htm", "listed, but its URL names no file", 1000000002000L);
		serve("files/new1.htm", "one", 1000000003000L);
		// the window is held while the worker goes on, so the failure reaches it late
		Ui.display.asyncExec(() -> {
			try {
				Thread.sleep(1500);
			} catch (InterruptedException e) {
			}
		});
		// lost#1.htm is listed first, being older, so the failure comes before new1.htm: neither
		// file is written and TIMEDIFF keeps its old time.
		assertEquals(Resources.NS_TEXT, updateMessage());
		assertFalse(new File("resource/files/lost").exists());
		assertFalse(new File("resource/files/new1.htm").exists());
		assertEquals("1000000000000", Files.readString(Paths.get(Resources.TIMEDIFF)));
	}

	/** Answers request i with replies[i], or the last reply; a reply ending in "..." keeps its connection open. */
	private static int replying(String... replies) throws Exception {
		// A separate loopback socket per test, answering in order of connection.
		ServerSocket ss = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		List<Socket> held = new ArrayList<Socket>();
		Thread t = new Thread(() -> {
			try {
				for (int i = 0;; i++) {
					Socket s = ss.accept();
					BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), UTF_8));
					// Request headers are skipped up to the blank line; only the connection count
					// chooses the reply.
					for (String h = in.readLine(); h != null && !h.isEmpty(); h = in.readLine())
						;
					// Connection i gets reply i, clamped to the last one.
					String reply = replies[Math.min(i, replies.length - 1)];
					s.getOutputStream().write(reply.replace("...", "").getBytes(UTF_8));
					// Held sockets stay referenced and unclosed, so the client sees neither more
					// data nor end of stream.
					if (reply.endsWith("..."))
						held.add(s);
					else
						s.close();
				}
			} catch (Exception e) {
			}
		});
		t.setDaemon(true);
		t.start();
		return ss.getLocalPort();
	}

	@Test(timeout = 30000)
	public void downloadResumesAfterATimeoutAndGivesUpOnEarlyCloses() throws Exception {
		File into = new File("resource/files");
		// The first reply promises 6 bytes, sends "one" and stalls; the download must time out,
		// ask again, and get "two" as a 206, giving "onetwo" and 0.
		String url = "http://127.0.0.1:" + replying("HTTP/1.1 200 OK\r\nContent-Length: 6\r\n\r\none...",
				"HTTP/1.1 206 Partial Content\r\nContent-Length: 3\r\n\r\ntwo") + "/ep/files/new1.htm";
		assertEquals(0, new GetFile().download(url, into.getPath()));
		assertEquals("onetwo", Files.readString(Paths.get("resource/files/new1.htm")));
		// Every connection gets the 6-byte promise with no body and is closed at once; download
		// gives up with 3.
		url = "http://127.0.0.1:" + replying("HTTP/1.1 200 OK\r\nContent-Length: 6\r\n\r\n") + "/ep/files/new1.htm";
		assertEquals(3, new GetFile().download(url, into.getPath()));
	}
}
