package com.brinorix.mi.web.service;

/**
 * Has no setters, so every value is fixed by the constructor. Any of them may be null if null was
 * passed in.
 */
public class SortableTableColumn {
	private Integer ReportId;
	private Integer ColumnId;
	private String DisplayName;
	
	
	public SortableTableColumn() { }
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

	public Integer getColumnId() {
		return ColumnId;
	}

	public String getDisplayName() {
		return DisplayName;
	}

	
	
}
