package com.brinorix.mi.process;

import com.brinorix.manager.SeqManager;
import com.brinorix.mi.data.ReportFieldTemplateBean;
import com.brinorix.mi.data.ReportFilterBean;
import com.brinorix.mi.data.ReportFormatBean;
import com.brinorix.mi.data.ViewLevelFilterCollection;
import com.brinorix.mi.data.ViewLevelFilterTemplateBean;
import com.brinorix.mi.data.ViewLevelFilterTemplateCollection;
import com.brinorix.mi.manager.ReportFieldTemplateManager;
import com.brinorix.mi.manager.ReportFilterManager;
import com.brinorix.mi.manager.ReportFormatManager;
import com.brinorix.util.Const;
import com.brinorix.util.DBAction;
import com.brinorix.util.LanguageInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;

/******************************************************************************
* ViewLevelFiltersProcess loads and saves the filters of view level filter
* groups.
*
* A group is a field template of a view (field type VIEWLEVELCACHEDFILTERGROUP);
* its filter templates are field templates of the view with relationship type
* VIEWLEVELFILTER whose group code holds the group id. Its filters are report
* filters of no report (ReportId null or 0) whose ViewLevelCachedFilterGroupId
* holds the group id; their format values are report formats of entity FILTER
* (entity id: the filter id, format type: the key, format code: the value).
******************************************************************************/
public class ViewLevelFiltersProcess
{
	private static final Logger log = Logger.getLogger(ViewLevelFiltersProcess.class.getName());

	private static final String FORMAT_ENTITY = "FILTER";

	/**
	 * Loads the filters (with their format values) and the filter templates of filter groups.
	 *
	 * @param db the repository action
	 * @param groupIds the groups
	 * @param filters filled with the filters of the groups
	 * @param templates filled with the filter templates of the groups, by group
	 * @param languageInfo the language of the user (the filters and templates are held as stored)
	 * @return null, or the errors when they cannot be read
	 */
	public static ActionErrors loadFiltersAndTemplates(DBAction db, Set<Integer> groupIds, ViewLevelFilterCollection filters,
			ViewLevelFilterTemplateCollection templates, LanguageInfo languageInfo)
	{
		if (null == groupIds || groupIds.isEmpty())
		{
			return null;
		}

		boolean ownAction = (null == db);
		try
		{
			if (ownAction)
			{
				db = new DBAction();
			}

			// the filters of the groups, with their format values
			Map<Integer, ReportFilterBean> stored = new ReportFilterManager().selectViewLevelFilterTemplates(db, groupIds);
			for (ReportFilterBean filter : stored.values())
			{
				filters.put(filter);
			}
			if (!stored.isEmpty())
			{
				Map<Integer, List<ReportFormatBean>> formats = new ReportFormatManager().selectFormatsWithEntityId(db,
						new ArrayList<Integer>(stored.keySet()), FORMAT_ENTITY, null);
				for (Map.Entry<Integer, List<ReportFormatBean>> entry : formats.entrySet())
				{
					ReportFilterBean filter = filters.get(entry.getKey());
					if (null == filter)
					{
						continue;
					}
					Map<String, String> values = filters.getFormatValues(filter);
					for (ReportFormatBean format : entry.getValue())
					{
						values.put(format.getFormatTypeCode(), format.getFormatCode());
					}
				}
			}

			// the filter templates of the groups, from the views of the group templates
			ReportFieldTemplateManager templateManager = new ReportFieldTemplateManager();
			for (Integer groupId : groupIds)
			{
				if (null == groupId)
				{
					continue;
				}
				ReportFieldTemplateBean groupTemplate = templateManager.selectReportFieldTemplate(db, groupId);
				if (null == groupTemplate || null == groupTemplate.getViewId())
				{
					log.warn("Filter group " + groupId + " not found");
					continue;
				}
				Map<Integer, ReportFieldTemplateBean> members = templateManager.selectReportFieldTemplates(db, groupId.toString(),
						groupTemplate.getViewId());
				for (ReportFieldTemplateBean template : members.values())
				{
					if (ViewLevelFilterTemplateBean.isViewLevelFilterTemplate(template))
					{
						templates.put(groupId, ViewLevelFilterTemplateBean.createInstance(template));
					}
				}
			}
			return null;
		}
		catch (Exception e)
		{
			log.error("Unable to load the filters of filter groups " + groupIds + ": " + e, e);
			ActionErrors errors = new ActionErrors();
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.load"));
			return errors;
		}
		finally
		{
			if (ownAction)
			{
				DBAction.safeDisconnect(db, log);
			}
		}
	}

