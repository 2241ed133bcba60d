package com.brinorix.mi.util;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.data.ReportFilterBean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The cached values of a filter (and of the filters above it in its chain of linked filters):
 * one row per combination, one column per filter of the chain (filterIds, top first; an access
 * filter code stands for an access filter column).
 */
public class CachedFilter implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final Integer reportId;
	private final Integer filterId;
	private Object[][] filterValues;
	private final ArrayList<Object> filterIds;
	private final Date cacheDate;
	private final Integer subsitutedSourceId;
	private final Integer viewFilterGroupId;

	/**
	 * @param reportId the report (or view filter group) the values belong to
	 * @param filterId the filter
	 * @param filterValues the rows of values
	 * @param filterIds the filter of each column
	 * @param cacheDate when the values were read
	 * @param subsitutedSourceId the source the values were read from when another source stood in
	 *            for the report's, else null
	 * @param viewFilterGroupId the view level filter group of the filter, or null
	 */
	public CachedFilter(Integer reportId, Integer filterId, Object[][] filterValues, ArrayList<Object> filterIds, Date cacheDate,
		Integer subsitutedSourceId, Integer viewFilterGroupId)
	{
		this.reportId = reportId;
		this.filterId = filterId;
		this.filterValues = filterValues;
		this.filterIds = filterIds == null ? new ArrayList<Object>() : filterIds;
		this.cacheDate = cacheDate;
		this.subsitutedSourceId = subsitutedSourceId;
		this.viewFilterGroupId = viewFilterGroupId;
	}

	public Integer getReportId()
	{
		return reportId;
	}

	public Integer getFilterId()
	{
		return filterId;
	}

	public Object[][] getFilterValues()
	{
		return filterValues;
	}

	public void setFilterValues(Object[][] filterValues)
	{
		this.filterValues = filterValues;
	}

	public ArrayList<Object> getFilterIds()
	{
		return filterIds;
	}

	public Date getCacheDate()
	{
		return cacheDate;
	}

	public Integer getSubsitutedSourceId()
	{
		return subsitutedSourceId;
	}

	public Integer getViewFilterGroupId()
	{
		return viewFilterGroupId;
	}

	/**
	 * The values the filter can take now: those of its column on the rows that agree with the
	 * values chosen for the filters above it (a filter above with no value chosen, or omitted,
	 * does not narrow them). Each value is given once, in the order of the rows.
	 *
	 * @param context where the filters are defined and their values chosen
	 * @param ipPrimaryOrg the organisation of the user
	 * @param ipPerson the user
	 * @param clientReferenceId the user's client reference
	 * @param session the user's session
	 */
	public ArrayList<Object> getCachedFilterValues(FilterContext context, Integer ipPrimaryOrg, Integer ipPerson, String clientReferenceId,
		SessionBean session)
	{
		ArrayList<Object> result = new ArrayList<Object>();
		if (filterValues == null || filterValues.length == 0)
			return result;
		int column = filterIds.indexOf(filterId);
		if (column < 0)
			column = filterIds.size() - 1;
		if (column < 0)
			return result;

		List<Integer> parentColumns = new ArrayList<Integer>();
		List<List<String>> parentValues = new ArrayList<List<String>>();
		for (int i = 0; i < column; i++)
		{
			Object id = filterIds.get(i);
			if (!(id instanceof Integer) || context == null)
				continue;
			ReportFilterBean parent = context.getPromptFilter((Integer) id);
			List<String> chosen = chosenValues(parent);
			if (chosen != null)
			{
				parentColumns.add(Integer.valueOf(i));
				parentValues.add(chosen);
			}
		}

		for (Object[] row : filterValues)
		{
			if (row == null || column >= row.length)
				continue;
			boolean keep = true;
			for (int p = 0; p < parentColumns.size() && keep; p++)
			{
				Object value = row[parentColumns.get(p).intValue()];
				keep = value != null && parentValues.get(p).contains(value.toString());
			}
			if (keep && row[column] != null && !result.contains(row[column]))
				result.add(row[column]);
		}
		return result;
	}

	/**
	 * @return the values chosen for a filter, or null when none narrow it
	 */
	private static List<String> chosenValues(ReportFilterBean filter)
	{
		if (filter == null)
			return null;
		List<String> values = new ArrayList<String>();
		String operator = filter.getColumnOperator();
		if (("INLIST".equals(operator) || "NOTINLIST".equals(operator)) && filter.getListElements() != null)
		{
			if ("NOTINLIST".equals(operator))
				return null;
			for (String element : filter.getListElements())
			{
				if (element != null && element.length() > 0)
					values.add(element);
			}
		}
		else if ("EQUAL".equals(operator) && filter.getValueDataOne() != null && filter.getValueDataOne().trim().length() > 0)
		{
			values.add(filter.getValueDataOne());
		}
		return values.isEmpty() ? null : values;
	}
}
