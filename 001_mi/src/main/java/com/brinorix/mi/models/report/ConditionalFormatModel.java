package com.brinorix.mi.models.report;

import java.util.ArrayList;

/**
 * Conditional format (alert) of a report column: the alert rules and how they are shown.
 */
public interface ConditionalFormatModel {
	public Integer getReportId();

	public ArrayList<ConditionalFormatObject> getAlertList();

	public String getAlertDisplayType();

	public String getAlertFormatCode();

	public String getAlertValueTypeCode();

	public Integer getAlertCompareFieldId();

	public String getAlertTitle();

	public String getAlertDesc();

	public String getAlertDisplay();

	public boolean isNumeric();

	public String getAlertType();

	public boolean isSave();

	public boolean isPivot();

	public String getMenuFieldHeading();

	public String getNativeType();

	public boolean isKpiField();

	public boolean isAllowAdvanced();
}
