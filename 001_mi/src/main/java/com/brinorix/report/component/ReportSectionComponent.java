package com.brinorix.report.component;

import com.brinorix.mi.data.ReportFieldBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.report.ReportContext;
import com.brinorix.report.render.options.RenderOptions;
import com.brinorix.report.result.ReportDataValue;
import com.brinorix.report.result.ReportResultSet;
import com.brinorix.report.result.ReportResultSetSection;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One section of a report's output: its title (the values of the section fields), its table and
 * its chart.
 */
public class ReportSectionComponent implements Serializable {

	private static final long serialVersionUID = 1L;

	private int sectionIndex = 0;
	private List<ReportDataValue> titleValues = new ArrayList<ReportDataValue>();
	private List<String> titleHeadings = new ArrayList<String>();
	private ReportTableComponent table = null;
	private SectionChartComponent chart = null;

	protected ReportSectionComponent(int sectionIndex) {
		this.sectionIndex = sectionIndex;
	}

	public static ReportSectionComponent create(ReportContext context, RenderOptions renderOptions, int sectionIndex, boolean showTable, boolean showChart) {
		ReportSectionComponent component = new ReportSectionComponent(sectionIndex);
		ReportWrapperBean report = context.getReport();
		ReportResultSet resultSet = report.getResultSet();
		ReportResultSetSection section = resultSet.getSections().get(sectionIndex);

		if (section.getData().length > 0) {
			for (ReportFieldBean field : report.getFields().values()) {
				if ("BREAK".equals(field.getOutputLocationCode())) {
					int column = resultSet.getColumnForField(field.getFieldId());
					if (column >= 0) {
						component.titleHeadings.add(ReportChartComponent.heading(report, field.getFieldId()));
						component.titleValues.add(section.getData()[0][column]);
					}
				}
			}
		}
		if (showTable) {
			component.table = ReportTableComponent.create(context, renderOptions, sectionIndex);
		}
		if (showChart) {
			if (renderOptions.getChartId() == null && report.isMultiChart() && report.getWidgetCanvas() != null) {
				component.chart = MultiChartComponent.create(context, renderOptions, sectionIndex);
			} else {
				Integer chartId = renderOptions.getChartId() != null ? renderOptions.getChartId() : report.getDefaultChartId();
				component.chart = new SingleChartComponent(sectionIndex, ReportChartComponent.create(context, renderOptions, sectionIndex, chartId, true, 0, 0, null, -1));
			}
		}
		return component;
	}

	public int getSectionIndex() {
		return sectionIndex;
	}

	/** Values of the section fields for this section, in field order. */
	public List<ReportDataValue> getTitleValues() {
		return titleValues;
	}

	/** Headings of the section fields, in the order of the title values. */
	public List<String> getTitleHeadings() {
		return titleHeadings;
	}

	/** The section's table, null when the table is not shown. */
	public ReportTableComponent getTable() {
		return table;
	}

	/** The section's chart, null when no chart is shown. */
	public SectionChartComponent getChart() {
		return chart;
	}
}
