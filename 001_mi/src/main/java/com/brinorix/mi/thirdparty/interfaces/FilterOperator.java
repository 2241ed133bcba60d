package com.brinorix.mi.thirdparty.interfaces;

/**
 * The comparisons a third-party data set can filter a column or filter with; each name is the
 * operator code of a report filter.
 */
public enum FilterOperator
{
	EQUAL,
	NOTEQUAL,
	GREATER,
	GREATEREQUAL,
	LESS,
	LESSEQUAL,
	BETWEEN,
	NOTBETWEEN,
	INLIST,
	NOTINLIST,
	CONTAINS,
	NOTCONTAINS,
	STARTSWITH,
	ENDSWITH,
	LIKE,
	NOTLIKE,
	ISNULL,
	ISNOTNULL,
	ISEMPTYSTRING,
	ISNOTEMPTYSTRING
}
