package com.brinorix.mi.data;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A view level filter group used by a report. The report holds it as a container filter
 * (FilterAlertCode VIEWLEVELCACHEDFILTERGROUP) whose field template is the group's template; the
 * group's own filters are kept beside it, keyed by filter id. Whether the group also filters the
 * report's sub queries is stored in the container's ValueDataOne as TRUE or FALSE.
 */
public class ReportViewLevelFilterGroupBean implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The FilterAlertCode of a group container filter. */
	public static final String FILTER_ALERT_CODE = "VIEWLEVELCACHEDFILTERGROUP";

	private final ReportFilterBean filterBean;
	private Map<Integer, ReportFilterBean> filterGroupFilters = new LinkedHashMap<Integer, ReportFilterBean>();

	/** A new group with an empty container filter. */
	public ReportViewLevelFilterGroupBean() {
		this(new ReportFilterBean());
	}

	/** A group around a loaded container filter. */
	public ReportViewLevelFilterGroupBean(ReportFilterBean filterBean) {
		this.filterBean = filterBean;
	}

	/**
	 * True when the filter is the container of a view level filter group.
	 */
	public static boolean isFilterGroupBean(ReportFilterBean filter) {
		return filter != null && FILTER_ALERT_CODE.equals(filter.getFilterAlertCode());
	}

	/** The container filter of the group. */
	public ReportFilterBean getFilterBean() {
		return filterBean;
	}

	public Integer getFilterId() {
		return filterBean.getFilterId();
	}

	public Integer getFieldTemplateId() {
		return filterBean.getFieldTemplateId();
	}

	public Integer getSortOrder() {
		return filterBean.getSortOrder();
	}

	/**
	 * The id of the view level filter group: the id of its group field template, which the group's
	 * filters carry as ViewLevelCachedFilterGroupId.
	 */
	public Integer getViewLevelGroupId() {
		return filterBean.getFieldTemplateId();
	}

	/** The filters of the group keyed by filter id; never null. */
	public Map<Integer, ReportFilterBean> getFilterGroupFilters() {
		return filterGroupFilters;
	}

	public void setFilterGroupFilters(Map<Integer, ReportFilterBean> filterGroupFilters) {
		this.filterGroupFilters = (filterGroupFilters == null)
				? new LinkedHashMap<Integer, ReportFilterBean>() : filterGroupFilters;
	}

	/** True when the group's filters also apply to the report's sub queries. */
	public boolean getLinkToSubQueries() {
		return "TRUE".equals(filterBean.getValueDataOne());
	}

	public void setLinkToSubQueries(boolean linkToSubQueries) {
		filterBean.setValueDataOne(linkToSubQueries ? "TRUE" : "FALSE");
	}
}
