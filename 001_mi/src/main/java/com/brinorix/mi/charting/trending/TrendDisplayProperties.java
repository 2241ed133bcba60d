package com.brinorix.mi.charting.trending;

import java.io.Serializable;

/**
 * What is shown about a fitted trend or forecast of one series: its equation and the measures
 * of the fit. The comparison value is the correlation of the data for a trend, and the last
 * forecast less the last real value for a forecast.
 */
public class TrendDisplayProperties implements Serializable {
	private static final long serialVersionUID = 1L;

	private String variableName;
	private String combinedSeriesName;
	private String seriesName;
	private String equation;
	private int itemCount;
	private double mse;
	private double aic;
	private double sae;
	private double comparisonValue;
	private double mape;
	private ChartTrendType trendType;

	public TrendDisplayProperties(String variableName, String combinedSeriesName, String seriesName, String equation,
			int itemCount, double mse, double aic, double sae, double comparisonValue, double mape, ChartTrendType trendType) {
		this.variableName = variableName;
		this.combinedSeriesName = combinedSeriesName;
		this.seriesName = seriesName;
		this.equation = equation;
		this.itemCount = itemCount;
		this.mse = mse;
		this.aic = aic;
		this.sae = sae;
		this.comparisonValue = comparisonValue;
		this.mape = mape;
		this.trendType = trendType;
	}

	public String getVariableName() {
		return variableName;
	}

	public String getCombinedSeriesName() {
		return combinedSeriesName;
	}

	/**
	 * Null when the chart has a single series.
	 */
	public String getSeriesName() {
		return seriesName;
	}

	public String getEquation() {
		return equation;
	}

	public int getItemCount() {
		return itemCount;
	}

	public double getMSE() {
		return mse;
	}

	public double getAIC() {
		return aic;
	}

	public double getSAE() {
		return sae;
	}

	/**
	 * The correlation for a trend; the last forecast less the last real value for a forecast.
	 */
	public double getComparisonValue() {
		return comparisonValue;
	}

	public double getMAPE() {
		return mape;
	}

	public ChartTrendType getTrendType() {
		return trendType;
	}
}
