package com.brinorix.report.component;

import com.brinorix.mi.widgetcanvas.WidgetItem;

import java.io.Serializable;

/**
 * One item on the canvas of a multi-chart report (text, image, shape, icon or chart).
 */
public class MultiChartWidgetComponent implements Serializable {

	private static final long serialVersionUID = 1L;

	private WidgetItem widget = null;

	public MultiChartWidgetComponent(WidgetItem widget) {
		this.widget = widget;
	}

	public WidgetItem getWidget() {
		return widget;
	}
}
