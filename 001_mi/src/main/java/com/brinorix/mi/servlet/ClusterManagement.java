/*
 * Reads the cluster init parameters when the container initialises this servlet, picks a messenger
 * for the configured cluster type, and keeps the results in static fields that other code reads
 * through static getters. In LEGACY mode it builds one AdministrationServiceClient for each remote
 * host listed in ClusterHosts and hands them all to a WebserviceClusterMessenger. In DYNAMIC mode
 * it loads MulticastClusterMessenger by reflection. The notify and queue methods forward to that
 * messenger, so they depend on init having finished. getInstance returns this servlet only between
 * a successful init and a call to shutdown, and both of those clear the session list stored under
 * this server's name.
 */
package com.brinorix.mi.servlet;

import com.brinorix.adapter.WebserviceClusterMessenger;
import com.brinorix.data.TaskScheduleBean;
import com.brinorix.mi.interfaces.ClusterMessenger;
import com.brinorix.mi.util.WebServicesSessionManager;
import com.brinorix.mi.web.service.AdministrationServiceClient;
import com.brinorix.util.Crypto;
import com.brinorix.util.OrgCache;
import com.brinorix.util.UtilAddress;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

import org.apache.log4j.Category;
import org.apache.log4j.Logger;

/**
 * Servlet implementation class for Servlet: ClusterManagement
 * 
 */
public class ClusterManagement extends HttpServlet {
	private static final String versionId = "$Id: ClusterManagement.java,v 1.26 2014/12/01 05:58:43 jdoe Exp $";
	private static final Category logger = Logger.getLogger(ClusterManagement.class);	
	
	/** The server name. */
	private static String serverName = "LOCAL";
	
	/**
	 * Read from SessionReplication; when true, neither notifySessionKill overload sends anything,
	 * and in LEGACY mode the flag is also passed to the messenger.
	 */
	private static boolean sessionReplication = false;
	/**
	 * Falls back to LEGACY when the ClusterType parameter is absent; init compares it
	 * case-insensitively against LEGACY and DYNAMIC.
	 */
	private static String clusterType = "LEGACY";
	/**
	 * Set only in DYNAMIC mode, from AutoTaskDelegation, and pushed to the messenger through
	 * setDynamicBackgroundTasks.
	 */
	private static boolean dynamicTaskDelegation = false;
	
	/** The instance. */
	private static ClusterManagement instance = null;
	
	/** The messenger. */
	private static ClusterMessenger messenger = null;
	
	/** The serialise sessions enabled. */
	private static boolean serialiseSessionsEnabled = false;
	
	/** The checksum rows enabled. */
	private static boolean checkSumRowsEnabled = false;
	
	/** The encrypt session id enabled. */
	private static boolean encryptSessionIdEnabled = false;
	
	/** The encrypt session data enabled. */
	private static boolean encryptSessionDataEnabled = false;
	
	/** The local addresses. */
	private static ArrayList<String> localAddresses = null;

	// Key used to decrypt an encrypted ServicePassword init parameter
	private static final String encryptionKey = "ENCRYPTION_KEY_PLACEHOLDER";
	
