// Stand-in for the OpenForecast library (net.sourceforge.openforecast), which no package registry serves.
// It holds only the members the application calls, written from those callers.
package net.sourceforge.openforecast.models;

import net.sourceforge.openforecast.DataSet;

/**
 * Triple (additive Holt-Winters) exponential smoothing of a level, a trend and a seasonal term,
 * with the data set's periods per year as the season length. It starts from the first two
 * seasons, so it needs at least two whole seasons; with less data, or without a season length
 * of at least 2, every value it gives is NaN.
 */
public class TripleExponentialSmoothingModel extends AbstractTimeBasedModel {
	private double alpha;
	private double beta;
	private double gamma;
	private int seasonLength;
	private boolean fitted;
	private double level;
	private double trend;
	private double[] seasonal;

	public TripleExponentialSmoothingModel(double alpha, double beta, double gamma) {
		this(alpha, beta, gamma, null);
	}

	public TripleExponentialSmoothingModel(double alpha, double beta, double gamma, String timeVariable) {
		super(timeVariable);
		if (alpha < 0 || alpha > 1 || beta < 0 || beta > 1 || gamma < 0 || gamma > 1)
			throw new IllegalArgumentException("alpha, beta and gamma must be between 0 and 1");
		this.alpha = alpha;
		this.beta = beta;
		this.gamma = gamma;
	}

	/**
	 * The model whose constants give the smallest sum of absolute errors on the data set, found
	 * on a grid of step 0.1 and then of step 0.01 around the best; it is returned initialised.
	 */
	public static TripleExponentialSmoothingModel getBestFitModel(DataSet dataSet) {
		TripleExponentialSmoothingModel best = null;
		double bestA = 0.5, bestB = 0.5, bestG = 0.5;
		for (int pass = 0; pass < 2; pass++) {
			double step = pass == 0 ? 0.1 : 0.01;
			double aFrom = pass == 0 ? 0.05 : Math.max(0.01, bestA - 0.05), aTo = pass == 0 ? 0.95 : Math.min(0.99, bestA + 0.05);
			double bFrom = pass == 0 ? 0.05 : Math.max(0.01, bestB - 0.05), bTo = pass == 0 ? 0.95 : Math.min(0.99, bestB + 0.05);
			double gFrom = pass == 0 ? 0.05 : Math.max(0.01, bestG - 0.05), gTo = pass == 0 ? 0.95 : Math.min(0.99, bestG + 0.05);
			for (double a = aFrom; a <= aTo + 1e-9; a += step) {
				for (double b = bFrom; b <= bTo + 1e-9; b += step) {
					for (double g = gFrom; g <= gTo + 1e-9; g += step) {
						TripleExponentialSmoothingModel model = new TripleExponentialSmoothingModel(a, b, g);
						model.init(dataSet);
						if (best == null || (model.fitted && (!best.fitted || model.getSAE() < best.getSAE()))) {
							best = model;
							bestA = a;
							bestB = b;
							bestG = g;
						}
					}
				}
			}
			if (!best.fitted)
				break;
		}
		return best;
	}

	public void init(DataSet dataSet) {
		seasonLength = dataSet.getPeriodsPerYear();
		super.init(dataSet);
	}

	protected int getRequiredObservations() {
		return 1;
	}

	protected int getWarmUpPeriods() {
		return seasonLength;
	}

	protected void fitSeries(double[] observed, double[] fittedValues) {
		int m = seasonLength;
		int n = observed.length;
		fitted = m >= 2 && n >= 2 * m;
		if (!fitted) {
			for (int i = 0; i < n; i++)
				fittedValues[i] = Double.NaN;
			return;
		}
		double mean1 = 0, mean2 = 0;
		for (int i = 0; i < m; i++) {
			mean1 += observed[i];
			mean2 += observed[m + i];
		}
		mean1 /= m;
		mean2 /= m;
		trend = (mean2 - mean1) / m;
		seasonal = new double[n];
		for (int i = 0; i < m; i++) {
			double base = mean1 + trend * (i - (m - 1) / 2.0);
			seasonal[i] = observed[i] - base;
			fittedValues[i] = base + seasonal[i];
		}
		level = mean1 + trend * (m - 1) / 2.0;
		for (int i = m; i < n; i++) {
			double previousSeason = seasonal[i - m];
			fittedValues[i] = level + trend + previousSeason;
			double newLevel = alpha * (observed[i] - previousSeason) + (1 - alpha) * (level + trend);
			trend = beta * (newLevel - level) + (1 - beta) * trend;
			seasonal[i] = gamma * (observed[i] - newLevel) + (1 - gamma) * previousSeason;
			level = newLevel;
		}
	}

	protected double forecastAhead(int steps) {
		if (!fitted)
			return Double.NaN;
		int n = seasonal.length;
		return level + steps * trend + seasonal[n - seasonLength + ((steps - 1) % seasonLength)];
	}

	protected int getNumberOfPredictors() {
		return 3;
	}

	public double getAlpha() {
		return alpha;
	}

	public double getBeta() {
		return beta;
	}

	public double getGamma() {
		return gamma;
	}
}
