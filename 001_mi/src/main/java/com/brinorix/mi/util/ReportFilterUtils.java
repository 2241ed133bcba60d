package com.brinorix.mi.util;

import com.brinorix.data.RefCodeUtilBean;
import com.brinorix.data.SessionBean;
import com.brinorix.mi.data.ReportFieldParameterBean;
import com.brinorix.mi.data.ReportFieldTemplateBean;
import com.brinorix.mi.data.ReportFilterBean;
import com.brinorix.mi.data.ReportFormatBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.manager.ReportFilterManager;
import com.brinorix.mi.models.filter.ReportFilterFormatterParams;
import com.brinorix.mi.process.MIReportProcess;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.util.DBAction;
import com.brinorix.util.OrgCache;
import com.brinorix.util.UtilString;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Helpers for report filters: their order and bracket grouping, the icons and formats of their
 * prompts, and the editing and testing of the custom query that gives a filter its values.
 */
public class ReportFilterUtils
{
	private static final Logger logger = Logger.getLogger(ReportFilterUtils.class);

	/** The most rows a custom query test reads. */
	private static final int TEST_ROWS = 100;

	/** The most sample values a custom query test returns. */
	private static final int TEST_SAMPLES = 20;

	private static final String ORGREFCODE_FORMATTER = "com.brinorix.mi.custom.format.OrgRefCodeFormatter";

	private ReportFilterUtils()
	{
	}

	// ------------------------------------------------------------- order and groups

	/**
	 * Puts the report's filters in order and numbers them 1..n, then balances their brackets.
	 */
	public static void applyFilterSortingAndGrouping(ReportWrapperBean rwb)
	{
		List<ReportFilterBean> filters = rwb.getReportFilterList();
		if (filters == null)
			return;
		sortAndNumber(filters);
		MIReportProcess.checkFilterBrackets(rwb.getReportFilterList());
	}

	/**
	 * Puts the stored filters of a report in order and numbers them 1..n, saving those changed.
	 */
	public static void applyFilterSortingAndGrouping(DBAction action, Integer reportId) throws Exception
	{
		ReportFilterManager manager = new ReportFilterManager();
		Map<Integer, Map<Integer, ReportFilterBean>> byReport = manager.selectFiltersForReports(action, Collections.singletonList(reportId));
		Map<Integer, ReportFilterBean> filterMap = byReport == null ? null : byReport.get(reportId);
		if (filterMap == null || filterMap.isEmpty())
			return;
		ArrayList<ReportFilterBean> filters = new ArrayList<ReportFilterBean>();
		for (ReportFilterBean filter : filterMap.values())
		{
			if (filter.getBroadcastId() == null || filter.getBroadcastId().intValue() == 0)
				filters.add(filter);
		}
		Map<Integer, Integer> before = new HashMap<Integer, Integer>();
		for (ReportFilterBean filter : filters)
			before.put(filter.getFilterId(), filter.getSortOrder());
		sortAndNumber(filters);
		for (ReportFilterBean filter : filters)
		{
			Integer old = before.get(filter.getFilterId());
			if (old == null || !old.equals(filter.getSortOrder()))
				manager.updateReportFilter(action, filter);
		}
	}

	private static void sortAndNumber(List<ReportFilterBean> filters)
	{
		Collections.sort(filters, new Comparator<ReportFilterBean>()
		{
			public int compare(ReportFilterBean a, ReportFilterBean b)
			{
				Integer sa = a.getSortOrder();
				Integer sb = b.getSortOrder();
				if (sa == null)
					return sb == null ? 0 : 1;
				if (sb == null)
					return -1;
				return sa.compareTo(sb);
			}
		});
		int order = 1;
		for (ReportFilterBean filter : filters)
		{
			if (filter.getSortOrder() == null || filter.getSortOrder().intValue() != order)
				filter.setSortOrder(Integer.valueOf(order));
			order++;
		}
	}

	// ---------------------------------------------------------------- prompts

	/**
	 * Whether the prompt of a filter may offer the lowest and highest values as its defaults: a
	 * numeric, date or time field compared with one value or a range.
	 */
	public static boolean canUseMinMaxDefaultValues(ReportFilterBean filter, FilterContext context)
	{
		if (filter == null || context == null)
			return false;
		ReportFieldTemplateBean template = context.getTemplateForFilter(filter.getFilterId());
		if (template == null)
			return false;
		String type = template.getConvertedDataType();
		if (!"NUMERIC".equals(type) && !"DATE".equals(type) && !"TIMESTAMP".equals(type) && !"TIME".equals(type))
			return false;
		String operator = filter.getColumnOperator();
		return "EQUAL".equals(operator) || "NOTEQUAL".equals(operator) || "GREATER".equals(operator) || "LESS".equals(operator)
			|| "GREATEREQUAL".equals(operator) || "LESSEQUAL".equals(operator) || "BETWEEN".equals(operator)
			|| "NOTBETWEEN".equals(operator);
	}

