package com.brinorix.mi.interfaces;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * An advanced analytical function: it computes the values of one column of a report's data set
 * from the values of that column (and of the fields its parameters name), row by row. It may
 * also remove rows from the data set or add rows to it.
 *
 * <p>A function runs in three steps: preAnalyticFunction() receives a copy of all the values of
 * the column, then applyAnalyticFunction() is called for each row with the row's value and
 * returns the new value, then the rows removed are dropped and the rows added are appended.
 * applyToDataSet() runs all three on a data set.</p>
 */
public abstract class AnalyticalFunction extends UserInputParameters {

	private static final long serialVersionUID = 1L;

	private int dataSetWidth = 0;
	private int columnInDataSet = 0;
	private Map<String, Integer> fieldColumns = new HashMap<String, Integer>();
	private TreeSet<Integer> removedRows = new TreeSet<Integer>();
	private List<Object[]> addedRows = new ArrayList<Object[]>();

	/**
	 * The name of the function as it is offered to the user.
	 */
	public abstract String getName();

	/**
	 * What the function does.
	 */
	public abstract String getDescription();

	/**
	 * The heading of a column the function is applied to.
	 *
	 * @param columnHeading the heading of the column without the function
	 */
	public abstract String getColumnHeading(String columnHeading);

	/**
	 * The category the function is listed under.
	 */
	public abstract String getCategory();

	/**
	 * The native type code of the values the function returns.
	 */
	public abstract int getReturnType();

	/**
	 * Whether the function can be applied to a column of the given native type.
	 */
	public abstract boolean acceptsNativeType(int nativeType);

	/**
	 * Computes the value of one row.
	 *
	 * @param row   the index of the row in the data set
	 * @param value the value of the column in that row
	 * @return the new value of the column in that row
	 */
	public abstract Object applyAnalyticFunction(int row, Object value) throws Exception;

	/**
	 * Receives all the values of the column before the rows are computed, in row order. The array
	 * is a copy: a function may sort it. A function that needs only one row at a time does
	 * nothing here.
	 */
	public void preAnalyticFunction(Object[] data) throws Exception {
	}

	/**
	 * Whether the function may be applied to a report shown as a pivot table.
	 */
	public boolean isPivotEnabled() {
		return false;
	}

	/**
	 * Whether the result depends on the order of the rows.
	 */
	public boolean isOrderDependant() {
		return false;
	}

	/**
	 * Whether the column of the function is charted even when the column is hidden.
	 */
	public boolean isSuitableForCharting() {
		return false;
	}

	/**
	 * The key the function controls a pivot table with, or null when it controls none.
	 */
	public String getPivotControlKey() {
		return null;
	}

	/**
	 * The number of columns of the data set.
	 */
	protected int getDataSetWidth() {
		return dataSetWidth;
	}

	/**
	 * The index of the column the function is applied to.
	 */
	protected int getColumnInDataSet() {
		return columnInDataSet;
	}

	/**
	 * The index of the column of the field chosen for a field parameter, or -1 when it has none.
	 */
	protected int getColumnForFieldParameter(String key) {
		Integer column = fieldColumns.get(key);
		return column == null ? -1 : column.intValue();
	}

	/**
	 * Appends a row (of getDataSetWidth() columns) to the data set after the rows are computed.
	 */
	protected void addRow(Object[] row) {
		addedRows.add(row);
	}

	/**
	 * Appends a row to the data set after the rows are computed, empty but for the value of the
	 * column of the function.
	 */
	protected void addNullRowWithData(Object value) {
		Object[] row = new Object[getDataSetWidth()];
		row[getColumnInDataSet()] = value;
		addRow(row);
	}

	/**
	 * Removes a row from the data set after the rows are computed.
	 */
	protected void removeRow(int row) {
		removedRows.add(Integer.valueOf(row));
	}

	/**
	 * Applies the function to a column of a data set: sets the field parameters to the data of
	 * their columns, runs preAnalyticFunction() on a copy of the column, replaces the value of the
	 * column in each row with the result of applyAnalyticFunction(), and returns the rows that
	 * were not removed followed by the rows added. The values of the other parameters must be set
	 * before.
	 *
	 * @param rows         the rows of the data set; their column is changed in place
	 * @param column       the index of the column the function is applied to
	 * @param fieldColumns the column index of the field chosen for each field parameter, by key
	 * @return the rows of the data set after the function
	 * @throws Exception when the function fails
	 */
	public List<Object[]> applyToDataSet(List<Object[]> rows, int column, Map<String, Integer> fieldColumns) throws Exception {
		this.dataSetWidth = rows.isEmpty() ? column + 1 : rows.get(0).length;
		this.columnInDataSet = column;
		this.fieldColumns = fieldColumns == null ? new HashMap<String, Integer>() : new HashMap<String, Integer>(fieldColumns);
		this.removedRows = new TreeSet<Integer>();
		this.addedRows = new ArrayList<Object[]>();

		for (Map.Entry<String, Integer> e : this.fieldColumns.entrySet()) {
			Object[] fieldData = new Object[rows.size()];
			for (int i = 0; i < rows.size(); i++) {
				fieldData[i] = rows.get(i)[e.getValue().intValue()];
			}
			setParameterValue(e.getKey(), fieldData);
		}

		Object[] data = new Object[rows.size()];
		for (int i = 0; i < rows.size(); i++) {
			data[i] = rows.get(i)[column];
		}
		preAnalyticFunction(data);

		for (int i = 0; i < rows.size(); i++) {
			Object[] row = rows.get(i);
			row[column] = applyAnalyticFunction(i, row[column]);
		}

		List<Object[]> result = new ArrayList<Object[]>(rows.size() + addedRows.size());
		for (int i = 0; i < rows.size(); i++) {
			if (!removedRows.contains(Integer.valueOf(i))) {
				result.add(rows.get(i));
			}
		}
		result.addAll(addedRows);
		return result;
	}
}
