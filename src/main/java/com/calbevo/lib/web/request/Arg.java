package com.calbevo.lib.web.request;

/**
 * One request argument: a key with a String value, or an XmlGenerator written as child elements.
 */
public class Arg {

	private final String key;
	private final Object value;

	public Arg(String key, Object value) {
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public Object getValue() {
		return value;
	}
}
