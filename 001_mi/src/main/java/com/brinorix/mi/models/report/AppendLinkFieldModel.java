package com.brinorix.mi.models.report;

/**
 * A join condition of an append sub query: the report's field, the sub query's field and the
 * operator comparing them.
 */
public interface AppendLinkFieldModel {

	public ReportFieldModel getMasterField();

	public ReportFieldModel getSubField();

	public String getOperator();
}
