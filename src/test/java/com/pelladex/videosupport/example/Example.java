/*
 * Supplies predictable sample items and a runnable demo. main shows the same 200 items twice: in a
 * JFace table filtered on the text typed above it, and in a grid built from a MemoryDescriptor
 * keyed by code. It then runs its event loop until the window is closed.
 */
package com.pelladex.videosupport.example;

import com.pelladex.videosupport.ATableBuilder;
import com.pelladex.videosupport.OsgiExtension;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Example program: a Shell with a JFace table and a NatTable grid of the same items.
 */
public class Example {

	/**
	 * Values follow i: i=4 gives quantity 12, price 4000.5, available true, state CLOSED and the
	 * first customer. Quantity i*3%17 repeats after 17 items, and every fifth item has no
	 * customer.
	 */
	public static List<Item> items(int count) {
		Customer[] customers = { new Customer("C1", "Rossi", "Milano"), new Customer("C2", "Bianchi", "Roma") };
		List<Item> items = new ArrayList<>();
		for (int i = 1; i <= count; i++) {
			// i*1000 + ".5" is string concatenation, so the BigDecimal is parsed from text such as
			// 4000.5 and keeps one decimal.
			items.add(new Item("A" + i, "Nota " + i, i * 3 % 17, new BigDecimal(i * 1000 + ".5"), i % 2 == 0,
					Item.State.values()[i % 3], LocalDate.of(2026, 1 + i % 12, 1 + i % 28), i % 5 == 0 ? null : customers[i % 2]));
		}
		return items;
	}

	public static void main(String[] args) throws Exception {
		OsgiExtension.start();
		Display display = Display.getDefault();
		Shell shell = new Shell(display);
		shell.setText("Esempio videosupport");
		shell.setLayout(new FillLayout(SWT.VERTICAL));
		List<Item> items = items(200);

		Composite top = new Composite(shell, SWT.NONE);
		top.setLayout(new GridLayout());
		Text filter = new Text(top, SWT.BORDER);
		filter.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		TableViewer viewer = new TableViewer(top, SWT.FULL_SELECTION | SWT.BORDER);
		viewer.getTable().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		viewer.getTable().setHeaderVisible(true);
		viewer.setContentProvider(ArrayContentProvider.getInstance());
		ATableBuilder.get(viewer, filter::getText, model -> {}, Item.class, null).init();
		// Refreshes the viewer on each edit of the filter text, whose getText was handed to the
		// builder as a supplier.
		filter.addModifyListener(e -> viewer.refresh());
		viewer.setInput(items);

		Composite grid = new Composite(shell, SWT.NONE);
		ATableBuilder.get(grid, new MemoryDescriptor<>(Item.class, items, Item::getCode), null, Item.class).init();

		shell.setSize(1000, 700);
		shell.open();
		// Standard SWT loop: dispatch pending events and sleep when there are none, until the
		// shell is disposed.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		display.dispose();
		System.exit(0);
	}
}