	/**
	 * Inits the servlet.
	 * 
	 * @param config the config
	 * 
	 * @throws ServletException the servlet exception
	 */
	public void init(ServletConfig config) throws ServletException {
		// super.init must run first so that getServletContext works; the servlet is then published
		// in the context under its class name before any parameter is read, so the attribute is
		// present even if the steps below fail.
		super.init(config);
		getServletContext().setAttribute(ClusterManagement.class.getName(),this);
		
		System.out.println();
		System.out.println("============================== Cluster Management ==============================");
		System.out.println("|");
		
		try {
			
			// new Boolean(String) is true only for "true" in any case, so a missing or different
			// value leaves replication off.
			try { sessionReplication = new Boolean(config.getInitParameter("SessionReplication")).booleanValue();} catch (Exception e) {}
			
			clusterType = config.getInitParameter("ClusterType");
			if (clusterType == null){
				clusterType ="LEGACY";
			}
			
			System.out.println("| ");
			System.out.println("| Cluster Type: "+clusterType);
			System.out.println("| ");
			
			// A ClusterType other than LEGACY or DYNAMIC creates no messenger, yet the session and
			// encryption flags below are still read.
			if ("LEGACY".equalsIgnoreCase(clusterType)){
			
				// Get Params.
				String serviceAddress = config.getInitParameter("ServiceAddress");
				String serviceUser = config.getInitParameter("ServiceUser");
				String servicePassword = config.getInitParameter("ServicePassword");
				String serviceScheme = config.getInitParameter("ServiceScheme");
				String clusterHosts = config.getInitParameter("ClusterHosts");
				
				// ServiceAddress defaults to the administration service path, and ServiceScheme
				// becomes http unless it is http or https in any case, so "HTTPS" is kept and
				// "ftp" becomes http.
				if (serviceAddress == null) serviceAddress = "/services/AdministrationService";
				if (serviceScheme == null || (!serviceScheme.equalsIgnoreCase("http") && !serviceScheme.equalsIgnoreCase("https"))) serviceScheme = "http" ;
				
				// With ServiceAddress already defaulted, a missing ServiceUser, ServicePassword or
				// ClusterHosts is what stops start-up here; the catch below rethrows the exception
				// as a ServletException.
				if (serviceAddress == null ||
					serviceUser == null ||
					servicePassword == null ||
					clusterHosts == null){
					
					System.out.println("| ");
					System.out.println("| LEGACY Mode requires the following parameters: ServiceAddress, ServiceUser, ServicePassword, ClusterHosts");
					System.out.println("| ");
					throw new Exception("Require paramters missing.");
				}
				
				// Init Adminstrative clients for each node.
				ArrayList<String> preferredNodes = null;
				HashMap<String, AdministrationServiceClient> clients = null;
				
				System.out.println("| Service Address: "+serviceAddress);
				// The port stays 80 when ServicePort is absent or not an integer, because new
				// Integer throws on null or bad text and the exception is ignored; it is not
				// changed for https.
				int servicePort = 80;
				try {
					servicePort = new Integer(config.getInitParameter("ServicePort")).intValue();
				}
				catch (Exception e) {}
				System.out.println("| Service Port: "+servicePort);
				
				// The password is decrypted with the class's fixed key only when
				// ServicePasswordEncrypted is "true" in any case; otherwise the parameter is used
				// as given.
				if (new Boolean(config.getInitParameter("ServicePasswordEncrypted"))){				
					servicePassword = Crypto.decryptFromString(encryptionKey, servicePassword) ;
				}
				
				System.out.println("| Loading Cluster Nodes... ");
				if (clusterHosts != null) {
					
					preferredNodes = new ArrayList<String>();
					clients = new HashMap<String, AdministrationServiceClient>();
					System.out.println("|");
					
					// getLocalAddresses adds entries in pairs of address then host name, so a
					// non-empty list holds at least two entries, and index 1 is the host name of
					// the first qualifying address, which becomes serverName.
					localAddresses = getLocalAddresses();
					if (localAddresses.size()>=1) serverName = localAddresses.get(1);
					
					System.out.println("| Host Identified as: "+serverName);
					System.out.println("|");
						
					// Each comma-separated entry is trimmed, and blanks, repeats and entries that
					// match a local address or host name are skipped; "a, b,,a" yields nodes a and
					// b, and this host never gets a client for itself.
					String[] cluster = clusterHosts.split(",");
					for (int i = 0; i < cluster.length; i++) {
						if (cluster[i] == null) continue;
						if (cluster[i].trim().length() == 0) continue;
						if (preferredNodes.contains(cluster[i].trim())) continue;
						
						if (localAddresses.contains(cluster[i].trim())) {
							System.out.println("| Skipping Host: "+cluster[i].trim()+" (Matches local address)");
							continue;
						}
			
			            	preferredNodes.add(cluster[i].trim());
			            	System.out.println("| Saving Host: "+cluster[i].trim());
		
			            	// Every client shares the port, credentials, path and scheme, and the
			            	// trimmed host string is both its key in clients and its entry in
			            	// preferredNodes, which keeps the configured order.
			            	AdministrationServiceClient client = new AdministrationServiceClient
								(cluster[i].trim(), servicePort, serviceUser, servicePassword, serviceAddress, serviceScheme.equalsIgnoreCase("https"), false, false);	
			            	clients.put(cluster[i].trim(), client);			            	
					}
				}
				// The messenger receives the ordered node list, the client map, this host's name
				// and the replication flag.
				messenger = new WebserviceClusterMessenger(preferredNodes, clients, serverName, sessionReplication);
			}
			else if ("DYNAMIC".equalsIgnoreCase(clusterType)) {
				
				dynamicTaskDelegation=Boolean.parseBoolean(config.getInitParameter("AutoTaskDelegation"));
				
				System.out.println("| ");
				System.out.println("| Dynamic Background Task Delegation: "+(Boolean.valueOf(dynamicTaskDelegation).toString()));
				System.out.println("| ");
				
				String broadcastConfig = config.getInitParameter("BroadcastConfiguration");
				if (broadcastConfig!=null){
					System.out.println("| ");
					System.out.println("| Broadcast Configuration File: "+broadcastConfig);
					System.out.println("| ");
				}
				
				// The multicast messenger is loaded by name and built through its public String
				// constructor with BroadcastConfiguration, which is null when that parameter is
				// absent; a missing class or constructor fails init through the catch below.
				Class clz = Class.forName("com.brinorix.adapter.MulticastClusterMessenger");
				
				messenger = (ClusterMessenger)clz.getConstructor(String.class).newInstance(broadcastConfig);
				
				System.out.println("| ");
				System.out.println("| Cluster Started  ");
				System.out.println("| ");
				System.out.println("| Host identified as:      "+messenger.getHostName());
				System.out.println("| Cluster identified as:   "+messenger.getClusterName());
				System.out.println("| Additional Cluster Info: "+messenger.getClusterConfiguration());
				System.out.println("| ");
				
				messenger.setDynamicBackgroundTasks(dynamicTaskDelegation);
			}
			
			System.out.println("| ");
			System.out.println("| Session Replication: "+sessionReplication);
			
			/* Serialization cluster management */
			// Determine whether or not to serialise webservice generated users.
			String serializeWebservicesSessions = config.getInitParameter("SerialiseWebserviceSessions");
			// The British spelling is checked first, and the American spelling only when the
			// British one is absent; only "true" in any case enables the flag.
			if (serializeWebservicesSessions == null) serializeWebservicesSessions = config.getInitParameter("SerializeWebserviceSessions");
			// These four flags are only ever set to true here and never cleared, so once enabled
			// they stay on for as long as the class is loaded.
			if ("TRUE".equalsIgnoreCase(serializeWebservicesSessions)) serialiseSessionsEnabled = true;
		
			// Determine whether or not to checksum the rows.
			String checksumRows = config.getInitParameter("CheckSumRows");
			if ("TRUE".equalsIgnoreCase(checksumRows)) checkSumRowsEnabled = true;
			
			// Determine whether or not to encrypt Id.
			String encryptId = config.getInitParameter("EncryptSessionId");
			if ("TRUE".equalsIgnoreCase(encryptId)) encryptSessionIdEnabled = true;
	
			// Determine whether or not to encrypt session data.
			String encryptData = config.getInitParameter("EncryptSessionData");
			if ("TRUE".equalsIgnoreCase(encryptData)) encryptSessionDataEnabled = true;
			
			//Delete any sessions for this server//
			WebServicesSessionManager.clearSessionList(null,serverName);
		}
		catch (Exception e) {
			
			// A failure prints the stack trace and a banner, then rethrows as a ServletException,
			// so the container does not put the servlet into service; instance is not set on this
			// path.
			e.printStackTrace();
			
			System.out.println("|");
			System.out.println("| ERROR Initialising Cluster Management");
			System.out.println("|");
			System.out.println("| Exception details: "+e);
			System.out.println("========================================================================");
			System.out.println();
			System.out.flush();
			throw(new ServletException("Exception: "+e, e));

		}
		System.out.println("|");
		System.out.println("| Cluster Management classes have been initialised.");
		System.out.println("|");
		System.out.println("========================================================================");
		System.out.println();
		System.out.flush();
		// instance is assigned last, so getInstance returns null until every step above has
		// succeeded.
		instance = this;		
	}
	
