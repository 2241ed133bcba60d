// Stand-in for the OpenForecast library (net.sourceforge.openforecast), which no package registry serves.
// It holds only the members the application calls, written from those callers.
package net.sourceforge.openforecast;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The plain implementation of a data point.
 */
public class Observation implements DataPoint {
	private double dependentValue;
	private Map<String, Double> independentValues = new LinkedHashMap<String, Double>();

	public Observation(double dependentValue) {
		this.dependentValue = dependentValue;
	}

	/**
	 * Copies the dependent value and every independent value of another point.
	 */
	public Observation(DataPoint dataPoint) {
		this.dependentValue = dataPoint.getDependentValue();
		String[] names = dataPoint.getIndependentVariableNames();
		for (int i = 0; i < names.length; i++) {
			independentValues.put(names[i], dataPoint.getIndependentValue(names[i]));
		}
	}

	public void setDependentValue(double value) {
		this.dependentValue = value;
	}

	public double getDependentValue() {
		return dependentValue;
	}

	public void setIndependentValue(String name, double value) {
		independentValues.put(name, value);
	}

	public double getIndependentValue(String name) {
		Double value = independentValues.get(name);
		if (value == null)
			throw new IllegalArgumentException("Independent variable " + name + " is not defined for this observation");
		return value.doubleValue();
	}

	public String[] getIndependentVariableNames() {
		return independentValues.keySet().toArray(new String[independentValues.size()]);
	}

	public String toString() {
		StringBuffer sb = new StringBuffer("(");
		for (Iterator<Map.Entry<String, Double>> i = independentValues.entrySet().iterator(); i.hasNext();) {
			Map.Entry<String, Double> e = i.next();
			sb.append(e.getKey()).append('=').append(e.getValue()).append(", ");
		}
		sb.append("dependentValue=").append(dependentValue).append(')');
		return sb.toString();
	}
}
