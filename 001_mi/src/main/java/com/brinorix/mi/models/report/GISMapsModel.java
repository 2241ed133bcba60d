package com.brinorix.mi.models.report;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.util.ChartObject;
import com.brinorix.report.ReportContext;

/**
 * The GIS map charts of a report as the mobile viewer shows them, one {@link GISMapModel} per map
 * chart (GISMAP, GISBUBBLEMAP or GISHEATMAP) in chart order, and which of them is displayed. The
 * model is rebuilt on each request from the one kept in the session, whose zoom and displayed map
 * are kept when it was built for the same report.
 */
public class GISMapsModel implements Serializable {

	private static final long serialVersionUID = 1L;

	private final Integer reportId;
	private final List<GISMapModel> maps = new ArrayList<GISMapModel>();
	private Integer displayedMapIndex;

	/**
	 * @param sd the viewer's session
	 * @param reportContext the report being viewed
	 * @param existing the model kept from an earlier request, or null
	 */
	public GISMapsModel(SessionBean sd, ReportContext reportContext, GISMapsModel existing) {
		ReportWrapperBean report = reportContext.getReport();
		this.reportId = report.getReportId();
		boolean sameReport = existing != null && reportId != null && reportId.equals(existing.reportId);

		for (ChartObject chart : report.getReportDefinition().getChartObjectsSorted()) {
			if (chart.getChart() == null || !isGISMapType(chart.getChart().getChartType())) {
				continue;
			}
			int index = maps.size();
			GISMapModel previous = sameReport ? existing.getMapModel(index) : null;
			if (previous != null && !chart.getChart().getChartId().equals(previous.getChartId())) {
				previous = null;
			}
			maps.add(new GISMapModel(report, sd, index, chart.getChart().getChartId(), previous));
		}

		if (sameReport && existing.displayedMapIndex != null && existing.displayedMapIndex.intValue() < maps.size()) {
			displayedMapIndex = existing.displayedMapIndex;
		} else if (!maps.isEmpty()) {
			displayedMapIndex = Integer.valueOf(0);
		}
	}

	private static boolean isGISMapType(String chartType) {
		return "GISMAP".equals(chartType) || "GISBUBBLEMAP".equals(chartType) || "GISHEATMAP".equals(chartType);
	}

	public Integer getReportId() {
		return reportId;
	}

	/**
	 * @return the index of the map shown, or null when the report has no GIS map
	 */
	public Integer getDisplayedMapIndex() {
		return displayedMapIndex;
	}

	/**
	 * @param displayedMapIndex the map to show; an index with no map is ignored
	 */
	public void setDisplayedMapIndex(Integer displayedMapIndex) {
		if (displayedMapIndex != null && displayedMapIndex.intValue() >= 0 && displayedMapIndex.intValue() < maps.size()) {
			this.displayedMapIndex = displayedMapIndex;
		}
	}

	public int getMapCount() {
		return maps.size();
	}

	/**
	 * @param index the map index, from 0
	 * @return the map, or null for an index with no map
	 */
	public GISMapModel getMapModel(Integer index) {
		if (index == null) {
			return null;
		}
		return getMapModel(index.intValue());
	}

	/**
	 * @param index the map index, from 0
	 * @return the map, or null for an index with no map
	 */
	public GISMapModel getMapModel(int index) {
		if (index < 0 || index >= maps.size()) {
			return null;
		}
		return maps.get(index);
	}

	/**
	 * @return every map, in chart order
	 */
	public List<GISMapModel> getMaps() {
		return maps;
	}
}
