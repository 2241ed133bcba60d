/*
 * Checks the analytical functions end to end: each test looks one up in AnalyticalFunctionList by
 * its full class name in this package, sets its parameters as text pairs and runs applyToDataSet
 * on a six-row data set. It then compares one column of the result, rendered as a list. The
 * helpers rows, apply and col form that path in order. rows builds a new list on every call, so a
 * function that drops, adds or rewrites rows in one test leaves the others untouched. The worked
 * numbers below use the value column 5, 9, 7, 9, 2, 4 (total 36, mean 6) and the other column 10,
 * 3, 7, 1, 4, 8.
 */
package com.brinorix.mi.custom.analytic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.brinorix.mi.interfaces.AnalyticalFunction;
import com.brinorix.mi.util.AnalyticalFunctionList;

/**
 * The analytical functions, taken from AnalyticalFunctionList by class name, given their parameter
 * values as text (as a report stores them) and applied to a column of a data set through
 * applyToDataSet, the entry of the report run.
 */
public class AnalyticalFunctionsTest {

	/** Columns: 0 name, 1 month (2024-01-01 ...), 2 value, 3 other value, 4 group, 5 day (2024-01-01 ...). */
	private static List<Object[]> rows() {
		// The values are chosen so ranks, ties and group means come out small: 9 appears twice
		// (rows b and d) to test ties, group N (a to c) holds 5, 9, 7 with mean 7, and group S (d
		// to f) holds 9, 2, 4 with mean 5.
		int[] value = { 5, 9, 7, 9, 2, 4 };
		int[] other = { 10, 3, 7, 1, 4, 8 };
		List<Object[]> rows = new ArrayList<Object[]>();
		// Each date string is built by appending a single digit, so the row count must stay below
		// 10 for Date.valueOf to get a valid month and day.
		for (int i = 0; i < 6; i++)
			rows.add(new Object[] { "abcdef".substring(i, i + 1), Date.valueOf("2024-0" + (i + 1) + "-01"), new BigDecimal(value[i]),
					new BigDecimal(other[i]), i < 3 ? "N" : "S", Date.valueOf("2024-01-0" + (i + 1)) });
		return rows;
	}

	/** Applies a function to a column; fields lists KEY=column of its field parameters, params its key, value pairs. */
	private static List<Object[]> apply(String function, int column, String fields, String... params) throws Exception {
		// The function is named by its simple class name, qualified with this test's package.
		AnalyticalFunction af = AnalyticalFunctionList.getInstance().getAnalyticalFunction(AnalyticalFunctionsTest.class.getPackage().getName() + "." + function);
		// Params are read two at a time, so they must come as key, value pairs; an odd count runs
		// past the end of the array.
		for (int i = 0; i < params.length; i += 2)
			af.setParameterValue(params[i], params[i + 1]);
		Map<String, Integer> fieldColumns = new HashMap<String, Integer>();
		// An empty fields string splits into one empty entry, which the length check skips,
		// leaving the map empty; every other entry must be KEY=number or Integer.valueOf throws.
		for (String f : fields.split(","))
			if (f.length() > 0)
				fieldColumns.put(f.split("=")[0], Integer.valueOf(f.split("=")[1]));
		// The column index is the column the function works on; the result is the list the
		// function returns, which may hold fewer or more rows than the six given.
		return af.applyToDataSet(rows(), column, fieldColumns);
	}

	/** The values of a column, numbers rounded to 2 places. */
	private static String col(List<Object[]> rows, int column) {
		List<String> values = new ArrayList<String>();
		for (Object[] row : rows) {
			Object v = row[column];
			// Numbers go through their toString into BigDecimal, are rounded half up to two places
			// and lose trailing zeros, so 25.00 prints as 25 and 5/36 of 100 as 13.89; anything
			// else, null included, prints through String.valueOf.
			values.add(v instanceof Number ? new BigDecimal(v.toString()).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString() : String.valueOf(v));
		}
		return values.toString();
	}

