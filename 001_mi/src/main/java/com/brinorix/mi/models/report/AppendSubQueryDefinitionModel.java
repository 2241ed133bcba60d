package com.brinorix.mi.models.report;

import java.util.List;

/**
 * An append sub query: the sub query's fields are joined to the report's rows.
 */
public interface AppendSubQueryDefinitionModel extends SubQueryDefinitionModel {

	/**
	 * @return LEFT, FULL or INNER
	 */
	public String getJoinType();

	public List<AppendLinkFieldModel> getLinkFields();

	public boolean isShowDuplicateRecords();
}
