/*
 * Holds one setting of the source-creation form: its key, its labels, whether it is required or a
 * password, a default and the value entered.
 */
package com.brinorix.sources;

import java.io.Serializable;

/**
 * A connection setting asked for when a data source is created.
 */
public class SourcePlatformInputParameter implements Serializable {

	private static final long serialVersionUID = 1L;

	private String uniqueKey;
	private String displayName;
	/**
	 * SourcePlatform.param passes the same localized title as both display name and description.
	 */
	private String description;
	private boolean required;
	private boolean password;
	private Object defaultValue;
	private Object value;

	public SourcePlatformInputParameter(String uniqueKey, String displayName, String description, boolean required,
			boolean password, Object defaultValue) {
		this.uniqueKey = uniqueKey;
		this.displayName = displayName;
		this.description = description;
		this.required = required;
		this.password = password;
		this.defaultValue = defaultValue;
	}

	public String getUniqueKey() {
		return uniqueKey;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getDescription() {
		return description;
	}

	public boolean isRequired() {
		return required;
	}

	/** Whether the value is a password (shown masked). */
	public boolean isPassword() {
		return password;
	}

	public Object getDefaultValue() {
		return defaultValue;
	}

	/** The value entered, else the default. */
	public Object getValue() {
		return value != null ? value : defaultValue;
	}

	/**
	 * Setting null makes getValue report the default again, so a cleared entry cannot be told
	 * apart from one never made.
	 */
	public void setValue(Object value) {
		this.value = value;
	}
}
