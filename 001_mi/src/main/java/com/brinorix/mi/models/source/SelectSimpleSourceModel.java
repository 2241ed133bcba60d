package com.brinorix.mi.models.source;

import java.util.List;
import java.util.Map;

/**
 * The data sources a new report can be built on, and whether the user may create another.
 */
public interface SelectSimpleSourceModel {

	/**
	 * @return one entry per data source the user may read: sourceId, name, description, writable
	 *         and selected
	 */
	public List<Map<String, Object>> getDataSources();

	public boolean isUserCanCreateDataSource();
}
