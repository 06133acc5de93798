/*
 * Collects SWT/JFace helpers for view parts. They forward viewer selections to the E4 selection
 * service and turn them back into typed arrays, and they show exceptions or message lists in error
 * and warning dialogs. They also switch the shell cursor between wait and arrow, save and restore
 * table and tree column order and widths in Eclipse preferences, and read DateTime and combo
 * values. setBusy and setIdle share the busy and idle cursors and busyShell, so they are called in
 * pairs on the UI thread. storeLayout writes colOrder and colWidth in Arrays.toString form, which
 * restoreLayout parses back through fromStringArray.
 */
package com.pelladex.videosupport;

import java.lang.reflect.Array;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.e4.ui.workbench.modeling.ESelectionService;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TreeColumn;
import org.osgi.service.prefs.BackingStoreException;

/**
 * Classe di interfaccia con le tecnologie SWT, contiene diversi metodi di utilità.
 */
public class APart {
	
	/**
	 * System cursors fetched lazily by initCursors; they belong to the Display, so they are reused
	 * across calls and not disposed here.
	 */
	private Cursor busy, idle;
	
	/**
	 * Shell whose cursor setBusy changed, remembered so setIdle restores that same shell even if
	 * another became active meanwhile; null when not busy.
	 */
	private Shell busyShell;
	
	/**
	 * Returns null when the array is null or empty, its first element is null, or the first
	 * element is not a clazz. Only the first element is checked; every later
	 * element is cast and throws ClassCastException if it is not a clazz.
	 */
	protected <T> T[] adaptArraySelection(Class<T> clazz, Object[] arraySel) {
		
		if (arraySel == null || arraySel.length == 0 || arraySel[0] == null || !clazz.isInstance(arraySel[0])) {
			return null;
		}
		
		// Creating the array with the runtime class makes the final cast to T[] genuine, so a
		// caller can hold the result as, say, a String[] without a ClassCastException.
		Object[] values = (Object[]) Array.newInstance(clazz, arraySel.length);
		
		for (int i = 0; i < values.length; i++) {
			values[i] = clazz.cast(arraySel[i]);
		}
		
		return (T[]) values;
	}
	
