/*
 * Forecasts a series with OpenForecast's triple exponential smoothing, using the best-fit model
 * for the data. getForecastTimeSeries wraps both data sets in a DataContext and runs
 * analyseAndCompleteDataSets on it. It then fits the model, truncates, forecasts into
 * forecastDataSet and calls removeAddedDataValues, returning the same forecastDataSet it received.
 * The function offers no parameters of its own.
 */
package com.brinorix.mi.custom.analytic;

import com.brinorix.util.UtilString;

import net.sourceforge.openforecast.DataPoint;
import net.sourceforge.openforecast.DataSet;
import net.sourceforge.openforecast.models.AbstractTimeBasedModel;
import net.sourceforge.openforecast.models.TripleExponentialSmoothingModel;

import org.apache.log4j.Category;
import org.apache.log4j.Logger;

public class TripleExponentialSmoothingAnalyticFunction extends SameIntervalAnalyticFunction {
	private static final String cvsId = "$Id: TripleExponentialSmoothingAnalyticFunction.java,v 1.1 2013/11/28 23:55:21 asmith Exp $"; //$NON-NLS-1$

	protected static final Category log = Logger.getLogger(TripleExponentialSmoothingAnalyticFunction.class);

	@Override
	public String getCategory() {
		return UtilString.getResourceString("mi.text.statistical");
	}

	@Override
	public String getName() {
		return UtilString.getResourceString("mi.text.analytic.function.tripleexponential.name");
	}

	@Override
	public String getDescription() {
		return UtilString.getResourceString("mi.text.analytic.function.tripleexponential.description");
	}

	@Override
	public String getColumnHeading(String column) {
		return UtilString.getResourceString("mi.text.analytic.function.tripleexponential", new Object[]{column});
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
	 * Left empty, so this function offers no period count, interval or method choice.
	 */
	@Override
	protected void setupOpenForecastParameters() {

	}

	@Override
	protected DataSet getForecastTimeSeries(DataSet dataDataSet,DataSet forecastDataSet) {
		// Prints only the dependent values before analysis. The second dump below adds the t
		// values after analyseAndCompleteDataSets, so comparing the two shows what that step
		// changed.
		if (log.isDebugEnabled()) {
			DataPoint d[] = dataDataSet.toArray(new DataPoint[0]);
			DataPoint f[] = forecastDataSet.toArray(new DataPoint[0]);
			for (int i=0;i<Math.max(d.length,f.length);i++) {
				System.out.print(i+") ");
				if (i<d.length) System.out.print(d[i].getDependentValue());
				else System.out.print("  ");
				System.out.print(" , ");
				if (i<f.length) System.out.print(f[i].getDependentValue());
				else System.out.print("  ");
				System.out.println();
			}
		}
		
		DataContext context = new DataContext();
		context.dataDataSet = dataDataSet;
		context.forecastDataSet = forecastDataSet;
		
		analyseAndCompleteDataSets(context);
		
		if (log.isDebugEnabled()) {
			DataPoint d[] = dataDataSet.toArray(new DataPoint[0]);
			DataPoint f[] = forecastDataSet.toArray(new DataPoint[0]);
			for (int i=0;i<Math.max(d.length,f.length);i++) {
				System.out.print(i+") ");
				if (i<d.length) System.out.print(d[i].getIndependentValue("t")+"-"+d[i].getDependentValue()); //$NON-NLS-1$ //$NON-NLS-2$
				else System.out.print("  ");
				System.out.print(" , "); //$NON-NLS-1$
				if (i<f.length) System.out.print(f[i].getIndependentValue("t")+"-"+f[i].getDependentValue()); //$NON-NLS-1$ //$NON-NLS-2$
				else System.out.print("  ");
				System.out.println();
			}
		}
		
		log.debug("Periods per year: "+context.dataDataSet.getPeriodsPerYear()); //$NON-NLS-1$
		
		// The best-fit model is chosen from dataDataSet after analysis and is then initialized on
		// that same set.
		TripleExponentialSmoothingModel model = TripleExponentialSmoothingModel.getBestFitModel(dataDataSet);
		
		model.init(dataDataSet);
		// truncateData takes the initialized model, and removeAddedDataValues runs only once the
		// forecast is written, the same order doForecast uses in the trend function.
		truncateData((AbstractTimeBasedModel)model, context);
		model.forecast(forecastDataSet);
		removeAddedDataValues(context);
		
		return forecastDataSet;
	}

}
