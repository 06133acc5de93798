package com.pelladex.videosupport.editingsupport;

import com.pelladex.videosupport.ATableBuilder;
import com.pelladex.videosupport.VideoRuntimeException;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * Dialogo di ricerca: mostra la griglia NatTable sulle righe del descrittore e restituisce la riga
 * selezionata.
 */
public class SearchDialog<T> extends Dialog {

	private final Class<T> dataClass;
	private final IDescriptor<T> descriptor;
	private T selection;

	@SuppressWarnings("unchecked")
	public SearchDialog(Shell parentShell, Class<T> dataClass, IDescriptor<?> descriptor) {
		super(parentShell);
		this.dataClass = dataClass;
		this.descriptor = (IDescriptor<T>) descriptor;
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText(descriptor.getModelProvider().getListDescription());
	}

	@SuppressWarnings("unchecked")
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		Composite grid = new Composite(area, SWT.NONE);
		grid.setLayoutData(new GridData(GridData.FILL_BOTH));
		try {
			// The last selected row is kept; an empty selection clears it.
			ATableBuilder.get(grid, descriptor, e -> selection = (T) ((IStructuredSelection) e.getSelection()).getFirstElement(), dataClass).init();
		} catch (ReflectiveOperationException | IllegalArgumentException | SecurityException e) {
			throw new VideoRuntimeException(e);
		}
		return area;
	}

	@Override
	protected boolean isResizable() {
		return true;
	}

	@Override
	protected Point getInitialSize() {
		return new Point(800, 500);
	}

	/**
	 * The row selected in the grid, or null when none is selected.
	 */
	public T getSelection() {
		return selection;
	}

}
