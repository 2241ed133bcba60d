package com.brinorix.mi.data;

import com.brinorix.mi.interfaces.ReportFilteringSet;
import com.brinorix.mi.process.ReportRunner;
import com.brinorix.mi.web.form.DashboardTabForm;
import com.brinorix.report.result.ReportResultSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * The filters a dashboard tab puts on a report from the results of the reports linked to it by
 * data. A linked-data association of the tab (placement LINKEDDATA) ties fields of a parent report
 * to filters of a child report; before the child runs, each such filter is replaced by a copy that
 * keeps the child to the values the parent's field has in the parent's last result.
 * <p>
 * The filters are hidden: they are not shown or saved (they are transient), and resetting them
 * drops them until the report runs again.
 */
public class DashboardLinkedReportResultFilterSet implements ReportFilteringSet {

	private static final Logger logger = Logger.getLogger(DashboardLinkedReportResultFilterSet.class);

	private final DashboardTabForm tab;
	// Report id to its hidden filters, keyed by filter id.
	private final Map<Integer, Map<Integer, ReportFilterBean>> filtersByReport = new HashMap<Integer, Map<Integer, ReportFilterBean>>();

	public DashboardLinkedReportResultFilterSet(DashboardTabForm tab) {
		this.tab = tab;
	}

	/**
	 * Builds the report's filters from the current results of the reports linked to it.
	 */
	public synchronized void preRunReport(Integer reportId, ReportRunner.RunMode runMode) {
		buildFilters(reportId);
	}

	/**
	 * After a report has run, the reports it is linked to by data take its new results.
	 */
	public synchronized void postRunReport(Integer reportId, ReportRunner.RunMode runMode) {
		for (ReportAssociateBean link : getLinks()) {
			if (reportId != null && reportId.equals(link.getParentReportId()) && link.getChildReportId() != null) {
				buildFilters(link.getChildReportId());
			}
		}
	}

	/** Drops the report's hidden filters. */
	public synchronized void resetHiddenFilters(Integer reportId) {
		filtersByReport.remove(reportId);
	}

	/** The report's hidden filters; empty when it has none. */
	public synchronized Collection<ReportFilterBean> getFilters(Integer reportId) {
		Map<Integer, ReportFilterBean> filters = filtersByReport.get(reportId);
		if (filters == null) {
			return new ArrayList<ReportFilterBean>();
		}
		return new ArrayList<ReportFilterBean>(filters.values());
	}

	/** One hidden filter of the report, or null. */
	public synchronized ReportFilterBean getFilter(Integer reportId, Integer filterId) {
		Map<Integer, ReportFilterBean> filters = filtersByReport.get(reportId);
		return (filters == null) ? null : filters.get(filterId);
	}

	/** The field template of one hidden filter of the report, or null. */
	public synchronized ReportFieldTemplateBean getTemplateForFilter(Integer reportId, Integer filterId) {
		ReportFilterBean filter = getFilter(reportId, filterId);
		ReportWrapperBean report = (filter == null) ? null : tab.getReport(reportId);
		if (report == null || report.getReportFieldTemplates() == null) {
			return null;
		}
		return report.getReportFieldTemplates().get(filter.getFieldTemplateId());
	}

	/** The linked-data associations of the tab. */
	private List<ReportAssociateBean> getLinks() {
		List<ReportAssociateBean> links = new ArrayList<ReportAssociateBean>();
		if (tab.getAssociateList() == null) {
			return links;
		}
		for (ReportAssociateBean association : tab.getAssociateList()) {
			if ("LINKEDDATA".equals(association.getPlacementCode())) {
				links.add(association);
			}
		}
		return links;
	}

	/**
	 * Replaces the report's hidden filters by those its linked parents give now. A parent that has
	 * not run yet, or a field not in its result, gives no filter.
	 */
	private void buildFilters(Integer childReportId) {
		Map<Integer, ReportFilterBean> filters = new LinkedHashMap<Integer, ReportFilterBean>();
		ReportWrapperBean child = tab.getReport(childReportId);
		if (child == null) {
			filtersByReport.remove(childReportId);
			return;
		}
		for (ReportAssociateBean link : getLinks()) {
			if (!childReportId.equals(link.getChildReportId())) {
				continue;
			}
			ReportWrapperBean parent = tab.getReport(link.getParentReportId());
			ReportResultSet result = (parent == null) ? null : parent.getResultSet();
			if (result == null || result.getRawData() == null || link.getReportAssociateFields() == null) {
				continue;
			}
			for (ReportAssociateFieldBean field : link.getReportAssociateFields()) {
				if ("NONE".equals(field.getSQLWhereClause()) || field.getChildFilterId() == null) {
					continue;
				}
				ReportFilterBean target = child.getFilterBean(field.getChildFilterId());
				if (target == null) {
					continue;
				}
				int column = result.getColumnForField(field.getParentFieldId());
				if (column < 0) {
					continue;
				}
				Set<String> values = new LinkedHashSet<String>();
				for (Object[] row : result.getRawData()) {
					if (row != null && column < row.length && row[column] != null) {
						values.add(row[column].toString());
					}
				}
				ReportFilterBean hidden = target.duplicate();
				hidden.setTransientBean(true);
				hidden.setColumnOperator("INLIST");
				hidden.setListElements(new ArrayList<String>(values));
				filters.put(hidden.getFilterId(), hidden);
				if (logger.isDebugEnabled()) {
					logger.debug("Report " + childReportId + " filter " + hidden.getFilterId() + " takes " + values.size()
						+ " values from report " + link.getParentReportId());
				}
			}
		}
		filtersByReport.put(childReportId, filters);
	}
}
