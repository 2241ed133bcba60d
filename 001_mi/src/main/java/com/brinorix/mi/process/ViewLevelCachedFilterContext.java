package com.brinorix.mi.process;

import java.io.Serializable;
import java.util.ArrayList;

import com.brinorix.mi.data.ReportFieldTemplateBean;
import com.brinorix.mi.data.ReportFilterBean;
import com.brinorix.mi.data.ReportViewBean;
import com.brinorix.mi.data.ReportViewLevelFilterBean;
import com.brinorix.mi.util.FilterContext;
import com.brinorix.mi.util.ViewLevelFilterContext;
import com.brinorix.util.DBAction;
import com.brinorix.util.sql.SQLGenerationResult;

/**
 * The cached filters of the view level filter groups of a view: the values of a group's filters
 * are read from the view, and cached under the group.
 */
public class ViewLevelCachedFilterContext implements CachedFilterProcess.CachedFilterContext, Serializable {

	private static final long serialVersionUID = 1L;

	private final ReportViewBean view;

	/**
	 * @param view the view whose filter groups are cached
	 */
	public ViewLevelCachedFilterContext(ReportViewBean view) {
		this.view = view;
	}

	/**
	 * The group the values are cached under: the field template the group is on.
	 */
	public int getCachedFilterGroupId(FilterContext context) {
		if (context instanceof ViewLevelFilterContext && ((ViewLevelFilterContext) context).getGroupBy() != null) {
			return ((ViewLevelFilterContext) context).getGroupBy().getFieldTemplateId().intValue();
		}
		return view.getViewId().intValue();
	}

	/**
	 * The values of the fields of a filter read from the view (restricted by the person's access
	 * filters where the fields are).
	 */
	public SQLGenerationResult generateCacheFilterSql(DBAction action, DBAction queryAction, ReportFilterBean filter, FilterContext context,
			ArrayList<ReportFieldTemplateBean> templates, boolean addSourceColumn, Integer ipPerson, Integer ipOrg, boolean onDemand) throws Exception {
		ReportViewBean filterView = (context.getReportView() == null) ? view : context.getReportView();
		return MIReportGeneratorProcess.generateCacheFilterSqlImp(action, queryAction, filter, null, null, filterView, templates, addSourceColumn, ipPerson,
				ipOrg, onDemand);
	}

	/**
	 * Whether the values of a field are restricted by the person's access filters: where the
	 * field says so.
	 */
	public boolean restrictBySourceFilter(ReportFieldTemplateBean template) {
		return Boolean.TRUE.equals(template.getRestrictBySourceFilter());
	}

	/**
	 * Only the view level filters are cached here.
	 */
	public boolean includeFilter(ReportFilterBean filter) {
		return ReportViewLevelFilterBean.isViewLevelFilter(filter);
	}
}
