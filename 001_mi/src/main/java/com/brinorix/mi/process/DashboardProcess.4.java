package com.brinorix.mi.process;

import com.brinorix.content.data.ContentManagementBean;
import com.brinorix.content.manager.ContentTagManager;
import com.brinorix.data.AccessLevelBean;
import com.brinorix.data.SessionBean;
import com.brinorix.manager.AccessLevelManager;
import com.brinorix.manager.SeqManager;
import com.brinorix.mi.data.ReportAssociateBean;
import com.brinorix.mi.data.ReportDefinitionBean;
import com.brinorix.mi.data.ReportGroupBean;
import com.brinorix.mi.data.ReportGroupEntityBean;
import com.brinorix.mi.data.ReportGroupFormatBean;
import com.brinorix.mi.data.ReportHeaderBean;
import com.brinorix.mi.data.ReportInstanceBean;
import com.brinorix.mi.manager.ReportAssociateFieldManager;
import com.brinorix.mi.manager.ReportAssociateManager;
import com.brinorix.mi.manager.ReportGroupEntityManager;
import com.brinorix.mi.manager.ReportGroupFormatManager;
import com.brinorix.mi.manager.ReportGroupManager;
import com.brinorix.mi.manager.ReportHeaderManager;
import com.brinorix.mi.manager.ReportInstanceManager;
import com.brinorix.mi.util.ContentManagementCache;
import com.brinorix.mi.util.ReportDefinitionCache;
import com.brinorix.mi.web.form.DashboardTabForm;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.Const;
import com.brinorix.util.DBAction;
import com.brinorix.util.UtilString;
import com.brinorix.util.i4DateTime;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import org.apache.log4j.Category;
import org.apache.log4j.Logger;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;

/**
 * Process class for managing reporting groups (Report Dashboards).
 */
public class DashboardProcess {
	// Logger
	private static Category logger = Logger.getLogger( DashboardProcess.class.getName() );

