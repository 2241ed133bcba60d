package com.brinorix.mi.models.report;

/**
 * An intersect sub query: only rows whose field value the sub query also returns are kept.
 */
public interface IntersectSubQueryDefinitionModel extends SubQueryDefinitionModel {

	/**
	 * @return the report's field compared
	 */
	public ReportFieldModel getMasterField();

	/**
	 * @return the sub query's field compared
	 */
	public ReportFieldModel getSubField();
}
