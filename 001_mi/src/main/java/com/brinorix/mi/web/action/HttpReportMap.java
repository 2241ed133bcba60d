package com.brinorix.mi.web.action;

import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.web.form.MIForm;

import javax.servlet.http.HttpServletRequest;

/**
 * Finds a report that an HTTP request refers to by id among the reports the page holds (e.g. the
 * reports of the dashboard tab shown).
 */
public interface HttpReportMap {

	/**
	 * @param mif the form of the page
	 * @param request the request
	 * @param reportId the report the request refers to
	 * @return the report of that id
	 */
	public ReportWrapperBean reportMapFindReport(MIForm mif, HttpServletRequest request, Integer reportId);
}
