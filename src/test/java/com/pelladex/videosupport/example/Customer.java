/*
 * Test model with three read-only String properties; the code is both the JPA id and the key
 * column, and the name is the main, filterable column that lookups show beside the key.
 */
package com.pelladex.videosupport.example;

import com.pelladex.videosupport.UITableColumn;

import jakarta.persistence.Id;

/**
 * Example model: a customer, looked up by its code.
 */
public class Customer {

	@Id
	private String code;
	private String name;
	private String city;

	public Customer(String code, String name, String city) {
		this.code = code;
		this.name = name;
		this.city = city;
	}

	@UITableColumn(label = "Codice cliente", keyColumn = true, columnOrder = 1, columnSize = 80)
	public String getCode() {
		return code;
	}

	@UITableColumn(label = "Nome", mainColumn = true, filterable = true, columnOrder = 2, columnSize = 120)
	public String getName() {
		return name;
	}

	@UITableColumn(label = "Città", columnOrder = 3, columnSize = 100)
	public String getCity() {
		return city;
	}
}
