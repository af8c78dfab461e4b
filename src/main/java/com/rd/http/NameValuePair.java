package com.rd.http;

/**
 * One key and value: a header, a form field, a query parameter or, for uploads, a field name and a
 * file path.
 */
public class NameValuePair {
	private final String key;
	private final String value;

	/**
	 * Neither part is checked; a null key or value is stored as given.
	 */
	public NameValuePair(String key, String value) {
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}
}
