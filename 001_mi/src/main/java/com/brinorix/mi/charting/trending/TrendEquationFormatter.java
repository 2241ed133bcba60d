/*
 * Builds a readable equation string for a fitted forecasting model. getEquation tests the model
 * against each known model class in turn and writes the first match: regressions as y = intercept
 * plus signed terms, a moving average as its window sum, and the smoothing models as update
 * equations with each constant and its complement. Every number goes through the one shared
 * format, and signed terms are all written by appendTerm. An unmatched model gives its simple
 * class name.
 */
package com.brinorix.mi.charting.trending;

import java.text.DecimalFormat;
import java.util.Iterator;
import java.util.Map;

import com.brinorix.mi.charting.trending.models.YfDoubleExponentialSmoothingModel;
import com.brinorix.mi.charting.trending.models.YfSimpleExponentialSmoothingModel;
import com.brinorix.mi.charting.trending.models.YfTripleExponentialSmoothingModel;

import net.sourceforge.openforecast.ForecastingModel;
import net.sourceforge.openforecast.models.MovingAverageModel;
import net.sourceforge.openforecast.models.MultipleLinearRegressionModel;
import net.sourceforge.openforecast.models.PolynomialRegressionModel;
import net.sourceforge.openforecast.models.RegressionModel;

/**
 * Writes the equation of a fitted trend or forecast model, with its coefficients formatted by
 * the given number format. A regression gives y in terms of its variables; a moving average its
 * window; the exponential smoothing models their update equations and constants. The triple flag
 * writes a double smoothing model in the triple form, with no seasonal term.
 */
public class TrendEquationFormatter {
	private ForecastingModel model;
	private DecimalFormat format;
	private boolean tripleEquation;

	public TrendEquationFormatter(ForecastingModel model, DecimalFormat format, boolean tripleEquation) {
		this.model = model;
		this.format = format;
		this.tripleEquation = tripleEquation;
	}

	public String getEquation() {
		if (model instanceof MultipleLinearRegressionModel) {
			MultipleLinearRegressionModel regression = (MultipleLinearRegressionModel) model;
			StringBuffer sb = new StringBuffer("y = ");
			sb.append(format.format(regression.getIntercept()));
			// Each named coefficient becomes one signed term, in the order the coefficient map
			// iterates.
			for (Iterator<Map.Entry<String, Double>> i = regression.getCoefficients().entrySet().iterator(); i.hasNext();) {
				Map.Entry<String, Double> e = i.next();
				appendTerm(sb, e.getValue(), e.getKey());
			}
			return sb.toString();
		}
		if (model instanceof RegressionModel) {
			RegressionModel regression = (RegressionModel) model;
			StringBuffer sb = new StringBuffer("y = ");
			sb.append(format.format(regression.getIntercept()));
			appendTerm(sb, regression.getSlope(), regression.getIndependentVariable());
			return sb.toString();
		}
		if (model instanceof PolynomialRegressionModel) {
			PolynomialRegressionModel polynomial = (PolynomialRegressionModel) model;
			double[] coefficients = polynomial.getCoefficients();
			StringBuffer sb = new StringBuffer("y = ");
			// Index 0 is the constant, and an empty array writes a formatted zero; with
			// coefficients {1, 2, -3}, variable x and a format such as 0.##, this gives y = 1 + 2x
			// - 3x^2.
			sb.append(format.format(coefficients.length > 0 ? coefficients[0] : 0));
			for (int i = 1; i < coefficients.length; i++) {
				appendTerm(sb, coefficients[i], i == 1 ? polynomial.getIndependentVariable() : polynomial.getIndependentVariable() + "^" + i);
			}
			return sb.toString();
		}
		if (model instanceof MovingAverageModel) {
			int periods = ((MovingAverageModel) model).getNumberOfPeriods();
			StringBuffer sb = new StringBuffer("F(t) = (");
			// With a window of 3 this writes F(t) = (y(t-1) + y(t-2) + y(t-3)) / 3, so the window
			// is read off the terms and the divisor.
			for (int i = 1; i <= periods; i++) {
				if (i > 1)
					sb.append(" + ");
				sb.append("y(t-").append(i).append(')');
			}
			sb.append(") / ").append(periods);
			return sb.toString();
		}
		if (model instanceof YfSimpleExponentialSmoothingModel) {
			double alpha = ((YfSimpleExponentialSmoothingModel) model).getAlpha();
			// The second weight is the complement of alpha, so alpha 0.3 shows as S(t) = 0.3 y(t)
			// + 0.7 S(t-1).
			return "S(t) = " + format.format(alpha) + " y(t) + " + format.format(1 - alpha) + " S(t-1); F(t+m) = S(t)";
		}
		if (model instanceof YfDoubleExponentialSmoothingModel) {
			YfDoubleExponentialSmoothingModel holt = (YfDoubleExponentialSmoothingModel) model;
			// Passing gamma 0 prints the seasonal update as I(t) = 0 (y(t) - S(t)) + 1 I(t-L), so
			// the triple layout is kept while the seasonal constant is zero.
			if (tripleEquation)
				return tripleEquation(holt.getAlpha(), holt.getBeta(), 0);
			return "S(t) = " + format.format(holt.getAlpha()) + " y(t) + " + format.format(1 - holt.getAlpha()) + " (S(t-1) + b(t-1)); "
					+ "b(t) = " + format.format(holt.getBeta()) + " (S(t) - S(t-1)) + " + format.format(1 - holt.getBeta()) + " b(t-1); "
					+ "F(t+m) = S(t) + m b(t)";
		}
		if (model instanceof YfTripleExponentialSmoothingModel) {
			YfTripleExponentialSmoothingModel winters = (YfTripleExponentialSmoothingModel) model;
			return tripleEquation(winters.getAlpha(), winters.getBeta(), winters.getGamma());
		}
		// Models not matched above still give a label rather than an error.
		return model.getClass().getSimpleName();
	}

	private String tripleEquation(double alpha, double beta, double gamma) {
		return "S(t) = " + format.format(alpha) + " (y(t) - I(t-L)) + " + format.format(1 - alpha) + " (S(t-1) + b(t-1)); "
				+ "b(t) = " + format.format(beta) + " (S(t) - S(t-1)) + " + format.format(1 - beta) + " b(t-1); "
				+ "I(t) = " + format.format(gamma) + " (y(t) - S(t)) + " + format.format(1 - gamma) + " I(t-L); "
				+ "F(t+m) = S(t) + m b(t) + I(t-L+m)";
	}

	private void appendTerm(StringBuffer sb, double coefficient, String variable) {
		// The sign picks the joining operator and only the magnitude is printed, so -2.5 with
		// variable t appends " - 2.5t"; the variable follows with no space, and a null variable
		// leaves just the number.
		sb.append(coefficient < 0 ? " - " : " + ");
		sb.append(format.format(Math.abs(coefficient)));
		if (variable != null)
			sb.append(variable);
	}
}
