package com.brinorix.mi.util;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.data.ReportFieldParameterBean;
import com.brinorix.mi.data.ReportFieldTemplateBean;
import com.brinorix.mi.data.ReportFilterBean;
import com.brinorix.mi.data.ReportFormatBean;
import com.brinorix.mi.data.ReportViewBean;
import com.brinorix.mi.data.ReportViewSourceBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.interfaces.Converter;
import com.brinorix.mi.process.MIReportProcess;
import com.brinorix.util.LanguageInfo;
import com.brinorix.util.LanguageInfoImpl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Where filters are defined and run: the filters, their field templates and formats, the view
 * and source they run against. A report holds its filters ({@link ReportLevelFilterContext}); a
 * view level filter group holds filters shared by the reports on a view
 * ({@link ViewLevelFilterContext}).
 */
public abstract class FilterContext implements Serializable
{
	private static final long serialVersionUID = 1L;

	private static final Logger logger = Logger.getLogger(FilterContext.class);

	/**
	 * @return the context the filter is run in: this one, or that of the sub query holding it
	 */
	public abstract FilterContext getContextForFilter(Integer filterId);

	/**
	 * @return the context of the sub query with the given report id, or this one
	 */
	public abstract FilterContext getSubQueryForContext(Integer reportId);

	/**
	 * @return how the filter's sub query is joined to the main query, or null when the filter is
	 *         not on a sub query
	 */
	public abstract String getSubQueryTypeForFilter(ReportFilterBean filter);

	/**
	 * @return the id under which the filter's cached values are kept: the report id for a
	 *         report's filter, the group id for a view level filter
	 */
	public abstract Integer getFilterGroupId(Integer filterId);

	public abstract ReportFilterBean getFilter(Integer filterId);

	public abstract ReportFilterBean getPromptFilter(Integer filterId);

	public abstract List<ReportFilterBean> getPromptFilters();

	/**
	 * @return the prompted parameter filter, or null; contexts without parameter filters look
	 *         among their prompted filters
	 */
	public ReportFilterBean getParamPromptFilter(Integer filterId)
	{
		return getPromptFilter(filterId);
	}

	/**
	 * @return every filter of the context
	 */
	public abstract List getAllFilters();

	/**
	 * @return the filters by filter id
	 */
	public abstract Map getFilters();

	public abstract ReportFieldTemplateBean getTemplateForFilter(Integer filterId);

	public abstract ReportFieldTemplateBean getTemplateForParamFilter(Integer filterId);

	/**
	 * @return the field templates by field template id
	 */
	public abstract Map<Integer, ReportFieldTemplateBean> getReportFieldTemplates();

	public abstract ReportFormatBean getFormatForFilter(Integer filterId, String formatCode);

	public abstract List<ReportFormatBean> getFormatsForFilter(Integer filterId, String formatCode, String formatSubcode);

	public abstract ReportFormatBean getReportFormat(String entityCode, Integer entityId, String formatTypeCode);

	public abstract String getFilterDescription(Integer filterId, LanguageInfo language);

	/**
	 * @return the parameters of a field's converter (or formatter) by parameter key
	 */
	public abstract Map<String, ReportFieldParameterBean> getFieldParameters(Integer viewId, String entityTypeCode, Integer entityId, String className);

	/**
	 * @return the converters that apply to the filter's field, set up with their parameters
	 */
	public abstract ArrayList<Converter> setupConvertersForFilter(Integer filterId) throws Exception;

	/**
	 * @return the view level filter a report filter stands for, or null
	 */
	public abstract ReportFilterBean getViewFilterForReportFilter(Integer filterId);

	/**
	 * @return true when the filter belongs to a view level filter group of the master report that
	 *         also applies to its sub queries
	 */
	public abstract boolean isLinkedSubqueryFilterGroupFilter(Integer filterId);

	/**
	 * @return the master report's filter a linked sub query filter follows, or null
	 */
	public abstract ReportFilterBean getLinkedMasterFilterGroupFilterForSubQueryFilter(Integer filterId);

	/**
	 * @return the keys chosen for each on-demand cached filter, by cached filter id
	 */
	public abstract Map<Integer, Map<Integer, Object[][]>> getOnDemandCachedFilters();

	public abstract String getAccessFilterCode();

	public abstract ReportViewBean getReportView();

	public abstract ReportViewSourceBean getSource();

	public abstract Integer getSourceId();

	public abstract Integer getViewId();

	public abstract Integer getIpOrg();

	/**
	 * @return the organisation the filters are run for
	 */
	public abstract Integer getContextIpOrg();

	public abstract ReportWrapperBean.RunError getRunError();

	public abstract void setRunError(ReportWrapperBean.RunError runError);

	public abstract boolean isAllowOmit(Integer filterId);

	public abstract boolean filterCanUseMinMaxOption(Integer filterId);

	public abstract boolean isAnalyticalFuncParameterPrompt(Integer filterId);

	public abstract boolean isOlapSource();

	public abstract boolean isSSRS();

	public abstract boolean isStoredProcedure();

	public abstract boolean isThirdParty();

	public abstract boolean isDragDropSql();

	/**
	 * @return how the options of the filter are shown: the filter's DISPLAYSTYLE format, text when
	 *         none is set
	 */
	public ReportFilterDisplayStyle getFilterDisplayStyle(Integer filterId)
	{
		ReportFormatBean format = getFormatForFilter(filterId, "DISPLAYSTYLE");
		return ReportFilterDisplayStyle.fromCode(format == null ? null : format.getFormatCode());
	}

	/**
	 * @return the prompt of the filter, or null when it cannot be made
	 */
	public PromptFilter getPromptFilter(Integer filterId, LanguageInfoImpl language)
	{
		try
		{
			return MIReportProcess.getPromptFilter(this, filterId, language);
		}
		catch (Exception e)
		{
			logger.error("Error loading prompt filter " + filterId + ": " + e, e);
			return null;
		}
	}

	/**
	 * @return the prompt of the filter in the session's language, or null when it cannot be made
	 */
	public PromptFilter getPromptFilter(Integer filterId, SessionBean session)
	{
		try
		{
			return MIReportProcess.getPromptFilter(this, filterId, session);
		}
		catch (Exception e)
		{
			logger.error("Error loading prompt filter " + filterId + ": " + e, e);
			return null;
		}
	}
}
