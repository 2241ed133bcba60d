package com.brinorix.mi.xml.v4;

import java.io.Serializable;

/**
 * A report or view-level filter in a version 4 export file; a custom query filter names its source.
 */
public class ReportFilterExportBeanV4 implements Serializable {

	private int customQuerySourceId;
	private String customQuerySourceName = null;
	private String customQuerySql = null;
	private int id;

	public int getCustomQuerySourceId() {
		return customQuerySourceId;
	}

	public void setCustomQuerySourceId(int customQuerySourceId) {
		this.customQuerySourceId = customQuerySourceId;
	}

	public String getCustomQuerySourceName() {
		return customQuerySourceName;
	}

	public void setCustomQuerySourceName(String customQuerySourceName) {
		this.customQuerySourceName = customQuerySourceName;
	}

	public String getCustomQuerySql() {
		return customQuerySql;
	}

	public void setCustomQuerySql(String customQuerySql) {
		this.customQuerySql = customQuerySql;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

}
