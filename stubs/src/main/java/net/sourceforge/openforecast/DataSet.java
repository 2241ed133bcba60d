// Stand-in for the OpenForecast library (net.sourceforge.openforecast), which no package registry serves.
// It holds only the members the application calls, written from those callers.
package net.sourceforge.openforecast;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * An ordered collection of data points, with the name of the variable that holds time (if any)
 * and the number of periods in one year, which seasonal models use as the season length.
 * Points are copied when added, so a set never shares its points with another set.
 */
public class DataSet extends AbstractCollection<DataPoint> {
	private ArrayList<DataPoint> dataPoints = new ArrayList<DataPoint>();
	private String timeVariable = null;
	private int periodsPerYear = 0;

	public DataSet() {
	}

	/**
	 * Copies the time variable, the periods per year and every point of another set.
	 */
	public DataSet(DataSet dataSet) {
		this.timeVariable = dataSet.timeVariable;
		this.periodsPerYear = dataSet.periodsPerYear;
		addAll(dataSet);
	}

	public boolean add(DataPoint dataPoint) {
		return dataPoints.add(new Observation(dataPoint));
	}

	public void clear() {
		dataPoints.clear();
	}

	public int size() {
		return dataPoints.size();
	}

	public Iterator<DataPoint> iterator() {
		return dataPoints.iterator();
	}

	/**
	 * The names of every independent variable used by any point, in the order first seen.
	 */
	public String[] getIndependentVariables() {
		Set<String> names = new LinkedHashSet<String>();
		for (DataPoint dataPoint : dataPoints) {
			String[] pointNames = dataPoint.getIndependentVariableNames();
			for (int i = 0; i < pointNames.length; i++)
				names.add(pointNames[i]);
		}
		return names.toArray(new String[names.size()]);
	}

	public String getTimeVariable() {
		return timeVariable;
	}

	public void setTimeVariable(String timeVariable) {
		this.timeVariable = timeVariable;
	}

	public int getPeriodsPerYear() {
		return periodsPerYear;
	}

	public void setPeriodsPerYear(int periodsPerYear) {
		this.periodsPerYear = periodsPerYear;
	}
}
