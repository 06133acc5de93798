/*
 * Builds real JFace tables with ATableBuilder from annotated model classes, the example Item and
 * the nested Word, and checks what their annotations produce. The checks cover column titles with
 * the ✎ mark on editable columns, cell texts, alignment, colours, header sorting, text filtering,
 * cell editing through the IModelModifyListener, renamed titles kept in the preferences, and a
 * stored column layout. build reads the filter from filterText, records each modelUpdate in
 * updated and denies every edit while vetoed is set, so tests steer the table by changing these
 * fields. Each test gets a fresh 900 by 400 shell, and the helpers read titles and cell texts
 * straight from the SWT Table.
 */
package com.pelladex.videosupport;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelladex.videosupport.example.Example;
import com.pelladex.videosupport.example.Item;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

@ExtendWith(OsgiExtension.class)
class JFaceTableTest {

	private Shell shell;
	private TableViewer viewer;
	/**
	 * The filter supplier reads this field again on each refresh, so a test sets it and then calls
	 * viewer.refresh to apply it.
	 */
	private String filterText = "";
	/**
	 * The models passed to modelUpdate, in order. An empty list means that no edit reached the
	 * model.
	 */
	private final List<Object> updated = new ArrayList<>();
	/**
	 * While true, isEditable refuses every model and getter, which blocks or neutralises each
	 * editor.
	 */
	private boolean vetoed;

	@BeforeEach
	void openShell() {
		shell = new Shell(OsgiExtension.display());
		shell.setLayout(new FillLayout());
		shell.setSize(900, 400);
	}

	@AfterEach
	void closeShell() {
		shell.dispose();
	}

	/**
	 * skip and colors may be null. init runs before setInput so that the columns exist when the
	 * rows arrive, and the shell is opened last.
	 */
	private <T> ATableBuilder<T> build(Class<T> model, List<T> rows, boolean[] skip, ColorProvider colors) throws Exception {
		viewer = new TableViewer(shell, SWT.FULL_SELECTION);
		viewer.getTable().setHeaderVisible(true);
		viewer.setContentProvider(ArrayContentProvider.getInstance());
		ATableBuilder<T> builder = ATableBuilder.get(viewer, () -> filterText, new com.pelladex.videosupport.jfacesupport.IModelModifyListener() {
			@Override
			public void modelUpdate(Object model) {
				updated.add(model);
			}

			@Override
			public boolean isEditable(Object model, Method getter) {
				return !vetoed;
			}
		}, model, false, false, false, skip, colors);
		builder.init();
		viewer.setInput(rows);
		shell.open();
		return builder;
	}

	private Table table() {
		return viewer.getTable();
	}

	/**
	 * Returns the texts of one column in display order, so the result shows any sorting and
	 * filtering in effect.
	 */
	private String[] column(int index) {
		String[] texts = new String[table().getItemCount()];
		for (int i = 0; i < texts.length; i++) {
			texts[i] = table().getItem(i).getText(index);
		}
		return texts;
	}

	private String[] titles() {
		String[] titles = new String[table().getColumnCount()];
		for (int i = 0; i < titles.length; i++) {
			titles[i] = table().getColumn(i).getText();
		}
		return titles;
	}

	@Test
	void buildsColumnsAndCellsFromTheAnnotations() throws Exception {
		build(Item.class, Example.items(5), null, null);
		assertArrayEquals(new String[] { "Codice ✎", "Note ✎", "Quantità", "Prezzo ✎", "Disponibile ✎", "Stato ✎", "Data",
				"Codice cliente", "Cliente" }, titles());
		// Compares the first row of each column: the price is grouped with two decimals, the
		// unavailable flag shows as an empty box, and the state shows as its Italian text.
		assertArrayEquals(new String[] { "A1", "Nota 1", "3", "1.000,50", "☐", "Chiuso", "02/02/26", "C2", "Bianchi" },
				new String[] { column(0)[0], column(1)[0], column(2)[0], column(3)[0], column(4)[0], column(5)[0], column(6)[0], column(7)[0], column(8)[0] });
		// the fifth item has no customer: its inner columns are empty
		assertEquals("", column(8)[4]);
		// The numeric price column is right-aligned, while the text code column is not.
		assertEquals(SWT.RIGHT, table().getColumn(3).getStyle() & SWT.RIGHT);
		assertEquals(0, table().getColumn(0).getStyle() & SWT.RIGHT);
		assertTrue(table().getColumn(0).getWidth() >= 80);
		// the table is its parent's only child, so the columns are laid out automatically
		assertInstanceOf(TableColumnLayout.class, shell.getLayout());
	}

