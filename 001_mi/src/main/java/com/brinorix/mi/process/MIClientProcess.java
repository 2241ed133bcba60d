package com.brinorix.mi.process;

import com.brinorix.content.manager.DocumentDataManager;
import com.brinorix.content.manager.DocumentItemManager;
import com.brinorix.content.manager.DocumentRevisionManager;
import com.brinorix.data.ConfigurationBean;
import com.brinorix.data.EntityBean;
import com.brinorix.data.IpRltshpBean;
import com.brinorix.data.OrganisationBean;
import com.brinorix.data.OrganisationDisplayBean;
import com.brinorix.data.PersonSearchBean;
import com.brinorix.data.RefCodeUtilBean;
import com.brinorix.data.SessionBean;
import com.brinorix.interfaces.GroupFlatten;
import com.brinorix.ip.data.AccessGroupMembersBean;
import com.brinorix.ip.manager.AccessGroupMembersManager;
import com.brinorix.manager.ConfigurationManager;
import com.brinorix.manager.IpRltshpManager;
import com.brinorix.manager.OrganisationManager;
import com.brinorix.manager.PersonManager;
import com.brinorix.manager.SeqManager;
import com.brinorix.manager.StaffMemberRoleManager;
import com.brinorix.manager.TaskScheduleManager;
import com.brinorix.mi.data.ReportHeaderBean;
import com.brinorix.mi.data.ReportInstanceBean;
import com.brinorix.mi.data.ReportViewSourceBean;
import com.brinorix.mi.manager.ReportHeaderManager;
import com.brinorix.mi.manager.ReportInstanceManager;
import com.brinorix.mi.manager.ReportViewSourceManager;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.BOFinder;
import com.brinorix.util.Const;
import com.brinorix.util.DBAction;
import com.brinorix.util.DocumentCache;
import com.brinorix.util.LDAPConnection;
import com.brinorix.util.LDAPUtil;
import com.brinorix.util.LicenceControl;
import com.brinorix.util.OrgCache;
import com.brinorix.util.SublistIterator;
import com.brinorix.util.UtilInteger;
import com.brinorix.util.UtilString;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;

/**
 * Provides methods for the management of client organisations.
 * 
 */
public class MIClientProcess {
	
	private static final String	revisionTag = "$Id: MIClientProcess.java,v 1.17 2014/08/14 05:25:33 devuser Exp $";

  private static final Logger logger = Logger.getLogger(MIClientProcess.class);
  
	/**
	 * Load all of the client organisations for a given organisation.
	 * 
	 * @param action The database action.
	 * @param orgId The current organisation ID.
	 * @param includeSelf Include the organisation itself as a client?
	 * @return A list of client organisations.
	 * @throws ActionErrorsException
	 */
	public static ArrayList<OrganisationDisplayBean> loadClientOrgs(
			DBAction action, Integer orgId, boolean includeSelf) 
	throws ActionErrorsException {
		// localAction is true when the caller supplied a DBAction. Only a DBAction created here is
		// committed and disconnected by this method; a supplied one is left to the caller.
		boolean localAction = (action != null);
		logger.debug("Entering loadClientOrgs()");

		try {
			if (!localAction)
				action = new DBAction();
			IpRltshpManager ipRltshpMngr = new IpRltshpManager();
			OrganisationManager orgMngr = new OrganisationManager();
			OrgCache orgCache = OrgCache.getInstance();

			// Get all of the clients of the organisation.
			IpRltshpBean ipRltshp = new IpRltshpBean();
			ipRltshp.setIpParent(orgId);
			ipRltshp.setRltshpTypeCode("CUSTOMER");
			@SuppressWarnings("unchecked")
			ArrayList<IpRltshpBean> ipRltshps = 
				ipRltshpMngr.selectCurrentIpRltshps(action, ipRltshp, true);
			// Keyed by child org ID, so a client with several current CUSTOMER relationships is
			// looked up once.
			Map<Integer, Integer> clientOrgIds = 
				new HashMap<Integer, Integer>();
			Map<Integer, IpRltshpBean> clientRltshpMap = 
				new HashMap<Integer, IpRltshpBean>();
			for (IpRltshpBean rltshp: ipRltshps) {
				clientOrgIds.put(rltshp.getIpChild(), rltshp.getIpChild());
				clientRltshpMap.put(rltshp.getIpChild(), rltshp);
			}

			// Collect the details of these clients.
			Map<Integer, OrganisationBean> orgMap = 
				new HashMap<Integer, OrganisationBean>();
			// Organisations are loaded 50 IDs per query. For example, 120 clients take three
			// selects of 50, 50 and 20.
			SublistIterator<Integer> iter = 
				new SublistIterator(clientOrgIds.keySet(), 50);
			for (List<Integer> idList: iter) {
				Map<Integer, OrganisationBean> bMap = 
					orgMngr.selectOrganisations(action, idList);
				orgMap.putAll(bMap);
			}
			ArrayList<OrganisationDisplayBean> clientBeans = 
				new ArrayList<OrganisationDisplayBean>();
			IpRltshpBean rltshpBean = null;

			// Now collect the details together.
			OrganisationDisplayBean bean = null;
			boolean foundSelf = false;
			// One entry per client, taken from a HashMap, so the order of the result is not
			// defined, except that a self entry added below goes first.
			for (IpRltshpBean rltshp: clientRltshpMap.values()) {
				OrganisationBean orgBean = 
					orgMap.get(rltshp.getIpChild());
				// A relationship whose child has no organisation row is skipped.
				if (orgBean == null)
					continue;
				if ((includeSelf == false) && 
						(orgBean.getIpOrg().equals(orgId)))
					continue;
				OrganisationDisplayBean clientBean = 
					new OrganisationDisplayBean(orgBean);
				clientBean.setInternalReferenceId(
						rltshp.getInternalReferenceId());
				clientBean.setCustomStylePath(
						orgCache.getOrgParm(orgBean.getIpOrg(), 
								"CUSTOMSTYLEPATH"));
				// Resetting the change status makes the bean start as unchanged, so later edits
				// can be detected by updateClientOrg through getEBChangeStat.
				clientBean.resetEBChangeStat();
				clientBeans.add(clientBean);
				if (clientBean.getIpOrg().equals(orgId))
					foundSelf = true;
			}

			// If required find the primary organisation, and ensure that
			// it is included in the list.
			if ((includeSelf) && (!foundSelf)) {
				// The org itself is only added if it has a current ORGHIRCHY relationship to
				// itself and its organisation row exists. Otherwise the list lacks it even with
				// includeSelf set.
				IpRltshpBean selfRltshp = new IpRltshpBean();
				selfRltshp.setIpParent(orgId);
				selfRltshp.setIpChild(orgId);
				selfRltshp.setRltshpTypeCode("ORGHIRCHY");
				@SuppressWarnings("unchecked")
				ArrayList<IpRltshpBean> selfRltshps = 
					ipRltshpMngr.selectCurrentIpRltshps(
							action, selfRltshp, true);
				if (selfRltshps.size() > 0) {
					selfRltshp = selfRltshps.get(0);
					OrganisationBean selfOrg = orgMngr.selectOrganisation(
							action, orgId);
					if (selfOrg != null) {
						OrganisationDisplayBean selfBean = 
							new OrganisationDisplayBean(
									selfOrg);
						selfBean.setInternalReferenceId(
								selfRltshp.getInternalReferenceId());
						selfBean.setCustomStylePath(
								orgCache.getOrgParm(
										selfOrg.getIpOrg(), 
										"CUSTOMSTYLEPATH"));
						selfBean.resetEBChangeStat();
						// Inserted at index 0 so the org itself comes before its clients.
						clientBeans.add(0, selfBean);
					}
				}
			}

			return clientBeans;
		}
		catch (Exception e) {
			logger.error("Error: " + e, e);
			e.printStackTrace();
			throw new ActionErrorsException(
					ActionErrors.GLOBAL_MESSAGE, 
					new ActionError("error.process.load"));
		}
		finally {
			try {
				if ((!localAction) && (action != null)) {
				    action.disconnect();
				}
			}
			catch (Exception e) {
			    logger.error(e, e);
			}
		}
	}