	@Test
	public void listsTheFunctionsThatTakeANativeType() {
		// Functions are listed per native type code; only membership is checked, so the lists may
		// hold other functions as well, and DaysBetween must be in the type 3 list but not in the
		// type 1 list.
		List<String> numeric = new ArrayList<String>(), date = new ArrayList<String>();
		for (AnalyticalFunction af : AnalyticalFunctionList.getInstance().getAnalyticalFunctions(1))
			numeric.add(af.getClass().getSimpleName());
		for (AnalyticalFunction af : AnalyticalFunctionList.getInstance().getAnalyticalFunctions(3))
			date.add(af.getClass().getSimpleName());
		assertTrue(numeric.toString(), numeric.contains("RankAscendingAnalyticFunction") && numeric.contains("TrendAnalyticFunction"));
		assertFalse(numeric.contains("DaysBetweenAnalyticFunction"));
		assertTrue(date.toString(), date.contains("DaysBetweenAnalyticFunction") && date.contains("DateExtrapolationAnalyticFunction"));
	}

	@Test
	public void ranksDistinctValues() throws Exception {
		// The ranking is dense and the ascending function puts the largest first: 9 gets 1 on both
		// rows, 7 gets 2, 5 gets 3, 4 gets 4 and 2 gets 5; the descending function reverses this,
		// with 2 taking rank 1.
		assertEquals("[3, 1, 2, 1, 5, 4]", col(apply("RankAscendingAnalyticFunction", 2, ""), 2));
		assertEquals("[3, 5, 4, 5, 1, 2]", col(apply("RankDescendingAnalyticFunction", 2, ""), 2));
	}

	@Test
	public void topNKeepsTheRowsOfTheLargestValues() throws Exception {
		// NUMDISPLAY 2 on the other column keeps the rows of its two largest values, a (10) and f
		// (8), and replaces their values with their ranks 1 and 2.
		List<Object[]> top = apply("TopAnalyticFunction", 3, "", "NUMDISPLAY", "2");
		assertEquals("[a, f]", col(top, 0));
		assertEquals("[1, 2]", col(top, 3));
	}

	@Test
	public void topNWithTiesKeepsEveryRowOfTheLastRank() throws Exception {
		// With one place asked for, both rows that hold the largest value 9 are kept: b and d.
		assertEquals("[b, d]", col(apply("TopAnalyticFunctionWithTies", 2, "", "NUMDISPLAY", "1"), 0));
	}

	@Test
	public void bottomNKeepsTheRowsOfTheSmallestValues() throws Exception {
		// The three smallest values are 2 (e), 4 (f) and 5 (a); the rows stay in their data set
		// order a, e, f, while the column holds each one's rank from the smallest: 3, 1 and 2.
		List<Object[]> bottom = apply("BottomAnalyticFunction", 2, "", "NUMDISPLAY", "3");
		assertEquals("[a, e, f]", col(bottom, 0));
		assertEquals("[3, 1, 2]", col(bottom, 2));
	}

	@Test
	public void percentageOfTotalKeepsTheRowsPastTheCutOff() throws Exception {
		// Each value becomes its share of the total 36, for example 5/36 = 13.89. BOTTOM with
		// CUTOFF 20 keeps the rows under 20 percent and drops b and d at 25. With TOP and CUTOFF
		// 80 only b and d remain, and c at 19.44 falls out.
		List<Object[]> bottom = apply("TopPercentageOfTotalAnalyticFunction", 2, "", "CUTOFF", "20", "TOPBOTTOM", "BOTTOM");
		assertEquals("[a, c, e, f]", col(bottom, 0));
		assertEquals("[13.89, 19.44, 5.56, 11.11]", col(bottom, 2));
		assertEquals("[b, d]", col(apply("TopPercentageOfTotalAnalyticFunction", 2, "", "CUTOFF", "80", "TOPBOTTOM", "TOP"), 0));
	}

	@Test
	public void accumulativePercentageKeepsTheLargestRowsUpToTheCutOff() throws Exception {
		// Taken largest first, b and d (9 each) reach 18/36 = 50 percent, the cut-off, so no
		// further row is taken; the column shows each row's own share, 25, not the running total.
		List<Object[]> top = apply("TopAccumulativePercentageAnalyticFunction", 2, "", "CUTOFF", "50", "TOPBOTTOM", "TOP");
		assertEquals("[b, d]", col(top, 0));
		assertEquals("[25, 25]", col(top, 2));
	}

