/*
 * Ties an SWT Text, and optionally a description label, to a value of type A. With a NumberFormat
 * the text is parsed and formatted as a number; without one the string is cast to A. validate runs
 * the string validators and then the optional DB validator, and records success in a flag.
 * getDBValue and getDBObject check that flag before returning anything. loadDBValue writes a plain
 * value, or a record's key and description, back into the widgets.
 */
package com.pelladex.videosupport.editingsupport;

import java.lang.invoke.MethodType;
import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.text.ParsePosition;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;

public class EditableTextElement<A> extends EditableElement<A> {
	
	protected final Text value ;
	protected final Label description ;
	protected final Class<A> resultType ;
	protected final NumberFormat numFormat ;
	
	protected final IEditableValidator<String>[] validators ;
	
	protected DBEditableValidator<?> daoValidator; 
	
	/**
	 * Cleared at the start of each validate and set only when every check passes; editing the text
	 * afterwards does not clear it.
	 */
	private boolean validated=false ;

	public EditableTextElement(Text value, Label description, Class<A> resultType, NumberFormat numFormat, IEditableValidator<String>[] validators) {
		this.value=value ;
		this.description=description ;
		this.resultType=resultType ;
		this.numFormat=numFormat ;
		this.validators=validators ;
		daoValidator=null ;
		validated=false ;
	}
	
	@Override
	public A getDBValue() {
		if (!validated) throw new RuntimeException("Processo di validazione non completato, impossibile memorizzare") ;
		if (daoValidator!=null) throw new RuntimeException("Occorre ritornare il dato come oggetto DB") ;
		return parse(value.getText());
	}
	
	/**
	 * Returns the model that the DB validator kept during validate, cast unchecked to B.
	 */
	public <B> B getDBObject(Class<B> clz) {
		if (!validated) throw new RuntimeException("Processo di validazione non completato, impossibile memorizzare") ;
		if (daoValidator==null) throw new RuntimeException("Occorre ritornare il dato come tipo primitivo") ;
		return (B)daoValidator.getValidatedModel() ;
	}
	
	/**
	 * Parsing stops at the first character it cannot read without setting an error, so "12x"
	 * yields 12 here. The error index is set only when nothing at the start of the text can be
	 * read.
	 */
	public A parse(String val) {
		if (numFormat!=null) {
			ParsePosition pp=new ParsePosition(0) ;
			Number result=numFormat.parse(val, pp) ;
			// Blank text gives no value.
			if (pp.getErrorIndex()>=0 && val.isBlank()) return null ;
			if (pp.getErrorIndex()>=0) throw new RuntimeException(MessageFormat.format("Non è stato possibile convertire {0} in un numero", val)) ;
			return castNumberResult(resultType, result) ;
		} else //qui scatta la ClassCastException
			return resultType.cast(val) ;
	}
	
	private String format(A source) {
		if (numFormat!=null) {
			try {
				return numFormat.format(source) ;
			} catch (IllegalArgumentException ie) {
				throw new RuntimeException(MessageFormat.format("Non è stato possibile convertire il numero {0} in testo", source)) ;
			}
		} else
			return source.toString() ;
	}
	
	@SuppressWarnings("unchecked")
	protected A castNumberResult(Class<A> type, Number result) {
		if (type.isInstance(result)) return type.cast(result) ;
		// Boxed types, such as the Long of a filter field, convert like their primitives.
		Class<?> primitive = MethodType.methodType(type).unwrap().returnType() ;
		if (long.class.isAssignableFrom(primitive)) return (A)Long.valueOf(result.longValue()) ;
		if (double.class.isAssignableFrom(primitive)) return (A)Double.valueOf(result.doubleValue()) ;
		if (float.class.isAssignableFrom(primitive)) return (A)Float.valueOf(result.floatValue()) ;
		if (int.class.isAssignableFrom(primitive)) return (A)Integer.valueOf(result.intValue()) ;
		if (short.class.isAssignableFrom(primitive)) return (A)Short.valueOf(result.shortValue()) ;
		if (byte.class.isAssignableFrom(primitive)) return (A)Byte.valueOf(result.byteValue()) ;
		if (BigDecimal.class.isAssignableFrom(type)) return type.cast(new BigDecimal(result.toString())) ;
		if (BigInteger.class.isAssignableFrom(type)) return type.cast(new BigInteger(result.toString())) ;
		return null ;
	}
	
	public void setDaoValidator(DBEditableValidator<?> daoV) {
		this.daoValidator = daoV;
	}

	@Override
	public String validate() {
		validated=false ;
		String text=value.getText() ;
		// Validators run in array order and the first message wins; the DB validator runs only
		// when all of them pass.
		for (IEditableValidator<String> validator : validators) {
			String result=validator.validate(text);
			if (result != null) return result ;
		}
		if (daoValidator!=null) {
			String result = daoValidator.validate(text);
			if (result!=null) return result ;
		}
		validated=true ;
		return null;
	}
	
	/**
	 * Null clears both the text and the description. With a DB validator, the record's description
	 * fills the label and its primary key becomes the text. Otherwise the source itself is
	 * formatted, and the cast to A is unchecked.
	 */
	public <C> void loadDBValue(C source) throws IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException {
		if (source==null) {
			value.setText("");
			if (description!=null) description.setText("");
			return ;
		}
		Object val=source ;
		if (daoValidator != null) {
			if (description!=null) description.setText(daoValidator.getPrimaryDescription(source));
			val=daoValidator.getPrimaryKey(source) ;
		}
		value.setText(format((A) val)) ;
	}

	@Override
	public Text getValue() {
		return this.value;
	}

	@Override
	public void hookModifyListener(Listener listener) {
		value.addListener(SWT.Modify, listener);
	}
	
	@Override
	protected void setEnabled(boolean b) {
		value.setEditable(b);
	}
}
