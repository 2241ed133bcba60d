package com.brinorix.mi.thirdparty.interfaces;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A column of a third-party data set: its name and type, and the aggregations and filter
 * operators it allows.
 */
public class ColumnMetaData implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final String columnName;
	private final DataType columnType;
	private final FieldType fieldType;
	private final List<AggregationType> availableAggregations;
	private final FilterOperator[] availableFilterOperators;

	/**
	 * @param columnName the name of the column
	 * @param columnType its data type
	 * @param fieldType dimension or metric, may be null
	 * @param availableAggregations the aggregations it allows, may be null for none
	 * @param availableFilterOperators the operators it can be filtered with, may be null for none
	 */
	public ColumnMetaData(String columnName, DataType columnType, FieldType fieldType, List<AggregationType> availableAggregations,
		FilterOperator[] availableFilterOperators)
	{
		this.columnName = columnName;
		this.columnType = columnType;
		this.fieldType = fieldType;
		this.availableAggregations = availableAggregations == null ? new ArrayList<AggregationType>() : availableAggregations;
		this.availableFilterOperators = availableFilterOperators == null ? new FilterOperator[0] : availableFilterOperators;
	}

	public String getColumnName()
	{
		return columnName;
	}

	public DataType getColumnType()
	{
		return columnType;
	}

	public FieldType getFieldType()
	{
		return fieldType;
	}

	public List<AggregationType> getAvailableAggregations()
	{
		return availableAggregations;
	}

	public FilterOperator[] getAvailableFilterOperators()
	{
		return availableFilterOperators;
	}

	@Override
	public String toString()
	{
		return columnName;
	}
}
