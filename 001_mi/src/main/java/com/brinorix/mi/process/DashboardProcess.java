package com.brinorix.mi.process;
import com.brinorix.content.data.ContentTagBean;
import com.brinorix.content.process.ContentTagProcess;
import com.brinorix.data.RefCodeUtilBean;
import com.brinorix.data.SessionBean;
import com.brinorix.ip.data.PersonFavouriteBean;
import com.brinorix.ip.manager.PersonFavouriteManager;
import com.brinorix.mi.data.DashboardDefinitionBean;
import com.brinorix.mi.data.DashboardTabCollection;
import com.brinorix.mi.data.ReportGroupBean;
import com.brinorix.mi.data.ReportGroupEntityBean;
import com.brinorix.mi.data.ReportGroupFormatBean;
import com.brinorix.mi.data.ReportInstanceBean;
import com.brinorix.mi.manager.ReportGroupEntityManager;
import com.brinorix.mi.manager.ReportGroupFormatManager;
import com.brinorix.mi.manager.ReportGroupManager;
import com.brinorix.mi.util.DashboardDefinitionCache;
import com.brinorix.mi.web.form.DashboardTabForm;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.Const;
import com.brinorix.util.DBAction;
import com.brinorix.util.OrgCache;
import com.brinorix.util.SublistIterator;
import com.brinorix.util.UtilString;
import com.brinorix.util.i4DateTime;

import java.math.BigDecimal;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.apache.log4j.Category;
import org.apache.log4j.Logger;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;

/**
 * The methods in this class handle tab related actions
 * for the user.
 */
public class DashboardProcess  {

	private static Category logger = Logger.getLogger(DashboardProcess.class.getName());

