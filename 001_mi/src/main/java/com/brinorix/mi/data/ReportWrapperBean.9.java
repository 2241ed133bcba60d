package com.brinorix.mi.data;
import com.brinorix.mi.charting.ChartType;
import com.brinorix.mi.charting.ChartUtil;
import com.brinorix.mi.charting.DataSetType;
import com.brinorix.mi.custom.converter.WKTGeometryConverter;
import com.brinorix.mi.process.MIReportProcess;
import com.brinorix.mi.process.ReportChartProcess;
import com.brinorix.mi.util.DrillAnywhereObject;
import com.brinorix.util.Const;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Per-report state bean: date annotations, chart images and unit choices, and a singly linked
 * drill-anywhere chain whose head is drillAnywhereObject.
 */
public class ReportWrapperBean implements Serializable {

	private HashMap<Integer, DateAnnotation> dateAnnotations;

	private ReportWrapperBean pTab = null;
	public ReportWrapperBean getPTab() { return pTab; }
	public void setPTab(ReportWrapperBean pTab) { this.pTab = pTab; }

	// map containing key = chart id, value = user-selected unit sub string
	private Map<Integer, String> chartUserUnitSelection = new HashMap<Integer, String>();
	/**
	 * A null chart id is replaced by the default chart id, so it shares an entry with explicit
	 * calls for that chart.
	 */
	public void setUserUnitSelection(Integer chartId, String value) {
		if (null == chartId)
			chartId = getDefaultChartId();
		chartUserUnitSelection.put(chartId, value);
	}

	/**
	 * Keyed first by chart view index, then by chart id; a null view index is stored under
	 * Const.ZERO.
	 */
	private final Map<Integer, Map<Integer, byte[]>> chartImageData = new HashMap<Integer, Map<Integer, byte[]>>();
	private final Map<Integer, Map<Integer, String>> chartImageMimeType = new HashMap<Integer, Map<Integer, String>>();

	/**
	 * Created on first access so callers can add to it directly; getDateAnnotation does not create
	 * it.
	 */
	public HashMap<Integer, DateAnnotation> getDateAnnotations() {
		if (dateAnnotations == null)
			dateAnnotations = new HashMap<Integer, DateAnnotation>();
		return dateAnnotations;
	}

	public void setDateAnnotations(HashMap<Integer, DateAnnotation> dateAnnotations) {
		this.dateAnnotations = dateAnnotations;
	}

	/**
	 * Hidden annotations are skipped. DATE needs an exact Date match; DATERANGE excludes both
	 * ends, so a date equal to the start or end is not matched. The first match in map order wins.
	 */
	public DateAnnotation getDateAnnotation(java.util.Date d) {
		if (dateAnnotations == null)
			return null;
		for (DateAnnotation a : dateAnnotations.values()) {
			if (!a.getVisible())
				continue;
			if ("DATE".equals(a.getDateType())) {
				if (a.getStartDate().equals(d))
					return a;
			} else if ("DATERANGE".equals(a.getDateType())) {
				if (a.getStartDate().before(d) && a.getEndDate().after(d))
					return a;
			}
		}
		return null;
	}

	/** Check if the given field is a predefined date prompt filter **/
	public boolean isPreDefDatePromptFilter(Integer filterId) {

		// All three must hold: a prompt filter, shown as a DROPDOWN, with PREDEF values.
		ReportFilterBean pf = getPromptFilter(filterId);
		if (pf == null)
			return false;

		ReportFormatBean prompt = getFormatForFilter(filterId, "FILTERPROMPT");
		if (prompt == null || !"DROPDOWN".equals(prompt.getFormatCode()))
			return false;

		ReportFormatBean values = getFormatForFilter(filterId, "FILTERVALUES");
		if (values == null || !"PREDEF".equals(values.getFormatCode()))
			return false;

		return true;
	}

