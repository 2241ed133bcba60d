package com.brinorix.mi.models.report;

/**
 * The values of a pivot report's column field that can still be given a series format on a chart.
 */
public interface ChartPivotSeriesModel {

	public String[] getSeries();
}
