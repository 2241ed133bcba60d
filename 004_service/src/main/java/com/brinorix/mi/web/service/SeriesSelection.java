/*
 * Describes one selectable data series: description, field and report ids, link, type and trend
 * codes, a thumbnail image, a selected flag, and a total and percentage change. Each accessor
 * reads or writes its field directly, with no checks.
 */
package com.brinorix.mi.web.service;

public class SeriesSelection {
	private String description;
	private Integer fieldId;
	private Integer reportId;
	private String hyperlink;
	private String typeCode;
	/**
	 * Stored and returned by reference, with no copy of the bytes.
	 */
	private byte[] seriesThumb;
	/**
	 * A primitive boolean, so a series that is never set reads as not selected rather than null.
	 */
	private boolean selected;
	private String trendCode;
	/**
	 * The total and percentage change are held as Strings, not numbers; no parsing or formatting
	 * happens here.
	 */
	private String totalValue;
	private String pctChange;

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Integer getFieldId() {
		return fieldId;
	}

	public void setFieldId(Integer fieldId) {
		this.fieldId = fieldId;
	}

	public Integer getReportId() {
		return reportId;
	}

	public void setReportId(Integer reportId) {
		this.reportId = reportId;
	}

	public String getHyperlink() {
		return hyperlink;
	}

	public void setHyperlink(String hyperlink) {
		this.hyperlink = hyperlink;
	}

	public String getTypeCode() {
		return typeCode;
	}

	public void setTypeCode(String typeCode) {
		this.typeCode = typeCode;
	}

	public byte[] getSeriesThumb() {
		return seriesThumb;
	}

	public void setSeriesThumb(byte[] seriesThumb) {
		this.seriesThumb = seriesThumb;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public boolean isSelected() {
		return selected;
	}

	public String getTrendCode() {
		return trendCode;
	}

	public void setTrendCode(String trendCode) {
		this.trendCode = trendCode;
	}

	public String getTotalValue() {
		return totalValue;
	}

	public void setTotalValue(String totalValue) {
		this.totalValue = totalValue;
	}

	public String getPctChange() {
		return pctChange;
	}

	public void setPctChange(String pctChange) {
		this.pctChange = pctChange;
	}

}