	/**
	 * Cache field lookup order: the geometry template's associated field (a zero id counts as
	 * none), then the CACHEFIELD parameter of a WKTGeometryConverter, then the same lookup in the
	 * appended child report.
	 */
	public ReportFieldTemplateBean getGeometryCacheField(ReportFieldBean field) {

		ReportFieldTemplateBean cacheField = null;

		ReportFieldTemplateBean template = getTemplateForField(field.getFieldId());

		// Check for Associated Field Template first
		if (template != null && MIReportProcess.isGeometry(template.getDataTypeCode())
				&& template.getAssociatedFieldId() != null
				&& !Const.ZERO.equals(template.getAssociatedFieldId())) {
			cacheField = getReportFieldTemplates().get(template.getAssociatedFieldId());
		}

		// Check for WKTGeometryConverter parameter CACHEFIELD
		if (cacheField == null) {

			ReportFieldConverterBean converter = null;

			for (ReportFieldConverterBean c : getConverters(field.getFieldId())) {
				if (WKTGeometryConverter.class.getName().equals(c.getClassName())) {
					converter = c;
					break;
				}
			}

			if (converter != null) {

				ReportFieldParameterBean cacheParameter = getMergedFieldParameters(field.getFieldId(), converter.getClassName())
						.get("CACHEFIELD");
				if (cacheParameter != null) {
					try {
						// A non-numeric CACHEFIELD value is ignored and the lookup falls through
						// to the next step.
						cacheField = getReportFieldTemplates().get(Integer.valueOf(cacheParameter.getParameterValue()));
					} catch (Exception e) {
					}
				}
			}
		}

		if (cacheField == null && getRelatedReports() != null) {
			// Check for cache field in child report
			Integer appendChildReportId = getAppendChildReportId(field.getFieldId());
			ReportWrapperBean relatedReport = getRelatedReports().get(appendChildReportId);
			if (relatedReport != null) {
				Integer appendChildFieldId = getAppendChildFieldId(field.getFieldId());
				cacheField = relatedReport.getGeometryCacheField(relatedReport.getFields().get(appendChildFieldId));
			}
		}

		return cacheField;
	}

	/**
	 * Same as the field overload but starts from a template and has no child report step.
	 */
	public ReportFieldTemplateBean getGeometryCacheField(ReportFieldTemplateBean template) {

		ReportFieldTemplateBean cacheField = null;

		// Check for Associated Field Template first
		if (MIReportProcess.isGeometry(template.getDataTypeCode())
				&& template.getAssociatedFieldId() != null
				&& !Const.ZERO.equals(template.getAssociatedFieldId())) {
			cacheField = getReportFieldTemplates().get(template.getAssociatedFieldId());
		}

		// Check for WKTGeometryConverter parameter CACHEFIELD
		if (cacheField == null) {

			ReportFieldConverterBean converter = null;

			for (ReportFieldConverterBean c : getConverters("REPORTFIELDTEMPLATE", template.getFieldTemplateId(), "CONVERTER")) {
				if (WKTGeometryConverter.class.getName().equals(c.getClassName())) {
					converter = c;
					break;
				}
			}

			if (converter != null) {

				ReportFieldParameterBean cacheParameter = getReportFieldParameters(template.getViewId(), null, "REPORTFIELDTEMPLATE",
						template.getFieldTemplateId(), converter.getClassName()).get("CACHEFIELD");
				if (cacheParameter != null) {
					try {
						cacheField = getReportFieldTemplates().get(Integer.valueOf(cacheParameter.getParameterValue()));
					} catch (Exception e) {
					}
				}

			}
		}

		return cacheField;
	}

	/**
	 * The argument is passed on as the chart id, with the default view index.
	 */
	public byte[] getChartImageData(Integer chartViewIndex) {
		return getChartImageData(null, chartViewIndex);
	}

	public void setChartImageData(int chartId, byte[] data) {
		setChartImageData(null, chartId, data);
	}

	public byte[] getChartImageData(Integer chartViewIndex, Integer chartId) {

		if (null == chartId)
			chartId = getDefaultChartId();

		if (null == chartViewIndex)
			chartViewIndex = Const.ZERO;

		// Reads also create an empty inner map for an unseen view index.
		Map<Integer, byte[]> m = chartImageData.get(chartViewIndex);
		if (m == null) {
			m = new HashMap<Integer, byte[]>();
			chartImageData.put(chartViewIndex, m);
		}
		return m.get(chartId);
	}

