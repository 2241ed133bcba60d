package com.brinorix.mi.charting;

import com.brinorix.mi.data.ReportAlertBean;
import com.brinorix.mi.data.ReportFilterBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.util.UtilString;

import java.awt.Color;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Colours values by the alerts (conditional formats) of a report field: a value takes the
 * colour of the first alert it meets, and no colour when it meets none.
 */
public class ColourConditionalController {
	private ReportWrapperBean report;
	private Integer fieldId;

	public ColourConditionalController(ReportWrapperBean report, Integer fieldId) {
		this.report = report;
		this.fieldId = fieldId;
	}

	/**
	 * The colour of the first alert the value meets; null when it meets none.
	 */
	public Color getColorForVal(Object value) {
		if (value == null)
			return null;
		ReportAlertBean alert = report.getMatchingAlert(fieldId, value, null, null);
		return alert == null ? null : UtilString.getColour(alert.getColourCode());
	}

	/**
	 * The colour of the alert at the given position when the value meets it, where the alert
	 * compares the value with other values of its row (val1, and val2 for a range).
	 */
	public Color getColorForVal(Object value, Object val1, Object val2, int position) {
		List<ReportAlertBean> alerts = report.getAlertsForField(fieldId);
		if (value == null || position < 0 || position >= alerts.size())
			return null;
		ReportAlertBean alert = alerts.get(position);
		List<ReportFilterBean> filters = alert.getLogicFilters();
		if (filters == null || filters.isEmpty())
			return null;
		Object[] row = new Object[] { value, val1, val2 };
		for (ReportFilterBean filter : filters) {
			if (!filter.alertMatch(value, report, row))
				return null;
		}
		return UtilString.getColour(alert.getColourCode());
	}

	/**
	 * The colour of each alert by its description, in alert order, for the legend.
	 */
	public LinkedHashMap<String, Color> getColours() {
		LinkedHashMap<String, Color> colours = new LinkedHashMap<String, Color>();
		List<ReportAlertBean> alerts = new ArrayList<ReportAlertBean>(report.getAlertsForField(fieldId));
		for (ReportAlertBean alert : alerts) {
			Color colour = UtilString.getColour(alert.getColourCode());
			if (colour == null)
				continue;
			String label = alert.getAlertDescription();
			colours.put(label == null ? "" : label, colour);
		}
		return colours;
	}
}
