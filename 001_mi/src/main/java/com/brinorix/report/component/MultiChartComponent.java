/*
 * Walks the report's widget canvas in order and wraps each item in a component. Chart widgets
 * become ChartWidgetComponents whose chart is created for this section; other items become plain
 * MultiChartWidgetComponents. Without a canvas, the component has no widgets.
 */
package com.brinorix.report.component;

import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.widgetcanvas.ReportChartWidget;
import com.brinorix.mi.widgetcanvas.WidgetCanvas;
import com.brinorix.mi.widgetcanvas.WidgetItem;
import com.brinorix.report.ReportContext;
import com.brinorix.report.render.options.RenderOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * The canvas of a multi-chart report for one section: every item of the report's widget canvas,
 * its charts drawn with the section's data.
 */
public class MultiChartComponent extends SectionChartComponent {

	private static final long serialVersionUID = 1L;

	private List<MultiChartWidgetComponent> widgets = new ArrayList<MultiChartWidgetComponent>();

	protected MultiChartComponent(int sectionIndex) {
		super(sectionIndex);
	}

	public static MultiChartComponent create(ReportContext context, RenderOptions renderOptions, int sectionIndex) {
		MultiChartComponent component = new MultiChartComponent(sectionIndex);
		ReportWrapperBean report = context.getReport();
		WidgetCanvas canvas = report.getWidgetCanvas();
		if (canvas == null) {
			return component;
		}
		// Counts every canvas item, charts or not, and is passed as the widget index to
		// ReportChartComponent.create; for example, a chart after two text items gets 2.
		int index = 0;
		for (WidgetItem widget : canvas.getWidgets()) {
			if (widget instanceof ReportChartWidget) {
				Integer chartId = ((ReportChartWidget) widget).getChartId();
				ReportChartComponent chart = null;
				// A chart widget whose chart id is not in the report still gets an entry with a
				// null chart, so the widget list matches the canvas one to one.
				if (report.getChart(chartId) != null) {
					chart = ReportChartComponent.create(context, renderOptions, sectionIndex, chartId, true, 0, 0, widget, index);
				}
				component.widgets.add(new ChartWidgetComponent(widget, chart));
			} else {
				component.widgets.add(new MultiChartWidgetComponent(widget));
			}
			index++;
		}
		return component;
	}

	public List<MultiChartWidgetComponent> getWidgets() {
		return widgets;
	}
}
