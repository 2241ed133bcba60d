package com.brinorix.mi.web.service;

public class TimeSliderSelection {
	
	private Integer reportId;
	private long rangeMinimum;
	private long rangeMaximum;
	private long selectedStartDate;
	private long selectedEndDate;
	private byte[] previewImage;
	
	/**
	 * Values are stored as given, with no check that lower <= start <= end <= upper. The preview
	 * image array is kept by reference, and no setters exist.
	 */
	public TimeSliderSelection() { }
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
	public long getRangeMaximum() {
		return rangeMaximum;
	}
	public long getSelectedStartDate() {
		return selectedStartDate;
	}
	public long getSelectedEndDate() {
		return selectedEndDate;
	}


	public Integer getReportId() {
		return reportId;
	}

	public byte[] getPreviewImage() {
		return previewImage;
	}
	
}
