// Stand-in for the OpenForecast library (net.sourceforge.openforecast), which no package registry serves.
// It holds only the members the application calls, written from those callers.
package net.sourceforge.openforecast.models;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import net.sourceforge.openforecast.DataPoint;
import net.sourceforge.openforecast.DataSet;

/**
 * Linear regression of the dependent value on every independent variable of the data set:
 * y = intercept + sum(coefficient[v] * v), fitted by least squares. A set without independent
 * variables gives the mean.
 */
public class MultipleLinearRegressionModel extends AbstractForecastingModel {
	private String[] independentVariables;
	private double intercept = 0;
	private Map<String, Double> coefficients = new LinkedHashMap<String, Double>();

	public MultipleLinearRegressionModel() {
	}

	public void init(DataSet dataSet) {
		independentVariables = dataSet.getIndependentVariables();
		int p = independentVariables.length + 1;
		int n = 0;
		for (Iterator<DataPoint> i = dataSet.iterator(); i.hasNext();) {
			if (isFinite(i.next().getDependentValue()))
				n++;
		}
		if (n == 0)
			throw new IllegalArgumentException("A regression needs at least one observation");
		double[][] x = new double[n][p];
		double[] y = new double[n];
		int row = 0;
		for (Iterator<DataPoint> i = dataSet.iterator(); i.hasNext();) {
			DataPoint dataPoint = i.next();
			if (!isFinite(dataPoint.getDependentValue()))
				continue;
			x[row][0] = 1;
			for (int v = 0; v < independentVariables.length; v++)
				x[row][v + 1] = dataPoint.getIndependentValue(independentVariables[v]);
			y[row] = dataPoint.getDependentValue();
			row++;
		}
		double[] b = leastSquares(x, y);
		intercept = b[0];
		coefficients.clear();
		for (int v = 0; v < independentVariables.length; v++)
			coefficients.put(independentVariables[v], b[v + 1]);
		initialized = true;
		calculateAccuracyIndicators(dataSet);
	}

	public double forecast(DataPoint dataPoint) {
		checkInitialized();
		double value = intercept;
		for (int v = 0; v < independentVariables.length; v++)
			value += coefficients.get(independentVariables[v]) * dataPoint.getIndependentValue(independentVariables[v]);
		return value;
	}

	protected int getNumberOfPredictors() {
		return independentVariables == null ? 1 : independentVariables.length + 1;
	}

	public double getIntercept() {
		return intercept;
	}

	/**
	 * The coefficient of each independent variable, in the order of the data set's variables.
	 */
	public Map<String, Double> getCoefficients() {
		return coefficients;
	}
}
