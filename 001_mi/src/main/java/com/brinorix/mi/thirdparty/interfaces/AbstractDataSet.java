package com.brinorix.mi.thirdparty.interfaces;

import java.io.Serializable;

/**
 * A data set a third-party data source offers (what a table is to a database).
 */
public abstract class AbstractDataSet implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * @return the name the data set is asked for by
	 */
	public abstract String getDataSetName();
}
