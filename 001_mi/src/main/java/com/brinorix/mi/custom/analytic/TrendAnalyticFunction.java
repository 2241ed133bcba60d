/*
 * Extends a data series with forecast values computed by OpenForecast models. preAnalyticFunction
 * finds the latest date in DATEFIELD, appends PERIODS further dates spaced by INTERVAL, and pads
 * the data array to match before handing both to the superclass. It then adds one row per new
 * date, carrying the forecast value at that position when it is finite. getForecastTimeSeries
 * picks the model from METHOD and runs it through doForecast. In AUTO mode it falls back from
 * triple exponential smoothing to a degree-9 polynomial and then to a linear regression whenever
 * dataOk finds fewer than three quarters of the forecast values finite.
 */
package com.brinorix.mi.custom.analytic;

import com.brinorix.mi.interfaces.UserInputParameters;
import com.brinorix.util.UtilString;
import com.brinorix.util.i4DateTime;

import java.math.BigDecimal;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import net.sourceforge.openforecast.DataPoint;
import net.sourceforge.openforecast.DataSet;
import net.sourceforge.openforecast.ForecastingModel;
import net.sourceforge.openforecast.models.DoubleExponentialSmoothingModel;
import net.sourceforge.openforecast.models.PolynomialRegressionModel;
import net.sourceforge.openforecast.models.RegressionModel;
import net.sourceforge.openforecast.models.SimpleExponentialSmoothingModel;
import net.sourceforge.openforecast.models.TripleExponentialSmoothingModel;

import org.apache.log4j.Category;
import org.apache.log4j.Logger;

/**
 * <p>This is a statistical function that draws a trend line over the top of the data series being displayed. It
 * uses the OpenForecast libraries for the mathematical calculations required.</p>
 */
public class TrendAnalyticFunction extends SameIntervalAnalyticFunction {

	private static final String cvsId = "$Id: TrendAnalyticFunction.java,v 1.2 2014/10/06 23:38:24 jdoe Exp $";

	protected static final Category log = Logger.getLogger(TrendAnalyticFunction.class);

	@Override
	public String getCategory() {
		return UtilString.getResourceString("mi.text.statistical");
	}

	@Override
	public String getName() {
		return UtilString.getResourceString("mi.text.analytic.function.trend.name");
	}

	@Override
	public String getDescription() {	
		return UtilString.getResourceString("mi.text.analytic.function.trend.description");
	}

	@Override
	public String getColumnHeading(String column) {
		return UtilString.getResourceString("mi.text.analytic.function.trend", new Object[]{column});
	}

	@Override
	public int getReturnType() {
		return 1;
	}

	@Override
	public boolean acceptsNativeType(int tableComponentType) {
		return tableComponentType == 1;
	}
	
	@Override
	public boolean requiresEvenIntervals() {
		return true;
	}
	
	/**
	 * Sets up the parameters available for the OpenForecast library that is going to be run: the number of
	 * periods to forecast, the interval size and the forecasting method.
	 */
	@Override
	protected void setupOpenForecastParameters() {
		// PERIODS is the only parameter here added with the extra true flag; preAnalyticFunction
		// reads its value back as a BigDecimal.
		UserInputParameters.Parameter periods = new UserInputParameters.Parameter();
		periods.setUniqueKey("PERIODS");
		periods.setDisplayName(UtilString.getResourceString("mi.text.analytic.function.trend.periods"));
		periods.setDescription(UtilString.getResourceString("mi.text.analytic.function.trend.periods.desc"));
		periods.setDataType(1);
		periods.setDisplayType(2);
		periods.setDefaultValue(new Integer(5));
		addParameter(periods, true);

		UserInputParameters.Parameter interval = new UserInputParameters.Parameter();
		interval.setUniqueKey("INTERVAL");
		interval.setDisplayName(UtilString.getResourceString("mi.text.intervals"));
		interval.setDescription(UtilString.getResourceString("mi.text.intervalsize"));
		interval.setDataType(2);
		interval.setDisplayType(6);
		interval.addOption("DAY",UtilString.getResourceString("mi.text.day")); //$NON-NLS-1$
		interval.addOption("WEEK",UtilString.getResourceString("mi.text.week")); //$NON-NLS-1$
		interval.addOption("MONTH",UtilString.getResourceString("mi.text.month")); //$NON-NLS-1$
		interval.addOption("QUARTER",UtilString.getResourceString("mi.text.quarter")); //$NON-NLS-1$
		interval.addOption("YEAR",UtilString.getResourceString("mi.text.year")); //$NON-NLS-1$
		// Any INTERVAL value other than WEEK, MONTH, QUARTER or YEAR, including DAY, becomes a
		// one-day step in preAnalyticFunction.
		interval.setDefaultValue("MONTH");
		addParameter(interval);

		UserInputParameters.Parameter method = new UserInputParameters.Parameter();
		method.setUniqueKey("METHOD");
		method.setDisplayName(UtilString.getResourceString("mi.text.analytic.function.trend.method"));
		method.setDescription(UtilString.getResourceString("mi.text.analytic.function.trend.method.desc"));
		method.setDataType(2);
		method.setDisplayType(6);
		method.addOption("AUTO",UtilString.getResourceString("mi.text.analytic.function.trend.auto"));
		method.addOption("TRIPLEEXPONENTIAL",UtilString.getResourceString("mi.text.analytic.function.trend.triple"));
		method.addOption("DOUBLEEXPONENTIAL",UtilString.getResourceString("mi.text.analytic.function.trend.double"));
		method.addOption("SIMPLEEXPONENTIAL",UtilString.getResourceString("mi.text.analytic.function.trend.single"));
		method.addOption("POLYNOMIALREGRESSION",UtilString.getResourceString("mi.text.analytic.function.trend.poly"));
		method.addOption("LINEARREGRESSION",UtilString.getResourceString("mi.text.analytic.function.trend.linear"));
		// These option keys must match the strings compared in getForecastTimeSeries; AUTO is the
		// only option that may try more than one model.
		method.setDefaultValue("AUTO");
		addParameter(method);
	}
	
