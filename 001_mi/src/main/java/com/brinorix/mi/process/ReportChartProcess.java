package com.brinorix.mi.process;

import com.brinorix.data.EntityBean;
import com.brinorix.manager.SeqManager;
import com.brinorix.mi.charting.BrushingFilterArgument;
import com.brinorix.mi.charting.ChartFieldDefinition;
import com.brinorix.mi.charting.ChartFieldDefinitions;
import com.brinorix.mi.charting.ChartUtil;
import com.brinorix.mi.data.ChartAnalyticFieldBean;
import com.brinorix.mi.data.ChartBean;
import com.brinorix.mi.data.ChartFieldBean;
import com.brinorix.mi.data.ReportFieldBean;
import com.brinorix.mi.data.ReportFilterBean;
import com.brinorix.mi.data.ReportFormatBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.manager.ChartAnalyticFieldManager;
import com.brinorix.mi.manager.ChartFieldManager;
import com.brinorix.mi.manager.ChartManager;
import com.brinorix.mi.manager.ReportFormatManager;
import com.brinorix.mi.models.report.ChartDefinitionModel;
import com.brinorix.mi.util.ChartObject;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.DBAction;
import com.brinorix.util.UtilInteger;
import com.brinorix.util.UtilString;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;

/******************************************************************************
* ReportChartProcess creates, saves and deletes the charts of a report (the
* Chart, ChartField and ChartAnalyticField rows of the report), keeps the
* fields and formats of a chart in line with its type, and answers what the
* charts of a report offer for brushing and animation.
*
* The domain of a chart is the location of the first field definition of its
* type (the horizontal axis of most charts, the columns of an auto chart);
* brushing selects values of the domain field (and of the measures for range
* brushing).
******************************************************************************/
public class ReportChartProcess
{
	private static final Logger log = Logger.getLogger(ReportChartProcess.class.getName());

	/** The chart type of new charts. */
	public static final String DEFAULT_CHART_TYPE = "AUTO";

	/** The location of the animation field of a chart. */
	public static final String ANIMATION_LOCATION = "TIMEANIMATION";

	/**
	 * The fields of a report that brushing on its chart passes to linked reports.
	 */
	public static class LinkBrushFields implements Serializable
	{
		private static final long serialVersionUID = 1L;

		private final BrushingFilterArgument[] args;

		public LinkBrushFields(BrushingFilterArgument[] args)
		{
			this.args = args;
		}

		/** The brushable fields with the operator of the filter they go into. */
		public BrushingFilterArgument[] getArgs()
		{
			return args;
		}
	}

	// ------------------------------------------------------------------ creating, saving, deleting

