package com.brinorix.mi.reportsummary;

import com.brinorix.mi.charting.CategoryDatasetCreator;
import com.brinorix.mi.data.ReportFieldBean;
import com.brinorix.mi.data.ReportFieldTemplateBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.process.MIReportProcess;
import com.brinorix.mi.util.ResultSetDataSet;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.RefCodeList;
import com.brinorix.util.UtilString;

import java.awt.Color;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;

/**
 * What is drawn for one entity of a report summary, worked out from the rows of the report's
 * last result: the total of the metric field (rows combined with the field's group function), the
 * target and the trend against it, the change in percent, the values per period for the
 * sparkline, and for a dimension the value per category.
 * <p>
 * For a primary metric with a date field the rows are grouped into periods (DAY, WEEK, MONTH,
 * QUARTER or YEAR; MONTH by default). The value compared with the target is then the value of the
 * latest period, and without a fixed target number the target is the value of the period before.
 */
public class ReportSummaryEntityInfo {

	private static final Logger log = Logger.getLogger(ReportSummaryEntityInfo.class);

	/** The number of periods shown by a sparkline. */
	private static final int SPARKLINE_PERIODS = 12;

	/**
	 * How a value stands against the one it is compared with, for the direction wanted: UP
	 * (higher is better), DOWN (lower is better); None when there is nothing to compare or no
	 * direction is wanted.
	 */
	public enum TrendType {
		DesiredUpReached, DesiredDownReached, DesiredUpFailed, DesiredDownFailed, NoChange, None
	}

	private ReportSummaryEntityInterface entity;
	private ReportWrapperBean rwb;

	private Object[][] rows = null;
	private Integer metricId = null;
	private BigDecimal total = null;

	/** Values per period, oldest first (primary metric with a date field only). */
	private List<BigDecimal> periodValues = new ArrayList<BigDecimal>();
	private BigDecimal actual = null;
	private BigDecimal target = null;
	private BigDecimal fixedTarget = null;