	/**
	 * Gets the address and host name of every local, non-loopback address
	 * whose host name resolves to something other than the address or localhost.
	 * 
	 * @return the local addresses
	 */
	public static ArrayList<String> getLocalAddresses(){
	
		ArrayList<String> addresses = new ArrayList<>();
		
		ArrayList<InetAddress> locaddrs = UtilAddress.getAllLocalAddresses();

		for (InetAddress addr : locaddrs) {
			
			// Skips loopback addresses and any address whose host name is blank, equals the
			// address text (no name was resolved), is localhost, or starts with "localhost." in
			// any case; getHostName may do a reverse lookup, so each check can wait on name
			// resolution.
			if (addr.isLoopbackAddress() || 
				addr.getHostName()==null ||
				addr.getHostName().trim().length() == 0 ||
				addr.getHostName().equals(addr.getHostAddress()) ||
				addr.getHostName().toUpperCase().equals("LOCALHOST") ||
				addr.getHostName().toUpperCase().startsWith("LOCALHOST.")) {
			    continue;
			}	
			
			// Each remaining address contributes its address text followed by its host name, which
			// is the pairing init relies on when it reads index 1.
			addresses.add(addr.getHostAddress());
			addresses.add(addr.getHostName());
		}
		
		return addresses;
	}
	
