package com.brinorix.mi.util;

import com.brinorix.mi.interfaces.AnalyticalFunction;
import com.brinorix.util.BinaryClassLoaderCache;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Category;

/**
 * The advanced analytical functions: those of the application and those of the plug-ins loaded.
 * Each call hands out new instances, since a function holds the values of its parameters.
 */
public class AnalyticalFunctionList {

	private static final Category log = Category.getInstance(AnalyticalFunctionList.class.getName());

	private static final String PACKAGE = "com.brinorix.mi.custom.analytic.";

	/** The analytical functions of the application, in the order they are listed. */
	private static final String[] FUNCTIONS = {
		"RankAscendingAnalyticFunction", "RankDescendingAnalyticFunction", "Top10AnalyticFunction",
		"TopAnalyticFunction", "TopAnalyticFunctionWithTies", "BottomAnalyticFunction",
		"TopPercentageOfTotalAnalyticFunction", "TopAccumulativePercentageAnalyticFunction",
		"DecileAnalyticalFunction", "QuartileAnalyticalFunction", "PopulationScoreAnalyticalFunction",
		"PercentageOfTotalAnalyticFunction", "PercentageAgainstMaximumAnalyticFunction",
		"PercentageAgainstAbsoluteMaximumAnalyticFunction", "PercentageOfInitialValueAnalyticFunction",
		"PercentageAgainstColumnAnalyticalFunction", "PercentageChangeAgainstColumnAnalyticalFunction",
		"SubtractionOfColumnAnalyticalFunction", "DeltaFromLastAnalyticalFunction", "DeltaFromNAnalyticalFunction",
		"DeviationAnalyticalFunction", "DeviationFromLastAnalyticalFunction", "StandardDeviationAnalyticalFunction",
		"TrendAnalyticFunction", "TripleExponentialSmoothingAnalyticFunction", "PolynomialRegressionAnalyticFunction",
		"DateExtrapolationAnalyticFunction", "DaysBetweenAnalyticFunction", "DaysBetweenDateAnalyticFunction",
		"ConcatenateAnalyticFunction", "RemoveByValueFunction", "RemoveFirstRowFunction", "TruncateDatasetFunction" };

	private static AnalyticalFunctionList instance = null;

	private AnalyticalFunctionList() {
	}

	public static synchronized AnalyticalFunctionList getInstance() {
		if (instance == null) instance = new AnalyticalFunctionList();
		return instance;
	}

	/**
	 * A new instance of every analytical function.
	 */
	public List<AnalyticalFunction> getAnalyticalFunctions() {
		List<AnalyticalFunction> list = new ArrayList<AnalyticalFunction>();
		for (String name : FUNCTIONS) {
			AnalyticalFunction af = getAnalyticalFunction(PACKAGE + name);
			if (af != null) list.add(af);
		}
		for (Class<?> c : BinaryClassLoaderCache.getInstance().getAvailableClasses(AnalyticalFunction.class)) {
			try {
				list.add((AnalyticalFunction) c.newInstance());
			} catch (Exception e) {
				log.error("Cannot create analytical function " + c.getName() + ": " + e);
			}
		}
		return list;
	}

	/**
	 * A new instance of every analytical function that can be applied to a column of the given
	 * native type.
	 */
	public List<AnalyticalFunction> getAnalyticalFunctions(int nativeType) {
		List<AnalyticalFunction> list = new ArrayList<AnalyticalFunction>();
		for (AnalyticalFunction af : getAnalyticalFunctions()) {
			if (af.acceptsNativeType(nativeType)) list.add(af);
		}
		return list;
	}

	/**
	 * A new instance of an analytical function by its class name; null when there is no such
	 * analytical function.
	 */
	public AnalyticalFunction getAnalyticalFunction(String className) {
		if (className == null) return null;
		try {
			Class<?> c = BinaryClassLoaderCache.getInstance().getClass(null, className);
			if (c == null) c = Class.forName(className);
			if (!AnalyticalFunction.class.isAssignableFrom(c)) {
				log.error(className + " is not an analytical function");
				return null;
			}
			return (AnalyticalFunction) c.newInstance();
		} catch (Exception e) {
			log.error("Cannot create analytical function " + className + ": " + e);
			return null;
		}
	}
}
