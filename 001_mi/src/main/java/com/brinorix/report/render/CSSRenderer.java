/*
 * Builds the CSS text for one report's HTML output, scoping every selector under an id made from
 * the report id so rules of different reports on one page stay apart. renderCSS adds rules for the
 * table, the section title and section box, then per field for its column header, plain and
 * alternate data rows and total cell, and finally the pivot headers and chart box. Declarations
 * come from StyleUtil or fixed maps, and rule drops any selector whose style map is null.
 */
package com.brinorix.report.render;

import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.export.StyleUtil;
import com.brinorix.report.ReportContext;
import com.brinorix.report.component.ReportTableComponent.TableCell;
import com.brinorix.report.render.options.HtmlOutputOptions;
import com.brinorix.report.render.options.RenderOptions;

import java.util.HashMap;
import java.util.Map;

/**
 * The style sheet of a report's HTML output (as HtmlComponentRenderer writes it), built from the
 * report's table, title and field formats.
 */
public class CSSRenderer {

	private ReportContext context = null;

	public CSSRenderer(ReportContext context) {
		this.context = context;
	}

	public String renderCSS(RenderOptions renderOptions, HtmlOutputOptions outputOptions) {
		ReportWrapperBean report = context.getReport();
		StyleUtil styles = new StyleUtil(report, report.getReportId(), context.getIpClientOrg());
		String root = "#report" + report.getReportId();
		StringBuilder css = new StringBuilder();
		// True is passed when there are no render options or they do not allow multiple pages.
		rule(css, root + " table.reportTable", styles.getReportTableStyles(renderOptions == null || !renderOptions.isAllowMultiPage()));
		rule(css, root + " .reportSectionTitle", styles.getBreakValueStyles(0));
		rule(css, root + " .reportSection", sectionStyles());
		// The loop index is the field's position among the result set's field ids, and
		// getDataStyles and getTotalStyles take that position; a field missing from the report is
		// skipped but still uses up its index.
		Integer[] fieldIds = fieldIds(report);
		for (int column = 0; column < fieldIds.length; column++) {
			Integer fieldId = fieldIds[column];
			if (report.getFields().get(fieldId) == null) {
				continue;
			}
			// Attribute selector on the field id, for example field 12 gives [data-field='12'].
			String field = "[data-field='" + fieldId + "']";
			// A valueless header cell of this field is built only to ask StyleUtil for the field's
			// header styles.
			rule(css, root + " th.columnHeader" + field, styles.getColHeaderStyles(new TableCell(TableCell.HEADER, fieldId, null, -1)));
			rule(css, root + " tr.row td.data" + field, styles.getDataStyles(column, false));
			rule(css, root + " tr.rowAlt td.data" + field, styles.getDataStyles(column, true));
			rule(css, root + " td.total" + field, styles.getTotalStyles(column));
		}
		rule(css, root + " th.pivotHeader", styles.getPivotHeaderStyles(0, false));
		rule(css, root + " td.pivotHeader", styles.getPivotHeaderStyles(0, true));
		rule(css, root + " .reportChart", chartStyles());
		return css.toString();
	}

	private static void rule(StringBuilder css, String selector, Map<String, String> styles) {
		if (styles != null) {
			css.append(StyleUtil.styleMapToCSS(selector, styles));
		}
	}

	private static Integer[] fieldIds(ReportWrapperBean report) {
		if (report.getResultSet() != null) {
			return report.getResultSet().getFieldIds();
		}
		// With no result yet, columns follow the key order of the report's fields map.
		return report.getFields().keySet().toArray(new Integer[0]);
	}

	private static Map<String, String> sectionStyles() {
		Map<String, String> map = new HashMap<String, String>();
		map.put("margin-bottom", "10px");
		return map;
	}

	private static Map<String, String> chartStyles() {
		Map<String, String> map = new HashMap<String, String>();
		map.put("text-align", "center");
		map.put("margin", "5px 0");
		return map;
	}
}