	@Test
	void skipsTheColumnsAskedFor() throws Exception {
		// With every flag but the first set, only "Codice ✎" and "Cliente" are left among the
		// titles.
		build(Item.class, Example.items(2), new boolean[] { false, true, true, true, true, true, true, true }, null);
		assertArrayEquals(new String[] { "Codice ✎", "Cliente" }, titles());
	}

	private void clickHeader(int column) {
		// Fires the header's Selection event directly, which starts the same sort as a click.
		table().getColumn(column).notifyListeners(SWT.Selection, new Event());
	}

	@Test
	void headerClicksSortAndReverse() throws Exception {
		build(Item.class, Example.items(6), null, null);
		// String column: the first click sorts descending, the second reverses
		clickHeader(1);
		assertArrayEquals(new String[] { "Nota 6", "Nota 5", "Nota 4", "Nota 3", "Nota 2", "Nota 1" }, column(1));
		assertEquals(SWT.DOWN, table().getSortDirection());
		assertEquals(table().getColumn(1), table().getSortColumn());
		clickHeader(1);
		assertArrayEquals(new String[] { "Nota 1", "Nota 2", "Nota 3", "Nota 4", "Nota 5", "Nota 6" }, column(1));
		assertEquals(SWT.UP, table().getSortDirection());
		// primitive int column
		clickHeader(2);
		clickHeader(2);
		// Two clicks give ascending numeric order: 12 comes after 9, whereas text order would put
		// "12" before "3".
		assertArrayEquals(new String[] { "1", "3", "6", "9", "12", "15" }, column(2));
		// enum column, by the text it shows
		clickHeader(5);
		clickHeader(5);
		// Duplicate states stay next to each other, ordered by the Italian text of each constant.
		assertArrayEquals(new String[] { "Aperto", "Aperto", "Bloccato", "Bloccato", "Chiuso", "Chiuso" }, column(5));
	}

	public static class ByLength implements Comparator<String> {
		@Override
		public int compare(String a, String b) {
			// Orders strings only by length. A difference of two lengths cannot overflow.
			return a.length() - b.length();
		}
	}

	public static class Word {
		private final String text;

		public Word(String text) {
			this.text = text;
		}

		@UITableColumn(label = "Parola", columnOrder = 1, columnSize = 80, valueComparator = Comparator.class)
		public String getText() {
			return text;
		}

		/**
		 * The column shows the text itself but sorts by its length through ByLength and takes its
		 * background from Red.
		 */
		@UITableColumn(label = "Lunghezza", columnOrder = 2, columnSize = 80, valueComparator = ByLength.class, colorProvider = Red.class)
		public String getLength() {
			return text;
		}

		/**
		 * The cell shows the Tag's main column, getName, and takes its foreground from Blue.
		 */
		@UITableInnerColumn(columnOrder = 3, colorProvider = Blue.class)
		public Tag getTag() {
			return new Tag(text);
		}

		@UITableColumn(label = "Altro", columnOrder = 4, columnSize = 80)
		public String getOther() {
			return text;
		}

		/**
		 * Starts as "S". The setter lets the combo editor write the chosen size back.
		 */
		private String size = "S";

		@UITableColumn(label = "Taglia", editable = true, columnOrder = 5, columnSize = 80, editorValuesProvider = Sizes.class)
		public String getSize() {
			return size;
		}

		public void setSize(String size) {
			this.size = size;
		}
	}

	/**
	 * Offers the same three choices for every element, formatted as plain strings.
	 */
	public static class Sizes implements EditorValuesProvider {
		@Override
		public String[] getValues(Object element) {
			return new String[] { "S", "M", "L" };
		}

		@Override
		public ValueFormatter getValueFormatter() {
			return com.pelladex.videosupport.formatters.Formatters.get(String.class, -1);
		}
	}

	public static class Tag {
		private final String name;

		public Tag(String name) {
			this.name = name;
		}

		@UITableColumn(label = "Tag", mainColumn = true, columnSize = 80)
		public String getName() {
			return name;
		}
	}

	public static class Red implements ColorProvider {
		@Override
		public int getBackground(Object element, Method fromMethod) {
			return COLOR_RED;
		}

		@Override
		public int getForeground(Object element, Method fromMethod) {
			return COLOR_DEFAULT;
		}
	}

	/**
	 * Keeps Red's red background and replaces only the foreground with blue.
	 */
	public static class Blue extends Red {
		@Override
		public int getForeground(Object element, Method fromMethod) {
			return COLOR_BLUE;
		}
	}

