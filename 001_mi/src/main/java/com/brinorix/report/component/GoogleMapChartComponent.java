/*
 * Draws the chart as its superclass does, then builds a JSON description of the map's points from
 * the section's rows and keeps it as a string. toJSONObject parses that string back into a
 * JSONObject. If draw has not run yet, it returns an empty point list instead.
 */
package com.brinorix.report.component;

import com.brinorix.mi.data.ChartFieldBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.report.ReportContext;
import com.brinorix.report.result.ReportDataValue;
import com.brinorix.report.result.ReportResultSet;
import com.brinorix.report.result.ReportResultSetSection;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A map chart, which the page may show as an interactive map: its locations (the X field) and
 * values (the Y fields) are handed over as data besides the drawn image.
 */
public class GoogleMapChartComponent extends ReportChartComponent {

	private static final long serialVersionUID = 1L;

	private String mapData = null;

	protected GoogleMapChartComponent(Integer chartId, int sectionIndex, String chartType, int width, int height) {
		super(chartId, sectionIndex, chartType, width, height);
	}

	@Override
	protected void draw(ReportContext context, int widgetIndex) {
		super.draw(context, widgetIndex);
		// Built after the superclass draw, from the report's current result set; because it is
		// kept as a string and reparsed on each read, each caller gets its own JSONObject.
		mapData = buildMapData(context).toString();
	}

	private JSONObject buildMapData(ReportContext context) {
		JSONObject json = new JSONObject();
		ReportWrapperBean report = context.getReport();
		json.put("chartId", chartId);
		json.put("sectionIndex", sectionIndex);
		json.put("width", containerWidth);
		json.put("height", containerHeight);
		JSONArray points = new JSONArray();
		ReportResultSet resultSet = report.getResultSet();
		// A missing result set, or a section index past the last section, leaves the point list
		// empty.
		if (resultSet != null && resultSet.getSections().size() > sectionIndex) {
			ReportResultSetSection section = resultSet.getSections().get(sectionIndex);
			List<ChartFieldBean> xFields = report.getChartFields(chartId, "X", true);
			List<ChartFieldBean> yFields = report.getChartFields(chartId, "Y", true);
			// Only the first X field supplies the location; with no X field, or no column for it,
			// the column is -1 and every row is skipped.
			int xColumn = xFields.isEmpty() ? -1 : resultSet.getColumnForField(xFields.get(0).getFieldId());
			for (ReportDataValue[] row : section.getData()) {
				// Rows whose location value is null produce no point.
				if (xColumn < 0 || row[xColumn].getRawValue() == null) {
					continue;
				}
				JSONObject point = new JSONObject();
				point.put("location", row[xColumn].getRawValue().toString());
				point.put("label", label(row[xColumn]));
				JSONArray values = new JSONArray();
				for (ChartFieldBean y : yFields) {
					// A Y field without a column still gets an entry, with a null value and empty
					// text, so every point has one entry per Y field in the same order.
					int yColumn = resultSet.getColumnForField(y.getFieldId());
					JSONObject value = new JSONObject();
					value.put("name", heading(report, y.getFieldId()));
					value.put("value", yColumn >= 0 ? number(row[yColumn]) : null);
					value.put("text", yColumn >= 0 ? label(row[yColumn]) : "");
					values.put(value);
				}
				point.put("values", values);
				points.put(point);
			}
		}
		json.put("points", points);
		return json;
	}

	/**
	 * The map's data: chart id, section, size, and one entry per location with its values.
	 */
	public JSONObject toJSONObject() {
		// Before draw has run, only the ids and an empty point list are returned, without width or
		// height.
		if (mapData == null) {
			JSONObject json = new JSONObject();
			json.put("chartId", chartId);
			json.put("sectionIndex", sectionIndex);
			json.put("points", new JSONArray());
			return json;
		}
		return new JSONObject(mapData);
	}
}
