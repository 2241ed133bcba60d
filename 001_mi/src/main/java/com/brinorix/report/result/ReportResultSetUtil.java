package com.brinorix.report.result;

import com.brinorix.mi.data.ReportFieldBean;
import com.brinorix.mi.data.ReportFieldConverterBean;
import com.brinorix.mi.data.ReportFieldParameterBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.interfaces.AnalyticalFunction;
import com.brinorix.mi.interfaces.Converter;
import com.brinorix.mi.interfaces.UserInputParameters;
import com.brinorix.mi.util.AnalyticalFunctionList;
import com.brinorix.mi.util.ConverterList;
import com.brinorix.report.ReportContext;
import com.brinorix.report.result.modifier.FormatResultSetModifier;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Turns the raw rows of a result into what the report shows: the rows are split into the
 * report's sections (its BREAK fields) and each cell gets its formatted text.
 */
public class ReportResultSetUtil {

	private static final Logger logger = Logger.getLogger(ReportResultSetUtil.class);

	/** The data type of a parameter whose value is a field of the report (its column's values). */
	private static final int FIELD_PARAMETER = 100;

	/**
	 * Splits and formats a freshly fetched result.
	 * @return the same result, with its sections set
	 */
	public static ReportResultSet applyModifiers(ReportContext context, ReportResultSet resultSet) {
		if (resultSet == null) {
			return null;
		}
		ReportWrapperBean report = context.getReport();
		resultSet.setRawData(applyAnalyticalFunctions(report, resultSet));
		Object[][] raw = resultSet.getRawData();

		// The sort the user chose for a published report (its override sort) orders the rows.
		final int sortColumn = report.getOverrideSortFieldId() == null ? -1 : resultSet.getColumnForField(report.getOverrideSortFieldId());
		if (sortColumn >= 0) {
			final boolean descending = report.getOverrideSortDirection() != null && report.getOverrideSortDirection().toUpperCase().startsWith("DESC");
			final SimpleValueMatcher values = new SimpleValueMatcher();
			raw = raw.clone();
			Arrays.sort(raw, new Comparator<Object[]>() {
				public int compare(Object[] a, Object[] b) {
					int c = values.compare(a[sortColumn], b[sortColumn]);
					return descending ? -c : c;
				}
			});
			resultSet.setRawData(raw);
		}

		// Section columns, in break order.
		List<ReportFieldBean> breakFields = new ArrayList<ReportFieldBean>();
		for (ReportFieldBean field : report.getFields().values()) {
			if ("BREAK".equals(field.getOutputLocationCode()) && resultSet.getColumnForField(field.getFieldId()) >= 0) {
				breakFields.add(field);
			}
		}
		Collections.sort(breakFields, new Comparator<ReportFieldBean>() {
			public int compare(ReportFieldBean a, ReportFieldBean b) {
				int oa = a.getBreakOrder() == null ? Integer.MAX_VALUE : a.getBreakOrder().intValue();
				int ob = b.getBreakOrder() == null ? Integer.MAX_VALUE : b.getBreakOrder().intValue();
				return oa < ob ? -1 : (oa == ob ? 0 : 1);
			}
		});
		int[] breakColumns = new int[breakFields.size()];
		for (int i = 0; i < breakColumns.length; i++) {
			breakColumns[i] = resultSet.getColumnForField(breakFields.get(i).getFieldId());
		}

		// Rows grouped by their section values, sections in order of first appearance.
		SimpleValueMatcher matcher = new SimpleValueMatcher();
		Map<List<Object>, List<Integer>> groups = new LinkedHashMap<List<Object>, List<Integer>>();
		List<List<Object>> keys = new ArrayList<List<Object>>();
		for (int r = 0; r < raw.length; r++) {
			List<Object> key = new ArrayList<Object>();
			for (int c : breakColumns) {
				key.add(raw[r][c]);
			}
			List<Object> found = null;
			for (List<Object> k : keys) {
				if (sameKey(k, key, matcher)) {
					found = k;
					break;
				}
			}
			if (found == null) {
				found = key;
				keys.add(key);
				groups.put(key, new ArrayList<Integer>());
			}
			groups.get(found).add(Integer.valueOf(r));
		}

		// Sections are ordered by their section values, as the section tabs and pages list them.
		final SimpleValueMatcher order = matcher;
		Collections.sort(keys, new Comparator<List<Object>>() {
			public int compare(List<Object> a, List<Object> b) {
				for (int i = 0; i < a.size(); i++) {
					int c = order.compare(a.get(i), b.get(i));
					if (c != 0) {
						return c;
					}
				}
				return 0;
			}
		});

		List<ReportResultSetSection> sections = new ArrayList<ReportResultSetSection>();
		int[] all = new int[raw.length];
		for (int r = 0; r < all.length; r++) {
			all[r] = r;
		}
		ReportDataValue[][] allCells = FormatResultSetModifier.formatRows(context, resultSet, all);
		int index = 0;
		for (List<Object> key : keys) {
			List<Integer> rows = groups.get(key);
			int[] rowIndexes = new int[rows.size()];
			ReportDataValue[][] cells = new ReportDataValue[rows.size()][];
			for (int i = 0; i < rowIndexes.length; i++) {
				rowIndexes[i] = rows.get(i).intValue();
				cells[i] = allCells[rowIndexes[i]];
			}
			sections.add(new ReportResultSetSection(index++, rowIndexes, cells));
		}
		if (sections.isEmpty()) {
			// A result without rows still has its one (empty) section.
			sections.add(new ReportResultSetSection(0, new int[0], new ReportDataValue[0][]));
		}
		resultSet.setSections(sections, new ReportResultSetSection(-1, all, allCells));
		return resultSet;
	}

