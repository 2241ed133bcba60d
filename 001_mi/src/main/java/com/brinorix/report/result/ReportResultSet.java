package com.brinorix.report.result;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The result of a report run: the raw rows as the source returned them, one column per report
 * field, and the formatted rows split into the report's sections.
 */
public class ReportResultSet implements Serializable {

	private static final long serialVersionUID = 1L;

	private Integer[] fieldIds = null;
	private String[] columnLabels = null;
	private Object[][] rawData = null;
	private Object[][] fetchedData = null;
	private String query = null;
	private String filterText = null;
	private List<ReportResultSetSection> sections = new ArrayList<ReportResultSetSection>();
	private ReportResultSetSection allRows = null;

	/**
	 * @param fieldIds report field of each column
	 * @param columnLabels heading of each column
	 * @param rawData the rows
	 * @param query the query that produced the rows, null when there was none
	 * @param filterText text describing the filters applied to the run
	 */
	public ReportResultSet(Integer[] fieldIds, String[] columnLabels, Object[][] rawData, String query, String filterText) {
		this.fieldIds = fieldIds != null ? fieldIds : new Integer[0];
		this.columnLabels = columnLabels != null ? columnLabels : new String[this.fieldIds.length];
		this.rawData = rawData != null ? rawData : new Object[0][];
		this.fetchedData = this.rawData;
		this.query = query;
		this.filterText = filterText;
	}

	public Integer[] getFieldIds() {
		return fieldIds;
	}

	public String[] getColumnLabels() {
		return columnLabels;
	}

	public Object[][] getRawData() {
		return rawData;
	}

	public void setRawData(Object[][] rawData) {
		this.rawData = rawData;
	}

	/**
	 * @return the rows as the source returned them, before the analytical functions of the
	 *         report's fields were applied
	 */
	public Object[][] getFetchedData() {
		return fetchedData;
	}

	public String getQuery() {
		return query;
	}

	public String getFilterText() {
		return filterText;
	}


	/**
	 * @return the column holding the given field, -1 when the field is not in the result
	 */
	public int getColumnForField(Integer fieldId) {
		if (fieldId == null) {
			return -1;
		}
		for (int i = 0; i < fieldIds.length; i++) {
			if (fieldId.equals(fieldIds[i])) {
				return i;
			}
		}
		return -1;
	}

	public List<ReportResultSetSection> getSections() {
		return sections;
	}

	/**
	 * Sets the sections and the section of all rows.
	 */
	public void setSections(List<ReportResultSetSection> sections, ReportResultSetSection allRows) {
		this.sections = sections != null ? sections : new ArrayList<ReportResultSetSection>();
		this.allRows = allRows;
	}

	/**
	 * @param index position of the section, -1 for a section holding all rows of the result
	 */
	public ReportResultSetSection getSection(int index) {
		if (index < 0) {
			return allRows;
		}
		return sections.get(index);
	}
}