	@Test
	public void percentageOfTotal() throws Exception {
		// These are the same shares of 36, with every row kept in its order because no cut-off is
		// set.
		assertEquals("[13.89, 25, 19.44, 25, 5.56, 11.11]", col(apply("PercentageOfTotalAnalyticFunction", 2, ""), 2));
	}

	@Test
	public void percentageAgainstTheColumnOfAFieldParameter() throws Exception {
		// Each value is divided by the FIELD column of its row and multiplied by 100: 5/10 = 50,
		// 9/3 = 300, 9/1 = 900.
		assertEquals("[50, 300, 100, 900, 50, 50]", col(apply("PercentageAgainstColumnAnalyticalFunction", 2, "FIELD=3"), 2));
	}

	@Test
	public void deltaFromNRowsBackDropsTheRowsWithoutOne() throws Exception {
		// Each row is compared with the row two back, as a percentage of that older value: c gives
		// (7 - 5)/5 = 40 and e gives (2 - 7)/7 = -71.43. Rows a and b have no row two back, and
		// DROP true removes them.
		List<Object[]> delta = apply("DeltaFromNAnalyticalFunction", 2, "", "LASTN", "2", "DROP", "true", "PERCENTAGE", "true");
		assertEquals("[c, d, e, f]", col(delta, 0));
		assertEquals("[40, 0, -71.43, -55.56]", col(delta, 2));
	}

	@Test
	public void deviationsWithinTheGroupsOfADimension() throws Exception {
		// Grouped on the text column 4, group N has mean 7 and group S mean 5, so the absolute
		// deviations are 2, 2, 0 and 4, 3, 1. The standard deviation is the population one: N
		// gives sqrt(8/3) = 1.63 and S gives sqrt(26/3) = 2.94, repeated on each row of its group.
		assertEquals("[2, 2, 0, 4, 3, 1]", col(apply("DeviationAnalyticalFunction", 2, "DIMENSION=4", "GROUP", "YES", "ABSOLUTE", "true"), 2));
		assertEquals("[1.63, 1.63, 1.63, 2.94, 2.94, 2.94]", col(apply("StandardDeviationAnalyticalFunction", 2, "DIMENSION=4", "GROUP", "YES"), 2));
	}

	@Test
	public void deviationsWithinTheGroupsOfADimensionThatIsNotText() throws Exception {
		// The other column and the month column hold a different value on every row, so each group
		// has one row, and its deviation and standard deviation are both 0.
		assertEquals("[0, 0, 0, 0, 0, 0]", col(apply("DeviationAnalyticalFunction", 2, "DIMENSION=3", "GROUP", "YES"), 2));
		assertEquals("[0, 0, 0, 0, 0, 0]", col(apply("StandardDeviationAnalyticalFunction", 2, "DIMENSION=1", "GROUP", "YES"), 2));
	}

	@Test
	public void deviationsOfWholeNumbersKeepTheFractionOfTheMean() throws Exception {
		// The other column sums to 33 over 6 rows, a mean of 5.5, so 10 gives 4.5 and 3 gives
		// -2.5.
		assertEquals("[4.5, -2.5, 1.5, -4.5, -1.5, 2.5]", col(apply("DeviationAnalyticalFunction", 3, ""), 3));
	}

	@Test
	public void scoresOfWholeNumbersKeepTheirFractions() throws Exception {
		// Each score is (value - mean) / population standard deviation: the mean is 6 and the
		// deviation sqrt(40/6) = 2.58, so 5 gives -1/2.58 = -0.39 and 9 gives 1.16.
		assertEquals("[-0.39, 1.16, 0.39, 1.16, -1.55, -0.77]", col(apply("PopulationScoreAnalyticalFunction", 2, ""), 2));
	}

	@Test
	public void scoresOfCounts() throws Exception {
		List<Object[]> rows = new ArrayList<Object[]>();
		for (long n = 1; n <= 3; n++)
			rows.add(new Object[] { Long.valueOf(n) });
		AnalyticalFunction af = AnalyticalFunctionList.getInstance().getAnalyticalFunction(PopulationScoreAnalyticalFunction.class.getName());
		// The Long values 1, 2, 3 have mean 2 and population deviation sqrt(2/3) = 0.816, giving
		// -1.22, 0 and 1.22; the field map is null because this function takes no field parameter.
		assertEquals("[-1.22, 0, 1.22]", col(af.applyToDataSet(rows, 0, null), 0));
	}

