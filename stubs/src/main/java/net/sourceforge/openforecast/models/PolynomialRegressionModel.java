// Stand-in for the OpenForecast library (net.sourceforge.openforecast), which no package registry serves.
// It holds only the members the application calls, written from those callers.
package net.sourceforge.openforecast.models;

import java.util.Iterator;

import net.sourceforge.openforecast.DataPoint;
import net.sourceforge.openforecast.DataSet;

/**
 * Least-squares polynomial of the dependent value in one named independent variable:
 * y = coefficient[0] + coefficient[1] x + ... + coefficient[k] x^k. The order is lowered to one
 * less than the number of observations when there are too few to fit it. The fit is made in the
 * variable scaled to about -1..1, so large values such as times in milliseconds stay exact.
 */
public class PolynomialRegressionModel extends AbstractForecastingModel {
	private static final int DEFAULT_ORDER = 10;

	private String independentVariable;
	private int order;
	/** Coefficients in the unscaled variable, lowest power first. */
	private double[] coefficient;
	/** Coefficients in the scaled variable (x - center) / scale. */
	private double[] scaledCoefficient;
	private double center = 0;
	private double scale = 1;

	public PolynomialRegressionModel(String independentVariable) {
		this(independentVariable, DEFAULT_ORDER);
	}

	public PolynomialRegressionModel(String independentVariable, int order) {
		if (order < 0)
			throw new IllegalArgumentException("The order of a polynomial regression cannot be negative");
		this.independentVariable = independentVariable;
		this.order = order;
	}

	public void init(DataSet dataSet) {
		int n = 0;
		double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
		for (Iterator<DataPoint> i = dataSet.iterator(); i.hasNext();) {
			DataPoint dataPoint = i.next();
			if (!isFinite(dataPoint.getDependentValue()))
				continue;
			double x = dataPoint.getIndependentValue(independentVariable);
			min = Math.min(min, x);
			max = Math.max(max, x);
			n++;
		}
		if (n == 0)
			throw new IllegalArgumentException("A regression needs at least one observation");
		int k = Math.min(order, n - 1);
		center = (min + max) / 2;
		scale = max > min ? (max - min) / 2 : 1;

		double[][] x = new double[n][k + 1];
		double[] y = new double[n];
		int row = 0;
		for (Iterator<DataPoint> i = dataSet.iterator(); i.hasNext();) {
			DataPoint dataPoint = i.next();
			if (!isFinite(dataPoint.getDependentValue()))
				continue;
			double u = (dataPoint.getIndependentValue(independentVariable) - center) / scale;
			double power = 1;
			for (int j = 0; j <= k; j++) {
				x[row][j] = power;
				power *= u;
			}
			y[row] = dataPoint.getDependentValue();
			row++;
		}
		scaledCoefficient = leastSquares(x, y);
		coefficient = unscale(scaledCoefficient);
		initialized = true;
		calculateAccuracyIndicators(dataSet);
	}

	/**
	 * Expands sum(c[j] ((x - center) / scale)^j) into powers of x.
	 */
	private double[] unscale(double[] c) {
		double[] result = new double[c.length];
		for (int j = 0; j < c.length; j++) {
			double factor = c[j] / Math.pow(scale, j);
			double binomial = 1;
			for (int i = 0; i <= j; i++) {
				// term C(j,i) x^i (-center)^(j-i)
				result[i] += factor * binomial * Math.pow(-center, j - i);
				binomial = binomial * (j - i) / (i + 1);
			}
		}
		return result;
	}

	public double forecast(DataPoint dataPoint) {
		checkInitialized();
		double u = (dataPoint.getIndependentValue(independentVariable) - center) / scale;
		double value = 0;
		for (int j = scaledCoefficient.length - 1; j >= 0; j--)
			value = value * u + scaledCoefficient[j];
		return value;
	}

	protected int getNumberOfPredictors() {
		return coefficient == null ? order + 1 : coefficient.length;
	}

	public String getIndependentVariable() {
		return independentVariable;
	}

	/**
	 * The fitted coefficients, lowest power first.
	 */
	public double[] getCoefficients() {
		checkInitialized();
		return coefficient.clone();
	}
}
