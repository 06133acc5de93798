/*
 * Exercises forms built through an EditablePart on a fresh Shell for each test. Text, numeric,
 * database lookup, checkbox, combo and date fields are built, filled by loading values or by
 * typing, and then checked through validateUI and getDBValue; a FilterPart is also checked for the
 * typed filters it fires. Dialogs opened during a test are answered by handlers registered
 * beforehand with OsgiExtension.onDialog, so each handler is set up before the call that opens its
 * dialog. The form, the customers descriptor and the messages list are instance fields, so JUnit's
 * default per-method lifecycle gives each test new ones.
 */
package com.pelladex.videosupport.editingsupport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelladex.videosupport.ATableBuilder;
import com.pelladex.videosupport.OsgiExtension;
import com.pelladex.videosupport.UITableColumn;
import com.pelladex.videosupport.example.Customer;
import com.pelladex.videosupport.example.Example;
import com.pelladex.videosupport.example.Item;
import com.pelladex.videosupport.example.MemoryDescriptor;
import com.pelladex.videosupport.filteringsupport.FilterEvent;
import com.pelladex.videosupport.filteringsupport.FilterPart;
import com.pelladex.videosupport.support.TableColumnModel;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.nebula.widgets.nattable.NatTable;
import org.eclipse.nebula.widgets.nattable.selection.command.SelectRowsCommand;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.ExpandBar;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

@ExtendWith(OsgiExtension.class)
class FormTest {

	private Shell shell;
	/**
	 * Anonymous subclass with an empty body; validateUI checks the elements built through it in
	 * the order they were built, as the validation test relies on.
	 */
	private final EditablePart form = new EditablePart() {
	};
	/**
	 * Lookup source for the database fields: its key function is getCode, so the text C2 finds the
	 * second row and ZZ finds none.
	 */
	private final MemoryDescriptor<Customer> customers = new MemoryDescriptor<>(Customer.class,
			List.of(new Customer("C1", "Rossi", "Milano"), new Customer("C2", "Bianchi", "Roma")), Customer::getCode);
	/**
	 * Joined label text of every dialog answered by answerAndKeepMessage, in answer order; the
	 * validation test reads entry i on its i-th pass.
	 */
	private final List<String> messages = new ArrayList<>();

	@BeforeEach
	void openShell() {
		// A new Shell for each test, disposed after it, so widgets found by type in one test never
		// include those of another.
		shell = new Shell(OsgiExtension.display());
		shell.setLayout(new GridLayout(4, false));
		shell.setSize(900, 600);
		shell.open();
	}

	@AfterEach
	void closeShell() {
		shell.dispose();
	}

	private void answerAndKeepMessage() {
		// The handler stores the dialog's label texts joined by spaces and then presses OK;
		// ArrayList.add always returns true, so the && never skips the press, and the press result
		// becomes the handler's answer.
		OsgiExtension.onDialog(s -> messages.add(OsgiExtension.findAll(s, Label.class).stream().map(Label::getText).collect(Collectors.joining(" ")))
				&& OsgiExtension.press(s, "OK"));
	}

	private static void traverse(Text text, int detail) {
		// Sends a Traverse event straight to the field's listeners with the given detail, such as
		// TRAVERSE_RETURN, so they react to Return or Tab without real key presses or focus
		// changes.
		Event e = new Event();
		e.detail = detail;
		text.notifyListeners(SWT.Traverse, e);
	}