	/**
	 * Creates a chart of the default type for a report, saved with the report when the report has
	 * an id. The first chart of a report starts with its first dimension on the horizontal axis and
	 * its first measure on the vertical axis.
	 *
	 * @param chartOrder the position of the chart among the report's charts (1 for the default chart)
	 */
	public static ChartObject createNewChartForReport(DBAction action, ReportWrapperBean rwb, int chartOrder) throws ActionErrorsException
	{
		try
		{
			return createNewChartForReport(action, rwb, chartOrder, null, null);
		}
		catch (ActionErrorsException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new ActionErrorsException(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"), e);
		}
	}

	/**
	 * Creates a chart of the default type for a report, saved with the report when the report has
	 * an id.
	 *
	 * @param chartOrder the position of the chart among the report's charts (1 for the default chart)
	 * @param type what the id names: FIELD for a report field, FILTER for the field of a filter; the
	 *            chart starts with that field. Null (or an id naming nothing) for the default fields
	 *            of a first chart.
	 * @param id the id of the field or filter
	 */
	public static ChartObject createNewChartForReport(DBAction action, ReportWrapperBean rwb, int chartOrder, String type, String id)
			throws Exception
	{
		boolean ownAction = (null == action);
		try
		{
			if (ownAction)
			{
				action = new DBAction();
			}

			ChartBean chart = new ChartBean(rwb.getReportId(), SeqManager.getNextObjectiveId(action), DEFAULT_CHART_TYPE,
					Integer.valueOf(chartOrder));
			ChartObject chartObject = new ChartObject(chart);

			// the fields the chart starts with
			List<ReportFieldBean> fields = new ArrayList<ReportFieldBean>();
			ReportFieldBean named = namedField(rwb, type, id);
			if (null != named)
			{
				fields.add(named);
			}
			else if (rwb.getReportDefinition().getChartObjects().isEmpty())
			{
				ReportFieldBean dimension = null;
				ReportFieldBean measure = null;
				for (ReportFieldBean field : sortedFields(rwb))
				{
					if (isMeasure(field))
					{
						measure = (null == measure) ? field : measure;
					}
					else if (!MIReportProcess.isGeometry(field.getConvertedDataType()))
					{
						dimension = (null == dimension) ? field : dimension;
					}
				}
				if (null != dimension)
				{
					fields.add(dimension);
				}
				if (null != measure)
				{
					fields.add(measure);
				}
			}
			int columns = 0;
			int rows = 0;
			for (ReportFieldBean field : fields)
			{
				boolean measure = isMeasure(field);
				ChartFieldBean chartField = new ChartFieldBean(rwb.getReportId(), field.getFieldId(), chart.getChartId(),
						measure ? "TRELLISROW" : "TRELLISCOLUMN", Integer.valueOf(measure ? ++rows : ++columns),
						SeqManager.getNextObjectiveId(action), field.getGeoPackDemographicUUID(), field.getGeoPackAliasUUID(), null);
				chartObject.addChartField(chartField);
			}

			rwb.getReportDefinition().getChartObjects().put(chart.getChartId(), chartObject);
			if (null != rwb.getReportId())
			{
				writeChart(action, chartObject, true);
			}
			if (ownAction)
			{
				action.commit();
			}
			return chartObject;
		}
		finally
		{
			if (ownAction)
			{
				DBAction.safeDisconnect(action, log);
			}
		}
	}

	/**
	 * Saves the chart row of a chart (its type and order).
	 */
	public static void updateChart(DBAction action, ChartObject chartObject) throws Exception
	{
		if (null == chartObject.getChart().getReportId())
		{
			return;
		}
		boolean ownAction = (null == action);
		try
		{
			if (ownAction)
			{
				action = new DBAction();
			}
			if (new ChartManager().updateChart(action, chartObject.getChart()) == 0)
			{
				new ChartManager().insertChart(action, chartObject.getChart());
			}
			chartObject.getChart().resetEBChangeStat();
			if (ownAction)
			{
				action.commit();
			}
		}
		finally
		{
			if (ownAction)
			{
				DBAction.safeDisconnect(action, log);
			}
		}
	}

	/**
	 * Saves a chart of a report with its fields and trends, replacing what was stored for it.
	 */
	public static void saveChart(DBAction action, ChartObject chartObject, ReportWrapperBean rwb) throws Exception
	{
		if (null == chartObject.getChart().getReportId())
		{
			chartObject.getChart().setReportId(rwb.getReportId());
		}
		if (null == chartObject.getChart().getReportId())
		{
			return;
		}
		boolean ownAction = (null == action);
		try
		{
			if (ownAction)
			{
				action = new DBAction();
			}
			deleteChartRows(action, chartObject.getChart().getReportId(), chartObject.getChart().getChartId(), true);
			writeChart(action, chartObject, false);
			if (ownAction)
			{
				action.commit();
			}
		}
		finally
		{
			if (ownAction)
			{
				DBAction.safeDisconnect(action, log);
			}
		}
	}

	/**
	 * Deletes a chart of a report with its fields, trends and formats; the charts after it move up.
	 */
	public static void deleteChartFromReport(DBAction action, ReportWrapperBean rwb, Integer chartId) throws Exception
	{
		ChartObject chartObject = rwb.getReportDefinition().getChartObjects().remove(chartId);
		if (null == chartObject)
		{
			return;
		}

		// the chart's formats
		List<ReportFormatBean> formats = new ArrayList<ReportFormatBean>();
		for (ReportFormatBean format : rwb.getReportFormatList())
		{
			if (null != format.getChartId() && chartId.equals(format.getChartId()))
			{
				formats.add(format);
			}
		}
		rwb.getReportFormatList().removeAll(formats);

		// the charts after it move up
		List<ChartObject> remaining = new ArrayList<ChartObject>(rwb.getReportDefinition().getChartObjects().values());
		Collections.sort(remaining, new Comparator<ChartObject>()
		{
			public int compare(ChartObject c1, ChartObject c2)
			{
				int o1 = null == c1.getChart().getChartOrder() ? 0 : c1.getChart().getChartOrder().intValue();
				int o2 = null == c2.getChart().getChartOrder() ? 0 : c2.getChart().getChartOrder().intValue();
				return o1 - o2;
			}
		});
		List<ChartObject> reordered = new ArrayList<ChartObject>();
		int order = 0;
		for (ChartObject other : remaining)
		{
			Integer newOrder = Integer.valueOf(++order);
			if (!newOrder.equals(other.getChart().getChartOrder()))
			{
				other.getChart().setChartOrder(newOrder);
				reordered.add(other);
			}
		}

		Integer reportId = null != chartObject.getChart().getReportId() ? chartObject.getChart().getReportId() : rwb.getReportId();
		if (null == reportId)
		{
			return;
		}
		boolean ownAction = (null == action);
		try
		{
			if (ownAction)
			{
				action = new DBAction();
			}
			deleteChartRows(action, reportId, chartId, false);
			ReportFormatBean chartFormats = new ReportFormatBean();
			chartFormats.setReportId(reportId);
			chartFormats.setChartId(chartId);
			new ReportFormatManager().deleteReportFormat(action, chartFormats);
			for (ChartObject other : reordered)
			{
				new ChartManager().updateChart(action, other.getChart());
				other.getChart().resetEBChangeStat();
			}
			if (ownAction)
			{
				action.commit();
			}
		}
		finally
		{
			if (ownAction)
			{
				DBAction.safeDisconnect(action, log);
			}
		}
	}

	// ------------------------------------------------------------------ keeping a chart in line

	/**
	 * Takes off a chart the fields its type has no place for, and those beyond the number a place
	 * takes; the fields left in each place are numbered from 1.
	 *
	 * @param isPivot whether the report is a pivot table (its charts use the pivot places)
	 */
	public static void sanitizeChartFields(ChartObject chartObject, boolean isPivot)
	{
		ChartFieldDefinition[] definitions = definitions(chartObject.getChart().getChartType(), isPivot);
		if (null == definitions)
		{
			return;
		}
		Map<String, ChartFieldDefinition> byLocation = new LinkedHashMap<String, ChartFieldDefinition>();
		for (ChartFieldDefinition definition : definitions)
		{
			byLocation.put(definition.getAxisCode(), definition);
		}

		List<ChartFieldBean> removed = new ArrayList<ChartFieldBean>();
		Map<String, List<ChartFieldBean>> kept = new LinkedHashMap<String, List<ChartFieldBean>>();
		for (ChartFieldBean field : sortByLocationOrder(chartObject.getAllChartFieldsIdMap().values()))
		{
			ChartFieldDefinition definition = byLocation.get(field.getLocation());
			if (null == definition)
			{
				removed.add(field);
				continue;
			}
			List<ChartFieldBean> list = kept.get(field.getLocation());
			if (null == list)
			{
				list = new ArrayList<ChartFieldBean>();
				kept.put(field.getLocation(), list);
			}
			if (definition.getMaxFields() > 0 && list.size() >= definition.getMaxFields())
			{
				removed.add(field);
				continue;
			}
			list.add(field);
		}

		for (ChartFieldBean field : removed)
		{
			field.setEBChangeStat(EntityBean.EBC_DELETE);
			chartObject.removeChartField(field);
		}
		for (List<ChartFieldBean> list : kept.values())
		{
			int order = 0;
			for (ChartFieldBean field : list)
			{
				field.setLocationOrder(Integer.valueOf(++order));
			}
		}
	}

	/**
	 * Puts the fields of a chart that show an analytical function (or a trend) after the other
	 * fields of their place.
	 */
	public static void moveFunctionFieldsToBottom(ReportWrapperBean rwb, ChartObject chartObject)
	{
		Map<String, List<ChartFieldBean>> byLocation = new LinkedHashMap<String, List<ChartFieldBean>>();
		for (ChartFieldBean field : sortByLocationOrder(chartObject.getAllChartFieldsIdMap().values()))
		{
			List<ChartFieldBean> list = byLocation.get(field.getLocation());
			if (null == list)
			{
				list = new ArrayList<ChartFieldBean>();
				byLocation.put(field.getLocation(), list);
			}
			list.add(field);
		}
		for (List<ChartFieldBean> list : byLocation.values())
		{
			List<ChartFieldBean> ordered = new ArrayList<ChartFieldBean>();
			List<ChartFieldBean> functions = new ArrayList<ChartFieldBean>();
			for (ChartFieldBean field : list)
			{
				boolean function = null != field.getChartAnalyticFieldUUID()
						|| (null != field.getFieldId() && null != rwb.getAnalyticalFunction(field.getFieldId()));
				if (function)
				{
					functions.add(field);
				}
				else
				{
					ordered.add(field);
				}
			}
			ordered.addAll(functions);
			int order = 0;
			for (ChartFieldBean field : ordered)
			{
				field.setLocationOrder(Integer.valueOf(++order));
			}
		}
	}

	/**
	 * Drops the chart formats of a chart that concern fields no longer on it, and the time
	 * granularity of a chart that no longer runs along time.
	 */
	public static void sanitiseFormats(ReportWrapperBean rwb, Integer chartId)
	{
		ChartObject chartObject = rwb.getChart(chartId);
		if (null == chartObject)
		{
			return;
		}
		Set<Integer> fieldIds = new HashSet<Integer>();
		for (ChartFieldBean field : chartObject.getAllChartFieldsIdMap().values())
		{
			if (null != field.getFieldId())
			{
				fieldIds.add(field.getFieldId());
			}
		}
		boolean timeSeries = null != ChartUtil.getTimeSeriesField(rwb, chartObject.getChart().getChartId());

		List<ReportFormatBean> stale = new ArrayList<ReportFormatBean>();
		for (ReportFormatBean format : rwb.getReportFormatList())
		{
			if (null == format.getChartId() || !format.getChartId().equals(chartObject.getChart().getChartId()))
			{
				continue;
			}
			if (null != format.getFieldId() && format.getFieldId().intValue() != 0 && !fieldIds.contains(format.getFieldId()))
			{
				stale.add(format);
			}
			else if (!timeSeries && "TIMEGRANULARITY".equals(format.getFormatTypeCode()))
			{
				stale.add(format);
			}
		}
		rwb.getReportFormatList().removeAll(stale);
		deleteFormats(rwb, stale);
	}

	/**
	 * Sets a line (or stepped) chart to run along time when its horizontal axis holds a date
	 * (USINGTIMESERIES AUTOON, with the default granularity), and takes the automatic setting off
	 * when it no longer does.
	 */
	public static void createTimeSeries(ReportWrapperBean rwb, Integer chartId)
	{
		ChartObject chartObject = rwb.getChart(chartId);
		if (null == chartObject)
		{
			return;
		}
		chartId = chartObject.getChart().getChartId();
		ChartFieldBean xField = rwb.getChartField(chartId, "X");
		ReportFieldBean field = (null == xField || null == xField.getFieldId()) ? null : rwb.getFields().get(xField.getFieldId());
		boolean dateAxis = null != field && MIReportProcess.isDate(field.getConvertedDataType());

		ReportFormatBean usingTimeSeries = rwb.getReportFormat("CHART", null, "USINGTIMESERIES", null, chartId);
		List<ReportFormatBean> changed = new ArrayList<ReportFormatBean>();
		if (dateAxis && null == usingTimeSeries)
		{
			changed.add(addChartFormat(rwb, chartId, "USINGTIMESERIES", "AUTOON"));
			if (null == rwb.getReportFormat("CHART", null, "TIMEGRANULARITY", null, chartId))
			{
				String granularity = ChartUtil.getDefaultGranularity(rwb, chartId);
				if (null != granularity)
				{
					changed.add(addChartFormat(rwb, chartId, "TIMEGRANULARITY", granularity));
				}
			}
			writeFormats(rwb, changed);
		}
		else if (!dateAxis && null != usingTimeSeries && "AUTOON".equals(usingTimeSeries.getFormatCode()))
		{
			changed.add(usingTimeSeries);
			rwb.getReportFormatList().remove(usingTimeSeries);
			deleteFormats(rwb, changed);
		}
	}

	/**
	 * Moves the fields of an auto chart to the places of the chart type it becomes: columns to the
	 * horizontal axis, rows to the vertical axis, colour and size to the colour and size places of
	 * the new type.
	 */
	public static void mapFromAutoChart(ChartObject chartObject, ChartDefinitionModel model, ReportWrapperBean rwb)
	{
		boolean isPivot = "PIVOT".equals(rwb.getReportHeader().getDataOutputCode());
		ChartFieldDefinition[] definitions = definitions(model.getChartType(), isPivot);
		if (null == definitions || definitions.length == 0)
		{
			return;
		}
		String domain = definitions[0].getAxisCode();
		String measure = firstLocation(definitions, ChartFieldDefinition.FieldRule.MEASURE, domain);
		ChartFieldDefinition colour = ChartFieldDefinitions.getColourFieldDefinition(isPivot, model.getChartType());
		String size = firstLocation(definitions, "SIZE", "Z");

		Map<String, String> moves = new LinkedHashMap<String, String>();
		moves.put("TRELLISCOLUMN", domain);
		moves.put("TRELLISROW", measure);
		moves.put("TRELLISCOLOUR", null == colour ? null : colour.getAxisCode());
		moves.put("TRELLISSIZE", size);
		moveFields(chartObject, moves);
	}

	/**
	 * Moves the fields of a chart to the places of an auto chart: the horizontal axis to the
	 * columns, the measures to the rows, colour and size to the auto chart's colour and size.
	 */
	public static void mapToAutoChart(ChartObject chartObject, ChartDefinitionModel model, ReportWrapperBean rwb)
	{
		boolean isPivot = "PIVOT".equals(rwb.getReportHeader().getDataOutputCode());
		ChartFieldDefinition[] definitions = definitions(chartObject.getChart().getChartType(), isPivot);
		if (null == definitions || definitions.length == 0)
		{
			return;
		}
		ChartFieldDefinition colour = ChartFieldDefinitions.getColourFieldDefinition(isPivot, chartObject.getChart().getChartType());
		String colourLocation = null == colour ? null : colour.getAxisCode();

		Map<String, String> moves = new LinkedHashMap<String, String>();
		for (ChartFieldDefinition definition : definitions)
		{
			String location = definition.getAxisCode();
			if (moves.containsKey(location))
			{
				continue;
			}
			if (location.equals(definitions[0].getAxisCode()))
			{
				moves.put(location, "TRELLISCOLUMN");
			}
			else if (location.equals(colourLocation))
			{
				moves.put(location, "TRELLISCOLOUR");
			}
			else if ("SIZE".equals(location) || "Z".equals(location))
			{
				moves.put(location, "TRELLISSIZE");
			}
			else if (ChartFieldDefinition.FieldRule.MEASURE == definition.getFieldRule())
			{
				moves.put(location, "TRELLISROW");
			}
			else
			{
				moves.put(location, null);
			}
		}
		moveFields(chartObject, moves);
	}

	// ------------------------------------------------------------------ brushing and animation

	/**
	 * The fields brushing on the default chart of a report passes on: the field on its domain,
	 * with BETWEEN for a numeric or date domain, INLIST otherwise.
	 */
	public static LinkBrushFields getLinkBrushFields(ReportWrapperBean rwb)
	{
		List<BrushingFilterArgument> args = new ArrayList<BrushingFilterArgument>();
		ReportFieldBean field = domainField(rwb, rwb.getDefaultChartId());
		if (null != field)
		{
			args.add(new BrushingFilterArgument(field, numericBrushing(rwb) ? "BETWEEN" : "INLIST"));
		}
		return new LinkBrushFields(args.toArray(new BrushingFilterArgument[args.size()]));
	}

	/**
	 * Whether brushing on the default chart of a report selects numbers (a range of a numeric or
	 * time axis) rather than categories.
	 */
	public static boolean numericBrushing(ReportWrapperBean rwb)
	{
		Integer chartId = rwb.getDefaultChartId();
		ReportFieldBean field = domainField(rwb, chartId);
		if (null == field)
		{
			return false;
		}
		if (MIReportProcess.isNumeric(field.getConvertedDataType()))
		{
			return true;
		}
		return MIReportProcess.isDate(field.getConvertedDataType()) && null != ChartUtil.getTimeSeriesField(rwb, chartId);
	}

	/**
	 * The values brushed on a report's chart for one of its fields: the domain selection for the
	 * domain field, the range selection for a measure of the chart; empty for any other field.
	 */
	public static SortedSet<Comparable<?>> getBrushValuesForField(ReportFieldBean field, ReportWrapperBean rwb)
	{
		SortedSet<Comparable<?>> values = new TreeSet<Comparable<?>>();
		if (null == field)
		{
			return values;
		}
		Integer chartId = rwb.getDefaultChartId();
		ReportFieldBean domain = domainField(rwb, chartId);
		if (null != domain && field.getFieldId().equals(domain.getFieldId()))
		{
			if (null != rwb.getBrushableDomainSelection())
			{
				for (Comparable value : rwb.getBrushableDomainSelection())
				{
					values.add(value);
				}
			}
			return values;
		}
		for (ChartFieldBean chartField : rwb.getChartFields(chartId))
		{
			if (field.getFieldId().equals(chartField.getFieldId()) && isMeasure(field))
			{
				if (null != rwb.getBrushableRangeSelection())
				{
					for (Comparable value : rwb.getBrushableRangeSelection())
					{
						values.add(value);
					}
				}
				break;
			}
		}
		return values;
	}

	/**
	 * Whether a chart of a report is animated: its type has an animation place and a field is in it.
	 *
	 * @param chartId the chart; null for the default chart
	 */
	public static boolean hasAnimation(ReportWrapperBean rwb, Integer chartId)
	{
		ChartObject chartObject = rwb.getChart(chartId);
		if (null == chartObject)
		{
			return false;
		}
		ChartFieldDefinition[] definitions = definitions(chartObject.getChart().getChartType(),
				"PIVOT".equals(rwb.getReportHeader().getDataOutputCode()));
		if (null == definitions)
		{
			return false;
		}
		for (ChartFieldDefinition definition : definitions)
		{
			if (ANIMATION_LOCATION.equals(definition.getAxisCode()))
			{
				return !chartObject.getChartFieldMap(ANIMATION_LOCATION).isEmpty();
			}
		}
		return false;
	}

	/**
	 * The name of a sub chart type of a multi chart (its MULTICHARTTYPE format code), as shown:
	 * the words of the type name, e.g. "Vertical Bar" for VERTICALBAR.
	 */
	public static String GetMultiSubChartName(String formatCode)
	{
		if (UtilString.isNullOrEmpty(formatCode))
		{
			return "";
		}
		String code = formatCode.trim().toUpperCase();
		String[][] words = {
			{ "STACKED", "Stacked " }, { "LAYERED", "Layered " }, { "HORIZONTAL", "Horizontal " }, { "VERTICAL", "Vertical " },
			{ "PROPORTIONAL", "Proportional " }, { "COMBINED", "Combined " }, { "OVERLAID", "Overlaid " }, { "FINANCIAL", "Financial " },
			{ "CATEGORY", "Category " }
		};
		StringBuffer name = new StringBuffer();
		boolean found = true;
		while (found && code.length() > 0)
		{
			found = false;
			for (String[] word : words)
			{
				if (code.startsWith(word[0]) && code.length() > word[0].length())
				{
					name.append(word[1]);
					code = code.substring(word[0].length());
					found = true;
					break;
				}
			}
		}
		if (code.endsWith("3D"))
		{
			name.append(capitalise(code.substring(0, code.length() - 2))).append(" 3D");
		}
		else
		{
			name.append(capitalise(code));
		}
		return name.toString();
	}

	// ------------------------------------------------------------------ helpers

	private static String capitalise(String word)
	{
		if (word.length() == 0)
		{
			return word;
		}
		return word.substring(0, 1) + word.substring(1).toLowerCase();
	}

	/**
	 * The field places of a chart type (the pivot places for a pivot table where the type has them).
	 */
	private static ChartFieldDefinition[] definitions(String chartType, boolean isPivot)
	{
		ChartFieldDefinition[] definitions = null;
		if (isPivot)
		{
			definitions = ChartFieldDefinitions.getPivotFieldDefinitions(chartType);
		}
		if (null == definitions)
		{
			definitions = ChartFieldDefinitions.getFieldDefinitions(chartType);
		}
		return definitions;
	}

	private static String firstLocation(ChartFieldDefinition[] definitions, ChartFieldDefinition.FieldRule rule, String except)
	{
		for (ChartFieldDefinition definition : definitions)
		{
			if (rule == definition.getFieldRule() && !definition.getAxisCode().equals(except))
			{
				return definition.getAxisCode();
			}
		}
		return null;
	}

	private static String firstLocation(ChartFieldDefinition[] definitions, String... locations)
	{
		for (ChartFieldDefinition definition : definitions)
		{
			for (String location : locations)
			{
				if (location.equals(definition.getAxisCode()))
				{
					return location;
				}
			}
		}
		return null;
	}

	/**
	 * Moves the fields of a chart from one place to another; a field whose place maps to null, or
	 * is not mapped while the map has places, stays where it is.
	 */
	private static void moveFields(ChartObject chartObject, Map<String, String> moves)
	{
		Map<String, Integer> orders = new LinkedHashMap<String, Integer>();
		for (ChartFieldBean field : sortByLocationOrder(new ArrayList<ChartFieldBean>(chartObject.getAllChartFieldsIdMap().values())))
		{
			String target = moves.get(field.getLocation());
			if (null == target || target.equals(field.getLocation()))
			{
				continue;
			}
			Integer order = orders.get(target);
			if (null == order)
			{
				order = Integer.valueOf(chartObject.getChartFieldMap(target).size());
			}
			order = Integer.valueOf(order.intValue() + 1);
			orders.put(target, order);
			chartObject.changeFieldLocation(field, field.getLocation(), target);
			field.setLocation(target);
			field.setLocationOrder(order);
		}
	}

	/**
	 * The report field on the domain of a chart (the first field, not a trend, in the place of the
	 * first field definition of the chart type).
	 */
	private static ReportFieldBean domainField(ReportWrapperBean rwb, Integer chartId)
	{
		ChartObject chartObject = rwb.getChart(chartId);
		if (null == chartObject)
		{
			return null;
		}
		ChartFieldDefinition[] definitions = definitions(chartObject.getChart().getChartType(),
				"PIVOT".equals(rwb.getReportHeader().getDataOutputCode()));
		if (null == definitions || definitions.length == 0)
		{
			return null;
		}
		for (ChartFieldBean chartField : sortByLocationOrder(chartObject.getChartFieldMap(definitions[0].getAxisCode()).values()))
		{
			if (null == chartField.getChartAnalyticFieldUUID() && null != chartField.getFieldId())
			{
				return rwb.getFields().get(chartField.getFieldId());
			}
		}
		return null;
	}

	private static ReportFieldBean namedField(ReportWrapperBean rwb, String type, String id)
	{
		Integer number = UtilInteger.TryParse(id);
		if (null == type || null == number)
		{
			return null;
		}
		if ("FIELD".equals(type))
		{
			return rwb.getFields().get(number);
		}
		if ("FILTER".equals(type) && rwb.getFilters().get(number) instanceof ReportFilterBean)
		{
			Integer fieldId = ((ReportFilterBean) rwb.getFilters().get(number)).getFieldId();
			return null == fieldId ? null : rwb.getFields().get(fieldId);
		}
		return null;
	}

	private static boolean isMeasure(ReportFieldBean field)
	{
		return "MEASURE".equals(field.getEffectiveFieldTypeCode(true));
	}

	private static List<ReportFieldBean> sortedFields(ReportWrapperBean rwb)
	{
		List<ReportFieldBean> fields = new ArrayList<ReportFieldBean>(rwb.getFields().values());
		Collections.sort(fields, new Comparator<ReportFieldBean>()
		{
			public int compare(ReportFieldBean f1, ReportFieldBean f2)
			{
				int s1 = null == f1.getSortOrder() ? 0 : f1.getSortOrder().intValue();
				int s2 = null == f2.getSortOrder() ? 0 : f2.getSortOrder().intValue();
				return s1 - s2;
			}
		});
		return fields;
	}

	private static List<ChartFieldBean> sortByLocationOrder(java.util.Collection<ChartFieldBean> fields)
	{
		List<ChartFieldBean> list = new ArrayList<ChartFieldBean>(fields);
		Collections.sort(list, new Comparator<ChartFieldBean>()
		{
			public int compare(ChartFieldBean f1, ChartFieldBean f2)
			{
				int o1 = null == f1.getLocationOrder() ? Integer.MAX_VALUE : f1.getLocationOrder().intValue();
				int o2 = null == f2.getLocationOrder() ? Integer.MAX_VALUE : f2.getLocationOrder().intValue();
				return o1 < o2 ? -1 : (o1 == o2 ? 0 : 1);
			}
		});
		return list;
	}

	private static ReportFormatBean addChartFormat(ReportWrapperBean rwb, Integer chartId, String formatTypeCode, String formatCode)
	{
		ReportFormatBean format = new ReportFormatBean();
		format.setReportId(rwb.getReportId());
		format.setEntityCode("CHART");
		format.setFormatTypeCode(formatTypeCode);
		format.setFormatCode(formatCode);
		format.setChartId(chartId);
		rwb.getReportFormatList().add(format);
		return format;
	}

	/**
	 * Stores chart formats of a report (replacing the stored ones with the same keys).
	 */
	private static void writeFormats(ReportWrapperBean rwb, List<ReportFormatBean> formats)
	{
		if (null == rwb.getReportId() || formats.isEmpty())
		{
			return;
		}
		DBAction action = null;
		try
		{
			action = new DBAction();
			ReportFormatManager manager = new ReportFormatManager();
			for (ReportFormatBean format : formats)
			{
				manager.deleteReportFormat(action, formatKey(format));
				manager.insertReportFormat(action, format);
			}
			action.commit();
		}
		catch (Exception e)
		{
			log.error("Unable to save the chart formats of report " + rwb.getReportId() + ": " + e, e);
		}
		finally
		{
			DBAction.safeDisconnect(action, log);
		}
	}

	/**
	 * Deletes stored chart formats of a report.
	 */
	private static void deleteFormats(ReportWrapperBean rwb, List<ReportFormatBean> formats)
	{
		if (null == rwb.getReportId() || formats.isEmpty())
		{
			return;
		}
		DBAction action = null;
		try
		{
			action = new DBAction();
			ReportFormatManager manager = new ReportFormatManager();
			for (ReportFormatBean format : formats)
			{
				manager.deleteReportFormat(action, formatKey(format));
			}
			action.commit();
		}
		catch (Exception e)
		{
			log.error("Unable to delete the chart formats of report " + rwb.getReportId() + ": " + e, e);
		}
		finally
		{
			DBAction.safeDisconnect(action, log);
		}
	}

	private static ReportFormatBean formatKey(ReportFormatBean format)
	{
		ReportFormatBean key = new ReportFormatBean();
		key.setReportId(null == format.getReportId() ? null : format.getReportId());
		key.setEntityCode(format.getEntityCode());
		key.setEntityId(format.getEntityId());
		key.setFormatTypeCode(format.getFormatTypeCode());
		key.setFieldId(format.getFieldId());
		key.setChartId(format.getChartId());
		key.setSeriesId(format.getSeriesId());
		key.setAxisCode(format.getAxisCode());
		return key;
	}

	/**
	 * Deletes the stored rows of a chart: its fields and their trends, and the chart row itself
	 * unless only the content is replaced.
	 */
	private static void deleteChartRows(DBAction action, Integer reportId, Integer chartId, boolean keepChart) throws Exception
	{
		ChartFieldManager fieldManager = new ChartFieldManager();
		ChartAnalyticFieldManager analyticManager = new ChartAnalyticFieldManager();
		for (ChartFieldBean stored : fieldManager.selectChartFieldsForChart(action, chartId))
		{
			if (null != stored.getChartAnalyticFieldUUID())
			{
				ChartAnalyticFieldBean analytic = new ChartAnalyticFieldBean();
				analytic.setChartAnalyticFieldUUID(stored.getChartAnalyticFieldUUID());
				analyticManager.deleteChartAnalyticField(action, analytic);
			}
		}
		ChartFieldBean fields = new ChartFieldBean();
		fields.setReportId(reportId);
		fields.setChartId(chartId);
		fieldManager.deleteChartFields(action, fields);
		if (!keepChart)
		{
			ChartBean chart = new ChartBean();
			chart.setReportId(reportId);
			chart.setChartId(chartId);
			new ChartManager().deleteCharts(action, chart);
		}
	}

	/**
	 * Writes a chart with its fields and trends.
	 *
	 * @param insertChart whether the chart row is new
	 */
	private static void writeChart(DBAction action, ChartObject chartObject, boolean insertChart) throws Exception
	{
		ChartBean chart = chartObject.getChart();
		ChartManager chartManager = new ChartManager();
		if (insertChart || chartManager.updateChart(action, chart) == 0)
		{
			chartManager.insertChart(action, chart);
		}
		chart.resetEBChangeStat();

		ChartFieldManager fieldManager = new ChartFieldManager();
		ChartAnalyticFieldManager analyticManager = new ChartAnalyticFieldManager();
		Set<String> analytics = new HashSet<String>();
		for (ChartFieldBean field : chartObject.getAllChartFieldsIdMap().values())
		{
			field.setReportId(chart.getReportId());
			field.setChartId(chart.getChartId());
			fieldManager.insertChartField(action, field);
			field.resetEBChangeStat();
			String uuid = field.getChartAnalyticFieldUUID();
			if (null != uuid && analytics.add(uuid))
			{
				ChartAnalyticFieldBean analytic = chartObject.getAnalyticField(uuid);
				if (null != analytic)
				{
					analyticManager.insertChartAnalyticField(action, analytic);
					analytic.resetEBChangeStat();
				}
			}
		}
	}
}
