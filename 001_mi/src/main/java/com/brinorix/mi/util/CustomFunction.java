package com.brinorix.mi.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A custom function (formula template): a piece of SQL with numbered arguments that a view field
 * can be built from. A field of a custom function is stored as NAME[{1|COLUMN|id}{2|VALUE|x}...],
 * and $n in the SQL of the function is replaced with the SQL of argument n.
 */
public class CustomFunction implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The pattern (a format string taking the argument index) that finds one argument in the
	 * stored arguments of a field: group 1 is COLUMN, VALUE or SYSDATE, group 2 the value, in which
	 * braces are escaped with a backslash.
	 */
	public static final String FunctionArgumentsPattern = "\\{%d\\|(COLUMN|VALUE|SYSDATE)\\|((\\\\[\\{\\}]|[^\\}])*)\\}";

	/**
	 * The data types of arguments and results.
	 */
	public enum DataType {
		TEXT, NUMERIC, DATE, TIME, DATETIME, TIMESTAMP, GEOMETRY
	}

	private final String name;
	private final String sql;
	private final DataType returnType;
	private final List<Argument> arguments;
	private final List<String> aggregateList;

	/**
	 * @param name          the name of the function
	 * @param sql           its SQL, with $n for argument n
	 * @param returnType    the data type of the result
	 * @param arguments     the arguments in order
	 * @param aggregateList the aggregations the function applies to its arguments (empty when it
	 *                      aggregates nothing)
	 */
	public CustomFunction(String name, String sql, DataType returnType, List<Argument> arguments, List<String> aggregateList) {
		this.name = name;
		this.sql = sql;
		this.returnType = returnType;
		this.arguments = Collections.unmodifiableList(new ArrayList<Argument>(arguments));
		this.aggregateList = Collections.unmodifiableList(new ArrayList<String>(aggregateList));
	}

	public String getName() {
		return name;
	}

	/**
	 * The SQL of the function, with $n for argument n.
	 */
	public String getSql() {
		return sql;
	}

	/**
	 * The data type of the result.
	 */
	public DataType getReturnType() {
		return returnType;
	}

	/**
	 * The arguments in order.
	 */
	public List<Argument> getArguments() {
		return arguments;
	}

	/**
	 * The argument with the given index, or null.
	 */
	public Argument getArgument(int index) {
		for (Argument argument : arguments) {
			if (argument.getIndex() == index) return argument;
		}
		return null;
	}

	/**
	 * The aggregations the function applies (e.g. SUM); empty when it aggregates nothing.
	 */
	public List<String> getAggregateList() {
		return aggregateList;
	}

	/**
	 * An argument of a custom function.
	 */
	public static class Argument implements Serializable {

		private static final long serialVersionUID = 1L;

		private final int index;
		private final String name;
		private final DataType datatype;

		/**
		 * @param index    the number of the argument ($index in the SQL)
		 * @param name     the name shown for the argument
		 * @param datatype the data type of the argument
		 */
		public Argument(int index, String name, DataType datatype) {
			this.index = index;
			this.name = name;
			this.datatype = datatype;
		}

		public int getIndex() {
			return index;
		}

		public String getName() {
			return name;
		}

		public DataType getDatatype() {
			return datatype;
		}
	}
}
