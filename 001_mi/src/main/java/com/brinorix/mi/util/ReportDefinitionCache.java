package com.brinorix.mi.util;

import com.brinorix.mi.data.ReportDefinitionBean;
import com.brinorix.mi.data.ReportHeaderBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.process.MIReportProcess;
import com.brinorix.mi.servlet.ClusterManagement;
import com.brinorix.util.DBAction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.SerializationException;
import org.apache.commons.lang3.SerializationUtils;
import org.apache.log4j.Logger;
import org.apache.struts.action.ActionErrors;

/**
 * Report definitions by report id, read on first use. Callers get a copy of the cached definition,
 * so changes they make never reach the cache. Removing a definition also tells the other members
 * of a cluster.
 */
public class ReportDefinitionCache
{
	private static final Logger					logger		= Logger.getLogger(ReportDefinitionCache.class);

	private static ReportDefinitionCache		instance	= null;

	private final Map<Integer, ReportDefinitionBean>	definitions	= new HashMap<Integer, ReportDefinitionBean>();

	private ReportDefinitionCache()
	{
	}

	public static synchronized ReportDefinitionCache getInstance()
	{
		if (instance == null)
			instance = new ReportDefinitionCache();
		return instance;
	}

	/**
	 * A copy of the definition of a report, read from the repository when not cached.
	 *
	 * @return the definition, or null when the report cannot be loaded
	 */
	public ReportDefinitionBean getReportDefinition(Integer reportId)
	{
		return getReportDefinition(null, reportId);
	}

	/**
	 * A copy of the definition of a report, read through the given connection when not cached.
	 *
	 * @return the definition, or null when the report cannot be loaded
	 */
	public ReportDefinitionBean getReportDefinition(DBAction action, Integer reportId)
	{
		if (reportId == null)
			return null;
		ReportDefinitionBean definition;
		synchronized (definitions)
		{
			definition = definitions.get(reportId);
		}
		if (definition == null)
		{
			ReportWrapperBean rwb = new ReportWrapperBean();
			ActionErrors errors = MIReportProcess.loadReport(action, reportId, rwb);
			if (errors != null || rwb.getReportHeader() == null || rwb.getReportHeader().getReportId() == null)
			{
				logger.warn("Report definition " + reportId + " could not be loaded");
				return null;
			}
			definition = rwb.getReportDefinition();
			synchronized (definitions)
			{
				definitions.put(reportId, definition);
			}
		}
		return copy(definition);
	}

	/**
	 * A deep copy of a definition. A definition that cannot be copied is handed out as it is.
	 */
	private static ReportDefinitionBean copy(ReportDefinitionBean definition)
	{
		try
		{
			return SerializationUtils.clone(definition);
		}
		catch (SerializationException e)
		{
			logger.debug("Report definition could not be copied: " + e);
			return definition;
		}
	}

	/** Whether the definition of a report is cached. */
	public boolean reportIsCached(Integer reportId)
	{
		synchronized (definitions)
		{
			return reportId != null && definitions.containsKey(reportId);
		}
	}

	/**
	 * The id of the cached report with the given publish UUID, or null when none is cached.
	 */
	public Integer isReportCached(String publishUUID)
	{
		if (publishUUID == null)
			return null;
		synchronized (definitions)
		{
			for (Map.Entry<Integer, ReportDefinitionBean> e : definitions.entrySet())
			{
				ReportHeaderBean header = e.getValue().getReportHeader();
				if (header != null && publishUUID.equals(header.getPublishUUID()))
					return e.getKey();
			}
		}
		return null;
	}

	public void removeReportDefinition(Integer reportId)
	{
		removeReportDefinition(null, reportId, true);
	}

	public void removeReportDefinition(DBAction action, Integer reportId)
	{
		removeReportDefinition(action, reportId, true);
	}

	/**
	 * Drops the definition of a report, and tells the other members of a cluster when asked to.
	 */
	public void removeReportDefinition(DBAction action, Integer reportId, boolean sendClusterMessage)
	{
		if (reportId == null)
			return;
		synchronized (definitions)
		{
			definitions.remove(reportId);
		}
		if (sendClusterMessage)
		{
			ClusterManagement cluster = ClusterManagement.getInstance();
			if (cluster != null)
				cluster.notifyReportDefinitionObjectRemoval(reportId);
		}
	}

	/**
	 * Drops the definitions of the reports of an organisation in a category and sub category.
	 */
	public void removeReportDefinitionByCategory(Integer ipOrg, String categoryCode, String subCategoryCode)
	{
		List<Integer> ids = new ArrayList<Integer>();
		synchronized (definitions)
		{
			for (Map.Entry<Integer, ReportDefinitionBean> e : definitions.entrySet())
			{
				ReportHeaderBean h = e.getValue().getReportHeader();
				if (h == null)
					continue;
				if ((ipOrg == null || ipOrg.equals(h.getIpOrg())) && same(categoryCode, h.getCategoryCode())
						&& (subCategoryCode == null || same(subCategoryCode, h.getSubCategoryCode())))
					ids.add(e.getKey());
			}
		}
		for (Integer id : ids)
			removeReportDefinition(null, id, true);
	}

	/**
	 * Drops the definitions of the reports on a data source.
	 */
	public void removeReportDefinitionBySource(DBAction action, Integer sourceId)
	{
		if (sourceId == null)
			return;
		List<Integer> ids = new ArrayList<Integer>();
		synchronized (definitions)
		{
			for (Map.Entry<Integer, ReportDefinitionBean> e : definitions.entrySet())
			{
				ReportHeaderBean h = e.getValue().getReportHeader();
				if (h != null && sourceId.equals(h.getSourceId()))
					ids.add(e.getKey());
			}
		}
		for (Integer id : ids)
			removeReportDefinition(action, id, true);
	}

	/**
	 * Drops the definitions of the reports on a view.
	 */
	public void removeReportDefinitionByView(DBAction action, Integer viewId, boolean sendClusterMessage)
	{
		if (viewId == null)
			return;
		List<Integer> ids = new ArrayList<Integer>();
		synchronized (definitions)
		{
			for (Map.Entry<Integer, ReportDefinitionBean> e : definitions.entrySet())
			{
				ReportHeaderBean h = e.getValue().getReportHeader();
				if (h != null && viewId.equals(h.getViewId()))
					ids.add(e.getKey());
			}
		}
		for (Integer id : ids)
			removeReportDefinition(action, id, sendClusterMessage);
	}

	private static boolean same(String a, String b)
	{
		return a == null ? b == null : a.equals(b);
	}
}