	/**
	 * Whether any of the filters takes its prompt values from a cache that is refreshed.
	 */
	public static boolean hasRefreshableCachedValues(List<ReportFilterBean> filters, FilterContext context)
	{
		if (filters == null || context == null)
			return false;
		for (ReportFilterBean filter : filters)
		{
			ReportFormatBean format = context.getFormatForFilter(filter.getFilterId(), "FILTERVALUES");
			if (format != null && "CACHED".equals(format.getFormatCode()))
				return true;
		}
		return false;
	}

	/**
	 * @return the formatter parameters of the filter's field: decimal places, prefix and suffix
	 */
	public static ReportFilterFormatterParams getFilterFormatterParams(ReportFilterBean filter, PromptFilter prompt, FilterContext context)
	{
		if (filter == null || prompt == null)
			return new ReportFilterFormatterParams();
		Map<String, ReportFieldParameterBean> parameters = templateParameters(context, filter);
		Integer decimals = null;
		ReportFieldParameterBean p = parameters.get("DECIMALPLACES");
		if (p != null && p.getParameterValue() != null)
		{
			try
			{
				decimals = Integer.valueOf(p.getParameterValue().trim());
			}
			catch (NumberFormatException e)
			{
				decimals = null;
			}
		}
		return new ReportFilterFormatterParams(prompt.getFormatter(), decimals, value(parameters, "PREFIX"), value(parameters, "SUFFIX"));
	}

	private static String value(Map<String, ReportFieldParameterBean> parameters, String key)
	{
		ReportFieldParameterBean p = parameters.get(key);
		return p == null ? null : p.getParameterValue();
	}

	/**
	 * @return the parameters of the formatter of the filter's field template
	 */
	private static Map<String, ReportFieldParameterBean> templateParameters(FilterContext context, ReportFilterBean filter)
	{
		ReportFieldTemplateBean template = context.getTemplateForFilter(filter.getFilterId());
		if (template == null)
			return new HashMap<String, ReportFieldParameterBean>();
		FilterContext own = context.getContextForFilter(filter.getFilterId());
		Map<String, ReportFieldParameterBean> map = context.getFieldParameters(own.getViewId(), "REPORTFIELDTEMPLATE", template.getFieldTemplateId(),
			template.getCustomDataType());
		return map == null ? new HashMap<String, ReportFieldParameterBean>() : map;
	}

	/**
	 * Whether the values of the filter are reference codes of the organisation (shown with their
	 * colour or image).
	 */
	public static boolean isRefCodeColorFilter(FilterContext context, ReportFilterBean filter)
	{
		if (context == null || filter == null)
			return false;
		ReportFieldTemplateBean template = context.getTemplateForFilter(filter.getFilterId());
		if (template == null || !ORGREFCODE_FORMATTER.equals(template.getCustomDataType()))
			return false;
		return !UtilString.isNullOrEmpty(value(templateParameters(context, filter), "REFTYPECODE"));
	}

	/**
	 * @return the colour (for COLOURANDTEXT) or image (for IMAGEANDTEXT) of the reference code an
	 *         option stands for; null for text prompts and values that are no reference code
	 */
	public static FilterPromptOptionIcon getFilterPromptOptionIcon(FilterContext context, ReportFilterBean filter, String optionValue,
		ReportFilterDisplayStyle style)
	{
		if (context == null || filter == null || optionValue == null || style == null || style == ReportFilterDisplayStyle.TEXT)
			return null;
		String refTypeCode = value(templateParameters(context, filter), "REFTYPECODE");
		if (UtilString.isNullOrEmpty(refTypeCode))
			return null;
		RefCodeUtilBean code;
		try
		{
			code = OrgCache.getInstance().getOrgRefCode(context.getIpOrg(), refTypeCode, optionValue);
		}
		catch (Exception e)
		{
			logger.warn("Reference code " + refTypeCode + "/" + optionValue + " not read: " + e);
			return null;
		}
		if (code == null)
			return null;
		if (style == ReportFilterDisplayStyle.COLOURANDTEXT)
			return code.getColour() == null ? null : new FilterPromptOptionIcon(code.getColour(), null);
		return code.getImageId() == null ? null : new FilterPromptOptionIcon(null, code.getImageId());
	}

	// ----------------------------------------------------------- custom queries

