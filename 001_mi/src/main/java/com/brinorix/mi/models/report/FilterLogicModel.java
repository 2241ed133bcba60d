/*
 * Describes one report filter as it sits in the report's filter logic: its field, operators,
 * values, position and indentation, plus flags for the kind of report and filter. Every member is
 * a getter except the two indent setters.
 */
package com.brinorix.mi.models.report;

import com.brinorix.mi.data.ReportFilterBean;

import java.util.ArrayList;

/**
 * One filter of a report with its operator, values and position in the filter logic.
 */
public interface FilterLogicModel {
	public Integer getReportId();

	public Integer getFilterId();

	public Integer getFieldId();

	public String getWhereClauseOperator();

	public String getColumnOperator();

	public String getFilterPosition();

	public ReportFieldModel getFieldModel();

	public ReportFilterBean getReportFilterBean();

	public String getValueOne();

	public String getValueTwo();

	public String getValueDisplay();

	public boolean isUserPrompt();

	public Integer getCompareFieldId();

	public Integer getIndent();

	/**
	 * These are the only setters here, so indent and next indent are stored state that a caller
	 * may change after the model is built.
	 */
	public void setIndent(Integer indent);

	public Integer getNextIndent();

	public void setNextIndent(Integer nextIndent);

	public boolean isParameter();

	public boolean isViewLevelFilter();

	public boolean isFirstViewLevelFilterInGroup();

	public ArrayList<CustomValue<String>> getOperations();

	public ArrayList<CustomValue<Integer>> getComparableFields();

	public boolean isSqlReport();

	public boolean isStoredProcedure();

	public boolean isOlapReport();

	public boolean isThirdPartyReport();

	public boolean isMdxReport();

	public Integer getLinkFilterId();

	public boolean isShowUserPrompt();

	public boolean isCalculatedFilter();

	public boolean isThirdPartyFilter();

}
