/*
 * Drives NatTable grids built by ATableBuilder over an in-memory MemoryDescriptor of example
 * Items, working through real widgets: toolbar items, the filter text and button, the scroll
 * slider and NatTable commands. Rows load in the background behind a wait dialog, so helpers poll
 * through OsgiExtension.waitFor and then check that only the test shell is left. Dialog answers
 * are queued before the action that opens the dialog, and their titles go into
 * OsgiExtension.answered, which is cleared before each test. Editor records provider calls in
 * calls, and the selection listener passed to build collects the selected items.
 */
package com.pelladex.videosupport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelladex.videosupport.example.Example;
import com.pelladex.videosupport.example.Item;
import com.pelladex.videosupport.example.MemoryDescriptor;
import com.pelladex.videosupport.nattable.XSSFExcelExporter;
import com.pelladex.videosupport.nattablesupport.DataFilterOperatorType;
import com.pelladex.videosupport.nattablesupport.IDataProvider;
import com.pelladex.videosupport.nattablesupport.ModelEditorProviderAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.nebula.widgets.nattable.NatTable;
import org.eclipse.nebula.widgets.nattable.edit.EditConfigAttributes;
import org.eclipse.nebula.widgets.nattable.edit.command.UpdateDataCommand;
import org.eclipse.nebula.widgets.nattable.edit.editor.ComboBoxCellEditor;
import org.eclipse.nebula.widgets.nattable.edit.editor.IComboBoxDataProvider;
import org.eclipse.nebula.widgets.nattable.style.DisplayMode;
import org.eclipse.nebula.widgets.nattable.export.ExportConfigAttributes;
import org.eclipse.nebula.widgets.nattable.export.IOutputStreamProvider;
import org.eclipse.nebula.widgets.nattable.grid.layer.GridLayer;
import org.eclipse.nebula.widgets.nattable.layer.ILayer;
import org.eclipse.nebula.widgets.nattable.selection.command.SelectRowsCommand;
import org.eclipse.nebula.widgets.nattable.sort.command.SortColumnCommand;
import org.eclipse.nebula.widgets.nattable.viewport.ViewportLayer;
import org.eclipse.nebula.widgets.nattable.widget.WaitDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Slider;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

@ExtendWith(OsgiExtension.class)
class NatTableTest {

	private Shell shell;
	private Composite parent;
	private NatTable natTable;
	private MemoryDescriptor<Item> descriptor;
	/**
	 * Filled by the selection listener given to ATableBuilder, in the order selections arrive.
	 */
	private final List<Object> selected = new ArrayList<>();
	/**
	 * Each editor-provider call as text, e.g. "edit A2", so tests can check both which calls were
	 * made and their order.
	 */
	private final List<String> calls = new ArrayList<>();

	class Editor extends ModelEditorProviderAdapter<Item> {
		@Override
		public void add() {
			calls.add("add");
		}

		@Override
		public void edit(Item obj) {
			calls.add("edit " + obj.getCode());
		}

		@Override
		public void remove(Item obj) {
			calls.add("remove " + obj.getCode());
		}
	}

	@BeforeEach
	void openShell() {
		shell = new Shell(OsgiExtension.display());
		shell.setSize(1000, 600);
		shell.setLayout(new org.eclipse.swt.layout.FillLayout());
		parent = new Composite(shell, SWT.NONE);
		// answered is static, so titles left over from an earlier test would shift the indexes
		// that tests assert on.
		OsgiExtension.answered.clear();
	}

	@AfterEach
	void closeShell() {
		// The editor test disposes the shell itself to check cleanup, so disposing it again here
		// is skipped.
		if (!shell.isDisposed()) {
			shell.dispose();
		}
	}

	/**
	 * rows is how many example items the descriptor holds, and editable decides whether an Editor
	 * is set as provider. The first load brings at most one buffer, so build waits for min(rows,
	 * DATA_BUFFER) rows.
	 */
	private void build(int rows, boolean editable) throws Exception {
		descriptor = new MemoryDescriptor<>(Item.class, Example.items(rows), Item::getCode);
		descriptor.editorProvider = editable ? new Editor() : null;
		ATableBuilder.get(parent, descriptor, e -> selected.addAll(((IStructuredSelection) e.getSelection()).toList()), Item.class).init();
		shell.open();
		natTable = OsgiExtension.find(parent, NatTable.class);
		waitForRows(Math.min(rows, IDataProvider.DATA_BUFFER));
	}

