/*
 * Forecasts a numeric column over time by fitting a polynomial in t, the milliseconds since the
 * earliest date, with the OpenForecast polynomial regression model. The base class builds the
 * fitting and prediction sets. This class adds an ORDER parameter and fits the model in
 * getForecastTimeSeries.
 */
package com.brinorix.mi.custom.analytic;

import com.brinorix.mi.interfaces.UserInputParameters;
import com.brinorix.util.UtilString;

import net.sourceforge.openforecast.DataSet;
import net.sourceforge.openforecast.ForecastingModel;
import net.sourceforge.openforecast.models.PolynomialRegressionModel;

import org.apache.log4j.Category;

public class PolynomialRegressionAnalyticFunction extends OpenForecastAnalyticalFunction {
	private static final String cvsId = "$Id: PolynomialRegressionAnalyticFunction.java,v 1.7 2013/11/28 23:55:21 asmith Exp $";
	private final static Category log = Category.getInstance(PolynomialRegressionAnalyticFunction.class);

	@Override
	public String getCategory() {
		return UtilString.getResourceString("mi.text.statistical");
	}

	@Override
	public String getName() {
		return UtilString.getResourceString("mi.text.analytic.function.polynomial.name");
	}

	@Override
	public String getDescription() {
		return UtilString.getResourceString("mi.text.analytic.function.polynomial.description");
	}

	public String getColumnHeading(String column) {
		return UtilString.getResourceString("mi.text.analytic.function.polynomial", new Object[] { column });
	}

	public int getReturnType() {
		return 1;
	}

	@Override
	public boolean acceptsNativeType(int thisType) {
		return thisType == 1;
	}

	@Override
	protected void setupOpenForecastParameters() {
		// ORDER is an integer parameter that defaults to 4; because the base class calls this
		// method first, ORDER comes before the date column parameter.
		UserInputParameters.Parameter order = new UserInputParameters.Parameter();
		order.setUniqueKey("ORDER");
		order.setDisplayName(UtilString.getResourceString("mi.text.analytic.function.polynomial.parameter.order.name"));
		order.setDescription(UtilString.getResourceString("mi.text.analytic.function.polynomial.parameter.order.description"));
		order.setDataType(1);
		order.setDisplayType(2);
		order.setDefaultValue(new Integer(4));
		addParameter(order, true);
	}

	protected DataSet getForecastTimeSeries(DataSet allData, DataSet predictions) {
		// ORDER's value is read as any Number and truncated to an int.
		int order = ((Number) this.getParameterValue("ORDER")).intValue();
		// The model regresses on the independent variable named t, which the base class sets on
		// every observation.
		ForecastingModel model = new PolynomialRegressionModel("t", order);
		// init fits the model to the rows that have values; forecast then fills in a predicted
		// value on each point of predictions.
		model.init(allData);
		model.forecast(predictions);

		// The same predictions set is returned, and the base class reads the fitted values from
		// it.
		return predictions;
	}
}
