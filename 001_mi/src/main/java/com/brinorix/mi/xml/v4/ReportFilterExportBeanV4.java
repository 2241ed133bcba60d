/*
 * Wraps one exported filter: a ReportFilterBean, its formats and an id, plus a custom query's
 * source id, source name and SQL. The three custom query values can only be read here, because the
 * class offers no setter for them.
 */
package com.brinorix.mi.xml.v4;

import com.brinorix.mi.data.ReportFilterBean;
import com.brinorix.mi.data.ReportFormatBean;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A report or view-level filter in a version 4 export file; a custom query filter names its source.
 */
public class ReportFilterExportBeanV4 implements Serializable {

	private int customQuerySourceId;
	private String customQuerySourceName = null;
	private String customQuerySql = null;
	private int id;
	private ReportFilterBean filter = null;
	/**
	 * Starts as an empty list; setFormats replaces it and stores null as given.
	 */
	private ArrayList<ReportFormatBean> formats = new ArrayList<ReportFormatBean>();

	public int getCustomQuerySourceId() {
		return customQuerySourceId;
	}

	public String getCustomQuerySourceName() {
		return customQuerySourceName;
	}

	public String getCustomQuerySql() {
		return customQuerySql;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public ReportFilterBean getFilter() {
		return filter;
	}

	public void setFilter(ReportFilterBean filter) {
		this.filter = filter;
	}

	public ArrayList<ReportFormatBean> getFormats() {
		return formats;
	}

	public void setFormats(ArrayList<ReportFormatBean> formats) {
		this.formats = formats;
	}

}
