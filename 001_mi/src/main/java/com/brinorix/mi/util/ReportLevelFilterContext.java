/*
 * Answers the filter, prompt, template and format questions of one report by asking the wrapped
 * report, so the report's state is the only state here; run errors set through the context are
 * stored on that report. When a filter or sub query id belongs to another report, a new context
 * around that report is returned, otherwise this one. A report filter is tied to a filter of a
 * view level filter group by two keys: the group id cached on the report filter and an equal field
 * template id. Links to a master report go through the master's groups that are marked as linked
 * to sub queries.
 */
package com.brinorix.mi.util;

import com.brinorix.mi.data.ReportFieldParameterBean;
import com.brinorix.mi.data.ReportFieldTemplateBean;
import com.brinorix.mi.data.ReportFilterBean;
import com.brinorix.mi.data.ReportFormatBean;
import com.brinorix.mi.data.ReportViewBean;
import com.brinorix.mi.data.ReportViewLevelFilterBean;
import com.brinorix.mi.data.ReportViewLevelFilterGroupBean;
import com.brinorix.mi.data.ReportViewSourceBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.interfaces.Converter;
import com.brinorix.util.LanguageInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The filters of a report (with its sub queries and view level filter groups), read from the
 * report itself.
 */
public class ReportLevelFilterContext extends FilterContext
{
	private static final long serialVersionUID = 1L;

	/**
	 * The report every method asks; the constructor does not check it, so a null report makes
	 * nearly every method throw a NullPointerException.
	 */
	private final ReportWrapperBean rwb;

	public ReportLevelFilterContext(ReportWrapperBean rwb)
	{
		this.rwb = rwb;
	}

	/**
	 * @return the report of this context
	 */
	public ReportWrapperBean getRwb()
	{
		return rwb;
	}

	@Override
	public FilterContext getContextForFilter(Integer filterId)
	{
		// Unknown filters and the report's own filters both keep this context, so callers always
		// get a usable context; only a filter of a different report (such as a sub query) gets a
		// new one.
		ReportWrapperBean report = rwb.getReportForFilter(filterId);
		if (report == null || report == rwb)
			return this;
		return new ReportLevelFilterContext(report);
	}

	@Override
	public FilterContext getSubQueryForContext(Integer reportId)
	{
		// A null id, this report's own id and an id with no matching sub query all give this
		// context back rather than null.
		if (reportId == null || reportId.equals(rwb.getReportId()))
			return this;
		ReportWrapperBean subQuery = rwb.getSubQueryReports().get(reportId);
		return subQuery == null ? this : new ReportLevelFilterContext(subQuery);
	}

	@Override
	public String getSubQueryTypeForFilter(ReportFilterBean filter)
	{
		return rwb.getSubQueryTypeForFilter(filter);
	}

	@Override
	public Integer getFilterGroupId(Integer filterId)
	{
		// Group membership is checked first, so the id returned may be a view level group id
		// rather than a report id; with no group, it is the id of the report owning the filter, or
		// this report's id when no report owns it.
		for (ReportViewLevelFilterGroupBean group : rwb.getViewLevelFilterGroups().values())
		{
			if (group.getFilterGroupFilters().containsKey(filterId))
				return group.getViewLevelGroupId();
		}
		ReportWrapperBean report = rwb.getReportForFilter(filterId);
		return report == null ? rwb.getReportId() : report.getReportId();
	}

	@Override
	public ReportFilterBean getFilter(Integer filterId)
	{
		// Parameter filters are looked at only when no ordinary filter has the id.
		ReportFilterBean filter = rwb.getFilterBean(filterId);
		if (filter == null)
			filter = rwb.getParamFilterBean(filterId);
		return filter;
	}

	@Override
	public ReportFilterBean getPromptFilter(Integer filterId)
	{
		return rwb.getPromptFilter(filterId);
	}

	@Override
	public ReportFilterBean getParamPromptFilter(Integer filterId)
	{
		return rwb.getParamPromptFilter(filterId);
	}

	@Override
	public List<ReportFilterBean> getPromptFilters()
	{
		return rwb.getPromptFilters();
	}

	@Override
	public List getAllFilters()
	{
		return rwb.getAllFilters();
	}

	@Override
	public Map getFilters()
	{
		return rwb.getFilters();
	}

	@Override
	public ReportFieldTemplateBean getTemplateForFilter(Integer filterId)
	{
		return rwb.getTemplateForFilter(filterId);
	}

