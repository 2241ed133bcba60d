package com.brinorix.mi.models.report;

import com.google.gson.Gson;

import java.util.List;
import java.util.Map;

/**
 * New report settings posted by the report start page, read from JSON.
 */
public class InitReportModelImpl implements InitReportModel {
	private boolean adhoc;
	private String reportType;
	private Integer viewId;
	private Integer sourceId;
	private Integer defaultViewId;
	private String fileComment;
	private List<Map<String, Object>> dataSources;

	/**
	 * @param json the model as JSON
	 * @return the model, or null for null or empty input
	 */
	public static InitReportModel fromJSON(String json) {
		return new Gson().fromJson(json, InitReportModelImpl.class);
	}

	public InitReportModelImpl() {
	}

	@Override
	public boolean isAdhoc() {
		return adhoc;
	}

	@Override
	public String getReportType() {
		return reportType;
	}

	@Override
	public Integer getViewId() {
		return viewId;
	}

	@Override
	public Integer getSourceId() {
		return sourceId;
	}

	@Override
	public Integer getDefaultViewId() {
		return defaultViewId;
	}

	@Override
	public String getFileComment() {
		return fileComment;
	}

	@Override
	public List<Map<String, Object>> getDataSources() {
		return dataSources;
	}
}
