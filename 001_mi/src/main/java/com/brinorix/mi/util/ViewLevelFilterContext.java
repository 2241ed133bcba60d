/*
 * Answers the report code's questions about the filters of one view level filter group. It is
 * built either from the view editor's working data in the form or from the repository through a
 * DBAction. Filters, templates and formats come from the in-memory collections given to the
 * constructor, with the view's core field templates as the fallback for templates. Field
 * parameters and converters are instead read from the database on every call, and each call opens
 * and closes its own connection. A view has no sub queries or master report, so those lookups
 * return this context, null or false.
 */
package com.brinorix.mi.util;

import com.brinorix.mi.data.ReportFieldConverterBean;
import com.brinorix.mi.data.ReportFieldParameterBean;
import com.brinorix.mi.data.ReportFieldTemplateBean;
import com.brinorix.mi.data.ReportFilterBean;
import com.brinorix.mi.data.ReportFormatBean;
import com.brinorix.mi.data.ReportViewBean;
import com.brinorix.mi.data.ReportViewSourceBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.data.ViewLevelFilterCollection;
import com.brinorix.mi.data.ViewLevelFilterTemplateBean;
import com.brinorix.mi.data.ViewLevelFilterTemplateCollection;
import com.brinorix.mi.interfaces.Converter;
import com.brinorix.mi.interfaces.UserInputParameters;
import com.brinorix.mi.manager.ReportFieldConverterManager;
import com.brinorix.mi.manager.ReportFieldParameterManager;
import com.brinorix.mi.manager.ReportViewManager;
import com.brinorix.mi.process.ViewLevelFiltersProcess;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.DBAction;
import com.brinorix.util.LanguageInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionErrors;

/**
 * The filters of one view level filter group: filters defined on a view and shared by the
 * reports on it. Their formats are the format values the filter collection holds.
 */
public class ViewLevelFilterContext extends FilterContext
{
	private static final long serialVersionUID = 1L;

	private static final Logger logger = Logger.getLogger(ViewLevelFilterContext.class);

	private final ReportViewBean view;
	private final ReportViewSourceBean source;
	private final ViewLevelFilterCollection filters;
	private final ViewLevelFilterTemplateCollection filterTemplates;
	private final ReportFieldTemplateBean groupBy;
	private final Map<Integer, ReportFieldTemplateBean> coreFieldTemplates;
	/**
	 * May be null, and then getPromptFilters returns every filter of the collection rather than
	 * one group's.
	 */
	private final Integer groupId;
	/**
	 * Starts as no error and changes only through setRunError.
	 */
	private ReportWrapperBean.RunError runError = ReportWrapperBean.RunError.RUN_NOERROR;
	/**
	 * The getter returns this same map, not a copy, so whatever callers put in it stays with this
	 * context for its lifetime.
	 */
	private final Map<Integer, Map<Integer, Object[][]>> onDemandCachedFilters = new HashMap<Integer, Map<Integer, Object[][]>>();

	/**
	 * @param view the view
	 * @param source the view's source
	 * @param filters the view level filters
	 * @param filterTemplates the field templates of the filters, by group
	 * @param searchFields the search fields in use (they do not change the group's filters)
	 * @param groupBy the field template of the group
	 * @param coreFieldTemplates the view's field templates by id
	 * @param groupId the id of the filter group
	 */
	public ViewLevelFilterContext(ReportViewBean view, ReportViewSourceBean source, ViewLevelFilterCollection filters,
		ViewLevelFilterTemplateCollection filterTemplates, HashMap searchFields, ReportFieldTemplateBean groupBy,
		Map<Integer, ReportFieldTemplateBean> coreFieldTemplates, Integer groupId)
	{
		this.view = view;
		this.source = source;
		// Null collections become empty ones so later lookups need no null checks; view, source,
		// groupBy and groupId may still be null.
		this.filters = filters == null ? new ViewLevelFilterCollection() : filters;
		this.filterTemplates = filterTemplates == null ? new ViewLevelFilterTemplateCollection() : filterTemplates;
		this.groupBy = groupBy;
		this.coreFieldTemplates = coreFieldTemplates == null ? new HashMap<Integer, ReportFieldTemplateBean>() : coreFieldTemplates;
		this.groupId = groupId;
	}