	@Override
	public void preAnalyticFunction(Object[] data) {
		// The dates are treated as one per original row: the new rows are placed after
		// dateData.length entries, and every element must be a java.sql.Date for the cast below.
		Object dateData[] = (Object[]) getParameterValue("DATEFIELD");
		Object padding = null;
		
		// Scans for the latest date rather than taking the last element, so the dates need not be
		// sorted.
		Date max = null;
		for (int i=0;i<dateData.length;i++) {
			Date d = (Date)dateData[i];
			if (max == null || d.after(max)) max = d;
		}
		
		// Falls back to one period when PERIODS is missing or not a BigDecimal, since any
		// exception from the cast or from intValue is swallowed.
		int period = 1;
		try {
			BigDecimal pdata = (BigDecimal)getParameterValue("PERIODS");
			period = pdata.intValue();
		} catch (Exception e) { }
		
		String interval = (String)getParameterValue("INTERVAL");
		// Each step moves the calendar by periods units of field, so QUARTER becomes three months
		// and an unmatched interval becomes one day of the year.
		int field = Calendar.DAY_OF_YEAR;
		int periods = 1;
		if ("WEEK".equals(interval)) { field = Calendar.WEEK_OF_YEAR; periods = 1; }
		else if ("MONTH".equals(interval)) { field = Calendar.MONTH; periods = 1; }
		else if ("QUARTER".equals(interval)) { field = Calendar.MONTH; periods = 3; }
		else if ("YEAR".equals(interval)) { field = Calendar.YEAR; periods = 1; }
		
		// The calendar starts at the latest date and is advanced cumulatively, so with QUARTER and
		// PERIODS 2 the new dates fall three and six months after it.
		i4DateTime dt = new i4DateTime(max,Integer.valueOf(0),(String)null);
		// orig holds the existing dates followed by the new ones and goes to the superclass; extra
		// keeps only the new ones for the rows added below.
		java.util.List<Object> orig = new ArrayList<Object>(Arrays.asList(dateData));
		java.util.List<Object> extra = new ArrayList<Object>();
		int added = 0;
		
		for (int i=0;i<period;i++) {
			dt.getCalGregorianCalendar().add(field, periods);
			extra.add(dt.getCurrentSQLDate());
			orig.add(dt.getCurrentSQLDate());
			
		}
		
		// Grows data by one null slot per new date so its length matches orig; when PERIODS is
		// zero or negative nothing is added and data passes unchanged.
		if (extra.size() > 0) {
			Object add[] = new Object[data.length+extra.size()];
			System.arraycopy(data, 0, add, 0, data.length);
			data = add;
		}
		
		super.preAnalyticFunction(data,orig.toArray());
		
		// Forecast r sits at index dateData.length + r, so 12 original dates and PERIODS 3 read
		// indices 12, 13 and 14 of dataSet.
		int start = dateData.length;
		for (int r=0;r<extra.size();r++) {
			Object row[] = new Object[getDataSetWidth()];
			
			int offset = r+start;
			
			// A row whose offset lies past dataSet, or whose forecast is infinite or NaN, is still
			// added, with only its date set and the value cell left null.
			if (offset < dataSet.length) {
				DataPoint dp = (DataPoint)dataSet[offset];
				if (!Double.isInfinite(dp.getDependentValue()) && !Double.isNaN(dp.getDependentValue()))
					row[getColumnInDataSet()] = new BigDecimal(dp.getDependentValue());
			}
			
			row[getColumnForFieldParameter("DATEFIELD")] = extra.get(r);
			addRow(row);
		}
	}
	