	/**
	 * Serialise web service sessions.
	 * 
	 * @return true, if successful
	 */
	public static boolean serialiseWebServiceSessions() {
		// This getter and the three flag getters below return what init set, and they return false
		// before init runs or when the parameter was not "true".
		return serialiseSessionsEnabled;
	}

	/**
	 * Use checksum of rows.
	 * 
	 * @return true, if successful
	 */
	public static boolean checkSumRows() {
		return checkSumRowsEnabled;
	}

	/**
	 * Use encrypted session ids.
	 * 
	 * @return true, if successful
	 */
	public static boolean encryptSessionId() {
		return encryptSessionIdEnabled;
	}

	/**
	 * Encrypt session data.
	 * 
	 * @return true, if successful
	 */
	public static boolean encryptSessionData() {
		return encryptSessionDataEnabled;
	}
	
	/**
	 * Gets the server name.
	 * 
	 * @return the serverName
	 */
	public static String getServerName() {
		// Returns "LOCAL" before init, in DYNAMIC mode, or when no local address qualified;
		// otherwise it returns the host name found in init.
		return serverName;
	}
	
	public static boolean isSessionReplication() {
		return sessionReplication;
	}
	
	// Messenger Delegates
	
	/**
	 * Notify org refernce code refresh.
	 * 
	 * @see com.brinorix.mi.interfaces.ClusterMessenger#notifyOrgRefernceCodeRefresh(java.util.ArrayList)
	 */
	public void notifyOrgRefernceCodeRefresh(ArrayList<OrgCache.CacheType> cancelTypes){
		// Like the other delegates below, this forwards straight to the messenger built in init
		// and relies on that field being set.
		messenger.notifyOrgRefernceCodeRefresh(cancelTypes);
	}
	
	/**
	 * Notify licence reload.
	 * 
	 * @see com.brinorix.mi.interfaces.ClusterMessenger#notifyLicenceReload()
	 */
	public void notifyLicenceReload(){
		messenger.notifyLicenceReload();
	}
		
	/**
	 * Notify geometry code refresh.
	 * 
	 * @see com.brinorix.mi.interfaces.ClusterMessenger#notifyGeometryCodeRefresh(java.lang.Integer)
	 */
	public void notifyGeometryCodeRefresh(Integer geometryId){
		messenger.notifyGeometryCodeRefresh(geometryId);
	}
	
	/**
	 * Notify geo pack removed.
	 * 
	 * @see com.brinorix.mi.interfaces.ClusterMessenger#notifyGeoPackRemoved(java.lang.String)
	 */
	public void notifyGeoPackRemoved(String geoPackCode){
		messenger.notifyGeoPackRemoved(geoPackCode);
	}
		
	/**
	 * Notify connection pool close.
	 * 
	 * @see com.brinorix.mi.interfaces.ClusterMessenger#notifyConnectionPoolClose(java.lang.Integer)
	 */
	public void notifyConnectionPoolClose(Integer connectionId){
		messenger.notifyConnectionPoolClose(connectionId);
	}
		
	/**
	 * Notify cached filter flush.
	 * 
	 * @see com.brinorix.mi.interfaces.ClusterMessenger#notifyCachedFilterFlush(java.lang.Integer)
	 */
	public void notifyCachedFilterFlush(Integer filterId){
		messenger.notifyCachedFilterFlush(filterId);
	}
	
	/**
	 * Notify binary class refresh.
	 * 
	 * @see com.brinorix.mi.interfaces.ClusterMessenger#notifyBinaryClassRefresh()
	 */
	public void notifyBinaryClassRefresh(){
		messenger.notifyBinaryClassRefresh();
	}
		
	/**
	 * Notify session kill.
	 * 
	 * @see com.brinorix.mi.interfaces.ClusterMessenger#notifySessionKill(java.lang.String, java.lang.String)
	 */
	public void notifySessionKill(String sessionId, String serverName){
		// With session replication on, no kill notice goes to other nodes; otherwise the session
		// id and server name are forwarded.
		if (sessionReplication) {
			return;
		} else {
			messenger.notifySessionKill(sessionId, serverName);
		}
	}

