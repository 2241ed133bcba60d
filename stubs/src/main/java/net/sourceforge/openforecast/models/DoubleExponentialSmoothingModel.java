// Stand-in for the OpenForecast library (net.sourceforge.openforecast), which no package registry serves.
// It holds only the members the application calls, written from those callers.
package net.sourceforge.openforecast.models;

import net.sourceforge.openforecast.DataSet;

/**
 * Double (Holt) exponential smoothing of a level and a trend:
 * level = alpha * value + (1 - alpha) * (level + trend), trend = gamma * (level change) +
 * (1 - gamma) * trend. A period h steps after the series gets level + h * trend.
 */
public class DoubleExponentialSmoothingModel extends AbstractTimeBasedModel {
	private double alpha;
	private double gamma;
	private double level;
	private double trend;

	public DoubleExponentialSmoothingModel(double alpha, double gamma) {
		this(alpha, gamma, null);
	}

	public DoubleExponentialSmoothingModel(double alpha, double gamma, String timeVariable) {
		super(timeVariable);
		if (alpha < 0 || alpha > 1 || gamma < 0 || gamma > 1)
			throw new IllegalArgumentException("alpha and gamma must be between 0 and 1");
		this.alpha = alpha;
		this.gamma = gamma;
	}

	/**
	 * The model whose constants give the smallest sum of absolute errors on the data set, found
	 * on a grid of step 0.1 and then of step 0.01 around the best; it is returned initialised.
	 */
	public static DoubleExponentialSmoothingModel getBestFitModel(DataSet dataSet) {
		DoubleExponentialSmoothingModel best = null;
		double bestAlpha = 0.5, bestGamma = 0.5;
		for (int pass = 0; pass < 2; pass++) {
			double step = pass == 0 ? 0.1 : 0.01;
			double aFrom = pass == 0 ? 0.05 : Math.max(0.01, bestAlpha - 0.05);
			double aTo = pass == 0 ? 0.95 : Math.min(0.99, bestAlpha + 0.05);
			double gFrom = pass == 0 ? 0.05 : Math.max(0.01, bestGamma - 0.05);
			double gTo = pass == 0 ? 0.95 : Math.min(0.99, bestGamma + 0.05);
			for (double a = aFrom; a <= aTo + 1e-9; a += step) {
				for (double g = gFrom; g <= gTo + 1e-9; g += step) {
					DoubleExponentialSmoothingModel model = new DoubleExponentialSmoothingModel(a, g);
					model.init(dataSet);
					if (best == null || model.getSAE() < best.getSAE()) {
						best = model;
						bestAlpha = a;
						bestGamma = g;
					}
				}
			}
		}
		return best;
	}

	protected int getRequiredObservations() {
		return 2;
	}

	protected int getWarmUpPeriods() {
		return 2;
	}

	protected void fitSeries(double[] observed, double[] fitted) {
		level = observed[0];
		trend = observed[1] - observed[0];
		fitted[0] = observed[0];
		for (int i = 1; i < observed.length; i++) {
			fitted[i] = level + trend;
			double newLevel = alpha * observed[i] + (1 - alpha) * (level + trend);
			trend = gamma * (newLevel - level) + (1 - gamma) * trend;
			level = newLevel;
		}
	}

	protected double forecastAhead(int steps) {
		return level + steps * trend;
	}

	protected int getNumberOfPredictors() {
		return 2;
	}

	public double getAlpha() {
		return alpha;
	}

	public double getGamma() {
		return gamma;
	}
}