	@Override
	/**
	 * The function to get the OpenForecast forecast time series information. The partially populated dataset of points concerning
	 * the original data set and the transposed date values is supplied with any missing points being added before putting them 
	 * through the available forecasting routines in OpenForecast.
	 * 
	 * Based upon the parameters supplied the method to get from the dataDataSet to the forecastDataSet will be supplied to the
	 * OpenForecast library and executed. 
	 * 
	 * dataDataSet - data to get forecast for. Contains a list of DataPoint objects which have an assigned date/time
	 * 			 (key:"t") and value.
	 * forecastDataSet - the forecast for the data supplied. 
	 */
	protected DataSet getForecastTimeSeries(DataSet dataDataSet,DataSet forecastDataSet) {
		DataContext context = new DataContext();
		context.dataDataSet = dataDataSet;
		context.forecastDataSet = forecastDataSet;
		
		// Dumps both sets side by side to standard output rather than to the log, padding the
		// shorter column with blanks.
		if (log.isDebugEnabled()) {
			DataPoint d[] = dataDataSet.toArray(new DataPoint[0]);
			DataPoint f[] = forecastDataSet.toArray(new DataPoint[0]);
			for (int i=0;i<Math.max(d.length,f.length);i++) {
				System.out.print(i+") ");
				if (i<d.length) System.out.print(d[i].getIndependentValue("t")+"-"+d[i].getDependentValue());
				else System.out.print("  ");
				System.out.print(" , ");
				if (i<f.length) System.out.print(f[i].getIndependentValue("t")+"-"+f[i].getDependentValue());
				else System.out.print("  ");
				System.out.println();
			}
		}
		
		ForecastingModel model = null;
		
		String method = (String)getParameterValue("METHOD");
		if ("AUTO".equals(method)) { /* ---- Triple Exponential ---- */
			DataSet temp = null;
			
			DataContext tempContext = context.clone();
			// Only the triple exponential attempt runs analyseAndCompleteDataSets; the fallback
			// attempts use fresh clones without it but still pass trunc true.
			analyseAndCompleteDataSets(tempContext);
			temp = doForecast(TripleExponentialSmoothingModel.getBestFitModel(dataDataSet), dataDataSet, forecastDataSet, tempContext, true);
			// doForecast returns the same forecastDataSet it was given, so temp is the one set
			// that each fallback model writes over.
			if (!dataOk(temp)) {
				/* --- Polynomial Regression (9) ---- */
				
				tempContext = context.clone();
				temp = doForecast(new PolynomialRegressionModel("t",9), dataDataSet, temp, tempContext, true);
				if (!dataOk(temp)) {
					
					/* ---- Linear Regression ---- */
					
					tempContext = context.clone();
					temp = doForecast(new RegressionModel("t"), dataDataSet, temp, tempContext, true);
				}
			}
			return temp;
		} else {
			
			// trunc is true only for the three smoothing models, which also have
			// analyseAndCompleteDataSets run first; the regression models take the data sets as
			// they are.
			boolean trunc = false;
			if ("TRIPLEEXPONENTIAL".equals(method)) {
				/* ---- Triple Exponential ---- */
				
				analyseAndCompleteDataSets(context);
				
				model = TripleExponentialSmoothingModel.getBestFitModel(dataDataSet);
				trunc = true;
			} else if ("DOUBLEEXPONENTIAL".equals(method)) {
				/* ---- Double Exponential ---- */
				
				analyseAndCompleteDataSets(context);
				
				model = DoubleExponentialSmoothingModel.getBestFitModel(dataDataSet);
				trunc = true;
			} else if ("SIMPLEEXPONENTIAL".equals(method)) {
				/* ---- Single Exponential ---- */
				
				analyseAndCompleteDataSets(context);
				
				model = SimpleExponentialSmoothingModel.getBestFitModel(dataDataSet);
				trunc = true;
			} else if ("POLYNOMIALREGRESSION".equals(method)) {
				/* ---- Polynomial Regression (9) ---- */
				
				model = new PolynomialRegressionModel("t",9);
			} else if ("LINEARREGRESSION".equals(method)) {
				/* ---- Linear Regression ---- */
				
				model = new RegressionModel("t");
			}
			
			return doForecast(model, dataDataSet, forecastDataSet, context, trunc);
		}
	}
	
	/**
	 * Accepts the forecast when at least 75% of its values are finite: 6 of 8 gives 0.75 and
	 * passes, while 5 of 8 gives 0.625 and fails. An empty set computes 0 divided by 0.0f, which
	 * is NaN and fails the comparison, so it returns false.
	 */
	protected boolean dataOk(DataSet forecast) {
		DataPoint d[] = forecast.toArray(new DataPoint[0]);
		int ok = 0;
		for (int i=0;i<d.length;i++) {
			DataPoint dp = d[i];
			if (!Double.isInfinite(dp.getDependentValue()) && !Double.isNaN(dp.getDependentValue())) ok++;
		}
		float per = ok / (float)forecast.size();
		if (per >= 0.75f) return true;
		return false;
	}
	
	/**
	 * Fits the model to dataDataSet, forecasts into forecastDataSet and returns that same object.
	 * With trunc set, truncateData runs between init and forecast, and removeAddedDataValues runs
	 * only after the forecast; with trunc false neither context step runs.
	 */
	protected DataSet doForecast(ForecastingModel model,DataSet dataDataSet,DataSet forecastDataSet,SameIntervalAnalyticFunction.DataContext context,boolean trunc) {
		model.init(dataDataSet);
		if (trunc) truncateData(model, context);
		model.forecast(forecastDataSet);
		if (trunc) removeAddedDataValues(context);
		return forecastDataSet;
	}
}