	@Test
	public void quartilesByPositionInOrder() throws Exception {
		// Rows are placed by their position in ascending order 2 (e), 4 (f), 5 (a), 7 (c), 9 (b),
		// 9 (d): e and f fall in quartile 1, a in 2, c and b in 3 and d in 4, so the two 9s land
		// in different quartiles.
		assertEquals("[2, 3, 3, 4, 1, 1]", col(apply("QuartileAnalyticalFunction", 2, ""), 2));
	}

	@Test
	public void trendFitsTheValuesAndAddsForecastRows() throws Exception {
		// A least-squares line over the six values at positions 1 to 6 has slope -12/17.5 = -0.686
		// and passes through the mean 6 at position 3.5, giving 7.71 for the first row. Two
		// forecast rows follow, one day apart in the DATEFIELD column.
		List<Object[]> trend = apply("TrendAnalyticFunction", 2, "DATEFIELD=5", "METHOD", "LINEARREGRESSION", "PERIODS", "2", "INTERVAL", "DAY");
		assertEquals("[7.71, 7.03, 6.34, 5.66, 4.97, 4.29, 3.6, 2.91]", col(trend, 2));
		// The last forecast row falls two days after the last day, 2024-01-06.
		assertEquals("2024-01-08", trend.get(7)[5].toString());
	}

	@Test
	public void dateExtrapolationAddsFutureDates() throws Exception {
		// With QUARTER and two periods, the months column gains rows three and six months after
		// 2024-06-01; the value column of each new row is null.
		List<Object[]> dates = apply("DateExtrapolationAnalyticFunction", 1, "", "PERIODS", "2", "INTERVAL", "QUARTER");
		assertEquals(8, dates.size());
		assertEquals("[2024-09-01, null]", "[" + dates.get(6)[1] + ", " + dates.get(6)[2] + "]");
		assertEquals("2024-12-01", dates.get(7)[1].toString());
	}

	@Test
	public void daysBetweenTwoDateFields() throws Exception {
		// The result is the column's date minus the DATEFIELD date, in days: row b gives 2 January
		// minus 1 February = -30, and row c gives 3 January minus 1 March 2024 = -58 across the
		// leap-year February. ABSOLUTE drops the sign.
		assertEquals("[0, -30, -58, -88, -117, -147]", col(apply("DaysBetweenDateAnalyticFunction", 5, "DATEFIELD=1"), 5));
		assertEquals("[0, 30, 58, 88, 117, 147]", col(apply("DaysBetweenDateAnalyticFunction", 5, "DATEFIELD=1", "ABSOLUTE", "true"), 5));
	}

	@Test
	public void concatenatesAnotherField() throws Exception {
		// The column's own value comes first, then a space, then the FIELD value, so N and a give
		// N a.
		assertEquals("[N a, N b, N c, S d, S e, S f]", col(apply("ConcatenateAnalyticFunction", 4, "FIELD=0", "SPACE", "true"), 4));
	}

	@Test
	public void removeByValueDropsTheRowsAboveTheValue() throws Exception {
		// The rows whose value is above 5 are removed (b 9, c 7, d 9); a, at exactly 5, stays.
		assertEquals("[a, e, f]", col(apply("RemoveByValueFunction", 2, "", "NUMDISPLAY", "5", "DIRECTION", "ABOVE"), 0));
	}

	@Test
	public void truncateKeepsTheLastRows() throws Exception {
		// BOTTOM keeps the last NUMDISPLAY rows in data set order, not the smallest values.
		assertEquals("[e, f]", col(apply("TruncateDatasetFunction", 2, "", "NUMDISPLAY", "2", "DIRECTION", "BOTTOM"), 0));
	}

	@Test
	public void removeFirstRowKeepsTheOtherRowsWithTheirValues() throws Exception {
		// Only the first row is removed; the rest keep their values unchanged.
		assertEquals("[9, 7, 9, 2, 4]", col(apply("RemoveFirstRowFunction", 2, ""), 2));
	}
}