	private ILayer body() {
		// Goes from the grid's body layer past the viewport to the scrollable layer beneath it,
		// whose row count is every row loaded so far, not only the rows on screen.
		return ((ViewportLayer) ((GridLayer) natTable.getLayer()).getBodyLayer().getUnderlyingLayerByPosition(0, 0)).getScrollableLayer();
	}

	private int rows() {
		return body().getRowCount();
	}

	private void waitForRows(int count) {
		assertTrue(OsgiExtension.waitFor(() -> rows() == count, 10000), "rows: " + rows());
		// the rows can come before the load's wait dialog has opened: it is let open and close
		while (OsgiExtension.display().readAndDispatch()) {
		}
		// Passes only once the load's wait dialog is gone and the test shell is the sole shell.
		assertEquals(1, OsgiExtension.display().getShells().length);
	}

	private String cell(int column, int row) {
		// Positions here are body positions, so row 0 is the first data row and column 0 the first
		// data column, with no header offsets.
		return body().getDataValueByPosition(column, row).toString();
	}

	private void clickToolItem(int index) {
		OsgiExtension.find(parent, ToolBar.class).getItem(index).notifyListeners(SWT.Selection, new Event());
	}

	private void scrollTo(int selection) {
		Slider slider = OsgiExtension.find(parent, Slider.class);
		// Waits until the slider's maximum matches the body height, meaning it reflects the rows
		// loaded so far. A negative selection scrolls to the very end: maximum minus thumb.
		assertTrue(OsgiExtension.waitFor(() -> slider.getMaximum() == body().getHeight(), 5000));
		slider.setSelection(selection < 0 ? slider.getMaximum() - slider.getThumb() : selection);
		slider.notifyListeners(SWT.Selection, new Event());
	}

	@Test
	void showsTheRowsAndLoadsMoreWhenScrolledPast80Percent() throws Exception {
		build(250, false);
		// Positions on the whole table include the headers: row 0 is the column header, row 1 the
		// filter row, row 2 the first data row, and column 0 the row header.
		assertEquals("A1", natTable.getDataValueByPosition(1, 2));
		assertEquals("Codice", natTable.getDataValueByPosition(1, 0));
		// Scrolling to the end passes the 80% mark and loads one more buffer, bringing the count
		// to 128.
		scrollTo(-1);
		waitForRows(128);
		scrollTo(0);
		// Only pumps events for 300 ms; the condition never holds, so the return value is ignored.
		OsgiExtension.waitFor(() -> false, 300);
		// Scrolling back to the top loaded nothing more.
		assertEquals(128, rows());
		// after a filter reload, scrolling loads the rest of the 111 matching rows
		OsgiExtension.find(parent, Text.class).setText("A1");
		OsgiExtension.press(parent, "Applica il filtro");
		waitForRows(64);
		scrollTo(-1);
		waitForRows(111);
	}

	@Test
	void aFailingProviderShowsTheErrorAndClosesItsWaitDialog() throws Exception {
		descriptor = new MemoryDescriptor<>(Item.class, Example.items(3), Item::getCode);
		// Set before init so that the very first load already fails.
		descriptor.failure = new IllegalStateException("database assente");
		// a wait dialog left alone on screen would block the test: it is closed and counted
		List<Shell> stuck = new ArrayList<>();
		// Every 500 ms, looks for a visible wait dialog while no other visible shell but the test
		// shell is open. If the same dialog is found in two ticks in a row, it is counted as stuck
		// and closed. seen holds the previous tick's dialog, and the task reschedules itself until
		// it is cancelled with timerExec(-1).
		Runnable guard = new Runnable() {
			private Shell seen;

			@Override
			public void run() {
				Shell wait = null;
				boolean alone = true;
				for (Shell s : OsgiExtension.display().getShells()) {
					if (s.getData() instanceof WaitDialog && s.isVisible()) {
						wait = s;
					} else {
						// An open error dialog makes alone false, so a wait dialog still shown
						// under its error is not counted as stuck.
						alone &= s == shell || !s.isVisible();
					}
				}
				if (alone && wait != null && wait == seen) {
					stuck.add(wait);
					((WaitDialog) wait.getData()).close();
				}
				seen = wait;
				OsgiExtension.display().timerExec(500, this);
			}
		};
		OsgiExtension.display().timerExec(500, guard);
		// Queued before init, because the first failing load opens its error dialog while the
		// table is being built.
		OsgiExtension.answer("OK");
		ATableBuilder.get(parent, descriptor, null, Item.class).init();
		shell.open();
		assertTrue(OsgiExtension.waitFor(() -> OsgiExtension.answered.contains("Errore in fase di caricamento dati"), 10000));
		// each filter reload that fails at once shows its error once and closes its own dialog
		for (int i = 2; i <= 30; i++) {
			OsgiExtension.answer("OK");
			OsgiExtension.press(parent, "Applica il filtro");
			int errors = i;
			assertTrue(OsgiExtension.waitFor(() -> OsgiExtension.answered.size() == errors && OsgiExtension.display().getShells().length == 1, 10000));
		}
		OsgiExtension.display().timerExec(-1, guard);
		assertEquals(0, stuck.size(), "wait dialogs left open");
	}

