/*
 * Creates the per-column label providers and editing supports for a TableViewer from
 * TableColumnModel instances. The label provider takes text, colors and tooltips from the column
 * model and its color provider. DftEditingSupport chooses a cell editor from the property's type
 * or its values provider, and converts between model values and editor values through the model's
 * formatters. On commit it writes through setRawValue, calling the IModelModifyListener both
 * before and after the write.
 */
package com.pelladex.videosupport.jfacetable;

import com.pelladex.videosupport.ColorProvider;
import com.pelladex.videosupport.jfacesupport.IModelModifyListener;
import com.pelladex.videosupport.support.MultilineTextCellEditor;
import com.pelladex.videosupport.support.TableColumnModel;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.CheckboxCellEditor;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ComboBoxViewerCellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.ICellEditorValidator;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Text;

class JFaceTableBuilderSupport {

	public EditingSupport buildEditingSupport(TableViewer table, IModelModifyListener modifyListener,
			TableColumnModel model) {
		return new DftEditingSupport(table, modifyListener, model);
	}

	class DftEditingSupport extends EditingSupport {
		private final TableViewer viewer;
		private final TableColumnModel model;
		private final IModelModifyListener modifyListener;
		private CellEditor editor = null;
		private ComboBoxViewerCellEditor valuesEditor = null;
		/**
		 * True only for the checkbox editor, whose Boolean value passes to and from the model
		 * without formatting.
		 */
		private boolean directValue = false;
		/**
		 * Compiled once from the column's regex; it stays null when the regex is missing or empty,
		 * and then no validator is installed.
		 */
		private Pattern pattern = null;

		public DftEditingSupport(TableViewer viewer, IModelModifyListener modifyListener, TableColumnModel model) {
			super(viewer);
			this.viewer = viewer;
			this.modifyListener = modifyListener;
			this.model = model;
			if (model.getRegExValidator() != null && !model.getRegExValidator().isEmpty()) {
				pattern = Pattern.compile(model.getRegExValidator());
			}
		}

		@Override
		protected CellEditor getCellEditor(Object element) {
			// Editors are created lazily and reused, except the values-provider combo, which is
			// rebuilt on every call with values for that element; the previous one is disposed.
			if (editor == null) {
				synchronized (this) {
					if (model.getEditorValuesProvider() != null) {

						if (valuesEditor != null) {
							valuesEditor.dispose();
						}
						ComboBoxViewerCellEditor cce = valuesEditor = new ComboBoxViewerCellEditor(viewer.getTable());
						cce.setLabelProvider(new LabelProvider());
						cce.setContentProvider(ArrayContentProvider.getInstance());
						cce.setInput(model.getEditorValuesProvider().getValues(element));
						return cce;
					} else if (model.getMethod().getReturnType().isEnum()) {
						// The choices are the enum constants' toString values, so the combo yields
						// strings that setValue then passes through the value formatter's parse.
						Enum[] vals = model.getMethod().getReturnType().asSubclass(Enum.class).getEnumConstants();
						List<String> sVals = Arrays.asList(vals).stream().map(e -> e.toString())
								.collect(Collectors.toList());

						ComboBoxViewerCellEditor cce = new ComboBoxViewerCellEditor(viewer.getTable());
						editor = cce;
						cce.setLabelProvider(new LabelProvider());
						cce.setContentProvider(ArrayContentProvider.getInstance());
						cce.setInput(sVals.toArray(new String[0]));
					} else if (boolean.class.isAssignableFrom(model.getMethod().getReturnType())) {
						editor = new CheckboxCellEditor(viewer.getTable());

						directValue = true;
					} else if (BigDecimal.class.isAssignableFrom(model.getMethod().getReturnType())) {
						editor = new TextCellEditor(viewer.getTable());
						Text t = (Text) editor.getControl();
						// Typed periods become commas, so entering 3.5 shows 3,5 in the field.
						t.addVerifyListener(e -> {
							if (e.character == '.')
								e.text = ",";
						});
					} else {
						editor = model.isMultiLineEditor() ? new MultilineTextCellEditor(viewer.getTable())
								: new TextCellEditor(viewer.getTable());
					}
				}
				if (pattern != null) {

					editor.setValidator(new ICellEditorValidator() {

						@Override
						public String isValid(Object value) {
							// Empty input is always accepted. Otherwise the whole text must match,
							// so with the regex \d+ the text 42 passes and 4a returns the error
							// message.
							if (value == null || value.toString().isEmpty())
								return null;
							Matcher m = pattern.matcher(value.toString());
							if (m.matches())
								return null;
							else
								return "Campo non valido";
						}
					});
				}
			}
			return editor;
		}

