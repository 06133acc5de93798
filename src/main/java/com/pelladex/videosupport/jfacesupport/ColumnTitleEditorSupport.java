package com.pelladex.videosupport.jfacesupport;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;
import org.osgi.service.prefs.BackingStoreException;

/**
 * support class for edit column title.
 * 
 */
public class ColumnTitleEditorSupport {
	/**
	 * Exactly one of table and tree is non-null, depending on the constructor used, so only the
	 * matching edit overload may be called.
	 */
	private final IEclipsePreferences preferences;
	private final Table table;
	private final Tree tree;

	/**
	 * constructor for table.
	 * @param t table to support 
	 * @param preferences eclipse preferences instance
	 */
	public ColumnTitleEditorSupport(Table t, IEclipsePreferences preferences) {
		this.table = t;
		this.tree = null;
		this.preferences = preferences;
	}

	/**
	 * constructor for tree.
	 * @param t tree to support 
	 * @param preferences eclipse preferences instance
	 */
	public ColumnTitleEditorSupport(Tree t, IEclipsePreferences preferences) {
		this.table = null;
		this.tree = t;
		this.preferences = preferences;
	}

	/**
	 * Edit title of column tc (table).
	 * @param tc column to edit
	 */
	public void edit(TableColumn tc) {
		if (table.isDisposed()) {
			return;
		}
		// The header x position is taken from the first row, so a table with no rows cannot be
		// edited.
		if (table.getItemCount() == 0) {
			return;
		}
		TableItem firstItem = table.getItem(0);
		// The column index is needed because TableItem.getBounds takes an index; if tc is not in
		// this table, nothing opens.
		for (int i = 0; i < table.getColumns().length; i++) {
			if (table.getColumns()[i] == tc) {
				Rectangle itemRect = firstItem.getBounds(i);
				// item x ok, but y is relative to table not column header.
				int x = itemRect.x;
				// On gtk the y origin is moved up by one header height so the popup covers the
				// header; other platforms use 0 unchanged.
				int y = SWT.getPlatform().equals("gtk") ? -table.getHeaderHeight() : 0;
				Point p = table.toDisplay(x, y);
				// bound for column header.
				Rectangle headerRect = new Rectangle(p.x, p.y, tc.getWidth(), table.getHeaderHeight());
				edit(tc, headerRect, table.getShell());
			}
		}

	}

	private void edit(TableColumn tc, Rectangle position, Shell parent) {
		// A borderless, modal, on-top shell placed exactly over the header acts as an inline
		// editor.
		Shell s = new Shell(table.getShell(), SWT.APPLICATION_MODAL | SWT.ON_TOP | SWT.NO_TRIM);

		s.setBounds(position);

		s.setLayout(new FillLayout());
		Text t = new Text(s, SWT.BORDER);

		// The " ✎" marker for editable columns is stripped for editing and re-added on commit, so
		// it never reaches the stored name.
		boolean editable = tc.getText().contains(" ✎");
		t.setText(tc.getText().replace(" ✎", ""));
		s.open();
		t.addKeyListener(new KeyAdapter() {

			/**
			 * Sent when a key by the user. If the key that is pressed is carriage return
			 * on the main keyboard, then the pending edit is committed without the need to
			 * shift focus from the control.
			 *
			 * @param e the event
			 */
			@Override
			public void keyPressed(KeyEvent e) {
				if (e.keyCode == SWT.CR) {
					// Enter commits the text and Esc discards it; any other key is left to the
					// Text.
					tc.setText(t.getText() + (editable ? " ✎" : ""));
					Object data = tc.getData("columnModel");
					String model = data != null ? data.toString() : null;
					/* memorize new name */
					if (model != null) {
						// The key is the property name set as "columnModel" data, and
						// JFaceTableBuilder reads this key back as the column label. If flush
						// fails the title still changes on screen and the error is only printed.
						preferences.put(model, t.getText());
						try {
							preferences.flush();
						} catch (BackingStoreException e1) {
							e1.printStackTrace();
						}
					}
					s.close();
				} else if (e.keyCode == SWT.ESC)
					s.close();
			}
		});
	}

	/**
	 * Edit title of column tc (tree).
	 * @param tc column to edit
	 */
	public void edit(TreeColumn tc) {
		// Same rules as the table variant: nothing opens when the tree is disposed or has no
		// items.
		if (tree.isDisposed()) {
			return;
		}
		if (tree.getItemCount() == 0) {
			return;
		}
		TreeItem firstItem = tree.getItem(0);
		for (int i = 0; i < tree.getColumns().length; i++) {
			if (tree.getColumns()[i] == tc) {
				Rectangle itemRect = firstItem.getBounds(i);
				// item x ok, but y is relative to table not column header.
				int x = itemRect.x;
				int y = SWT.getPlatform().equals("gtk") ? -tree.getHeaderHeight() : 0;
				Point p = tree.toDisplay(x, y);
				// bound for column header.
				Rectangle headerRect = new Rectangle(p.x, p.y, tc.getWidth(), tree.getHeaderHeight());
				edit(tc, headerRect, tree.getShell());
			}
		}

	}

	private void edit(TreeColumn tc, Rectangle position, Shell parent) {
		Shell s = new Shell(tree.getShell(), SWT.APPLICATION_MODAL | SWT.ON_TOP | SWT.NO_TRIM);

		s.setBounds(position);

		s.setLayout(new FillLayout());
		Text t = new Text(s, SWT.BORDER);

		boolean editable = tc.getText().contains(" ✎");
		t.setText(tc.getText().replace(" ✎", ""));
		s.open();
		t.addKeyListener(new KeyAdapter() {

			/**
			 * Sent when a key by the user. If the key that is pressed is carriage return
			 * on the main keyboard, then the pending edit is committed without the need to
			 * shift focus from the control.
			 *
			 * @param e the event
			 */
			@Override
			public void keyPressed(KeyEvent e) {
				if (e.keyCode == SWT.CR) {
					tc.setText(t.getText() + (editable ? " ✎" : ""));
					Object data = tc.getData("columnModel");
					String model = data != null ? data.toString() : null;
					if (model != null) {
						preferences.put(model, t.getText());
						try {
							preferences.flush();
						} catch (BackingStoreException e1) {
							e1.printStackTrace();
						}
					}
					s.close();
				} else if (e.keyCode == SWT.ESC)
					s.close();
			}
		});
	}

}
