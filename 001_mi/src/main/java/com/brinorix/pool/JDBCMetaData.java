package com.brinorix.pool;

import java.sql.Blob;
import java.sql.Clob;
import java.sql.ResultSet;
import java.util.LinkedHashMap;
import java.util.Map;

import com.brinorix.mi.interfaces.UserInputParameters;
import com.brinorix.util.ResultSetUtil;
import com.brinorix.util.UtilString;

/**
 * The connection parameters of a kind of data source (host, port, database, driver, ...), as
 * entered for a source, and how they make the driver class and connection string of the source.
 */
public abstract class JDBCMetaData extends UserInputParameters {

	/** Data type of text parameters. */
	protected static final int TEXT_TYPE = 2;
	/** Display type of a text box. */
	protected static final int TEXT_DISPLAY = 2;

	private final Map<String, Object> defaults = new LinkedHashMap<String, Object>();

	/** The DatabaseTypeCode of the data sources this meta data describes. */
	public abstract String getDatasourceCode();

	/** The name of the kind of data source. */
	public abstract String getDatasourceName();

	/** The JDBC driver class (or data source class) the parameters select. */
	public abstract String getConnectingDriver();

	/** The connection string the parameters make. */
	public abstract String buildConnectionString();

	/**
	 * Adds a text parameter with a default value.
	 */
	protected void addTextParameter(String key, String titleKey, Object defaultValue) {
		UserInputParameters.Parameter p = new UserInputParameters.Parameter();
		p.setUniqueKey(key);
		p.setDisplayName(UtilString.getResourceString(titleKey));
		p.setDescription(UtilString.getResourceString(titleKey));
		p.setDataType(TEXT_TYPE);
		p.setDisplayType(TEXT_DISPLAY);
		if (defaultValue != null) p.setDefaultValue(defaultValue);
		defaults.put(key, defaultValue);
		addParameter(p);
	}

	/**
	 * Gives every parameter that has no value its default.
	 */
	public void parameterInitialisation() {
		getParameters();
		for (Map.Entry<String, Object> e : defaults.entrySet()) {
			if (e.getValue() != null && getParameterValue(e.getKey()) == null) {
				setParameterValue(e.getKey(), e.getValue());
			}
		}
	}

	/**
	 * Trims the text values and gives empty parameters their defaults.
	 *
	 * @throws IllegalArgumentException when a value cannot be used (e.g. a port that is no number)
	 */
	public void ensureParametersAreValid() {
		getParameters();
		for (Map.Entry<String, Object> e : defaults.entrySet()) {
			Object v = getParameterValue(e.getKey());
			if (v instanceof String) {
				String s = ((String) v).trim();
				setParameterValue(e.getKey(), s.length() == 0 ? e.getValue() : s);
			} else if (v == null && e.getValue() != null) {
				setParameterValue(e.getKey(), e.getValue());
			}
		}
		Object port = getParameterValue("PORT");
		if (port != null && port.toString().length() > 0) {
			try {
				Integer.parseInt(port.toString());
			} catch (NumberFormatException nfe) {
				throw new IllegalArgumentException("Invalid port: " + port);
			}
		}
	}

	/**
	 * Runs the action of a button of the parameter form. These data sources offer no buttons.
	 *
	 * @throws Exception for every button name
	 */
	public String buttonPressed(String button) throws Exception {
		throw new Exception("Unknown button: " + button);
	}

	/**
	 * A value of a result set column as the application holds it: character and binary large
	 * objects are read into a String and a byte array.
	 */
	public Object getObjectFromResultSet(ResultSet rs, int column) throws Exception {
		Object o = rs.getObject(column);
		if (o instanceof Clob) return ResultSetUtil.readChars((Clob) o);
		if (o instanceof Blob) return ResultSetUtil.readBytes((Blob) o);
		return o;
	}

	/**
	 * The value of a parameter as text ("" when it has none).
	 */
	protected String text(String key) {
		Object v = getParameterValue(key);
		return v == null ? "" : v.toString().trim();
	}
}