	/**
	 * Writes the working filters of filter groups over the stored ones: working filters are
	 * inserted or updated with their format values, stored filters no longer worked on are
	 * deleted with theirs. The caller commits.
	 */
	public static void saveFilters(DBAction dba, ViewLevelFilterCollection stored, ViewLevelFilterCollection working) throws Exception
	{
		ReportFilterManager filterManager = new ReportFilterManager();

		for (ReportFilterBean filter : stored.getAll())
		{
			if (null == working.get(filter.getFilterId()))
			{
				deleteFormats(dba, filter.getFilterId());
				filterManager.deleteReportFilter(dba, filter);
			}
		}

		for (ReportFilterBean filter : working.getAll())
		{
			filter.setTransientBean(false);
			if (null == stored.get(filter.getFilterId()))
			{
				filterManager.insertReportFilter(dba, filter);
			}
			else
			{
				filterManager.updateReportFilter(dba, filter);
			}
			filter.resetEBChangeStat();
			writeFormats(dba, filter, working.getFormatValues(filter));
		}
	}

	/**
	 * Stores the format values of a filter of a filter group (replacing those it had), and ties the
	 * filter to its template and group.
	 */
	public static void saveFilterFormats(ReportFilterBean filter, ViewLevelFilterTemplateBean template, Map<String, String> formatValues)
			throws Exception
	{
		if (null != template)
		{
			filter.setFieldTemplateId(template.getPrimaryKey());
			filter.setViewLevelCachedFilterGroupId(template.getGroupId());
		}

		DBAction dba = null;
		try
		{
			dba = new DBAction();
			writeFormats(dba, filter, formatValues);
			dba.commit();
		}
		finally
		{
			DBAction.safeDisconnect(dba, log);
		}
	}

	/**
	 * Creates the filter of a filter template (an EQUAL filter without values, in the template's
	 * group) and adds it to the filters.
	 *
	 * @param action the repository action for the new filter id, or null for one of its own
	 * @return the new filter
	 */
	public static ReportFilterBean createAndAddFilterForTemplate(DBAction action, ViewLevelFilterTemplateBean template,
			ViewLevelFilterCollection filters)
	{
		boolean ownAction = (null == action);
		try
		{
			if (ownAction)
			{
				action = new DBAction();
			}

			ReportFilterBean filter = new ReportFilterBean();
			filter.setFilterId(SeqManager.getNextObjectiveId(action));
			filter.setFilterUUID(UUID.randomUUID().toString());
			filter.setReportId(Const.ZERO);
			filter.setFieldTemplateId(template.getPrimaryKey());
			filter.setFieldId(Const.ZERO);
			filter.setViewLevelCachedFilterGroupId(template.getGroupId());
			filter.setColumnOperator("EQUAL");
			filter.setWhereClauseOperator("AND");
			filter.setBracketsBefore(Const.ZERO);
			filter.setBracketsAfter(Const.ZERO);
			filter.setFilterAlertCode("FILTER");
			filter.setBroadcastId(Const.ZERO);
			filter.setSortOrder(template.getBean().getSortOrder());
			filter.setEditableFlag(Boolean.TRUE);

			if (ownAction)
			{
				action.commit();
			}

			filters.put(filter);
			return filter;
		}
		catch (Exception e)
		{
			log.error("Unable to create the filter of template " + template.getPrimaryKey() + ": " + e, e);
			throw new IllegalStateException("Unable to create the filter of template " + template.getPrimaryKey(), e);
		}
		finally
		{
			if (ownAction)
			{
				DBAction.safeDisconnect(action, log);
			}
		}
	}

	private static void writeFormats(DBAction dba, ReportFilterBean filter, Map<String, String> formatValues) throws Exception
	{
		deleteFormats(dba, filter.getFilterId());
		if (null == formatValues)
		{
			return;
		}
		ReportFormatManager formatManager = new ReportFormatManager();
		for (Map.Entry<String, String> entry : formatValues.entrySet())
		{
			if (null == entry.getKey() || null == entry.getValue())
			{
				continue;
			}
			Integer number = null;
			try
			{
				number = Integer.valueOf(entry.getValue().trim());
			}
			catch (NumberFormatException e)
			{
				number = null;
			}
			formatManager.insertReportFormat(dba, new ReportFormatBean(null, filter.getFilterId(), entry.getKey(), entry.getValue(),
					number, entry.getValue(), FORMAT_ENTITY));
		}
	}

	private static void deleteFormats(DBAction dba, Integer filterId) throws Exception
	{
		if (null != filterId)
		{
			new ReportFormatManager().deleteReportFormats(dba, null, FORMAT_ENTITY, filterId);
		}
	}
}
