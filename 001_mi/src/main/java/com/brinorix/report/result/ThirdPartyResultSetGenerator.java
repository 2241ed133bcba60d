/*
 * Builds a report result from a third-party data source. The report's fields are mapped through
 * their templates to the source's columns, and the report filters that match the source's own data
 * set filters are sent with the request. The returned rows, named by the requested columns, go to
 * InMemoryQuery for the remaining filtering and aggregation. The output is stored on the report
 * with generated query text and returned. Unlike the SQL generators, errors are not caught here
 * but propagate to the caller, and the report's run error is not set.
 */
package com.brinorix.report.result;

import com.brinorix.data.EntityBean;
import com.brinorix.mi.data.ReportFieldBean;
import com.brinorix.mi.data.ReportFieldTemplateBean;
import com.brinorix.mi.data.ReportFilterBean;
import com.brinorix.mi.data.ReportViewBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.process.MIReportGeneratorProcess;
import com.brinorix.mi.process.MIViewProcess;
import com.brinorix.mi.thirdparty.interfaces.ColumnMetaData;
import com.brinorix.mi.thirdparty.interfaces.FilterData;
import com.brinorix.mi.util.ResultSetDataSet;
import com.brinorix.report.ReportContext;
import com.brinorix.util.DBAction;
import com.brinorix.util.ThirdPartyAction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Reads the data set of a third party source for a report: the columns the report uses are
 * requested with the data set filters that the report's filters set; the report's other filters
 * and its aggregations are then applied to the rows returned.
 */
public class ThirdPartyResultSetGenerator {

	private static final Logger logger = Logger.getLogger(ThirdPartyResultSetGenerator.class);

	public ThirdPartyResultSetGenerator() {
	}

	public ReportResultSet generateResultSet(ReportContext context) throws Exception {
		ReportWrapperBean report = context.getReport();
		ReportViewBean view = report.getReportView();
		DBAction action = null;
		ThirdPartyAction source = null;
		try {
			action = new DBAction();
			Integer sourceId = report.getReportHeader().getSourceId();
			// Same client-source substitution as StandardResultSetGenerator.openSource, but
			// without the view cache lookup.
			if (context.getIpPrimaryOrg() != null && !context.getIpPrimaryOrg().equals(context.getIpClientOrg())) {
				com.brinorix.mi.data.ReportViewSourceBean client = MIReportGeneratorProcess.getClientSource(context.getIpClientOrg(), sourceId, action);
				if (client != null) {
					sourceId = client.getSourceId();
				}
			}
			source = new ThirdPartyAction(action, sourceId, "Report run for report " + report.getReportId(), null);

			// Both maps are keyed by source column name, which is what field and filter templates
			// hold.
			HashMap<String, ColumnMetaData> columnDefinitions = MIViewProcess.getThirdPartyDataSourceColumns(action, source, view);
			HashMap<String, FilterData> datasetFilters = MIViewProcess.getThirdPartyDataSourceFilters(action, source, view);

			// Columns the report needs, each requested once.
			List<ReportFieldBean> fields = MIReportGeneratorProcess.getQueryFields(report);
			List<String> columnNames = new ArrayList<String>();
			ArrayList<Object> requestColumns = new ArrayList<Object>();
			for (ReportFieldBean field : fields) {
				ReportFieldTemplateBean template = report.getTemplateForField(field.getFieldId());
				// A field with no template, or whose column the source does not define, is not
				// requested, so columnNames can be shorter than fields.
				if (template != null && columnDefinitions.containsKey(template.getColumnName()) && !columnNames.contains(template.getColumnName())) {
					columnNames.add(template.getColumnName());
					requestColumns.add(columnDefinitions.get(template.getColumnName()));
				}
			}
			// Report filters on data set filters are handed to the source.
			ArrayList<FilterData> filters = new ArrayList<FilterData>();
			if (report.getReportFilterList() != null) {
				for (ReportFilterBean filter : report.getReportFilterList()) {
					if (filter.isIgnore() || filter.getEBChangeStat() == EntityBean.EBC_DELETE) {
						continue;
					}
					// A filter on a field uses that field's template; a filter without a field is
					// looked up by its own id.
					ReportFieldTemplateBean template = filter.getFieldId() != null ? report.getTemplateForField(filter.getFieldId())
							: report.getTemplateForFilter(filter.getFilterId());
					// Only the first filter value is sent, and filters without one are skipped
					// here.
					if (template != null && datasetFilters.containsKey(template.getColumnName()) && filter.getValueDataOne() != null) {
						filters.add(new FilterData(datasetFilters.get(template.getColumnName()).getFilterMetaData(), filter.getValueDataOne()));
					}
				}
			}

			int limit = StandardResultSetGenerator.getRowLimit(report);
			// A limit of 0 from getRowLimit means no limit.
			Object[][] rows = source.executeDataset(view.getViewName(), requestColumns, filters, limit);
			List<Object[]> rowList = new ArrayList<Object[]>();
			if (rows != null) {
				for (Object[] row : rows) {
					rowList.add(row);
				}
			}
			// columnNames is in the same order as requestColumns, so each value position in a row
			// is named by the column requested at that position.
			Object[][] data = new InMemoryQuery(report, fields).run(columnNames, rowList);

			Integer[] fieldIds = new Integer[fields.size()];
			String[] labels = new String[fields.size()];
			for (int f = 0; f < fieldIds.length; f++) {
				fieldIds[f] = fields.get(f).getFieldId();
				labels[f] = fields.get(f).getColumnHeading();
			}
			// This text is generated for storage and display only; the rows above were fetched
			// without it.
			String query = MIReportGeneratorProcess.generateThirdPartySql(report);
			report.setLastSQLQuery(query);
			report.setDataSet(new ResultSetDataSet(data, labels, fieldIds, query));
			String filterText = StandardResultSetGenerator.buildFilterText(context);
			report.setLastQueryFilterString(filterText);
			return new ReportResultSet(fieldIds, labels, data, query, filterText);
		} finally {
			try {
				// source was created on action, so it is disconnected first.
				if (source != null) {
					source.disconnect();
				}
				if (action != null) {
					action.disconnect();
				}
			} catch (Exception e) {
				logger.error("Error: " + e, e);
			}
		}
	}
}