	/**
	 * One field of every kind is built and filled, partly by loadDBValue and partly by typing;
	 * once validateUI has passed, each getDBValue must come back with the right Java type and
	 * value.
	 */
	@Test
	void aFormLoadsValidatesAndGivesTypedValues() throws Exception {
		EditableTextElement<String> name = form.buildTextField(shell, "Nome", 10, EditableMandatoryTextValidator.getDftInstance());
		EditableTextElement<Long> pieces = form.buildNumericField(shell, "Pezzi", 6, 0, long.class, DftNumericEdidableValidator.getDftInstance());
		EditableTextElement<Integer> parcels = form.buildNumericField(shell, "Colli", 4, 0, int.class, EditableMandatoryNumericValidator.getDftInstance());
		EditableTextElement<BigDecimal> amount = form.buildNumericField(shell, "Importo", 7, 2, BigDecimal.class);
		EditableTextElement<Long> optional = form.buildNumericField(shell, "Facoltativo", 6, 0, Long.class, DftNumericEdidableValidator.getDftInstance());
		EditableTextElement<BigDecimal> discount = form.buildNumericField(shell, "Sconto", 5, 2, BigDecimal.class);
		EditableTextElement<Number> rate = form.buildNumericField(shell, "Tasso", 5, 2, Number.class);
		EditableTextElement<String> customer = form.buildDbTextField(shell, "Cliente", 10, customers, 20);
		EditableCheckboxElement active = form.buildCheckboxField(shell, "Attivo");
		EditableComboboxElement<Item.State> state = form.buildComboboxField(shell, "Stato", Item.State.class);
		EditableDateElement<LocalDate> day = form.buildTemporalField(shell, "Giorno", LocalDate.class);
		EditableDateElement<LocalTime> time = form.buildTemporalField(shell, "Ora", LocalTime.class);
		EditableDateElement<LocalDateTime> moment = form.buildTemporalField(shell, "Momento", LocalDateTime.class);
		EditableDateElement<OffsetDateTime> stamp = form.buildTemporalField(shell, "Timbro", OffsetDateTime.class);
		EditableDateElement<Calendar> calendar = form.buildTemporalField(shell, "Calendario", Calendar.class);
		// The length argument of buildTextField becomes the Text widget's limit.
		assertEquals(10, name.getValue().getTextLimit());

		name.loadDBValue("Mario");
		// The letter is dropped while typing: the assertion below expects 1234, not an error.
		OsgiExtension.type(pieces.getValue(), "12a34");
		parcels.loadDBValue(7);
		// With scale 2 the third decimal is cut rather than rounded: 12,345 ends as 12,34, where
		// rounding would give 12,35.
		OsgiExtension.type(amount.getValue(), "12,345");
		OsgiExtension.type(rate.getValue(), "3,5");
		// Loading a Customer row puts its key C2 in the text, and getDBObject later returns that
		// same instance.
		customer.loadDBValue(customers.rows.get(1));
		active.loadDBValue(true);
		state.loadDBValue(Item.State.CLOSED);
		day.loadDBValue(LocalDate.of(2026, 3, 4));
		time.loadDBValue(LocalTime.of(9, 5, 7));
		LocalDateTime ldt = LocalDateTime.of(2026, 3, 4, 9, 5, 7);
		moment.loadDBValue(ldt);
		// Taken in the system default zone, which is the offset the assertion below expects the
		// field to give back.
		OffsetDateTime odt = ldt.atZone(ZoneId.systemDefault()).toOffsetDateTime();
		stamp.loadDBValue(odt);
		calendar.loadDBValue(new GregorianCalendar(2026, Calendar.MARCH, 4));
		// Before validateUI has run, asking for a value throws even though the field already holds
		// text.
		assertThrows(RuntimeException.class, name::getDBValue);
		// a lone sign is left as typed; text that cannot be read is refused when the value is asked
		OsgiExtension.type(discount.getValue(), "-");
		assertTrue(form.validateUI());
		// The failure message names the text that could not be converted.
		assertTrue(assertThrows(RuntimeException.class, discount::getDBValue).getMessage().contains("Non è stato possibile convertire -"));
		// Typing adds to the sign already present, so the field reads -2,5 and later gives -2.5.
		OsgiExtension.type(discount.getValue(), "2,5");

		assertTrue(form.validateUI());
		assertEquals("Mario", name.getDBValue());
		assertEquals(1234L, pieces.getDBValue());
		assertEquals(7, parcels.getDBValue());
		// a third decimal is reformatted away
		assertEquals("12,34", amount.getValue().getText());
		assertEquals(new BigDecimal("12.34"), amount.getDBValue());
		// Never filled and typed as the wrapper Long, this field gives null instead of a number.
		assertNull(optional.getDBValue());
		// BigDecimal.equals also compares scale, so these values keep the one-decimal scale of the
		// typed text rather than the field's scale of 2.
		assertEquals(new BigDecimal("-2.5"), discount.getDBValue());
		assertEquals(new BigDecimal("3.5"), rate.getDBValue());
		assertEquals("C2", customer.getValue().getText());
		assertSame(customers.rows.get(1), customer.getDBObject(Customer.class));
		assertEquals(true, active.getDBValue());
		assertEquals(Item.State.CLOSED, state.getDBValue());
		assertEquals(LocalDate.of(2026, 3, 4), day.getDBValue());
		// Nanoseconds are zeroed before comparing, so only hours, minutes and seconds must survive
		// the round trip.
		assertEquals(LocalTime.of(9, 5, 7), time.getDBValue().withNano(0));
		assertEquals(ldt, moment.getDBValue());
		assertEquals(odt, stamp.getDBValue());
		// Compared through getTime because Calendar.equals also weighs calendar settings, not only
		// the instant.
		assertEquals(new GregorianCalendar(2026, Calendar.MARCH, 4).getTime(), calendar.getDBValue().getTime());
	}

