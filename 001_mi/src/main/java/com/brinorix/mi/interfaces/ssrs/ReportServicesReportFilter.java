package com.brinorix.mi.interfaces.ssrs;

import java.io.Serializable;
import java.util.Map;

/**
 * A parameter of a report on a Reporting Services report server, as a filter of the report.
 */
public class ReportServicesReportFilter implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name = null;
	private String prompt = null;
	private String type = null;
	private Integer typeCode = null;
	private String value = null;
	private boolean multiValue = false;
	private boolean allowOmit = false;
	private boolean cachedFilter = false;
	private boolean orgRefCachedFilter = false;
	private Map<String, String> validValues = null;
	private String[] dependencies = null;

	/** The name of the parameter. */
	public String getName() { return name; }

	/** The prompt the parameter is shown with; null or empty when it has none. */
	public String getPrompt() { return prompt; }

	/** The type of the parameter as the report server names it (String, Boolean, DateTime, ...). */
	public String getType() { return type; }

	/** The java.sql.Types code of the type of the parameter. */
	public Integer getTypeCode() { return typeCode; }

	/** The default value, or null. */
	public String getValue() { return value; }

	/** Whether the parameter takes several values. */
	public boolean isMultiValue() { return multiValue; }

	/** Whether the parameter may be left without a value. */
	public boolean isAllowOmit() { return allowOmit; }

	/** Whether the values of the parameter are a list kept as a cached filter. */
	public boolean isCachedFilter() { return cachedFilter; }

	/** Whether the list of values is kept as organisation reference codes (value and label). */
	public boolean isOrgRefCachedFilter() { return orgRefCachedFilter; }

	/** The values the parameter may take, value to label; null when any value is allowed. */
	public Map<String, String> getValidValues() { return validValues; }

	/** Whether the values of the parameter depend on other parameters. */
	public boolean isDependentFilter() { return dependencies != null && dependencies.length > 0; }

	/** The names of the parameters the values of this one depend on. */
	public String[] getDependencies() { return dependencies; }
}
