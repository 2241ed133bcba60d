package com.brinorix.mi.models.report;

/**
 * A minus sub query: rows whose field value the sub query also returns are removed.
 */
public interface MinusSubQueryDefinitionModel extends SubQueryDefinitionModel {

	/**
	 * @return the report's field compared
	 */
	public ReportFieldModel getMasterField();

	/**
	 * @return the sub query's field compared
	 */
	public ReportFieldModel getSubField();
}
