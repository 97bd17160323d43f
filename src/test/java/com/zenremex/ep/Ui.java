package com.zenremex.ep;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.internal.Converter;
import org.eclipse.swt.internal.gtk.GTK;
import org.eclipse.swt.internal.gtk.OS;
import org.eclipse.swt.internal.gtk3.GTK3;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Test helpers: drive the program's windows through SWT's public API; read message boxes through GTK.
 */
final class Ui {
	static final Display display = StartupManager.display;

	/** Child JVM entry: answers every box with Return, then starts the program as a user would. */
	public static void main(String[] args) {
		display.timerExec(1500, new Runnable() {
			public void run() {
				System.out.println("answered: " + boxText());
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
		if (code != SWT.TAB)
			e.character = (char) code;
		display.post(e);
		e.type = SWT.KeyUp;
		display.post(e);
	}

	/**
	 * Answers the open box with OK from a script. With no window manager the box sits at the top left
	 * and takes Tab only with the pointer over it; Return alone picks Cancel, the first button.
	 */
	static void ok() throws Exception {
		ui(() -> {
			Event e = new Event();
			e.type = SWT.MouseMove;
			e.x = 10;
			e.y = 10;
			display.post(e);
		});
		Thread.sleep(300);
		ui(() -> key(SWT.TAB));
		Thread.sleep(300);
		ui(() -> key(SWT.CR));
	}

	/** Answers the next modal box with the key. */
	static void answer(final int code) {
		display.timerExec(800, new Runnable() {
			public void run() {
				key(code);
			}
		});
	}

	interface Step {
		void run() throws Exception;
	}

	static volatile Throwable failure;

	/** Runs the steps beside the program's event loop; a failing step closes its box and windows. */
	static Thread script(final Step steps) {
		failure = null;
		Thread t = new Thread(() -> {
			try {
				steps.run();
			} catch (Throwable e) {
				failure = e;
				display.asyncExec(() -> {
					key(SWT.ESC);
					// the mini window stays: its marquee thread still uses it
					for (Shell s : display.getShells())
						if (!s.getText().isEmpty())
							s.dispose();
				});
			}
		});
		t.setDaemon(true);
		t.start();
		return t;
	}

	/** Waits for the script and hands on its failure. */
	static void finish(Thread script) throws Throwable {
		script.join(30000);
		if (failure != null)
			throw failure;
		if (script.isAlive())
			throw new AssertionError("the program ended before its steps did");
	}

	/** Runs the call on the UI thread and returns its value. */
	static <T> T ui(final Callable<T> call) throws Exception {
		final Object[] result = new Object[2];
		display.syncExec(() -> {
			try {
				result[0] = call.call();
			} catch (Throwable e) {
				result[1] = e;
			}
		});
		if (result[1] instanceof Error)
			throw (Error) result[1];
		if (result[1] != null)
			throw (Exception) result[1];
		@SuppressWarnings("unchecked")
		T t = (T) result[0];
		return t;
	}

	static void ui(final Runnable r) {
		display.syncExec(r);
	}

	static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!Boolean.TRUE.equals(ui(condition))) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			Thread.sleep(100);
		}
	}

	/** The open shell with this title, or null. */
	static Shell shell(String text) {
		for (Shell s : display.getShells())
			if (text.equals(s.getText()))
				return s;
		return null;
	}

	static Shell main() {
		return shell(Resources.SHELL_TEXT);
	}

	/** The main window exists and the splash is gone, so the start's update check is over or asking. */
	static boolean started() {
		for (Shell s : display.getShells())
			for (Control c : s.getChildren())
				if (c instanceof Label && ((Label) c).getImage() == Resources.splash_bg)
					return false;
		return main() != null;
	}

	/** The texts of the open message boxes. SWT hands out no handle to them, so GTK is asked. */
	static String boxText() {
		StringBuilder text = new StringBuilder();
		long list = GTK.gtk_window_list_toplevels();
		for (int i = 0; i < OS.g_list_length(list); i++) {
			long w = OS.g_list_nth_data(list, i);
			if (GTK.gtk_widget_get_visible(w) && "GtkMessageDialog".equals(Converter.cCharPtrToJavaString(OS.G_OBJECT_TYPE_NAME(w), false)))
				labels(w, text);
		}
		OS.g_list_free(list);
		return text.toString();
	}

	private static void labels(long widget, StringBuilder text) {
		if (GTK.GTK_IS_LABEL(widget)) {
			long label = OS.pango_layout_get_text(GTK.gtk_label_get_layout(widget));
			if (label != 0)
				text.append(Converter.cCharPtrToJavaString(label, false)).append('\n');
		} else if (GTK.GTK_IS_CONTAINER(widget)) {
			long children = GTK3.gtk_container_get_children(widget);
			for (int i = 0; i < OS.g_list_length(children); i++)
				labels(OS.g_list_nth_data(children, i), text);
			OS.g_list_free(children);
		}
	}

	/** Waits for a message box that shows the text. */
	static void box(String text) throws Exception {
		waitUntil(text, () -> boxText().contains(text));
	}

	/** The current mini window: the one whose max button shows the image loaded for this start. */
	static Shell mini() {
		for (Shell s : display.getShells())
			if (label(s, Resources.tp_max) != null)
				return s;
		return null;
	}

	/** The label under the composite that shows the image, as image or background. */
	static Label label(Composite c, Image image) {
		for (Label l : all(c, Label.class))
			if (l.getImage() == image || l.getBackgroundImage() == image)
				return l;
		return null;
	}

	/** A left click on the control, later on the UI thread, as clicks that open a box must be. */
	static void click(Control c) {
		display.asyncExec(() -> {
			Event e = new Event();
			e.button = 1;
			c.notifyListeners(SWT.MouseDown, e);
		});
	}

	/** Every control of the type under the composite, depth first. */
	static <T> List<T> all(Composite c, Class<T> type) {
		List<T> found = new ArrayList<T>();
		for (Control child : c.getChildren()) {
			if (type.isInstance(child))
				found.add(type.cast(child));
			if (child instanceof Composite)
				found.addAll(all((Composite) child, type));
		}
		return found;
	}
}
