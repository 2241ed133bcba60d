package com.brinorix.mi.models.report;

import java.util.List;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.brinorix.mi.charting.DateSliderInfo;
import com.brinorix.mi.data.ChartFieldBean;
import com.brinorix.mi.data.ReportFieldTemplateBean;
import com.brinorix.mi.data.ReportFormatBean;
import com.brinorix.mi.data.ReportSeriesSelection;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.report.ReportContext;
import com.brinorix.report.component.DateSliderComponent;
import com.brinorix.report.component.GoogleMapChartComponent;
import com.brinorix.report.component.ReportChartComponent;
import com.brinorix.report.render.options.RenderOptions;

/**
 * One rendered chart of a report output and the interactive options the viewer offers with it,
 * read from the chart component and the chart's formats.
 */
public class ReportOutputChartModelImpl implements ReportOutputChartModel {

	private static final Logger log = Logger.getLogger(ReportOutputChartModelImpl.class);

	private final ReportContext context;
	private final RenderOptions renderOptions;
	private final ReportChartComponent component;
	private final ReportWrapperBean report;
	private final Integer chartId;

	/**
	 * @param context the report shown
	 * @param renderOptions the options the chart was rendered with
	 * @param component the rendered chart
	 */
	public ReportOutputChartModelImpl(ReportContext context, RenderOptions renderOptions, ReportChartComponent component) {
		this.context = context;
		this.renderOptions = renderOptions;
		this.component = component;
		this.report = context.getReport();
		this.chartId = component.getChartId();
	}

	private String format(String code) {
		ReportFormatBean bean = report.getReportFormat("CHART", null, code, null, chartId);
		return bean == null ? null : bean.getFormatCode();
	}

	private boolean isGISChart() {
		String type = component.getChartType();
		return "GISMAP".equals(type) || "GISBUBBLEMAP".equals(type) || "GISHEATMAP".equals(type) || report.isChartAutoGIS(chartId);
	}

	@Override
	public Integer getChartId() {
		return chartId;
	}

	@Override
	public int getSectionIndex() {
		return component.getSectionIndex();
	}

	public String getChartType() {
		return component.getChartType();
	}

	/**
	 * @return when the chart shows a date slider (SHOWDATESLIDER YES): its position, the dates it
	 *         runs over (milliseconds) and the chosen start and end indexes; otherwise null
	 */
	@Override
	public JSONObject getDateSlider() {
		if (!"YES".equals(format("SHOWDATESLIDER"))) {
			return null;
		}
		DateSliderComponent slider = DateSliderComponent.create(context, renderOptions, chartId, component.getContainerWidth());
		if (slider == null) {
			return null;
		}
		DateSliderInfo dsi = slider.getDsi();
		JSONObject json = new JSONObject();
		json.put("chartId", chartId);
		json.put("position", format("DATESLIDERPOSITION"));
		json.put("dates", new JSONArray(dsi.getDateValues()));
		if (dsi.isStartIndexSet()) {
			json.put("startIndex", dsi.getStartIndex());
		}
		if (dsi.isEndIndexSet()) {
			json.put("endIndex", dsi.getEndIndex());
		}
		return json;
	}

	/**
	 * @return when the chart offers series selection: whether several series can be chosen and the
	 *         options; otherwise null
	 */
	@Override
	public JSONObject getSeriesSelection() {
		if (chartId == null || ReportSeriesSelection.getSeriesSelectionInfo(report, chartId.intValue()) == null) {
			return null;
		}
		try {
			JSONObject json = ReportSeriesSelection.getSeriesSelectionTabbedInfoJSON(report, chartId.intValue(), context.getLanguageInfo());
			json.put("options", ReportSeriesSelection.getSeriesSelectionOptionsJSON(report, chartId.intValue(), context.getLanguageInfo()));
			return json;
		} catch (JSONException e) {
			log.error("Could not build the series selection of chart " + chartId, e);
			return null;
		}
	}