	/**
	 * Find a client organisation with a given internal reference ID.
	 * 
	 * @param action
	 * @param orgId
	 * @param internalReferenceId
	 * @return The client, or null if not found
	 * @throws ActionErrorsException
	 */
	public static OrganisationDisplayBean findClientOrg(
			DBAction action, Integer orgId, String internalReferenceId) 
	throws ActionErrorsException {
		// A null reference ID returns null without touching the database.
		if (internalReferenceId == null)
			return null;
		boolean localAction = (action != null);
		logger.debug("Entering findClientOrg()");

		try {
			if (!localAction)
				action = new DBAction();
			IpRltshpManager ipRltshpMngr = new IpRltshpManager();
			OrganisationManager orgMngr = new OrganisationManager();

			// Get all of the clients of the organisation.
			IpRltshpBean ipRltshp = new IpRltshpBean();
			ipRltshp.setIpParent(orgId);
			ipRltshp.setRltshpTypeCode("CUSTOMER");
			// The client is found by parent org, CUSTOMER type and internal reference ID together.
			ipRltshp.setInternalReferenceId(internalReferenceId);
			ipRltshp = 
				ipRltshpMngr.selectCurrentIpRltshp(
						action, ipRltshp);
			if (ipRltshp == null)
				return null;
			OrganisationBean org = orgMngr.selectOrganisation(
					action, ipRltshp.getIpChild());
			if (org == null)
				return null;
			OrganisationDisplayBean clientBean = 
				new OrganisationDisplayBean(org);
			clientBean.setInternalReferenceId(
					ipRltshp.getInternalReferenceId());
			clientBean.resetEBChangeStat();
			return clientBean;
		}
		catch (Exception e) {
			logger.error("Error: " + e, e);
			e.printStackTrace();
			throw new ActionErrorsException(
					ActionErrors.GLOBAL_MESSAGE, 
					new ActionError("error.process.load"));
		}
		finally {
			try {
				if ((!localAction) && (action != null)) {
				    action.disconnect();
				}
			}
			catch (Exception e) {
			    logger.error(e, e);
			}
		}
	}
	
	/**
	 * Create a new client organisation for an organisation.
	 * 
	 * @param action The database action.
	 * @param orgId The current organisation ID.
	 * @param orgBean the details of the new organisation.
	 * @return The new client organisation.
	 * @throws ActionErrorsException 
	 */
	public static OrganisationDisplayBean createClientOrg(
			DBAction action, 
			Integer orgId,
			OrganisationDisplayBean orgBean) 
	throws ActionErrorsException {
		boolean localAction = (action != null);
		logger.debug("Entering createClientOrg()");

		try {
			if (!localAction)
				action = new DBAction();
			OrganisationManager orgMngr = new OrganisationManager();
			IpRltshpManager ipRltshpMngr = new IpRltshpManager();
			ConfigurationManager configMngr = new ConfigurationManager();

			OrganisationBean org = new OrganisationBean();
			// The new org ID comes from the system sequence on the same DBAction as the inserts
			// below.
			org.setIpOrg(SeqManager.getSystemSequence(action));
			org.setOrgName(orgBean.getOrgName());
			// The soundex column holds the metaphone key of the organisation name.
			org.setSoundex(UtilString.metaPhone(org.getOrgName()));
			org.setOrgTypeCode("PRIVATE");
			org.setAuthorisationTypeCode(
					"DATABASE");
			org.setTradingName(org.getOrgName());
			org.setMemberTypeCode("CLIENT");
			
			// Use the selected time-zone. If none selected, use the time-zone 
			// of the current organisation.
			org.setLocalTimeZoneCode(orgBean.getLocalTimeZoneCode());
			// With no time zone chosen, the parent's time zone is used. This requires the parent
			// organisation to exist.
			if (org.getLocalTimeZoneCode() == null) {
				org.setLocalTimeZoneCode(orgMngr.selectOrganisation(
						action, orgId).getLocalTimeZoneCode());
			}
			orgMngr.insertOrganisation(action, org);
					
			IpRltshpBean ipRltshp = new IpRltshpBean();
			ipRltshp.setIpParent(orgId);
			ipRltshp.setIpChild(org.getIpOrg());
			ipRltshp.setRltshpTypeCode("CUSTOMER");
			ipRltshp.setInternalReferenceId(orgBean.getInternalReferenceId());
	        // The CUSTOMER link runs from today to Const.HIGH_DATE. endClientRltshps ends it later
	        // by setting the end date to the day of deletion.
	        ipRltshp.setStartDate(new java.sql.Date(System.currentTimeMillis()));
	        ipRltshp.setEndDate(Const.HIGH_DATE);
	        ipRltshpMngr.insertIpRltshp(action, ipRltshp);
	        
	        // Copy all of the parent SYSTEM parameters over.
	        ConfigurationBean configBean = new ConfigurationBean();
	        configBean.setIpOrg(orgId);
	        configBean.setConfigTypeCode("SYSTEM");
	        @SuppressWarnings("unchecked")
			ArrayList<ConfigurationBean> parentConfigs = 
	        	configMngr.selectConfigurations(
	        			action, configBean);
	        Map<String, ConfigurationBean> configMap = 
	        	new HashMap<String, ConfigurationBean>();
	        // Parent SYSTEM configuration rows are indexed by config code.
	        for (ConfigurationBean config: parentConfigs)
	        	configMap.put(config.getConfigCode(), config);
	        // Only parameters marked as CLIENT in the table are copied. The parent's bean is
	        // reused with its org ID switched to the new org and inserted as a new row.
	        for (OrgCache.ConfigurationParameter parm: OrgCache.CONFIGURATION_TABLE) {
	        	if (parm.getOrgType() != OrgCache.ParameterOrgType.CLIENT)
	        		continue;
	        	configBean = configMap.get(parm.getConfigCode());
	        	if (configBean != null) {
	        		configBean.setIpOrg(org.getIpOrg());
	        		configMngr.insertConfiguration(action, configBean);
	        	}
	        }

			// And copy the report style settings over
	        for (OrgCache.ConfigurationParameter parm: OrgCache.REPORT_STYLES_TABLE) {
	        	// Report style parameters are matched against the same SYSTEM configuration map as
	        	// above.
	        	if (parm.getOrgType() != OrgCache.ParameterOrgType.CLIENT)
	        		continue;
	        	configBean = configMap.get(parm.getConfigCode());
	        	if (configBean != null) {
	        		configBean.setIpOrg(org.getIpOrg());
	        		configMngr.insertConfiguration(action, configBean);
	        	}
	        }

	        // Add in the customer style path, if required.
			if (!UtilString.isNullOrEmpty(orgBean.getCustomStylePath())) {
		        // A non-blank custom style path is stored trimmed as the client's own
		        // CUSTOMSTYLEPATH SYSTEM row.
		        configBean = new ConfigurationBean();
		        configBean.setIpOrg(org.getIpOrg());
		        configBean.setConfigTypeCode("SYSTEM");
		        configBean.setConfigCode(
		        		"CUSTOMSTYLEPATH");
		        configBean.setConfigData(orgBean.getCustomStylePath().trim());
                configMngr.insertConfiguration(action, configBean);
			}
			
	        if (!localAction)
	        	action.commit();

			// Caches are refreshed after the commit. PARAMETER covers the copied configuration,
			// while NAME and ORGRELATIONSHIPS cover the new org and its CUSTOMER link.
			OrgCache.getInstance().refreshCache(action, OrgCache.CacheType.PARAMETER);
			// We'll be modifying the organisation relationships.
			OrgCache.getInstance().refreshCache(action, OrgCache.CacheType.NAME);
			OrgCache.getInstance().refreshCache(
					action, OrgCache.CacheType.ORGRELATIONSHIPS);

			// Count the new clients.
			LicenceControl.getInstance().reloadLicenceDetails(action);
			OrganisationDisplayBean retOrg = 
				new OrganisationDisplayBean(org);
			retOrg.setInternalReferenceId(ipRltshp.getInternalReferenceId());
			retOrg.resetEBChangeStat();
			return retOrg;
		}
		catch (Exception e) {
			logger.error("Error: " + e, e);
			e.printStackTrace();
			throw new ActionErrorsException(
					ActionErrors.GLOBAL_MESSAGE, 
					new ActionError("error.process.save"));
		}
		finally {
			try {
				if ((!localAction) && (action != null))
				    action.disconnect();
			}
			catch (Exception e) {
			    logger.error(e, e);
			}
		}
	}

