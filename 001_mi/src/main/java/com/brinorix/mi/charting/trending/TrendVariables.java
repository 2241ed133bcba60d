package com.brinorix.mi.charting.trending;

import java.io.Serializable;

/**
 * The settings of one chart trend: the smoothing constants, window and polynomial order used
 * when the variables are not automatic, how far to forecast, how missing periods are treated,
 * the width of the interval bands and the display options.
 */
public class TrendVariables implements Serializable {
	private static final long serialVersionUID = 1L;

	private boolean autoVariables = true;
	private Double alpha;
	private Double beta;
	private Double gamma;
	private Integer numPeriods;
	private Integer order;
	private Integer periodsForward;
	private String missingValueStrategy;
	private double intervalRange = 0.95;
	private boolean combineSeries;
	private boolean continueReal;
	private boolean flippedOrientation;
	private boolean showConfidenceIntervals;
	private boolean showPredictionIntervals;

	public boolean isAutoVariables() {
		return autoVariables;
	}

	public void setAutoVariables(boolean autoVariables) {
		this.autoVariables = autoVariables;
	}

	public Double getAlpha() {
		return alpha;
	}

	public void setAlpha(Double alpha) {
		this.alpha = alpha;
	}

	public Double getBeta() {
		return beta;
	}

	public void setBeta(Double beta) {
		this.beta = beta;
	}

	public Double getGamma() {
		return gamma;
	}

	public void setGamma(Double gamma) {
		this.gamma = gamma;
	}

	/**
	 * The moving-average window.
	 */
	public Integer getNumPeriods() {
		return numPeriods;
	}

	public void setNumPeriods(Integer numPeriods) {
		this.numPeriods = numPeriods;
	}

	/**
	 * The polynomial order.
	 */
	public Integer getOrder() {
		return order;
	}

	public void setOrder(Integer order) {
		this.order = order;
	}

	/**
	 * The number of periods to forecast; null for the default.
	 */
	public Integer getPeriodsForward() {
		return periodsForward;
	}

	public void setPeriodsForward(Integer periodsForward) {
		this.periodsForward = periodsForward;
	}

	/**
	 * TREATASZERO, or anything else to interpolate missing periods.
	 */
	public String getMissingValueStrategy() {
		return missingValueStrategy;
	}

	public void setMissingValueStrategy(String missingValueStrategy) {
		this.missingValueStrategy = missingValueStrategy;
	}

	/**
	 * The probability the interval bands cover, such as 0.95.
	 */
	public double getIntervalRange() {
		return intervalRange;
	}

	public void setIntervalRange(double intervalRange) {
		this.intervalRange = intervalRange;
	}

	public boolean isCombineSeries() {
		return combineSeries;
	}

	public void setCombineSeries(boolean combineSeries) {
		this.combineSeries = combineSeries;
	}

	public boolean isContinueReal() {
		return continueReal;
	}

	public void setContinueReal(boolean continueReal) {
		this.continueReal = continueReal;
	}

	public boolean isFlippedOrientation() {
		return flippedOrientation;
	}

	public void setFlippedOrientation(boolean flippedOrientation) {
		this.flippedOrientation = flippedOrientation;
	}

	public boolean isShowConfidenceIntervals() {
		return showConfidenceIntervals;
	}

	public void setShowConfidenceIntervals(boolean showConfidenceIntervals) {
		this.showConfidenceIntervals = showConfidenceIntervals;
	}

	public boolean isShowPredictionIntervals() {
		return showPredictionIntervals;
	}

	public void setShowPredictionIntervals(boolean showPredictionIntervals) {
		this.showPredictionIntervals = showPredictionIntervals;
	}
}
