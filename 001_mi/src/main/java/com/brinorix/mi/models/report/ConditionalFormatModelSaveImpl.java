/*
 * Holds a column's conditional format settings as posted in JSON. fromJSON has Gson create the
 * object through the no-argument constructor and set each field from the JSON key of the same
 * name; the getters then only read. Keys left out of the JSON leave objects null and booleans
 * false, so isSave and isPivot report false when they were not posted.
 */
package com.brinorix.mi.models.report;

import com.google.gson.Gson;

import java.util.ArrayList;

/**
 * Conditional format posted by the conditional format page, read from JSON to be saved.
 */
public class ConditionalFormatModelSaveImpl implements ConditionalFormatModel {
	private Integer reportId;
	/**
	 * Gson builds each rule as a ConditionalFormatObject, a concrete class, and fills its fields
	 * by name. The getter returns this same list, not a copy.
	 */
	private ArrayList<ConditionalFormatObject> alertList;
	private String alertDisplayType;
	private String alertFormatCode;
	private String alertValueTypeCode;
	/**
	 * This is an Integer, so an absent compare field stays null rather than becoming 0.
	 */
	private Integer alertCompareFieldId;
	private String alertTitle;
	private String alertDesc;
	private String alertDisplay;
	private boolean numeric;
	private String alertType;
	private boolean save;
	private boolean pivot;
	private String menuFieldHeading;
	private String nativeType;
	private boolean kpiField;
	private boolean allowAdvanced;

	/**
	 * @param json the model as JSON
	 * @return the model, or null for null or empty input
	 */
	public static ConditionalFormatModel fromJSON(String json) {
		// Malformed JSON throws a JsonSyntaxException, and unknown keys are ignored.
		return new Gson().fromJson(json, ConditionalFormatModelSaveImpl.class);
	}

	public ConditionalFormatModelSaveImpl() {
	}

	@Override
	public Integer getReportId() {
		return reportId;
	}

	@Override
	public ArrayList<ConditionalFormatObject> getAlertList() {
		return alertList;
	}

	@Override
	public String getAlertDisplayType() {
		return alertDisplayType;
	}

	@Override
	public String getAlertFormatCode() {
		return alertFormatCode;
	}

	@Override
	public String getAlertValueTypeCode() {
		return alertValueTypeCode;
	}

	@Override
	public Integer getAlertCompareFieldId() {
		return alertCompareFieldId;
	}

	@Override
	public String getAlertTitle() {
		return alertTitle;
	}

	@Override
	public String getAlertDesc() {
		return alertDesc;
	}

	@Override
	public String getAlertDisplay() {
		return alertDisplay;
	}

	@Override
	public boolean isNumeric() {
		return numeric;
	}

	@Override
	public String getAlertType() {
		return alertType;
	}

	@Override
	public boolean isSave() {
		return save;
	}

	@Override
	public boolean isPivot() {
		return pivot;
	}

	@Override
	public String getMenuFieldHeading() {
		return menuFieldHeading;
	}

	@Override
	public String getNativeType() {
		return nativeType;
	}

	@Override
	public boolean isKpiField() {
		return kpiField;
	}

	@Override
	public boolean isAllowAdvanced() {
		return allowAdvanced;
	}
}