	@Override
	public ReportFieldTemplateBean getTemplateForParamFilter(Integer filterId)
	{
		return rwb.getTemplateForParamFilter(filterId);
	}

	@Override
	public Map<Integer, ReportFieldTemplateBean> getReportFieldTemplates()
	{
		return rwb.getReportFieldTemplates();
	}

	@Override
	public ReportFormatBean getFormatForFilter(Integer filterId, String formatCode)
	{
		return rwb.getFormatForFilter(filterId, formatCode);
	}

	@Override
	public List<ReportFormatBean> getFormatsForFilter(Integer filterId, String formatCode, String formatSubcode)
	{
		return rwb.getFormatsForFilter(filterId, formatCode, formatSubcode);
	}

	@Override
	public ReportFormatBean getReportFormat(String entityCode, Integer entityId, String formatTypeCode)
	{
		return rwb.getReportFormat(entityCode, entityId, formatTypeCode);
	}

	@Override
	public String getFilterDescription(Integer filterId, LanguageInfo language)
	{
		return rwb.getFilterDescription(filterId, language);
	}

	@Override
	public Map<String, ReportFieldParameterBean> getFieldParameters(Integer viewId, String entityTypeCode, Integer entityId, String className)
	{
		// This report's own id is passed with the view, so the parameters are those of this
		// report.
		return rwb.getReportFieldParameters(viewId, rwb.getReportId(), entityTypeCode, entityId, className);
	}

	@Override
	public ArrayList<Converter> setupConvertersForFilter(Integer filterId) throws Exception
	{
		return rwb.setupConvertersForFilter(filterId);
	}

	@Override
	public ReportFilterBean getViewFilterForReportFilter(Integer filterId)
	{
		// Returns the group filter for a report filter: the group is found by the id cached on the
		// report filter, then the first group filter with the same field template id is taken; a
		// report filter without a field template id never matches.
		ReportFilterBean filter = rwb.getFilterBean(filterId);
		if (!ReportViewLevelFilterBean.isViewLevelFilter(filter))
			return null;
		ReportViewLevelFilterGroupBean group = rwb.getViewLevelGroupForFilter(filter.getViewLevelCachedFilterGroupId());
		if (group == null)
			return null;
		for (ReportFilterBean viewFilter : group.getFilterGroupFilters().values())
		{
			if (filter.getFieldTemplateId() != null && filter.getFieldTemplateId().equals(viewFilter.getFieldTemplateId()))
				return viewFilter;
		}
		return null;
	}

	/**
	 * @return the report's filter that stands for a filter of one of its view level filter groups,
	 *         or null
	 */
	public ReportFilterBean getReportFilterForViewFilter(Integer viewFilterId)
	{
		// The first group holding the view filter decides the answer, since the loop returns
		// inside it; later groups are never searched, even when no report filter matches.
		for (ReportViewLevelFilterGroupBean group : rwb.getViewLevelFilterGroups().values())
		{
			ReportFilterBean viewFilter = group.getFilterGroupFilters().get(viewFilterId);
			if (viewFilter == null)
				continue;
			if (rwb.getFilters() == null)
				return null;
			for (Object o : rwb.getFilters().values())
			{
				// The filter map is untyped, so entries that are not filters are skipped.
				if (!(o instanceof ReportFilterBean))
					continue;
				ReportFilterBean filter = (ReportFilterBean) o;
				// A report filter matches when it caches this group's id and shares the view
				// filter's field template id; a null group id or null template id matches nothing.
				if (group.getViewLevelGroupId() != null && group.getViewLevelGroupId().equals(filter.getViewLevelCachedFilterGroupId())
					&& viewFilter.getFieldTemplateId() != null && viewFilter.getFieldTemplateId().equals(filter.getFieldTemplateId()))
				{
					return filter;
				}
			}
			return null;
		}
		return null;
	}

	@Override
	public boolean isLinkedSubqueryFilterGroupFilter(Integer filterId)
	{
		// True exactly when linkedMasterGroup finds a group, so both methods share the same rules.
		return linkedMasterGroup(filterId) != null;
	}

