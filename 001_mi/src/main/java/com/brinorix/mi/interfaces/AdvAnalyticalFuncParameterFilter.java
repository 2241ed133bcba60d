package com.brinorix.mi.interfaces;

import com.brinorix.mi.data.ReportFilterBean;
import com.brinorix.mi.exceptions.UserPromptedAnalyticalFuncParamIllegalType;

/**
 * A parameter of the advanced analytical function of a report field that the user is prompted
 * for when the report runs. It is shown as a user prompt filter of its own.
 */
public interface AdvAnalyticalFuncParameterFilter {

	/**
	 * Builds the prompt filter of the parameter.
	 *
	 * @param displayDescription  the name the prompt is shown under
	 * @param functionDescription the description of the analytical function
	 * @param nativeType          the native data type of the parameter (NUMERIC, TEXT, ...)
	 * @param defaultValue        the starting value, or null
	 * @throws UserPromptedAnalyticalFuncParamIllegalType when a parameter of that type cannot be
	 *                                                    prompted for
	 */
	public void init(String displayDescription, String functionDescription, String nativeType, Object defaultValue)
			throws UserPromptedAnalyticalFuncParamIllegalType;

	/**
	 * The name of this parameter as the given function shows it.
	 */
	public String getDisplayDescription(AnalyticalFunction af);

	/**
	 * The prompt filter; null until init() has run.
	 */
	public ReportFilterBean getFilter();

	/**
	 * The unique key of the parameter in its analytical function.
	 */
	public String getParameterKey();

	/**
	 * The id of the report field whose analytical function has this parameter.
	 */
	public Integer getReportFieldId();
}
