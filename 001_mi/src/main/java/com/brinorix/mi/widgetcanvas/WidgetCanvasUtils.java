package com.brinorix.mi.widgetcanvas;

import com.brinorix.mi.data.ReportWrapperBean;

/**
 * Helpers for widget canvases.
 */
public class WidgetCanvasUtils {

	/**
	 * A report is laid out on a widget canvas when it has more than one chart (report layers and
	 * geo pack layers not counted).
	 * 
	 * @param report The report.
	 * @return True if the report uses a widget canvas.
	 */
	public static boolean isReportWidgetCanvasEnabledForReport(ReportWrapperBean report) {
		return report != null && report.isMultiChart();
	}
}