	/**
	 * The context of the filter group being edited in the view editor: the view, the working
	 * filters and templates, and the group of the filter being edited.
	 */
	public static ViewLevelFilterContext createInstanceForViewEditing(MIForm form)
	{
		MIForm.ViewEditData data = form.getViewEditData();
		Integer groupId = null;
		ReportFilterBean filter = data.getUserPromptFilter();
		// With no prompt filter being edited the group id stays null, which makes the context
		// cover all working filters.
		if (filter != null)
		{
			ViewLevelFilterTemplateBean template = data.getWorkingFilterFieldTemplates().getField(filter.getFieldTemplateId());
			// The working template's group wins; the filter's cached group id is used only when
			// the template is not in the working set.
			if (template != null)
				groupId = template.getGroupId();
			else
				groupId = filter.getViewLevelCachedFilterGroupId();
		}
		Map<Integer, ReportFieldTemplateBean> core = form.getTemplateMap();
		// The group id also serves as a key into the core template map, giving the group's field
		// template or null.
		ReportFieldTemplateBean groupBy = (groupId == null || core == null) ? null : core.get(groupId);
		return new ViewLevelFilterContext(form.getRvb(), form.getRvsb(), data.getWorkingFilters(),
			data.getWorkingFilterFieldTemplates(), new HashMap(), groupBy, core, groupId);
	}

	/**
	 * The context of a stored filter group of a view, read from the repository.
	 *
	 * @param action the connection to use, or null for one of its own
	 * @param viewId the view
	 * @param filterGroupId the id of the group (its field template id)
	 */
	public static ViewLevelFilterContext createInstanceForViewFilterGroup(DBAction action, Integer viewId, Integer filterGroupId) throws Exception
	{
		// A null connection means the method opens its own; the own flag then decides both the
		// commit and the disconnect, so a caller's connection is neither committed nor closed
		// here.
		DBAction db = action;
		boolean own = false;
		try
		{
			if (db == null)
			{
				db = new DBAction();
				own = true;
			}
			ViewLevelFilterCollection filters = new ViewLevelFilterCollection();
			ViewLevelFilterTemplateCollection filterTemplates = new ViewLevelFilterTemplateCollection();
			Set<Integer> groupIds = new HashSet<Integer>();
			groupIds.add(filterGroupId);
			// Only the one requested group is loaded; on errors the exception is thrown and the
			// finally block still releases an owned connection.
			ActionErrors errors = ViewLevelFiltersProcess.loadFiltersAndTemplates(db, groupIds, filters, filterTemplates, null);
			if (errors != null)
				throw new ActionErrorsException(errors);

			ReportViewBean view = new ReportViewManager().selectReportView(db, viewId);
			// The source is looked up only when the view was found, else it stays null.
			ReportViewSourceBean source = view == null ? null : ViewCache.getInstance().getSourceBean(db, view.getSourceId());
			Map<Integer, ReportFieldTemplateBean> core = ViewCache.getInstance().getReportFieldTemplates(db, viewId, null, false);
			ReportFieldTemplateBean groupBy = core == null ? null : core.get(filterGroupId);
			if (own)
				db.commit();
			return new ViewLevelFilterContext(view, source, filters, filterTemplates, new HashMap(), groupBy, core, filterGroupId);
		}
		finally
		{
			// A failed disconnect is logged rather than thrown, so it cannot hide the returned
			// context or an exception already in flight.
			if (own && db != null)
			{
				try
				{
					db.disconnect();
				}
				catch (Exception e)
				{
					logger.error(e, e);
				}
			}
		}
	}

	/**
	 * @return the field template of the group
	 */
	public ReportFieldTemplateBean getGroupBy()
	{
		return groupBy;
	}

	@Override
	public FilterContext getContextForFilter(Integer filterId)
	{
		return this;
	}

	/**
	 * A view has no sub queries: its filters run in this context.
	 */
	@Override
	public FilterContext getSubQueryForContext(Integer reportId)
	{
		return this;
	}

	/**
	 * A view has no sub queries, so no filter is on one.
	 */
	@Override
	public String getSubQueryTypeForFilter(ReportFilterBean filter)
	{
		return null;
	}

	@Override
	public Integer getFilterGroupId(Integer filterId)
	{
		ReportFilterBean filter = filters.get(filterId);
		// A filter's own cached group id wins when it is set and not zero; zero counts as unset,
		// so the context's group id is used instead.
		if (filter != null && filter.getViewLevelCachedFilterGroupId() != null && filter.getViewLevelCachedFilterGroupId().intValue() != 0)
			return filter.getViewLevelCachedFilterGroupId();
		return groupId;
	}

	@Override
	public ReportFilterBean getFilter(Integer filterId)
	{
		return filters.get(filterId);
	}

	@Override
	public ReportFilterBean getPromptFilter(Integer filterId)
	{
		// Looks in the same collection as getFilter; there is no separate set of prompt filters
		// here.
		return filters.get(filterId);
	}