	@Test
	void coloursComeFromTheColumnItsInnerColumnOrTheBuilder() throws Exception {
		ColorProvider green = new ColorProvider() {
			@Override
			public int getBackground(Object element, Method fromMethod) {
				return COLOR_GREEN;
			}

			@Override
			public int getForeground(Object element, Method fromMethod) {
				return COLOR_DEFAULT;
			}

			@Override
			public boolean isApplicable(Method method) {
				// Limits the builder-wide provider to the "Altro" column, the fourth column, index
				// 3.
				return method.getName().equals("getOther");
			}
		};
		build(Word.class, List.of(new Word("a")), null, green);
		org.eclipse.swt.widgets.Display d = shell.getDisplay();
		org.eclipse.swt.widgets.TableItem item = table().getItem(0);
		// Column 1 takes its colour from its own annotation, column 2 from the inner column's
		// annotation, and column 3 from the builder's provider. Column 0 has no provider, so it
		// keeps the table background.
		assertEquals(d.getSystemColor(SWT.COLOR_RED), item.getBackground(1));
		assertEquals(d.getSystemColor(SWT.COLOR_BLUE), item.getForeground(2));
		assertEquals(d.getSystemColor(SWT.COLOR_GREEN), item.getBackground(3));
		assertEquals(table().getBackground(), item.getBackground(0));
	}

	@Test
	void aColumnsOwnComparatorDecidesTheOrder() throws Exception {
		build(Word.class, List.of(new Word("ccc"), new Word("a"), new Word("bb")), null, null);
		// Two clicks on "Lunghezza" sort by ascending length, and a single click on "Parola" gives
		// the descending order "ccc", "bb", "a".
		clickHeader(1);
		clickHeader(1);
		assertArrayEquals(new String[] { "a", "bb", "ccc" }, column(1));
		clickHeader(0);
		assertArrayEquals(new String[] { "ccc", "bb", "a" }, column(0));
	}

	@Test
	void filterTextKeepsRowsMatchingAFilterableColumn() throws Exception {
		List<Item> items = Example.items(12);
		// a match on the first of several lines
		items.get(1).setNote("nota 1\nseconda riga");
		build(Item.class, items, null, null);
		// The match ignores case: "nota 1" keeps "Nota 1", "Nota 10" to "Nota 12" and the second
		// item, whose note now starts with "nota 1".
		filterText = "nota 1";
		viewer.refresh();
		assertArrayEquals(new String[] { "A1", "A2", "A10", "A11", "A12" }, column(0));
		// the quantity column is not filterable
		filterText = "15";
		viewer.refresh();
		assertEquals(0, table().getItemCount());
		filterText = "";
		viewer.refresh();
		assertEquals(12, table().getItemCount());
	}

	private Control edit(Object element, int column) {
		// Starts editing and returns the first visible Text or CCombo under the table, or null
		// when no editor opened.
		viewer.editElement(element, column);
		for (Control c : table().getChildren()) {
			if ((c instanceof Text || c instanceof CCombo) && c.getVisible()) {
				return c;
			}
		}
		return null;
	}

	private void select(CCombo combo, String value) {
		// Selecting programmatically fires no event, so the Selection event is sent by hand for
		// the combo editor to take the choice.
		combo.select(combo.indexOf(value));
		combo.notifyListeners(SWT.Selection, new Event());
	}

	@Test
	void cellEditorsWriteTheModelThroughTheListener() throws Exception {
		List<Item> items = Example.items(3);
		Item item = items.get(0);
		build(Item.class, items, null, null);
		// multi-line text
		Text note = (Text) edit(item, 1);
		assertTrue((note.getStyle() & SWT.MULTI) != 0);
		note.setText("riga 1\nriga 2");
		viewer.applyEditorValue();
		assertEquals("riga 1\nriga 2", item.getNote());
		// Each applied edit calls modelUpdate once with the edited row.
		assertEquals(List.of(item), updated);
		// enum combo
		select((CCombo) edit(item, 5), "Bloccato");
		viewer.applyEditorValue();
		assertEquals(Item.State.BLOCKED, item.getState());
		// checkbox: activating it toggles the value
		edit(item, 4);
		assertTrue(item.isAvailable());
		// BigDecimal: a typed '.' becomes the Italian decimal ','
		Text price = (Text) edit(item, 3);
		price.setText("");
		// OsgiExtension.type sends the keys one by one, so the editor's key handling turns the "."
		// into ",".
		OsgiExtension.type(price, "12.5");
		assertEquals("12,5", price.getText());
		viewer.applyEditorValue();
		// compareTo is used because 12.5 and 12.50 differ in scale, and BigDecimal.equals would
		// tell them apart.
		assertEquals(0, new BigDecimal("12.5").compareTo(item.getPrice()));
		assertEquals("12,50", column(3)[0]);
		// regular expression: "12a" is refused, "B7" taken
		((Text) edit(item, 0)).setText("12a");
		viewer.applyEditorValue();
		assertEquals("A1", item.getCode());
		((Text) edit(item, 0)).setText("B7");
		viewer.applyEditorValue();
		assertEquals("B7", item.getCode());
	}