	/**
	 * Load details for a client organisation.
	 * 
	 * @param action
	 * @param orgId
	 * @param clientOrgId
	 * @return The client organisation, or null if not found.
	 * @throws ActionErrorsException
	 */
	public static OrganisationDisplayBean loadClientOrg(
			DBAction action, Integer orgId, Integer clientOrgId) 
	throws ActionErrorsException {
		boolean localAction = (action != null);
		logger.debug("Entering loadClientOrg()");

		try {
			if (!localAction)
				action = new DBAction();
			IpRltshpManager ipRltshpMngr = new IpRltshpManager();
			OrganisationManager orgMngr = new OrganisationManager();
			OrgCache orgCache = OrgCache.getInstance();

			IpRltshpBean ipRltshp = new IpRltshpBean();
			ipRltshp.setIpParent(orgId);
			ipRltshp.setIpChild(clientOrgId);
			
			// Normally this will be looking for a customer organisation, 
			// but if the organisation is the client, identify the 
			// primary organisation.
			ipRltshp.setRltshpTypeCode("ORGHIRCHY");
			// When the client ID equals the org ID, the org's own ORGHIRCHY relationship supplies
			// the internal reference ID.
			if (!orgId.equals(clientOrgId))
				ipRltshp.setRltshpTypeCode("CUSTOMER");
			ipRltshp = 
				ipRltshpMngr.selectCurrentIpRltshp(
						action, ipRltshp);
			if (ipRltshp == null)
				return null;
			OrganisationBean org = orgMngr.selectOrganisation(
					action, clientOrgId);
			if (org == null)
				return null;
			OrganisationDisplayBean clientBean = 
				new OrganisationDisplayBean(org);
			clientBean.setInternalReferenceId(
					ipRltshp.getInternalReferenceId());
			clientBean.setCustomStylePath(
					orgCache.getOrgParm(
							org.getIpOrg(),
							"CUSTOMSTYLEPATH"));
			clientBean.resetEBChangeStat();
			return clientBean;
		}
		catch (Exception e) {
			logger.error("Error: " + e, e);
			e.printStackTrace();
			throw new ActionErrorsException(
					ActionErrors.GLOBAL_MESSAGE, 
					new ActionError("error.process.load"));
		}
		finally {
			try {
				if ((!localAction) && (action != null)) {
				    action.disconnect();
				}
			}
			catch (Exception e) {
			    logger.error(e, e);
			}
		}
	}

	/**
	 * Update a client organisation.
	 * 
	 * @param action The database action.
	 * @param orgId The current organisation ID.
	 * @param orgBean The client organisation details.
	 * @throws ActionErrorsException 
	 */
	public static void updateClientOrg(
			DBAction action, 
			Integer orgId,
			OrganisationDisplayBean orgBean) 
	throws ActionErrorsException {
		boolean localAction = (action != null);
		logger.debug("Entering updateClientOrg()");

		try {
			if (!localAction)
				action = new DBAction();
			OrganisationManager orgMngr = new OrganisationManager();
			IpRltshpManager ipRltshpMngr = new IpRltshpManager();
			ConfigurationManager configMngr = new ConfigurationManager();

			// Change status 1 means the bean was edited since its last reset. Unchanged
			// organisations are not written.
			if (orgBean.getEBChangeStat() == EntityBean.EBC_UPDATE) {
				orgMngr.updateOrganisation(action, orgBean);
			}
			
			IpRltshpBean ipRltshp = new IpRltshpBean();
			ipRltshp.setIpParent(orgId);
			ipRltshp.setIpChild(orgBean.getIpOrg());
			
			// Normally this will be looking for a customer organisation, 
			// but if the organisation is the client, identify the 
			// primary organisation.
			ipRltshp.setRltshpTypeCode("ORGHIRCHY");
			if (!orgId.equals(orgBean.getIpOrg()))
				ipRltshp.setRltshpTypeCode("CUSTOMER");
			ipRltshp = 
				ipRltshpMngr.selectCurrentIpRltshp(
						action, ipRltshp);
			// The internal reference ID is the only field copied onto the relationship. It is
			// written only when that changed its status to 1.
			ipRltshp.setInternalReferenceId(orgBean.getInternalReferenceId());
			if (ipRltshp.getEBChangeStat() == EntityBean.EBC_UPDATE) {
				ipRltshpMngr.updateIpRltshp(action, ipRltshp);
			}
			boolean doRefreshOrg = false;
			ConfigurationBean configBean = 
				configMngr.selectConfiguration(
						action, orgBean.getIpOrg(), 
						"SYSTEM", 
						"CUSTOMSTYLEPATH");
			// A blank style path removes the client's CUSTOMSTYLEPATH row. A non-blank one inserts
			// or updates it, trimmed.
			if (UtilString.isNullOrEmpty(orgBean.getCustomStylePath())) {
				if (configBean != null) {
					configMngr.deleteConfiguration(action, configBean);
					doRefreshOrg = true;
				}
			}
			else {
				if (configBean == null) {
					configBean = new ConfigurationBean();
					configBean.setIpOrg(orgBean.getIpOrg());
					configBean.setConfigTypeCode(
							"SYSTEM");
					configBean.setConfigCode(
							"CUSTOMSTYLEPATH");
				}
				configBean.setConfigData(orgBean.getCustomStylePath().trim());
				// 2 = new bean, 1 = updated bean.
				switch (configBean.getEBChangeStat()) {
				case EntityBean.EBC_INSERT:
					configMngr.insertConfiguration(action, configBean);
					doRefreshOrg = true;
					break;
				case EntityBean.EBC_UPDATE:
					configMngr.updateConfiguration(action, configBean);
					doRefreshOrg = true;
					break;
				}
			}
			if (!localAction)
				action.commit();

			OrgCache.getInstance().refreshCache(action, OrgCache.CacheType.NAME);
			OrgCache.getInstance().refreshCache(
					action, OrgCache.CacheType.ORGRELATIONSHIPS);
			// The PARAMETER cache is only refreshed when the style row was inserted, updated or
			// deleted.
			if (doRefreshOrg)
				OrgCache.getInstance().refreshCache(
						action, OrgCache.CacheType.PARAMETER);
			// Reset only after a successful save, so a failed save leaves the bean marked as
			// changed.
			orgBean.resetEBChangeStat();
		}
		catch (Exception e) {
			logger.error("Error: " + e, e);
			e.printStackTrace();
			throw new ActionErrorsException(
					ActionErrors.GLOBAL_MESSAGE, 
					new ActionError("error.process.save"));
		}
		finally {
			try {
				if ((!localAction) && (action != null))
				    action.disconnect();
			}
			catch (Exception e) {
			    logger.error(e, e);
			}
		}
		logger.debug("updateClientOrg() completed successfully");
	}
	
	/**
	 * Mark a set of client organisations as "deleted".
	 * 
	 * @param action 
	 * @param orgId The current organisation ID.
	 * @param clientOrgId The org to delete sources from. May be the current 
	 * organisation, or a client of the current organisation.
	 * @param orgIds
	 * @param session
	 * @throws ActionErrorsException 
	 */
	public static void deleteClientOrgs(
			DBAction action, 
			Integer orgId,
			Integer clientOrgId,
			Set<Integer> orgIds, 
			SessionBean session) throws ActionErrorsException {
		boolean localAction = (action != null);
		logger.debug("Entering deleteClientOrgs()");

		try {
			if (!localAction)
				action = new DBAction();

			// In case it's present, remove the given organisation.
			orgIds.remove(clientOrgId);
			// orgIds belongs to the caller and has already had clientOrgId removed above. All
			// steps run on one DBAction and are committed together only when the DBAction was
			// created here.
			endClientRltshps(action, clientOrgId, orgIds);
			endLdapMemberRltshps(action, orgIds);
			purgeReportCaches(action, orgIds);
			markReportCategoriesDeleted(action, orgIds);
			markReportHeadersDeleted(action, orgIds);
			deleteTaskSchedules(action, orgIds);
			deleteClientUsers(action, clientOrgId, orgIds, session);
			deleteClientSources(action, orgId, clientOrgId, orgIds);
			// The licence details are reloaded after the commit so that the client count excludes
			// the deleted orgs.
			if (!localAction)
				action.commit();

			// Count the lost clients.
			LicenceControl.getInstance().reloadLicenceDetails(action);
		}
		catch (Exception e) {
			logger.error("Error: " + e, e);
			e.printStackTrace();
			throw new ActionErrorsException(
					ActionErrors.GLOBAL_MESSAGE, 
					new ActionError("error.process.save"));
		}
		finally {
			// safeDisconnect receives localAction so that it can tell a supplied DBAction from one
			// created here.
			DBAction.safeDisconnect(action, localAction, logger);
		}
		
		logger.debug("deleteClientOrgs() completed successfully");
	}
	
	/**
	 * Marks all of the report categories for the given organisations as deleted.
	 * 
	 * TODO: This will need to be completed at some point.
	 * 
	 * @param action
	 * @param orgIds
	 * @throws Exception
	 */
	private static void markReportCategoriesDeleted(DBAction action, Set<Integer> orgIds) 
	throws Exception {
		logger.warn("markReportCategoriesDeleted not implemented.");
	}
	
