/*
 * Carries one report's time slider state: the full range, the selected start and end, and a
 * preview image. Values come from the six-argument constructor or from setters that each write one
 * field.
 */
package com.brinorix.mi.web.service;

public class TimeSliderSelection {
	
	private Integer reportId;
	/**
	 * These longs default to 0 with the no-arg constructor, so an unset slider reads as a
	 * zero-width range at 0.
	 */
	private long rangeMinimum;
	private long rangeMaximum;
	private long selectedStartDate;
	private long selectedEndDate;
	private byte[] previewImage;
	
	/**
	 * Values are stored as given, with no check that lower <= start <= end <= upper. The preview
	 * image array is kept by reference.
	 */
	public TimeSliderSelection() { }
	/**
	 * Arguments map in order to rangeMinimum, rangeMaximum, selectedStartDate and selectedEndDate;
	 * passing the start and end before the bounds would silently swap range and selection.
	 */
	public TimeSliderSelection(Integer reportId, long lower, long upper, long start,
			long end, byte[] previewImage) {
		super();
		this.reportId = reportId;
		this.rangeMinimum = lower;
		this.rangeMaximum = upper;
		this.selectedStartDate = start;
		this.selectedEndDate = end;
		this.previewImage = previewImage;
	}
	
	public long getRangeMinimum() {
		return rangeMinimum;
	}
	public void setRangeMinimum(long value) {
		this.rangeMinimum = value;
	}

	public long getRangeMaximum() {
		return rangeMaximum;
	}
	public void setRangeMaximum(long value) {
		this.rangeMaximum = value;
	}

	public long getSelectedStartDate() {
		return selectedStartDate;
	}
	public void setSelectedStartDate(long value) {
		this.selectedStartDate = value;
	}

	public long getSelectedEndDate() {
		return selectedEndDate;
	}
	public void setSelectedEndDate(long value) {
		this.selectedEndDate = value;
	}

	public Integer getReportId() {
		return reportId;
	}
	public void setReportId(Integer value) {
		this.reportId = value;
	}

	public byte[] getPreviewImage() {
		return previewImage;
	}
	public void setPreviewImage(byte[] value) {
		this.previewImage = value;
	}

}
