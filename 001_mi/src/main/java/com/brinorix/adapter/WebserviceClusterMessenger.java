/*
 * Broadcasts cache, licence, session and pool changes to the other servers of a cluster. Each
 * notify method wraps one AdministrationServiceClient call in a Call and hands it to tellAll,
 * which runs it against each listed node in turn. A node without a client is skipped, a false
 * reply is logged as a warning and an exception as an error, so one failing node never stops the
 * rest. Tasks are not delegated: queueTaskSchedule always throws and setDynamicBackgroundTasks
 * only logs.
 */
package com.brinorix.adapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

import com.brinorix.data.TaskScheduleBean;
import com.brinorix.mi.interfaces.ClusterMessenger;
import com.brinorix.mi.web.service.AdministrationServiceClient;
import com.brinorix.util.OrgCache;

/**
 * Tells the other servers of a cluster about changes through their administration web service
 * (each node listed in the cluster configuration).
 */
public class WebserviceClusterMessenger implements ClusterMessenger {

	private static final Logger logger = Logger.getLogger(WebserviceClusterMessenger.class);

	/**
	 * The nodes to tell, in order; a name with no entry in clients is skipped.
	 */
	private final ArrayList<String> nodes;
	/**
	 * Holds the map passed in, not a copy: shutdown clears it for the caller too, and after that
	 * every notification reaches no node.
	 */
	private final HashMap<String, AdministrationServiceClient> clients;
	private final String serverName;
	/**
	 * When true, both notifySessionKill methods send nothing.
	 */
	private final boolean sessionReplication;

	/**
	 * @param nodes the other servers, in the order they are told
	 * @param clients the web service client of each server
	 * @param serverName the name of this server
	 * @param sessionReplication whether sessions are replicated (then no session is killed
	 *            elsewhere)
	 */
	public WebserviceClusterMessenger(ArrayList<String> nodes, HashMap<String, AdministrationServiceClient> clients,
			String serverName, boolean sessionReplication) {
		this.nodes = nodes;
		this.clients = clients;
		this.serverName = serverName;
		this.sessionReplication = sessionReplication;
	}

	/**
	 * One remote call; true means the node confirmed the change.
	 */
	private interface Call {
		boolean run(AdministrationServiceClient client) throws Exception;
	}

	/**
	 * Calls run one after another on the calling thread, so a slow node delays the nodes after it.
	 * The what text only labels log lines.
	 */
	private void tellAll(String what, Call call) {
		for (String node : nodes) {
			AdministrationServiceClient client = clients.get(node);
			if (client == null) continue;
			try {
				if (!call.run(client)) logger.warn("Cluster node " + node + " did not confirm: " + what);
			} catch (Exception e) {
				logger.error("Cannot tell cluster node " + node + ": " + what + ": " + e);
			}
		}
	}

	public String getHostName() {
		return serverName;
	}

	/**
	 * A fixed name, whatever the configuration.
	 */
	public String getClusterName() {
		return "LEGACY";
	}

	public String getClusterConfiguration() {
		return "Nodes: " + nodes;
	}

	/** Tasks are not handed to other servers by this messenger; every server runs its own. */
	public void setDynamicBackgroundTasks(boolean dynamic) {
		if (dynamic) logger.warn("Web service clustering runs background tasks on every server; delegation is not available");
	}

	/**
	 * Cache types are sent by enum name and collected first, so the anonymous Call captures only a
	 * list of strings.
	 */
	public void notifyOrgRefernceCodeRefresh(ArrayList<OrgCache.CacheType> types) {
		final ArrayList<String> names = new ArrayList<String>();
		for (OrgCache.CacheType type : types) names.add(type.name());
		tellAll("refresh codes", new Call() {
			public boolean run(AdministrationServiceClient c) {
				return c.reloadCodes(names);
			}
		});
	}

	public void notifyLicenceReload() {
		tellAll("reload licence", new Call() {
			public boolean run(AdministrationServiceClient c) {
				return c.reloadLicence();
			}
		});
	}