	/**
	 * Checks the access of a MI object for security check.
	 *    
	 * @param action		database connection
	 * @param groupId		Objective id
	 * @param ipPerson		session person id
	 * @param ipOrg			session organisation id
	 * @param accessLevel	The required access level to access analysis object
	 * @param includeInactive	Include inactive records
	 * @return				TRUE if user has required level of access to analysis object
	 */
	private static boolean canAccessReportGroup(DBAction action, Integer groupId, Integer ipPerson, Integer ipOrg, String accessLevel, boolean includeInactive) {
		ReportGroupBean rgb = null;
		
		// Create connection to dB
		DBAction dbAction = null;
		// actionCreated is true when the caller passed a connection. Only a connection opened here
		// is disconnected in the finally block, so a caller's connection stays open.
		boolean actionCreated = (action != null);
		logger.debug("Entering checkCorpTabAccess()");
		try {
			if (!actionCreated) {
				dbAction = new DBAction(); 
			} else {
				dbAction = action;
			}
			// Select the corp tab
			ReportGroupManager rgm = new ReportGroupManager();
			rgb = rgm.selectReportGroup(dbAction, groupId);
			
			// An unknown group id denies access.
			if (rgb == null) return false;
			
			// For an organisation dashboard owned by another organisation, only READ can pass. Any
			// higher requested level is refused here, before the folder and access-code checks.
			if ("ORGANISATION".equals(rgb.getOwnerTypeCode())) {
				// For an organisation tab the organisation logged in to must be the same as the tab owner 
				if (!ipOrg.equals(rgb.getIpOwner())) {
					// Allow access to read this dashboard
					if (!"READ".equals(accessLevel)) return false;
				}

				// The content folder check applies only when both category and subcategory are
				// set. A dashboard with either one blank skips straight to its own access code.
				if (!UtilString.isNullOrEmpty(rgb.getCategoryCode()) && 
						!UtilString.isNullOrEmpty(rgb.getSubCategoryCode()) &&
						"ORGANISATION".equals(rgb.getOwnerTypeCode())) {
					// Any exception while resolving the folder denies access instead of
					// propagating. This includes a null bean from the cache.
					try {
						ContentManagementCache cmc = ContentManagementCache.getInstance();
						ContentManagementBean cmb = cmc.getContentManagement(dbAction, rgb.getIpOwner(), "REPORT", rgb.getCategoryCode(), rgb.getSubCategoryCode());
						
						ContentManagementCache.ContentManagementObject cmo = cmc.getContentManagementObject(dbAction, cmb.getContentManagementId());
						// Only folders whose login access code is ACCESSLEVEL need an explicit
						// grant. With any other folder code, the decision rests on the dashboard's
						// access code below.
						if ("ACCESSLEVEL".equals(cmb.getLoginAccessCode())) {
							// A folder restricted by access level but with no entries grants
							// nobody.
							if (cmo.getAccessLevelList()==null || cmo.getAccessLevelList().isEmpty()) {
								return false;
							}
							String cmoAccess = null;
							AccessLevelBean alb;
							// Levels from every matching entry are merged, so the highest wins.
							// For example, a PERSON entry with READ plus a GROUP entry with UPDATE
							// for a group the user belongs to gives UPDATE.
							for (Iterator<AccessLevelBean> iterALB = cmo.getAccessLevelList().iterator(); iterALB.hasNext();) {
								alb = iterALB.next();
								// Give access to user if reports assigned directly to them
								if ("PERSON".equals(alb.getAccessSubjectCode()) && ipPerson.equals(alb.getAccessGroupId())) {
									cmoAccess = mergeAccessLevel(cmoAccess, alb.getAccessLevelCode());										
								} if ("GROUP".equals(alb.getAccessSubjectCode())) {
									// With includeInactive set, a GROUP entry whose group id
									// equals the person id counts without a membership lookup.
									if (includeInactive && ipPerson.equals(alb.getAccessGroupId())) {
										cmoAccess = mergeAccessLevel(cmoAccess, alb.getAccessLevelCode());
									} else if (MIAdminProcess.isUserMemberOfGroup(dbAction, ipPerson, alb.getAccessGroupId())) {
										cmoAccess = mergeAccessLevel(cmoAccess, alb.getAccessLevelCode());										
									}
								}
							}			
							// Passing the folder check does not grant access by itself. The
							// dashboard's own access code is still checked below.
							if (!isAccessLevelSufficient(cmoAccess, accessLevel)) {
								return false;
							}
						}
					} catch(Exception e) {
						logger.error("Failed retrieving content folder for dashboard security access check. GroupId:"+groupId);
						return false;
					}
				}
				
				// A null or unrecognised access code denies. UNSECURE and LOGIN allow any
				// requested level once the organisation and folder checks have passed.
				if (rgb.getAccessCode()==null) return false;
				else if ("UNSECURE".equals(rgb.getAccessCode())) return true;
				else if ("LOGIN".equals(rgb.getAccessCode())) return true;
				else if ("ACCESSLEVEL".equals(rgb.getAccessCode())) {
					// The map is keyed by person id. A person with no entry yields null, which
					// isAccessLevelSufficient treats as no access.
					String accessCode = (String) rgm.selectAccessLevelPeople(dbAction, rgb.getGroupId(), includeInactive).get(ipPerson);
					return isAccessLevelSufficient(accessCode, accessLevel);
				} else return false;
							
			} else {
				// For a Person tab the person logged in to must be the same as the tab owner
				return ipPerson.equals(rgb.getIpOwner());
			}
		} catch(Exception e) {
			// Any other failure is logged and falls through to the final false, so errors never
			// grant access.
			logger.error("Error: " + e);
			e.printStackTrace();

		} finally {
			try {
				if ((!actionCreated) && (dbAction != null)) dbAction.disconnect();
			} catch(Exception e) {
				logger.error(e);
			}
		}
		return false;
	}

	/**
	 * Test if the provided access level is sufficient to access the requested access level
	 * @param setting	The access level held
	 * @param requested	The access level required
	 * @return			TRUE if the held level covers the required level
	 */
	private static boolean isAccessLevelSufficient(String setting, String requested) {
		// Levels rank DELETE above UPDATE above READ. A held UPDATE satisfies READ and UPDATE but
		// not DELETE. A null held level or an unrecognised requested level always denies.
		if (setting==null) return false;

		if ("DELETE".equals(requested)) {
			return "DELETE".equals(setting);
		} else if ("UPDATE".equals(requested)) {
			return "DELETE".equals(setting) ||
					"UPDATE".equals(setting);
		} else if ("READ".equals(requested)) {
			return "DELETE".equals(setting) ||
					"UPDATE".equals(setting) ||
					"READ".equals(setting);
		} else {
			return false;
		}
	}
	
