package com.brinorix.report.render.options;

import com.brinorix.mi.data.ReportWrapperBean;

import javax.servlet.http.HttpSession;

/**
 * Options of a report embedded in another page through the JavaScript API: the report is drawn
 * to fit the element it is placed in.
 */
public class JsAPIRenderOptions extends RenderOptions {

	private static final long serialVersionUID = 1L;

	private int width = 0;
	private int height = 0;
	private boolean fitTableWidth = true;

	/**
	 * @param width width of the containing element, 0 when unknown
	 * @param height height of the containing element, 0 when unknown
	 * @param fitTableWidth true to stretch the table to the element's width
	 * @param reportTemplate the template to show (REPORT or CHART)
	 */
	public JsAPIRenderOptions(HttpSession session, ReportWrapperBean report, int width, int height, boolean fitTableWidth, String reportTemplate) {
		this.width = width;
		this.height = height;
		this.fitTableWidth = fitTableWidth;
		this.reportDisplayTemplate = reportTemplate;
		if (width > 0 && height > 0) {
			this.reportSizeInfo = new ReportSizeInfo(new ReportSizeInfo.Size(width), new ReportSizeInfo.Size(height), false);
		}
	}



}