	@Override
	public ReportFilterBean getLinkedMasterFilterGroupFilterForSubQueryFilter(Integer filterId)
	{
		ReportViewLevelFilterGroupBean group = linkedMasterGroup(filterId);
		if (group == null)
			return null;
		// The group came from linkedMasterGroup, so the master is known to exist and the filter to
		// be a view level filter here.
		ReportFilterBean filter = rwb.getFilterBean(filterId);
		ReportWrapperBean master = rwb.getMaster();
		if (master.getFilters() != null)
		{
			for (Object o : master.getFilters().values())
			{
				if (!(o instanceof ReportFilterBean))
					continue;
				ReportFilterBean masterFilter = (ReportFilterBean) o;
				// The master's filter is the one in the same group with the same field template
				// id; the first such filter in the map's order is returned.
				if (group.getViewLevelGroupId().equals(masterFilter.getViewLevelCachedFilterGroupId())
					&& filter.getFieldTemplateId() != null && filter.getFieldTemplateId().equals(masterFilter.getFieldTemplateId()))
				{
					return masterFilter;
				}
			}
		}
		return null;
	}

	/**
	 * @return the master report's view level filter group that the (sub query) filter belongs to
	 *         and that applies to sub queries, or null
	 */
	private ReportViewLevelFilterGroupBean linkedMasterGroup(Integer filterId)
	{
		// Without a master report there is nothing to link to, so null comes back before the
		// filter is even read.
		ReportWrapperBean master = rwb.getMaster();
		if (master == null)
			return null;
		ReportFilterBean filter = rwb.getFilterBean(filterId);
		if (!ReportViewLevelFilterBean.isViewLevelFilter(filter))
			return null;
		ReportViewLevelFilterGroupBean group = master.getViewLevelGroupForFilter(filter.getViewLevelCachedFilterGroupId());
		// The group must exist in the master, not in this report, and be flagged as linked to sub
		// queries.
		if (group == null || !group.getLinkToSubQueries())
			return null;
		return group;
	}

	@Override
	public Map<Integer, Map<Integer, Object[][]>> getOnDemandCachedFilters()
	{
		return rwb.getOnDemandCacheFilters();
	}

	@Override
	public String getAccessFilterCode()
	{
		// A report without a header has no access filter code.
		return rwb.getReportHeader() == null ? null : rwb.getReportHeader().getAccessFilterCode();
	}

	@Override
	public ReportViewBean getReportView()
	{
		return rwb.getReportView();
	}

	@Override
	public ReportViewSourceBean getSource()
	{
		return rwb.getSource();
	}

	@Override
	public Integer getSourceId()
	{
		// The source's id wins over the header's, so a header source id is used only when the
		// report has no source object.
		ReportViewSourceBean source = rwb.getSource();
		if (source != null)
			return source.getSourceId();
		return rwb.getReportHeader() == null ? null : rwb.getReportHeader().getSourceId();
	}

	@Override
	public Integer getViewId()
	{
		// As with the source, the view object's id wins over the header's view id.
		ReportViewBean view = rwb.getReportView();
		if (view != null)
			return view.getViewId();
		return rwb.getReportHeader() == null ? null : rwb.getReportHeader().getViewId();
	}

	@Override
	public Integer getIpOrg()
	{
		return rwb.getReportHeader() == null ? null : rwb.getReportHeader().getIpOrg();
	}

	@Override
	public Integer getContextIpOrg()
	{
		return rwb.getContextIpOrg();
	}

	@Override
	public ReportWrapperBean.RunError getRunError()
	{
		return rwb.getRunError();
	}

	@Override
	public void setRunError(ReportWrapperBean.RunError runError)
	{
		// The error is kept on the report, so every context wrapping the same report sees it.
		rwb.setRunError(runError);
	}

	@Override
	public boolean isAllowOmit(Integer filterId)
	{
		return rwb.isAllowOmit(filterId);
	}

	@Override
	public boolean filterCanUseMinMaxOption(Integer filterId)
	{
		return rwb.filterCanUseMinMaxOption(filterId);
	}

	@Override
	public boolean isAnalyticalFuncParameterPrompt(Integer filterId)
	{
		return rwb.isAnalyticalFuncParameterPrompt(filterId);
	}

	@Override
	public boolean isOlapSource()
	{
		return rwb.isOlapSource();
	}

	@Override
	public boolean isSSRS()
	{
		return rwb.isSSRS();
	}

	@Override
	public boolean isStoredProcedure()
	{
		return rwb.isStoredProcedure();
	}

	@Override
	public boolean isThirdParty()
	{
		return rwb.isThirdParty();
	}

	@Override
	public boolean isDragDropSql()
	{
		return rwb.isDragDropSql();
	}
}
