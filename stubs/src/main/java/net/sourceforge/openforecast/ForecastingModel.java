// Stand-in for the OpenForecast library (net.sourceforge.openforecast), which no package registry serves.
// It holds only the members the application calls, written from those callers.
package net.sourceforge.openforecast;

/**
 * A model that is fitted to a data set by init and then gives a value for any point. The
 * accuracy indicators compare the model's values with the observed values it was fitted to.
 */
public interface ForecastingModel {

	/**
	 * Fits the model to the observations of the data set and works out its accuracy indicators.
	 */
	public void init(DataSet dataSet);

	/** Akaike Information Criterion of the fit. */
	public double getAIC();

	/** Mean squared error of the fit. */
	public double getMSE();

	/** Mean absolute percentage error of the fit. */
	public double getMAPE();

	/** Sum of the absolute errors of the fit. */
	public double getSAE();

	/**
	 * Sets the dependent value of every point of the set to the model's value for it, and returns
	 * the same set.
	 */
	public DataSet forecast(DataSet dataSet);

	/**
	 * Returns the model's value for one point; the point itself is left unchanged.
	 */
	public double forecast(DataPoint dataPoint);
}