	/**
	 * The static method loadDashboard creates a tab array list of tab forms for the
	 * specified personal dashboard
	 *
	 * @param dba         dbaction object passed to the method, may be null
	 * @param f           mi form object
	 * @param sBean       session bean
	 * @return    action errors
	 */
	public static ActionErrors loadDashboard(DBAction dba, MIForm f, SessionBean sBean) {
		ActionErrors errors = null;
		// A non-null dba belongs to the caller and is left open. When none is passed, this method
		// opens its own connection and disconnects it in the finally block. Every method in this
		// class follows the same pattern.
		int clean = (dba != null) ? 1 : 0;

		logger.debug("Entering loadDashboard()");

		try {
			if (clean == 0) {
				dba = new DBAction();
			}

			f.setTabList(loadUserTabDefinitions(dba,f.getIpPrimaryOrg(),f.getIpOrg(),f.getIpPerson(),sBean));

		} catch (ActionErrorsException e) {
			errors = e.getErrors();
			return errors;
		} catch (Exception e) {
			logger.error("Error: " + e, e);
			errors = new ActionErrors();
			errors.add( ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.load") );
			return errors;
		} finally {
			try {
				if (clean == 0 && dba != null) {
					dba.disconnect();
				}
			} catch (Exception e) {
				logger.error(e);
			}
		}

		logger.debug("loadDashboard() completed successfully");

		return null;
	}

	/**
	 * The method loadUserTabDefinitions loads a collection of DashboardTabForm objects based on the specified
	 * person or organisation.
	 *
	 * @param dba           dbaction
	 * @param prPrimaryOrg  primary organisation for current user
	 * @param pOrg          org search org
	 * @param pPerson       person search person
	 * @param sBean         session bean for current session
	 * @return DashboardTabCollection collection of dashboard tab definitions
	 * @throws ActionErrorsException if errors encountered
	 */
	public static DashboardTabCollection loadUserTabDefinitions(DBAction dba, Integer prPrimaryOrg,
		Integer pOrg, Integer pPerson, SessionBean sBean) throws ActionErrorsException {

		int clean = (dba != null) ? 1 : 0;

		logger.debug("Entering loadUserTabDefinitions()");

		try {
			if (clean == 0) {
				dba = new DBAction();
			}

			OrgCache oCache = OrgCache.getInstance();
			ReportGroupManager rgMgr = new ReportGroupManager();
			ReportGroupEntityManager rgeMgr = new ReportGroupEntityManager();
			PersonFavouriteManager pfManager = new PersonFavouriteManager();
			ReportGroupFormatManager rgFm = new ReportGroupFormatManager();

			PersonFavouriteBean pfFilter = new PersonFavouriteBean();
			pfFilter.setIpPerson(pPerson);
			pfFilter.setContentTypeCode("REPORTGROUP");
			pfFilter.setFavouriteTypeCode("REPORTDASHBOARD");
			ArrayList<PersonFavouriteBean> pfList = pfManager.selectPersonFavourites(dba, pfFilter);

			DashboardTabCollection tabList = new DashboardTabCollection();
			ReportGroupBean rgb = null;
			DashboardTabForm form = null;
			// Today's date is taken in GMT, and the expiry test below compares end dates against
			// it.
			Date prCurrentDate = i4DateTime.getCurrentDate("GMT");
			Set<Integer> publicIds = new HashSet<Integer>();
			ReportGroupEntityBean rge = null;

			// This set starts with the ids of the favourite top-level tabs. Their subtab ids are
			// added below, so a single batched lookup fetches the group beans and tags for both
			// levels.
			Set<Integer> IDs = new HashSet<Integer>();
			Map<Integer, ReportGroupBean> rgMap = new HashMap<Integer, ReportGroupBean>();
			Map<Integer, List<ReportGroupEntityBean>> rgEntityMap = new HashMap<Integer, List<ReportGroupEntityBean>>();
			Map<Integer, List<ContentTagBean>> tagMap = new HashMap<Integer, List<ContentTagBean>>();
			List<ContentTagBean> tags = null;

			// select all sub tabs
			for (PersonFavouriteBean pf : pfList) {
				IDs.add(pf.getContentId());
			}

			// The ids are passed to the manager in slices. The size argument here is 100.
			SublistIterator sListiter = new SublistIterator(IDs,100);
			while (sListiter.hasNext()) {
				rgEntityMap.putAll(rgeMgr.selectReportGroupEntitys(dba,sListiter.next(),"SUBTAB"));
			}

			// extract all entries
			for (Iterator<List<ReportGroupEntityBean>> iter = rgEntityMap.values().iterator();iter.hasNext();) {
				List<ReportGroupEntityBean> rgeList = (List<ReportGroupEntityBean>)iter.next();
				for (Iterator<ReportGroupEntityBean> jter = rgeList.iterator();jter.hasNext();) {
					rge = (ReportGroupEntityBean)jter.next();
					// Adding to IDs is only done after the first iterator is used up. The second
					// SublistIterator must be created after this loop, or the subtab groups would
					// not be loaded.
					IDs.add(rge.getEntityId());
				}
			}

			// now select report group beans
			sListiter = new SublistIterator(IDs,100);
			while (sListiter.hasNext()) {
				List<Integer> ids = sListiter.next();
				rgMap.putAll(rgMgr.selectReportGroups(dba,ids));
				// Tags are fetched for every organisation at once. Tags belonging to other
				// organisations are filtered out per tab further down.
				tagMap.putAll(ContentTagProcess.selectTags(dba, null, "DASHBOARD", ids));
			}

			// default tab selection process
			// - always use a tab if it has not yet been used

			Set<Integer> allocatedIds = new HashSet<Integer>();

			for(PersonFavouriteBean favBean : pfList) {
				// A repeated favourite uses its first occurrence only. The id is recorded before
				// the checks below, so a tab rejected once is not tried again from a later
				// duplicate.
				if (allocatedIds.contains(favBean.getContentId())) {
					continue;
				}
				allocatedIds.add(favBean.getContentId());
				// skip tabs that no longer exist
				rgb = (ReportGroupBean)rgMap.get(favBean.getContentId());
				// skip expired tabs
				if (rgb == null || (rgb.getEndDate() != null && rgb.getEndDate().after(prCurrentDate) == false)) {
					continue;
				}

				// disallow deleted reports
				if ("DELETED".equals(rgb.getStatusCode())) {
					continue;
				}
					
				if ("ORGANISATION".equals(rgb.getOwnerTypeCode())) {
					// When prPrimaryOrg is null, the ownership test is skipped. Otherwise an
					// organisation-owned tab is kept only if its owner is the primary org or pOrg,
					// and pOrg must then be non-null.
					if (null != prPrimaryOrg && !prPrimaryOrg.equals(rgb.getIpOwner()) && !pOrg.equals(rgb.getIpOwner())) { 
						continue;
					}
				} 
				
				// security test - if corporate tab
				if (checkCorpTabAccess(dba, rgb.getGroupId(), pPerson, pOrg, "READ") == false) {
					continue;
				}

				// disallow tabs based on catcodes
				if ("ORGANISATION".equals(rgb.getOwnerTypeCode()) && !UtilString.isNullOrEmpty(rgb.getCategoryCode()) && !UtilString.isNullOrEmpty(rgb.getSubCategoryCode())) {
				    if (!sBean.hasKBAccess(rgb.getIpOwner(),"REPORT",rgb.getCategoryCode(),rgb.getSubCategoryCode(),"READ")) {
				        continue;
				    }
				}

				// add to collection
				form = new DashboardTabForm();
				form.setRgb(rgb);
				form.setPfb(favBean);

				// add subtabs
				List<ReportGroupEntityBean> rgeList = (List<ReportGroupEntityBean>)rgEntityMap.get(rgb.getGroupId());
				if (rgeList != null) {
					for (Iterator<ReportGroupEntityBean> iter = rgeList.iterator();iter.hasNext(); ) {
						rge = (ReportGroupEntityBean)iter.next();
						// Every subtab entity is recorded. A subtab group enters the subtab map
						// only if its bean was found by the batched lookup.
						form.getSubtabEntityMap().put(rge.getEntityId(),rge);
						ReportGroupBean sRgb = (ReportGroupBean)rgMap.get(rge.getEntityId());
						if (sRgb != null) {
							form.getSubtabMap().put(sRgb.getGroupId(),sRgb);
						}
					}
				}
				// The current subtab is set only when at least one subtab group was found, because
				// getSubtab(1) is called on the map.
				if (!form.getSubtabMap().isEmpty()) {
					form.setCurrentSubtabId(form.getSubtab(1).getGroupId());
				}

				// check to subtab display status
				ReportGroupFormatBean subtabs = new ReportGroupFormatBean();
				subtabs.setGroupId(rgb.getGroupId());
				subtabs.setEntityTypeCode("REPORTGROUP");
				subtabs.setEntityId(rgb.getGroupId());
				subtabs.setFormatKey("SUBTABS");
				// saveSubtabOption treats a null result as "no SUBTABS row yet", so the form may
				// be given a null here.
				subtabs = (ReportGroupFormatBean)rgFm.selectReportGroupFormat(dba, subtabs);
				form.setSubtabs(subtabs);

				// tag lookup
				Integer ipOrg = null;
				if ("ORGANISATION".equals(rgb.getOwnerTypeCode())) 
					ipOrg = rgb.getIpOwner();
				else ipOrg = pOrg;

				tags = (List<ContentTagBean>)tagMap.get(rgb.getGroupId());

				Map<String,RefCodeUtilBean> tList = new HashMap<String,RefCodeUtilBean>();
				RefCodeUtilBean tempRef = null;
				if (tags != null) {
					for (Iterator<ContentTagBean> jter = tags.iterator();jter.hasNext();) {
						ContentTagBean tag  = (ContentTagBean)jter.next();
						// Tags are kept only for the owning organisation of an organisation-owned
						// tab, and otherwise only for pOrg.
						if (!ipOrg.equals(tag.getIpOrg()))// filter out tags of other organisations
							continue;
						tempRef = oCache.getOrgRefCode(tag.getIpOrg(), "TAG", tag.getTagCode());
						if (tempRef != null) {
							// Two tags with the same description collapse to one entry. The later
							// one wins.
							tList.put(tempRef.getValue2(), tempRef); // key is the description
						}
					}
				}
				form.setTags(tList); // add tag beans to dashboard tabs

				tabList.add(form);

				// remember the parent tab, only if parent is not null or zero
				if (rgb.getParentGroupId()!= null && !Const.ZERO.equals(rgb.getParentGroupId())) {
					publicIds.add(rgb.getParentGroupId());
				}

			}

			// hide tabs that are parents of other loaded tabs
			for (DashboardTabForm frm : tabList) {
				if (publicIds.contains(frm.getRgb().getGroupId())) {
					frm.setHidden(true);
				}
			}

			// Tabs are ordered by the favourite's sequence number. A null sequence number throws
			// and ends as the generic load error. Equal numbers keep the favourite order, since
			// Collections.sort is stable.
			Collections.sort(tabList,new Comparator<DashboardTabForm>() {
				public int compare(DashboardTabForm arg0,
						DashboardTabForm arg1) {
					return ((DashboardTabForm)arg0).getPfb().getSequenceNumber().compareTo(
							((DashboardTabForm)arg1).getPfb().getSequenceNumber());
				}
			});

			return tabList;
		} catch (Exception e) {
			logger.error("Error: " + e, e);
			// Every failure, whatever its cause, is reported to the caller as the same generic
			// load error.
			throw new ActionErrorsException( ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.load") );
		} finally {
			try {
				if (clean == 0 && dba != null) {
					dba.disconnect();
				}
			} catch (Exception e) {
				logger.error(e);
			}
		}
	}

	/**
	 * The static method loadTabFilterDefinitions loads the filter definition
	 *
	 * @param dba         dbaction object passed to the method, may be null
	 * @param ipGroup     group id
	 * @param fList       list to be filled with the ReportGroupFormatBeans of the group
	 * @return            action errors, or null on success
	 */
	@SuppressWarnings("unchecked") public static ActionErrors loadTabFilterDefinitions(DBAction dba, Integer ipGroup,
			ArrayList<ReportGroupFormatBean> fList) {
		// A null list returns null, the same value as success, and nothing is loaded.
		if (fList == null)
			return null;

		ActionErrors errors = null;
		int clean = (dba != null) ? 1 : 0;

		logger.debug("Entering loadTabFilterDefinitions()");
		
		try {
			if (clean == 0) {
				dba = new DBAction();
			}

			//build array list
			fList.clear();
			fList.addAll((new ReportGroupFormatManager()).selectReportGroupFormats(dba,ipGroup));
		} catch (Exception e) {
			logger.error("Error: " + e);
			e.printStackTrace();
			errors = new ActionErrors();
			errors.add( ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.load") );
			return errors;
		} finally {
			try {
				if (clean == 0 && dba != null) {
					dba.disconnect();
				}
			} catch (Exception e) {
				logger.error(e);
			}
		}

		logger.debug("loadTabFilterDefinitions() completed successfully");

		return null;
	}

	/**
	 * The static method saveSubtabOption updates the Subtab display option
	 *
	 * @param form        dashboard tab form object passed to the method
	 * @param status      true to switch subtabs on, false to switch them off
	 * @param dba         dbaction object passed to the method, may be null
	 * @return ActionErrors object containing errors encountered
	 *
	 */
	public static ActionErrors saveSubtabOption(DashboardTabForm form, boolean status, DBAction dba) {

		logger.debug("Entering saveSubtabOption()");
		
		ActionErrors errors = null;
		int clean = (dba != null) ? 1 : 0;
		boolean existed = false;
		ReportGroupFormatBean rgf = null;
		ReportGroupFormatManager rgfm = new ReportGroupFormatManager();				

		try {
			if (clean == 0) {
				dba = new DBAction();
			}

			rgf = new ReportGroupFormatBean();
			rgf.setGroupId(form.getRgb().getGroupId());
			rgf.setEntityTypeCode("REPORTGROUP");
			rgf.setEntityId(form.getRgb().getGroupId());
			rgf.setFormatKey("SUBTABS");
			//saves already existing entry
			if (rgfm.selectReportGroupFormat(dba, rgf) != null) {
				existed = true;
			}
			if (status) {
				rgf.setFormatValue("ON");
			} else {
				rgf.setFormatValue("OFF");				
			}

			if (existed) {
				rgfm.updateReportGroupFormat(dba, rgf);
			} else {
				rgfm.insertReportGroupFormat(dba, rgf);				
			}		
						
			// The transaction is committed only when this method owns the connection. A caller
			// that passes dba must commit it.
			if (clean == 0) {
				dba.commit();
			}
			
			// The form is updated only after the write, and the commit when one is made, has
			// succeeded.
			form.setSubtabs(rgf);

		} catch (Exception e) {
			// error occurred - display message
			logger.error("Error: " + e, e);
			errors = new ActionErrors();
			errors.add( ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.load") );
			return errors;
		} finally {
			try {
				if (clean == 0 && dba != null) {
					dba.disconnect();
				}
			} catch (Exception e) {
				logger.error(e, e);
			}
		}

		logger.debug("saveSubtabOption() completed successfully");

		return errors;
	}
	
	@SuppressWarnings("unchecked") public static ActionErrors deleteAllSubtabs(DashboardTabForm frm,
			SessionBean sBean, DBAction dba) {

		logger.debug("Entering removeSubtabs()");
		
		ActionErrors fErrors = null;

		int clean = (dba != null) ? 1 : 0;
		ReportGroupManager rgMgr = null;
		ReportGroupEntityManager rgeMgr = new ReportGroupEntityManager();
		ReportGroupBean rgb = null;
		Set<Integer> dashboardIds = new HashSet<Integer>();

		try {
			rgMgr = new ReportGroupManager();
			ReportGroupEntityBean rge;
			List<ReportGroupEntityBean> list = null;
			BigDecimal prLongCurrentDateTime = i4DateTime.getCurrentDateTime();
			Date prSystemTimeZoneCurrentDate = i4DateTime.getCurrentDate(sBean.getUserLocalTimeZoneCode());

			
			if (clean == 0) {
				dba = new DBAction();
			}

			dashboardIds.add(frm.getRgb().getGroupId()); // add dashboard id to set for cache clearance later
			
			// mark all subtab groups except the first as deleted
			ReportGroupEntityBean masterRge;
			list = frm.getSubtabEntityMapAsList();
			// The first subtab entity is kept as the master. An empty subtab map makes this throw,
			// which is reported as the generic load error.
			masterRge = (ReportGroupEntityBean)list.remove(0);
			
			for(Iterator<ReportGroupEntityBean> Iter = list.iterator(); Iter.hasNext();) {
				rge = (ReportGroupEntityBean)Iter.next();
				
				rgb = (ReportGroupBean)frm.getSubtabMap().get(rge.getEntityId());
				rgb.setStatusCode("DELETED");
				// set end date of report group
				rgb.setEndDate(prSystemTimeZoneCurrentDate);
				rgb.setLastModifiedGMTDateTime(prLongCurrentDateTime);
				rgb.setIpLastModifier(sBean.getPrsnBean().getIpPerson());
				rgMgr.updateReportGroup(dba,rgb);
				dashboardIds.add(rgb.getGroupId()); // add subtab id to set for cache clearance later
				// mark the subtab entity as deleted
				rge.setPortletStatusCode("DELETED");
				rgeMgr.updateReportGroupEntity(dba,rge);
				// Both form maps are keyed by the subtab's group id, which is the entity id used
				// to look it up above.
				frm.getSubtabEntityMap().remove(rgb.getGroupId());
				frm.getSubtabMap().remove(rgb.getGroupId());
			}
			// mark all entities outside the master subtab as deleted
			Iterator<ReportGroupEntityBean> Iter = frm.getEntityList().iterator();
			while (Iter.hasNext()) {
				rge = (ReportGroupEntityBean)Iter.next();
				// keep entries of the master subtab
				if (masterRge.getEntityId().equals(rge.getGroupId())) {
					continue;
				}
				rge.setPortletStatusCode("DELETED");
				rgeMgr.updateReportGroupEntity(dba,rge);
			}
			frm.setCurrentSubtabId(masterRge.getEntityId());
					
			// The commit happens before the cache is evicted and the tab is reloaded, so the
			// reload reads the deleted state.
			if (clean == 0) {
				dba.commit();
			}
			// delete entries when finished
			frm.setEntityList(null);
			frm.setEntitiesLoaded(false);

			frm.setDuo(null);

			// The dashboard and every subtab marked deleted are evicted, so none of them is served
			// from the cache afterwards.
			for (Iterator<Integer> iter = dashboardIds.iterator();iter.hasNext();) {
				DashboardDefinitionCache.getInstance().removeDashboardDefinition((Integer)iter.next());		
			}

			// dba is non-null at this point, so loadDashboardTab reuses it and leaves
			// disconnecting to this method's finally block.
			if ((fErrors = loadDashboardTab(dba, frm, sBean)) != null)
				return fErrors;
		} catch (Exception e) {
			// error occurred - display message
			logger.error("Error: " + e, e);
			fErrors = new ActionErrors();
			fErrors.add( ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.load") );
			return fErrors;
		} finally {
			try {
				if (clean == 0 && dba != null) {
					dba.disconnect();
				}
			} catch (Exception e) {
				logger.error(e, e);
			}
		}

		logger.debug("removeSubtabs() completed successfully");

		return fErrors;
	}


	/**
	 * The static method loadDashboardDefinition loads the specified dashboard defintion row
	 *
	 * @param dba        dbaction object passed to the method, may be null
	 * @param ipGroup    dashboard group id
	 * @return           report group bean containing the required object
	 *
	 */
	public static ReportGroupBean loadTabDefinition(DBAction dba, Integer ipGroup) {

		logger.debug("Entering loadDashboardDefinition()");

		int clean = (dba != null) ? 1 : 0;
		ReportGroupBean d = null;

		try {
			if (clean == 0) {
				dba = new DBAction();
			}

			d = (new ReportGroupManager()).selectReportGroup(dba,ipGroup);


		} catch (Exception e) {
			logger.error("Error: " + e);
			e.printStackTrace();
			// Any failure returns null, so callers cannot tell an error from an empty result.
			return null;
		} finally {
			try {
				if (clean == 0 && dba != null) {
					dba.disconnect();
				}
			} catch (Exception e) {
				logger.error(e);
			}
		}

		logger.debug("loadDashboardDefinition() completed successfully");

		return d;
	}
	
	
	/**
	 * The static method loadTabDefinitionByUUID loads the specified active tab by uuid
	 *
	 * @param dba        dbaction object passed to the method, may be null
	 * @param uuid       dashboard tab uuid
	 * @return           report group bean containing the required object
	 *
	 */
	public static ReportGroupBean loadTabDefinitionByUUID(DBAction dba, String uuid) {

		logger.debug("Entering loadTabDefinitionByUUID()");

		int clean = (dba != null) ? 1 : 0;
		ReportGroupBean d = null;

		try {
			if (clean == 0) {
				dba = new DBAction();
			}

			d = (new ReportGroupManager()).selectActiveReportGroup(dba,uuid);


		} catch (Exception e) {
			logger.error("Error: " + e);
			e.printStackTrace();
			return null;
		} finally {
			try {
				if (clean == 0 && dba != null) {
					dba.disconnect();
				}
			} catch (Exception e) {
				logger.error(e);
			}
		}

		logger.debug("loadTabDefinitionByUUID() completed successfully");

		return d;
	}


	/**
	 * The static method loadTabReportPositions loads the report list
	 *
	 * @param dba         dbaction object passed to the method, may be null
	 * @param ipGroup     group id
	 * @param rList       list to be filled with the ReportGroupEntityBeans of the group
	 * @return            action errors, or null on success
	 */
	@SuppressWarnings("unchecked") public static ActionErrors loadTabReportPositions(DBAction dba,
			Integer ipGroup,
			ArrayList<ReportGroupEntityBean> rList) {

		if (rList == null)
			return null;

		ActionErrors errors = null;
		int clean = (dba != null) ? 1 : 0;

		logger.debug("Entering loadTabReportPositions()");

		try {
			if (clean == 0) {
				dba = new DBAction();
			}

			//build array list
			rList.clear();
			rList.addAll((new ReportGroupEntityManager()).selectReportGroupEntitys(dba,ipGroup));
		} catch (Exception e) {
			logger.error("Error: " + e);
			e.printStackTrace();
			errors = new ActionErrors();
			errors.add( ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.load") );
			return errors;
		} finally {
			try {
				if (clean == 0 && dba != null) {
					dba.disconnect();
				}
			} catch (Exception e) {
				logger.error(e);
			}
		}

		logger.debug("loadTabReportPositions() completed successfully");

		return null;
	}

	/**
	 * The static method loadDashboardTab loads the specified dashboard tab definition into the session
	 *
	 * @param dba        dbaction object passed to the method, may be null
	 * @param frm        dashboard tab form object
	 * @param sBean      session bean object
	 * @return           action errors object containing any errors that occur
	 *
	 */
	public static ActionErrors loadDashboardTab(DBAction dba,DashboardTabForm frm, SessionBean sBean) {
		logger.debug("Entering loadDashboardTab()");

		ActionErrors errors = null;
		int clean = (dba != null) ? 1 : 0;

		try {
			if (clean == 0) {
				dba = new DBAction();
			}

			DashboardDefinitionBean tmpDefinition = null;

			// cached by rgId
			DashboardDefinitionCache ddc  = DashboardDefinitionCache.getInstance();
			// The check for an empty subtab set and the copyTab call that follows happen under one
			// class-wide lock. This stops two requests from both acting on the same empty
			// definition.
			synchronized(DashboardProcess.class) {
				tmpDefinition = ddc.getDashboardDefinition(dba,frm.getRgb().getGroupId(), frm.getRgb());

				// empty - fill subs and reload the definition
				if (tmpDefinition.getSubtabs().isEmpty()) {
					copyTab(dba,tmpDefinition.getDashboardTab(),sBean, tmpDefinition.getDashboardTab().getGroupId());
					// The definition is fetched again so that the form is built from the state
					// after copyTab.
					tmpDefinition = ddc.getDashboardDefinition(dba,frm.getRgb().getGroupId(), frm.getRgb());
				}
			}

			// check if the current user has permission to see the reports in the current page. if not, then remove the report from the list of entities
			
			// get the master page entities from the definition bean
			ArrayList<ReportGroupEntityBean> entityList = new ArrayList<ReportGroupEntityBean>(tmpDefinition.getEntityList());

			// generate the list of reports so that the returned list is only those that are readable by the current user
			Set<Integer> reportIdList = new HashSet<Integer>();
			ReportInstanceBean tmpRI = null; 

			// The first pass gathers all report ids, so the access check can be built once for the
			// whole page.
			for(ReportGroupEntityBean rgeBeanTmp:entityList){				
				Integer reportId = null;
				if("REPORT".equals(rgeBeanTmp.getEntityTypeCode())){
					// get the report for reports
					reportId = (Integer)rgeBeanTmp.getEntityId();
				} else if("BOOKMARK".equals(rgeBeanTmp.getEntityTypeCode())){
					// for bookmarks, get the report instance and then get the report
					tmpRI = (ReportInstanceBean)tmpDefinition.getBookmarkMap().get(rgeBeanTmp.getEntityId());
					if(tmpRI != null){
						reportId = tmpRI.getReportId();
					}
				}
				// Entities whose report cannot be resolved, such as other entity types or
				// bookmarks with no instance, are never access-checked and always stay in the
				// list.
				if(reportId == null) {
					continue;
				}
				
				reportIdList.add(reportId);
			}
			
			UserReportAccessCheckProcess urap = new UserReportAccessCheckProcess(dba, reportIdList, null, sBean);

			// remove items not satisfied
			// ALSO - for POPULATED panels, get the populated instance
			Set<Integer> populatedPanels = new HashSet<Integer>();

			ReportGroupEntityBean tmpRGEB = null;
			// The loop walks backwards so that remove(i) does not shift entries that are still to
			// be visited.
			for (int i = entityList.size() - 1; i >= 0;i--) {
				tmpRGEB = entityList.get(i);

				// add it to the populated set if needed
				populatedPanels.add(tmpRGEB.getGroupId());

				Integer reportId = null;
				// get the report for reports
				if("REPORT".equals(tmpRGEB.getEntityTypeCode())){
					reportId = (Integer)tmpRGEB.getEntityId();
				} else if("BOOKMARK".equals(tmpRGEB.getEntityTypeCode())){
					// for bookmarks, get the report instance and then get the report
					tmpRI = (ReportInstanceBean)tmpDefinition.getBookmarkMap().get(tmpRGEB.getEntityId());
					if(tmpRI != null){
						reportId = tmpRI.getReportId();
					}
				}
				if(reportId != null && urap.checkReportAccess(dba, reportId) == false){
					entityList.remove(i);
					continue;
				}
			}

			frm.setSubtabs(tmpDefinition.getSubtabIndicator());
			frm.setPopulatedSubtabsIds(populatedPanels);
			
			// set lists etc. into the form
			frm.setEntityList(entityList);
			frm.setEntitiesLoaded(true);
			frm.setBookmarkMap(new HashMap(tmpDefinition.getBookmarkMap()));
			frm.setAccessMapFromList(new ArrayList(tmpDefinition.getAccessList()));
			frm.setAssociateList(new ArrayList(tmpDefinition.getAssociateList()));
			frm.setSsAssocList(new ArrayList(tmpDefinition.getSsAssociateList()));
			frm.setFormatList(new ArrayList(tmpDefinition.getFormatList()));
		
			frm.setSubtabMap(tmpDefinition.getSubtabs());
			frm.setSubtabEntityMap(tmpDefinition.getSubtabEntityBeans());
			if (!tmpDefinition.getSubtabs().isEmpty()) {
				frm.setCurrentSubtabId(frm.getSubtab(1).getGroupId());
			}

				// get time unit options
			if ("ON".equals(frm.getMappedFormat("REPORTGROUP" +"|"+ frm.getRgb().getGroupId()+"|||"+
					"UNITSELECTION"))) {
				frm.setCurrentTimeUnitSelection(frm.getMappedFormat("REPORTGROUP" +"|"+
						frm.getRgb().getGroupId()+"|||"+
						"DEFAULTUNIT"));
				frm.setHasTimeUnitSelection(true);
			} else {
				frm.setHasTimeUnitSelection(false);
			}

			Integer ipOrg = null;
			if ("ORGANISATION".equals(frm.getRgb().getOwnerTypeCode())) 
				ipOrg = frm.getRgb().getIpOwner();
			else ipOrg = (Integer)sBean.getPersonSearchIpOrg();
			ArrayList<ContentTagBean> tags = ContentTagProcess.selectTags(dba, ipOrg, "DASHBOARD", frm.getRgb().getGroupId());
			
			Map<String,RefCodeUtilBean> tList = new HashMap<String,RefCodeUtilBean>();
			RefCodeUtilBean tempRef = null;
			OrgCache cache = OrgCache.getInstance();
			for (ContentTagBean tag:tags) {
				tempRef = cache.getOrgRefCode(tag.getIpOrg(), "TAG", tag.getTagCode());
				if (tempRef != null) {
					tList.put(tempRef.getValue2(), tempRef); // key is set to description
				}
			}

			frm.setTags(tList); // add tag beans to dashboard tabs
			frm.setAssociateList(tmpDefinition.getAssociateList());
							
			// Draft definitions are evicted right after use, so each load of a draft rebuilds it
			// from the database.
			if("DRAFT".equals(frm.getRgb().getStatusCode())) {
				ddc.removeDashboardDefinition(frm.getRgb().getGroupId());
			}
		} catch (Exception e) {
			// error occurred - display message
			logger.error("Error: " + e, e);
			errors = new ActionErrors();
			errors.add( ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.load") );
			return errors;
		} finally {
			try {
				if (clean == 0 && dba != null) {
					dba.disconnect();
				}
			} catch (Exception e) {
				logger.error(e, e);
			}
		}

		logger.debug("loadDashboardTab() completed successfully");

		return null;
	}

}
