package com.brinorix.mi.models.report;

/**
 * Pivot values found in the report's data that have no series format yet, in the order given.
 */
public class ChartPivotSeriesModelImpl implements ChartPivotSeriesModel {

	private final String[] series;

	/**
	 * @param series the pivot values
	 */
	public ChartPivotSeriesModelImpl(String[] series) {
		this.series = series;
	}

	@Override
	public String[] getSeries() {
		return series;
	}
}
