/*
 * Describes one report parameter as plain properties: an id, a name, display, help and prompt
 * texts, a data type and a default value. Every field starts null, and each setter stores its
 * argument unchanged, so a getter returns null for anything never set.
 */
package com.brinorix.mi.birt;

import com.brinorix.mi.interfaces.birt.BirtReportParameter;

import java.io.Serializable;

/**
 * A scalar parameter of a report design, as the engine describes it.
 */
public class BirtReportParameterImpl implements BirtReportParameter, Serializable {

	/**
	 * The version number stays fixed, so stored instances keep loading only while the field types
	 * stay compatible.
	 */
	private static final long serialVersionUID = 1L;

	private Integer parameterId = null;
	private String name = null;
	private String displayName = null;
	private String helpText = null;
	private String promptText = null;
	private DataType dataType = null;
	/**
	 * The default value is typed Object, and nothing here checks it against dataType, so the
	 * caller must keep the two consistent. Serializing this object succeeds only if the value is
	 * itself serializable.
	 */
	private Object defaultValue = null;

	public BirtReportParameterImpl() {
	}

	public Integer getParameterId() { return parameterId; }

	public void setParameterId(Integer parameterId) { this.parameterId = parameterId; }

	public String getName() { return name; }

	public void setName(String name) { this.name = name; }

	public String getDisplayName() { return displayName; }

	public void setDisplayName(String displayName) { this.displayName = displayName; }

	public String getHelpText() { return helpText; }

	public void setHelpText(String helpText) { this.helpText = helpText; }

	public String getPromptText() { return promptText; }

	public void setPromptText(String promptText) { this.promptText = promptText; }

	public DataType getDataType() { return dataType; }

	public void setDataType(DataType dataType) { this.dataType = dataType; }

	public Object getDefaultValue() { return defaultValue; }

	public void setDefaultValue(Object defaultValue) { this.defaultValue = defaultValue; }
}
