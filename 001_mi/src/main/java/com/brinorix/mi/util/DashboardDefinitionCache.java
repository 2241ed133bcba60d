package com.brinorix.mi.util;

import com.brinorix.mi.data.DashboardDefinitionBean;
import com.brinorix.mi.data.ReportGroupBean;
import com.brinorix.mi.process.DashboardProcess;
import com.brinorix.mi.servlet.ClusterManagement;
import com.brinorix.util.DBAction;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.SerializationException;
import org.apache.commons.lang3.SerializationUtils;
import org.apache.log4j.Logger;

/**
 * Dashboard tab definitions by group id, read on first use. Callers get a copy of the cached
 * definition. Removing a definition also tells the other members of a cluster.
 */
public class DashboardDefinitionCache
{
	private static final Logger							logger		= Logger.getLogger(DashboardDefinitionCache.class);

	private static DashboardDefinitionCache				instance	= null;

	private final Map<Integer, DashboardDefinitionBean>	definitions	= new HashMap<Integer, DashboardDefinitionBean>();

	private DashboardDefinitionCache()
	{
	}

	public static synchronized DashboardDefinitionCache getInstance()
	{
		if (instance == null)
			instance = new DashboardDefinitionCache();
		return instance;
	}

	public DashboardDefinitionBean getDashboardDefinition(Integer groupId, ReportGroupBean groupBean)
	{
		return getDashboardDefinition(null, groupId, groupBean);
	}

	/**
	 * A copy of the definition of a dashboard tab, read when not cached. The group bean, when
	 * given, saves reading the tab itself.
	 *
	 * @return the definition, or null when the tab cannot be loaded
	 */
	public DashboardDefinitionBean getDashboardDefinition(DBAction action, Integer groupId, ReportGroupBean groupBean)
	{
		if (groupId == null)
			return null;
		DashboardDefinitionBean definition;
		synchronized (definitions)
		{
			definition = definitions.get(groupId);
		}
		if (definition == null)
		{
			definition = DashboardProcess.loadDashboardDefinition(action, groupId, groupBean);
			if (definition == null || definition.getDashboardTab() == null)
			{
				logger.warn("Dashboard definition " + groupId + " could not be loaded");
				return null;
			}
			synchronized (definitions)
			{
				definitions.put(groupId, definition);
			}
		}
		return copy(definition);
	}

	private static DashboardDefinitionBean copy(DashboardDefinitionBean definition)
	{
		try
		{
			return SerializationUtils.clone(definition);
		}
		catch (SerializationException e)
		{
			logger.debug("Dashboard definition could not be copied: " + e);
			return definition;
		}
	}

	/**
	 * The id of the cached tab with the given publish UUID and status, or null when none is cached.
	 */
	public Integer isTabCached(String publishUUID, String statusCode)
	{
		if (publishUUID == null)
			return null;
		synchronized (definitions)
		{
			for (Map.Entry<Integer, DashboardDefinitionBean> e : definitions.entrySet())
			{
				ReportGroupBean tab = e.getValue().getDashboardTab();
				if (tab != null && publishUUID.equals(tab.getPublishUUID())
						&& (statusCode == null || statusCode.equals(tab.getStatusCode())))
					return e.getKey();
			}
		}
		return null;
	}

	public void removeDashboardDefinition(Integer groupId)
	{
		removeDashboardDefinition(groupId, true);
	}

	/**
	 * Drops the definition of a tab, and tells the other members of a cluster when asked to.
	 */
	public void removeDashboardDefinition(Integer groupId, boolean sendClusterMessage)
	{
		if (groupId == null)
			return;
		synchronized (definitions)
		{
			definitions.remove(groupId);
		}
		if (sendClusterMessage)
		{
			ClusterManagement cluster = ClusterManagement.getInstance();
			if (cluster != null)
				cluster.notifyDashboardDefinitionObjectRemoval(groupId);
		}
	}
}