	/**
	 * Purge all of the cached report filters for the given organisations.
	 * 
	 * TODO: This will need to be completed at some point.
	 * 
	 * @param action
	 * @param orgIds
	 * @throws Exception
	 */
	private static void purgeCachedFilters(DBAction action, Set<Integer> orgIds)
	throws Exception {
		logger.warn("purgeCachedFilters not implemented.");
	}
	
	/**
	 * Purge all of the report instances and cached filters for the given 
	 * organisations.
	 * 
	 * @param action
	 * @param orgIds
	 * @throws Exception
	 */
	private static void purgeReportCaches(DBAction action, Set<Integer> orgIds)
	throws Exception {
		deleteReportInstances(action, orgIds);
		purgeCachedFilters(action, orgIds);
	}
	
	/**
	 * Delete all of the report instances, and their documents, for the given 
	 * organisations.
	 * 
	 * @param action
	 * @param orgIds
	 * @throws Exception
	 */
	private static void deleteReportInstances(
			DBAction action,
			Set<Integer> orgIds) throws Exception {

		ReportInstanceManager reportInstanceMngr = 
			new ReportInstanceManager();
		DocumentItemManager documentItemMngr = 
			new DocumentItemManager();
		DocumentRevisionManager documentRevisionMngr = 
			new DocumentRevisionManager();
		DocumentDataManager documentDataMngr = 
			new DocumentDataManager();
		java.util.List<ReportInstanceBean> reportInstances = 
			reportInstanceMngr.selectReportInstancesForIpOrgs(action, orgIds);
		for (ReportInstanceBean reportInstance: reportInstances) {
			Integer documentId = reportInstance.getDocumentId();
			// A null or zero document ID means the instance has no document. Otherwise the
			// document's data and revisions go before the item, and the cached copy is dropped
			// too.
			if (!UtilInteger.isNullOrZero(documentId)) {
				documentDataMngr.deleteDocumentDatas(action, documentId);
				documentRevisionMngr.deleteDocumentRevisions(action, documentId);
				documentItemMngr.deleteDocumentItem(action, documentId);
				DocumentCache.getInstance().removeDocument(documentId);
			}
			// The instance row is deleted whether or not it had a document.
			reportInstanceMngr.deleteReportInstance(action, reportInstance);
		}
	}

	/**
	 * Cancel all of the task schedules for the given organisations.
	 * 
	 * @param action
	 * @param orgIds
	 * @throws Exception
	 */
	private static void deleteTaskSchedules(DBAction action, Set<Integer> orgIds)
	throws Exception {
		TaskScheduleManager taskScheduleMngr = new TaskScheduleManager();
		taskScheduleMngr.deleteTaskSchedules(action, orgIds);
	}
	
	/**
	 * Get the IDs of all of the report headers for a given set of 
	 * organisations.
	 * 
	 * @param action The database connection.
	 * @param orgIds The org IDs to load them for.
	 * @return The set of report IDs.
	 * @throws Exception
	 */
	private static Set<Integer> loadReportIds(DBAction action, Set<Integer> orgIds)
	throws Exception {

		ReportHeaderManager reportHeaderMngr = new ReportHeaderManager();
		java.util.Collection<ReportHeaderBean> reportHeaders = 
			reportHeaderMngr.getReportHeadersForClientOrgs(
					action, orgIds);
		Set<Integer> reportIds = new HashSet<Integer>();
		for (ReportHeaderBean reportHeader: reportHeaders)
			reportIds.add(reportHeader.getReportId());
		return reportIds;
	}
	
	/**
	 * Marks all of the report headers for a set of organisations as deleted.
	 * 
	 * @param action
	 * @param orgIds
	 * @throws Exception
	 */
	private static void markReportHeadersDeleted(DBAction action, Set<Integer> orgIds)
	throws Exception {
		ReportHeaderManager reportHeaderMngr = new ReportHeaderManager();
		reportHeaderMngr.deleteReportHeaders(action, loadReportIds(action, orgIds));
	}
	
	/**
	 * Removes all of the users from the client organisations.
	 * 
	 * @param action
	 * @param orgId
	 * @param orgIds
	 * @param session
	 * @throws ActionErrorsException
	 */
	private static void deleteClientUsers(
			DBAction action, 
			Integer orgId,
			Set<Integer> orgIds,
			SessionBean session)
	throws ActionErrorsException {
		
		for (Integer clientOrgId: orgIds) {
			
			// Load all of the users associated with the client.	
			ArrayList<PersonSearchBean> users = loadUsersForClient(
					action, orgId, clientOrgId);
			
			// Remove them using the standard delete user process.
			MIAdminProcess process = new MIAdminProcess();
			ActionErrors errors = process.deleteAllUsersFromOrg(
					action, users, orgId, clientOrgId, session);
			// The first org whose user removal reports errors stops the loop, and the orgs after
			// it are not processed.
			if (errors != null)
				throw new ActionErrorsException(errors);
		}
	}
	
	/**
	 * End all of the customer relationships for a set of client organisations.
	 * 
	 * @param action
	 * @param orgId
	 * @param orgIds
	 * @throws Exception
	 */
	private static void endClientRltshps(DBAction action, Integer orgId, Set<Integer> orgIds)
	throws Exception {

		IpRltshpManager ipRltshpMngr = new IpRltshpManager();

		// End the parent org/client relationships.
        Date ipEndDate = new Date(System.currentTimeMillis());
		for (Integer clientOrgId: orgIds) {

			IpRltshpBean ipRltshp = new IpRltshpBean();
			ipRltshp.setIpParent(orgId);
			ipRltshp.setIpChild(clientOrgId);
			ipRltshp.setRltshpTypeCode("CUSTOMER");
			@SuppressWarnings("unchecked")
			ArrayList<IpRltshpBean> ipRltshps = 
				ipRltshpMngr.selectCurrentIpRltshps(
						action, ipRltshp, true);
			// Matching rows are kept and ended with today's date and reason "DELETED", not
			// deleted.
			for (IpRltshpBean rltshp: ipRltshps) {
				rltshp.setEndDate(ipEndDate);
				rltshp.setEndReasonCode("DELETED");
				ipRltshpMngr.updateIpRltshp(action, rltshp);
			}
		}
	}
	
	/**
	 * End all of the LDAP membership relationships for a set of organisations.
	 * 
	 * @param action
	 * @param orgIds
	 * @throws Exception
	 */
	private static void endLdapMemberRltshps(DBAction action, Set<Integer> orgIds)
	throws Exception {
		
		IpRltshpManager ipRltshpMngr = new IpRltshpManager();
        Date ipEndDate = new Date(System.currentTimeMillis());
        for (Integer orgId: orgIds) {

        	// LDAPMEMBER relationships are self-relationships on the org, with parent and child
        	// both set to the org ID.
        	IpRltshpBean ipRltshp = new IpRltshpBean();
        	ipRltshp.setIpParent(orgId);
        	ipRltshp.setIpChild(orgId);
        	ipRltshp.setRltshpTypeCode("LDAPMEMBER");
        	@SuppressWarnings("unchecked")
        	ArrayList<IpRltshpBean> ipRltshps = 
        		ipRltshpMngr.selectCurrentIpRltshps(
        				action, ipRltshp, true);
        	for (IpRltshpBean rltshp: ipRltshps) {
        		rltshp.setEndDate(ipEndDate);
        		rltshp.setEndReasonCode("DELETED");
        		ipRltshpMngr.updateIpRltshp(action, rltshp);
        	}
        }
	}
	
	/**
	 * Remove all of the client's ReportViewSources.  
	 *  
	 * @param action
	 * @param orgId
	 * @param clientOrgId
	 * @param orgIds
	 * @throws Exception
	 */
	private static void deleteClientSources(
			DBAction action, 
			Integer orgId,
			Integer clientOrgId,
			Set<Integer> orgIds)
	throws Exception {

		Collection<ReportViewSourceBean> sources = 
			loadClientSources(action, orgIds);
		for (ReportViewSourceBean source: sources) {
			ActionErrors errors = 
				MIReportProcess.deleteSource(
					action, source.getSourceId(), source, orgId, 
					clientOrgId, "", null, null);
			// A source that fails to delete is logged and skipped, and the remaining sources are
			// still processed.
			if (errors != null)
				logger.error(errors.toString());
		}
	}
	
	/**
	 * Load all of the ReportViewSources that are due to be deleted.
	 * 
	 * @param action
	 * @param orgIds
	 * @return The sources of the given client organisations.
	 * @throws Exception
	 */
	private static Collection<ReportViewSourceBean> loadClientSources(
			DBAction action, Set<Integer> orgIds)
	throws Exception {
		ReportViewSourceManager reportViewSourceMngr = 
			new ReportViewSourceManager();
		// Keyed by source ID, so a source returned for more than one org is deleted once.
		Map<Integer, ReportViewSourceBean> sourceMap = 
			new HashMap<Integer, ReportViewSourceBean>();
		for (Integer orgId: orgIds) {
			Map<Integer, ReportViewSourceBean> bMap = 
				reportViewSourceMngr.selectAllClientSources(
						action, orgId); 
			sourceMap.putAll(bMap);
		}
		return sourceMap.values();
	}
	
