package com.brinorix.mi.models.report;

/**
 * A pair of fields matched by a union sub query: the report's field and the sub query's field
 * whose values are put under it.
 */
public interface UnionLinkFieldModel {

	public ReportFieldModel getMasterField();

	public ReportFieldModel getSubField();
}
