package com.brinorix.mi.charting.trending.models;

import net.sourceforge.openforecast.DataSet;

/**
 * Double (Holt) exponential smoothing of a level and a trend:
 * level = alpha * value + (1 - alpha) * (level + trend),
 * trend = beta * (new level - level) + (1 - beta) * trend.
 * A period h steps after the series gets level + h * trend.
 */
public class YfDoubleExponentialSmoothingModel extends AbstractYfExponentialSmoothingModel {
	private double alpha;
	private double beta;

	public YfDoubleExponentialSmoothingModel(double alpha, double beta, String timeVariable) {
		super(timeVariable);
		this.alpha = alpha;
		this.beta = beta;
	}

	/**
	 * The model whose constants give the smallest sum of absolute errors on the data, searched on
	 * a coarse grid and then a fine one; it is returned fitted.
	 */
	public static YfDoubleExponentialSmoothingModel getBest(DataSet data) {
		YfDoubleExponentialSmoothingModel best = null;
		for (int pass = 0; pass < 2; pass++) {
			double[] alphas = grid(pass == 1, best == null ? 0.5 : best.alpha);
			double[] betas = grid(pass == 1, best == null ? 0.5 : best.beta);
			for (int a = 0; a < alphas.length; a++) {
				for (int b = 0; b < betas.length; b++) {
					YfDoubleExponentialSmoothingModel model = new YfDoubleExponentialSmoothingModel(alphas[a], betas[b], data.getTimeVariable());
					model.init(data);
					if (best == null || model.getSAE() < best.getSAE())
						best = model;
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

	protected int getNumberOfPredictors() {
		return 2;
	}

	protected double[] initialState(double[] observed, double[] fitted) {
		double trend = observed[1] - observed[0];
		fitted[0] = observed[0];
		fitted[1] = observed[0] + trend;
		return new double[] { observed[1], trend };
	}

	protected double forecastFrom(double[] state, int index, int steps) {
		return state[0] + steps * state[1];
	}

	protected void update(double[] state, int index, double value) {
		double level = alpha * value + (1 - alpha) * (state[0] + state[1]);
		state[1] = beta * (level - state[0]) + (1 - beta) * state[1];
		state[0] = level;
	}

	public double getAlpha() {
		return alpha;
	}

	public double getBeta() {
		return beta;
	}
}
