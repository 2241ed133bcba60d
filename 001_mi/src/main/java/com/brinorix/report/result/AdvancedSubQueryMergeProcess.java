package com.brinorix.report.result;

import com.brinorix.mi.data.ReportAssociateBean;
import com.brinorix.mi.data.ReportAssociateFieldBean;
import com.brinorix.mi.data.ReportFieldBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.process.MIReportGeneratorProcess;
import com.brinorix.report.ReportContext;
import com.brinorix.report.ReportContextNonSessionImpl;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Combines the result of a report with the results of its advanced sub queries: the sub queries
 * that cannot be part of the report's own SQL (appended reports, or sub queries over another
 * source). Each is run on its own and merged in memory: UNION and UNIONALL add its rows, MINUS and
 * INTERSECT keep the rows it does not or does hold, and the APPEND kinds join it on the link
 * fields and fill the report's appended fields from it.
 */
public class AdvancedSubQueryMergeProcess {

	private static final Logger logger = Logger.getLogger(AdvancedSubQueryMergeProcess.class);

	private ReportContext context = null;
	private boolean canCacheResultSet = true;

	public AdvancedSubQueryMergeProcess(ReportContext context) {
		this.context = context;
	}

	/**
	 * False once a merge took place: a merged result depends on several runs and is not cached.
	 */
	public boolean isCanCacheResultSet() {
		return canCacheResultSet;
	}

	/**
	 * @param resultSet the report's own result, may be null when the report produced none
	 * @return the merged result
	 */
	public ReportResultSet mergeAdvancedSubQueries(ReportResultSet resultSet) {
		if (resultSet == null) {
			return null;
		}
		ReportWrapperBean report = context.getReport();
		List<ReportAssociateBean> subQueries = report.getAdvancedSubQueryList();
		if (subQueries.isEmpty()) {
			return resultSet;
		}
		SimpleValueMatcher matcher = new SimpleValueMatcher();

		// The merged result has the report's own columns followed by the appended fields.
		List<Integer> fieldIds = new ArrayList<Integer>();
		List<String> labels = new ArrayList<String>();
		for (int i = 0; i < resultSet.getFieldIds().length; i++) {
			fieldIds.add(resultSet.getFieldIds()[i]);
			labels.add(resultSet.getColumnLabels()[i]);
		}
		for (ReportFieldBean field : MIReportGeneratorProcess.getAppendedFields(report)) {
			fieldIds.add(field.getFieldId());
			labels.add(field.getColumnHeading());
		}
		List<Object[]> rows = new ArrayList<Object[]>();
		for (Object[] row : resultSet.getRawData()) {
			Object[] wide = new Object[fieldIds.size()];
			System.arraycopy(row, 0, wide, 0, Math.min(row.length, wide.length));
			rows.add(wide);
		}
		int ownColumns = resultSet.getFieldIds().length;

		for (ReportAssociateBean subQuery : subQueries) {
			ReportWrapperBean child = report.getRelatedReports().get(subQuery.getChildReportId());
			if (child == null) {
				continue;
			}
			ReportContext childContext = new ReportContextNonSessionImpl(context, child, context.getReportRunMode());
			ReportResultSet childResult = null;
			try {
				childResult = new StandardResultSetGenerator().generateResultSet(childContext);
			} catch (Exception e) {
				logger.error("Error running sub query " + subQuery.getChildReportId() + ": " + e, e);
			}
			if (childResult == null) {
				// The report cannot be shown without the rows of its sub query.
				report.setRunError(child.getRunError() != null && child.getRunError() != ReportWrapperBean.RunError.RUN_NOERROR ? child.getRunError()
						: ReportWrapperBean.RunError.RUN_SQLERROR);
				return null;
			}
			canCacheResultSet = false;
			Object[][] childRows = childResult.getRawData();
			String placement = subQuery.getPlacementCode();

			if ("UNION".equals(placement) || "UNIONALL".equals(placement)) {
				for (Object[] childRow : childRows) {
					Object[] wide = new Object[fieldIds.size()];
					System.arraycopy(childRow, 0, wide, 0, Math.min(childRow.length, ownColumns));
					if ("UNION".equals(placement) && contains(rows, wide, ownColumns, matcher)) {
						continue;
					}
					rows.add(wide);
				}
				if ("UNION".equals(placement)) {
					rows = distinct(rows, ownColumns, matcher);
				}
			} else if ("MINUS".equals(placement) || "INTERSECT".equals(placement)) {
				List<Object[]> childList = new ArrayList<Object[]>();
				for (Object[] childRow : childRows) {
					childList.add(childRow);
				}
				List<Object[]> kept = new ArrayList<Object[]>();
				for (Object[] row : rows) {
					boolean found = contains(childList, row, Math.min(ownColumns, childResult.getFieldIds().length), matcher);
					if (found == "INTERSECT".equals(placement)) {
						kept.add(row);
					}
				}
				rows = kept;
			} else {
				rows = append(report, child, subQuery, fieldIds, rows, childResult, matcher);
			}
		}

		return new ReportResultSet(fieldIds.toArray(new Integer[fieldIds.size()]), labels.toArray(new String[labels.size()]),
				rows.toArray(new Object[rows.size()][]), resultSet.getQuery(), resultSet.getFilterText());
	}

