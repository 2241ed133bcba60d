// Stand-in for the OpenForecast library (net.sourceforge.openforecast), which no package registry serves.
// It holds only the members the application calls, written from those callers.
package net.sourceforge.openforecast;

/**
 * One point of a data set: a dependent value and any number of named independent values.
 */
public interface DataPoint {

	/**
	 * Sets the dependent (observed or forecast) value of this point.
	 */
	public void setDependentValue(double value);

	public double getDependentValue();

	/**
	 * Sets the value of the named independent variable, adding the variable when it is new.
	 */
	public void setIndependentValue(String name, double value);

	/**
	 * Returns the value of the named independent variable.
	 * @throws IllegalArgumentException when this point has no such variable
	 */
	public double getIndependentValue(String name);

	/**
	 * The names of the independent variables of this point, in the order they were first set.
	 */
	public String[] getIndependentVariableNames();
}
