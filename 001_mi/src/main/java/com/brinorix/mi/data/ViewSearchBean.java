/*
 * Holds one view search result as plain fields, filled either all at once through the full
 * constructor or one at a time through the setters, with no logic of its own.
 */
package com.brinorix.mi.data;

import java.io.Serializable;

/**
 * One view offered when searching views to report from: its source, names, type, the share of
 * reports built on it (percent) and the number of days since it or one of its reports changed.
 */
public class ViewSearchBean implements Serializable {

	/**
	 * Keeping this value fixed lets serialized instances be read back across builds while the
	 * field set stays compatible.
	 */
	private static final long serialVersionUID = 1L;

	private Integer ipOrg;
	private Integer sourceId;
	private Integer viewId;
	private String accessCode;
	private String viewCategoryCode;
	private String viewName;
	private String viewDescription;
	private String viewTypeCode;
	/**
	 * Primitive ints, so a bean built with the no-argument constructor reads 0 here, where the
	 * Integer ids above read null.
	 */
	private int reportUsagePercent;
	private int daysSinceModified;

	/**
	 * Leaves every object field null and both counts 0, for filling through the setters.
	 */
	public ViewSearchBean() {
	}

	/**
	 * Arguments are stored as given, without checks; they follow the field order, so the two int
	 * counts come last.
	 */
	public ViewSearchBean(Integer ipOrg, Integer sourceId, Integer viewId, String accessCode, String viewCategoryCode, String viewName, String viewDescription, String viewTypeCode, int reportUsagePercent, int daysSinceModified) {
		this.ipOrg = ipOrg;
		this.sourceId = sourceId;
		this.viewId = viewId;
		this.accessCode = accessCode;
		this.viewCategoryCode = viewCategoryCode;
		this.viewName = viewName;
		this.viewDescription = viewDescription;
		this.viewTypeCode = viewTypeCode;
		// No range check is made, so a percent outside 0 to 100 is kept as passed.
		this.reportUsagePercent = reportUsagePercent;
		this.daysSinceModified = daysSinceModified;
	}

	public Integer getIpOrg() {
		return ipOrg;
	}

	public void setIpOrg(Integer ipOrg) {
		this.ipOrg = ipOrg;
	}

	public Integer getSourceId() {
		return sourceId;
	}

	public void setSourceId(Integer sourceId) {
		this.sourceId = sourceId;
	}

	public Integer getViewId() {
		return viewId;
	}

	public void setViewId(Integer viewId) {
		this.viewId = viewId;
	}

	public String getAccessCode() {
		return accessCode;
	}

	public void setAccessCode(String accessCode) {
		this.accessCode = accessCode;
	}

	public void setViewCategoryCode(String viewCategoryCode) {
		this.viewCategoryCode = viewCategoryCode;
	}

	public String getViewName() {
		return viewName;
	}

	public void setViewName(String viewName) {
		this.viewName = viewName;
	}

	public String getViewDescription() {
		return viewDescription;
	}

	public void setViewDescription(String viewDescription) {
		this.viewDescription = viewDescription;
	}

	public String getViewTypeCode() {
		return viewTypeCode;
	}

	public void setViewTypeCode(String viewTypeCode) {
		this.viewTypeCode = viewTypeCode;
	}

	public void setReportUsagePercent(int reportUsagePercent) {
		this.reportUsagePercent = reportUsagePercent;
	}

}