	/**
	 * Load the list of users for a client organisation, together with the
	 * various roles that they have been given.
	 * 
	 * @param action The database action.
	 * @param orgId The current organisation ID.
	 * @param clientOrgId The client organisation.
	 * @return A list of user details.
	 * @throws ActionErrorsException 
	 */
	public static ArrayList<PersonSearchBean> loadUsersForClient(
			DBAction action, 
			Integer orgId, 
			Integer clientOrgId) throws ActionErrorsException {
		
		return loadUsersForClient(action, orgId, clientOrgId, null);
	}

	/**
	 * Load the list of users for a client organisation, together with the
	 * various roles that they have been given.
	 * 
	 * @param action The database action.
	 * @param orgId The current organisation ID.
	 * @param clientOrgId The client organisation.
	 * @param groupNames 
	 * @return A list of user details.
	 * @throws ActionErrorsException 
	 */
	public static ArrayList<PersonSearchBean> loadUsersForClient(
			DBAction action, 
			Integer orgId, 
			Integer clientOrgId,
			ArrayList<RefCodeUtilBean> groupNames) 
	throws ActionErrorsException {
		boolean localAction = (action != null);
		logger.debug("Entering loadUsersForClient()");

		try {
			if (!localAction)
				action = new DBAction();
			IpRltshpManager ipRltshpMngr = new IpRltshpManager();
			PersonManager personMngr = new PersonManager();
			StaffMemberRoleManager staffRoleMngr = new StaffMemberRoleManager();
			SublistIterator<PersonSearchBean> iter;
			List<PersonSearchBean> batchList;

			// Get the staff of the client organisation.
			IpRltshpBean ipRltshp = new IpRltshpBean();
			ipRltshp.setIpParent(clientOrgId);
			ipRltshp.setRltshpTypeCode("STAFFMEMBER");
			@SuppressWarnings("unchecked")
			ArrayList<IpRltshpBean> ipRltshps = 
				ipRltshpMngr.selectCurrentIpRltshps(
						action, ipRltshp, true);

			ArrayList<PersonSearchBean> persons = 
				new ArrayList<PersonSearchBean>();
			// Now collect the person details together.
			PersonSearchBean bean = null;
			// Staff entries carry the person's ID, with the relationship level code as
			// orgRelationship.
			for (IpRltshpBean rltshp: ipRltshps) {
				bean = new PersonSearchBean();
				bean.setSubjectType("PERSON");
				bean.setIpPerson(rltshp.getIpChild());
				bean.setOrgRelationship(rltshp.getRltshpLevelCode());
				persons.add(bean);
			}

			// Load the relevant names for these users.
			iter = 
				new SublistIterator(persons, 20);
			// Names and roles are loaded in batches of 20. Roles are looked up against orgId, not
			// against the client.
			for (List<PersonSearchBean> beans: iter) {
				personMngr.loadNames(action, beans);
				staffRoleMngr.loadUserRoles(action, orgId, beans);					
			}

			// Now get the LDAP membership for the client organisation.
			ipRltshp.setRltshpTypeCode("LDAPMEMBER");
			// The same criterion bean is reused, so the parent stays clientOrgId and only the type
			// changes.
			@SuppressWarnings("unchecked")
			ArrayList<IpRltshpBean> ldapRltshps = 
				ipRltshpMngr.selectCurrentIpRltshps(
						action, ipRltshp, true);

			// Now collect the group details together.
			for (IpRltshpBean ipLdapRltshp: ldapRltshps) {
				// LDAP entries carry the child ID of the relationship, which is the client org, in
				// ipPerson. The group name goes in username, and the display name is looked up in
				// groupNames.
				bean = new PersonSearchBean();
				bean.setSubjectType("LDAP");
				bean.setIpPerson(ipLdapRltshp.getIpChild());
				bean.setUsername(ipLdapRltshp.getInternalReferenceId());
				bean.setFullName(
						getLDAPGroupName(
								ipLdapRltshp.getInternalReferenceId(), 
								groupNames));
				persons.add(bean);
			}

			return persons;
		}
		catch (Exception e) {
			logger.error("Error: " + e, e);
			e.printStackTrace();
			throw new ActionErrorsException(
					ActionErrors.GLOBAL_MESSAGE, 
					new ActionError("error.process.load"));
		}
		finally {
			try {
				if ((!localAction) && (action != null)) {
				    action.disconnect();
				}
			}
			catch (Exception e) {
			    logger.error(e, e);
			}
		}
	}
	
	/**
	 * Gets the external name that we've given to this type of group.
	 * 
	 * @param internalReferenceId
	 * @param groupNames
	 * @return The external name for the group.
	 */
	public static String getLDAPGroupName(
			String internalReferenceId,
			ArrayList<RefCodeUtilBean> groupNames) {
		
		// With no name list, every group shows a null display name.
		if (groupNames == null)
			return null;
		
		RefCodeUtilBean groupName;
		for (Object obj: groupNames) {
			groupName = (RefCodeUtilBean)obj;
			// The value2 field of each entry holds the group name to match against, and value3
			// holds the display name returned for it.
			if (groupName.getValue2().equals(internalReferenceId))
				return groupName.getValue3();
		}
		return null;
	}

	/**
	 * Loads the roles associated with a list of users for a client 
	 * organisation.
	 * 
	 * @param ipParentId The current organisation.
	 * @param beans The user list.
	 * @return Error list, or null if no error.
	 */
	public static ActionErrors loadUserRoles(
			Integer ipParentId,
			ArrayList<PersonSearchBean> beans) {
		
		SublistIterator<PersonSearchBean> iter;
		List<PersonSearchBean> batchList;
    	logger.debug("Entering loadUserRoles()");
		DBAction action = null;
		try {	
			// Always opens and closes its own DBAction. Failures come back as an ActionErrors
			// list, and null means success.
			action = new DBAction();
			StaffMemberRoleManager staffRoleMngr = new StaffMemberRoleManager();

			// Load the roles for these users.
			iter = new SublistIterator(beans, 20);
			for (List<PersonSearchBean> buBeans: iter)
				staffRoleMngr.loadUserRoles(action, ipParentId, buBeans);
		}
		catch (Exception e) {
        	logger.error("Error: " + e, e);
            e.printStackTrace();
            ActionErrors errors = new ActionErrors();
            errors.add(
            		ActionErrors.GLOBAL_MESSAGE, 
            		new ActionError("error.process.load"));
            return errors;
		}
		finally {
		    try {
		        if (action != null) {
				    action.disconnect();
		        }
			}
			catch (Exception e3) {
				logger.error(e3, e3);
			}
		}
    	logger.debug("loadUserRoles() completed successfully");
		return null;
	}
	
