package com.brinorix.mi.models.source;

import java.util.List;
import java.util.Map;

/**
 * A data source being created with the simple source wizard: the kind of source (its platform
 * class), its name and description, the settings entered and the state of the connection test.
 */
public interface CreateSimpleSourceModel {

	/**
	 * @return the class name of the source platform
	 */
	public String getSourceClassName();

	public String getSourceName();

	public String getSourceDescription();

	/**
	 * @return the settings and their values
	 */
	public List<SourcePlatformInputModel> getCustomParameters();

	/**
	 * @return AVAILABLE or UNAVAILABLE after a connection test, else null
	 */
	public String getAvailability();

	/**
	 * @return the predefined content offered for import with the new source, as passed between
	 *         the wizard's steps
	 */
	public List<Map<String, Object>> getPredefinedContents();
}