	/**
	 * Four fields start invalid. Each pass answers the dialog and expects validateUI to fail on
	 * the earliest still-invalid field in build order, showing its message; it then fixes only
	 * that field, so passes 0 to 3 see the name, parcels, pieces and customer messages in turn.
	 */
	@Test
	void validationStopsAtTheFirstFailingElementAndShowsItsMessage() throws Exception {
		EditableTextElement<String> name = form.buildTextField(shell, "Nome", 10, EditableMandatoryTextValidator.getDftInstance());
		EditableTextElement<Integer> parcels = form.buildNumericField(shell, "Colli", 4, 0, int.class, EditableMandatoryNumericValidator.getDftInstance());
		EditableTextElement<Long> pieces = form.buildNumericField(shell, "Pezzi", 6, 0, long.class, DftNumericEdidableValidator.getDftInstance());
		EditableTextElement<String> customer = form.buildDbTextField(shell, "Cliente", 10, customers, 20);
		// Zero counts as missing for the mandatory numeric validator, giving the second message.
		parcels.getValue().setText("0");
		// Set directly instead of typed, so the letter stays and the format check fails.
		pieces.getValue().setText("12a");
		// ZZ is not a key of customers, so the lookup check fails.
		customer.getValue().setText("ZZ");
		String[] expected = { "E' obbligatorio inserire un valore in questo campo", "occorre indicare il valore",
				"Il campo numerico non è formalmente corretto", "La chiave indicata ZZ non è presente su database" };
		Runnable[] fixes = { () -> name.getValue().setText("Mario"), () -> parcels.getValue().setText("3"), () -> pieces.getValue().setText("12"),
				() -> customer.getValue().setText("C1") };
		for (int i = 0; i < expected.length; i++) {
			answerAndKeepMessage();
			assertFalse(form.validateUI());
			assertTrue(messages.get(i).contains(expected[i]), messages.get(i));
			// The customer value stays unreadable on every failing pass.
			assertThrows(RuntimeException.class, customer::getDBValue);
			fixes[i].run();
		}
		assertTrue(form.validateUI());
		// After success the C1 text resolves to the first customer row.
		assertEquals("Rossi", customer.getDBObject(Customer.class).getName());
	}

