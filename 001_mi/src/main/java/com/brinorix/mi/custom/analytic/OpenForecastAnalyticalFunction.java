/*
 * Fits a forecasting model to a numeric column against a date column and replaces row values with
 * the model's predictions. preAnalyticFunction turns each dated row into an observation whose
 * variable t is the milliseconds since the earliest date. Rows with values go into the fitting
 * set, rows needing a prediction go into a second set, and both are handed to the subclass's
 * getForecastTimeSeries. The resulting points are kept in dataSet, and indexes maps each predicted
 * row to its position there, so applyAnalyticFunction must run after preAnalyticFunction on the
 * same rows.
 */
package com.brinorix.mi.custom.analytic;

import com.brinorix.mi.interfaces.AnalyticalFunction;
import com.brinorix.mi.interfaces.UserInputParameters;
import com.brinorix.util.UtilString;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import net.sourceforge.openforecast.DataPoint;
import net.sourceforge.openforecast.DataSet;
import net.sourceforge.openforecast.Observation;

import org.apache.log4j.Category;
import org.apache.log4j.Logger;

public abstract class OpenForecastAnalyticalFunction extends AnalyticalFunction {

	public String getCategory() {
		return UtilString.getResourceString("mi.text.statistical");
	}

	/**
	 * Sub classes need to implement getName to make it obvious what function they represent
	 */
	abstract public String getName();

	/**
	 * Sub classes need to implement getDescription to convey what their function does
	 */
	abstract public String getDescription();

	/**
	 * Sub classes need to implement getColumnHeading to show what their function does
	 */
	abstract public String getColumnHeading(String column);

	protected final static Category log = Logger.getLogger(OpenForecastAnalyticalFunction.class);

	/**
	 * Forecast points from the last preAnalyticFunction call, read by position; null until that
	 * call succeeds.
	 */
	protected Object dataSet[] = null;
	/**
	 * Maps a row number to its position in dataSet; rows absent from it keep their own value in
	 * applyAnalyticFunction.
	 */
	protected Map<Integer, Integer> indexes = null;

	public int getReturnType() {
		return 1;
	}

	public boolean acceptsNativeType(int thisType) {
		return thisType == 1;
	}

	/**
	 * Subclasses provide the additional parameters the user must enter to use the function.
	 */
	protected abstract void setupOpenForecastParameters();

	/**
	 * Final, so every subclass has its own parameters added first and the date column parameter
	 * added after them.
	 */
	final protected void setupParameters() {
		setupOpenForecastParameters();

		UserInputParameters.Parameter dateField = new UserInputParameters.Parameter();
		dateField.setUniqueKey("DATEFIELD");
		dateField.setDisplayName(UtilString.getResourceString("mi.text.analytic.function.parameter.date.name"));
		dateField.setDescription(UtilString.getResourceString("mi.text.analytic.function.parameter.date.description"));
		dateField.setDataType(100);
		dateField.setDisplayType(6);
		dateField.setAcceptsFieldType(3, true);
		dateField.setAcceptsFieldType(5, true);
		addParameter(dateField);
	}

	/**
	 * When a subclass returns true, allPoints is told that t is its time variable before any
	 * observation is added.
	 */
	protected boolean requiresEvenIntervals() {
		return false;
	}

	@Override
	public void preAnalyticFunction(Object[] data) {
		// The DATEFIELD parameter value is taken to be an array of dates parallel to data, with at
		// least as many entries.
		preAnalyticFunction(data, (Object[]) getParameterValue("DATEFIELD"));
	}

	public void preAnalyticFunction(Object[] data, Object[] dateFieldData) {
		DataSet allPoints = new DataSet();
		DataSet predict = new DataSet();
		indexes = new HashMap<Integer, Integer>();
		int nulls = 0;

		// When no value is set, rows that already have values also get a fitted value.
		Boolean replace = (Boolean) getParameterValue("REPLACEDATAPOINTS");
		if (replace == null)
			replace = true;
		// Finds the earliest date so that t starts at zero; for dates at 1000 ms and 4000 ms, t is
		// 0 and 3000. Rows with a null date are skipped here and below, so they are never
		// forecast.
		long epoch = Long.MAX_VALUE;
		log.debug("Ordering data by date...");

		for (int i = 0; i < data.length; i++) {
			if (dateFieldData[i] != null) {
				Date thisDate = (Date) dateFieldData[i];
				if (thisDate.getTime() < epoch)
					epoch = thisDate.getTime();
			}
		}
		if (requiresEvenIntervals()) {
			allPoints.setTimeVariable("t");
		}
		for (int i = 0; i < data.length; i++) {
			if (dateFieldData[i] != null) {
				Date thisDate = (Date) dateFieldData[i];
				Object datapoint = data[i];
				// A row with no value is only predicted, never used for fitting.
				if (datapoint == null) {
					Observation obs = new Observation(0);
					obs.setIndependentValue("t", thisDate.getTime() - epoch);
					predict.add(obs);
					// nulls counts every entry added to predict, so each row's index is its
					// position in that set; with replace off and rows 2 and 5 empty, they map to 0
					// and 1.
					indexes.put(i, nulls);
					nulls++;
				} else {
					Number num = (Number) datapoint;
					Observation obs = new Observation(num.doubleValue());
					obs.setIndependentValue("t", thisDate.getTime() - epoch);
					allPoints.add(obs);
					// With replace false, a row that has a value never enters indexes and so keeps
					// its original value.
					if (replace) {
						predict.add(obs);
						indexes.put(i, nulls);
						nulls++;
					}
				}
			}
		}
		try {
			dataSet = getForecastTimeSeries(allPoints, predict).toArray();
		} catch (Exception e) {
			// Any model failure is logged and rethrown as an unchecked exception.
			log.error("Problem forecasting data: " + e.getMessage());
			throw new RuntimeException("Unable to forecast data", e);
		}

	}

	protected abstract DataSet getForecastTimeSeries(DataSet allData, DataSet predictions);

	@Override
	public Object applyAnalyticFunction(int row, Object datapoint) {
		if (indexes != null && indexes.containsKey(row) && dataSet != null) {
			int index = indexes.get(row).intValue();
			// Returns null when the model produced too few points, or an infinite or NaN value,
			// which BigDecimal cannot hold.
			if (index >= dataSet.length)
				return null;
			DataPoint p = (DataPoint) dataSet[index];
			if (Double.isInfinite(p.getDependentValue()))
				return null;
			if (Double.isNaN(p.getDependentValue()))
				return null;
			// The double is converted exactly, so a fitted 0.1 yields its full binary expansion
			// rather than 0.1.
			return new BigDecimal(p.getDependentValue());
		}
		// Rows not forecast, such as those with no date, pass through unchanged.
		return datapoint;
	}
}
