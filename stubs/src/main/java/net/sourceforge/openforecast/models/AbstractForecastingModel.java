// Stand-in for the OpenForecast library (net.sourceforge.openforecast), which no package registry serves.
// It holds only the members the application calls, written from those callers.
package net.sourceforge.openforecast.models;

import java.util.Iterator;

import net.sourceforge.openforecast.DataPoint;
import net.sourceforge.openforecast.DataSet;
import net.sourceforge.openforecast.ForecastingModel;

/**
 * Base of the models: forecasting a whole set point by point, and the accuracy indicators, which
 * compare the model's value for each observation with its observed value.
 */
public abstract class AbstractForecastingModel implements ForecastingModel {
	protected boolean initialized = false;

	private double aic;
	private double mse;
	private double mape;
	private double sae;

	/**
	 * The number of values the model estimates from the data; used by the AIC.
	 */
	protected abstract int getNumberOfPredictors();

	public DataSet forecast(DataSet dataSet) {
		checkInitialized();
		for (Iterator<DataPoint> i = dataSet.iterator(); i.hasNext();) {
			DataPoint dataPoint = i.next();
			dataPoint.setDependentValue(forecast(dataPoint));
		}
		return dataSet;
	}

	/**
	 * Works out the indicators from pairs of observed and model values. Pairs where either value
	 * is not a finite number are left out.
	 */
	protected void calculateAccuracyIndicators(double[] observed, double[] modelled) {
		int n = 0;
		int nPercent = 0;
		double sumAbs = 0;
		double sumSquares = 0;
		double sumPercent = 0;
		for (int i = 0; i < observed.length; i++) {
			if (!isFinite(observed[i]) || !isFinite(modelled[i]))
				continue;
			double error = observed[i] - modelled[i];
			sumAbs += Math.abs(error);
			sumSquares += error * error;
			if (observed[i] != 0) {
				sumPercent += Math.abs(error / observed[i]);
				nPercent++;
			}
			n++;
		}
		sae = sumAbs;
		mse = n > 0 ? sumSquares / n : 0;
		mape = nPercent > 0 ? 100.0 * sumPercent / nPercent : 0;
		// AIC for least-squares fits: n ln(SSE/n) + 2k; a perfect fit is given the smallest value.
		if (n == 0)
			aic = 0;
		else if (sumSquares == 0)
			aic = -Double.MAX_VALUE;
		else
			aic = n * Math.log(sumSquares / n) + 2 * getNumberOfPredictors();
	}

	/**
	 * Works out the indicators by applying the model to every observation of the set.
	 */
	protected void calculateAccuracyIndicators(DataSet dataSet) {
		double[] observed = new double[dataSet.size()];
		double[] modelled = new double[dataSet.size()];
		int count = 0;
		for (Iterator<DataPoint> i = dataSet.iterator(); i.hasNext();) {
			DataPoint dataPoint = i.next();
			observed[count] = dataPoint.getDependentValue();
			modelled[count] = forecast(dataPoint);
			count++;
		}
		calculateAccuracyIndicators(observed, modelled);
	}

	protected void checkInitialized() {
		if (!initialized)
			throw new IllegalStateException(getClass().getName() + " has not been initialised with init(DataSet)");
	}

	protected static boolean isFinite(double value) {
		return !Double.isNaN(value) && !Double.isInfinite(value);
	}

	public double getAIC() {
		checkInitialized();
		return aic;
	}

	public double getMSE() {
		checkInitialized();
		return mse;
	}

	public double getMAPE() {
		checkInitialized();
		return mape;
	}

	public double getSAE() {
		checkInitialized();
		return sae;
	}

	/**
	 * Solves the least-squares problem X b = y through its normal equations (X'X) b = X'y by
	 * Gaussian elimination with partial pivoting. Columns that are linearly dependent on earlier
	 * ones get a coefficient of 0.
	 */
	static double[] leastSquares(double[][] x, double[] y) {
		int p = x.length == 0 ? 0 : x[0].length;
		double[][] a = new double[p][p + 1];
		for (int r = 0; r < x.length; r++) {
			for (int i = 0; i < p; i++) {
				for (int j = 0; j < p; j++)
					a[i][j] += x[r][i] * x[r][j];
				a[i][p] += x[r][i] * y[r];
			}
		}
		double scale = 0;
		for (int i = 0; i < p; i++)
			scale = Math.max(scale, Math.abs(a[i][i]));
		double eps = 1e-12 * (scale == 0 ? 1 : scale);
		int[] pivotRow = new int[p];
		int row = 0;
		for (int col = 0; col < p; col++) {
			pivotRow[col] = -1;
			if (row >= p)
				continue;
			int pivot = row;
			for (int r = row + 1; r < p; r++)
				if (Math.abs(a[r][col]) > Math.abs(a[pivot][col]))
					pivot = r;
			if (Math.abs(a[pivot][col]) <= eps)
				continue;
			double[] tmp = a[row];
			a[row] = a[pivot];
			a[pivot] = tmp;
			for (int r = 0; r < p; r++) {
				if (r == row || a[r][col] == 0)
					continue;
				double f = a[r][col] / a[row][col];
				for (int c = col; c <= p; c++)
					a[r][c] -= f * a[row][c];
			}
			pivotRow[col] = row++;
		}
		double[] b = new double[p];
		for (int i = 0; i < p; i++)
			b[i] = pivotRow[i] < 0 ? 0 : a[pivotRow[i]][p] / a[pivotRow[i]][i];
		return b;
	}
}