	/**
	 * Joins the sub query's rows to the report's rows on the link fields and copies the values of
	 * the appended fields. APPENDINNER keeps matched rows only, APPENDLEFT keeps all of the
	 * report's rows, APPEND also adds the sub query's unmatched rows.
	 */
	private List<Object[]> append(ReportWrapperBean report, ReportWrapperBean child, ReportAssociateBean subQuery, List<Integer> fieldIds,
			List<Object[]> rows, ReportResultSet childResult, SimpleValueMatcher matcher) {
		List<int[]> links = new ArrayList<int[]>();
		for (ReportAssociateFieldBean link : subQuery.getReportAssociateFields()) {
			int parentColumn = fieldIds.indexOf(link.getParentFieldId());
			int childColumn = childResult.getColumnForField(link.getChildFilterId());
			if (parentColumn >= 0 && childColumn >= 0) {
				links.add(new int[] { parentColumn, childColumn });
			}
		}
		// Appended field column -> sub query column it takes its value from.
		List<int[]> copies = new ArrayList<int[]>();
		for (int c = 0; c < fieldIds.size(); c++) {
			Integer fieldId = fieldIds.get(c);
			if (subQuery.getChildReportId().equals(report.getAppendChildReportId(fieldId))) {
				int childColumn = childResult.getColumnForField(report.getAppendChildFieldId(fieldId));
				if (childColumn >= 0) {
					copies.add(new int[] { c, childColumn });
				}
			}
		}
		String placement = subQuery.getPlacementCode();
		Object[][] childRows = childResult.getRawData();
		boolean[] childUsed = new boolean[childRows.length];
		List<Object[]> result = new ArrayList<Object[]>();
		for (Object[] row : rows) {
			boolean matched = false;
			for (int r = 0; r < childRows.length; r++) {
				if (linked(row, childRows[r], links, matcher)) {
					Object[] joined = row.clone();
					for (int[] copy : copies) {
						joined[copy[0]] = childRows[r][copy[1]];
					}
					result.add(joined);
					childUsed[r] = true;
					matched = true;
				}
			}
			if (!matched && !"APPENDINNER".equals(placement)) {
				result.add(row);
			}
		}
		if ("APPEND".equals(placement)) {
			for (int r = 0; r < childRows.length; r++) {
				if (childUsed[r]) {
					continue;
				}
				Object[] row = new Object[fieldIds.size()];
				for (int[] link : links) {
					row[link[0]] = childRows[r][link[1]];
				}
				for (int[] copy : copies) {
					row[copy[0]] = childRows[r][copy[1]];
				}
				result.add(row);
			}
		}
		return result;
	}

	private static boolean linked(Object[] row, Object[] childRow, List<int[]> links, SimpleValueMatcher matcher) {
		if (links.isEmpty()) {
			return false;
		}
		for (int[] link : links) {
			if (row[link[0]] == null || !matcher.matches(row[link[0]], childRow[link[1]])) {
				return false;
			}
		}
		return true;
	}

	private static boolean contains(List<Object[]> rows, Object[] row, int columns, SimpleValueMatcher matcher) {
		for (Object[] other : rows) {
			boolean same = true;
			for (int c = 0; c < columns && same; c++) {
				same = matcher.matches(c < other.length ? other[c] : null, c < row.length ? row[c] : null);
			}
			if (same) {
				return true;
			}
		}
		return false;
	}

	private static List<Object[]> distinct(List<Object[]> rows, int columns, SimpleValueMatcher matcher) {
		List<Object[]> result = new ArrayList<Object[]>();
		for (Object[] row : rows) {
			if (!contains(result, row, columns, matcher)) {
				result.add(row);
			}
		}
		return result;
	}
}