	public void setChartImageData(Integer chartViewIndex, int chartId, byte[] data) {
		if (null == chartViewIndex)
			chartViewIndex = Const.ZERO;
		Map<Integer, byte[]> m = chartImageData.get(chartViewIndex);
		if (m == null) {
			m = new HashMap<Integer, byte[]>();
			chartImageData.put(chartViewIndex, m);
		}
		m.put(chartId, data);
	}

	public String getChartImageMimeType(int chartId) {
		return getChartImageMimeType(null, chartId);
	}

	public void setChartImageMimeType(int chartId, String value) {
		setChartImageMimeType(null, chartId, value);
	}

	public String getChartImageMimeType(Integer chartViewIndex, int chartId) {
		if (null == chartViewIndex)
			chartViewIndex = Const.ZERO;
		Map<Integer, String> m = chartImageMimeType.get(chartViewIndex);
		if (m == null) {
			m = new HashMap<Integer, String>();
			chartImageMimeType.put(chartViewIndex, m);
		}
		return m.get(chartId);
	}

	public void setChartImageMimeType(Integer chartViewIndex, int chartId, String value) {
		if (null == chartViewIndex)
			chartViewIndex = Const.ZERO;
		Map<Integer, String> m = chartImageMimeType.get(chartViewIndex);
		if (m == null) {
			m = new HashMap<Integer, String>();
			chartImageMimeType.put(chartViewIndex, m);
		}
		m.put(chartId, value);
	}

	/**
	 * If this is not null, then the report is related to a parent codisplay report.
	 */
	private Integer codispParentReportId = null;
	public Integer getCodispParentReportId() { return codispParentReportId; }
	public void setCodispParentReportId(Integer codispParentReportId) { this.codispParentReportId = codispParentReportId; }

	public boolean allowsPivotFieldMeasureSort(Integer fieldId) {

		if (!"PIVOT".equals(getReportHeader().getDataOutputCode()))
			return false;

		ReportFieldBean field = getFields().get(fieldId);
		if (field == null)
			return false;

		boolean isMeasure = false;
		for (ReportFieldBean f : getFields().values()) {
			if (f.getOutputLocationCode().equals(field.getOutputLocationCode())) {
				if (!f.getFieldId().equals(field.getFieldId()))
					return false;
			}
			if ("BREAK".equals(field.getOutputLocationCode()))
				isMeasure = true;
		}

		if ("COLUMN".equals(field.getOutputLocationCode())) {
			if (getReportHeader().getColumnGrandTotalFlag() == null || !getReportHeader().getColumnGrandTotalFlag())
				return false;
		} else if ("ROW".equals(field.getOutputLocationCode())) {
			if (getReportHeader().getRowGrandTotalFlag() == null || !getReportHeader().getRowGrandTotalFlag())
				return false;
		} else
			return false;

		if ("COLUMN".equals(field.getOutputLocationCode()) && isMeasure) {
			ReportFormatBean colSep = getReportFormat("TABLE", null, "CROSSTABCOLUMNS");
			if (colSep == null || !"SECTION".equals(colSep.getFormatCode()))
				return false;
		}

		return true;
	}

	private DrillAnywhereObject drillAnywhereObject = null;

	public DrillAnywhereObject getDrillAnywhereObject() { return drillAnywhereObject; }
	public void setDrillAnywhereObject(DrillAnywhereObject drillAnywhereObject) { this.drillAnywhereObject = drillAnywhereObject; }

	/**
	 * Returns the last entry in the chain for the field, or null when there is none.
	 */
	public DrillAnywhereObject getLastDrillAnywhereObject(Integer fieldId) {
		DrillAnywhereObject o = drillAnywhereObject;
		DrillAnywhereObject last = null;
		while (o != null) {
			if (o.getFieldId().equals(fieldId))
				last = o;
			o = o.getNextDrillAnywhere();
		}
		return last;
	}

