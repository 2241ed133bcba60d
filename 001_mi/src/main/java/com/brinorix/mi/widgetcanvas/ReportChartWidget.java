/*
 * Declares a CHART widget with one integer format property, chartId, kept in WidgetItem's format
 * property store.
 */
package com.brinorix.mi.widgetcanvas;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A widget showing one of the report's charts.
 */
public class ReportChartWidget extends WidgetItem {

	private static final Set<String> FORMAT_PROPERTY_NAMES;
	static {
		Set<String> names = new LinkedHashSet<String>();
		names.add("chartId");
		FORMAT_PROPERTY_NAMES = Collections.unmodifiableSet(names);
	}

	public WidgetType getType() {
		return WidgetType.CHART;
	}

	public Set<String> getFormatPropertyNames() {
		return FORMAT_PROPERTY_NAMES;
	}

	/**
	 * copyCanvas copies this id unchanged; the copy context's widgetCopied call is where the copy
	 * gets a new chart id.
	 */
	public Integer getChartId() {
		return getIntegerFormatProperty("chartId");
	}

	public void setChartId(Integer chartId) {
		setIntegerFormatProperty("chartId", chartId);
	}
}
