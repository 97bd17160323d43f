package com.zenremex.ep;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;

/**
 * Test helpers: drives the program's windows through SWT's public API.
 */
final class Ui {
	static final Display display = StartupManager.display;

	/** Child JVM entry: answers every box with Return, then starts the program as a user would. */
	public static void main(String[] args) {
		display.timerExec(1500, new Runnable() {
			public void run() {
				System.out.println("answered");
				key(SWT.CR);
				display.timerExec(1000, this);
			}
		});
		StartupManager.main(args);
	}

	static Process start(String... args) throws Exception {
		List<String> cmd = new ArrayList<String>();
		cmd.add(System.getProperty("java.home") + "/bin/java");
		cmd.add("-Djava.library.path=" + System.getProperty("java.library.path"));
		cmd.add("-cp");
		cmd.add(System.getProperty("java.class.path"));
		cmd.add(Ui.class.getName());
		for (String a : args)
			cmd.add(a);
		return new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(new File("child.log")).start();
	}

	static void key(int code) {
		Event e = new Event();
		e.type = SWT.KeyDown;
		e.keyCode = code;
		e.character = (char) code;
		display.post(e);
		e.type = SWT.KeyUp;
		display.post(e);
	}

	/** Answers the next modal box with the key. */
	static void answer(final int code) {
		display.timerExec(800, new Runnable() {
			public void run() {
				key(code);
			}
		});
	}

	/** Runs the event loop for a while. */
	static void runFor(int ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end)
			if (!display.readAndDispatch())
				Thread.sleep(10);
	}
}