	/**
	 * Only the last entry for the field is unlinked; entries after it stay in the chain.
	 */
	public void drillAnywhereUp(Integer fieldId) {
		DrillAnywhereObject o = drillAnywhereObject;
		DrillAnywhereObject found = null;
		DrillAnywhereObject beforeFound = null;
		DrillAnywhereObject prev = null;
		while (o != null) {
			if (o.getFieldId().equals(fieldId)) {
				found = o;
				beforeFound = prev;
			}
			prev = o;
			o = o.getNextDrillAnywhere();
		}
		if (found != null) {
			if (beforeFound == null) {
				drillAnywhereObject = found.getNextDrillAnywhere();
			} else {
				beforeFound.setNextDrillAnywhere(found.getNextDrillAnywhere());
			}
		}
	}

	/**
	 * Appends at the tail, so any entries already linked after o come along with it.
	 */
	public void setNextDrillAnywhereObject(DrillAnywhereObject o) {
		if (drillAnywhereObject == null) {
			drillAnywhereObject = o;
			return;
		}
		DrillAnywhereObject next = drillAnywhereObject;
		while (next.getNextDrillAnywhere() != null)
			next = next.getNextDrillAnywhere();
		next.setNextDrillAnywhere(o);
	}

	/**
	 * Group the drill anywhere objects that belong to the given report by fieldId.
	 */
	public Map<Integer, ArrayList<DrillAnywhereObject>> getDrillAnywhereObjectsForReport(Integer reportId) {

		Map<Integer, ArrayList<DrillAnywhereObject>> map = new HashMap<Integer, ArrayList<DrillAnywhereObject>>();
		ArrayList<DrillAnywhereObject> a = null;
		DrillAnywhereObject o = null;

		o = drillAnywhereObject;
		while (o != null) {

			// Fields with no appended child report count as belonging to this report. Each list
			// keeps chain order.
			Integer r = getAppendChildReportId(o.getFieldId());
			if (r == null)
				r = getReportHeader().getReportId();

			if (r.equals(reportId)) {
				a = map.get(o.getFieldId());
				if (a == null) {
					a = new ArrayList<DrillAnywhereObject>();
					map.put(o.getFieldId(), a);
				}
				a.add(o);
			}

			o = o.getNextDrillAnywhere();
		}

		return map;
	}

	public void resetDrillAnywhereObject() {
		drillAnywhereObject = null;
	}

	/**
	 * Takes a clone of the source head rather than sharing it.
	 */
	public void copyDrillAnywhereObject(ReportWrapperBean report) {

		if (report.drillAnywhereObject == null)
			drillAnywhereObject = null; // No history to copy
		else
			drillAnywhereObject = report.drillAnywhereObject.clone();
	}

	public void setDrillAnywherePosition(Integer position) {

		DrillAnywhereObject o = drillAnywhereObject;
		if (position == -1)
			resetDrillAnywhereObject();
		for (int i = 0; i < position; i++)
			o = o.getNextDrillAnywhere();
		o.setNextDrillAnywhere(null);
	}

	/**
	 * @param fieldId
	 * Removes every drill anywhere entry for the given field from the chain.
	 */
	public void resetDrillAnywhereObject(Integer fieldId) {
		if (drillAnywhereObject == null)
			return;

		DrillAnywhereObject d = drillAnywhereObject;

		while (d.getNextDrillAnywhere() != null) {
			if (d.getNextDrillAnywhere().getFieldId().equals(fieldId)) {
				d.setNextDrillAnywhere(d.getNextDrillAnywhere().getNextDrillAnywhere());
			} else {
				d = d.getNextDrillAnywhere();
			}
		}

		if (drillAnywhereObject.getFieldId().equals(fieldId)) {
			drillAnywhereObject = drillAnywhereObject.getNextDrillAnywhere();
		}
	}