	@Override
	public List<ReportFilterBean> getPromptFilters()
	{
		if (groupId == null)
			return new ArrayList<ReportFilterBean>(filters.getAll());
		// Returns a new list, so callers may change it without changing the collection.
		return new ArrayList<ReportFilterBean>(filters.getFiltersForGroup(groupId));
	}

	@Override
	public List getAllFilters()
	{
		return getPromptFilters();
	}

	@Override
	public Map getFilters()
	{
		// Unlike getPromptFilters this ignores the group and includes every filter, in the
		// collection's order; a repeated filter id keeps only the last filter.
		Map<Integer, ReportFilterBean> map = new LinkedHashMap<Integer, ReportFilterBean>();
		for (ReportFilterBean filter : filters.getAll())
			map.put(filter.getFilterId(), filter);
		return map;
	}

	@Override
	public ReportFieldTemplateBean getTemplateForFilter(Integer filterId)
	{
		ReportFilterBean filter = filters.get(filterId);
		if (filter == null || filter.getFieldTemplateId() == null)
			return null;
		// Group templates are checked first and core templates only when the group has none for
		// that id; null comes back when the filter is missing or has no template id.
		ViewLevelFilterTemplateBean template = filterTemplates.getField(filter.getFieldTemplateId());
		if (template != null)
			return template.getBean();
		return coreFieldTemplates.get(filter.getFieldTemplateId());
	}

	@Override
	public ReportFieldTemplateBean getTemplateForParamFilter(Integer filterId)
	{
		return getTemplateForFilter(filterId);
	}

	@Override
	public Map<Integer, ReportFieldTemplateBean> getReportFieldTemplates()
	{
		// Starts from a copy of the core templates, then filter templates replace entries with the
		// same id; a replaced key keeps its original position in the linked map.
		Map<Integer, ReportFieldTemplateBean> templates = new LinkedHashMap<Integer, ReportFieldTemplateBean>(coreFieldTemplates);
		for (ViewLevelFilterTemplateBean template : filterTemplates.flatten())
			templates.put(template.getBean().getFieldTemplateId(), template.getBean());
		return templates;
	}

	/**
	 * The filter's format of the given type, made from the format value the collection holds
	 * (the value is the format code and the description; a whole number is also the format value).
	 */
	@Override
	public ReportFormatBean getFormatForFilter(Integer filterId, String formatCode)
	{
		ReportFilterBean filter = filters.get(filterId);
		if (filter == null || formatCode == null)
			return null;
		// The filter's format values are keyed by format code, so a code with no value gives null.
		String value = filters.getFormatValues(filter).get(formatCode);
		if (value == null)
			return null;
		return format(filterId, formatCode, value);
	}

	private static ReportFormatBean format(Integer filterId, String formatTypeCode, String value)
	{
		// The trimmed value is used only for parsing: "12" gives 12, a non-numeric value gives
		// null, and "2147483648" overflows int and also gives null, while the stored value keeps
		// its spaces.
		Integer number = null;
		try
		{
			number = Integer.valueOf(value.trim());
		}
		catch (NumberFormatException e)
		{
			number = null;
		}
		return new ReportFormatBean(null, filterId, formatTypeCode, value, number, value, "FILTER");
	}

	@Override
	public List<ReportFormatBean> getFormatsForFilter(Integer filterId, String formatCode, String formatSubcode)
	{
		List<ReportFormatBean> list = new ArrayList<ReportFormatBean>();
		ReportFilterBean filter = filters.get(filterId);
		if (filter == null)
			return list;
		for (Map.Entry<String, String> entry : filters.getFormatValues(filter).entrySet())
		{
			// A null code or subcode matches anything; the subcode is compared with the format
			// value itself, and entries whose value is null are skipped.
			if (formatCode != null && !formatCode.equals(entry.getKey()))
				continue;
			if (formatSubcode != null && !formatSubcode.equals(entry.getValue()))
				continue;
			if (entry.getValue() != null)
				list.add(format(filterId, entry.getKey(), entry.getValue()));
		}
		return list;
	}

	/**
	 * Only filters carry formats at view level.
	 */
	@Override
	public ReportFormatBean getReportFormat(String entityCode, Integer entityId, String formatTypeCode)
	{
		// Matches the entity code that format() gives each bean it builds, so other entities
		// always get null.
		if ("FILTER".equals(entityCode))
			return getFormatForFilter(entityId, formatTypeCode);
		return null;
	}

