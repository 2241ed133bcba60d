package com.brinorix.mi.data;

import com.brinorix.manager.SeqManager;
import com.brinorix.mi.exceptions.UserPromptedAnalyticalFuncParamIllegalType;
import com.brinorix.mi.interfaces.AdvAnalyticalFuncParameterFilter;
import com.brinorix.mi.interfaces.AnalyticalFunction;
import com.brinorix.mi.interfaces.UserInputParameters;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.DBAction;

import java.io.Serializable;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;

/**
 * A parameter of the advanced analytical function on a report field that the user is prompted for.
 * It is stored as an AnalyticalFunctionPrompt row and shown as a user prompt filter on an internal
 * field template of its own; init() builds that filter and template.
 */
public class AdvAnalyticalFuncParameterFilterImp implements AdvAnalyticalFuncParameterFilter, Serializable {

	private static final long serialVersionUID = 1L;
	private static final Logger logger = Logger.getLogger(AdvAnalyticalFuncParameterFilterImp.class);

	private final AnalyticalFunctionPromptBean promptBean;
	private ReportFilterBean filter = null;
	private ReportFieldTemplateBean fieldTemplate = null;

	/**
	 * A prompt that was loaded or copied; its ids are already set.
	 */
	public AdvAnalyticalFuncParameterFilterImp(AnalyticalFunctionPromptBean promptBean) {
		this.promptBean = promptBean;
	}

	/**
	 * A new prompt for one parameter of the function on a report field. The internal filter and
	 * field template ids are taken from the object sequence.
	 */
	public AdvAnalyticalFuncParameterFilterImp(Integer reportId, Integer reportFieldId, Integer reportFieldTemplateId,
			String parameterKey) throws ActionErrorsException {
		promptBean = new AnalyticalFunctionPromptBean();
		promptBean.setReportId(reportId);
		promptBean.setReportFieldId(reportFieldId);
		promptBean.setReportFieldTemplateId(reportFieldTemplateId);
		promptBean.setParameterKey(parameterKey);

		DBAction dba = null;
		try {
			dba = new DBAction();
			promptBean.setInternalReportFilterId(SeqManager.getNextObjectiveId(dba));
			promptBean.setInternalReportFieldTemplateId(SeqManager.getNextObjectiveId(dba));
			dba.commit();
		} catch (Exception e) {
			logger.error("Error allocating ids for prompted parameter " + parameterKey + ": " + e, e);
			ActionErrors errors = new ActionErrors();
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"));
			throw new ActionErrorsException(e, errors);
		} finally {
			if (dba != null) {
				try {
					dba.disconnect();
				} catch (Exception e) {
					logger.error(e);
				}
			}
		}
	}

	/**
	 * Builds the prompt filter and its field template. The filter asks for one value, starting at
	 * the default value when there is one.
	 *
	 * @param displayDescription  the name the prompt is shown under
	 * @param functionDescription the description of the analytical function
	 * @param nativeType          the data type of the parameter (NUMERIC, TEXT, DATE, TIME,
	 *                            TIMESTAMP or BOOLEAN)
	 * @param defaultValue        the starting value, or null
	 * @throws UserPromptedAnalyticalFuncParamIllegalType for any other data type
	 */
	public void init(String displayDescription, String functionDescription, String nativeType, Object defaultValue)
			throws UserPromptedAnalyticalFuncParamIllegalType {
		if (!"NUMERIC".equals(nativeType) && !"TEXT".equals(nativeType) && !"DATE".equals(nativeType)
				&& !"TIME".equals(nativeType) && !"TIMESTAMP".equals(nativeType) && !"BOOLEAN".equals(nativeType)) {
			throw new UserPromptedAnalyticalFuncParamIllegalType("Parameter " + promptBean.getParameterKey()
					+ " cannot be prompted for: data type " + nativeType);
		}

		ReportFieldTemplateBean template = new ReportFieldTemplateBean();
		template.setFieldTemplateId(promptBean.getInternalReportFieldTemplateId());
		template.setColumnName(promptBean.getParameterKey());
		template.setShortDescription(displayDescription);
		template.setLongDescription(functionDescription);
		template.setDataTypeCode(nativeType);
		template.setFieldTypeCode("PARAMETER");
		template.setStatusCode("OPEN");

		ReportFilterBean prompt = new ReportFilterBean();
		prompt.setFilterId(promptBean.getInternalReportFilterId());
		prompt.setReportId(promptBean.getReportId());
		prompt.setFieldTemplateId(promptBean.getInternalReportFieldTemplateId());
		prompt.setColumnOperator("EQUAL");
		prompt.setFilterAltDescription(displayDescription);
		prompt.setValueDataOne(defaultValue == null ? null : defaultValue.toString());

		this.fieldTemplate = template;
		this.filter = prompt;
	}

	/**
	 * The display name of this parameter in the given function, or the parameter key when the
	 * function does not declare it.
	 */
	public String getDisplayDescription(AnalyticalFunction af) {
		UserInputParameters.Parameter p = (af == null) ? null : af.getParameter(promptBean.getParameterKey());
		if (p == null || p.getDisplayName() == null) {
			return promptBean.getParameterKey();
		}
		return p.getDisplayName();
	}

	/** The prompt filter; null until init() has run. */
	public ReportFilterBean getFilter() {
		return filter;
	}

	/** The internal field template of the prompt filter; null until init() has run. */
	public ReportFieldTemplateBean getFieldTemplate() {
		return fieldTemplate;
	}

	public String getParameterKey() {
		return promptBean.getParameterKey();
	}

	public Integer getReportFieldId() {
		return promptBean.getReportFieldId();
	}

	public AnalyticalFunctionPromptBean getPromptBean() {
		return promptBean;
	}
}
