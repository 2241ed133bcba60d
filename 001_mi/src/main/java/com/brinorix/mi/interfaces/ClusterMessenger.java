package com.brinorix.mi.interfaces;

import com.brinorix.data.TaskScheduleBean;
import com.brinorix.util.OrgCache;

import java.util.ArrayList;

/**
 * Tells the other servers of a cluster what changed on this one, so that they drop or reload
 * what they hold in their caches, and hands background tasks to them.
 */
public interface ClusterMessenger {

	/** The name of this server in the cluster. */
	public String getHostName();

	/** The name of the cluster. */
	public String getClusterName();

	/** A description of the configuration of the cluster. */
	public String getClusterConfiguration();

	/** Whether background tasks are handed out to the servers of the cluster as they run. */
	public void setDynamicBackgroundTasks(boolean dynamic);

	/** The organisation reference codes of the given cache types changed. */
	public void notifyOrgRefernceCodeRefresh(ArrayList<OrgCache.CacheType> cacheTypes);

	/** The licence changed. */
	public void notifyLicenceReload();

	/** A geometry code changed. */
	public void notifyGeometryCodeRefresh(Integer geometryId);

	/** A geo pack was removed. */
	public void notifyGeoPackRemoved(String geoPackCode);

	/** The connection pool of a data source has to be closed. */
	public void notifyConnectionPoolClose(Integer sourceId);

	/** The values of a cached filter changed. */
	public void notifyCachedFilterFlush(Integer filterId);

	/** The plug-in classes changed. */
	public void notifyBinaryClassRefresh();

	/** A session has to be ended. */
	public void notifySessionKill(String sessionId, String originServer);

	/** The sessions of a user have to be ended. */
	public void notifySessionKill(Integer userId, String originServer);

	/** A report definition changed. */
	public void notifyReportDefinitionObjectRemoval(Integer reportId);

	/** A dashboard definition changed. */
	public void notifyDashboardDefinitionObjectRemoval(Integer dashboardId);

	/** A view changed. */
	public void notifyViewCacheObjectRemoval(Integer viewId);

	/** A document changed. */
	public void notifyDocumentCacheObjectRemoval(Integer documentId);

	/** A person changed. */
	public void notifyPersonCacheObjectRemoval(Integer personId);

	/** A content category changed. */
	public void notifyContentManagementRemoval(Integer categoryId);

	/** Hands a background task to the cluster to run. */
	public void queueTaskSchedule(TaskScheduleBean bean);

	/** Leaves the cluster. */
	public void shutdown();
}
