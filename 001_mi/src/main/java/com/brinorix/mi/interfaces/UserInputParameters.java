package com.brinorix.mi.interfaces;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Category;

/**
 * Base of every plug-in that asks the user for values: custom formatters, converters, analytical
 * functions and the connection meta data of data sources. A subclass declares its parameters in
 * setupParameters() with addParameter(); the values entered are set with setParameterValue() and
 * read back with getParameterValue().
 *
 * <p>The parameters are set up on first use, so setupParameters() may use the fields of the
 * subclass.</p>
 *
 * <p>Data types of parameters and native types of data share one set of codes: 1 NUMERIC, 2 TEXT,
 * 3 DATE, 4 TIME, 5 TIMESTAMP, 6 BOOLEAN, 7 BINARY, 15 GEOMETRY. A parameter of data type 100 is a
 * field of the report; its value is the data of that field.</p>
 */
public abstract class UserInputParameters implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final Category log = Category.getInstance(UserInputParameters.class.getName());

	private static final String[] NATIVE_TYPE_NAMES = new String[16];
	static {
		NATIVE_TYPE_NAMES[1] = "NUMERIC";
		NATIVE_TYPE_NAMES[2] = "TEXT";
		NATIVE_TYPE_NAMES[3] = "DATE";
		NATIVE_TYPE_NAMES[4] = "TIME";
		NATIVE_TYPE_NAMES[5] = "TIMESTAMP";
		NATIVE_TYPE_NAMES[6] = "BOOLEAN";
		NATIVE_TYPE_NAMES[7] = "BINARY";
		NATIVE_TYPE_NAMES[15] = "GEOMETRY";
	}

	private final List<Parameter> parameters = new ArrayList<Parameter>();
	private final Map<String, Object> values = new HashMap<String, Object>();
	private boolean parametersSetUp = false;

	/**
	 * The native type code of a native type name (NUMERIC, TEXT, DATE, TIME, TIMESTAMP, BOOLEAN,
	 * BINARY, GEOMETRY).
	 *
	 * @return the code, or 0 for null or any other name
	 */
	public static int getNativeType(String nativeType) {
		if (nativeType == null) return 0;
		for (int i = 0; i < NATIVE_TYPE_NAMES.length; i++) {
			if (nativeType.equalsIgnoreCase(NATIVE_TYPE_NAMES[i])) return i;
		}
		return 0;
	}

	/**
	 * The native type name of a native type code.
	 *
	 * @return the name, or null for an unknown code
	 */
	public static String getNativeType(int nativeType) {
		if (nativeType < 0 || nativeType >= NATIVE_TYPE_NAMES.length) return null;
		return NATIVE_TYPE_NAMES[nativeType];
	}

	/**
	 * Declares the parameters of this plug-in with addParameter(). It runs once, on first use of
	 * the parameters. A plug-in that takes no input declares none.
	 */
	protected void setupParameters() {
	}

	private void ensureParameters() {
		if (!parametersSetUp) {
			parametersSetUp = true;
			setupParameters();
		}
	}

	/**
	 * Adds a parameter.
	 */
	protected void addParameter(Parameter p) {
		addParameter(p, false);
	}

	/**
	 * Adds a parameter.
	 *
	 * @param userPromptable true when the user may be prompted for the value when the report runs
	 */
	protected void addParameter(Parameter p, boolean userPromptable) {
		p.setUserPromptable(userPromptable);
		parameters.add(p);
	}

	/**
	 * The parameters in the order they were declared.
	 */
	public List<Parameter> getParameters() {
		ensureParameters();
		return parameters;
	}

	/**
	 * The parameter with the given unique key, or null.
	 */
	public Parameter getParameter(String key) {
		ensureParameters();
		if (key == null) return null;
		for (Parameter p : parameters) {
			if (key.equals(p.getUniqueKey())) return p;
		}
		return null;
	}

	/**
	 * Sets the value of a parameter. A text value is converted to the data type of the parameter:
	 * a BigDecimal for numeric parameters and a Boolean for boolean ones; a number becomes a
	 * BigDecimal for numeric parameters and any value becomes text for text parameters.
	 */
	public void setParameterValue(String key, Object value) {
		ensureParameters();
		Parameter p = getParameter(key);
		values.put(key, p == null ? value : convertValue(p, value));
	}

	/**
	 * The value of a parameter: the value set, or else the default value of the parameter, or null
	 * when the parameter is unknown.
	 */
	public Object getParameterValue(String key) {
		ensureParameters();
		Object value = values.get(key);
		if (value == null) {
			Parameter p = getParameter(key);
			if (p != null && p.getDefaultValue() != null) {
				value = convertValue(p, p.getDefaultValue());
			}
		}
		return value;
	}

	/**
	 * Whether the user has to give a value for this parameter. The parameters that are not
	 * required are not shown. All parameters are required unless a subclass decides otherwise on
	 * the values of other parameters.
	 */
	public boolean isParameterRequired(String key) {
		return true;
	}

	/**
	 * Whether the value of this parameter decides which other parameters are required, so that the
	 * parameters have to be shown again when it changes.
	 */
	public boolean hasDependentParameters(String key) {
		return false;
	}

	private static Object convertValue(Parameter p, Object value) {
		if (value == null) return null;
		switch (p.getDataType()) {
		case 1:
			if (value instanceof BigDecimal) return value;
			String number = value.toString().trim();
			if (number.length() == 0) return null;
			try {
				return new BigDecimal(number);
			} catch (NumberFormatException e) {
				log.warn("Parameter " + p.getUniqueKey() + " is not a number: " + number);
				return null;
			}
		case 2:
			return value.toString();
		case 6:
			if (value instanceof Boolean) return value;
			String bool = value.toString().trim();
			if (bool.length() == 0) return null;
			return Boolean.valueOf(bool);
		default:
			return value;
		}
	}

	/**
	 * A parameter the user gives a value for.
	 */
	public static class Parameter implements Serializable {

		private static final long serialVersionUID = 1L;

		private String uniqueKey = null;
		private String displayName = null;
		private String description = null;
		private int dataType = 0;
		private int displayType = 0;
		private Object defaultValue = null;
		private boolean userPromptable = false;
		private final List<Option> options = new ArrayList<Option>();
		private final Set<Integer> acceptedFieldTypes = new HashSet<Integer>();

		public String getUniqueKey() {
			return uniqueKey;
		}

		public void setUniqueKey(String uniqueKey) {
			this.uniqueKey = uniqueKey;
		}

		public String getDisplayName() {
			return displayName;
		}

		public void setDisplayName(String displayName) {
			this.displayName = displayName;
		}

		public String getDescription() {
			return description;
		}

		public void setDescription(String description) {
			this.description = description;
		}

		/**
		 * The data type code of the value (see UserInputParameters), 100 for a field.
		 */
		public int getDataType() {
			return dataType;
		}

		public void setDataType(int dataType) {
			this.dataType = dataType;
		}

		/**
		 * How the parameter is shown (2 a text box, 6 a list, 7 a choice of options, 12 hidden).
		 */
		public int getDisplayType() {
			return displayType;
		}

		public void setDisplayType(int displayType) {
			this.displayType = displayType;
		}

		public Object getDefaultValue() {
			return defaultValue;
		}

		public void setDefaultValue(Object defaultValue) {
			this.defaultValue = defaultValue;
		}

		public void setUserPromptable(boolean userPromptable) {
			this.userPromptable = userPromptable;
		}

		/**
		 * Adds an option shown as its own value.
		 */
		public void addOption(String value) {
			options.add(new Option(value, value));
		}

		/**
		 * Adds an option with the text it is shown as.
		 */
		public void addOption(Object value, String description) {
			options.add(new Option(value, description));
		}

		/**
		 * The options to choose from, in the order they were added.
		 */
		public List<Option> getOptions() {
			return options;
		}

		/**
		 * Sets whether a field of the given native type can be chosen for this (field) parameter.
		 */
		public void setAcceptsFieldType(int nativeType, boolean accepts) {
			if (accepts) {
				acceptedFieldTypes.add(Integer.valueOf(nativeType));
			} else {
				acceptedFieldTypes.remove(Integer.valueOf(nativeType));
			}
		}

		/**
		 * Whether a field of the given native type can be chosen for this (field) parameter.
		 */
		public boolean acceptsFieldType(int nativeType) {
			return acceptedFieldTypes.contains(Integer.valueOf(nativeType));
		}
	}

	/**
	 * An option of a parameter: the value it stands for and the text it is shown as.
	 */
	public static class Option implements Serializable {

		private static final long serialVersionUID = 1L;

		private final Object value;
		private final String description;

		public Option(Object value, String description) {
			this.value = value;
			this.description = description;
		}

		public Object getValue() {
			return value;
		}

		public String getDescription() {
			return description;
		}

		public String toString() {
			return description;
		}
	}
}
