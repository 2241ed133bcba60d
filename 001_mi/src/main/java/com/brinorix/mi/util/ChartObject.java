package com.brinorix.mi.util;

import com.brinorix.mi.charting.ChartFieldDefinition;
import com.brinorix.mi.charting.ChartFieldDefinitions;
import com.brinorix.mi.charting.auto.ChartFieldProblem;
import com.brinorix.mi.data.ChartAnalyticFieldBean;
import com.brinorix.mi.data.ChartBean;
import com.brinorix.mi.data.ChartFieldBean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A chart of a report: its bean, its fields (by chart field id, and by location and field id),
 * its trends (by UUID) and the problems found with its fields.
 */
public class ChartObject implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final ChartBean chart;
	private final Map<Integer, ChartFieldBean> allChartFieldsIdMap = new LinkedHashMap<Integer, ChartFieldBean>();
	private final Map<String, Map<Integer, ChartFieldBean>> chartFieldsByLocation = new LinkedHashMap<String, Map<Integer, ChartFieldBean>>();
	private final Map<String, ChartAnalyticFieldBean> analyticFields = new LinkedHashMap<String, ChartAnalyticFieldBean>();
	private List<ChartFieldProblem> fieldProblems = new ArrayList<ChartFieldProblem>();

	/**
	 * @param chart the chart's bean
	 */
	public ChartObject(ChartBean chart)
	{
		this.chart = chart;
	}

	public ChartBean getChart()
	{
		return chart;
	}

	/**
	 * @return every field of the chart by chart field id; the map is kept
	 */
	public Map<Integer, ChartFieldBean> getAllChartFieldsIdMap()
	{
		return allChartFieldsIdMap;
	}

	/**
	 * @return the field with the given chart field id, or null
	 */
	public ChartFieldBean getChartFieldById(Integer chartFieldId)
	{
		return allChartFieldsIdMap.get(chartFieldId);
	}

	/**
	 * @return the fields at a location by field id (an empty map for a location with none)
	 */
	public Map<Integer, ChartFieldBean> getChartFieldMap(String location)
	{
		Map<Integer, ChartFieldBean> map = chartFieldsByLocation.get(location);
		return map == null ? new LinkedHashMap<Integer, ChartFieldBean>() : map;
	}

	public void addChartField(ChartFieldBean field)
	{
		allChartFieldsIdMap.put(field.getChartFieldId(), field);
		Map<Integer, ChartFieldBean> map = chartFieldsByLocation.get(field.getLocation());
		if (map == null)
		{
			map = new LinkedHashMap<Integer, ChartFieldBean>();
			chartFieldsByLocation.put(field.getLocation(), map);
		}
		map.put(field.getFieldId(), field);
	}

	/**
	 * Removes a field; a trend no field shows any more goes with it.
	 */
	public void removeChartField(ChartFieldBean field)
	{
		allChartFieldsIdMap.remove(field.getChartFieldId());
		Map<Integer, ChartFieldBean> map = chartFieldsByLocation.get(field.getLocation());
		if (map != null && map.get(field.getFieldId()) == field)
		{
			map.remove(field.getFieldId());
			if (map.isEmpty())
				chartFieldsByLocation.remove(field.getLocation());
		}
		String uuid = field.getChartAnalyticFieldUUID();
		if (uuid != null)
		{
			for (ChartFieldBean other : allChartFieldsIdMap.values())
			{
				if (uuid.equals(other.getChartAnalyticFieldUUID()))
					return;
			}
			analyticFields.remove(uuid);
		}
	}

	/**
	 * Moves a field from one location's map to another's; the field's own location is set by the
	 * caller.
	 */
	public void changeFieldLocation(ChartFieldBean field, String oldLocation, String newLocation)
	{
		Map<Integer, ChartFieldBean> old = chartFieldsByLocation.get(oldLocation);
		if (old != null && old.get(field.getFieldId()) == field)
		{
			old.remove(field.getFieldId());
			if (old.isEmpty())
				chartFieldsByLocation.remove(oldLocation);
		}
		Map<Integer, ChartFieldBean> map = chartFieldsByLocation.get(newLocation);
		if (map == null)
		{
			map = new LinkedHashMap<Integer, ChartFieldBean>();
			chartFieldsByLocation.put(newLocation, map);
		}
		map.put(field.getFieldId(), field);
	}

	/**
	 * @return the field that carries the colour for the chart's type, or null
	 */
	public ChartFieldBean getColourField(boolean isPivot)
	{
		ChartFieldDefinition definition = ChartFieldDefinitions.getColourFieldDefinition(isPivot, chart == null ? null : chart.getChartType());
		if (definition == null)
			return null;
		ChartFieldBean first = null;
		for (ChartFieldBean field : getChartFieldMap(definition.getAxisCode()).values())
		{
			if (first == null || (field.getLocationOrder() != null
				&& (first.getLocationOrder() == null || field.getLocationOrder().intValue() < first.getLocationOrder().intValue())))
			{
				first = field;
			}
		}
		return first;
	}

	/**
	 * Adds a trend.
	 */
	public void addChartTrend(ChartAnalyticFieldBean trend)
	{
		analyticFields.put(trend.getChartAnalyticFieldUUID(), trend);
	}

	/**
	 * @return the trend with the given UUID, or null
	 */
	public ChartAnalyticFieldBean getAnalyticField(String uuid)
	{
		return uuid == null ? null : analyticFields.get(uuid);
	}

	/**
	 * @return the problems last found with the chart's fields
	 */
	public List<ChartFieldProblem> getFieldProblems()
	{
		return fieldProblems;
	}

	/**
	 * @param fieldProblems the problems found with the chart's fields (e.g. by
	 *            ChartUtil.getChartFieldProblems)
	 */
	public void setFieldProblems(List<ChartFieldProblem> fieldProblems)
	{
		this.fieldProblems = fieldProblems == null ? new ArrayList<ChartFieldProblem>() : fieldProblems;
	}

	/**
	 * @return the problems by the chart field id of the field they concern
	 */
	public Map<Integer, ChartFieldProblem> getFieldProblemsAsMap()
	{
		Map<Integer, ChartFieldProblem> map = new LinkedHashMap<Integer, ChartFieldProblem>();
		for (ChartFieldProblem problem : fieldProblems)
		{
			if (problem.getChartFieldBean() != null)
				map.put(problem.getChartFieldBean().getChartFieldId(), problem);
		}
		return map;
	}

	public boolean isGoogleMap()
	{
		return chart != null && "GMAP".equals(chart.getChartType());
	}

	public boolean isGISMap()
	{
		return chart != null && "GISMAP".equals(chart.getChartType());
	}
}
