package com.brinorix.mi.models;

import com.brinorix.mi.web.form.DashboardTabForm;
import com.brinorix.report.ReportContext;

import java.util.Map;

/**
 * The page of a dashboard report's PDF export: the report's own page settings; reports shown
 * side by side on the dashboard share the width equally.
 */
public class PdfLayoutModelDashImpl extends PdfLayoutModelReportImpl {

	private final DashboardTabForm tabForm;

	/**
	 * @param tabForm the dashboard tab the report is on
	 * @param context the report being exported
	 * @param formats PDF format values to use in place of the report's, or null
	 * @param pdf true for a PDF export, false for a document export
	 */
	public PdfLayoutModelDashImpl(DashboardTabForm tabForm, ReportContext context, Map<String, String> formats, boolean pdf) {
		super(context, formats, pdf);
		this.tabForm = tabForm;
	}

	public Integer getDashboardId() {
		return tabForm.getRgb().getGroupId();
	}
}
