// Stand-in for the OpenForecast library (net.sourceforge.openforecast), which no package registry serves.
// It holds only the members the application calls, written from those callers.
package net.sourceforge.openforecast.models;

import net.sourceforge.openforecast.DataSet;

/**
 * Single exponential smoothing: level = alpha * value + (1 - alpha) * previous level; the value
 * of a period is the level before it, and every later period gets the last level.
 */
public class SimpleExponentialSmoothingModel extends AbstractTimeBasedModel {
	private double alpha;
	private double level;

	public SimpleExponentialSmoothingModel(double alpha) {
		this(alpha, null);
	}

	public SimpleExponentialSmoothingModel(double alpha, String timeVariable) {
		super(timeVariable);
		if (alpha < 0 || alpha > 1)
			throw new IllegalArgumentException("alpha must be between 0 and 1");
		this.alpha = alpha;
	}

	/**
	 * The model whose alpha gives the smallest sum of absolute errors on the data set, found on a
	 * grid of step 0.1 and then of step 0.01 around the best; it is returned initialised.
	 */
	public static SimpleExponentialSmoothingModel getBestFitModel(DataSet dataSet) {
		SimpleExponentialSmoothingModel best = null;
		double bestAlpha = 0.5;
		for (int pass = 0; pass < 2; pass++) {
			double centre = bestAlpha;
			double step = pass == 0 ? 0.1 : 0.01;
			double from = pass == 0 ? 0.05 : Math.max(0.01, centre - 0.05);
			double to = pass == 0 ? 0.95 : Math.min(0.99, centre + 0.05);
			for (double a = from; a <= to + 1e-9; a += step) {
				SimpleExponentialSmoothingModel model = new SimpleExponentialSmoothingModel(a);
				model.init(dataSet);
				if (best == null || model.getSAE() < best.getSAE()) {
					best = model;
					bestAlpha = a;
				}
			}
		}
		return best;
	}

	protected int getRequiredObservations() {
		return 1;
	}

	protected int getWarmUpPeriods() {
		return 1;
	}

	protected void fitSeries(double[] observed, double[] fitted) {
		level = observed[0];
		fitted[0] = observed[0];
		for (int i = 1; i < observed.length; i++) {
			fitted[i] = level;
			level = alpha * observed[i] + (1 - alpha) * level;
		}
	}

	protected double forecastAhead(int steps) {
		return level;
	}

	protected int getNumberOfPredictors() {
		return 1;
	}

	public double getAlpha() {
		return alpha;
	}
}
