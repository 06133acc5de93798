package com.pelladex.videosupport;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.apache.felix.atomos.Atomos;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.extension.BeforeAllCallback;
import org.junit.jupiter.api.extension.ExtensionContext;
import org.osgi.framework.launch.Framework;

/**
 * Starts Equinox through Atomos once per JVM, from the flat class path, so that FrameworkUtil,
 * FileLocator and InstanceScope work as inside an application. Also gives the shared display.
 */
public class OsgiExtension implements BeforeAllCallback {

	private static Framework framework;

	@Override
	public void beforeAll(ExtensionContext context) throws Exception {
		start();
	}

	public static synchronized Framework start() throws Exception {
		if (framework == null) {
			Path dir = Files.createTempDirectory("videosupport-osgi");
			Map<String, String> config = new HashMap<>();
			config.put("org.osgi.framework.storage", dir.resolve("storage").toString());
			config.put("osgi.instance.area", dir.resolve("instance").toUri().toString());
			System.setProperty("osgi.instance.area.default", dir.resolve("instance").toUri().toString());
			Files.createDirectories(dir.resolve("instance"));
			framework = Atomos.newAtomos().newFramework(config);
			framework.start();
		}
		return framework;
	}

	public static Display display() {
		return Display.getDefault();
	}

	/**
	 * Presses the button with the given text in the next dialog that opens, from a timer.
	 */
	public static void answer(String button) {
		Display d = display();
		d.timerExec(200, () -> {
			for (Shell s : d.getShells()) {
				if (s.isVisible() && s.getData() instanceof org.eclipse.jface.window.Window && press(s, button)) {
					return;
				}
			}
			answer(button);
		});
	}

	private static boolean press(org.eclipse.swt.widgets.Composite c, String text) {
		for (org.eclipse.swt.widgets.Control child : c.getChildren()) {
			if (child instanceof org.eclipse.swt.widgets.Button && text.equals(((org.eclipse.swt.widgets.Button) child).getText())) {
				((org.eclipse.swt.widgets.Button) child).notifyListeners(org.eclipse.swt.SWT.Selection, new org.eclipse.swt.widgets.Event());
				return true;
			}
			if (child instanceof org.eclipse.swt.widgets.Composite && press((org.eclipse.swt.widgets.Composite) child, text)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Types the characters one by one as the keyboard does: each goes through the Verify
	 * listeners, which may change or refuse it.
	 */
	public static void type(org.eclipse.swt.widgets.Text text, String chars) {
		for (char c : chars.toCharArray()) {
			org.eclipse.swt.widgets.Event e = new org.eclipse.swt.widgets.Event();
			e.character = c;
			e.text = String.valueOf(c);
			e.doit = true;
			text.notifyListeners(org.eclipse.swt.SWT.Verify, e);
			if (e.doit) {
				text.insert(e.text);
			}
		}
	}

	/**
	 * Runs the event loop until the condition holds or the time is up.
	 */
	public static boolean waitFor(java.util.function.BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		Display d = display();
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			if (!d.readAndDispatch()) {
				d.timerExec(20, () -> {});
				d.sleep();
			}
		}
		return true;
	}
}
