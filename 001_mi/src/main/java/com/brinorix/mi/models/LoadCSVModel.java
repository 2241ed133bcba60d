package com.brinorix.mi.models;

import java.util.List;
import java.util.Map;

/**
 * How an uploaded CSV file is loaded into a view: the data source written to, the view's name and folder, how the file is read, and the data sources the user may write to.
 */
public interface LoadCSVModel {
	public Integer getSourceId();

	public String getViewName();

	public String getViewDescription();

	public String getViewCategory();

	public String getViewSubCategory();

	public String getDelimiter();

	public String getTextQualifier();

	public boolean isFirstRowHeader();

	public String getFileName();

	public List<Map<String, Object>> getDataSources();
}
