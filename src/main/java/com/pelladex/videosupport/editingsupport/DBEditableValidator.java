/*
 * Validates a key typed into an editor by parsing it with the editor element and loading the
 * matching model through the descriptor, keeping the model found for getValidatedModel. It also
 * reads a model's primary key and description by reflection, caching the getter it finds on the
 * first call.
 */
package com.pelladex.videosupport.editingsupport;

import com.pelladex.videosupport.UITableColumn;

import jakarta.persistence.Id;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.MessageFormat;

public class DBEditableValidator<B> implements IEditableValidator<String> {

	private final IDescriptor<?> dao;
	private final EditableTextElement<?> editorElement;
	private B valObj;
	private Method keyMethod;
	private Method descrMethod;

	public <A> DBEditableValidator(IDescriptor<?> dao, EditableTextElement<A> editorElement) {
		super();
		this.dao = dao;
		this.editorElement = editorElement;
	}

	@Override
	public String validate(String value) {
		// Cleared first so an empty or failed validation never leaves the model of an earlier call
		// behind.
		valObj = null;
		if (value.isEmpty())
			return null;
		B obj = null;
		try {
			obj = (B) dao.getModel(editorElement.parse(value));
		} catch (Exception e) {
			e.printStackTrace();
			return "Campo chiave non valido";
		}

		if (obj == null) {
			return MessageFormat.format("La chiave indicata {0} non \u00e8 presente su database", value);
		}
		valObj = obj;
		return null;
	}

	public B getValidatedModel() {
		return valObj;

	}

	public Object getPrimaryKey(Object obj) throws IllegalAccessException, IllegalArgumentException,
			InvocationTargetException, NoSuchMethodException, SecurityException {
		if (obj == null)
			return "";
		// Takes the first declared field marked with Id and derives its getter, for example field
		// code gives getCode; the getter is cached and reused for later objects, so they must
		// share the first object's class.
		if (keyMethod == null) {
			for (Field f : obj.getClass().getDeclaredFields()) {
				if (f.getAnnotation(Id.class) != null) {
					String name = f.getName();
					String getter = "get" + name.substring(0, 1).toUpperCase();
					if (name.length() > 1)
						getter = getter + name.substring(1);
					keyMethod = obj.getClass().getMethod(getter);
					break;

				}

			}
		}

		if (keyMethod != null)
			return keyMethod.invoke(obj);

		return "";

	}

	public String getPrimaryDescription(Object obj)
			throws IllegalAccessException, IllegalArgumentException, InvocationTargetException {
		if (obj == null)
			return "";
		if (descrMethod == null) {
			UITableColumn utc;
			for (Method m : obj.getClass().getMethods()) {
				if ((utc = m.getAnnotation(UITableColumn.class)) != null && utc.mainColumn()) {
					descrMethod = m;
					break;
				}

			}
		}
		if (descrMethod != null)
			return (String) descrMethod.invoke(obj);
		return "";
	}

}