	/**
	 * @param fieldTemplateId
	 * Cuts the drill anywhere chain after the first entry for the given field template.
	 */
	public void rewindDrillAnywhere(Integer fieldTemplateId) {
		if (drillAnywhereObject == null)
			return;
		DrillAnywhereObject newDrillAnywhere = null;
		DrillAnywhereObject candidate = drillAnywhereObject;
		while (candidate != null) {
			if (candidate.getFieldTemplateId().equals(fieldTemplateId)) {
				newDrillAnywhere = candidate;
				break;
			}
			candidate = candidate.getNextDrillAnywhere();
		}
		if (newDrillAnywhere != null) {
			newDrillAnywhere.setNextDrillAnywhere(null);
		}
	}

	/**
	 * @param newFieldTemplateId
	 * @param fieldId
	 * Rewind that handles both the filter template id and the field template id
	 * the drill was applied to.
	 */
	public void rewindDrillAnywhereToPrevious(Integer newFieldTemplateId, Integer fieldId) {
		DrillAnywhereObject newDrillAnywhere = null;
		// Requires at least one entry for fieldId in this report; the first one decides the
		// branch.
		Map<Integer, ArrayList<DrillAnywhereObject>> drillAnywhereObjectsForReport = getDrillAnywhereObjectsForReport(getReportId());
		DrillAnywhereObject candidate = drillAnywhereObjectsForReport.get(fieldId).get(0);
		// If that first entry already uses the target template, every entry for the field is
		// removed. Otherwise the chain is cut after the first entry that drilled into
		// newFieldTemplateId.
		if (!candidate.getFieldTemplateId().equals(newFieldTemplateId)) {
			while (candidate != null) {
				if (newFieldTemplateId.equals(candidate.getNewReportFieldTemplateId())) {
					newDrillAnywhere = candidate;
					break;
				}
				candidate = candidate.getNextDrillAnywhere();
			}
			if (newDrillAnywhere != null)
				newDrillAnywhere.setNextDrillAnywhere(null);
		} else
			resetDrillAnywhereObject(candidate.getFieldId());
	}

	public boolean hasVisibleSeriesChart(Integer chartIndex) {

		ChartType t = ChartUtil.getChartType(this, chartIndex);
		DataSetType dst = t == null ? null : t.getDataSetType();

		boolean hasAnimation = ReportChartProcess.hasAnimation(this, chartIndex);
				
		// True only without breaks or animation. Box and whisker is excluded from category charts,
		// and the image chart types are excluded from pie charts.
		if (!isContainsBreaks() && !hasAnimation && 
				(dst == DataSetType.CATEGORY && t != ChartType.BOXANDWHISKER || 
				dst == DataSetType.PIE && (t != ChartType.IMGPROPCHART && t != ChartType.IMGBAR) || 
				dst == DataSetType.MAP || 
				dst == DataSetType.METER ||
				dst == DataSetType.GISMAP || dst == DataSetType.GISGMAP)) {
			return true;
		}

		return false;
	}