	@Override
	public boolean isTimeUnitSelection() {
		return new ReportAggregationSelectionViewModel(report, chartId, null).getReportHasAggregationSelection();
	}

	/**
	 * @return the map data of an interactive map chart, otherwise null
	 */
	@Override
	public JSONObject getGmap() {
		if (component instanceof GoogleMapChartComponent) {
			return ((GoogleMapChartComponent) component).toJSONObject();
		}
		return null;
	}

	/**
	 * @return true when the chart was also drawn as an animated image
	 */
	@Override
	public boolean isChartAnimation() {
		return component.getSvgChartImgKey() != null;
	}

	/**
	 * @return when the chart has a time animation field: the field and the animation speed;
	 *         otherwise null
	 */
	@Override
	public JSONObject getTimeAnimation() {
		List<ChartFieldBean> fields = report.getChartFields(chartId, "TIMEANIMATION");
		if (fields == null || fields.isEmpty()) {
			return null;
		}
		ChartFieldBean field = fields.get(0);
		JSONObject json = new JSONObject();
		json.put("chartId", chartId);
		json.put("fieldId", field.getFieldId());
		ReportFieldTemplateBean template = report.getTemplateForField(field.getFieldId());
		if (template != null) {
			json.put("fieldName", template.getShortDescription());
		}
		json.put("on", "YES".equals(format("ANIMATIONON")));
		json.put("speed", format("ANIMATIONSPEED"));
		return json;
	}

	/**
	 * @return true while a brushing selection is made on the report's chart
	 */
	@Override
	public boolean isChartBrushing() {
		return !report.getBrushableDomainSelection().isEmpty() || !report.getBrushableRangeSelection().isEmpty();
	}

	/**
	 * @return true for a pie chart whose small segments are gathered into one "other" segment
	 */
	@Override
	public boolean isHasPieOther() {
		ReportFormatBean bean = report.getReportFormat("CHART", null, "PIEOTHER", null, chartId);
		if (bean == null) {
			return false;
		}
		if (bean.getFormatValue() != null) {
			return bean.getFormatValue().intValue() > 0;
		}
		try {
			return bean.getFormatCode() != null && Double.parseDouble(bean.getFormatCode().trim()) > 0;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * @return true for a GIS map chart with hover or bottom navigation switched on
	 */
	@Override
	public boolean isHasGISNav() {
		return isGISChart() && getZoomMode() != null;
	}

	/**
	 * @return the map zoom level, 1 for the whole map
	 */
	@Override
	public int getZoomLevel() {
		Integer zoom = report.getZoomLevel().get(Integer.valueOf(0));
		return zoom == null ? 1 : zoom.intValue();
	}

	/**
	 * @return HOVER or BOTTOM for the GIS navigation shown, or null for none
	 */
	@Override
	public String getZoomMode() {
		if (!isGISChart()) {
			return null;
		}
		if ("ON".equals(format("GISHOVERNAVIGATION"))) {
			return "HOVER";
		}
		String bottom = format("GISBOTTOMNAVIGATION");
		if (bottom == null || "ON".equals(bottom)) {
			return "BOTTOM";
		}
		return null;
	}

	@Override
	public JSONArray getGISLayers() {
		return GISMapModel.layersJson(report, chartId, context.getLanguageInfo());
	}

	/**
	 * @return true when the chart was drawn
	 */
	@Override
	public boolean isAvailable() {
		return component.getChart() != null || component.getSvgChartImgKey() != null || component instanceof GoogleMapChartComponent;
	}

	public int getWidth() {
		return component.getContainerWidth();
	}

	public int getHeight() {
		return component.getContainerHeight();
	}

	/**
	 * @return the key of the drawn image, or null
	 */
	public String getImageKey() {
		return component.getChart() == null ? null : component.getChart().getImageKey();
	}

	public double getChartScale() {
		return component.getChart() == null ? 1.0 : component.getChart().getScale();
	}
}
