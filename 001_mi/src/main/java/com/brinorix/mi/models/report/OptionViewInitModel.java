package com.brinorix.mi.models.report;

import com.brinorix.mi.interfaces.UserInputParameters;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One option a settings page shows: its label, the key it is saved under, how it is entered (a
 * drop-down, for example), its default value and the values offered, and whether other options
 * depend on it.
 */
public class OptionViewInitModel implements Serializable {
	private static final long serialVersionUID = 1L;

	private String displayName = null;
	private String uniqueKey = null;
	private String displayType = null;
	private String defaultValue = null;
	private List<Object> values = new ArrayList<Object>();
	private String description = null;
	private boolean hasDependents = false;

	/**
	 * @param displayName the option's label
	 * @param uniqueKey the key the option is saved under
	 * @param displayType how the option is entered, such as DROPDOWN
	 * @param defaultValue the value used when none is chosen
	 * @param values the values offered, or null
	 * @param description a longer description, or null
	 * @param hasDependents whether other options depend on this one
	 */
	@SuppressWarnings("rawtypes")
	public OptionViewInitModel(String displayName, String uniqueKey, String displayType, String defaultValue, List values, String description,
			boolean hasDependents) {
		this.displayName = displayName;
		this.uniqueKey = uniqueKey;
		this.displayType = displayType;
		this.defaultValue = defaultValue;
		if (values != null) {
			this.values.addAll(values);
		}
		this.description = description;
		this.hasDependents = hasDependents;
	}

	/**
	 * Option for a parameter of a plugin (a data source, formatter or function).
	 * @param param the parameter
	 * @param hasDependents whether other parameters depend on this one
	 */
	public OptionViewInitModel(UserInputParameters.Parameter param, boolean hasDependents) {
		this(param.getDisplayName(), param.getUniqueKey(), String.valueOf(param.getDisplayType()),
				param.getDefaultValue() == null ? null : param.getDefaultValue().toString(), param.getOptions(), param.getDescription(), hasDependents);
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getUniqueKey() {
		return uniqueKey;
	}

	public String getDisplayType() {
		return displayType;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public List<Object> getValues() {
		return values;
	}

	public String getDescription() {
		return description;
	}

	public boolean isHasDependents() {
		return hasDependents;
	}
}
