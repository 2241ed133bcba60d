package com.brinorix.mi.export;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.data.ReportAssociateBean;
import com.brinorix.mi.data.ReportFieldBean;
import com.brinorix.mi.data.ReportFormatBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.process.MIReportProcess;
import com.brinorix.mi.util.TranslationCache;
import com.brinorix.mi.util.WebServiceReportUtil;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.mi.web.service.BreadCrumb;
import com.brinorix.mi.web.service.SeriesSelection;
import com.brinorix.mi.web.service.SortableTableColumn;
import com.brinorix.report.ReportContext;
import com.brinorix.report.render.options.RenderOptions;
import com.brinorix.report.result.ReportDataValue;
import com.brinorix.report.result.ReportResultSet;
import com.brinorix.report.result.ReportResultSetSection;
import com.brinorix.report.result.ResultUtil;
import com.brinorix.report.result.SimpleValueMatcher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adds to the JSON the mobile report view receives the parts of a report outside its HTML: the
 * related reports, the sortable table columns, the pages, the series selection, the bread crumbs
 * and the drill anywhere menu. Links are report commands built by the render options.
 */
public class MobileExporter {

	private static final Logger logger = Logger.getLogger(MobileExporter.class);

	private MobileExporter() {
	}

	/**
	 * Adds "relatedReports": the reports shown with this one (co-display and tabbed reports, when
	 * the report shows related reports) and its drill through targets (when it drills through), each
	 * with its id, name, relationship and placement. A report that is not loaded is listed without a
	 * name.
	 */
	public static void addRelatedReports(JSONObject jo, ReportWrapperBean report, SessionBean sessionBean) throws JSONException {
		JSONArray related = new JSONArray();
		boolean showRelated = Boolean.TRUE.equals(report.getReportHeader().getRelatedReportsFlag());
		boolean drillThrough = "DRILLTHROUGH".equals(report.getReportHeader().getDrillCode());
		TranslationCache translationCache = TranslationCache.getInstance(sessionBean);

		List<ReportAssociateBean> associates = report.getRabList();
		if (associates != null) {
			for (ReportAssociateBean rab : associates) {
				String type = rab.getRltshpTypeCode();
				boolean coDisplay = "CODISPLAY".equals(type) || "CODISPLAYFILTER".equals(type) || "TABBED".equals(type)
						|| "TABBEDFILTER".equals(type);
				boolean drill = "DRILL".equals(type) || "CONDITIONALDRILL".equals(type) || "DIRECT".equals(type)
						|| "CONDITIONALDIRECT".equals(type);
				if (!(coDisplay && showRelated) && !(drill && drillThrough)) {
					continue;
				}
				JSONObject entry = new JSONObject();
				entry.put("reportId", rab.getChildReportId());
				entry.put("relationship", type);
				entry.put("placement", rab.getPlacementCode());
				ReportWrapperBean child = report.getRelatedReports().get(rab.getChildReportId());
				if (child != null && child.getReportHeader() != null) {
					entry.put("reportName", translationCache.getReportName(child.getReportHeader().getPublishUUID(),
							child.getReportHeader().getReportName()));
				}
				related.put(entry);
			}
		}
		jo.put("relatedReports", related);
	}

	/**
	 * Adds "sortableColumns": the table columns the user can sort by.
	 */
	public static void addSortableTableColumns(JSONObject jo, ReportContext reportContext) throws JSONException {
		JSONArray columns = new JSONArray();
		for (SortableTableColumn column : WebServiceReportUtil.getSortableTableColumns(reportContext)) {
			columns.put(new JSONObject(column));
		}
		jo.put("sortableColumns", columns);
	}