	/**
	 * Merge an access level into an existing access level. 
	 * @param mapLevel	The current access level
	 * @param addLevel	The new level to add
	 * @return			The derived highest access level 
	 */
	private static String mergeAccessLevel(String mapLevel, String addLevel) {
		// Returns the higher of the two levels. The first level is returned unchanged even if
		// unrecognised. Examples: (READ, UPDATE) gives UPDATE; (UPDATE, X) gives UPDATE; (X, Y)
		// gives READ.
		if (mapLevel==null) return addLevel;
		if ("DELETE".equals(addLevel) ||
			"DELETE".equals(mapLevel)) {
			return "DELETE";
		} else if ("UPDATE".equals(addLevel) ||
				"UPDATE".equals(mapLevel)) {
			return "UPDATE";
		} else {
			return "READ";
		}
	}
	
	/**
	 * Checks the access of a MI object for tab.
	 *    
	 * @param rgb			The tab to check
	 * @param sessBean		session bean
	 * @param accessLevel	The required access level to access analysis object
	 * @return				TRUE if user has required level of access to analysis object
	 */
	public static boolean checkCorpTabAccess(DBAction action, ReportGroupBean rgb, SessionBean sessBean, String accessLevel) {
		if (rgb==null) return false;
		// The session's folder access is checked only when both codes are set. The full group
		// check then always runs with includeInactive false, and uses the person-search
		// organisation as the session organisation.
		if (UtilString.isNullOrEmpty(rgb.getCategoryCode()) || UtilString.isNullOrEmpty(rgb.getSubCategoryCode()) ||
				sessBean.hasKBAccess(rgb.getIpOwner(), "REPORT", rgb.getCategoryCode(), rgb.getSubCategoryCode(), accessLevel)) {
			return canAccessReportGroup(action, rgb.getGroupId(), sessBean.getPrsnBean().getIpPerson(), sessBean.getPersonSearchIpOrg(), accessLevel, false);
		} else {
			return false;
		}
	}
	
	/**
	 * Loads a list of corporate tabs for an organisation and for the login/person search organisation if different
	 * @param sessBean			The session bean for the user organisation
	 * @param searchOrg			The org to load dashboards for (if null, will default to person search org)
	 * @param checkSecurity		Check the security of the dashboards
	 * @return					A list of corporate tabs
	 * @throws ActionErrorsException 
	 */
	public static ArrayList<ReportGroupBean> loadCorpTabsAndCheckSecurity(DBAction action, SessionBean sessBean, Integer searchOrg, boolean checkSecurity) throws ActionErrorsException {
		Integer locSearchOrg = sessBean.getPersonSearchIpOrg();
		// An explicit searchOrg overrides the session's person-search organisation.
		if (searchOrg!=null) locSearchOrg = searchOrg;
		ArrayList<ReportGroupBean> tabs = DashboardProcess.loadCorpTabs(action, sessBean.getOrgBean().getIpOrg(), locSearchOrg) ;
		
		if (checkSecurity) {
			// Iterate through list to assess path security
			for (int pos = tabs.size()-1; pos >= 0; pos--) {
				// Passing a null action makes each check open and close its own connection.
				if (!checkCorpTabAccess(action, (ReportGroupBean) tabs.get(pos), sessBean, "READ")) {
					tabs.remove(pos);
				}
			}
		}

		return tabs;
	}
	
