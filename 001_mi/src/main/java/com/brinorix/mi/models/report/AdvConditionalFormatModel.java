package com.brinorix.mi.models.report;

import java.util.List;

/**
 * An advanced conditional format (alert) of a report column: the filter logic that must hold and how matching cells are shown.
 */
public interface AdvConditionalFormatModel {
	public Integer getAlertId();

	public Integer getReportId();

	public Integer getFieldId();

	public String getAlertDescription();

	public String getColourCode();

	public String getDisplayType();

	public String getFormatCode();

	public String getValueTypeCode();

	public Integer getSortOrder();

	public List<FilterLogicModel> getLogicFilters();
}