	/**
	 * Lookups run on Return, Tab and Shift-Tab traversal: the description label beside each field
	 * shows the found row's main value or is cleared when no row matches; labels 1 and 3 are read
	 * as those description labels.
	 */
	@Test
	void dbFieldsLookTheKeyUpOnReturnOrTab() {
		form.buildDbTextField(shell, "Cliente", 10, customers, 20);
		// Items keyed by quantity: for i from 1 to 5, quantity is i*3%17, giving 3, 6, 9, 12 and
		// 15, all distinct.
		MemoryDescriptor<Item> items = new MemoryDescriptor<>(Item.class, Example.items(5), Item::getQuantity);
		form.buildDbNumericField(shell, "Quantità", 4, 0, Integer.class, items, 20);
		List<Text> texts = OsgiExtension.findAll(shell, Text.class);
		List<Label> labels = OsgiExtension.findAll(shell, Label.class);
		texts.get(0).setText("C2");
		traverse(texts.get(0), SWT.TRAVERSE_RETURN);
		assertEquals("Bianchi", labels.get(1).getText());
		texts.get(0).setText("ZZ");
		traverse(texts.get(0), SWT.TRAVERSE_TAB_NEXT);
		// An unknown key clears the description shown before.
		assertEquals("", labels.get(1).getText());
		texts.get(1).setText("9");
		traverse(texts.get(1), SWT.TRAVERSE_TAB_PREVIOUS);
		// 9 is the quantity of item 3 (3*3%17), so its code A3 appears.
		assertEquals("A3", labels.get(3).getText());
	}

	/**
	 * Opens the search dialog twice through the Ricerca button: Cancel leaves the field empty, and
	 * OK loads the chosen row's key and its description.
	 */
	@Test
	void theSearchDialogLoadsTheChosenRowIntoTheField() throws Exception {
		EditableTextElement<String> customer = form.buildDbTextField(shell, "Cliente", 10, customers, 20);
		for (String button : List.of("Cancel", "OK")) {
			// once the rows are loaded, the second row is selected and the button pressed
			OsgiExtension.onDialog(s -> {
				NatTable grid = OsgiExtension.find(s, NatTable.class);
				// Returning false makes the handler wait: it acts only once the grid exists, has
				// at least four rows and at most two shells are open.
				if (grid == null || grid.getRowCount() < 4 || s.getDisplay().getShells().length > 2) {
					return false;
				}
				// Column position 1 and row position 3, with neither Shift nor Ctrl, so the
				// command replaces any existing selection.
				grid.doCommand(new SelectRowsCommand(grid, 1, 3, false, false));
				return OsgiExtension.press(s, button);
			});
			OsgiExtension.press(shell, "Ricerca");
			assertEquals(button.equals("OK") ? "C2" : "", customer.getValue().getText());
		}
		// Both dialogs were titled with getListDescription for Customer, Elenco plus the simple
		// class name.
		assertEquals(List.of("Elenco Customer", "Elenco Customer"), OsgiExtension.answered.subList(OsgiExtension.answered.size() - 2, OsgiExtension.answered.size()));
		// Label 1 shows the name of the row chosen with OK.
		assertEquals("Bianchi", OsgiExtension.findAll(shell, Label.class).get(1).getText());
	}

	/**
	 * Bean whose annotated getters give the filter panel one column of each value kind, in
	 * columnOrder 1 to 8; no Row is ever created here, and only the class is read by initModel.
	 */
	public static class Row {
		private String name;
		private Long count;
		private Integer pieces;
		private BigDecimal amount;
		private boolean active;
		private Item.State state;
		private LocalDate day;
		private java.util.Date moment;

		@UITableColumn(label = "Nome", columnOrder = 1)
		public String getName() {
			return name;
		}

		@UITableColumn(label = "Conteggio", columnOrder = 2)
		public Long getCount() {
			return count;
		}

		@UITableColumn(label = "Pezzi", columnOrder = 3)
		public Integer getPieces() {
			return pieces;
		}

		@UITableColumn(label = "Importo", scale = 2, columnOrder = 4)
		public BigDecimal getAmount() {
			return amount;
		}

		@UITableColumn(label = "Attivo", columnOrder = 5)
		public boolean isActive() {
			return active;
		}

		@UITableColumn(label = "Stato", columnOrder = 6)
		public Item.State getState() {
			return state;
		}

		@UITableColumn(label = "Giorno", columnOrder = 7)
		public LocalDate getDay() {
			return day;
		}