	protected void registerSelectionService(Viewer viewer, ESelectionService selectionService) {
		viewer.addSelectionChangedListener(new ISelectionChangedListener() {
			
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				ISelection selection = event.getSelection();
				// Empty or non-structured selections clear the service.
				if (selection.isEmpty() || ! (selection instanceof IStructuredSelection)) {
					selectionService.setSelection(null);
				} else {
					
					IStructuredSelection ssel = (IStructuredSelection) selection;
					// A single element is published as itself and several as an Object[], which
					// adaptArraySelection can turn back into a typed array.
					if (ssel.size() == 1) {
						selectionService.setSelection(ssel.getFirstElement());
					} else {
						selectionService.setSelection(ssel.toArray());					
					}
				}
				
			}
		});
	}
	
	protected void showErrMsg(Exception e, Shell shell) {
		// VideoRuntimeException messages are shown as plain text; other exceptions get an
		// ErrorDialog whose details list the stack frames. In both cases the trace also goes to
		// stderr.
		if (e instanceof VideoRuntimeException) {
			MessageDialog.openError(shell, "Errore", e.getMessage());			
		} else {
			ErrorDialog.openError(shell, "Errore", "Errore", createMultiStatus(e.getLocalizedMessage(), e));
		}
		e.printStackTrace();
	}
	
	protected void showWarnMsg(Exception e, Shell shell) {
		if (e instanceof VideoRuntimeException) {
			MessageDialog.openWarning(shell, "Attenzione", e.getMessage());			
		} else {
			ErrorDialog.openError(shell, "Attenzione", "Warning", createMultiStatus(e.getLocalizedMessage(), e));
		}
		e.printStackTrace();
	}
	
	protected void showErrMsg(Exception e, Control cntrl) {
		showErrMsg(e, cntrl.getShell());
	}
	
	protected void showWarnMsg(Exception e, Control cntrl) {
		showWarnMsg(e, cntrl.getShell());
	}
	
	/**
	 * Wraps each stack frame of t as a child ERROR status so ErrorDialog shows the trace in its
	 * details area; msg is the top-level message and t the attached exception.
	 */
	protected MultiStatus createMultiStatus(String msg, Throwable t) {

	    List<Status> childStatuses = new ArrayList<>();
	    
	    StackTraceElement[] stackTraces = t.getStackTrace();

	    for (StackTraceElement stackTrace: stackTraces) {
	        Status status = new Status(IStatus.ERROR, 
	            "com.pelladex.common.videosupport", stackTrace.toString());
	        childStatuses.add(status);
	    }

	    MultiStatus ms = new MultiStatus("com.pelladex.common.videosupport", 
	        IStatus.ERROR, childStatuses.toArray(new Status[]{}), // convert to array of statuses
	        msg, t);
	    
	    return ms;

	}
	
	protected void showErrMsg(List<String> msgs, Shell shell) {
		ErrorDialog.openError(shell, "Errore", "Errore elaborazione", createMultiStatus(msgs));
	}
	
	protected void showWarnMsg(List<String> msgs, Shell shell) {
		ErrorDialog.openError(shell, "Attenzione", "Warning elaborazione", createMultiStatus(msgs));
	}
	
	/**
	 * Makes one child ERROR status per message; the first message becomes the summary, and an
	 * empty list falls back to a fixed text. Example: ["a","b"] gives summary "a" with details a
	 * and b.
	 */
	private MultiStatus createMultiStatus(List<String> msgs) {

	    List<Status> childStatuses = new ArrayList<>();
	    
	    boolean first = true;
	    String firstMsg = null;

	    for (String msg: msgs) {
	    	if (first) {
	    		firstMsg = msg;
	    		first = false;
	    	}
	        Status status = new Status(IStatus.ERROR, "com.pelladex.common.videosupport", msg);
	        childStatuses.add(status);
	    }

	    MultiStatus ms = new MultiStatus("com.pelladex.common.videosupport", 
	        IStatus.ERROR, childStatuses.toArray(new Status[]{}), // convert to array of statuses
	        firstMsg != null ? firstMsg : "Problemi rilevati durante il processo", null);
	    
	    return ms;

	}
	
	/**
	 * Does nothing off the UI thread or when no shell exists; otherwise shows the wait cursor on
	 * the found shell.
	 */
	protected void setBusy() {
		Shell shell = getActiveShell();
		if (shell == null) {
			return;
		}
		initCursors();
		busyShell = shell;
		shell.setCursor(busy);
	}

	/**
	 * Uses the active shell, falling back to the first open shell when none is active; returns
	 * null when called from a thread with no current Display.
	 */
	private Shell getActiveShell() {
		Display d = Display.getCurrent();
		if (d == null) {
			return null;
		}
		Shell s = d.getActiveShell();
		if (s == null && d.getShells().length > 0) {
				s = d.getShells()[0];
		}
		return s;
	}

	private void initCursors() {
		// Display.getCurrent() is non-null here because both callers return early unless a shell
		// was found on the current display.
		busy = busy != null ? busy : Display.getCurrent().getSystemCursor(SWT.CURSOR_WAIT);
		idle = idle != null ? idle : Display.getCurrent().getSystemCursor(SWT.CURSOR_ARROW);
	}
	
	protected void setIdle() {
		// Prefers the shell marked busy and clears the mark, so a second setIdle works on the
		// active shell instead.
		Shell shell = busyShell != null ? busyShell : getActiveShell();
		if (shell == null) {
			return;
		}
		busyShell = null;
		initCursors();
		shell.setCursor(idle);
	}
	
	/**
	 * A missing key leaves that aspect unchanged. Widths are applied by position up to the shorter
	 * of the two arrays. Any parse or SWT error, such as a stored order whose length differs from
	 * the column count, is swallowed and leaves the table as it is.
	 */
	protected void restoreLayout(TableViewer tableViewer, IEclipsePreferences prefs) {
		
		String colOrder = prefs.get("colOrder", null);
		String colWidth = prefs.get("colWidth", null);
		
		try {
			if (colOrder != null) {
				tableViewer.getTable().setColumnOrder(fromStringArray(colOrder));
			}

			if (colWidth != null) {
				int[] widths = fromStringArray(colWidth);
				TableColumn[] cols = tableViewer.getTable().getColumns();
				for (int i = 0; i < widths.length && i < cols.length; i++) {
					cols[i].setWidth(widths[i]);
				}
			}
		} catch (Exception e) {
			//nothing to do here
		}
	}

	/**
	 * Same as the table variant, applied to Tree columns.
	 */
	protected void restoreLayout(TreeViewer treeViewer, IEclipsePreferences prefs) {
		
		String colOrder = prefs.get("colOrder", null);
		String colWidth = prefs.get("colWidth", null);
		
		try {
			if (colOrder != null) {
				treeViewer.getTree().setColumnOrder(fromStringArray(colOrder));
			}

			if (colWidth != null) {
				int[] widths = fromStringArray(colWidth);
				TreeColumn[] cols = treeViewer.getTree().getColumns();
				for (int i = 0; i < widths.length && i < cols.length; i++) {
					cols[i].setWidth(widths[i]);
				}
			}
		} catch (Exception e) {
			//nothing to do here
		}
	}
	
	/**
	 * Parses the Arrays.toString form written by storeLayout: "[2, 0, 1]" loses its brackets,
	 * splits into "2", " 0" and " 1", and after trimming gives {2, 0, 1}. A non-number, or the
	 * single empty token left by "[]", throws NumberFormatException.
	 */
	private int[] fromStringArray(String colOrder) {
		String[] data = colOrder.replace("[", "").replace("]", "").split(",");
		int[] result = new int[data.length];
		for (int i = 0; i < data.length; i++) {
			
			result[i] = Integer.parseInt(data[i].trim());
		}
		return result;
	}

	/**
	 * A null viewer clears the saved layout instead. Either way the preferences are flushed so the
	 * change is written to the backing store, and a flush failure is only printed.
	 */
	protected void storeLayout(TableViewer tableViewer, IEclipsePreferences prefs) {
		
		if (tableViewer != null) {
		
			int[] colOrder = tableViewer.getTable().getColumnOrder();
			prefs.put("colOrder", Arrays.toString(colOrder));
			
			// Widths are boxed to Integer[] so Arrays.toString yields the same "[a, b]" form as
			// the order.
			prefs.put("colWidth", Arrays.toString(Arrays.asList(tableViewer.getTable().getColumns()).stream().map(c -> c.getWidth()).collect(Collectors.toList()).toArray(new Integer[0])));

		} else {
			prefs.remove("colOrder");
			prefs.remove("colWidth");
		}
		
		
		try {
			prefs.flush();
		} catch (BackingStoreException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Tree counterpart of the table storeLayout, with the same keys and format.
	 */
	protected void storeLayout(TreeViewer treeViewer, IEclipsePreferences prefs) {
		
		if (treeViewer != null) {
		
			int[] colOrder = treeViewer.getTree().getColumnOrder();
			prefs.put("colOrder", Arrays.toString(colOrder));
			
			prefs.put("colWidth", Arrays.toString(Arrays.asList(treeViewer.getTree().getColumns()).stream().map(c -> c.getWidth()).collect(Collectors.toList()).toArray(new Integer[0])));

		} else {
			prefs.remove("colOrder");
			prefs.remove("colWidth");
		}
		
		
		try {
			prefs.flush();
		} catch (BackingStoreException e) {
			e.printStackTrace();
		}
	}
	
	protected LocalDate getLocalDate(DateTime date) {
		if (date == null) {
			return null;
		}
		// SWT DateTime months are zero-based, so March (getMonth() == 2) becomes month 3.
		return LocalDate.of(date.getYear(), date.getMonth() + 1, date.getDay());
	}
	
	/**
	 * Returns null on an empty selection. Throws ClassCastException when the first element is not
	 * a clazz.
	 */
	protected <T> T getComboSelection(ComboViewer combo, Class<T> clazz) {
		
		if (combo.getSelection().isEmpty()) {
			return null;
		}
		
		return clazz.cast(combo.getStructuredSelection().getFirstElement());
	}

}
