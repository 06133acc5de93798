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
	 * Titles of the dialogs answered by answer or onDialog, in order.
	 */
	public static final java.util.List<String> answered = new java.util.ArrayList<>();

	/**
	 * Presses the button with the given text (mnemonics aside) in the next dialog that opens.
	 */
	public static void answer(String button) {
		onDialog(s -> press(s, button));
	}

	/**
	 * Runs the action, from a timer, on each open dialog until it returns true for one.
	 */
	public static void onDialog(java.util.function.Predicate<Shell> action) {
		Display d = display();
		d.timerExec(100, () -> {
			for (Shell s : d.getShells()) {
				String title = s.getText();
				if (s.isVisible() && s.getData() instanceof org.eclipse.jface.window.Window && action.test(s)) {
					answered.add(title);
					return;
				}
			}
			onDialog(action);
		});
	}

	public static boolean press(org.eclipse.swt.widgets.Composite c, String text) {
		for (org.eclipse.swt.widgets.Button b : findAll(c, org.eclipse.swt.widgets.Button.class)) {
			if (text.equals(b.getText().replace("&", "")) || text.equals(b.getToolTipText())) {
				b.notifyListeners(org.eclipse.swt.SWT.Selection, new org.eclipse.swt.widgets.Event());
				return true;
			}
		}
		return false;
	}

	/**
	 * The first control of the given class below c, depth first, or null.
	 */
	public static <C> C find(org.eclipse.swt.widgets.Composite c, Class<C> type) {
		java.util.List<C> all = findAll(c, type);
		return all.isEmpty() ? null : all.get(0);
	}

	/**
	 * The controls of the given class below c, depth first, expand bar items included.
	 */
	public static <C> java.util.List<C> findAll(org.eclipse.swt.widgets.Composite c, Class<C> type) {
		java.util.List<org.eclipse.swt.widgets.Control> children = new java.util.ArrayList<>(java.util.List.of(c.getChildren()));
		if (c instanceof org.eclipse.swt.widgets.ExpandBar) {
			for (org.eclipse.swt.widgets.ExpandItem item : ((org.eclipse.swt.widgets.ExpandBar) c).getItems()) {
				children.add(item.getControl());
			}
		}
		java.util.List<C> found = new java.util.ArrayList<>();
		for (org.eclipse.swt.widgets.Control child : children) {
			if (type.isInstance(child)) {
				found.add(type.cast(child));
			}
			if (child instanceof org.eclipse.swt.widgets.Composite) {
				found.addAll(findAll((org.eclipse.swt.widgets.Composite) child, type));
			}
		}
		return found;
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