	@Test
	void aValueThatCannotBeParsedShowsTheErrorAndKeepsTheOldOne() throws Exception {
		List<Item> items = Example.items(1);
		build(Item.class, items, null, null);
		((Text) edit(items.get(0), 3)).setText("abc");
		// The button is queued before the apply, so the error dialog it opens is answered at once.
		OsgiExtension.answer("OK");
		viewer.applyEditorValue();
		// The price stays at its first value and updated stays empty, so a failed parse writes
		// nothing.
		assertEquals(0, new BigDecimal("1000.5").compareTo(items.get(0).getPrice()));
		assertTrue(updated.isEmpty());
	}

	@Test
	void theListenerVetoesEditsAndSelectableColumnsOnlyCopy() throws Exception {
		List<Item> items = Example.items(1);
		Item item = items.get(0);
		build(Item.class, items, null, null);
		vetoed = true;
		// While edits are vetoed, no editor opens on the note column.
		assertNull(edit(item, 1));
		// The date column still opens a Text showing its value, but the changed text reaches
		// neither the model nor the cell.
		Text date = (Text) edit(item, 6);
		assertEquals("02/02/26", date.getText());
		date.setText("01/01/20");
		viewer.applyEditorValue();
		assertEquals(java.time.LocalDate.of(2026, 2, 2), item.getDate());
		assertEquals("02/02/26", column(6)[0]);
	}

	@Test
	void anEditorValuesProviderGivesTheComboChoices() throws Exception {
		Word word = new Word("a");
		build(Word.class, List.of(word), null, null);
		CCombo combo = (CCombo) edit(word, 4);
		assertArrayEquals(new String[] { "S", "M", "L" }, combo.getItems());
		select(combo, "L");
		viewer.applyEditorValue();
		assertEquals("L", word.getSize());
	}

	private Text titleEditor(int column) {
		// A DefaultSelection on a header opens a shell whose first child is the Text holding the
		// column title.
		table().getColumn(column).notifyListeners(SWT.DefaultSelection, new Event());
		return (Text) shell.getShells()[0].getChildren()[0];
	}

	private void key(Text text, int keyCode) {
		Event e = new Event();
		e.keyCode = keyCode;
		text.notifyListeners(SWT.KeyDown, e);
	}

	@Test
	void aRenamedColumnTitleIsKeptInThePreferences() throws Exception {
		build(Word.class, List.of(new Word("a")), null, null);
		Text title = titleEditor(4);
		assertEquals("Taglia", title.getText());
		title.setText("Misura");
		// CR keeps the new title, and the ✎ mark is added back because "Taglia" is editable.
		key(title, SWT.CR);
		assertEquals("Misura ✎", table().getColumn(4).getText());
		title = titleEditor(0);
		title.setText("Vocabolo");
		// ESC drops the typed text, keeps the old title and closes the editing shell.
		key(title, SWT.ESC);
		assertEquals("Parola", table().getColumn(0).getText());
		assertEquals(0, shell.getShells().length);
		// a table built anew shows the stored title
		closeShell();
		openShell();
		build(Word.class, List.of(new Word("a")), null, null);
		assertEquals("Misura ✎", table().getColumn(4).getText());
		// Removes the stored titles, whose node name is a fixed prefix followed by the model class
		// name, so later tables show the annotated titles again.
		InstanceScope.INSTANCE.getNode("com.pelladex.videosupport.jfacetable" + Word.class.getName()).removeNode();
	}

	@Test
	void storedLayoutBringsBackOrderAndWidths() throws Exception {
		build(Word.class, List.of(new Word("a")), null, null);
		// The column order is reversed and the first column widened before storeLayout saves both
		// into the node. Once the table is rebuilt, restoreLayout must give back the same order
		// and width.
		table().setColumnOrder(new int[] { 4, 3, 2, 1, 0 });
		table().getColumn(0).setWidth(150);
		org.eclipse.core.runtime.preferences.IEclipsePreferences prefs = InstanceScope.INSTANCE.getNode("test.layout.table");
		new APart().storeLayout(viewer, prefs);
		closeShell();
		openShell();
		build(Word.class, List.of(new Word("a")), null, null);
		new APart().restoreLayout(viewer, prefs);
		assertArrayEquals(new int[] { 4, 3, 2, 1, 0 }, table().getColumnOrder());
		assertEquals(150, table().getColumn(0).getWidth());
	}
}
