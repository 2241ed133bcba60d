package com.brinorix.mi.charting.trending.models;

import net.sourceforge.openforecast.DataSet;

/**
 * Triple (additive Holt-Winters) exponential smoothing of a level, a trend and one seasonal term
 * per period of the year, the data set's periods per year being the season length. The first
 * two seasons start it off, so it needs at least two whole seasons of data.
 */
public class YfTripleExponentialSmoothingModel extends AbstractYfExponentialSmoothingModel {
	private double alpha;
	private double beta;
	private double gamma;
	private int seasonLength;

	public YfTripleExponentialSmoothingModel(double alpha, double beta, double gamma, String timeVariable) {
		super(timeVariable);
		this.alpha = alpha;
		this.beta = beta;
		this.gamma = gamma;
	}

	/**
	 * The model whose constants give the smallest sum of absolute errors on the data, searched on
	 * a coarse grid and then a fine one; it is returned fitted.
	 */
	public static YfTripleExponentialSmoothingModel getBest(DataSet data) {
		YfTripleExponentialSmoothingModel best = null;
		for (int pass = 0; pass < 2; pass++) {
			double[] alphas = grid(pass == 1, best == null ? 0.5 : best.alpha);
			double[] betas = grid(pass == 1, best == null ? 0.5 : best.beta);
			double[] gammas = grid(pass == 1, best == null ? 0.5 : best.gamma);
			for (int a = 0; a < alphas.length; a++) {
				for (int b = 0; b < betas.length; b++) {
					for (int g = 0; g < gammas.length; g++) {
						YfTripleExponentialSmoothingModel model = new YfTripleExponentialSmoothingModel(alphas[a], betas[b], gammas[g], data.getTimeVariable());
						model.init(data);
						if (best == null || model.getSAE() < best.getSAE())
							best = model;
					}
				}
			}
		}
		return best;
	}

	public void init(DataSet dataSet) {
		seasonLength = dataSet.getPeriodsPerYear();
		if (seasonLength < 2)
			throw new IllegalArgumentException("Triple exponential smoothing needs a season of at least 2 periods");
		super.init(dataSet);
	}

	protected int getRequiredObservations() {
		return 2 * seasonLength;
	}

	protected int getWarmUpPeriods() {
		return seasonLength;
	}

	protected int getNumberOfPredictors() {
		return 3;
	}

	/**
	 * Level and trend come from the means of the first two seasons; the seasonal terms are the
	 * first season's differences from that line. The state is { level, trend, s0 .. s(m-1) },
	 * where the term of period i is s(i mod m).
	 */
	protected double[] initialState(double[] observed, double[] fitted) {
		int m = seasonLength;
		double mean1 = 0, mean2 = 0;
		for (int i = 0; i < m; i++) {
			mean1 += observed[i];
			mean2 += observed[m + i];
		}
		mean1 /= m;
		mean2 /= m;
		double trend = (mean2 - mean1) / m;
		double[] state = new double[m + 2];
		for (int i = 0; i < m; i++) {
			double base = mean1 + trend * (i - (m - 1) / 2.0);
			state[2 + i] = observed[i] - base;
			fitted[i] = observed[i];
		}
		state[0] = mean1 + trend * (m - 1) / 2.0;
		state[1] = trend;
		return state;
	}

	protected double forecastFrom(double[] state, int index, int steps) {
		int seasonIndex = (index + steps - 1) % seasonLength;
		return state[0] + steps * state[1] + state[2 + seasonIndex];
	}

	protected void update(double[] state, int index, double value) {
		int seasonIndex = 2 + index % seasonLength;
		double season = state[seasonIndex];
		double level = alpha * (value - season) + (1 - alpha) * (state[0] + state[1]);
		state[1] = beta * (level - state[0]) + (1 - beta) * state[1];
		state[seasonIndex] = gamma * (value - level) + (1 - gamma) * season;
		state[0] = level;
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
