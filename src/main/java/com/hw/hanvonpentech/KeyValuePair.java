/*
 * Holds a name and value, trimmed at construction, as a Loader whose load() returns null.
 */
package com.hw.hanvonpentech;

@Deprecated
public class KeyValuePair implements Loader {
	private String name;
	private String value;

	public KeyValuePair(String name, String value) {
		// A null argument throws NullPointerException here, and the setters store values
		// untrimmed.
		setName(name.trim());
		setValue(value.trim());
	}

	public String getName() {
		return name;
	}


	public String getValue() {
		return value;
	}

	public void setName(String name) {
		this.name = name;
	}


	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public LoadResult load() {
		return null;
	}
}
