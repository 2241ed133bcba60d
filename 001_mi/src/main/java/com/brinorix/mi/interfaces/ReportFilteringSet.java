package com.brinorix.mi.interfaces;

import com.brinorix.mi.data.ReportFieldTemplateBean;
import com.brinorix.mi.data.ReportFilterBean;
import com.brinorix.mi.process.ReportRunner;

import java.util.Collection;

/**
 * Hidden filters applied to the results of reports (e.g. from the results of other reports they
 * are linked to); they are neither shown nor saved with the report.
 */
public interface ReportFilteringSet {

	/**
	 * Called before a report runs: builds the report's filters.
	 */
	public void preRunReport(Integer reportId, ReportRunner.RunMode runMode);

	/**
	 * Called after a report has run.
	 */
	public void postRunReport(Integer reportId, ReportRunner.RunMode runMode);

	/**
	 * Drops the report's filters.
	 */
	public void resetHiddenFilters(Integer reportId);

	/**
	 * The report's filters; empty when it has none.
	 */
	public Collection<ReportFilterBean> getFilters(Integer reportId);

	/**
	 * One filter of the report, or null.
	 */
	public ReportFilterBean getFilter(Integer reportId, Integer filterId);

	/**
	 * The field template of one filter of the report, or null.
	 */
	public ReportFieldTemplateBean getTemplateForFilter(Integer reportId, Integer filterId);
}
