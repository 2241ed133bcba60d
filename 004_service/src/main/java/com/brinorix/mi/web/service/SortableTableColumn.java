/*
 * Names one sortable column by report id, column id and display name, settable through the
 * constructor or the setters.
 */
package com.brinorix.mi.web.service;

/**
 * Any of the values may be null if null was passed in.
 */
public class SortableTableColumn {
	/**
	 * The fields use capitalised names, but the accessors follow the usual getX/setX form that
	 * bean tools expect.
	 */
	private Integer ReportId;
	private Integer ColumnId;
	private String DisplayName;
	
	
	public SortableTableColumn() { }
	/**
	 * Assigns all three values as given, with no checks.
	 */
	public SortableTableColumn(Integer reportId, Integer columnId,
			String displayName) {
		super();
		ReportId = reportId;
		ColumnId = columnId;
		DisplayName = displayName;
	}

	public Integer getReportId() {
		return ReportId;
	}
	public void setReportId(Integer value) {
		this.ReportId = value;
	}

	public Integer getColumnId() {
		return ColumnId;
	}
	public void setColumnId(Integer value) {
		this.ColumnId = value;
	}

	public String getDisplayName() {
		return DisplayName;
	}
	public void setDisplayName(String value) {
		this.DisplayName = value;
	}

}