		@Override
		protected boolean canEdit(Object element) {
			// The listener is consulted only for editable columns, and a selectable column returns
			// true even when the listener refuses, so its editor can still open.
			if ((model.isEditable() && (modifyListener == null || modifyListener.isEditable(element, model.getMethod())))
					|| model.isSelectable()) {
				return true;
			} else {
				return false;
			}
		}

		@Override
		protected Object getValue(Object element) {
			if (element == null)
				return null;
			if (model.getEditorValuesProvider() != null) {
				return model.getEditorValuesProvider().getValueFormatter()
						.format(model.getRawValue(element));
			} else {
				// The checkbox receives the raw Boolean; every other editor receives the text
				// produced by the column's formatter.
				return directValue ? model.getRawValue(element)
						: model.getValueFormatter().format(model.getRawValue(element));
			}
		}

		@Override
		protected void setValue(Object element, Object value) {
			try {
				if (modifyListener != null) {
					// The refreshed instance, not the row object, receives the value and is passed
					// to modelUpdate.
					element = modifyListener.modelRefresh(element);
				}
				// A null value clears the property without going through any parser.
				if (value == null) {
					model.setRawValue(element, null);
				} else {

					if (model.getEditorValuesProvider() != null) {
						model.setRawValue(element,
								model.getEditorValuesProvider().getValueFormatter().parse(value.toString()));
					} else {
						model.setRawValue(element,
								directValue ? value : model.getValueFormatter().parse(value.toString()));
					}
				}
				if (modifyListener != null) {
					modifyListener.modelUpdate(element);
				}
			} catch (Exception e) {
				// Failures in parsing, writing or modelUpdate are shown in an error dialog, using
				// the exception message or, when that is null, its string form; the row is updated
				// afterwards either way.
				MessageDialog.openError(viewer.getTable().getShell(), "Errore",
						e.getMessage() != null ? e.getMessage() : e.toString());
			}
			viewer.update(element, null);
		}

	}

	
	/**
	 * The declared type is CellLabelProvider, but the result is always a ColumnLabelProvider,
	 * which JFaceTableBuilder casts it back to for FakeEditingSupport.
	 */
	public CellLabelProvider buildLabelProvider(TableViewer viewer, TableColumnModel model) {

		return new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {

				return model.getElementTextValue(element);

			}

			@Override
			public Color getBackground(Object element) {
				// COLOR_DEFAULT means no color. Other values are SWT system color constants, and an
				// invalid one falls back to the default.
				int c = ColorProvider.COLOR_DEFAULT;
				// The color provider is asked for each element together with the column's property
				// getter.
				if (model.getColorProvider() != null && viewer != null)
					c = model.getColorProvider().getBackground(element, model.getMethod());
				if (c != ColorProvider.COLOR_DEFAULT) {
					try {
						return viewer.getTable().getDisplay().getSystemColor(c);
					} catch (Exception e) {

					}
				}
				return super.getBackground(element);
			}

			@Override
			public Color getForeground(Object element) {
				// Same lookup as getBackground, using the provider's foreground choice.
				int c = ColorProvider.COLOR_DEFAULT;
				if (model.getColorProvider() != null && viewer != null)
					c = model.getColorProvider().getForeground(element, model.getMethod());
				if (c != ColorProvider.COLOR_DEFAULT) {
					try {
						return viewer.getTable().getDisplay().getSystemColor(c);
					} catch (Exception e) {

					}
				}
				return super.getForeground(element);
			}

			@Override
			public String getToolTipText(Object element) {
				// Only multi-line columns return their cell text as the tooltip; all other columns
				// use the default.
				if (model.isMultiLineEditor())
					return model.getElementTextValue(element);
				return super.getToolTipText(element);
			}
		};
	}
}