	/**
	 * Splits and formats the report's current result again, after the report changed without
	 * being run again.
	 */
	public static void reApplyModifiers(ReportContext context) {
		ReportWrapperBean report = context.getReport();
		ReportResultSet resultSet = report.getResultSet();
		if (resultSet == null) {
			return;
		}
		context.reportStateUpdated();
		report.setResultSet(applyModifiers(context, resultSet));
	}

	/**
	 * The fetched rows with the converters of the report's fields (those of their view fields
	 * first) and then their analytical functions applied, field by field in the order of the
	 * columns: each converter turns each value of its field's column; each function computes its
	 * field's column from the values of the column, its parameters and the columns of the fields
	 * its field parameters name, and may drop or add rows. A converter or function that fails
	 * leaves the values as they were.
	 */
	static Object[][] applyAnalyticalFunctions(ReportWrapperBean report, ReportResultSet resultSet) {
		List<Object[]> rows = new ArrayList<Object[]>();
		for (Object[] row : resultSet.getFetchedData()) {
			rows.add(row.clone());
		}
		boolean applied = false;
		for (Integer fieldId : resultSet.getFieldIds()) {
			int column = resultSet.getColumnForField(fieldId);
			for (ReportFieldConverterBean bean : report.getConverters(fieldId)) {
				Converter converter = ConverterList.getInstance().getConverter(bean.getClassName());
				if (converter == null || column < 0) {
					continue;
				}
				for (ReportFieldParameterBean parameter : report.getReportFieldParameters(bean).values()) {
					converter.setParameterValue(parameter.getParameterKey(), parameter.getParameterValue());
				}
				for (Object[] row : rows) {
					try {
						row[column] = converter.convertObject(row[column]);
						applied = true;
					} catch (Exception e) {
						logger.error("Converter " + bean.getClassName() + " of field " + fieldId + " failed: " + e);
					}
				}
			}
		}
		for (Integer fieldId : resultSet.getFieldIds()) {
			ReportFieldConverterBean converter = report.getAnalyticalFunction(fieldId);
			AnalyticalFunction function = converter == null ? null : AnalyticalFunctionList.getInstance().getAnalyticalFunction(converter.getClassName());
			if (function == null) {
				continue;
			}
			Map<String, Integer> fieldColumns = new HashMap<String, Integer>();
			for (ReportFieldParameterBean parameter : report.getReportFieldParameters(converter).values()) {
				UserInputParameters.Parameter definition = function.getParameter(parameter.getParameterKey());
				if (definition != null && definition.getDataType() == FIELD_PARAMETER) {
					int column = parameter.getParameterValue() == null ? -1 : resultSet.getColumnForField(Integer.valueOf(parameter.getParameterValue().trim()));
					if (column >= 0) {
						fieldColumns.put(parameter.getParameterKey(), Integer.valueOf(column));
					}
				} else {
					function.setParameterValue(parameter.getParameterKey(), parameter.getParameterValue());
				}
			}
			try {
				rows = function.applyToDataSet(rows, resultSet.getColumnForField(fieldId), fieldColumns);
				applied = true;
			} catch (Exception e) {
				logger.error("Analytical function " + converter.getClassName() + " of field " + fieldId + " failed: " + e, e);
			}
		}
		return applied ? rows.toArray(new Object[rows.size()][]) : resultSet.getFetchedData();
	}

	private static boolean sameKey(List<Object> a, List<Object> b, SimpleValueMatcher matcher) {
		for (int i = 0; i < a.size(); i++) {
			if (!matcher.matches(a.get(i), b.get(i))) {
				return false;
			}
		}
		return true;
	}
}