	/**
	 * Loads a list of corporate tabs for an organisation and for the person search organisation if different
	 * @param ipOrg		An integer identifying the org to load dashboards for
	 * @return			A list of corporate tabs
	 * @throws ActionErrorsException 
	 */
	public static ArrayList<ReportGroupBean> loadCorpTabs(DBAction action, Integer ipOrg, Integer ipSearchOrg) throws ActionErrorsException {
		// Create connection to dB
		DBAction dbAction = null;
		boolean actionCreated = (action != null);
		logger.debug("Entering loadCorpTabs()");

		try {
			if (!actionCreated) {
				dbAction = new DBAction(); 
			} else {
				dbAction = action;
			}
			// Select the corp tabs
			ReportGroupManager rgm = new ReportGroupManager();
			ArrayList<ReportGroupBean> tabs = rgm.selectReportGroups(dbAction, "ORGANISATION", ipOrg, "OPEN", true);
			// The user organisation's open tabs come first. The search organisation's tabs are
			// appended only when it differs, so one organisation is never loaded twice.
			if (!ipOrg.equals(ipSearchOrg)) {
				ArrayList<ReportGroupBean> tabs2 = rgm.selectReportGroups(dbAction, "ORGANISATION", ipSearchOrg, "OPEN", true);
				tabs.addAll(tabs2);				
			}
			
			return tabs;
		} catch (Exception e) {
			logger.error("Error: " + e, e);
			// The underlying cause is only logged. Callers see a generic load error.
			throw new ActionErrorsException("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.load"));
			
		} finally {
			try {
				if ((!actionCreated) && (dbAction != null)) dbAction.disconnect();
			} catch (Exception e) {
				logger.error(e, e);
			}
		}
	}
	
	/**
	 * Loads the access levels for a corp tab.
	 * 
	 * @param groupId			Tab ID
	 * @param accessLevels		The access levels of the current tab (updated on return)
	 * @return	ActionErrors	Any errors that occurred
	 */
	public static ActionErrors loadAssignedCorpTabs(Integer groupId, ArrayList<AccessLevelBean> accessLevels) {
		// A null list returns null, the same result as success, and nothing is loaded.
		if (accessLevels==null) return null;
		
		// Create connection to dB
		DBAction dbAction = null;
		
		logger.debug("Entering loadAssignedCorpTabs()");

		try {
			dbAction = new DBAction();
								
			// Get the default access levels of the tab
			AccessLevelManager alm = new AccessLevelManager();
			ArrayList<AccessLevelBean> alList = alm.selectAccessLevelsByGroups(dbAction, "REPORTGROUP", groupId);
			AccessLevelBean alb = null;
			// Only entries with level code DEFAULT are kept. The list is walked backwards so index
			// removal is stable.
			for (int pos = alList.size()-1; pos>=0; pos--) {
				alb = alList.get(pos);
				if (!"DEFAULT".equals(alb.getAccessLevelCode())) {
					alList.remove(pos);
				}
			}
			// The caller's list is replaced in place, and only after the query has succeeded.
			accessLevels.clear();
			accessLevels.addAll(alList);

			
		} catch (Exception e) {
			logger.error("Error: " + e);
			e.printStackTrace();
			ActionErrors errors = new ActionErrors();
			errors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.load"));
			return errors;
			
		} finally {
			try {
				if (dbAction != null) dbAction.disconnect();
			} catch (Exception e) {
				logger.error(e);
			}
		}

		logger.debug("loadAssignedCorpTabs() completed successfully");
		return null;
	}
	
	/**
	 * Loads the reports for a corp tab.
	 * 
	 * @param mif				MI form containing list and current unit details
	 * @param groupId			Tab ID
	 * @param sessBean			User session bean
	 * @return	ActionErrors	Any errors that occurred
	 */
	public static ActionErrors loadTabReports(MIForm mif, Integer groupId, SessionBean sessBean) {
		return loadTabReports(mif, groupId,sessBean,false);
	}

	/**
	 * Loads the reports for a corp tab.
	 * 
	 * @param mif				MI form containing list and current unit details
	 * @param groupId			Tab ID
	 * @param sessBean			User session bean
	 * @param checkAccess		Check the security of the dashboards
	 * @return	ActionErrors	Any errors that occurred
	 */
	public static ActionErrors loadTabReports(MIForm mif, Integer groupId, SessionBean sessBean, boolean checkAccess) {
		// Create connection to dB
		DBAction dbAction = null;
		
		logger.debug("Entering loadTabReports()");

		try {
			dbAction = new DBAction();
								
			// Get reports for tab
			ReportGroupManager rgm = new ReportGroupManager();
			ReportGroupEntityManager rgem = new ReportGroupEntityManager();
			ReportHeaderManager rhm = new ReportHeaderManager();
			ReportInstanceManager rim = new ReportInstanceManager();
			ReportGroupFormatManager rgfm = new ReportGroupFormatManager();
			// Get the reports associated with the corp tab
			ReportGroupBean rgb = rgm.selectReportGroup(dbAction, groupId);
			
			// Check if subtabs exist
			ReportGroupFormatBean rgfb = new ReportGroupFormatBean();
			rgfb.setGroupId(groupId);
			rgfb.setEntityTypeCode("REPORTGROUP");
			rgfb.setEntityId(groupId);
			rgfb.setFormatKey("SUBTABS");
			// The presence of a SUBTABS format row on the group itself decides which way reports
			// are gathered.
			boolean hasSubtabs = (rgfm.selectReportGroupFormat(dbAction, rgfb)!=null);

			ArrayList<ReportGroupEntityBean> rgeList = null;
			if (hasSubtabs) {
				// Load reports for any associated group (select all reports associated with any 'sub-group')
				ReportGroupEntityBean ssrgeb = null;
				rgeList = new ArrayList<ReportGroupEntityBean>();
				// In subtab mode, the reports come from each SUBTAB entity's group, in subtab
				// order.
				ArrayList<ReportGroupEntityBean> ssList = rgem.selectReportGroupEntitys(dbAction, rgb.getGroupId(), "SUBTAB");
				for (Iterator<ReportGroupEntityBean> iterGRB = ssList.iterator(); iterGRB.hasNext();) {
					ssrgeb = (ReportGroupEntityBean) iterGRB.next();
					rgeList.addAll(rgem.selectReportGroupEntitys(dbAction, ssrgeb.getEntityId()));
				}
			} else {
				rgeList = rgem.selectReportGroupEntitys(dbAction, groupId);
			}
			
			UserReportAccessCheckProcess urac = null;
			// Report ids are collected first so one access checker is built over the whole set.
			// Bookmarks resolve to their report, missing instances are skipped, and the set drops
			// duplicates.
			if (checkAccess) {
				Set<Integer> reportIdList = new HashSet<Integer>();
				ReportGroupEntityBean rgeb = null;
				Integer reportId = null;
				ReportInstanceBean rib = null;
				for (Iterator<ReportGroupEntityBean> iterRgeb = rgeList.iterator(); iterRgeb.hasNext(); ) {
					rgeb = iterRgeb.next();
					reportId = null;
					if ("REPORT".equals(rgeb.getEntityTypeCode())) {
						reportId = rgeb.getEntityId();
					} else if ("BOOKMARK".equals(rgeb.getEntityTypeCode())) {
						rib = rim.selectReportInstance(dbAction, rgeb.getEntityId());
						if (rib != null) reportId = rib.getReportId();
					}
					if (reportId==null) continue;
					reportIdList.add(reportId);
				}
				urac = new UserReportAccessCheckProcess(dbAction, reportIdList, null, sessBean);
			}
			
			// Add the reports
			ReportGroupEntityBean rgeb = null;
			Integer reportId = null;
			ReportInstanceBean rib = null;
			ReportHeaderBean rhb = null;
			String subcat;
			ArrayList<ReportHeaderBean> rlbList = new ArrayList<ReportHeaderBean>();
			// Get report definition caches
			ReportDefinitionBean rdb = null;
			ReportDefinitionCache rdc = ReportDefinitionCache.getInstance();		
			for (int pos = 0; pos<rgeList.size(); pos++) {
				rgeb = (ReportGroupEntityBean) rgeList.get(pos);
				reportId = null;
				if ("REPORT".equals(rgeb.getEntityTypeCode())) {
					reportId = rgeb.getEntityId();
				} else if ("BOOKMARK".equals(rgeb.getEntityTypeCode())) {
					rib = rim.selectReportInstance(dbAction, rgeb.getEntityId());
					if (rib != null) reportId = rib.getReportId();
				}
				if (reportId==null) continue;
				// A cached definition is used in preference to a database read.
				if (rdc.reportIsCached(reportId)) {
					rdb = rdc.getReportDefinition(reportId);
					if (rdb!=null) rhb = rdb.getReportHeader();
				} else {
					rhb = rhm.selectReportHeader(dbAction, reportId);
				}
				// A report is listed if it is OPEN. On a person-owned dashboard, a DRAFT last
				// modified by the current user is also listed.
				if (rhb != null && 
					("OPEN".equals(rhb.getReportStatusCode()) || 
					("PERSON".equals(rgb.getOwnerTypeCode()) && 
						"DRAFT".equals(rhb.getReportStatusCode()) &&
						rhb.getIpLastModifier().equals(sessBean.getPrsnBean().getIpPerson())))) {
					// Reports with a null or zero source are left out and logged.
					if (rhb.getSourceId()==null || Const.ZERO.equals(rhb.getSourceId())) {
						logger.warn("SourceId not set for report "+rhb.getReportId());
						continue;
					}
					subcat = rhb.getSubCategoryCode();
					// A blank subcategory is checked as INDEX. Folder access is checked against
					// the form's organisation.
					if (subcat == null || subcat.trim().length() == 0) subcat = "INDEX";
					if (sessBean.hasKBAccess(mif.getIpOrg(), "REPORT", rhb.getCategoryCode(), subcat, "READ") &&
						(!checkAccess || urac.checkReportAccess(dbAction, reportId))) {
						rlbList.add(rhb);
					}
				}
			}			
			mif.setDashReportList(rlbList);
			
		} catch (Exception e) {
			logger.error("Error: " + e);
			e.printStackTrace();
			ActionErrors errors = new ActionErrors();
			errors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.load"));
			return errors;
			
		} finally {
			try {
				if (dbAction != null) dbAction.disconnect();
			} catch (Exception e) {
				logger.error(e);
			}
		}

		logger.debug("loadTabReports() completed successfully");
		return null;
	}
	
	/**
	 * Loads the child tabs for a parent tab.
	 * 
	 * @param groupId				Tab ID
	 * @return	ArrayList<ReportGroupBean>	List of child tabs
	 */
	public static ArrayList<ReportGroupBean> loadChildTabs(Integer groupId) {
		// Create connection to dB
		DBAction dbAction = null;
		
		logger.debug("Entering loadChildTabs()");

		try {
			dbAction = new DBAction();
								
			// Load child tabs
			ReportGroupManager rgm = new ReportGroupManager();
			return rgm.selectChildReportGroups(dbAction, groupId, true);
			
		} catch (Exception e) {
			logger.error("Error: " + e);
			e.printStackTrace();
			// A failure returns null rather than an empty list.
			return null;
			
		} finally {
			try {
				if (dbAction != null) dbAction.disconnect();
			} catch (Exception e) {
				logger.error(e);
			}
		}
	}

	/**
	 * Clones a dashboard, including its access levels, associates, content tags, subtabs and formats.
	 * 
	 * @param mif				MI form instance
	 * @param dtf				Form containing cloned dashboard details 
	 * @param copy				Perform a copy (rename cloned dashboard). A copy will have a unique UUID created.
	 *  						For republish, the copy should have the same UUID (used to identify different instances 
	 *  						of the same dashboard under the same group.
	 * @param sessBean			User session bean
	 * @return					Errors
	 */
	public static ActionErrors cloneReportGroup(MIForm mif, DashboardTabForm dtf, boolean copy, SessionBean sessBean) {
		// Create connection to dB
		DBAction dbAction = null;
		
		logger.debug("Entering cloneReportGroup()");

		try {
			dbAction = new DBAction();
			
			// If tab setup not loaded, then load
			if (!dtf.isEntitiesLoaded()) {
				// Entities are loaded through the same connection. If that load returns errors,
				// the clone stops before anything is inserted.
				ActionErrors errors = DashboardProcess.loadDashboardTab(dbAction, dtf, sessBean);
				if (errors != null) return errors;
			}
			
			ReportGroupManager rgm = new ReportGroupManager();
			ReportGroupEntityManager rgem = new ReportGroupEntityManager();
			ReportGroupFormatManager rgfm = new ReportGroupFormatManager();
			ReportAssociateManager ram = new ReportAssociateManager();
			ReportAssociateFieldManager raf = new ReportAssociateFieldManager();
			AccessLevelManager accessLevelManager = new AccessLevelManager();
			
		    // Duplicate the tab
			ReportGroupBean rgb = dtf.getRgb().duplicate();
			GregorianCalendar now = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
			// Get parent for publish flow
			Integer parentGroupId = rgb.getGroupId();
			rgb.setGroupId(SeqManager.getNextObjectiveId(dbAction));
			if (copy) rgb.setIpCreator(sessBean.getPrsnBean().getIpPerson());
			rgb.setStartDate(i4DateTime.getAsSQLDate(now));
			rgb.setEndDate(Const.HIGH_DATE);
			rgb.setStatusCode("DRAFT");
			rgb.setLastModifiedGMTDateTime(i4DateTime.getAsYYMMDDhhmmss(now));
			rgb.setIpLastModifier(mif.getIpPerson());
			// An organisation-owned clone moves to the form's organisation.
			if ("ORGANISATION".equals(rgb.getOwnerTypeCode()))
				rgb.setIpOwner(mif.getIpOrg());
			// Set the tab OWNER and access code depending on CRUD for creator
			if (!sessBean.getCurrRole().isCRUD("DASHPUBLIC", null, "C")) {
				rgb.setOwnerTypeCode("ORGANISATION");
				rgb.setAccessCode("ACCESSLEVEL");
			} else if (!"ACCESSLEVEL".equals(rgb.getAccessCode())) {
				rgb.setOwnerTypeCode("ORGANISATION");
				rgb.setAccessCode("UNSECURE");
			}
			// A copy is renamed, detached from any parent and given a new UUID. A republish keeps
			// the UUID and links to the original.
			if (copy) {
				rgb.setShortDescription(rgb.getShortDescription() + " " + UtilString.getResourceString("mi.text.copy"));
				rgb.setParentGroupId(null);
				// Set a unique UUID for a copied dashboard
				rgb.setPublishUUID(UUID.randomUUID().toString());
			} else {
				rgb.setParentGroupId(parentGroupId);
			}
			rgm.insertReportGroup(dbAction, rgb);
			rgb.resetEBChangeStat();
			mif.setRgb(rgb);
			
			// Copy the access levels of the original tab
			if ("ACCESSLEVEL".equals(rgb.getAccessCode())) {
				accessLevelManager.cloneAccessLevels(dbAction, 
					"REPORTGROUP", parentGroupId, 
					"REPORTGROUP", rgb.getGroupId());
				
				// Check access level so that the creator gets DELETE (if not set higher)
				boolean addCreator = !dtf.getAccessMap().containsKey(sessBean.getPrsnBean().getIpPerson());
				String currAccessRole = (String) rgm.selectAccessLevelPeople(
						dbAction, rgb.getGroupId()).get(sessBean.getPrsnBean().getIpPerson());
				if ("DELETE".equals(currAccessRole)) {
					addCreator = false;
				}
				if ("UPDATE".equals(currAccessRole)) {
					addCreator = false;
				}
				if (addCreator) {
					AccessLevelBean alb = new AccessLevelBean();
					alb.setAccessGroupId(sessBean.getPrsnBean().getIpPerson());
					alb.setAccessSubjectCode("PERSON");
					alb.setAccessLevelCode("DELETE");
					alb.setEntityTypeCode("REPORTGROUP");
					alb.setEntityId(rgb.getGroupId());
					accessLevelManager.insertAccessLevel(dbAction, alb);
				}
			}

			// Copy the report associates for the whole tab (including ss)
			ReportAssociateBean rab = null;
			Integer fileId = null;
			for (Iterator<ReportAssociateBean> iterAssoc = dtf.getAssociateList().iterator(); iterAssoc.hasNext(); ) {
				// The form's bean is duplicated before its ids change. The old association id is
				// kept so its fields can be cloned.
				rab = iterAssoc.next().duplicate();
				fileId = rab.getAssociationId();
				rab.setAssociationId(SeqManager.getNextObjectiveId(dbAction));
				rab.setReportGroupId(rgb.getGroupId()); // Use new group id
				ram.insertReportAssociate(dbAction, rab);
				// Clone the associate fields
				raf.cloneAssociateFields(dbAction, fileId, rab.getAssociationId());
			}
			// Do the same for any subtabs
			for (Iterator<ReportAssociateBean> iterAssoc = dtf.getSsAssocList().iterator(); iterAssoc.hasNext(); ) {
				rab = iterAssoc.next();
				fileId = rab.getAssociationId();
				rab.setAssociationId(SeqManager.getNextObjectiveId(dbAction));
				rab.setReportGroupId(rgb.getGroupId()); // Use new group id
				ram.insertReportAssociate(dbAction, rab);
				// Clone the associate fields
				raf.cloneAssociateFields(dbAction, fileId, rab.getAssociationId());
			}
			
			// Clone the content tags of the dashboard
			if ("ORGANISATION".equals(rgb.getOwnerTypeCode())) {
				// fileId is reused here to hold the organisation the content tags belong to.
				fileId = rgb.getIpOwner();
			} else { // Use search organisation for other scopes
				fileId = sessBean.getPersonSearchIpOrg();
			}			
			ContentTagManager.cloneContentTags(dbAction, fileId, "DASHBOARD", parentGroupId, rgb.getGroupId());
			
			// Make a copy of each sub tab
			List<ReportGroupBean> tabList = (List<ReportGroupBean>) dtf.getSubtabMapAsList();
			// Look up to re-map clone group ids to original id
			HashMap<Integer, Integer> tabIdMap = new HashMap<Integer, Integer>();
			ReportGroupEntityBean rgeb;
			ReportGroupBean subtab;
			Integer subtabId;
			for (Iterator<ReportGroupBean> iterSubtab = tabList.iterator(); iterSubtab.hasNext(); ) {
				subtab = iterSubtab.next();
				// Duplicate the subtab
				subtab = subtab.duplicate();
				// The old subtab id is the source for the entity copy, the parent link when
				// republishing, and the key for remapping formats.
				subtabId = subtab.getGroupId();
				subtab.setGroupId(SeqManager.getNextObjectiveId(dbAction));
				if (copy) subtab.setIpCreator(sessBean.getPrsnBean().getIpPerson());
				subtab.setStartDate(i4DateTime.getAsSQLDate(now));
				subtab.setEndDate(Const.HIGH_DATE);
				subtab.setStatusCode("DRAFT");
				subtab.setLastModifiedGMTDateTime(i4DateTime.getAsYYMMDDhhmmss(now));
				subtab.setIpLastModifier(mif.getIpPerson());
				if (!copy) subtab.setParentGroupId(subtabId);
				rgm.insertReportGroup(dbAction, subtab);
				subtab.resetEBChangeStat();
				// Create a new tab record for the subtab
				rgeb = ((ReportGroupEntityBean) dtf.getSubtabEntityMap().get(subtabId)).duplicate();
				rgeb.setGroupId(rgb.getGroupId()); // Use new group id
				rgeb.setEntityId(subtab.getGroupId()); // Use new subtab id
				rgem.insertReportGroupEntity(dbAction, rgeb);
				rgeb.resetEBChangeStat();
				// Copy the reports under the subtab
				rgem.cloneReportGroupEntities(dbAction, subtabId, subtab.getGroupId());				
				// Add re-mapping entry
				tabIdMap.put(subtabId, subtab.getGroupId());
			}
			
			// copyTab runs only when the original has no subtabs. Otherwise the entities were
			// cloned per subtab above.
			if (dtf.getSubtabMap().isEmpty()) {
				// No subtabs on the original tab
				copyTab(dbAction, rgb, sessBean, parentGroupId);
			}
			
			// Copy formats - clone top level and remap any cloned entities
			ReportGroupFormatBean rgfb = null;
			ArrayList<ReportGroupFormatBean> rgfList = rgfm.selectReportGroupFormats(dbAction, parentGroupId);
			for (Iterator<ReportGroupFormatBean> iterRGFB = rgfList.iterator(); iterRGFB.hasNext();) {
				rgfb = (ReportGroupFormatBean) iterRGFB.next();
				rgfb.setGroupId(rgb.getGroupId()); // Use new group id
				if ("REPORTGROUP".equals(rgfb.getEntityTypeCode())) {
					// Formats on the original tab move to the clone's id, and formats on subtabs
					// follow tabIdMap. Any other entity id is kept as it is.
					if (parentGroupId.equals(rgfb.getEntityId())) {
						// If original tab entity format, then remap to cloned tab entity
						rgfb.setEntityId(rgb.getGroupId());
					} else if (tabIdMap.containsKey(rgfb.getEntityId())) {
						// Remap any subtab entity format to cloned entities
						rgfb.setEntityId(tabIdMap.get(rgfb.getEntityId()));
					}
				}
				rgfm.insertReportGroupFormat(dbAction, rgfb);
			}

			// Finally commit the changes
			dbAction.commit();
			
		} catch (Exception e) {
			logger.error("Error: " + e);
			e.printStackTrace();
			ActionErrors errors = new ActionErrors();
			errors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.save"));
			return errors;
			
		} finally {
			try {
				if (dbAction != null) dbAction.disconnect();
			} catch (Exception e) {
				logger.error(e);
			}
		}

		logger.debug("cloneReportGroup() completed successfully");
		return null;
	}

}
