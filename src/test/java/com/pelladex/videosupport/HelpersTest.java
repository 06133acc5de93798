/*
 * Tests the package's helpers under OsgiExtension with a real SWT shell: the Formatters round trip
 * from value to text and back, the failure of a bad parse, NumericText's fixed decimals,
 * FocusMessageDialog and the dialogs, selection publishing, array adaptation, date, combo and
 * cursor helpers of APart. openShell gives each test a fresh open shell and an empty answered
 * list, and closeShell disposes the shell. Dialogs are answered by buttons queued through
 * OsgiExtension.answer or onDialog before the call that opens them. The titles of the dialogs
 * answered are then checked from OsgiExtension.answered.
 */
package com.pelladex.videosupport;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelladex.videosupport.example.Item;
import com.pelladex.videosupport.formatters.Formatters;

import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.OffsetTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.eclipse.e4.ui.workbench.modeling.ESelectionService;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

@ExtendWith(OsgiExtension.class)
class HelpersTest {

	private Shell shell;

	@BeforeEach
	void openShell() {
		shell = new Shell(OsgiExtension.display());
		shell.setLayout(new FillLayout());
		shell.open();
		// Clearing the list here keeps dialog titles from an earlier test out of the list that
		// this test compares at its end.
		OsgiExtension.answered.clear();
	}

	@AfterEach
	void closeShell() {
		shell.dispose();
	}

	@SuppressWarnings("unchecked")
	private static Object roundTrip(Class<?> type, int scale, Object value, String text) {
		ValueFormatter<Object> formatter = Formatters.get(type, scale);
		assertEquals(text, formatter.format(value));
		return formatter.parse(text);
	}

	@Test
	void formattersFormatAndParseBackEachType() {
		Calendar calendar = new GregorianCalendar(2026, Calendar.MARCH, 4);
		// The Calendar is compared through getTime, that is, only by its instant.
		assertEquals(calendar.getTime(), ((Calendar) roundTrip(Calendar.class, -1, calendar, "04/03/26")).getTime());
		assertEquals(calendar.getTime(), roundTrip(Date.class, -1, calendar.getTime(), "04/03/26"));
		assertEquals(LocalDate.of(2026, 3, 4), roundTrip(LocalDate.class, -1, LocalDate.of(2026, 3, 4), "04/03/26"));
		assertEquals(LocalTime.of(9, 5), roundTrip(LocalTime.class, -1, LocalTime.of(9, 5), "09:05"));
		// A date with a time is shown as the date, a comma and a space, then the time.
		assertEquals(LocalDateTime.of(2026, 3, 4, 9, 5), roundTrip(LocalDateTime.class, -1, LocalDateTime.of(2026, 3, 4, 9, 5), "04/03/26, 09:05"));
		OffsetDateTime odt = OffsetDateTime.of(2026, 3, 4, 9, 5, 0, 0, ZoneOffset.ofHours(2));
		assertEquals(odt, roundTrip(OffsetDateTime.class, -1, odt, "04/03/26, 09:05 +02:00"));
		OffsetTime ot = OffsetTime.of(9, 5, 0, 0, ZoneOffset.UTC);
		// An offset of zero is shown as "Z", while the offset of two hours above is shown as
		// "+02:00".
		assertEquals(ot, roundTrip(OffsetTime.class, -1, ot, "09:05 Z"));
		// The primitive and the wrapped boolean both map to the same two box characters.
		assertEquals(true, roundTrip(boolean.class, -1, true, "☑"));
		assertEquals(false, roundTrip(boolean.class, -1, false, "☐"));
		assertEquals(true, roundTrip(Boolean.class, -1, true, "☑"));
		// Thousands are grouped with "." and decimals are written after ",". Scale 2 makes 1234.5
		// come back as 1234.50.
		assertEquals(new BigDecimal("1234.50"), roundTrip(BigDecimal.class, 2, new BigDecimal("1234.5"), "1.234,50"));
		// amounts below 1 keep their units digit
		assertEquals(new BigDecimal("0.50"), roundTrip(BigDecimal.class, 2, new BigDecimal("0.5"), "0,50"));
		// Zero at scale 2 prints as "0,00". The tie 0.0625 at scale 3 is expected as "0,062", so
		// it is rounded to the even digit and not up.
		assertEquals("0,00 0,062", Formatters.get(BigDecimal.class, 2).format(BigDecimal.ZERO) + " " + Formatters.get(BigDecimal.class, 3).format(new BigDecimal("0.0625")));
		assertEquals(1234567L, roundTrip(Long.class, -1, 1234567L, "1.234.567"));
		// An enum constant is formatted as the text it shows and parsed back from that text.
		assertEquals(Item.State.BLOCKED, roundTrip(Item.State.class, -1, Item.State.BLOCKED, "Bloccato"));
		// A StringBuilder is formatted through its text and parsed back as a String, which is why
		// the result equals "testo".
		assertEquals("testo", roundTrip(StringBuilder.class, -1, new StringBuilder("testo"), "testo"));
		// With a pattern of one decimal, 1234.56 rounds to "1.234,6".
		assertEquals("1.234,6", Formatters.ofPattern("#,##0.0").format(1234.56));
		assertEquals("", Formatters.get(LocalDate.class, -1).format(null));
	}