	@Override
	public String getFilterDescription(Integer filterId, LanguageInfo language)
	{
		ReportFormatBean description = getFormatForFilter(filterId, "DESCRIPTION");
		// A blank description format counts as absent, and the filter's field name is used
		// instead.
		if (description != null && description.getDescription() != null && description.getDescription().trim().length() > 0)
			return description.getDescription();
		ReportFieldTemplateBean template = getTemplateForFilter(filterId);
		if (template == null)
			return null;
		String viewUUID = view == null ? null : view.getPublishUUID();
		// The translated field name is keyed by the view's publish UUID and the template id, with
		// the template's short description passed along.
		return TranslationCache.getInstance(language).getViewFieldName(viewUUID, template.getFieldTemplateId(), template.getShortDescription());
	}

	/**
	 * The view's own parameters (those of no report) for the entity and class.
	 */
	@Override
	public Map<String, ReportFieldParameterBean> getFieldParameters(Integer viewId, String entityTypeCode, Integer entityId, String className)
	{
		Map<String, ReportFieldParameterBean> map = new HashMap<String, ReportFieldParameterBean>();
		DBAction db = null;
		try
		{
			db = new DBAction();
			// The view's own rows are those whose report id is null or zero; if several share a
			// parameter key, the last one read wins.
			List<ReportFieldParameterBean> list = new ReportFieldParameterManager().selectReportFieldParameters(db, viewId, null, entityTypeCode, entityId, className);
			for (ReportFieldParameterBean bean : list)
			{
				if (bean.getReportId() == null || bean.getReportId().intValue() == 0)
					map.put(bean.getParameterKey(), bean);
			}
			db.commit();
		}
		catch (Exception e)
		{
			logger.error("Error loading field parameters of view " + viewId + ": " + e, e);
			// Failures are logged and rethrown unchecked, and the finally block still disconnects.
			throw new RuntimeException("Error loading field parameters of view " + viewId, e);
		}
		finally
		{
			disconnect(db);
		}
		return map;
	}

	/**
	 * The view's converters on the filter's field template, in sequence, with their parameters.
	 */
	@Override
	public ArrayList<Converter> setupConvertersForFilter(Integer filterId) throws Exception
	{
		ArrayList<Converter> list = new ArrayList<Converter>();
		ReportFieldTemplateBean template = getTemplateForFilter(filterId);
		Integer viewId = getViewId();
		// Without a template or a view id there is nothing to look up, so an empty list comes back
		// without touching the database.
		if (template == null || viewId == null)
			return list;

		List<ReportFieldConverterBean> converterBeans = new ArrayList<ReportFieldConverterBean>();
		DBAction db = null;
		try
		{
			db = new DBAction();
			// Only converters on this field template with a null or zero report id are kept;
			// unlike getFieldParameters, load errors propagate unchanged.
			for (ReportFieldConverterBean bean : new ReportFieldConverterManager().selectReportFieldConverters(db, viewId, null,
				"REPORTFIELDTEMPLATE", template.getFieldTemplateId(), "CONVERTER"))
			{
				if (bean.getReportId() == null || bean.getReportId().intValue() == 0)
					converterBeans.add(bean);
			}
			db.commit();
		}
		finally
		{
			disconnect(db);
		}
		// Orders by sequence number, with null treated as 0; the sort is stable, so equal numbers
		// keep their load order, and comparing rather than subtracting cannot overflow.
		Collections.sort(converterBeans, new Comparator<ReportFieldConverterBean>()
		{
			public int compare(ReportFieldConverterBean o1, ReportFieldConverterBean o2)
			{
				int s1 = o1.getSequenceNumber() == null ? 0 : o1.getSequenceNumber().intValue();
				int s2 = o2.getSequenceNumber() == null ? 0 : o2.getSequenceNumber().intValue();
				return s1 < s2 ? -1 : (s1 == s2 ? 0 : 1);
			}
		});

		ConverterList converterFactory = ConverterList.getInstance();
		for (ReportFieldConverterBean converterBean : converterBeans)
		{
			Converter converter = converterFactory.getConverter(converterBean.getClassName());
			// An unknown class name is logged and skipped, and the other converters are still
			// returned.
			if (converter == null)
			{
				logger.warn("Converter not found: " + converterBean.getClassName());
				continue;
			}
			if (converter.getParameters() != null)
			{
				// Each converter that takes parameters triggers its own parameter query and
				// connection.
				Map<String, ReportFieldParameterBean> paramMap = getFieldParameters(viewId, converterBean.getEntityTypeCode(),
					converterBean.getEntityId(), converterBean.getClassName());
				for (Object o : converter.getParameters())
				{
					UserInputParameters.Parameter parameter = (UserInputParameters.Parameter) o;
					ReportFieldParameterBean paramBean = paramMap.get(parameter.getUniqueKey());
					// A parameter is set only when a stored value exists under its unique key;
					// otherwise the converter keeps the value it already had.
					if (paramBean != null)
						converter.setParameterValue(parameter.getUniqueKey(), paramBean.getParameterValue());
				}
			}
			list.add(converter);
		}
		return list;
	}