	/**
	 * Update the user's access to client orgs.
	 * 
	 * @param action The database action.
	 * @param orgId The current organisation ID.
	 * @param clientOrgId The client organisation ID.
	 * @param users The full list of roles and their members for 
	 * this client organisation.
	 * @param session The session bean.
	 * @return Error list, or null if no error.
	 */
	public static ActionErrors updateClientUserAccess(
			DBAction action, 
			Integer orgId,
			Integer clientOrgId,
			ArrayList<PersonSearchBean> users, 
			SessionBean session) {
		
		boolean localAction = (action != null);
		List<PersonSearchBean> batchList;
    	logger.debug("Entering updateClientUserAccess()");
		
		try {	
			if (!localAction)
				action = new DBAction();
			IpRltshpManager ipRltshpMngr = new IpRltshpManager();
			AccessGroupMembersManager accessGroupMembersMngr = 
				new AccessGroupMembersManager();
			
			IpRltshpBean clientRltshp = new IpRltshpBean();
			clientRltshp.setIpParent(clientOrgId);
			
			// Load the existing set of relationships for the client organisation.
			@SuppressWarnings("unchecked")
			ArrayList<IpRltshpBean> clientRltshps = 
				ipRltshpMngr.selectCurrentIpRltshps(
						action, clientRltshp);

			// Use a map for both person and ldap group relationships.
			Map<Integer, IpRltshpBean> staffRltshpMap = 
				new HashMap<Integer, IpRltshpBean>();			
			Map<String, IpRltshpBean> ldapRltshpMap = 
				new HashMap<String, IpRltshpBean>();
			
			Map<Integer, IpRltshpBean> memberRltshpMap = 
				new HashMap<Integer, IpRltshpBean>();
			
			// Relationships already ended with reason "DELETED" are skipped. The rest are indexed
			// by type: STAFFMEMBER and MEMBER by child ID, LDAPMEMBER by group name. If a key
			// repeats, the last row wins.
			for (IpRltshpBean rltshp: clientRltshps) {
				
				// Remove "deleted" relationships
				if ("DELETED".equals(
						rltshp.getEndReasonCode()))
					continue;
				
				if ("STAFFMEMBER".equals(
						rltshp.getRltshpTypeCode())) {
					staffRltshpMap.put(rltshp.getIpChild(), rltshp);
				}
				
				if ("MEMBER".equals(
						rltshp.getRltshpTypeCode())) {
					memberRltshpMap.put(rltshp.getIpChild(), rltshp);
				}
				
				if ("LDAPMEMBER".equals(
						rltshp.getRltshpTypeCode())) 
					ldapRltshpMap.put(rltshp.getInternalReferenceId(), rltshp);
			}
			
			// Load a map of the person relationships of the current 
			// organisation.  
			Map<Integer, ArrayList<IpRltshpBean>> memberMap = 
					ipRltshpMngr.selectChildPersonRltshpMapFull(action, orgId, null);
			
			// Keyed by person ID for persons, and by group name for LDAP groups.
			Map<Object, PersonSearchBean> personChangeMap = 
				new HashMap<Object, PersonSearchBean>();
			
			Map<Integer, PersonSearchBean> personMap = 
				new HashMap<Integer, PersonSearchBean>();
			Map<String, PersonSearchBean> ldapMap = 
				new HashMap<String, PersonSearchBean>();

			// users is the complete desired membership. Only subject types "PERSON" and "LDAP" are
			// recognised; any other type is ignored.
			for (PersonSearchBean user: users) {
				if ("PERSON".equals(
						user.getSubjectType())) {
					personMap.put(user.getIpPerson(), user);
					// If this is a new staff member
					// (i.e. can't find existing rltshp) , 
					// then add it to the creation map.
					if (!staffRltshpMap.containsKey(user.getIpPerson()))
						personChangeMap.put(user.getIpPerson(), user);
				}
				if ("LDAP".equals(
						user.getSubjectType())) {
					ldapMap.put(user.getUsername(), user);
					// If this is a new ldap group
					// (i.e. can't find existing group rltshp) , 
					// then add it to the creation map.
					if (!ldapRltshpMap.containsKey(user.getUsername()))
						personChangeMap.put(user.getUsername(), user);
				}
			}

			Map<Integer, IpRltshpBean> personRemovalMap = 
				new HashMap<Integer, IpRltshpBean>();
			Map<String, IpRltshpBean> ldapRemovalMap = 
				new HashMap<String, IpRltshpBean>();
						
			// Walk-thru the existing relationships, comparing them with the new
			// set.  If we find a relationship that doesn't exist in the new set
			// we'll need to delete it.
			
			for (IpRltshpBean rltshp: staffRltshpMap.values()) {
				// Existing staff or groups missing from the desired list are queued for removal.
				// Persons go through MIAdminProcess.deleteUserFromOrg, while LDAP relationships
				// are deleted directly.
				if (!personMap.containsKey(rltshp.getIpChild())) {
					personRemovalMap.put(rltshp.getIpChild(), rltshp);
				}
			}

			for (IpRltshpBean rltshp: ldapRltshpMap.values()) {
				if (!ldapMap.containsKey(rltshp.getInternalReferenceId())) {
					ldapRemovalMap.put(rltshp.getInternalReferenceId(), rltshp);
				}
			}

			// DELETE ANY "MEMBER" relationships for the users that are about to 
			// be added as "STAFFMEMBER's of the client". 
			
			for (IpRltshpBean rltshp: memberRltshpMap.values()) {
				// A person about to become a STAFFMEMBER of the client loses any MEMBER
				// relationship under the client, ended with reason "DELETED".
				if (personChangeMap.containsKey(rltshp.getIpChild())) {
					ipRltshpMngr.endDateRltshps(
							action, rltshp.getIpParent(), rltshp.getIpChild(), 
							"MEMBER", "DELETED");
				}
			}
			
			// Additions.
			Date ipStartDate = new Date(System.currentTimeMillis());
			// personChangeMap mixes two key types: Integer person IDs and String LDAP group names.
			// The two checks below use personMap and ldapMap to decide which kind each key is.
			for (Object key: personChangeMap.keySet()) {

				// A person key here was not among the current STAFFMEMBER relationships of the
				// client, so a new STAFFMEMBER relationship is inserted starting today.
				if (personMap.containsKey(key)) {
					Integer personId = (Integer)key;
					
					// Expire any LDAP registrations.
					IpRltshpBean ldapRltshp = ldapRltshpMap.get(personId);
					if (ldapRltshp != null) {
						ldapRltshp.setEndReasonCode("DELETED");
						ipRltshpMngr.endDateIpRltshpExt(action, ldapRltshp, null);
					}
					IpRltshpBean staffRltshp = new IpRltshpBean();
					staffRltshp.setIpParent(clientOrgId);
					staffRltshp.setIpChild(personId);
					staffRltshp.setRltshpTypeCode("STAFFMEMBER");
					staffRltshp.setStartDate(ipStartDate);
					staffRltshp.setEndDate(Const.HIGH_DATE);
					ipRltshpMngr.insertIpRltshp(action, staffRltshp);
					
					// Add a "member" relationship to the current organisation,
					// unless the client is the organisation itself or the person
					// already has a relationship to it.
					if (!orgId.equals(clientOrgId)  && (!memberMap.containsKey(personId))) {
						// The MEMBER link to the current org is only added for a real client. It
						// is skipped when the person already has any relationship in memberMap, so
						// it is not duplicated.
						IpRltshpBean memberRltshp = new IpRltshpBean();
						memberRltshp.setIpParent(orgId);
						memberRltshp.setIpChild(personId);
						memberRltshp.setRltshpTypeCode("MEMBER");
						memberRltshp.setStartDate(ipStartDate);
						memberRltshp.setEndDate(Const.HIGH_DATE);
						ipRltshpMngr.insertIpRltshp(action, memberRltshp);
					}
				}

				// For a new LDAP group, the relationship is a self-relationship on the client org
				// (parent and child are both clientOrgId). The group name is stored as the
				// internal reference ID, matching how loadUsersForClient and endLdapMemberRltshps
				// read it.
				if (ldapMap.containsKey(key)) {

					String ldapName = (String)key;
					
					// Expire any LDAP registrations.
					IpRltshpBean ldapRltshp = ldapRltshpMap.get(key);
					if (ldapRltshp != null) {
						ldapRltshp.setEndReasonCode("DELETED");
						ipRltshpMngr.endDateIpRltshpExt(action, ldapRltshp, null);
					}
					
					ldapRltshp = new IpRltshpBean();
					ldapRltshp.setIpParent(clientOrgId);
					ldapRltshp.setIpChild(clientOrgId);
					ldapRltshp.setRltshpTypeCode("LDAPMEMBER");
					ldapRltshp.setStartDate(ipStartDate);
					ldapRltshp.setEndDate(Const.HIGH_DATE);
					ldapRltshp.setInternalReferenceId(ldapName);
					ipRltshpMngr.insertIpRltshp(action, ldapRltshp);
				}
			} 

			MIAdminProcess adminProcess = new MIAdminProcess();
			adminProcess.loadOrgContent(action, clientOrgId);
			// Removals.
			for (IpRltshpBean rltshp: personRemovalMap.values()) {
				adminProcess.deleteUserFromOrg(
						action, orgId, clientOrgId, 
						rltshp.getIpChild(), session);
			}

			// Removals.
			for (IpRltshpBean rltshp: ldapRemovalMap.values())
				ipRltshpMngr.deleteIpRltshp(action, rltshp);
			if (!localAction)
				action.commit();

			// If we have any additions or deletions, then the report 
			// access control lists will need to be flattened.
			// Put all of the possibly affected group IDs into a map.
			Map<Integer, Integer> groupIdMap = 
				new HashMap<Integer, Integer>();
			// Groups with ROLE members of the client are re-flattened when anything was added
			// (person or LDAP group) or a person was removed. Removing only LDAP groups does not
			// trigger this step.
			if (personChangeMap.size() > 0 || 
					personRemovalMap.size() > 0) {
				
				// We'll be adding or removing people to/from any group that 
				// this organisation has.
				@SuppressWarnings("unchecked")
				ArrayList<AccessGroupMembersBean> groupMembers = 
					accessGroupMembersMngr.
					selectMembersBySubjectType(
							action, clientOrgId, null, 
							"ROLE", 
							null, true);
				for (AccessGroupMembersBean gBean: groupMembers)
					groupIdMap.put(gBean.getAccessGroupId(), 
							gBean.getAccessGroupId());
			}

			// Remove the removed persons from their access groups.
			SublistIterator<Integer> removalIter = 
				new SublistIterator(personRemovalMap.keySet(), 20);
			// Removed persons' access group rows are fetched in batches of 20 IDs. Each group they
			// left is also queued for flattening.
			for (List<Integer> personIds: removalIter) {
				@SuppressWarnings("unchecked")
				ArrayList<AccessGroupMembersBean> personMembers = 
					accessGroupMembersMngr.
					selectMembersBySubjectType(
							action, clientOrgId, null, 
							"PERSON", 
							personIds, true);
				for (AccessGroupMembersBean gBean: personMembers) {
					accessGroupMembersMngr.deleteAccessGroupMembers(action, gBean);
					groupIdMap.put(gBean.getAccessGroupId(), 
							gBean.getAccessGroupId());
				}
			}

			// FLATTEN THE REPORT ACCESS GROUPS
			// Flatten each of the affected access groups.  
			logger.debug("Flattening "+groupIdMap.size()+" groups");
			GroupFlatten groupFlatten = (GroupFlatten)BOFinder.getInstance().find(GroupFlatten.class);		
			for (Integer groupId: groupIdMap.keySet()) 
				groupFlatten.flatten(action, groupId, orgId, true);
			
			LicenceControl.getInstance().reloadLicenceDetails(action);
		}
		catch (Exception e) {
        	logger.error("Error: " + e, e);
            e.printStackTrace();
            ActionErrors errors = new ActionErrors();
            errors.add(
            		ActionErrors.GLOBAL_MESSAGE, 
            		new ActionError("error.process.save"));
            // Failures are returned as an ActionErrors list, not thrown. null means success.
            return errors;
		}
		finally {
			try {
				if ((!localAction) && (action != null)) {
				    action.disconnect();
				}
			}
			catch (Exception e) {
			    logger.error(e, e);
			}
		}
    	logger.debug("updateClientUserAccess() completed successfully");
		return null;
	}
	
