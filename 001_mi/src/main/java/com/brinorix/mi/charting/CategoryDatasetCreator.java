package com.brinorix.mi.charting;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Turns the rows of a report into one value per category: the rows are grouped by the text of
 * the category column, in the order the categories first appear, and the values of each group
 * are combined with the field's group function (SUM by default, AVG, MIN, MAX, COUNT,
 * COUNTDISTINCT). A null category is grouped under "".
 */
public class CategoryDatasetCreator {
	private String[] categoryArray;
	private BigDecimal[] valArray;

	public CategoryDatasetCreator(Object[][] data, int categoryPos, int valuePos, String groupFunctionCode) {
		Map<String, List<Object>> groups = new LinkedHashMap<String, List<Object>>();
		if (data != null) {
			for (Object[] row : data) {
				if (row == null)
					continue;
				String category = row[categoryPos] == null ? "" : row[categoryPos].toString();
				List<Object> values = groups.get(category);
				if (values == null) {
					values = new ArrayList<Object>();
					groups.put(category, values);
				}
				values.add(row[valuePos]);
			}
		}
		categoryArray = new String[groups.size()];
		valArray = new BigDecimal[groups.size()];
		int i = 0;
		for (Map.Entry<String, List<Object>> e : groups.entrySet()) {
			categoryArray[i] = e.getKey();
			BigDecimal value = GranularDatasetCreator.aggregate(e.getValue(), groupFunctionCode);
			valArray[i] = value == null ? BigDecimal.ZERO : value;
			i++;
		}
	}

	public String[] getCategoryArray() {
		return categoryArray;
	}

	/**
	 * The combined value of each category, in the order of getCategoryArray().
	 */
	public BigDecimal[] getValArray() {
		return valArray;
	}
}
