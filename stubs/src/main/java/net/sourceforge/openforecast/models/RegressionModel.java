// Stand-in for the OpenForecast library (net.sourceforge.openforecast), which no package registry serves.
// It holds only the members the application calls, written from those callers.
package net.sourceforge.openforecast.models;

import java.util.Iterator;

import net.sourceforge.openforecast.DataPoint;
import net.sourceforge.openforecast.DataSet;

/**
 * Simple linear regression of the dependent value on one named independent variable:
 * y = intercept + slope * x, fitted by least squares.
 */
public class RegressionModel extends AbstractForecastingModel {
	private String independentVariable;
	private double intercept = 0;
	private double slope = 0;

	public RegressionModel(String independentVariable) {
		this.independentVariable = independentVariable;
	}

	public void init(DataSet dataSet) {
		double sumX = 0, sumY = 0, sumXX = 0, sumXY = 0;
		int n = 0;
		for (Iterator<DataPoint> i = dataSet.iterator(); i.hasNext();) {
			DataPoint dataPoint = i.next();
			double y = dataPoint.getDependentValue();
			if (!isFinite(y))
				continue;
			double x = dataPoint.getIndependentValue(independentVariable);
			sumX += x;
			sumY += y;
			sumXX += x * x;
			sumXY += x * y;
			n++;
		}
		if (n == 0)
			throw new IllegalArgumentException("A regression needs at least one observation");
		double meanX = sumX / n;
		double meanY = sumY / n;
		double sxx = sumXX - n * meanX * meanX;
		slope = sxx == 0 ? 0 : (sumXY - n * meanX * meanY) / sxx;
		intercept = meanY - slope * meanX;
		initialized = true;
		calculateAccuracyIndicators(dataSet);
	}

	public double forecast(DataPoint dataPoint) {
		checkInitialized();
		return intercept + slope * dataPoint.getIndependentValue(independentVariable);
	}

	protected int getNumberOfPredictors() {
		return 2;
	}

	public String getIndependentVariable() {
		return independentVariable;
	}

	public double getIntercept() {
		return intercept;
	}

	public double getSlope() {
		return slope;
	}
}