	/**
	 * Load the list of client organisations for a given user.
	 * 
	 * @param action The database action.
	 * @param orgId The current organisation ID.
	 * @param userId The user ID.
	 * @return A list of client organisations.
	 * @throws ActionErrorsException 
	 */
	public static ArrayList<OrganisationDisplayBean> loadUserLoginClientOrgs(
			DBAction action, Integer orgId, Integer userId) 
	throws ActionErrorsException {
		
		boolean localAction = (action != null);
    	logger.debug("Entering loadUserLoginClientOrgs()");

		try {	
			if (!localAction)
				action = new DBAction();
			IpRltshpManager ipRltshpMngr = new IpRltshpManager();
			OrganisationManager organisationMngr  = 
				new OrganisationManager();
			
			// Find out which of the client organisations that the 
			// organisation has to which the user is a member.
			ArrayList<IpRltshpBean> clientRltshps = 
				ipRltshpMngr.selectCurrentOrgs(
						action, orgId, userId, "STAFFMEMBER");
			// includeSelf is true, so the org itself is returned when the user is its staff
			// member.
			ArrayList<OrganisationDisplayBean> clientOrgs = 
				loadClientOrgs(action, orgId, true); // NB includeSelf.

			// Put the client organisation beans into a map.
			Map<Integer, OrganisationDisplayBean> clientBeanMap =
				new HashMap<Integer, OrganisationDisplayBean>();
			for (OrganisationDisplayBean bean: clientOrgs)
				clientBeanMap.put(bean.getIpOrg(), bean);
			
			// Now select the client organisations from that list.
			ArrayList<OrganisationDisplayBean> clientsForUsers = 
				new ArrayList<OrganisationDisplayBean>();
			OrganisationDisplayBean bean = null;
			for (IpRltshpBean rltshp: clientRltshps) {
				// The parent of each STAFFMEMBER relationship is the client org. Orgs not among
				// the current clients are skipped, and the result keeps the order of the
				// relationships.
				bean = clientBeanMap.get(rltshp.getIpParent());
				if (bean == null)
					continue;
				clientsForUsers.add(bean);
			}

			return clientsForUsers;
		}
		catch (Exception e) {
        	logger.error("Error: " + e, e);
            e.printStackTrace();
            throw new ActionErrorsException(
            		ActionErrors.GLOBAL_MESSAGE, 
            		new ActionError("error.process.load"));
		}
		finally {
		    try {
		        if ((!localAction) && (action != null)) {
				    action.disconnect();
		        }
			}
			catch (Exception e3) {
				logger.error(e3, e3);
			}
		}
	}

	/**
	 * Add client access to a user.
	 * 
	 * @param action The database action.
	 * @param orgId The current organisation ID.
	 * @param personId The ID of the person to give access to.
	 * @param clientOrgId The client organisation ID to give access to.
	 * @param levelCode The level of access is NULL, or "LDAP". If "LDAP"
	 * then the relationship will be deleted if a manual client access change is
	 * performed by the user.
	 * @throws Exception 
	 */		
	public static void addUserClientAccess(
			DBAction action, 
			Integer orgId,
			Integer personId,
			Integer clientOrgId,
			String levelCode) throws Exception {
		
		boolean localAction = (action != null);
		try {	
			if (!localAction)
				action = new DBAction();
			IpRltshpManager ipRltshpMngr = new IpRltshpManager();
			
			IpRltshpBean ipRltshp = new IpRltshpBean();
			ipRltshp.setIpParent(clientOrgId);
			ipRltshp.setIpChild(personId);
			ipRltshp.setRltshpTypeCode("STAFFMEMBER");
			ArrayList<IpRltshpBean> staffRltshps = 
				ipRltshpMngr.selectCurrentIpRltshps(action, ipRltshp, true);

			// An existing STAFFMEMBER relationship of any level is left as it is, so its level
			// code is not replaced by levelCode.
			Date ipStartDate = new Date(System.currentTimeMillis());			
			// Now create a new relationship if none exist.
			if (staffRltshps.size() == 0) {
				ipRltshp = new IpRltshpBean();
				ipRltshp.setIpParent(clientOrgId);
				ipRltshp.setIpChild(personId);
				ipRltshp.setRltshpTypeCode("STAFFMEMBER");
				ipRltshp.setRltshpLevelCode(levelCode);
				ipRltshp.setStartDate(ipStartDate);
				ipRltshp.setEndDate(Const.HIGH_DATE);
				ipRltshpMngr.insertIpRltshp(action, ipRltshp);
			}
			
			// Update The MEMBER relationship, as well.
			// If the organisation is the same as the client, than remove the 
			// MEMBER relationship.  If not the same, then create a MEMBER 
			// relationship if none exist.
			
			ipRltshp = new IpRltshpBean();
			ipRltshp.setIpParent(orgId);
			ipRltshp.setIpChild(personId);
			// There is no type filter here: any current relationship from the org to the person
			// blocks the creation of a MEMBER row below.
			ArrayList<IpRltshpBean> memberRltshps = 
				ipRltshpMngr.selectCurrentIpRltshps(action, ipRltshp, true);

			// Access to the org itself replaces membership, so every current MEMBER row is ended
			// with reason "DELETED".
			if (orgId.equals(clientOrgId)) {
				
				// Expire any MEMBER relationships.
				for (int i = 0; i < memberRltshps.size(); i++) {
					ipRltshp = memberRltshps.get(i);
					if ("MEMBER".equals(
							ipRltshp.getRltshpTypeCode())) {
						ipRltshp.setEndDate(ipStartDate);
						ipRltshp.setEndReasonCode("DELETED");
						ipRltshpMngr.updateIpRltshp(action, ipRltshp);
					}
				}			
			}

			else {

				// Now create a new relationship if none exist.		
				if (memberRltshps.size() == 0) {
					// The MEMBER row takes the same level code as the staff row, so an "LDAP"
					// grant is marked on both.
					ipRltshp = new IpRltshpBean();
					ipRltshp.setIpParent(orgId);
					ipRltshp.setIpChild(personId);
					ipRltshp.setRltshpTypeCode("MEMBER");
					ipRltshp.setRltshpLevelCode(levelCode);
					ipRltshp.setStartDate(ipStartDate);
					ipRltshp.setEndDate(Const.HIGH_DATE);
					ipRltshpMngr.insertIpRltshp(action, ipRltshp);
				}
			}

			action.commit();
		}
		finally {
		    try {
		        if ((!localAction) && (action != null)) {
				    action.disconnect();
		        }
			}
			catch (Exception e3) {
				logger.error(e3, e3);
			}
		}
	}
	