	/**
	 * Starts editing the custom query of a filter: the form gets the query stored for it (or
	 * none) and the source it runs against.
	 *
	 * @param form the form the query is edited in
	 * @param session the user's session
	 * @param context where the filter is defined
	 * @param filter the filter
	 * @param scriptName the name of the page script that handles the editor
	 * @param viewLevel true for a view level filter
	 */
	public static void setupFilterCustomQueryEdit(MIForm form, SessionBean session, FilterContext context, ReportFilterBean filter,
		String scriptName, boolean viewLevel)
	{
		String sql = null;
		Integer sourceId = null;
		try
		{
			CachedFilterQuery query = CachedFilterCache.getInstance().getCachedFilterQuery(null, filter, session.getPrsnBean().getIpPerson(),
				session.getClientReferenceId(), false, context);
			if (query != null)
			{
				sql = query.getSql();
				sourceId = query.getSourceId();
			}
		}
		catch (Exception e)
		{
			logger.warn("Custom query of filter " + filter.getFilterId() + " not read: " + e);
		}
		if (sourceId == null || sourceId.intValue() == 0)
			sourceId = context.getContextForFilter(filter.getFilterId()).getSourceId();
		form.setMenuFilterId(filter.getFilterId());
		form.setSql(sql);
		form.setSourceId(sourceId);
		form.setSourceFilterValues(new ArrayList());
		form.setSqlError(false);
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("SCRIPT", scriptName);
		result.put("VIEWLEVEL", Boolean.valueOf(viewLevel));
		form.setResultMap(result);
	}

	/**
	 * Ends editing a custom query: the form lets go of the query and its test results.
	 */
	public static void endEditFilterCustomQuery(MIForm form)
	{
		form.setSql(null);
		form.setSqlError(false);
		form.setSourceFilterValues(new ArrayList());
		form.setResultMap(new HashMap());
		form.setMenuFilterId(null);
	}

	/**
	 * Runs a custom query as a test. Its first column holds the values; one more column is needed
	 * for each access filter code, holding the code's value of each row. Rows are kept when their
	 * access values are among the given ones (for CLIENTREFID: the client reference).
	 *
	 * @return COLUMNS (columns returned), ROWS (rows read, at most 100), MATCHED (rows kept) and
	 *         VALUES (up to 20 values of the rows kept); or ERROR with the message
	 */
	public static Map<String, Object> testFilterCustomQuery(String sql, Integer sourceId, String accessFilterCode, List sourceFilterValues,
		String clientReferenceId)
	{
		Map<String, Object> result = new HashMap<String, Object>();
		if (UtilString.isNullOrEmpty(sql))
		{
			result.put("ERROR", UtilString.getResourceString("error.reports.filter.customquery.schema"));
			return result;
		}
		List<String> codes = MIReportProcess.parseAccessFilterList(accessFilterCode);
		int needed = 1 + (codes == null ? 0 : codes.size());
		DBAction action = null;
		ResultSet rs = null;
		try
		{
			action = new DBAction(null, sourceId, "Testing a filter custom query", true);
			action.setStmtString(sql);
			rs = action.doSelect(TEST_ROWS);
			int columns = rs.getMetaData().getColumnCount();
			result.put("COLUMNS", Integer.valueOf(columns));
			if (columns < needed)
			{
				result.put("ERROR", UtilString.getResourceString("error.reports.filter.customquery.schema"));
				return result;
			}
			int rows = 0;
			int matched = 0;
			List<String> values = new ArrayList<String>();
			while (rs.next())
			{
				rows++;
				boolean keep = true;
				for (int i = 0; codes != null && i < codes.size() && keep; i++)
				{
					Object access = rs.getObject(i + 2);
					String text = access == null ? null : access.toString();
					if ("CLIENTREFID".equals(codes.get(i)))
						keep = clientReferenceId == null || clientReferenceId.equals(text);
					else if (sourceFilterValues != null && !sourceFilterValues.isEmpty())
						keep = text != null && sourceFilterValues.contains(text);
				}
				if (!keep)
					continue;
				matched++;
				if (values.size() < TEST_SAMPLES)
				{
					Object value = rs.getObject(1);
					values.add(value == null ? "" : value.toString());
				}
			}
			result.put("ROWS", Integer.valueOf(rows));
			result.put("MATCHED", Integer.valueOf(matched));
			result.put("VALUES", values);
		}
		catch (Exception e)
		{
			logger.debug("Custom query test failed: " + e);
			result.put("ERROR", e.getCause() != null ? e.getCause().getMessage() : e.getMessage());
		}
		finally
		{
			if (rs != null && action != null)
				action.closeResultSet(rs);
			if (action != null)
			{
				try
				{
					action.disconnect();
				}
				catch (Exception e)
				{
					logger.error(e, e);
				}
			}
		}
		return result;
	}
}