	/**
	 * Parameters are final so the anonymous Call can read them; the other notify methods follow
	 * the same rule.
	 */
	public void notifyGeometryCodeRefresh(final Integer geometryId) {
		tellAll("flush geometry " + geometryId, new Call() {
			public boolean run(AdministrationServiceClient c) {
				return c.flushGeometry(geometryId);
			}
		});
	}

	public void notifyGeoPackRemoved(final String geoPackCode) {
		tellAll("remove geo pack " + geoPackCode, new Call() {
			public boolean run(AdministrationServiceClient c) {
				return c.delGeopack(geoPackCode);
			}
		});
	}

	public void notifyConnectionPoolClose(final Integer sourceId) {
		tellAll("close pool " + sourceId, new Call() {
			public boolean run(AdministrationServiceClient c) {
				return c.closeConnectionPool(sourceId);
			}
		});
	}

	public void notifyCachedFilterFlush(final Integer filterId) {
		tellAll("flush cached filter " + filterId, new Call() {
			public boolean run(AdministrationServiceClient c) {
				return c.flushCachedFilterCache(filterId);
			}
		});
	}

	public void notifyBinaryClassRefresh() {
		tellAll("refresh plug-in classes", new Call() {
			public boolean run(AdministrationServiceClient c) {
				return c.flushBinaryClassLoaderCache();
			}
		});
	}

	/**
	 * originServer is not used; the session id goes to every listed node.
	 */
	public void notifySessionKill(final String sessionId, String originServer) {
		if (sessionReplication) return;
		tellAll("end session " + sessionId, new Call() {
			public boolean run(AdministrationServiceClient c) {
				return c.logoutUser(sessionId);
			}
		});
	}

	/**
	 * The second argument is passed to the service as the string false.
	 */
	public void notifySessionKill(final Integer userId, String originServer) {
		if (sessionReplication) return;
		tellAll("end sessions of person " + userId, new Call() {
			public boolean run(AdministrationServiceClient c) {
				return c.logoutUserByUserIp(userId, "false");
			}
		});
	}

	public void notifyReportDefinitionObjectRemoval(final Integer reportId) {
		tellAll("remove report " + reportId, new Call() {
			public boolean run(AdministrationServiceClient c) {
				return c.removeReportFromCache(reportId);
			}
		});
	}

	public void notifyDashboardDefinitionObjectRemoval(final Integer dashboardId) {
		tellAll("remove dashboard " + dashboardId, new Call() {
			public boolean run(AdministrationServiceClient c) {
				return c.removeDashboardFromCache(dashboardId);
			}
		});
	}

	public void notifyViewCacheObjectRemoval(final Integer viewId) {
		tellAll("remove view " + viewId, new Call() {
			public boolean run(AdministrationServiceClient c) {
				return c.removeViewFromCache(viewId);
			}
		});
	}

	public void notifyDocumentCacheObjectRemoval(final Integer documentId) {
		tellAll("remove document " + documentId, new Call() {
			public boolean run(AdministrationServiceClient c) {
				return c.removeDocumentFromCache(documentId);
			}
		});
	}

	public void notifyPersonCacheObjectRemoval(final Integer personId) {
		tellAll("remove person " + personId, new Call() {
			public boolean run(AdministrationServiceClient c) {
				return c.removePersonFromCache(personId);
			}
		});
	}

	public void notifyContentManagementRemoval(final Integer categoryId) {
		tellAll("remove category " + categoryId, new Call() {
			public boolean run(AdministrationServiceClient c) {
				return c.removeContentManagementFromCache(categoryId);
			}
		});
	}

	/**
	 * Tasks cannot be handed to another server through the web service.
	 *
	 * @throws UnsupportedOperationException always
	 */
	public void queueTaskSchedule(TaskScheduleBean bean) {
		throw new UnsupportedOperationException("Web service clustering does not hand tasks to other servers");
	}

	/**
	 * Only the client map is cleared; nodes stays, so getClusterConfiguration still lists them.
	 */
	public void shutdown() {
		clients.clear();
		logger.info("Cluster messenger of " + serverName + " stopped");
	}
}