	@Test
	void aParseOfBadTextNamesTheText() {
		for (Class<?> type : List.of(Calendar.class, Date.class, LocalDate.class, LocalTime.class, LocalDateTime.class, OffsetDateTime.class,
				OffsetTime.class, BigDecimal.class, Integer.class)) {
			// Every type is asked for with scale 2, and the type name is the failure message, so a
			// failure names the type that did not throw.
			RuntimeException e = assertThrows(RuntimeException.class, () -> Formatters.get(type, 2).parse("xyz"), type.getName());
			assertTrue(e.getMessage().contains("xyz"), e.getMessage());
		}
	}

	@Test
	void numericTextKeepsFixedDecimals() {
		// Before any input, the value is BigDecimal.ZERO.
		NumericText number = new NumericText(shell, SWT.BORDER, 5, 2);
		assertEquals(BigDecimal.ZERO, number.getValue());
		// The letter in "12a,5" is dropped as it is typed, so the text keeps only "12,5".
		OsgiExtension.type(number.getInnerText(), "12a,5");
		assertEquals("12,5", number.getInnerText().getText());
		Event enter = new Event();
		enter.detail = SWT.TRAVERSE_RETURN;
		// The Enter traversal reformats the text to the two fixed decimals: "12,5" becomes
		// "12,50", and the value takes scale 2.
		number.getInnerText().notifyListeners(SWT.Traverse, enter);
		assertEquals("12,50", number.getInnerText().getText());
		assertEquals(new BigDecimal("12.50"), number.getValue());
		// setValue accepts a BigDecimal, an int and a float, and each is shown with grouping and
		// two decimals: 0.1f becomes "0,10".
		number.setValue(new BigDecimal("1234.5"));
		assertEquals("1.234,50", number.getInnerText().getText());
		number.setValue(3);
		assertEquals("3,00", number.getInnerText().getText());
		number.setValue(0.1f);
		assertEquals("0,10", number.getInnerText().getText());
	}

	@Test
	void focusMessageDialogsRestoreTheParentAndGiveTheAnswer() {
		// buttons and kinds match by index: the two CONFIRM dialogs fill results 0 and 1, and the
		// two QUESTION dialogs fill results 2 and 3.
		String[] buttons = { "OK", "Cancel", "OK", "OK", "Yes", "No", "OK" };
		boolean[] results = new boolean[4];
		int[] kinds = { MessageDialog.CONFIRM, MessageDialog.CONFIRM, MessageDialog.ERROR, MessageDialog.INFORMATION, MessageDialog.QUESTION,
				MessageDialog.QUESTION, MessageDialog.WARNING };
		for (int i = 0; i < buttons.length; i++) {
			// The shell is minimized before each dialog and checked after it, so each dialog kind
			// must restore its parent.
			shell.setMinimized(true);
			assertTrue(shell.getMinimized());
			OsgiExtension.answer(buttons[i]);
			switch (kinds[i]) {
			case MessageDialog.CONFIRM:
				results[i] = FocusMessageDialog.openConfirm(shell, "Conferma", "?");
				break;
			case MessageDialog.ERROR:
				FocusMessageDialog.openError(shell, "Errore", "!");
				break;
			case MessageDialog.INFORMATION:
				FocusMessageDialog.openInformation(shell, "Informazione", "!");
				break;
			case MessageDialog.QUESTION:
				// i - 2 turns the QUESTION indices 4 and 5 into results 2 and 3.
				results[i - 2] = FocusMessageDialog.openQuestion(shell, "Domanda", "?");
				break;
			default:
				FocusMessageDialog.openWarning(shell, "Attenzione", "!");
			}
			assertFalse(shell.getMinimized());
		}
		// OK gives true and Cancel false for a confirm dialog; Yes gives true and No false for a
		// question.
		assertArrayEquals(new boolean[] { true, false, true, false }, results);
		assertEquals(List.of("Conferma", "Conferma", "Errore", "Informazione", "Domanda", "Domanda", "Attenzione"), OsgiExtension.answered);
	}

