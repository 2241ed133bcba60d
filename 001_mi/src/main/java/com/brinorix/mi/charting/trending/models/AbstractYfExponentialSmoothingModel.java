package com.brinorix.mi.charting.trending.models;

import java.util.Arrays;
import java.util.Random;

import net.sourceforge.openforecast.models.AbstractTimeBasedModel;

/**
 * Base of the chart's exponential smoothing models. A model keeps its state (level, trend,
 * seasonal terms) in an array: the series is fitted by forecasting each period one step ahead
 * and then updating the state with the observed value. The same steps simulate future paths,
 * which give the prediction intervals.
 */
public abstract class AbstractYfExponentialSmoothingModel extends AbstractTimeBasedModel {
	/** Fixed so that the same data always gives the same bands. */
	private static final long SIMULATION_SEED = 20110101L;

	private double[] finalState;
	private int observedCount;
	private double[] residuals;

	protected AbstractYfExponentialSmoothingModel(String timeVariable) {
		super(timeVariable);
	}

	/**
	 * Starts the state off from the leading periods, filling their fitted values, and returns the
	 * state after the last of them (getWarmUpPeriods() periods).
	 */
	protected abstract double[] initialState(double[] observed, double[] fitted);

	/**
	 * The forecast, steps periods after the state's period, which is period index - 1.
	 */
	protected abstract double forecastFrom(double[] state, int index, int steps);

	/**
	 * Moves the state on by the observed value of period index.
	 */
	protected abstract void update(double[] state, int index, double value);

	protected void fitSeries(double[] observed, double[] fitted) {
		double[] state = initialState(observed, fitted);
		int warmUp = Math.min(getWarmUpPeriods(), observed.length);
		for (int i = warmUp; i < observed.length; i++) {
			fitted[i] = forecastFrom(state, i, 1);
			update(state, i, observed[i]);
		}
		finalState = state;
		observedCount = observed.length;
		residuals = new double[observed.length - warmUp];
		for (int i = warmUp; i < observed.length; i++)
			residuals[i - warmUp] = observed[i] - fitted[i];
	}

	protected double forecastAhead(int steps) {
		return forecastFrom(finalState, observedCount, steps);
	}

	/**
	 * Bands for the next periods, found by simulating the given number of future paths: each step
	 * adds an error drawn from the model's own one-step errors and moves the state on. The band of
	 * a period holds the central intervalRange share of the simulated values, so 0.95 gives the
	 * 2.5% and 97.5% points. Each row is { lower, upper }.
	 */
	public double[][] getPredictionIntervals(int periods, int simulations, double intervalRange) {
		checkInitialized();
		double[][] intervals = new double[periods][2];
		if (periods <= 0)
			return intervals;
		if (residuals.length == 0 || simulations <= 0) {
			for (int h = 0; h < periods; h++) {
				double value = forecastAhead(h + 1);
				intervals[h][0] = value;
				intervals[h][1] = value;
			}
			return intervals;
		}
		double[][] simulated = new double[periods][simulations];
		Random random = new Random(SIMULATION_SEED);
		for (int s = 0; s < simulations; s++) {
			double[] state = finalState.clone();
			for (int h = 0; h < periods; h++) {
				int index = observedCount + h;
				double value = forecastFrom(state, index, 1) + residuals[random.nextInt(residuals.length)];
				simulated[h][s] = value;
				update(state, index, value);
			}
		}
		double tail = (1.0 - intervalRange) / 2.0;
		for (int h = 0; h < periods; h++) {
			double[] values = simulated[h];
			Arrays.sort(values);
			intervals[h][0] = values[quantileIndex(tail, simulations)];
			intervals[h][1] = values[quantileIndex(1.0 - tail, simulations)];
		}
		return intervals;
	}

	private static int quantileIndex(double p, int count) {
		int index = (int) Math.round(p * (count - 1));
		return Math.max(0, Math.min(count - 1, index));
	}

	/**
	 * Values for a smoothing constant grid: step 0.1 from 0.05, or step 0.01 within 0.05 of the
	 * centre on the fine pass.
	 */
	protected static double[] grid(boolean fine, double centre) {
		double from = fine ? Math.max(0.01, centre - 0.05) : 0.05;
		double to = fine ? Math.min(0.99, centre + 0.05) : 0.95;
		double step = fine ? 0.01 : 0.1;
		int count = (int) Math.floor((to - from) / step + 1e-9) + 1;
		double[] values = new double[count];
		for (int i = 0; i < count; i++)
			values[i] = Math.round((from + i * step) * 100.0) / 100.0;
		return values;
	}
}
