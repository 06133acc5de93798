/*
 * Builds the per-column pieces the tree builder attaches: a label provider and an editing support.
 * DftEditingSupport creates its cell editor on first use, choosing it by the getter's return type:
 * a combo of enum constant strings, a checkbox for primitive boolean, or text for anything else.
 * An optional regex validator is added when one is set. Values are formatted on the way into the
 * editor and parsed on the way back, except for the checkbox, which works on raw values. The
 * modify listener can gate editing, swap the element before writing, and is told after each write.
 */
package com.pelladex.videosupport.jfacetree;

import com.pelladex.videosupport.ColorProvider;
import com.pelladex.videosupport.jfacesupport.IModelModifyListener;
import com.pelladex.videosupport.support.TableColumnModel;

import java.util.Arrays;
import java.util.List;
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
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.graphics.Color;

/**
 * Classe di supporto per la costruzione del modello di utilizzo delle celle
 * 
 *
 */
class JFaceTreeBuilderSupport {

    public   EditingSupport buildEditingSupport( TreeViewer table,  IModelModifyListener modifyListener, 
			TableColumnModel model) {
    	return new DftEditingSupport(table, modifyListener, model);
	}
    
	/**
	 *  Modulo di editing del valore della tabella
	 *
	 */
	class DftEditingSupport extends EditingSupport {
		
		private CellEditor editor = null;		
		private boolean directValue = false;	
		private final TreeViewer viewer;
		private final TableColumnModel model;
		private final IModelModifyListener modifyListener;
		private Pattern pattern = null;
		
		@SuppressWarnings("rawtypes")
		public DftEditingSupport( TreeViewer viewer,  IModelModifyListener modifyListener, TableColumnModel model) {
			super(viewer);
			this.viewer = viewer;
			this.modifyListener = modifyListener;
			this.model = model;
			
			// A null or empty expression compiles no pattern, so the editor gets no validator.
			if ( model.getRegExValidator() != null && !model.getRegExValidator().isEmpty() )
				pattern = Pattern.compile(model.getRegExValidator());
		}
		
		@SuppressWarnings({ "rawtypes", "unchecked" })
		@Override
		protected CellEditor getCellEditor(Object element) {
			
			// The editor is created once and reused for every row of this column.
			if ( editor == null ) {
				//creo per successive chiamate
				synchronized( this ) {
					// Enum constants are shown by toString, and the chosen string is later parsed
					// back through the column's value formatter.
					if ( model.getMethod().getReturnType().isEnum() ) {
						Enum [] vals = model.getMethod().getReturnType().asSubclass(Enum.class).getEnumConstants();
						List<String> sVals = Arrays.asList(vals).stream().map( e -> e.toString() ).collect(Collectors.toList());
						
			    		ComboBoxViewerCellEditor cce;
			        	editor = (cce = new ComboBoxViewerCellEditor( viewer.getTree() ));
			        	cce.setLabelProvider(new LabelProvider());
			        	cce.setContentProvider(ArrayContentProvider.getInstance());
			        	cce.setInput( sVals.toArray(new String[0]) );			
			        	
			        } else if ( boolean.class.isAssignableFrom( model.getMethod().getReturnType()) ) {
			        	editor = new CheckboxCellEditor( viewer.getTree() );	        	
			        	// directValue becomes true only at this point, so getValue and setValue
			        	// use raw values only after a checkbox has been chosen.
			        	directValue = true;
					} else {  
			        	editor = new TextCellEditor( viewer.getTree() );	        	
			        }					
				}
				
				if ( pattern != null ) {
					editor.setValidator(new ICellEditorValidator() {
						
						@Override
						public String isValid(Object value) {
							// Empty or null input is accepted. Otherwise the whole string must
							// match: with \d+, "12" passes, while "12a" is rejected with "Campo
							// non valido".
							if ( value != null && !value.toString().isEmpty() ) {
								if ( pattern.matcher(value.toString()).matches() )
									return null;						
								
								return "Campo non valido";
							}

							return null;
						}
					});
				}
			}
			
			return editor;
		}
		
		@Override
		protected boolean canEdit(Object element) {
			// Selectable columns are always editable here, whatever the listener says, so that the
			// cell can be selected.
			if ( (model.isEditable() && (modifyListener == null || modifyListener.isEditable(element, model.getMethod()))) || model.isSelectable() )
			{		
					return true;	
			}
			return false;
		}
		
		@Override
		protected Object getValue(Object element) {
			if ( element == null )
				return null;
			
			// Text and combo editors receive the formatted string, while the checkbox receives the
			// raw value.
			return directValue ? model.getRawValue(element) : model.getValueFormatter().format( model.getRawValue(element) );
		}
		
		@Override
		protected void setValue(Object element, Object value) {
			try {
				
				if ( modifyListener != null ) {
					// Writes go to whatever element modelRefresh returns, and that element is also
					// the one refreshed at the end.
					element = modifyListener.modelRefresh(element);
				}
				
				if ( value == null )
					model.setRawValue(element, null);
				else
					model.setRawValue(element, ( directValue ? value : model.getValueFormatter().parse(value.toString()) ));
				
				if ( modifyListener != null ) {
					modifyListener.modelUpdate(element);
				}
				
			} catch ( Exception e ) {
    			MessageDialog.openError(viewer.getTree().getShell(), "Errore", e.getMessage() != null ? e.getMessage() : e.toString()  );
			}

			// Runs on both success and failure, so the row always redraws from the model's current
			// value.
			viewer.update(element, null);
		}		
	}



	public CellLabelProvider buildLabelProvider(final TreeViewer viewer,  final TableColumnModel model) {
		return new ColumnLabelProvider() {
    		
    		@Override
    		public String getText(Object element) {
    			return model.getElementTextValue(element);
    		}
    		
    		@Override
    		public Color getBackground(Object element) {
    			// The color provider returns an SWT system color constant, and COLOR_DEFAULT means
    			// default. If the lookup throws, the default color is used.
    			int c = ColorProvider.COLOR_DEFAULT;
    			// A null viewer also skips the provider and leaves the default color.
    			if ( model.getColorProvider() != null && viewer != null ) {
    				c =  model.getColorProvider().getBackground(element, model.getMethod());
    			}

    			if ( c != ColorProvider.COLOR_DEFAULT )
    				try { return viewer.getTree().getDisplay().getSystemColor(c); } catch (Exception ex ) {}
    			
    			return super.getBackground(element);
    		}
    		
    		@Override
    		public Color getForeground(Object element) {
    			// Same lookup as the background, using the provider's foreground constant.
    			int c = ColorProvider.COLOR_DEFAULT;
    			if ( model.getColorProvider() != null && viewer != null ) {
    				c =  model.getColorProvider().getForeground(element, model.getMethod());
    			}
    			
    			if ( c != ColorProvider.COLOR_DEFAULT )
    				try { return viewer.getTree().getDisplay().getSystemColor(c); } catch (Exception ex ) {}
    			
    			return super.getForeground(element);
    		}
    	};
	}
	
	
}