	@Test
	void aPartHelpers() {
		APart part = new APart();
		TableViewer viewer = new TableViewer(shell, SWT.MULTI);
		viewer.setContentProvider(ArrayContentProvider.getInstance());
		viewer.setInput(List.of("a", "b"));
		List<Object> published = new ArrayList<>();
		// The proxy records args[0] for setSelection and null for any other method, so published
		// lists what the part handed to the selection service.
		part.registerSelectionService(viewer, (ESelectionService) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { ESelectionService.class }, (proxy, method, args) -> published.add(method.getName().equals("setSelection") ? args[0] : null)));
		viewer.setSelection(new StructuredSelection("a"));
		viewer.setSelection(new StructuredSelection(List.of("a", "b")));
		viewer.setSelection(StructuredSelection.EMPTY);
		// A single selected element is published as the element itself, two elements as an Object
		// array, and an empty selection as null.
		assertEquals("a", published.get(0));
		assertArrayEquals(new Object[] { "a", "b" }, (Object[]) published.get(1));
		assertNull(published.get(2));
		// The array is copied into an array of the class asked for. One element of another type
		// makes the result null, and Number takes both an Integer and a Long.
		assertArrayEquals(new String[] { "a", "b" }, part.adaptArraySelection(String.class, new Object[] { "a", "b" }));
		assertNull(part.adaptArraySelection(Integer.class, new Object[] { "a" }));
		assertArrayEquals(new Number[] { 1, 2L }, part.adaptArraySelection(Number.class, new Object[] { 1, 2L }));
		DateTime date = new DateTime(shell, SWT.DATE);
		// The SWT DateTime counts months from zero, so month 0 is read back as LocalDate month 1.
		date.setDate(2026, 0, 31);
		assertEquals(LocalDate.of(2026, 1, 31), part.getLocalDate(date));
		ComboViewer combo = new ComboViewer(shell);
		combo.setContentProvider(ArrayContentProvider.getInstance());
		combo.setInput(List.of("x", "y"));
		// With nothing selected in the combo, the helper returns null.
		assertNull(part.getComboSelection(combo, String.class));
		combo.setSelection(new StructuredSelection("y"));
		assertEquals("y", part.getComboSelection(combo, String.class));
		// setBusy puts the system wait cursor on the open shell, and setIdle puts back the arrow.
		part.setBusy();
		assertEquals(shell.getDisplay().getSystemCursor(SWT.CURSOR_WAIT), shell.getCursor());
		part.setIdle();
		assertEquals(shell.getDisplay().getSystemCursor(SWT.CURSOR_ARROW), shell.getCursor());
	}

	@Test
	void errorAndWarningDialogs() {
		APart part = new APart();
		List<Class<?>> kinds = new ArrayList<>();
		for (int i = 0; i < 4; i++) {
			// One handler is queued for each of the four dialogs below. add returns true, so press
			// always runs, and the class of the dialog's data records which kind of dialog it was.
			OsgiExtension.onDialog(s -> kinds.add(s.getData().getClass()) && OsgiExtension.press(s, "OK"));
		}
		part.showErrMsg(new VideoRuntimeException("chiave mancante"), shell);
		part.showErrMsg(new IllegalStateException("rotto"), shell);
		part.showWarnMsg(new VideoRuntimeException("attenzione"), shell);
		part.showErrMsg(List.of("primo", "secondo"), shell);
		// A VideoRuntimeException is shown in a MessageDialog, while another exception and a list
		// of messages are shown in an ErrorDialog. The warning gets the "Attenzione" title.
		assertEquals(List.of(MessageDialog.class, ErrorDialog.class, MessageDialog.class, ErrorDialog.class), kinds);
		assertEquals(List.of("Errore", "Errore", "Attenzione", "Errore"), OsgiExtension.answered);
	}
}
