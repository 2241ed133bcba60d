package com.brinorix.sources;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.brinorix.data.EntityBean;
import com.brinorix.data.SessionBean;
import com.brinorix.mi.data.ReportViewSourceBean;
import com.brinorix.mi.data.ReportViewSourceParameterBean;
import com.brinorix.mi.models.source.CreateSimpleSourceModel;
import com.brinorix.mi.models.source.SourcePlatformInputModel;
import com.brinorix.pool.DBConnectionManager;
import com.brinorix.util.UtilString;

/**
 * A kind of data source that can be created with a few settings (host, database, user, ...): what
 * it asks for, the source it makes from the answers, and how it tests the connection.
 */
public abstract class SourcePlatform implements Serializable {

	private static final long serialVersionUID = 1L;

	private String sourceName;
	private String sourceDescription;
	private List<String[]> testConnectionResults = new ArrayList<String[]>();
	/** setting key -> value entered */
	protected final Map<String, Object> values = new LinkedHashMap<String, Object>();

	/** The connection method of the sources made (JDBC, JNDI, XMLAOLAP, SSRS, WEB, ...). */
	public abstract String getSourceConnectionMethodCode();

	/** The image shown for this kind of source. */
	public abstract String getConnectionDisplayIcon();

	/** The name of this kind of source. */
	public abstract String getPlatformName();

	/** The settings this kind of source asks for (without values). */
	protected abstract List<SourcePlatformInputParameter> createParameters();

	/** Sets the connection details of a source from the settings entered. */
	protected abstract void applyTo(ReportViewSourceBean source) throws Exception;

	/**
	 * Opens a connection to the source and closes it again.
	 *
	 * @return what the source reports about itself (e.g. product and version)
	 */
	protected abstract String connect(ReportViewSourceBean source) throws Exception;

	public String getSourceName() {
		return sourceName;
	}

	public void setSourceName(String sourceName) {
		this.sourceName = sourceName;
	}

	public String getSourceDescription() {
		return sourceDescription;
	}

	public void setSourceDescription(String sourceDescription) {
		this.sourceDescription = sourceDescription;
	}

	/** The results of the last test: [SUCCESS|ERROR, message] rows. */
	public List getTestConnectionResults() {
		return testConnectionResults;
	}

	public void setTestConnectionResults(List results) {
		this.testConnectionResults = new ArrayList<String[]>();
		if (results != null) {
			for (Object o : results) {
				testConnectionResults.add((String[]) o);
			}
		}
	}

	/** A setting entered, as text ("" when none). */
	protected String text(String key) {
		Object v = values.get(key);
		if (v == null) {
			for (SourcePlatformInputParameter p : createParameters()) {
				if (p.getUniqueKey().equals(key)) v = p.getDefaultValue();
			}
		}
		return v == null ? "" : v.toString().trim();
	}

	/**
	 * Takes the settings of a model (the custom parameters the user filled in).
	 */
	public void setPlatformSpecificValues(CreateSimpleSourceModel model) {
		if (model == null || model.getCustomParameters() == null) return;
		for (SourcePlatformInputModel p : model.getCustomParameters()) {
			values.put(p.getUniqueKey(), p.getValue());
		}
	}

	/**
	 * The settings with the values entered so far.
	 */
	public List<SourcePlatformInputParameter> getParameters(CreateSimpleSourceModel model) {
		if (model != null) setPlatformSpecificValues(model);
		List<SourcePlatformInputParameter> list = createParameters();
		for (SourcePlatformInputParameter p : list) {
			if (values.containsKey(p.getUniqueKey())) p.setValue(values.get(p.getUniqueKey()));
		}
		return list;
	}

	/**
	 * The required settings that have no value: key -> message.
	 */
	public Map<String, String> validateConnection(CreateSimpleSourceModel model) {
		setPlatformSpecificValues(model);
		Map<String, String> messages = new HashMap<String, String>();
		for (SourcePlatformInputParameter p : getParameters(null)) {
			if (p.isRequired() && (p.getValue() == null || p.getValue().toString().trim().length() == 0)) {
				messages.put(p.getUniqueKey(), UtilString.getResourceString("mi.text.required.field", new Object[] { p.getDisplayName() }));
			}
		}
		return messages;
	}

	/**
	 * Problems of the source's own settings (its name): key -> message.
	 */
	public Map<String, String> validateParameters(CreateSimpleSourceModel model) {
		Map<String, String> messages = new HashMap<String, String>();
		String name = model != null && model.getSourceName() != null ? model.getSourceName() : sourceName;
		if (UtilString.isNullOrEmpty(name) || name.trim().length() == 0) {
			messages.put("sourceName", UtilString.getResourceString("mi.text.required.field",
					new Object[] { UtilString.getResourceString("mi.text.name") }));
		}
		return messages;
	}

	/**
	 * A new source made from the settings entered, owned by the user's organisation; the
	 * settings are kept as its parameters.
	 */
	public ReportViewSourceBean createReportViewSourceBean(CreateSimpleSourceModel model, SessionBean sb) throws Exception {
		setPlatformSpecificValues(model);
		ReportViewSourceBean source = new ReportViewSourceBean();
		source.setSourceName(model != null && model.getSourceName() != null ? model.getSourceName() : sourceName);
		source.setSourceDescription(model != null && model.getSourceDescription() != null ? model.getSourceDescription() : sourceDescription);
		source.setConnectionMethodCode(getSourceConnectionMethodCode());
		source.setIpOrg(sb.getPersonSearchIpOrg());
		source.setMinConnections(new Integer(1));
		source.setMaxConnections(new Integer(5));
		applyTo(source);
		for (SourcePlatformInputParameter p : getParameters(null)) {
			if (p.isPassword() || p.getValue() == null) continue;
			ReportViewSourceParameterBean pb = new ReportViewSourceParameterBean(null, p.getUniqueKey(), 0, "TEXT",
					p.getValue().toString(), 0, true);
			pb.setEBChangeStat(EntityBean.EBC_INSERT);
			source.getParameterList().add(pb);
		}
		return source;
	}

	/** Sets the user and (encrypted) password of a source from the USERNAME and PASSWORD settings. */
	protected void applyCredentials(ReportViewSourceBean source) throws Exception {
		source.setUserName(text("USERNAME"));
		String pwd = text("PASSWORD");
		source.setPassword(pwd.length() == 0 ? null : DBConnectionManager.encryptPassword(pwd));
	}

	/**
	 * Tests the connection of a source; the result is kept as the test results.
	 *
	 * @return further settings the source offers after connecting (none for these platforms)
	 */
	public List<SourcePlatformInputParameter> testConnection(ReportViewSourceBean source) {
		testConnectionResults = new ArrayList<String[]>();
		try {
			String info = connect(source);
			testConnectionResults.add(new String[] { "SUCCESS", info });
		} catch (Exception e) {
			testConnectionResults.add(new String[] { "ERROR", e.getMessage() != null ? e.getMessage() : e.toString() });
		}
		return new ArrayList<SourcePlatformInputParameter>();
	}

	/**
	 * Runs the action of a button of the settings form. These platforms offer no buttons; the
	 * values are taken all the same.
	 *
	 * @throws Exception for every button
	 */
	public String buttonPressed(String button, Map<String, Object> newValues) throws Exception {
		if (newValues != null) values.putAll(newValues);
		throw new Exception("Unknown button: " + button);
	}

	protected static SourcePlatformInputParameter param(String key, String titleKey, boolean required, boolean password, Object def) {
		String title = UtilString.getResourceString(titleKey);
		return new SourcePlatformInputParameter(key, title, title, required, password, def);
	}
}
