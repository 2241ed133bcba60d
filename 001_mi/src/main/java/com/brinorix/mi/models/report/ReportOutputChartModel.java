/*
 * Declares read-only accessors for one chart's output settings in a report section: chart id and
 * section index, interactive options such as date slider, series selection, animation, brushing
 * and zoom, map and GIS layers as JSON, and availability.
 */
package com.brinorix.mi.models.report;

import org.json.JSONArray;
import org.json.JSONObject;

public interface ReportOutputChartModel {
	public Integer getChartId();

	public int getSectionIndex();

	public JSONObject getDateSlider();

	public JSONObject getSeriesSelection();

	public boolean isTimeUnitSelection();

	public JSONObject getGmap();

	public boolean isChartAnimation();

	public JSONObject getTimeAnimation();

	public boolean isChartBrushing();

	public boolean isHasPieOther();

	public boolean isHasGISNav();

	public int getZoomLevel();

	public String getZoomMode();

	public JSONArray getGISLayers();

	public boolean isAvailable();
}
