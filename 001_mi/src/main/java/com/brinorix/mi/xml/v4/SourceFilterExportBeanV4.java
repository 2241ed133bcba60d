package com.brinorix.mi.xml.v4;

import java.io.Serializable;

/**
 * A data source filter in a version 4 export file; a SQL query filter names its source.
 */
public class SourceFilterExportBeanV4 implements Serializable {

	private int sqlQuerySourceId;
	private String sqlQuerySourceName = null;

	public int getSqlQuerySourceId() {
		return sqlQuerySourceId;
	}

	public String getSqlQuerySourceName() {
		return sqlQuerySourceName;
	}

}