	/**
	 * @throws ActionErrorsException when the metric setting of the entity is not a field id
	 */
	public ReportSummaryEntityInfo(ReportSummaryEntityInterface entity, ReportWrapperBean rwb) throws ActionErrorsException {
		this.entity = entity;
		this.rwb = rwb;
		this.metricId = fieldId(entity.getMetric());
		if (metricId == null) {
			throw new ActionErrorsException(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.load"));
		}

		ResultSetDataSet ds = rwb.getResultSetDataSet();
		if (ds != null) {
			rows = ds.getData();
		}
		int metricCol = column(metricId);
		if (rows == null || metricCol < 0) {
			return;
		}
		total = aggregate(columnValues(rows, metricCol), groupFunction(metricId));
		actual = total;

		if (entity instanceof ReportSummaryPrimaryMetric) {
			ReportSummaryPrimaryMetric pm = (ReportSummaryPrimaryMetric) entity;
			fixedTarget = number(pm.getTargetNo().getSelectedValue());
			int dateCol = column(fieldId(pm.getTargetDate()));
			if (dateCol >= 0) {
				TreeMap<Long, List<Object>> periods = new TreeMap<Long, List<Object>>();
				String unit = pm.getPreviousDatePeriod().getSelectedValue();
				for (Object[] row : rows) {
					if (row == null || !(row[dateCol] instanceof Date)) {
						continue;
					}
					Long key = periodKey((Date) row[dateCol], unit);
					List<Object> values = periods.get(key);
					if (values == null) {
						values = new ArrayList<Object>();
						periods.put(key, values);
					}
					values.add(row[metricCol]);
				}
				for (List<Object> values : periods.values()) {
					periodValues.add(aggregate(values, groupFunction(metricId)));
				}
				if (!periodValues.isEmpty()) {
					actual = periodValues.get(periodValues.size() - 1);
				}
				if (fixedTarget == null && periodValues.size() > 1) {
					target = periodValues.get(periodValues.size() - 2);
				}
			}
			if (fixedTarget != null) {
				target = fixedTarget;
			}
		}
	}

	/**
	 * The title of the entity: its display title, else the name of its field (for a dimension,
	 * the dimension field).
	 */
	public String getTitle() {
		ReportSummarySetting title = entity.getDisplayTitle();
		if (title != null && !UtilString.isNullOrEmpty(title.getSelectedValue())) {
			return title.getSelectedValue();
		}
		if (entity instanceof ReportSummaryDimension) {
			return fieldName(fieldId(((ReportSummaryDimension) entity).getDimension()));
		}
		return fieldName(metricId);
	}

	/**
	 * The total of the metric, formatted as the field is; "" without data.
	 */
	public String getTotalValueString() {
		return format(metricId, total);
	}

	public String getSecondaryTotalValueString() {
		return format(metricId, total);
	}

	/**
	 * The name of the group function combining the metric's rows (e.g. Sum).
	 */
	public String getAggregationDisplay() {
		String code = groupFunction(metricId);
		if (UtilString.isNullOrEmpty(code)) {
			return "";
		}
		try {
			String desc = RefCodeList.getInstance().getRefCodeDesc("GROUPFUNCTION", code);
			return desc == null ? code : desc;
		} catch (Exception e) {
			return code;
		}
	}

	/**
	 * Whether the primary metric shows a target.
	 */
	public boolean shouldDrawTarget() {
		return entity instanceof ReportSummaryPrimaryMetric && ((ReportSummaryPrimaryMetric) entity).hasTarget();
	}

	/**
	 * Whether there is a change against the target to show.
	 */
	public boolean shouldDrawChange() {
		return shouldDrawTarget() && actual != null && target != null && target.signum() != 0;
	}

	/**
	 * Whether the primary metric shows a sparkline: it has a date field and at least two periods.
	 */
	public boolean shouldDrawSparkline() {
		return shouldDrawTarget() && periodValues.size() > 1;
	}

	/**
	 * The text shown beside the target value.
	 */
	public String getTargetTitle() {
		if (entity instanceof ReportSummaryPrimaryMetric) {
			ReportSummarySetting text = ((ReportSummaryPrimaryMetric) entity).getTargetDisplayTitle();
			if (text != null && !UtilString.isNullOrEmpty(text.getSelectedValue())) {
				return text.getSelectedValue();
			}
		}
		return UtilString.getResourceString("mi.text.target");
	}

	/**
	 * The target, formatted as the metric field is; null when there is none.
	 */
	public String getTargetValueString() {
		return target == null ? null : format(metricId, target);
	}

	/**
	 * The change of the compared value against the target in percent (e.g. +12.5%), or null.
	 */
	public String getChange() {
		if (actual == null || target == null || target.signum() == 0) {
			return null;
		}
		BigDecimal pct = actual.subtract(target).multiply(BigDecimal.valueOf(100)).divide(target.abs(), 1, RoundingMode.HALF_UP);
		return new DecimalFormat("+0.0;-0.0").format(pct) + "%";
	}

	/**
	 * How the compared value stands against the target.
	 */
	public TrendType getTrend() {
		if (actual == null || target == null) {
			return TrendType.None;
		}
		return trend(actual.compareTo(target), getDesiredVariance());
	}

	/**
	 * How a value stands against another for the direction the primary metric wants.
	 */
	public TrendType getTrendForValues(double value, int compareTo) {
		return trend(Double.compare(value, compareTo), getDesiredVariance());
	}

	/**
	 * The field a secondary metric is compared with, or null.
	 */
	public String getCompareTo() {
		if (entity instanceof ReportSummarySecondaryMetric) {
			ReportSummarySecondaryMetric sm = (ReportSummarySecondaryMetric) entity;
			if (!"false".equalsIgnoreCase(UtilString.nullToSpace(sm.getImageIndicator().getSelectedValue()).trim())
					&& fieldId(sm.getSecondaryMetric()) != null) {
				return sm.getSecondaryMetric().getSelectedValue();
			}
		}
		return null;
	}

	/**
	 * How the total of a secondary metric stands against the total of the field it is compared
	 * with.
	 */
	public TrendType getSecondaryTrend() {
		String compareTo = getCompareTo();
		if (compareTo == null || total == null) {
			return TrendType.None;
		}
		Integer compareId = Integer.valueOf(compareTo);
		int col = column(compareId);
		if (col < 0) {
			return TrendType.None;
		}
		BigDecimal other = aggregate(columnValues(rows, col), groupFunction(compareId));
		if (other == null) {
			return TrendType.None;
		}
		String direction = ((ReportSummarySecondaryMetric) entity).getIconIndicator().getSelectedValue();
		return trend(total.compareTo(other), "DOWN".equals(direction) ? "DOWN" : "UP");
	}

	/**
	 * ACTUAL (the values per period) or VARIANCE (their differences from the target).
	 */
	public String getSparklineDisplay() {
		String display = rwb.getReportSummary().getSparklineDisplay().getSelectedValue();
		return UtilString.isNullOrEmpty(display) ? "ACTUAL" : display;
	}

	/**
	 * The direction wanted against the target: UP, DOWN or RANGE (or null).
	 */
	public String getDesiredVariance() {
		if (entity instanceof ReportSummaryPrimaryMetric) {
			return ((ReportSummaryPrimaryMetric) entity).getTargetIndicator().getSelectedValue();
		}
		return null;
	}

	/**
	 * The difference from the target of each of the latest periods (the fixed target, else the
	 * period before), scaled so that the largest is barMid.
	 */
	public double[] getVarianceSparklinePoints(int barMid) {
		List<Double> variances = new ArrayList<Double>();
		for (int i = 0; i < periodValues.size(); i++) {
			BigDecimal value = periodValues.get(i);
			BigDecimal against = fixedTarget;
			if (against == null) {
				against = (i > 0) ? periodValues.get(i - 1) : null;
			}
			if (value == null || against == null) {
				continue;
			}
			variances.add(Double.valueOf(value.subtract(against).doubleValue()));
		}
		int from = Math.max(0, variances.size() - SPARKLINE_PERIODS);
		double max = 0;
		for (int i = from; i < variances.size(); i++) {
			max = Math.max(max, Math.abs(variances.get(i).doubleValue()));
		}
		double[] points = new double[variances.size() - from];
		for (int i = from; i < variances.size(); i++) {
			points[i - from] = (max == 0) ? 0 : variances.get(i).doubleValue() / max * barMid;
		}
		return points;
	}

	/**
	 * The values of the latest periods, oldest first; null when there are none.
	 */
	public String[] getActualSparklinePoints() {
		if (periodValues.isEmpty()) {
			return null;
		}
		int from = Math.max(0, periodValues.size() - SPARKLINE_PERIODS);
		String[] points = new String[periodValues.size() - from];
		for (int i = from; i < periodValues.size(); i++) {
			BigDecimal value = periodValues.get(i);
			points[i - from] = (value == null) ? "0" : value.toPlainString();
		}
		return points;
	}

	/**
	 * The colour of the summary's dimension charts.
	 */
	public Color getColor() {
		String colour = rwb.getReportSummary().getColour().getSelectedValue();
		try {
			return Color.decode(UtilString.isNullOrEmpty(colour) ? ReportSummary.DEFAULT_COLOUR : colour.trim());
		} catch (NumberFormatException e) {
			return Color.decode(ReportSummary.DEFAULT_COLOUR);
		}
	}

	/**
	 * The metric of a dimension combined per value of its dimension field; null without data.
	 */
	public CategoryDatasetCreator generateCategoryDataSet() {
		if (!(entity instanceof ReportSummaryDimension) || rows == null) {
			return null;
		}
		ReportSummaryDimension dim = (ReportSummaryDimension) entity;
		int dimCol = column(fieldId(dim.getDimension()));
		int metricCol = column(metricId);
		if (dimCol < 0 || metricCol < 0) {
			return null;
		}
		int dateCol = -1;
		Date cutoff = null;
		if ("true".equalsIgnoreCase(UtilString.nullToSpace(dim.getSixMonthIndicator().getSelectedValue()).trim())) {
			dateCol = column(fieldId(dim.getTargetDate()));
			Date latest = null;
			for (int i = 0; dateCol >= 0 && i < rows.length; i++) {
				if (rows[i] != null && rows[i][dateCol] instanceof Date && (latest == null || ((Date) rows[i][dateCol]).after(latest))) {
					latest = (Date) rows[i][dateCol];
				}
			}
			if (latest != null) {
				Calendar cal = Calendar.getInstance();
				cal.setTime(latest);
				cal.add(Calendar.MONTH, -6);
				cutoff = cal.getTime();
			}
		}
		List<Object[]> pairs = new ArrayList<Object[]>();
		for (Object[] row : rows) {
			if (row == null) {
				continue;
			}
			if (cutoff != null && (!(row[dateCol] instanceof Date) || !((Date) row[dateCol]).after(cutoff))) {
				continue;
			}
			pairs.add(new Object[] { row[dimCol], row[metricCol] });
		}
		return new CategoryDatasetCreator(pairs.toArray(new Object[pairs.size()][]), 0, 1, groupFunction(metricId));
	}

	/**
	 * The values of a field of the report combined with the field's group function.
	 * 
	 * @throws ActionErrorsException when the report has no result or the field is not in it
	 */
	public double getAggregatedValue(int fieldId) throws ActionErrorsException {
		int col = column(Integer.valueOf(fieldId));
		if (rows == null || col < 0) {
			throw new ActionErrorsException(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.load"));
		}
		BigDecimal value = aggregate(columnValues(rows, col), groupFunction(Integer.valueOf(fieldId)));
		return value == null ? 0 : value.doubleValue();
	}

	private static TrendType trend(int comparison, String desired) {
		if (comparison == 0) {
			return TrendType.NoChange;
		}
		if ("UP".equals(desired)) {
			return comparison > 0 ? TrendType.DesiredUpReached : TrendType.DesiredUpFailed;
		}
		if ("DOWN".equals(desired)) {
			return comparison < 0 ? TrendType.DesiredDownReached : TrendType.DesiredDownFailed;
		}
		return TrendType.None;
	}

	private static Integer fieldId(ReportSummarySetting setting) {
		if (setting == null || UtilString.isNullOrEmpty(setting.getSelectedValue())) {
			return null;
		}
		try {
			return Integer.valueOf(setting.getSelectedValue().trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private static BigDecimal number(Object value) {
		if (value == null) {
			return null;
		}
		if (value instanceof BigDecimal) {
			return (BigDecimal) value;
		}
		if (value instanceof Number) {
			return new BigDecimal(value.toString());
		}
		try {
			String text = value.toString().trim();
			return text.length() == 0 ? null : new BigDecimal(text);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * The column of a field in the result, or -1.
	 */
	private int column(Integer fieldId) {
		if (fieldId == null) {
			return -1;
		}
		ResultSetDataSet ds = rwb.getResultSetDataSet();
		if (ds == null) {
			return -1;
		}
		try {
			return ds.findColumn(fieldId);
		} catch (Exception e) {
			log.debug("Field " + fieldId + " is not in the result: " + e);
			return -1;
		}
	}

	private static List<Object> columnValues(Object[][] data, int col) {
		List<Object> values = new ArrayList<Object>();
		for (Object[] row : data) {
			if (row != null) {
				values.add(row[col]);
			}
		}
		return values;
	}

	private String groupFunction(Integer fieldId) {
		Map<Integer, ReportFieldBean> fields = rwb.getFields();
		ReportFieldBean field = (fields == null || fieldId == null) ? null : fields.get(fieldId);
		return field == null ? null : field.getGroupFunctionCode();
	}

	private String fieldName(Integer fieldId) {
		Map<Integer, ReportFieldBean> fields = rwb.getFields();
		ReportFieldBean field = (fields == null || fieldId == null) ? null : fields.get(fieldId);
		if (field == null) {
			return "";
		}
		if (!UtilString.isNullOrEmpty(field.getColumnHeading())) {
			return field.getColumnHeading();
		}
		ReportFieldTemplateBean template = rwb.getTemplateForField(fieldId);
		return template == null ? "" : UtilString.nullToSpace(template.getShortDescription()).trim();
	}

	private String format(Integer fieldId, BigDecimal value) {
		if (value == null) {
			return "";
		}
		DecimalFormat df = MIReportProcess.generateDecimalFormatForField(rwb, fieldId, null);
		if (df != null) {
			return df.format(value);
		}
		return value.stripTrailingZeros().toPlainString();
	}

	/**
	 * Combines values with a group function: SUM (the default), AVG, MIN, MAX, COUNT or
	 * COUNTDISTINCT. Null when no value is a number (counts excepted).
	 */
	private static BigDecimal aggregate(List<Object> values, String groupFunction) {
		if ("COUNT".equals(groupFunction)) {
			int count = 0;
			for (Object value : values) {
				if (value != null) {
					count++;
				}
			}
			return BigDecimal.valueOf(count);
		}
		if ("COUNTDISTINCT".equals(groupFunction)) {
			Set<Object> distinct = new HashSet<Object>();
			for (Object value : values) {
				if (value != null) {
					distinct.add(value);
				}
			}
			return BigDecimal.valueOf(distinct.size());
		}
		BigDecimal result = null;
		int count = 0;
		for (Object value : values) {
			BigDecimal n = number(value);
			if (n == null) {
				continue;
			}
			count++;
			if (result == null) {
				result = n;
			} else if ("MIN".equals(groupFunction)) {
				result = result.min(n);
			} else if ("MAX".equals(groupFunction)) {
				result = result.max(n);
			} else {
				result = result.add(n);
			}
		}
		if (result != null && "AVG".equals(groupFunction)) {
			result = result.divide(BigDecimal.valueOf(count), 10, RoundingMode.HALF_UP).stripTrailingZeros();
		}
		return result;
	}

	/**
	 * A key ordering dates by the period they fall in.
	 */
	private static Long periodKey(Date date, String unit) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		long year = cal.get(Calendar.YEAR);
		if ("DAY".equals(unit)) {
			return Long.valueOf(year * 1000 + cal.get(Calendar.DAY_OF_YEAR));
		} else if ("WEEK".equals(unit)) {
			return Long.valueOf(cal.getWeekYear() * 100L + cal.get(Calendar.WEEK_OF_YEAR));
		} else if ("QUARTER".equals(unit)) {
			return Long.valueOf(year * 10 + cal.get(Calendar.MONTH) / 3);
		} else if ("YEAR".equals(unit)) {
			return Long.valueOf(year);
		}
		return Long.valueOf(year * 100 + cal.get(Calendar.MONTH));
	}
}
