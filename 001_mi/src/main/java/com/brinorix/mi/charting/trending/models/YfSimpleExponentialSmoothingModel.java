package com.brinorix.mi.charting.trending.models;

import net.sourceforge.openforecast.DataSet;

/**
 * Single exponential smoothing: level = alpha * value + (1 - alpha) * level. Every period after
 * the series gets the last level.
 */
public class YfSimpleExponentialSmoothingModel extends AbstractYfExponentialSmoothingModel {
	private double alpha;

	public YfSimpleExponentialSmoothingModel(double alpha, String timeVariable) {
		super(timeVariable);
		this.alpha = alpha;
	}

	/**
	 * The model whose alpha gives the smallest sum of absolute errors on the data, searched on a
	 * coarse grid and then a fine one; it is returned fitted.
	 */
	public static YfSimpleExponentialSmoothingModel getBest(DataSet data) {
		YfSimpleExponentialSmoothingModel best = null;
		for (int pass = 0; pass < 2; pass++) {
			double[] alphas = grid(pass == 1, best == null ? 0.5 : best.alpha);
			for (int a = 0; a < alphas.length; a++) {
				YfSimpleExponentialSmoothingModel model = new YfSimpleExponentialSmoothingModel(alphas[a], data.getTimeVariable());
				model.init(data);
				if (best == null || model.getSAE() < best.getSAE())
					best = model;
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

	protected int getNumberOfPredictors() {
		return 1;
	}

	protected double[] initialState(double[] observed, double[] fitted) {
		fitted[0] = observed[0];
		return new double[] { observed[0] };
	}

	protected double forecastFrom(double[] state, int index, int steps) {
		return state[0];
	}

	protected void update(double[] state, int index, double value) {
		state[0] = alpha * value + (1 - alpha) * state[0];
	}

	public double getAlpha() {
		return alpha;
	}
}