	/**
	 * Adds "reportPages": one entry per page the user can move to, with its title, link and whether
	 * it is shown. Section pages come from the multi page section field, row pages from the table's
	 * rows per page (100 unless set); a chart or a single page gives none.
	 */
	public static void addReportPages(JSONObject jo, ReportWrapperBean report, RenderOptions options) throws JSONException {
		JSONArray pages = new JSONArray();

		String template = options.getReportDisplayTemplate();
		if (template == null) {
			template = report.getReportHeader().getReportTemplateCode();
		}
		ReportResultSet rs = report.getResultSet();

		if (!"CHART".equals(template) && rs != null) {
			if (report.isSectionPagenated()) {
				ReportFieldBean section = report.getMultipageSectionField();
				int offset = rs.getColumnForField(section.getFieldId());
				List<Object> firstValues = new ArrayList<Object>();
				for (ReportResultSetSection rss : rs.getSections()) {
					Object[][] data = rss.getData();
					firstValues.add(data[0][offset]);
				}
				List<ReportDataValue> groups = ResultUtil.getUniqueValues(firstValues, new SimpleValueMatcher(), true);
				for (int i = 0; i < groups.size(); i++) {
					pages.put(page(groups.get(i).getFormattedValue(), options.getLinkURL(new String[] { "PAGE", "ABS", i + "" }),
							i == report.getReportDisplayOffset()));
				}
				if (pages.length() == 1) {
					pages = new JSONArray();
				}
			} else if ("COLUMN".equals(report.getReportHeader().getDataOutputCode()) && rs.getRawData() != null) {
				int maxRows = rs.getRawData().length;
				int rowsPerPage = 100;
				ReportFormatBean perPage = report.getReportFormat("TABLE", null, "PERPAGE");
				if (perPage != null && perPage.getFormatValue() != null && perPage.getFormatValue().intValue() > 0) {
					rowsPerPage = perPage.getFormatValue().intValue();
				}
				for (int row = 0; row < maxRows; row += rowsPerPage) {
					pages.put(page((row + 1) + " - " + Math.min(row + rowsPerPage, maxRows),
							options.getLinkURL(new String[] { "PAGE", "ABS", row + "" }), row == report.getReportDisplayOffset()));
				}
				if (pages.length() == 1) {
					pages = new JSONArray();
				}
			}
		}
		jo.put("reportPages", pages);
	}

	private static JSONObject page(String title, String link, boolean selected) throws JSONException {
		JSONObject page = new JSONObject();
		page.put("title", title);
		page.put("link", link);
		page.put("selected", selected);
		return page;
	}

	/**
	 * Adds "seriesSelection": the series the user can pick for the report's charts.
	 */
	public static void addSeriesSelection(JSONObject jo, ReportContext reportContext, RenderOptions options) throws JSONException {
		JSONArray series = new JSONArray();
		for (SeriesSelection selection : WebServiceReportUtil.getReportSeriesSelection(reportContext, options)) {
			series.put(new JSONObject(selection));
		}
		jo.put("seriesSelection", series);
	}

	/**
	 * Adds "breadCrumbs": the drill steps that led to the report as shown.
	 */
	public static void addBreadCrumbs(JSONObject jo, ReportContext reportContext, RenderOptions options) throws JSONException {
		JSONArray crumbs = new JSONArray();
		for (BreadCrumb crumb : WebServiceReportUtil.getReportBreadcrumbs(reportContext, options)) {
			crumbs.put(new JSONObject(crumb));
		}
		jo.put("breadCrumbs", crumbs);
	}

	/**
	 * The drill anywhere menu for a value of a field of a report held in the form: "categories",
	 * the field categories in name order, and "fields", the fields of each category.
	 *
	 * @param reportId           the report drilled on
	 * @param drillReportFieldId the report field whose value is drilled on
	 * @param drillField         the value drilled on
	 */
	public static JSONObject getDrillAnywhereMenu(MIForm form, int reportId, int drillReportFieldId, String drillField,
			SessionBean sessionBean) throws Exception {
		ReportWrapperBean report = null;
		Object context = form.getReportContextMap().get(String.valueOf(reportId));
		if (context instanceof ReportContext) {
			report = ((ReportContext) context).getReport();
		}
		if (report == null && form.getRwb() != null && form.getRwb().getReportId() != null
				&& form.getRwb().getReportId().intValue() == reportId) {
			report = form.getRwb();
		}
		if (report == null) {
			throw new Exception("Report " + reportId + " is not open");
		}

		Map<String, ? extends List<String>> fieldList = MIReportProcess.generateDrillAnywhereData(form, report,
				Integer.valueOf(drillReportFieldId), drillField, sessionBean, null, null);

		List<String> categories = new ArrayList<String>(fieldList.keySet());
		Collections.sort(categories);

		JSONObject menu = new JSONObject();
		JSONObject fields = new JSONObject();
		for (String category : categories) {
			fields.put(category, new JSONArray(fieldList.get(category)));
		}
		menu.put("categories", new JSONArray(categories));
		menu.put("fields", fields);
		if (logger.isDebugEnabled()) {
			logger.debug("Drill anywhere menu for report " + reportId + ": " + categories.size() + " categories");
		}
		return menu;
	}
}