	private String column(int column) {
		StringBuilder sb = new StringBuilder();
		for (int row = 0; row < rows(); row++) {
			sb.append(cell(column, row)).append(' ');
		}
		return sb.toString().trim();
	}

	private void clickHeader(int column) {
		// column + 1 skips the row header column; false asks for a plain sort rather than adding
		// to the current sort.
		natTable.doCommand(new SortColumnCommand(natTable, column + 1, false));
	}

	@Test
	void headerClicksSortSortableColumnsOnly() throws Exception {
		build(6, false);
		// the first click sorts ascending, the second descending
		clickHeader(2);
		assertEquals("1 3 6 9 12 15", column(2));
		clickHeader(2);
		assertEquals("15 12 9 6 3 1", column(2));
		// an enum column sorts by the text it shows, through its own comparator
		clickHeader(5);
		// The cells hold enum constants, whose names are mapped to the labels shown on screen; the
		// expected order follows those labels, Aperto, Bloccato, Chiuso, not the constant names.
		assertEquals("Aperto Aperto Bloccato Bloccato Chiuso Chiuso", column(5).replace("OPEN", "Aperto").replace("BLOCKED", "Bloccato").replace("CLOSED", "Chiuso"));
		// the date column is not sortable
		String codes = column(0);
		clickHeader(6);
		// The row order by code is unchanged after clicking the date header.
		assertEquals(codes, column(0));
	}

	@Test
	void theComboFilterRowHidesUntickedValues() throws Exception {
		build(6, false);
		// the user opens the combo, which loads its values, then leaves A2 and A5 ticked
		Object editor = natTable.getConfigRegistry().getConfigAttribute(EditConfigAttributes.CELL_EDITOR, DisplayMode.EDIT, "FILTER_COLUMN_0", "FILTER_ROW");
		// The combo's value provider is private, so it is read by reflection to check that all 6
		// codes are offered.
		Field values = ComboBoxCellEditor.class.getDeclaredField("dataProvider");
		values.setAccessible(true);
		assertEquals(6, ((IComboBoxDataProvider) values.get(editor)).getValues(0, 0).size());
		// Table column 1, row 1 is the filter cell over the code column; the new value is the list
		// of ticked codes.
		natTable.doCommand(new UpdateDataCommand(natTable, 1, 1, new ArrayList<>(List.of("A2", "A5"))));
		assertTrue(OsgiExtension.waitFor(() -> rows() == 2, 5000));
		assertEquals("A2", cell(0, 0));
		assertEquals("A5", cell(0, 1));
	}

	@Test
	void theAdvancedFilterReloadsTheRowsWithTheDataFilters() throws Exception {
		build(30, false);
		Text code = OsgiExtension.find(parent, Text.class);
		code.setText("A1");
		// The first Text and Combo in the parent are the code filter field and its operator;
		// "Inizia con" is the default, and it becomes LIKE in the data filter.
		Combo operator = OsgiExtension.find(parent, Combo.class);
		assertEquals("Inizia con", operator.getText());
		OsgiExtension.press(parent, "Applica il filtro");
		// Codes run from A1 to A30, so "A1" matches A1 and A10 to A19: 11 rows.
		waitForRows(11);
		assertEquals(1, descriptor.filters.size());
		assertEquals("code", descriptor.filters.get(0).getPropery());
		assertEquals(DataFilterOperatorType.LIKE, descriptor.filters.get(0).getOperator());
		assertEquals("A1", descriptor.filters.get(0).getDbValue());
	}

