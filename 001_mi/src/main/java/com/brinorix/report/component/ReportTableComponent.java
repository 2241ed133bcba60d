package com.brinorix.report.component;

import com.brinorix.mi.data.ReportFieldBean;
import com.brinorix.mi.data.ReportFormatBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.util.DataFormatter;
import com.brinorix.report.ReportContext;
import com.brinorix.report.render.options.RenderOptions;
import com.brinorix.report.result.DeliveryRulesTotalCalculator;
import com.brinorix.report.result.ReportDataValue;
import com.brinorix.report.result.ReportResultSet;
import com.brinorix.report.result.ReportResultSetSection;
import com.brinorix.report.result.ResultUtil;
import com.brinorix.report.result.SimpleValueMatcher;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The table of one report section as rows of cells: a header row, the data rows of the page shown
 * and, when a field asks for it, a row of totals. A PIVOT report is laid out as a cross tab: one
 * row per combination of its ROW fields, one column per value of its COLUMN field and measure.
 */
public class ReportTableComponent implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * One cell of the table.
	 */
	public static class TableCell implements Serializable {

		private static final long serialVersionUID = 1L;

		public static final String HEADER = "HEADER";
		public static final String DATA = "DATA";
		public static final String TOTAL = "TOTAL";
		public static final String PIVOTHEADER = "PIVOTHEADER";

		/**
		 * What the cell holds, the finer kind the styles of a header go by.
		 */
		public enum Type {
			/** Heading of a column (or of a field of a cross tab). */
			COLUMNHEADER,
			/** A value of the data. */
			VALUE,
			/** A total of a column. */
			TOTAL,
			/** A value of the COLUMN field heading a cross tab column. */
			CROSSTAB_COLHEADER,
			/** A combination of ROW field values heading a cross tab row. */
			CROSSTAB_ROWHEADER,
			/** Heading of a row of totals. */
			ROW_TOTALHEADER,
			/** Heading of the row of totals of a cross tab. */
			CROSSTAB_ROWTOTALHEADER,
			/** Heading of the column of totals of a cross tab. */
			CROSSTAB_COLTOTALHEADER,
			/** Title of the totals of a section. */
			SECTIONTOTALTITLE,
			/** The value of the section (break) field heading a section. */
			SECTIONVALUE,
			/** Heading of a development (period-over-period) table. */
			DEVELOPMENTHEADER,
			/** Footer of a development (period-over-period) table. */
			DEVELOPMENTFOOTER
		}

		private String cellType = DATA;
		private Type type = Type.VALUE;
		private Integer fieldId = null;
		private ReportDataValue value = null;
		private int rowIndex = -1;
		private int colSpan = 1;

		/**
		 * A cell of the kind its cell type implies: a column header, a value, a total or a cross tab
		 * column header.
		 */
		public TableCell(String cellType, Integer fieldId, ReportDataValue value, int rowIndex) {
			this(cellType, HEADER.equals(cellType) ? Type.COLUMNHEADER : TOTAL.equals(cellType) ? Type.TOTAL
				: PIVOTHEADER.equals(cellType) ? Type.CROSSTAB_COLHEADER : Type.VALUE, fieldId, value, rowIndex);
		}

		public TableCell(String cellType, Type type, Integer fieldId, ReportDataValue value, int rowIndex) {
			this.cellType = cellType;
			this.type = type;
			this.fieldId = fieldId;
			this.value = value;
			this.rowIndex = rowIndex;
		}

		/** HEADER, DATA, TOTAL or PIVOTHEADER. */
		public String getCellType() {
			return cellType;
		}

		/** The finer kind of the cell. */
		public Type getType() {
			return type;
		}

		/** Report field the cell shows. */
		public Integer getFieldId() {
			return fieldId;
		}

		/** The cell's value; a heading for header cells. */
		public ReportDataValue getValue() {
			return value;
		}

		/** Text shown in the cell. */
		public String getText() {
			return value == null || value.getFormattedValue() == null ? "" : value.getFormattedValue();
		}

		/** Position of the row in the section's data, -1 for header and total cells. */
		public int getRowIndex() {
			return rowIndex;
		}

		public int getColSpan() {
			return colSpan;
		}

		public void setColSpan(int colSpan) {
			this.colSpan = colSpan;
		}
	}

	private int sectionIndex = 0;
	private boolean crossTab = false;
	private List<TableCell[]> headerRows = new ArrayList<TableCell[]>();
	private List<TableCell[]> dataRows = new ArrayList<TableCell[]>();
	private TableCell[] totalRow = null;
	private int firstRow = 0;
	private int rowCount = 0;

	protected ReportTableComponent(int sectionIndex) {
		this.sectionIndex = sectionIndex;
	}

	public static ReportTableComponent create(ReportContext context, RenderOptions renderOptions, int sectionIndex) {
		ReportTableComponent table = new ReportTableComponent(sectionIndex);
		ReportWrapperBean report = context.getReport();
		ReportResultSet resultSet = report.getResultSet();
		ReportResultSetSection section = resultSet.getSections().get(sectionIndex);
		ReportDataValue[][] data = section.getData();

		List<ReportFieldBean> columnFields = new ArrayList<ReportFieldBean>();
		for (ReportFieldBean field : report.getFields().values()) {
			if ("COLUMN".equals(field.getOutputLocationCode())) {
				columnFields.add(field);
			}
		}
		if (!columnFields.isEmpty() && "PIVOT".equals(report.getReportHeader().getDataOutputCode())) {
			table.buildCrossTab(context, resultSet, data, columnFields);
			return table;
		}

		// Columns shown: every displayed field except the section fields.
		List<Integer> columns = new ArrayList<Integer>();
		List<ReportFieldBean> fields = new ArrayList<ReportFieldBean>();
		Integer[] fieldIds = resultSet.getFieldIds();
		for (int c = 0; c < fieldIds.length; c++) {
			ReportFieldBean field = report.getFields().get(fieldIds[c]);
			if (field == null || "BREAK".equals(field.getOutputLocationCode()) || Boolean.TRUE.equals(field.getHideFlag())) {
				continue;
			}
			try {
				if (!report.isFieldDisplay(field)) {
					continue;
				}
			} catch (Exception e) {
				// a field without a template is shown
			}
			columns.add(Integer.valueOf(c));
			fields.add(field);
		}

		TableCell[] header = new TableCell[columns.size()];
		for (int i = 0; i < header.length; i++) {
			ReportFieldBean field = fields.get(i);
			header[i] = new TableCell(TableCell.HEADER, field.getFieldId(), heading(report, field), -1);
		}
		table.headerRows.add(header);

		// The page of rows shown: all of them, or a page of the table's page size.
		int first = 0;
		int last = data.length;
		Integer pageSize = report.getTablePageSize();
		if (pageSize == null && "COLUMN".equals(report.getReportHeader().getDataOutputCode())) {
			pageSize = Integer.valueOf(100);
		}
		if (!renderOptions.isAllowMultiPage() && pageSize != null && pageSize.intValue() > 0 && !report.isSectionTabbed() && !report.isSectionPagenated()) {
			first = Math.max(0, Math.min(report.getReportDisplayOffset(), data.length));
			last = Math.min(data.length, first + pageSize.intValue());
		}
		table.firstRow = first;
		table.rowCount = data.length;
		for (int r = first; r < last; r++) {
			TableCell[] row = new TableCell[columns.size()];
			for (int i = 0; i < row.length; i++) {
				row[i] = new TableCell(TableCell.DATA, fields.get(i).getFieldId(), data[r][columns.get(i).intValue()], r);
			}
			table.dataRows.add(row);
		}

		// Totals of the fields that ask for one (TOTALTYPE), over the whole section.
		boolean totals = false;
		TableCell[] total = new TableCell[columns.size()];
		for (int i = 0; i < total.length; i++) {
			ReportFieldBean field = fields.get(i);
			ReportFormatBean totalType = report.getReportFormat("REPORTFIELD", field.getFieldId(), "TOTALTYPE");
			ReportDataValue value = null;
			if (totalType != null && totalType.getFormatCode() != null && !"NONE".equals(totalType.getFormatCode())) {
				DataFormatter formatter = null;
				try {
					formatter = context.getFormatter(field.getFieldId());
				} catch (Exception e) {
					formatter = null;
				}
				Object sum = ResultUtil.calculateTotal(data, null, columns.get(i).intValue(), new DeliveryRulesTotalCalculator(totalType.getFormatCode()), formatter);
				if (sum instanceof ReportDataValue) {
					value = (ReportDataValue) sum;
					totals = true;
				}
			}
			total[i] = new TableCell(TableCell.TOTAL, field.getFieldId(), value, -1);
		}
		if (totals) {
			table.totalRow = total;
		}
		return table;
	}

	/**
	 * Lays the section out as a cross tab.
	 */
	private void buildCrossTab(ReportContext context, ReportResultSet resultSet, ReportDataValue[][] data, List<ReportFieldBean> columnFields) {
		crossTab = true;
		ReportWrapperBean report = context.getReport();
		SimpleValueMatcher matcher = new SimpleValueMatcher();
		List<ReportFieldBean> rowFields = new ArrayList<ReportFieldBean>();
		List<ReportFieldBean> measures = new ArrayList<ReportFieldBean>();
		for (Integer fieldId : resultSet.getFieldIds()) {
			ReportFieldBean field = report.getFields().get(fieldId);
			if (field == null || "BREAK".equals(field.getOutputLocationCode()) || "COLUMN".equals(field.getOutputLocationCode())) {
				continue;
			}
			if ("ROW".equals(field.getOutputLocationCode())) {
				rowFields.add(field);
			} else {
				measures.add(field);
			}
		}
		ReportFieldBean columnField = columnFields.get(0);
		int columnCol = resultSet.getColumnForField(columnField.getFieldId());
		List<ReportDataValue> columnValues = new ArrayList<ReportDataValue>();
		for (ReportDataValue[] row : data) {
			columnValues.add(row[columnCol]);
		}
		columnValues = ResultUtil.getUniqueValues(columnValues, matcher, true);

		// Header: the row field headings, then each column value spanning its measures.
		TableCell[] top = new TableCell[rowFields.size() + columnValues.size()];
		for (int i = 0; i < rowFields.size(); i++) {
			top[i] = new TableCell(TableCell.HEADER, rowFields.get(i).getFieldId(), heading(report, rowFields.get(i)), -1);
		}
		for (int i = 0; i < columnValues.size(); i++) {
			top[rowFields.size() + i] = new TableCell(TableCell.PIVOTHEADER, columnField.getFieldId(), columnValues.get(i), -1);
			top[rowFields.size() + i].setColSpan(Math.max(1, measures.size()));
		}
		headerRows.add(top);
		if (measures.size() > 1) {
			TableCell[] second = new TableCell[rowFields.size() + columnValues.size() * measures.size()];
			for (int i = 0; i < rowFields.size(); i++) {
				second[i] = new TableCell(TableCell.HEADER, rowFields.get(i).getFieldId(), new ReportDataValue("", ""), -1);
			}
			for (int v = 0; v < columnValues.size(); v++) {
				for (int m = 0; m < measures.size(); m++) {
					second[rowFields.size() + v * measures.size() + m] = new TableCell(TableCell.HEADER, measures.get(m).getFieldId(), heading(report, measures.get(m)), -1);
				}
			}
			headerRows.add(second);
		}

		// One output row per distinct combination of row field values.
		int[] rowCols = new int[rowFields.size()];
		for (int i = 0; i < rowCols.length; i++) {
			rowCols[i] = resultSet.getColumnForField(rowFields.get(i).getFieldId());
		}
		List<ReportDataValue[]> keys = new ArrayList<ReportDataValue[]>();
		List<TableCell[]> rows = new ArrayList<TableCell[]>();
		int width = rowFields.size() + columnValues.size() * measures.size();
		for (int r = 0; r < data.length; r++) {
			ReportDataValue[] key = new ReportDataValue[rowCols.length];
			for (int i = 0; i < rowCols.length; i++) {
				key[i] = data[r][rowCols[i]];
			}
			int found = -1;
			for (int k = 0; k < keys.size() && found < 0; k++) {
				boolean same = true;
				for (int i = 0; i < key.length && same; i++) {
					same = matcher.matches(keys.get(k)[i], key[i]);
				}
				if (same) {
					found = k;
				}
			}
			if (found < 0) {
				keys.add(key);
				TableCell[] row = new TableCell[width];
				for (int i = 0; i < key.length; i++) {
					row[i] = new TableCell(TableCell.PIVOTHEADER, TableCell.Type.CROSSTAB_ROWHEADER, rowFields.get(i).getFieldId(), key[i], r);
				}
				rows.add(row);
				found = keys.size() - 1;
			}
			int columnIndex = -1;
			for (int v = 0; v < columnValues.size(); v++) {
				if (matcher.matches(columnValues.get(v), data[r][columnCol])) {
					columnIndex = v;
				}
			}
			for (int m = 0; m < measures.size(); m++) {
				int col = resultSet.getColumnForField(measures.get(m).getFieldId());
				rows.get(found)[rowFields.size() + columnIndex * measures.size() + m] = new TableCell(TableCell.DATA, measures.get(m).getFieldId(), data[r][col], r);
			}
		}
		for (TableCell[] row : rows) {
			for (int i = 0; i < row.length; i++) {
				if (row[i] == null) {
					Integer fieldId = measures.isEmpty() ? null : measures.get((i - rowFields.size()) % measures.size()).getFieldId();
					row[i] = new TableCell(TableCell.DATA, fieldId, new ReportDataValue(null, ""), -1);
				}
			}
		}
		dataRows = rows;
		rowCount = rows.size();
	}

	private static ReportDataValue heading(ReportWrapperBean report, ReportFieldBean field) {
		String heading = ReportChartComponent.heading(report, field.getFieldId());
		return new ReportDataValue(heading, heading);
	}


	public boolean isCrossTab() {
		return crossTab;
	}

	public List<TableCell[]> getHeaderRows() {
		return headerRows;
	}

	public List<TableCell[]> getDataRows() {
		return dataRows;
	}

	/** The totals row, null when no field is totalled. */
	public TableCell[] getTotalRow() {
		return totalRow;
	}


}
