package com.brinorix.mi.data;

import com.brinorix.mi.util.FilterPromptOptionIcon;

import java.io.Serializable;

/**
 * One option a user can pick in a prompt filter list: its id, the label shown and the value the
 * filter takes, with an optional icon (colour or image) shown beside the label.
 */
public class UserSelectionOption implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;
	private String label;
	private String value;
	private FilterPromptOptionIcon icon = null;

	public UserSelectionOption() {
	}

	public UserSelectionOption(String id, String label, String value) {
		this.id = id;
		this.label = label;
		this.value = value;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public FilterPromptOptionIcon getIcon() {
		return icon;
	}

	/**
	 * Sets the icon and returns this option, so it can be passed on directly.
	 */
	public UserSelectionOption setIcon(FilterPromptOptionIcon icon) {
		this.icon = icon;
		return this;
	}
}