		@UITableColumn(label = "Momento", columnOrder = 8)
		public java.util.Date getMoment() {
			return moment;
		}
	}

	/**
	 * Builds a filter panel from Row's columns, fills one input of each kind, and checks the
	 * property, operator, value and value class of every filter in the single event fired by
	 * Applica il filtro.
	 */
	@Test
	void theFilterPanelFiresTypedDataFilters() throws Exception {
		List<TableColumnModel> columns = new ArrayList<>();
		// The initializer of this anonymous builder reaches initModel and modelColumns; init is
		// left empty, so no table gets built.
		new ATableBuilder<Row>() {
			{
				initModel(Row.class, null);
				columns.addAll(List.of(modelColumns));
			}

			@Override
			public void init() {
			}
		};
		Composite panel = new Composite(shell, SWT.NONE);
		FilterPart filterPart = new FilterPart();
		filterPart.buildBody(shell, panel, columns);
		List<FilterEvent> events = new ArrayList<>();
		filterPart.addFilterListener(events::add);
		List<Text> texts = OsgiExtension.findAll(panel, Text.class);
		List<Combo> combos = OsgiExtension.findAll(panel, Combo.class);
		List<DateTime> dates = OsgiExtension.findAll(panel, DateTime.class);
		assertEquals("Nessun filtro", combos.get(0).getText());
		// Typing into the name field switches its operator from Nessun filtro to Inizia con, which
		// reaches the event as LIKE.
		texts.get(0).setText("Ros");
		assertEquals("Inizia con", combos.get(0).getText());
		texts.get(1).setText("12");
		texts.get(2).setText("7");
		// Entry 4 of the pieces operator combo comes out as GT.
		combos.get(2).select(4);
		// Typed with a comma as decimal separator; the filter value is the BigDecimal 5.5.
		OsgiExtension.type(texts.get(3), "5,5");
		Button active = OsgiExtension.findAll(panel, Button.class).get(1);
		active.setSelection(true);
		// setSelection does not notify listeners, so the Selection event is sent by hand; the same
		// holds for the DateTime widgets below.
		active.notifyListeners(SWT.Selection, new Event());
		// SWT DateTime months count from zero, like GregorianCalendar's, so month 2 is the third
		// month in both the expected LocalDate and the expected Date.
		dates.get(0).setDate(2026, 2, 4);
		dates.get(0).notifyListeners(SWT.Selection, new Event());
		dates.get(1).setDate(2026, 2, 4);
		// Dates 1 and 2 are the date and time parts of the moment filter; the time is set to
		// midnight to match the GregorianCalendar built without a time.
		dates.get(2).setTime(0, 0, 0);
		dates.get(1).notifyListeners(SWT.Selection, new Event());
		OsgiExtension.press(panel, "Applica il filtro");
		// One apply gives exactly one event.
		assertEquals(1, events.size());
		List<String> filters = events.get(0).getFilters().stream().map(f -> f.getPropery() + " " + f.getOperator().name() + " " + f.getDbValue()
				+ " " + f.getDbValue().getClass().getSimpleName()).collect(Collectors.toList());
		assertEquals(List.of("name LIKE Ros String", "count EQ 12 Long", "pieces GT 7 Integer", "amount EQ 5.5 BigDecimal", "active EQ true Boolean",
				"day EQ 2026-03-04 LocalDate", "moment EQ " + new GregorianCalendar(2026, 2, 4).getTime() + " Date"), filters);
		// Applying collapses the first ExpandBar item.
		assertFalse(OsgiExtension.find(shell, ExpandBar.class).getItem(0).getExpanded());
		// a number typed and then erased filters on no value
		texts.get(1).setText("");
		OsgiExtension.press(panel, "Applica il filtro");
		// The count filter stays at index 1 with a null value instead of being removed from the
		// list.
		assertEquals("count EQ null", events.get(1).getFilters().get(1).getPropery() + " " + events.get(1).getFilters().get(1).getOperator().name() + " "
				+ events.get(1).getFilters().get(1).getDbValue());
	}
}
