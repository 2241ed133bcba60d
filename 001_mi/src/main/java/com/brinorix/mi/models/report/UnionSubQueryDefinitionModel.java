package com.brinorix.mi.models.report;

import java.util.List;

/**
 * A union sub query: the sub query's rows are added under the report's, field by field.
 */
public interface UnionSubQueryDefinitionModel extends SubQueryDefinitionModel {

	public List<UnionLinkFieldModel> getLinkFields();

	/**
	 * @return true to keep duplicate rows (UNION ALL)
	 */
	public boolean isShowDuplicateRecords();
}