	/**
	 * Accepts null and logs any failure, so callers can use it unconditionally in finally blocks.
	 */
	private static void disconnect(DBAction db)
	{
		if (db != null)
		{
			try
			{
				db.disconnect();
			}
			catch (Exception e)
			{
				logger.error(e, e);
			}
		}
	}

	/**
	 * The filters here are the view's own.
	 */
	@Override
	public ReportFilterBean getViewFilterForReportFilter(Integer filterId)
	{
		return filters.get(filterId);
	}

	/**
	 * A view has no sub queries, so no filter is linked to one.
	 */
	@Override
	public boolean isLinkedSubqueryFilterGroupFilter(Integer filterId)
	{
		return false;
	}

	/**
	 * A view has no master report.
	 */
	@Override
	public ReportFilterBean getLinkedMasterFilterGroupFilterForSubQueryFilter(Integer filterId)
	{
		return null;
	}

	@Override
	public Map<Integer, Map<Integer, Object[][]>> getOnDemandCachedFilters()
	{
		return onDemandCachedFilters;
	}

	/**
	 * @return the view's default access filters, which the reports on it take
	 */
	@Override
	public String getAccessFilterCode()
	{
		return view == null ? null : view.getDefaultFilterCode();
	}

	@Override
	public ReportViewBean getReportView()
	{
		return view;
	}

	@Override
	public ReportViewSourceBean getSource()
	{
		return source;
	}

	@Override
	public Integer getSourceId()
	{
		// The source bean's id is preferred, and the view's source id is used only when no source
		// was loaded.
		if (source != null)
			return source.getSourceId();
		return view == null ? null : view.getSourceId();
	}

	@Override
	public Integer getViewId()
	{
		return view == null ? null : view.getViewId();
	}

	@Override
	public Integer getIpOrg()
	{
		return source == null ? null : source.getIpOrg();
	}

	@Override
	public Integer getContextIpOrg()
	{
		// The context organisation is the source's, the same as getIpOrg.
		return getIpOrg();
	}

	@Override
	public ReportWrapperBean.RunError getRunError()
	{
		return runError;
	}

	@Override
	public void setRunError(ReportWrapperBean.RunError runError)
	{
		this.runError = runError;
	}

	@Override
	public boolean isAllowOmit(Integer filterId)
	{
		ReportFieldTemplateBean template = getTemplateForFilter(filterId);
		// Parameter fields of stored procedure or third-party sources can never be omitted, and
		// neither can filters on SQLREPORT views.
		if ((isStoredProcedure() || isThirdParty()) && template != null && "PARAMETER".equals(template.getRefRltshpTypeCode()))
			return false;
		else if (isDragDropSql())
			return false;
		ReportFormatBean format = getFormatForFilter(filterId, "ALLOWOMIT");
		// With no ALLOWOMIT format a filter may be omitted; otherwise only the codes ALLOW and
		// DEFAULT allow it, and any other value forbids it.
		if (format == null)
			return true;
		return "ALLOW".equals(format.getFormatCode()) || "DEFAULT".equals(format.getFormatCode());
	}

	@Override
	public boolean filterCanUseMinMaxOption(Integer filterId)
	{
		ReportFilterBean filter = getFilter(filterId);
		// Only user prompt filters can use min and max default values; every other filter,
		// including a missing one, gets false.
		if (filter != null && filter.isUserPrompt(this))
			return ReportFilterUtils.canUseMinMaxDefaultValues(filter, this);
		return false;
	}

	/**
	 * View level filters are never analytical function parameters.
	 */
	@Override
	public boolean isAnalyticalFuncParameterPrompt(Integer filterId)
	{
		return false;
	}

	@Override
	public boolean isOlapSource()
	{
		// Source-based flags are false while no source is loaded, and view type flags are false
		// while no view is loaded.
		return source != null && source.isOlapSource();
	}

	@Override
	public boolean isSSRS()
	{
		return source != null && source.isSSRSSource();
	}

	@Override
	public boolean isStoredProcedure()
	{
		return view != null && "PROCEDURE".equals(view.getViewTypeCode());
	}

	@Override
	public boolean isThirdParty()
	{
		return source != null && source.isThirdPartySource();
	}

	@Override
	public boolean isDragDropSql()
	{
		return view != null && "SQLREPORT".equals(view.getViewTypeCode());
	}
}