	/**
	 * Remove client access to a user.
	 * 
	 * @param action The database action.
	 * @param orgId The current organisation ID.
	 * @param personId The ID of the person to remove access from.
	 * @param clientOrgId The client organisation ID to remove access to.
	 * @param levelCode The level of access is NULL, or "LDAP". If "LDAP"
	 * then only the relationships created for LDAP group membership 
	 * are ended.
	 * @throws Exception 
	 */		
	public static void removeUserClientAccess(
			DBAction action, 
			Integer orgId,
			Integer personId,
			Integer clientOrgId,
			String levelCode) throws Exception {
		
		boolean localAction = (action != null);
		try {	
			if (!localAction)
				action = new DBAction();
			IpRltshpManager ipRltshpMngr = new IpRltshpManager();
			
			IpRltshpBean ipRltshp = new IpRltshpBean();
			ipRltshp.setIpParent(clientOrgId);
			ipRltshp.setIpChild(personId);
			ipRltshp.setRltshpTypeCode("STAFFMEMBER");
			// With "LDAP", only LDAP-created STAFFMEMBER rows match.
			ipRltshp.setRltshpLevelCode(levelCode);
			ArrayList<IpRltshpBean> staffRltshps = 
				ipRltshpMngr.selectCurrentIpRltshps(action, ipRltshp, true);

			Date ipStartDate = new Date(System.currentTimeMillis());			

			// Expire any registrations.
			for (int i = 0; i < staffRltshps.size(); i++) {
				// Ended rows are kept, with today's date and reason "DELETED".
				ipRltshp = staffRltshps.get(i);
				ipRltshp.setEndDate(ipStartDate);
				ipRltshp.setEndReasonCode("DELETED");
				ipRltshpMngr.updateIpRltshp(action, ipRltshp);
			}

			// If the target org is the client org, then we'll need to make sure
			// that the member relationship still exists. 
			ipRltshp = new IpRltshpBean();
			ipRltshp.setIpParent(orgId);
			ipRltshp.setIpChild(personId);
			ipRltshp.setRltshpTypeCode("MEMBER");
			ArrayList<IpRltshpBean> memberRltshps = 
				ipRltshpMngr.selectCurrentIpRltshps(action, ipRltshp, true);

			// When access to the org itself is removed, the person is kept linked to it through a
			// MEMBER relationship, created only if none is current.
			if (orgId.equals(clientOrgId) && (memberRltshps.size() == 0)) {

				// Now create a new relationship if none exist.		
				ipRltshp = new IpRltshpBean();
				ipRltshp.setIpParent(orgId);
				ipRltshp.setIpChild(personId);
				ipRltshp.setRltshpTypeCode("MEMBER");
				ipRltshp.setStartDate(ipStartDate);
				ipRltshp.setEndDate(Const.HIGH_DATE);
				ipRltshpMngr.insertIpRltshp(action, ipRltshp);
			}
			if (!localAction)
				action.commit();
		}
		finally {
		    try {
		        if ((!localAction) && (action != null)) {
				    action.disconnect();
		        }
			}
			catch (Exception e3) {
				logger.error(e3, e3);
			}
		}
	}
	
	/**
	 * The client LDAP synchronisation process. Adds and removes individual
	 * LDAP users to and from client organisations as per their LDAP group 
	 * membership.
	 * 
	 * @param action The database action
	 * @param ldap LDAP connection, if configured
	 * @param orgId The current organisation ID.
	 * @param searchBase Service parameter LDAPSEARCHBASE, if configured
	 * @param userId Current person
	 * @param currentLogin is this the current user logging in now
	 * @param parentOrgs set of parent orgs if already calculated
	 * @return true if the user was given access to any client organisation.
	 * @throws Exception 
	 */
	public static boolean ClientOrgLDAPSynchronisation(
			DBAction action, 
			LDAPConnection ldap,
			Integer orgId,
			String searchBase,
			Integer userId,
			boolean currentLogin,
			Set<Integer> parentOrgs) 
	throws Exception {
		
		OrgCache orgCache = OrgCache.getInstance();
		// Returns false before any database work when client orgs are not enabled.
		if (!orgCache.isClientOrgsEnabled())
			return false;
		
		boolean localAction = (action != null);
		try {
			if (!localAction)
				action = new DBAction();
			
			IpRltshpManager ipRltshpMngr = 
				new IpRltshpManager();
			
			// Load a list of LDAP members rltshps, and calculate the org-ids
			// that they relate to.
			
			IpRltshpBean ldapRltshp = new IpRltshpBean();
			ldapRltshp.setRltshpTypeCode("LDAPMEMBER");
			@SuppressWarnings("unchecked")
			ArrayList<IpRltshpBean> ldapRltshps = 
				ipRltshpMngr.selectCurrentIpRltshps(
						action, ldapRltshp, true);
			
			// The caller's set is used as it is and is mutated. On return it holds only the orgs
			// newly granted in this call, plus whatever the caller put in.
			if (parentOrgs == null)
				parentOrgs = new HashSet<Integer>();
			
			if (ldapRltshps.size() > 0) {
				
				// Find the parent organisations whose LDAP groups contain 
				// the user.
				for (IpRltshpBean rltshp: ldapRltshps) {
					if (rltshp.getInternalReferenceId() == null)
						continue;
					// Each current LDAPMEMBER relationship names a group in its internal reference
					// ID, trimmed here. Its parent org becomes a candidate when that group
					// contains the user. Relationships with no group name are ignored.
					if (LDAPUtil.LDAPGroupContainsDN(
							ldap, orgId, 
							rltshp.getInternalReferenceId().trim(), 
							searchBase))
						parentOrgs.add(rltshp.getIpParent());
				}
				
				// Get a list of org-parents for all undeleted staff-member 
				// relationships.
				IpRltshpBean rltshp = new IpRltshpBean();
				rltshp.setIpParent(null);
				rltshp.setIpChild(userId);
				rltshp.setRltshpTypeCode("STAFFMEMBER");
				@SuppressWarnings("unchecked")
				ArrayList<IpRltshpBean> rltshps = 
					ipRltshpMngr.selectCurrentIpRltshps(action, rltshp, true);
				Integer parentId = null;
				for (IpRltshpBean orgRltshp: rltshps) {
					// When this is not the user's own login, a STAFFMEMBER relationship whose
					// level code is not "LDAP" counts as a manual grant. Its org is dropped from
					// parentOrgs, so LDAP membership neither removes nor re-adds it. A
					// relationship to an org still in parentOrgs is already in place and is
					// dropped from the set. Any other relationship is ended. After this loop,
					// parentOrgs holds only the orgs the user must be newly added to.
					parentId = orgRltshp.getIpParent();
					
					// If this is not a current-user login, and the rltshp 
					// has been manually created, then skip the org.
					if ((!currentLogin) && 
							(!"LDAP".equals(
									orgRltshp.getRltshpLevelCode()))) {
						logger.debug(
								"User has a manually created relationship to " +
								orgCache.getOrgName(parentId) + 
								", not processing LDAP group membership for this org");
						parentOrgs.remove(parentId);
						continue;
					}

					// Already a member
					if (parentOrgs.contains(parentId)) {
						logger.debug(
								"User is already a member of " + 
								orgCache.getOrgName(parentId));
						parentOrgs.remove(parentId);
					}
					
					// Not a member anymore
					else {
						logger.debug(
								"User is no longer a member of " + 
								orgCache.getOrgName(parentId));
						// On the user's own login to the current org, the access is removed with a
						// null level code rather than "LDAP", so the STAFFMEMBER lookup is not
						// limited to LDAP-created rows.
						if (currentLogin && parentId.equals(orgId))
							removeUserClientAccess(
									action, orgId, userId, 
									parentId, null);
						else
							removeUserClientAccess(
									action, orgId, userId, 
									parentId, 
									"LDAP");
						parentOrgs.remove(parentId);
					}
				}
				
				// New group 
				for (Integer parent: parentOrgs) {
					logger.debug(
							"User is now a member of " + 
							orgCache.getOrgName(parent));
					addUserClientAccess(
							action, orgId, userId, parent, 
							"LDAP");
				}
			}

			if (!localAction)
				action.commit();
			
			// True only when parentOrgs is non-empty, which means at least one org was granted.
			// With no LDAPMEMBER relationships at all, the result reflects only what the caller
			// passed in.
			if (!parentOrgs.isEmpty())			
				return true;
			else
				return false;
		}
		finally {
		    try {
		        if ((!localAction) && (action != null)) {
				    action.disconnect();
		        }
			}
			catch (Exception e3) {
				logger.error(e3, e3);
			}
		}
	}
}
