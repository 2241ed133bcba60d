package com.zaldetra.bhd.smartreporting.dto;

import java.util.Objects;

/**
 * A prompt filter of a report: its display name, its data type (VARCHAR, DATE, TIMESTAMP, INTEGER,
 * DECIMAL, NUMERIC, DOUBLE, ...) and the value that stands for it in the extracted SQL.
 */
public class Filter {

	private String name;
	private String type;
	private String value;

	public Filter() {
	}

	public Filter(String name, String type, String value) {
		this.name = name;
		this.type = type;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof Filter)) {
			return false;
		}
		Filter f = (Filter) o;
		return Objects.equals(name, f.name) && Objects.equals(type, f.type) && Objects.equals(value, f.value);
	}

	@Override
	public int hashCode() {
		return Objects.hash(name, type, value);
	}

	@Override
	public String toString() {
		return "Filter [name=" + name + ", type=" + type + ", value=" + value + "]";
	}
}
