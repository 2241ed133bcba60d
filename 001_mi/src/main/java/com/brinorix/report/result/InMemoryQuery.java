/*
 * Maps each report field to a source column by its template's column name, drops rows that fail
 * the report's column filters, then either returns the projected rows or groups them. Grouping
 * happens only when at least one field has an aggregate function code. The other fields form the
 * group key, and each aggregate column is totalled per group through DeliveryRulesTotalCalculator.
 * A LinkedHashMap holds the groups, so they come out in order of first appearance.
 */
package com.brinorix.report.result;

import com.brinorix.data.EntityBean;
import com.brinorix.mi.data.ReportFieldBean;
import com.brinorix.mi.data.ReportFieldTemplateBean;
import com.brinorix.mi.data.ReportFilterBean;
import com.brinorix.mi.data.ReportWrapperBean;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Applies a report's filters and aggregations to detail rows that a source could not filter or
 * aggregate itself (stored procedures, third party data sets). The input rows have one column
 * per source column; the output has one column per report field.
 */
class InMemoryQuery {

	private final ReportWrapperBean report;
	private final List<ReportFieldBean> fields;

	InMemoryQuery(ReportWrapperBean report, List<ReportFieldBean> fields) {
		this.report = report;
		this.fields = fields;
	}

	/**
	 * @param columnNames name of each source column
	 * @param rows the source rows
	 * @return one row per group of the report's non aggregated fields, one column per field
	 */
	Object[][] run(List<String> columnNames, List<Object[]> rows) {
		// fieldColumn[f] is -1 when the field has no template or its column name matches no source
		// column; such fields come out as null in every row.
		int[] fieldColumn = new int[fields.size()];
		for (int f = 0; f < fieldColumn.length; f++) {
			ReportFieldTemplateBean template = report.getTemplateForField(fields.get(f).getFieldId());
			fieldColumn[f] = indexOf(columnNames, template == null ? null : template.getColumnName());
		}

		// Filters on columns of the data (prompt values left out are ignored).
		List<ReportFilterBean> filters = new ArrayList<ReportFilterBean>();
		// filterColumns runs parallel to filters: entry i holds the source column that filter i
		// tests.
		List<Integer> filterColumns = new ArrayList<Integer>();
		if (report.getReportFilterList() != null) {
			for (ReportFilterBean filter : report.getReportFilterList()) {
				// Only filters with code FILTER count; ignored ones, ones marked for deletion and
				// alert conditions are skipped.
				if (filter.isIgnore() || filter.getEBChangeStat() == EntityBean.EBC_DELETE || !"FILTER".equals(filter.getFilterAlertCode())) {
					continue;
				}
				ReportFieldTemplateBean template = filter.getFieldId() != null ? report.getTemplateForField(filter.getFieldId())
						: report.getTemplateForFilter(filter.getFilterId());
				// Filters on prompt parameters and filters whose column is not in the source data
				// are left out instead of being tested against the rows.
				if (template == null || "PARAMETER".equals(template.getFieldTypeCode())) {
					continue;
				}
				int column = indexOf(columnNames, template.getColumnName());
				if (column >= 0) {
					filters.add(filter);
					filterColumns.add(Integer.valueOf(column));
				}
			}
		}

		boolean aggregated = false;
		for (ReportFieldBean field : fields) {
			if (isAggregate(field.getGroupFunctionCode())) {
				aggregated = true;
			}
		}

		Map<List<Object>, List<Object[]>> groups = new LinkedHashMap<List<Object>, List<Object[]>>();
		List<Object[]> kept = new ArrayList<Object[]>();
		for (Object[] row : rows) {
			boolean match = true;
			for (int i = 0; i < filters.size() && match; i++) {
				Object value = row[filterColumns.get(i).intValue()];
				// A null value passes only an ISNULL filter and is rejected before alertMatch
				// runs. Every filter must match, and the loop stops at the first one that does
				// not.
				match = (value != null || "ISNULL".equals(filters.get(i).getColumnOperator())) && filters.get(i).alertMatch(value, report, row);
			}
			if (!match) {
				continue;
			}
			Object[] out = new Object[fields.size()];
			for (int f = 0; f < out.length; f++) {
				out[f] = fieldColumn[f] >= 0 ? row[fieldColumn[f]] : null;
			}
			if (!aggregated) {
				kept.add(out);
				continue;
			}
			List<Object> key = new ArrayList<Object>();
			for (int f = 0; f < out.length; f++) {
				if (!isAggregate(fields.get(f).getGroupFunctionCode())) {
					// Numbers are keyed by their double value so that, for example, Integer 5,
					// Long 5 and BigDecimal 5.0 all become Double 5.0 and fall in the same group,
					// since List equality uses each element's equals.
					key.add(out[f] instanceof Number ? Double.valueOf(((Number) out[f]).doubleValue()) : out[f]);
				}
			}
			List<Object[]> group = groups.get(key);
			if (group == null) {
				group = new ArrayList<Object[]>();
				groups.put(key, group);
			}
			group.add(out);
		}
		if (!aggregated) {
			return kept.toArray(new Object[kept.size()][]);
		}

		Object[][] result = new Object[groups.size()][];
		int r = 0;
		for (List<Object[]> group : groups.values()) {
			final Object[][] groupRows = group.toArray(new Object[group.size()][]);
			Object[] out = new Object[fields.size()];
			for (int f = 0; f < out.length; f++) {
				final String function = fields.get(f).getGroupFunctionCode();
				if (isAggregate(function)) {
					// Column f of the output rows is totalled, so group rows are indexed by field
					// position, not source position; these rows hold plain values, so totals come
					// back unwrapped.
					out[f] = new DeliveryRulesTotalCalculator(function).calculateTotal(groupRows, f);
				} else {
					// Non-aggregated fields take the first row's value, the original object rather
					// than its Double key.
					out[f] = groupRows[0][f];
				}
			}
			result[r++] = out;
		}
		return result;
	}

	static boolean isAggregate(String groupFunctionCode) {
		return "SUM".equals(groupFunctionCode) || "AVG".equals(groupFunctionCode) || "AVERAGE".equals(groupFunctionCode)
				|| "COUNT".equals(groupFunctionCode) || "COUNTDISTINCT".equals(groupFunctionCode) || "MIN".equals(groupFunctionCode)
				|| "MAX".equals(groupFunctionCode);
	}

	/**
	 * Case-insensitive match that returns the first column with that name; -1 for a null name or
	 * no match.
	 */
	static int indexOf(List<String> names, String name) {
		if (name == null) {
			return -1;
		}
		for (int i = 0; i < names.size(); i++) {
			if (name.equalsIgnoreCase(names.get(i))) {
				return i;
			}
		}
		return -1;
	}
}