	@Test
	void toolbarAndDoubleClickGoToTheEditorProvider() throws Exception {
		// editable true installs the Editor, which gives the toolbar its add, edit and remove
		// items.
		build(5, true);
		clickToolItem(0);
		assertEquals(List.of("add"), calls);
		// edit without a selection only tells the user
		OsgiExtension.answer("OK");
		// With nothing selected, the edit item opens an "Attenzione" dialog and makes no edit
		// call.
		clickToolItem(1);
		assertEquals("Attenzione", OsgiExtension.answered.get(0));
		assertEquals(List.of("add"), calls);
		// Table row position 3 is the second data row, A2, because rows 0 and 1 are the headers.
		natTable.doCommand(new SelectRowsCommand(natTable, 1, 3, false, false));
		assertEquals("A2", ((Item) selected.get(0)).getCode());
		clickToolItem(1);
		assertEquals("edit A2", calls.get(1));
		// delete asks first: No keeps the row
		natTable.doCommand(new SelectRowsCommand(natTable, 1, 3, false, false));
		OsgiExtension.answer("No");
		clickToolItem(2);
		// Answering No leaves the count at 2, so remove was never called.
		assertEquals(2, calls.size());
		natTable.doCommand(new SelectRowsCommand(natTable, 1, 3, false, false));
		OsgiExtension.answer("Yes");
		clickToolItem(2);
		assertEquals("remove A2", calls.get(2));
		// the editor provider keeps the rows in step
		Item added = Example.items(9).get(8);
		descriptor.editorProvider.fireAdded(added);
		assertEquals(6, rows());
		descriptor.editorProvider.fireDeleted(added);
		assertEquals(5, rows());
		Event click = new Event();
		// Row position 4 is the third data row, A3; the +2 places the click just inside that row.
		click.y = natTable.getStartYOfRowPosition(4) + 2;
		click.button = 1;
		natTable.notifyListeners(SWT.MouseDoubleClick, click);
		assertEquals("edit A3", calls.get(3));
		// the header and the space below the last row have no row to edit
		for (int y : new int[] { 2, natTable.getStartYOfRowPosition(natTable.getRowCount() - 1) + 100 }) {
			click.y = y;
			natTable.notifyListeners(SWT.MouseDoubleClick, click);
		}
		assertEquals(4, calls.size());
		// dispose closes the provider and removes the listeners
		shell.dispose();
		assertTrue(descriptor.closed);
		assertTrue(((Editor) descriptor.editorProvider).listeners.isEmpty());
	}

	@Test
	void exportWritesEveryRowToAWorkbook() throws Exception {
		build(100, false);
		// An .xlsx temp file, created empty so that a length above 0 shows the export has written
		// it.
		File file = File.createTempFile("export", ".xlsx");
		// Replaces the exporter with one that writes to the temp file, so the export needs no file
		// dialog.
		natTable.getConfigRegistry().registerConfigAttribute(ExportConfigAttributes.EXPORTER, new XSSFExcelExporter(new IOutputStreamProvider() {
			@Override
			public OutputStream getOutputStream(Shell s) {
				try {
					return new FileOutputStream(file);
				} catch (IOException e) {
					throw new UncheckedIOException(e);
				}
			}

			@Override
			public Object getResult() {
				return null;
			}
		}));
		// In a table without an editor provider, the first tool item is the export.
		clickToolItem(0);
		assertTrue(OsgiExtension.waitFor(() -> file.length() > 0 && OsgiExtension.display().getShells().length == 1, 20000));
		try (Workbook workbook = WorkbookFactory.create(file)) {
			Sheet sheet = workbook.getSheetAt(0);
			List<String> codes = new ArrayList<>();
			for (Row row : sheet) {
				Cell quantity = row.getCell(3);
				// Keeps only data rows, whose code starts with A and whose quantity is numeric,
				// which skips any header rows in the sheet.
				if (row.getCell(1).getStringCellValue().startsWith("A") && quantity.getCellType() == CellType.NUMERIC) {
					codes.add(row.getCell(1).getStringCellValue());
					// The quantity is the code number times 3 modulo 17; for A7 that is 21 % 17 =
					// 4.
					assertEquals(Integer.parseInt(row.getCell(1).getStringCellValue().substring(1)) * 3 % 17, (int) quantity.getNumericCellValue());
				}
			}
			// All 100 rows must be in the sheet, not only those loaded when the table was built.
			assertEquals(100, codes.size());
		}
	}
}
