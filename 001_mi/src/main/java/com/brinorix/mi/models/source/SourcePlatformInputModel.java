package com.brinorix.mi.models.source;

/**
 * One setting of a data source being created with the simple source wizard (host, database, user,
 * ...), by its key, with the value entered.
 */
public interface SourcePlatformInputModel {

	/**
	 * @return the key of the setting, e.g. PORT
	 */
	public String getUniqueKey();

	/**
	 * @return the value entered, or null
	 */
	public Object getValue();

	/**
	 * @return the value the setting has when nothing is entered, or null
	 */
	public Object getDefaultValue();
}