	/** returns true if the first non-analytic trellis column field of the chart is a GEOMETRY datatype */
	public boolean isAutoGISChart(int rptIndex) {

		// Location order starts at 1. Analytic fields are skipped to reach the first real trellis
		// column field.
		ChartFieldBean xField = getChartFieldByLocationOrder(rptIndex, "TRELLISCOLUMN", 1);

		int index = 1;
		while (xField != null && xField.getChartAnalyticFieldUUID() != null)
			xField = getChartFieldByLocationOrder(rptIndex, "TRELLISCOLUMN", ++index);

		if (xField != null) {
			// The chart field is expected to have a matching entry in getFields().
			if (MIReportProcess.isGeometry(getFields().get(xField.getFieldId()).getConvertedDataType())) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Used to check if X field in TIME SERIES chart is DATE datatype.
	 */
	public boolean hasTimeSeriesChart(int rptIndex) {

		if (!"CHART".equals(getReportHeader().getReportTemplateCode()) && !"REPORTANDCHART".equals(getReportHeader().getReportTemplateCode()))
			return false;

		// not allowed for drill anywhere
		if (drillAnywhereObject != null) {
			return false;
		}

		// fields can be null
		if (getFields() == null)
			return false;

		boolean xIsDateType = false;
		ChartFieldBean xField = getChartField(rptIndex, "X");

		// ------------------------------------------------------------------------------
		// If drill down is active, check for date field by traveling the drill down list.
		// ------------------------------------------------------------------------------
		if (getDrillDownMap() != null && xField != null) {
			// While the current template is drilled, follow its child templates. Once a step is
			// taken, xField is cleared so the date check below uses the deepest template instead
			// of the chart field.
			ReportFieldTemplateBean t = getTemplateForField(xField.getFieldId());
			while (t != null && getDrillDownMap().containsKey(t.getFieldTemplateId())) {
				// A null or zero child id ends the walk at the current template.
				if (t.getChildFieldTemplateId() == null || Const.ZERO.equals(t.getChildFieldTemplateId()))
					break;
				t = getReportFieldTemplates().get(t.getChildFieldTemplateId());
				xField = null;
			}
			if (xField == null && t != null) {
				if (MIReportProcess.isDate(t.getConvertedDataType())) {
					xIsDateType = true;
				}
			}
		}
		// search all fields for a date field matching the X field
		if (xField != null) {
			for (ReportFieldBean f : getFields().values()) {
				if (f.getFieldId().equals(xField.getFieldId()) && MIReportProcess.isDate(f.getConvertedDataType())) {
					xIsDateType = true;
					break;
				}
			}
		}

		String chartType = getChartType(rptIndex);

		ReportFormatBean usingTimeseries = getReportFormat("CHART", null, "USINGTIMESERIES", null, rptIndex);

		// AUTOON only counts for LINE, STEPPED and AUTO. On any other type, including TIMESERIES,
		// it returns false before the later branches are reached.
		if (!"LINE".equals(chartType) && !"STEPPED".equals(chartType) && !"AUTO".equals(chartType) && usingTimeseries != null
				&& "AUTOON".equals(usingTimeseries.getFormatCode())) {
			return false;
		} else if (usingTimeseries != null && xIsDateType && ChartUtil.tsAllowed(chartType)) {
			// Reached with a date X field and a chart type that allows time series: ON or AUTOON
			// enables it, any other format code does not.
			return "ON".equals(usingTimeseries.getFormatCode()) || "AUTOON".equals(usingTimeseries.getFormatCode());
		} else if (chartType != null && chartType.equals("TIMESERIES")) {
			return true;
		} else {
			return false;
		}

	}

	/**
	 * Method to return the ReportField that is being used in the X dimension of a Time Series Chart
	 */
	public ReportFieldBean getDateFieldUsedByTimeSeriesChart(int rptIndex) {

		// Unlike hasTimeSeriesChart, this does not follow drill-down children or restrict AUTOON
		// to line types. It returns null unless the X field itself is a date field.
		ReportFieldBean timeSeriesDataDimensionField = null;
		boolean reportTemplate = "CHART".equals(getReportHeader().getReportTemplateCode()) || "REPORTANDCHART".equals(getReportHeader().getReportTemplateCode());
		boolean drillAnywhereActive = drillAnywhereObject != null;
		boolean fieldsActive = getFields() != null;
		String chartType = getChartType(rptIndex);
		ReportFormatBean usingTimeseries = getReportFormat("CHART", null, "USINGTIMESERIES", null, rptIndex);
		boolean onOrAuto = usingTimeseries != null
				&& ("ON".equals(usingTimeseries.getFormatCode()) || "AUTOON".equals(usingTimeseries.getFormatCode())) && ChartUtil.tsAllowed(chartType);
		boolean isTimeSeriesChart = chartType != null && chartType.equals("TIMESERIES");
		ChartFieldBean xField = getChartField(rptIndex, "X");

		if (reportTemplate && !drillAnywhereActive && fieldsActive) {
			if (onOrAuto || isTimeSeriesChart) {
				if (xField != null) {
					for (ReportFieldBean f : getFields().values()) {
						if (f.getFieldId().equals(xField.getFieldId()) && MIReportProcess.isDate(f.getConvertedDataType())) {
							timeSeriesDataDimensionField = f;
							break;
						}
					}
				}
			}
		}
		return timeSeriesDataDimensionField;
	}

}
