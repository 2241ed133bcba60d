package com.brinorix.mi.models.report;

import java.util.List;
import java.util.Map;

/**
 * How a new report is started: personal or corporate, its type, and the view or data source it is written on, with the data sources the user may choose from.
 */
public interface InitReportModel {
	public boolean isAdhoc();

	public String getReportType();

	public Integer getViewId();

	public Integer getSourceId();

	public Integer getDefaultViewId();

	public String getFileComment();

	public List<Map<String, Object>> getDataSources();
}
