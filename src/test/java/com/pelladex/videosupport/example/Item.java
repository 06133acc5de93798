/*
 * Example row type with one property of each kind the column annotations handle: key, multi-line
 * note, read-only number, scaled price, flag, enum, date and a nested customer. Editable
 * properties have setters; quantity and date have none.
 */
package com.pelladex.videosupport.example;

import com.pelladex.videosupport.UITableColumn;
import com.pelladex.videosupport.UITableInnerColumn;

import jakarta.persistence.Id;

import java.math.BigDecimal;
import java.time.LocalDate;

/**
 * Example model: an item of a customer, with a column of each kind.
 */
public class Item {

	/**
	 * toString returns the label given to each constant, so anything that prints a State shows
	 * that label, while name() still gives OPEN, CLOSED or BLOCKED.
	 */
	public enum State {
		OPEN("Aperto"), CLOSED("Chiuso"), BLOCKED("Bloccato");

		private final String text;

		State(String text) {
			this.text = text;
		}

		@Override
		public String toString() {
			return text;
		}
	}

	@Id
	private String code;
	private String note;
	private int quantity;
	private BigDecimal price;
	private boolean available;
	private State state;
	private LocalDate date;
	private Customer customer;

	public Item(String code, String note, int quantity, BigDecimal price, boolean available, State state, LocalDate date, Customer customer) {
		this.code = code;
		this.note = note;
		this.quantity = quantity;
		this.price = price;
		this.available = available;
		this.state = state;
		this.date = date;
		this.customer = customer;
	}

	/**
	 * The code must match one capital letter followed by digits: A3 passes, while a3 and A fail.
	 */
	@UITableColumn(label = "Codice", mainColumn = true, filterable = true, editable = true, columnOrder = 1, columnSize = 80, regExValidator = "[A-Z]\\d+")
	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	@UITableColumn(label = "Note", editable = true, multiLineEdit = true, filterable = true, columnOrder = 2, columnSize = 120)
	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	/**
	 * No setter and no editable flag; the form tests use it as a lookup key.
	 */
	@UITableColumn(label = "Quantità", columnOrder = 3, columnSize = 70)
	public int getQuantity() {
		return quantity;
	}

	@UITableColumn(label = "Prezzo", scale = 2, editable = true, columnOrder = 4, columnSize = 90)
	public BigDecimal getPrice() {
		return price;
	}

	public void setPrice(BigDecimal price) {
		this.price = price;
	}

	@UITableColumn(label = "Disponibile", editable = true, columnOrder = 5, columnSize = 60)
	public boolean isAvailable() {
		return available;
	}

	public void setAvailable(boolean available) {
		this.available = available;
	}

	@UITableColumn(label = "Stato", editable = true, columnOrder = 6, columnSize = 80)
	public State getState() {
		return state;
	}

	public void setState(State state) {
		this.state = state;
	}

	/**
	 * Selectable, but sorting is turned off for this column.
	 */
	@UITableColumn(label = "Data", selectable = true, sortable = false, columnOrder = 7, columnSize = 90)
	public LocalDate getDate() {
		return date;
	}

	/**
	 * Marked as an inner column instead of a plain column; items() leaves it null for every fifth
	 * item.
	 */
	@UITableInnerColumn(columnOrder = 8, mainColumnLabel = "Cliente")
	public Customer getCustomer() {
		return customer;
	}
}