	/**
	 * Notify session kill.
	 * 
	 * @see com.brinorix.mi.interfaces.ClusterMessenger#notifySessionKill(java.lang.Integer, java.lang.String)
	 */
	public void notifySessionKill(Integer userId, String serverName) {
		// Same rule as the session-id overload, here keyed by user id.
		if (sessionReplication) {
			return;
		} else {
			messenger.notifySessionKill(userId, serverName);
		}
	}
	
	/**
	 * Notify report definition object removal.
	 * 
	 * @see com.brinorix.mi.interfaces.ClusterMessenger#notifyReportDefinitionObjectRemoval(java.lang.Integer)
	 */
	public void notifyReportDefinitionObjectRemoval(Integer reportId){
		messenger.notifyReportDefinitionObjectRemoval(reportId);
	}
	/**
	 * Notify dashboard definition object removal.
	 * 
	 * @see com.brinorix.mi.interfaces.ClusterMessenger#notifyDashboardDefinitionObjectRemoval(java.lang.Integer)
	 */
	public void notifyDashboardDefinitionObjectRemoval(Integer dashboardId) {
		messenger.notifyDashboardDefinitionObjectRemoval(dashboardId);
	}
	/**
	 * Notify view cache object removal.
	 * 
	 * @see com.brinorix.mi.interfaces.ClusterMessenger#notifyViewCacheObjectRemoval(java.lang.Integer)
	 */
	public void notifyViewCacheObjectRemoval(Integer viewId) {
		messenger.notifyViewCacheObjectRemoval(viewId);
	}
	
	/**
	 * Notify document cache object removal.
	 * 
	 * @see com.brinorix.mi.interfaces.ClusterMessenger#notifyDocumentCacheObjectRemoval(java.lang.Integer)
	 */
	public void notifyDocumentCacheObjectRemoval(Integer documentId) {
		messenger.notifyDocumentCacheObjectRemoval(documentId);
	}
	
	/**
	 * Notify person cache object removal.
	 * 
	 * @see com.brinorix.mi.interfaces.ClusterMessenger#notifyPersonCacheObjectRemoval(java.lang.Integer)
	 */
	public void notifyPersonCacheObjectRemoval(Integer userId) {
		messenger.notifyPersonCacheObjectRemoval(userId);
	}
	
	/**
	 * Notify content management removal.
	 * 
	 * @see com.brinorix.mi.interfaces.ClusterMessenger#notifyContentManagementRemoval(java.lang.Integer)
	 */
	public void notifyContentManagementRemoval(Integer categoryId) {
		messenger.notifyContentManagementRemoval(categoryId);
	}
		
	/**
	 * Queue task schedule.
	 * 
	 * @see com.brinorix.mi.interfaces.ClusterMessenger#queueTaskSchedule(com.brinorix.data.TaskScheduleBean)
	 */
	public void queueTaskSchedule(TaskScheduleBean bean) {	
		
		logger.debug("Attempting to queue task to Cluster");		
		messenger.queueTaskSchedule(bean);
	}
	
	/**
	 * Shutdown.
	 */
	public void shutdown() {
		// Stops the messenger if one was created and clears this server's session list; any
		// failure is only printed, and the static instance and the context attribute are cleared
		// afterwards in every case.
		try {
			
			System.out.println();
			System.out.println("****************************** Cluster Shutdown *****************************");
			System.out.println("*");
			System.out.println("* Shutting down Cluster Management  ");
			System.out.println("*");
	
			if (messenger != null)
				messenger.shutdown();
			
			System.out.println("************************************************************************");
			System.out.println();
			
			
			//Delete any sessions for this server//
			WebServicesSessionManager.clearSessionList(null, serverName);	

		} catch (Exception e) {
			
			System.out.println("*");
			System.out.println("* ERROR Shutting down Cluster Management ");
			System.out.println("*");
			System.out.println("* Exception details: "+e);
			System.out.println("************************************************************************");
			System.out.println();

		}		
		// From here on getInstance returns null until init runs again.
		instance = null;
		getServletContext().removeAttribute(ClusterManagement.class.getName());
	}

	/**
	 * Gets the single instance of ClusterManagement.
	 * 
	 * @return single instance of ClusterManagement
	 */
	public static ClusterManagement getInstance() {
		return instance;
	}
	
	/**
	 * Checks if is dynamic task delegation.
	 * 
	 * @return true, if is dynamic task delegation
	 */
	public static boolean isDynamicTaskDelegation() {
		return dynamicTaskDelegation;
	}	
}
