/*
 * Builds labelled SWT input fields on a parent composite, wraps each in an editable element and
 * records it in uiElemets so that validateUI can check them all in creation order. Text and
 * numeric fields may be bound to a descriptor. A search button then opens a dialog whose selection
 * is loaded into the element, and an optional description label is refreshed when the user leaves
 * the field with return or tab. The text and numeric builders place a label, a search button or a
 * placeholder, the field and a description or a two-cell span. The checkbox, combobox and temporal
 * builders place two cells that each span two columns. Every builder therefore fills four grid
 * cells.
 */
package com.pelladex.videosupport.editingsupport;

import com.pelladex.videosupport.APart;

import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.OffsetTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public abstract class EditablePart extends APart {

	/**
	 * Pixel width of "W", measured once from the first text field passed to computeWidth; zero
	 * means it has not been measured yet.
	 */
	private int characterWidth ;
	
	/**
	 * Elements in the order they were built, which is also the order validateUI checks them.
	 */
	protected List <EditableElement<?>> uiElemets =new ArrayList<>() ;
	
	/**
	 * Stops at the first element that returns a message: it focuses that element's widget, shows
	 * only that message and returns false. Later elements are not checked.
	 */
	protected boolean validateUI() {
		for (EditableElement<?> ui : uiElemets) {
			String msg=ui.validate() ;
			if (msg != null) {
				ui.getValue().setFocus();
				showErrMsg(Arrays.asList(msg), ui.getValue().getShell()) ;
				return false ;
			}
		}
		return true ;
	}
	
	/**
	 * A plain text field with no descriptor and no description label.
	 */
	protected EditableTextElement <String> buildTextField(Composite parent, String label, int limit,IEditableValidator<String>... validators ) {
		return buildDbTextField(parent, label, limit, null, 0, validators) ;
	}
	
	/**
	 * A numeric field with no descriptor and no description label.
	 */
	protected <A extends Object> EditableTextElement <A> buildNumericField(Composite parent, String label, int precision, int scale, Class<A> resultType, IEditableValidator<String>... validators ) {
		return buildDbNumericField(parent, label, precision, scale, resultType, null, 0, validators) ;
	}
	
	protected <B> EditableTextElement <String> buildDbTextField(Composite parent, String label, int size, IDescriptor<B> dao, int descriptionSize, IEditableValidator<String>... validators ) {
		final Label lab =new Label(parent, SWT.NONE);
		Button search=null ;
		// Without a listable descriptor, an empty label takes the search button's cell so that
		// later cells keep their columns.
		if (dao==null || !dao.getModelProvider().isListable()) 
			new Label(parent, SWT.NONE) ;
		else
			search=buildSearch(parent) ;
		lab.setText(label);
		final Text text=new Text(parent, SWT.BORDER) ;
		
		int width=computeWidth(text, size);
		
		// The text limit is the same character count that the width was computed from.
		text.setTextLimit(size);
		
		GridData gd = null ;
		// gd is assigned inside the call so its width hint can be set afterwards; the same
		// variable is reused for the description label.
		text.setLayoutData(gd=new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		gd.widthHint=width ;
		Label description=null ;
		
		if (descriptionSize>0) {
			int descriptionWidth=computeWidth(text, descriptionSize);
			description=new Label(parent, SWT.NONE);
			description.setLayoutData(gd=new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
			gd.widthHint=descriptionWidth ;
		} else gd.horizontalSpan=2;
		
		EditableTextElement<String> element=new EditableTextElement<String>(text, description, String.class, null, validators) ;
		if (dao!=null) {
			// Once a DB validator is set, getDBValue refuses to work and the value must be read
			// with getDBObject.
			DBEditableValidator<B> daoV=new DBEditableValidator<>(dao, element) ;
			element.setDaoValidator(daoV);
			if (description!=null) {
				final Label fdescr=description ;
				// Runs only on return or tab. The description is cleared first, so blank text or a
				// failed lookup leaves it empty. The raw text is used as the key for dao.getModel.
				text.addTraverseListener(e -> {
					if (e.detail != SWT.TRAVERSE_RETURN && e.detail != SWT.TRAVERSE_TAB_NEXT && e.detail != SWT.TRAVERSE_TAB_PREVIOUS) return ;
					fdescr.setText("");
					final String val=text.getText() ;
					if (val == null || val.trim().isEmpty()) return ;
					B obj=dao.getModel(val) ;
					try {
						fdescr.setText(daoV.getPrimaryDescription(obj));
					} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e1) {
						e1.printStackTrace();
						showErrMsg(e1, fdescr.getShell());
					}
				}) ;
			}
				
			if (search != null)
				hookSearch(dao, element, search);
		
		}
		uiElemets.add(element);
		return element ;
	}
	
	/**
	 * An empty label spanning two cells takes the place of the label and search columns; the
	 * checkbox carries its own text.
	 */
	protected EditableCheckboxElement buildCheckboxField(Composite parent, final String label, IEditableValidator<Boolean>...validators) {
		new Label(parent, SWT.NONE).setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false, 2, 1));
		final Button checkbox=new Button(parent, SWT.CHECK) ;
		checkbox.setText(label);
		checkbox.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false, 2, 1));
		EditableCheckboxElement element=new EditableCheckboxElement(checkbox, validators) ;
		uiElemets.add(element);
		return element ;
	}
		
	protected <A extends Enum<A>> EditableComboboxElement<A> buildComboboxField(Composite parent, String label, Class<A> enumeration, IEditableValidator<? extends Enum>... validators) {
		final Label lab =new Label(parent, SWT.NONE) ;
		lab.setText(label);
		lab.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false, 2, 1));
		final Combo combo=new Combo(parent, SWT.DROP_DOWN | SWT.READ_ONLY) ;
		combo.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false, 2, 1));
		// The validator array is cast unchecked to the enum's validator type.
		EditableComboboxElement<A> element=new EditableComboboxElement<A>(combo, enumeration, (IEditableValidator<A>[]) validators) ;
		uiElemets.add(element);
		return element ;
	}
	
	@SuppressWarnings("unchecked")
	protected <T> EditableDateElement<T> buildTemporalField(Composite parent, String label, Class<T> clazz, IEditableValidator<T>... validators) {
		Label lab=new Label(parent, SWT.NONE) ;
		lab.setText(label);
		lab.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false, 2, 1));
		
		DateTime date=null ;
		DateTime time=null ;

		// LocalTime and OffsetTime get only a time control, LocalDate and Calendar get only a date
		// control, and any other class gets both controls side by side in a two-column composite.
		if (LocalTime.class.isAssignableFrom(clazz) || OffsetTime.class.isAssignableFrom(clazz)) {
			time=new DateTime(parent, SWT.TIME | SWT.SHORT);
			time.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false, 2, 1));
		} else if (LocalDate.class.isAssignableFrom(clazz) ||  Calendar.class.isAssignableFrom(clazz)) {
			date=new DateTime(parent, SWT.DATE | SWT.SHORT);
			date.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false, 2, 1));
		} else { //data e ora
			Composite c=new Composite(parent, SWT.NONE) ;
			c.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false, 2, 1));
			c.setLayout(new GridLayout(2, false));
			
			date=new DateTime(c, SWT.DATE | SWT.SHORT);
			time=new DateTime(c, SWT.TIME | SWT.SHORT);
			
		}
		
		EditableDateElement<T> element=new EditableDateElement<T>(date, time, clazz, validators) ;
		uiElemets.add(element);
		return element ;
	}
	
	/**
	 * Width is (size + 2) × characterWidth plus both borders. For example, size 10, a "W" of 8 px
	 * and a border of 1 give 12 × 8 + 2 = 98 px. The font of the first measured field is used for
	 * every later field.
	 */
	private int computeWidth(Text text, int size) {
		if (characterWidth==0) {
			GC gc=new GC(text) ;
			characterWidth=gc.stringExtent("W").x  ;
			gc.dispose();
		}
		int border=text.getBorderWidth();
		return Math.round((size+2)*characterWidth) + border *2 ;
	}

	/**
	 * The numeric counterpart of buildDbTextField: the text is right-aligned and is parsed through
	 * the NumberFormat from buildNumericValidation.
	 */
	protected <A, B> EditableTextElement<A> buildDbNumericField(Composite parent, String label, int precision, int scale, Class<A> resultType, IDescriptor<B> dao, int descriptionSize, IEditableValidator... validators) {
		final Label lab =new Label(parent, SWT.NONE);
		Button search=null ;
		if (dao==null || !dao.getModelProvider().isListable()) 
			new Label(parent, SWT.NONE) ;
		else
			search=buildSearch(parent) ;
		lab.setText(label);
		final Text number=new Text(parent, SWT.BORDER | SWT.RIGHT) ;
		
		// Precision 7 and scale 2 give 7 + 1 + 1 + (7 − 2 − 1) / 3 = 10 characters.
		int size=precision + (scale >0 ? 1 : 0) + 1 + (precision-scale-1)/3 ; //lunghezza, decimali, segno + separatore delle migliaia
		int width=computeWidth(number, size);
		
		GridData gd = null ;
		number.setLayoutData(gd=new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		// Adds the key filter and the rounding listener to the text and returns the format that
		// the element uses to parse and display its value.
		NumberFormat numFormat=buildNumericValidation(number, precision, scale) ;
		gd.widthHint=width ;
		Label description=null ;
		
		if (descriptionSize>0) {
			int descriptionWidth=computeWidth(number, descriptionSize);
			description=new Label(parent, SWT.NONE);
			description.setLayoutData(gd=new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
			gd.widthHint=descriptionWidth ;
		} else gd.horizontalSpan=2;

		EditableTextElement<A> editorElement=new EditableTextElement<A>(number, description, resultType, numFormat, validators) ;
		
		if (dao != null) {
			DBEditableValidator<B> daoV=new DBEditableValidator<>(dao, editorElement) ;
			editorElement.setDaoValidator(daoV);
			if (description!=null) {
				final Label fdescr=description ;
				number.addTraverseListener(e -> {
					if (e.detail != SWT.TRAVERSE_RETURN && e.detail != SWT.TRAVERSE_TAB_NEXT && e.detail != SWT.TRAVERSE_TAB_PREVIOUS) return ;
					fdescr.setText("");
					final String val=number.getText() ;
					if (val == null || val.trim().isEmpty()) return ;
					try {
						// The text is parsed into the field's type before lookup, so the
						// descriptor receives a number. Any failure, including a parse error, is
						// shown to the user.
						final B obj=dao.getModel(editorElement.parse(val)) ;
						fdescr.setText(daoV.getPrimaryDescription(obj));
					} catch (Exception e1) {
						e1.printStackTrace();
						showErrMsg(e1, fdescr.getShell());
					}
				}) ;
			}				
			if (search != null)
				hookSearch(dao, editorElement, search);
		}
		uiElemets.add(editorElement);
		return editorElement  ;
	}
	
	/**
	 * The dialog gets a clone of the descriptor, not the shared one. A confirmed non-null
	 * selection goes through loadDBValue, which sets both the key text and the description.
	 */
	private void hookSearch(IDescriptor<?> dao, EditableTextElement<?> element, Button search) {
		if (dao == null)
			throw new RuntimeException("Per una proprietà per cui + prevista la ricerca non è stato fornito l'oggetto DAO relativo") ;
		search.addListener(SWT.Selection, l -> {
			SearchDialog<?> searchDialog=new SearchDialog<>(search.getShell(), dao.getDataClass(), dao.clone()) ;
			if (searchDialog.open() == SearchDialog.OK && searchDialog.getSelection() != null) {
				try {
					element.loadDBValue(searchDialog.getSelection());
				} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException | NoSuchMethodException | SecurityException e) {
					showErrMsg(e, search.getShell());
					e.printStackTrace();
				}
			}
		});
	}

	private Button buildSearch(Composite parent) {
		final Button search=new Button(parent, SWT.PUSH) ;
		search.setText("\ud83d\udd0d");
		search.setToolTipText("Ricerca");
		return search ;
	}

	/**
	 * Allows at most precision − scale integer digits and exactly scale decimals when formatting,
	 * and makes parse return BigDecimal, which the modify listener casts to.
	 */
	protected NumberFormat buildNumericValidation(final Text text, final int precision, final int scale) {
		final NumberFormat numbFormat=NumberFormat.getInstance() ;
		numbFormat.setMaximumIntegerDigits(precision - scale);
		numbFormat.setMaximumFractionDigits(scale);
		numbFormat.setMinimumFractionDigits(scale);
		((DecimalFormat)numbFormat).setParseBigDecimal(true);
		
		text.addVerifyListener(new VerifyListener() {
			
			@Override
			public void verifyText(VerifyEvent e) {
				// Only the single typed character is checked: digits, both separators, signs and
				// control keys such as backspace pass. Their position and count are not checked
				// here.
				if (e.character != '.' && e.character != ',' && e.character != '+' && e.character != '-'
					&& !Character.isDigit(e.character) && !Character.isISOControl(e.character)) {
					e.doit=false ;
					return ;
				}
			}
		});
		
		text.addModifyListener(new ModifyListener() {
			
			// One position object is kept per listener and reset before each parse.
			private ParsePosition pp=new ParsePosition(0) ;

			@Override
			public void modifyText(ModifyEvent e) {
				final String ival=text.getText() ;
				// Blank text is left for the validators to judge.
				if (ival.trim().isEmpty()) return ;
				pp.setIndex(0);
				pp.setErrorIndex(-1);
				BigDecimal val=(BigDecimal)numbFormat.parse(ival.trim(), pp) ;
				// Text with too many digits or decimals is replaced by its formatted form, rounded
				// half-even to scale. For example, a third decimal with scale 2 is rounded away.
				// Text that does not parse yet, such as a lone sign, is left alone.
				// Setting the text fires this listener again.
				if (pp.getErrorIndex()<0 && (val.precision()>precision || val.scale()>scale))
					text.setText(numbFormat.format(val));
			}
		});
		
		// The same format instance whose limits drive the rounding listener.
		return numbFormat ;
	}
}
