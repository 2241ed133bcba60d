package com.brinorix.mi.process;

import com.brinorix.content.data.ContentTagBean;
import com.brinorix.content.process.ContentTagProcess;
import com.brinorix.data.EntityBean;
import com.brinorix.data.RefCodeUtilBean;
import com.brinorix.data.SessionBean;
import com.brinorix.ip.data.PersonFavouriteBean;
import com.brinorix.ip.manager.PersonFavouriteManager;
import com.brinorix.mi.data.DashboardDefinitionBean;
import com.brinorix.mi.data.DashboardTabCollection;
import com.brinorix.mi.data.ReportGroupBean;
import com.brinorix.mi.data.ReportSourceFilterBean;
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
import com.brinorix.data.AccessLevelBean;
import com.brinorix.manager.AccessLevelManager;
import com.brinorix.manager.PersonManager;
import com.brinorix.mi.data.ReportAssociateBean;
import com.brinorix.mi.data.ReportAssociateFieldBean;
import com.brinorix.mi.data.ReportDefinitionBean;
import com.brinorix.mi.data.ReportFieldTemplateBean;
import com.brinorix.mi.data.ReportFilterBean;
import com.brinorix.mi.data.ReportFormatBean;
import com.brinorix.mi.data.ReportHeaderBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.manager.ReportAssociateFieldManager;
import com.brinorix.mi.manager.ReportAssociateManager;
import com.brinorix.mi.manager.ReportHeaderManager;
import com.brinorix.mi.manager.ReportInstanceManager;
import com.brinorix.mi.util.ReportDefinitionCache;
import com.brinorix.report.ReportContextSessionImpl;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import com.brinorix.data.PersonSearchBean;
import com.brinorix.mi.manager.ReportFieldTemplateManager;
import com.brinorix.mi.manager.ReportFilterManager;
import com.brinorix.mi.manager.ReportFormatManager;
import com.brinorix.mi.util.ViewCache;
import com.brinorix.util.UtilArray;
import com.brinorix.util.UtilComparator;
import com.brinorix.content.data.ContentManagementBean;
import com.brinorix.content.manager.ContentTagManager;
import com.brinorix.manager.SeqManager;
import com.brinorix.mi.util.ContentManagementCache;
import java.util.UUID;
import com.brinorix.manager.TextEntityManager;
import com.brinorix.mi.models.activityStream.ActivityCommentModel;
import java.sql.Timestamp;
import com.brinorix.data.TextEntityBean;
import com.brinorix.process.TextProcess;
import com.brinorix.report.ReportContext;
import com.brinorix.mi.charting.BrushingFilterArgument;
import com.brinorix.mi.data.ReportFieldBean;
import com.brinorix.mi.web.viewmodels.LinkedDataSetupViewModel;
import com.brinorix.ip.data.AccessGroupFlatBean;
import com.brinorix.ip.manager.AccessGroupFlatManager;
import com.brinorix.mi.data.DashboardLinkedReportResultFilterSet;
import com.brinorix.mi.util.ReportLevelFilterContext;
import com.brinorix.mi.util.background.QueueListener;
import com.brinorix.mi.data.ReportGroupHelpBean;
import com.brinorix.mi.interfaces.ReportFilteringSet;
import com.brinorix.mi.manager.ReportGroupHelpManager;
import com.brinorix.mi.widgetcanvas.WidgetCanvasUtils;
import org.apache.commons.lang3.SerializationUtils;
import com.brinorix.data.PersonBean;
import com.brinorix.ip.data.IpContactBean;
import com.brinorix.ip.manager.IpContactManager;
import com.brinorix.mi.charting.ChartType;
import com.brinorix.mi.charting.ChartUtil;
import com.brinorix.mi.charting.DataSetType;
import com.brinorix.mi.data.ChartFieldBean;
import com.brinorix.mi.util.TranslationCache;
import com.brinorix.util.Email;
import com.brinorix.util.LanguageInfo;
import com.brinorix.util.LanguageInfoImpl;
import com.brinorix.util.RefCodeList;
import java.text.Collator;
import java.util.Collection;
import java.util.Locale;
import com.brinorix.mi.util.DashboardHelpItem;
import com.brinorix.mi.util.DashboardHelpItem.ArrowPosition;
import com.brinorix.mi.util.DashboardHelpItem.ItemType;
import com.brinorix.process.PersonProcess;
import java.util.TreeMap;
import com.brinorix.mi.web.viewmodels.LinkedDataTargetViewModel;
import com.brinorix.util.UtilInteger;
import java.util.Calendar;
import com.brinorix.manager.EventManager;
import com.brinorix.mi.email.EmailTemplateGenerator;
import com.brinorix.mi.models.DashboardUserListModel;
import com.brinorix.mi.util.PromptFilter;
import com.brinorix.util.KeyValuePair;
import com.brinorix.util.StringHolder;
import com.brinorix.mi.models.filter.FilterOutputListModel;
import com.brinorix.mi.models.filter.FilterOutputModel;
import com.brinorix.mi.models.filter.FilterOutputModelDashboardImpl;
import org.json.JSONObject;


/**
 * The methods in this class handle tab related actions
 * for the user.
 */
public class DashboardProcess  {
	
	private static org.apache.log4j.Category logger = org.apache.log4j.Logger.getLogger(DashboardProcess.class.getName());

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
				List<ReportGroupEntityBean> rgeList = iter.next();
				for (Iterator<ReportGroupEntityBean> jter = rgeList.iterator();jter.hasNext();) {
					rge = jter.next();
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
				rgb = rgMap.get(favBean.getContentId());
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
				List<ReportGroupEntityBean> rgeList = rgEntityMap.get(rgb.getGroupId());
				if (rgeList != null) {
					for (Iterator<ReportGroupEntityBean> iter = rgeList.iterator();iter.hasNext(); ) {
						rge = iter.next();
						// Every subtab entity is recorded. A subtab group enters the subtab map
						// only if its bean was found by the batched lookup.
						form.getSubtabEntityMap().put(rge.getEntityId(),rge);
						ReportGroupBean sRgb = rgMap.get(rge.getEntityId());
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
				subtabs = rgFm.selectReportGroupFormat(dba, subtabs);
				form.setSubtabs(subtabs);

				// tag lookup
				Integer ipOrg = null;
				if ("ORGANISATION".equals(rgb.getOwnerTypeCode())) 
					ipOrg = rgb.getIpOwner();
				else ipOrg = pOrg;

				tags = tagMap.get(rgb.getGroupId());

				Map<String,RefCodeUtilBean> tList = new HashMap<String,RefCodeUtilBean>();
				RefCodeUtilBean tempRef = null;
				if (tags != null) {
					for (Iterator<ContentTagBean> jter = tags.iterator();jter.hasNext();) {
						ContentTagBean tag  = jter.next();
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
					return arg0.getPfb().getSequenceNumber().compareTo(
							arg1.getPfb().getSequenceNumber());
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
			masterRge = list.remove(0);
			
			for(Iterator<ReportGroupEntityBean> Iter = list.iterator(); Iter.hasNext();) {
				rge = Iter.next();
				
				rgb = frm.getSubtabMap().get(rge.getEntityId());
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
				rge = Iter.next();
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
				DashboardDefinitionCache.getInstance().removeDashboardDefinition(iter.next());		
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
					reportId = rgeBeanTmp.getEntityId();
				} else if("BOOKMARK".equals(rgeBeanTmp.getEntityTypeCode())){
					// for bookmarks, get the report instance and then get the report
					tmpRI = tmpDefinition.getBookmarkMap().get(rgeBeanTmp.getEntityId());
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
					reportId = tmpRGEB.getEntityId();
				} else if("BOOKMARK".equals(tmpRGEB.getEntityTypeCode())){
					// for bookmarks, get the report instance and then get the report
					tmpRI = tmpDefinition.getBookmarkMap().get(tmpRGEB.getEntityId());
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
			else ipOrg = sBean.getPersonSearchIpOrg();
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
	/** 
	 * Load the dashboard definition for a dashboard tab
	 *
	 * @param inAction	DBAction for DB transactions, or null to use a local one
	 * @param inGroupId		Unique identifier for this dashboard tab
	 * @param groupBean		report group for this tab, loaded if null
	 * @return the dashboard definition, or null if the group is not found or loading fails
	 */
	public static DashboardDefinitionBean loadDashboardDefinition(DBAction inAction, Integer inGroupId, ReportGroupBean groupBean) {
		DBAction				action = null;
		DashboardDefinitionBean ddb = null;
		// ownAction is true when the caller passed an action. In that case the caller keeps
		// ownership, and the finally block leaves that action connected.
		boolean					ownAction = (inAction != null);
		
		logger.debug("Entering loadDashboardDefinition()");
		
		ddb = new DashboardDefinitionBean();
		
		try {
			if (!ownAction) {
				action = new DBAction();
			}
			else {
				action = inAction;
			}
			
			// A caller that already holds the group can pass it in to skip this select. Otherwise
			// it is loaded by inGroupId.
			if (groupBean == null){
				groupBean = loadReportGroup(action, inGroupId);
			}
			
			//the Group needs to exist
			if(groupBean == null){
				// A missing group returns null rather than a partly filled bean. The finally block
				// still disconnects a local action.
				return null;
			}
			
			ddb.setDashboardTab(groupBean);
			
			ReportGroupEntityManager 	rgem = new ReportGroupEntityManager();
			ReportHeaderManager			rhm = new ReportHeaderManager();
			AccessLevelManager			alm = new AccessLevelManager();
			ReportAssociateManager		ram = new ReportAssociateManager();
			ReportAssociateFieldManager	rafm = new ReportAssociateFieldManager();
			ReportGroupFormatManager	rgfm = new ReportGroupFormatManager();
			ArrayList<ReportGroupEntityBean>	rgeList = null;
			ArrayList<ReportGroupEntityBean>	tempList = new ArrayList<ReportGroupEntityBean>();
			ReportGroupFormatBean		rgfb = null;
			ReportInstanceManager		rim = new ReportInstanceManager();
			ReportInstanceBean			rib = null;
			ReportGroupManager			rgm = new ReportGroupManager();
			ReportGroupBean				rgDetails = null;
			
			
			
			
			//Get the sub-tabs for this Tab
			rgeList = rgem.selectReportGroupEntitys(action, inGroupId, "SUBTAB");
			
			//Load the tab details and the group bean used in the sub tab
			for (ReportGroupEntityBean rgeb: rgeList){
				//ignore deleted entities
				if("DELETED".equals(rgeb.getPortletStatusCode())){
					continue;
				}
				
				// Both maps are keyed by the sub-tab's group id, so a sub-tab listed twice keeps
				// only its last entry.
				ddb.getSubtabEntityBeans().put(rgeb.getEntityId(), rgeb);
				
				rgDetails = rgm.selectReportGroup(action, rgeb.getEntityId());
				ddb.getSubtabs().put(rgDetails.getGroupId(), rgDetails);
				
				//Get all the entities for the subtabs
				tempList.addAll(rgem.selectReportGroupEntitys(action, rgeb.getEntityId()));
			}
			
			//Get all the entities for this dashboard
			if (rgeList.isEmpty()){
				tempList.addAll(rgem.selectReportGroupEntitys(action, inGroupId));
			}
			
			//Get the subtab formatting set on the group
			rgfb = new ReportGroupFormatBean();
			rgfb.setGroupId(inGroupId);
			rgfb.setEntityTypeCode("REPORTGROUP");
			rgfb.setEntityId(inGroupId);
			rgfb.setFormatKey("SUBTABS");
			ddb.setSubtabIndicator(rgfm.selectReportGroupFormat(action, rgfb));
			
			
			//subtab details now in bean
			
			//remove the empty spots in the tab, retrieve the details for a report, and stop the instances from displaying
			ReportDefinitionCache	rdc = null;
			ReportHeaderBean		rhb = null;
			ReportDefinitionBean	rdf = null;
			Map<Integer, ReportInstanceBean> instanceMap = new HashMap<Integer, ReportInstanceBean>(); 
			rdc = ReportDefinitionCache.getInstance();
			
			Integer	reportId = null;
			// The loop walks backwards so that remove(i) only shifts entries that have already
			// been checked.
			for (int i = tempList.size() - 1; i >= 0; i--){
				ReportGroupEntityBean rgeb = tempList.get(i);
				
				reportId = null;
				rib = null;

				// REPORT entities carry the report id directly. BOOKMARK entities carry a report
				// instance id, which is resolved to its report id. Any other type ends with a null
				// id and is dropped.
				if ("REPORT".equals(rgeb.getEntityTypeCode())){
					reportId = rgeb.getEntityId();
				}
				else if ("BOOKMARK".equals(rgeb.getEntityTypeCode())){
					rib = rim.selectReportInstance(action, rgeb.getEntityId());
					if (rib != null){
						reportId = rib.getReportId();
					}
				}
				
				//exclude report if no report found
				if (reportId == null){
					tempList.remove(i);
					continue;
				}
				
				rhb = null;
				// The header comes from the cached definition when there is one. The database is
				// read only on a cache miss, or when the cached entry has no definition.
				if (rdc.reportIsCached(reportId)){
					rdf = rdc.getReportDefinition(reportId);
					if (rdf != null){
						rhb = rdf.getReportHeader();
					}
				}
				if (rhb == null){
					rhb = rhm.selectReportHeader(action, reportId);
				}
				
				//exclude if report not found or report not correct status
				if (rhb == null){
					tempList.remove(i);
					continue;
				}
				else if(!("OPEN".equals(rhb.getReportStatusCode()) 
						|| "DRAFT".equals(rhb.getReportStatusCode()))){
					tempList.remove(i);
					continue;
				}
				
				//exclude if report has no source or is not of correct display method
				if (rhb.getSourceId() == null || Const.ZERO.equals(rhb.getSourceId())){
					logger.warn("SourceId not set for report "+rhb.getReportId());
					tempList.remove(i);
					continue;
				}
				else if ("DASHBOARD".equals(rhb.getDisplayMethodCode())
						|| "STANDARD".equals(rhb.getDisplayMethodCode())){
					// Only bookmarks are recorded, keyed by instance id, so the bookmark map stays
					// empty for plain REPORT entities.
					if (rib != null){
						instanceMap.put(rib.getReportInstanceId(), rib);
					}
				}
				else{
					// Any display method other than DASHBOARD or STANDARD is dropped.
					tempList.remove(i);
					continue;
				}
			}
			ddb.setEntityList(tempList);
			ddb.setEntitiesLoaded(true);
			ddb.setBookmarkMap(instanceMap);
			//portlets now in the bean
			
			
			//now get the members
			List<AccessLevelBean>  lstAccess = null;
			// Members are the access levels on this group. PERSON rows get the person's full name
			// as description, GROUP rows get the group name, and other subject codes keep theirs.
			lstAccess = alm.selectAccessLevels(action, inGroupId, "REPORTGROUP");
			PersonManager pm = new PersonManager();
			for(AccessLevelBean accBean: lstAccess){
				if ("PERSON".equals(accBean.getAccessSubjectCode())){
					accBean.setEntityDescription(pm.selectPerson(action, accBean.getAccessGroupId()).getFormattedFullName());
				}
				else if ("GROUP".equals(accBean.getAccessSubjectCode())){
					accBean.setEntityDescription(MIGroupProcess.loadGroupName(action, accBean.getAccessGroupId()));
				}
			}
			ddb.setAccessList(lstAccess);
			
			//now get any associations
			ddb.setAssociateList(ram.selectDashboardAssociates(action, inGroupId));
			
			//now get any fields per association
			for(ReportAssociateBean rab: ddb.getAssociateList()){
				rab.setReportAssociateFields(rafm.selectFieldsByAssociation(action, rab.getAssociationId()));
			}
			
			//similarly for the Series Selection associations
			ddb.setSsAssociateList(ram.selectSSDashboardAssociates(action, inGroupId));
			
			//now get any fields per association
			for(ReportAssociateBean rab: ddb.getSsAssociateList()){
				rab.setReportAssociateFields(rafm.selectFieldsByAssociation(action, rab.getAssociationId()));
			}
			
			//and the group formating
			ddb.setFormatList(rgfm.selectReportGroupFormats(action, inGroupId));
		}
		catch(Exception e){
			logger.error("Error: " + e);
			e.printStackTrace();
			ActionErrors errors = new ActionErrors();
			
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.load"));
			return null;
		}
		finally {
			try {
				// Only an action created here is disconnected. A caller's action is left open for
				// the caller to commit and close.
				if (!ownAction) {
					if (action != null) {
						action.disconnect();
					}
				}
			}
			catch (Exception e) {
				logger.error(e);
			}
		}
		logger.debug("loadDashboardTab() completed successfully");
		return ddb;
	}//end: public static DashboardDefinitionBean loadDashboardDefinition(DBAction inAction, Integer inGroupId, ReportGroupBean groupBean)
	
	
	/** 
	 * This method will reload the current master reports series selector association
	 *
	 * @param form		struts form bean for this request
	 */
	public static ActionErrors reloadSeriesSel(DashboardTabForm form) {
		// This always uses its own action, which is disconnected in finally. On success it returns
		// null.
		ReportAssociateManager		ram = new ReportAssociateManager();
		ReportAssociateFieldManager	rafm = new ReportAssociateFieldManager();
		DBAction action = null;
		
		logger.debug("Entering reloadSeriesSel()");
		
		try {
			action = new DBAction();
			
			//now get any associations
			form.setSsAssocList(ram.selectSSDashboardAssociates(action, form.getRgb().getGroupId()));
			
			//now get any fields per association
			for(ReportAssociateBean rabT: form.getSsAssocList()){
				rabT.setReportAssociateFields(rafm.selectFieldsByAssociation(action, rabT.getAssociationId()));
			}
			
			// Defaults are applied only after the series selection list and its fields have been
			// reloaded, because they are read from them.
			setupSSelDefaults(form);
		}
		catch(Exception e){
			logger.error("Error: " + e);
			e.printStackTrace();
			ActionErrors errors = new ActionErrors();
			
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.load"));
			return errors;
		}
		finally {
			try {
				if (action != null) {
					action.disconnect();
				}
			}
			catch (Exception e) {
				logger.error(e);
			}
		}
		
		logger.debug("reloadSeriesSel() completed successfully");
		
		return null;
	}//end: public static ActionErrors reloadSeriesSel(DashboardTabForm form) 
	
	/** 
	 * This method will setup the default chart values.  It is needed for the
	 * Series Selector when it is first tied in
	 *
	 * @param form		struts form bean for this request
	 */
	public static void setupSSelDefaults(DashboardTabForm form) {
		ReportAssociateBean			rab = null;
		
		//Find the master
		rab = null;
		// The master is the first association with relationship LINKEDSERIESSEL and placement
		// MASTER. Any later match is ignored.
		for(ReportAssociateBean rabT: form.getSsAssocList()){
			if (rabT.getRltshpTypeCode().equals("LINKEDSERIESSEL") 
					&& rabT.getPlacementCode().equals("MASTER")){
				rab = rabT;
				break;
			}
		}
		//No master found or hyperlinkId not set
		if (rab == null || rab.getHyperlinkFieldId() == null || rab.getHyperlinkFieldId().intValue() == 0){
			return;
		}
		
		//set the chart metric on the report
		ReportWrapperBean rwb = form.getReport(rab.getParentReportId());
		//not sure of any scenario this would happen but get out if needed
		if (rwb == null){
			return;
		}
		
		//set the metric up on the chart.  Then when the user tries to see the chart, is is prechecked
		MIReportProcess.toggleChartMetric(rwb.getDefaultChartId(), rwb, Integer.toString(rab.getHyperlinkFieldId()), true);
			
		//now loop through the linked reports and get the childfilterid for the 
		//	corresponding parent fieldid linked.  This will be the masterfilter
		for (ReportAssociateBean rabT: form.getSsAssocList()){
			if (!"REPORTLINK".equals(rabT.getPlacementCode())){
				continue;
			}
			
			rwb = form.getReport(rabT.getChildReportId());
			if (rwb == null || rabT == null){
				continue;
			}
			
			//now get the corresponding links
			for (ReportAssociateFieldBean rafb: rabT.getReportAssociateFields()){
				if (!rafb.getParentFieldId().equals(rab.getHyperlinkFieldId())){
					//do nothing here
					continue;
				}
				MIReportProcess.toggleChartMetric(
						rwb.getDefaultChartId(), 
						rwb, 
						rafb.getChildFilterId().toString(), 
						true);
				break;
			}
		}
		return;
	}//end: public static void setupSSelDefaults(DashboardTabForm form)
	
	/**
	 * This method will set up the current time unit selection of the report
	 * 
	 * @param form the struts form bean for this request
	 * @return returns 	The list of report ids that the user toggle display on.
	 * 					This allows the service to turn them off if needed
	 */
	public static ArrayList<Integer> setupTimeUnit(DashboardTabForm form){
		String timeunit = form.getCurrentTimeUnitSelection();
		ArrayList<Integer> reportIds = new ArrayList<Integer>();
		ReportWrapperBean rwb = null;
		ReportFormatBean reportFormat = null;
		
		for (ReportGroupEntityBean rgeb : form.getEntityList()){
			// Entities in row zero are skipped.
			if (Const.ZERO.equals(rgeb.getRowNumber())){
				continue;
			}
			
			rwb = form.getReportForEntity(rgeb);
			
			if (rwb == null){
				continue;
			}
					
			//Check if the time unit selector has been toggled on or off
			reportFormat = rwb.getReportFormat("CHART", null, "UNITSELECTION", null, rwb.getDefaultChartId());
			if (reportFormat == null || !"YES".equals(reportFormat.getFormatCode())){
				continue;
			}
			
			//Toggle the time unit select on and save the report id to toggle off later			
			rwb.setUserUnitSelection(timeunit);
			// The returned ids let the caller undo the selection later. A report is listed once
			// for each entity that shows it.
			reportIds.add(rwb.getReportHeader().getReportId());
		}
		return reportIds;
	}//end: public static ArrayList<Integer> setupTimeUnit(DashboardTabForm form)
	
	
	/** 
	 * Populate report bean with report data
	 *
	 * @param action	DBAction for DB transactions
	 * @param form		struts form bean for this request
	 * @param sessionBean	session of the current user
	 */
	public static ActionErrors populateDashboardReports(DBAction action, DashboardTabForm form, SessionBean sessionBean) {
		ActionErrors		errors = null;
		Integer				reportId = null;
		ReportWrapperBean	wrapperBean = null;
		ReportGroupEntityBean rgeb = null;
		
		//Loop thru the report list.  Populate each, then fill the Form bean
		//  Also set the report context on the form.
		
		List<Integer> loadedReports = new ArrayList<Integer>();
		for (int i = 0; i < form.getEntityList().size(); i++){
			rgeb = form.getEntityList().get(i);
			
			//get the report id for the entity and get/load the report wrapper bean
			reportId = form.getReportIdForEntity(rgeb);
			
			if (reportId == null){
				continue;
			}
			
			//Build wrapper bean.  Needs reportId and the form.
			wrapperBean = form.getReport(reportId);
			if (wrapperBean==null){
				wrapperBean =  new ReportWrapperBean();
				// The load steps run in order, and each runs only while errors is still null, so
				// the first failure skips the rest of this report.
				errors = MIReportProcess.loadReport(action, 
										reportId, 
										wrapperBean, 
										false, 
										sessionBean.getPersonSearchIpOrg());
				//If errors returned, abort the this load
				if (errors == null){
					errors = MIReportProcess.loadAnnotations(action, wrapperBean, sessionBean);
				}
				
				//If errors returned, abort the this load
				if (errors == null){
					errors = MIReportProcess.loadRelatedReports(action, wrapperBean, sessionBean, false);
				}
				
				//For analytic tabs, load the values of the access filtered fields
				if (errors == null && "ANALYTIC".equals(form.getRgb().getGroupTypeCode())){
					loadAccessFilters(action, form, wrapperBean, sessionBean.getPrsnBean().getIpPerson());
				}
				
				if (errors == null && "BOOKMARK".equals(rgeb.getEntityTypeCode())){
					errors = BookmarkProcess.setupReportForBookmark(action, wrapperBean, rgeb.getEntityId());
					wrapperBean.setLastRunBookmarkId(rgeb.getEntityId());
				}
				
				// A failed report is not put on the form and is not added to loadedReports. The
				// errors value is returned to the caller.
				if (errors != null){
					//leave the errors to the caller
					continue;
				}

				form.setReportContext(
						reportId,
						new ReportContextSessionImpl(wrapperBean, 
													   sessionBean.getRemoteHost(),
													   ReportRunner.RunMode.Dashboard, sessionBean));
				loadedReports.add(reportId);
				
				BookmarkProcess.loadReportHistory(action, wrapperBean, wrapperBean.getReportHeader().getIpOwner(), sessionBean.getPersonSearchIpOrg());
			}
			//only need to reload the key metrics - nothing else has changed
			if ("KPI".equals(form.getRgb().getGroupTypeCode()) && (rgeb.getRowNumber().intValue() == 2)){
				BookmarkProcess.loadReportHistory(action, wrapperBean, wrapperBean.getReportHeader().getIpOwner(), sessionBean.getPersonSearchIpOrg());
				
				//reload the report - just does the write out
				errors = runReportDashboard(form, wrapperBean, sessionBean);
				
			}
			
			//now do the bookmark processing
			if ("BOOKMARK".equals(rgeb.getEntityTypeCode())){
				errors = BookmarkProcess.setupReportForBookmark(action, wrapperBean, rgeb.getEntityId());
				wrapperBean.setLastRunBookmarkId(rgeb.getEntityId());
			}
		}

		//apply the default display formats of the loaded reports
		if (!loadedReports.isEmpty()  && errors == null){
			for (ReportGroupFormatBean rgfb : form.getFormatList()){
				if ("REPORTGROUP".equals(rgfb.getEntityTypeCode())
						&& "REPORT".equals(rgfb.getComponentTypeCode())
						&& "DEFAULTDISPLAY".equals(rgfb.getFormatKey())){
					
					form.getReportTemplateMap().put(rgfb.getComponentId(), rgfb.getFormatValue());
				}
			}
		}
		
		return errors;
	}//public static ActionErrors populateDashboardReports(DBAction action, DashboardTabForm form, SessionBean sessionBean)

	/**
	 * This method will load the report filter values for those filters configured to be access filtered.
	 *
	 * @param inAction	DBAction for DB transactions, or null to use a local one
	 * @param form		struts form bean for this request
	 * @param rwb		ReportWrapperBean for the report
	 * @param additionalPersonId	Unique identifier for current user
	 */
	public static ActionErrors loadAccessFilters(DBAction inAction, DashboardTabForm form, ReportWrapperBean rwb,  Integer additionalPersonId) {
		DBAction				action = null;
		boolean					ownAction = (inAction != null);
		ReportFieldTemplateBean	rftb = null;
		
		logger.debug("Entering loadAccessFilters()");

		try {
			if (!ownAction) {
				action = new DBAction();
			}
			else {
				action = inAction;
			}

			// The map serves as a set, so each access filter code is queried once, however many
			// filters share it.
			Map<String, String> filterMap = new HashMap<String, String>();
			for (Object filter: rwb.getAllFilters()){
				if (!(filter instanceof ReportFilterBean)){
					continue;
				}
				
				rftb = rwb.getTemplateForFilter(((ReportFilterBean)filter).getFilterId());
				// Filters whose template has a blank access filter code are not access filtered.
				if (rftb.getAccessFilterCode() == null || rftb.getAccessFilterCode().trim().length() == 0){
					continue;
				}
				filterMap.put(rftb.getAccessFilterCode(), rftb.getAccessFilterCode());
			}
			
			ArrayList<ReportSourceFilterBean> list = new ArrayList<ReportSourceFilterBean>();
			
			for (String key: filterMap.keySet()){
				list.addAll(MIReportProcess.getSourceFilters(action, rwb.getSource().getSourceId(), additionalPersonId, key));
			}

			// The values are stored per report id. A report with no access filtered fields gets an
			// empty list.
			form.getAccessFilterValues().put(rwb.getReportHeader().getReportId(), list);
		}
		catch(Exception e){
			logger.error("Error: " + e);
			e.printStackTrace();
			ActionErrors errors = new ActionErrors();
			
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.load"));
			return errors;
		}
		finally {
			try {
				if (!ownAction) {
					if (action != null) {
						action.disconnect();
					}
				}
			}
			catch (Exception e) {
				logger.error(e);
			}
		}
		logger.debug("loadAccessFilters() completed successfully");
		return null;

	}//public static ActionErrors loadAccessFilters(DBAction inAction, DashboardTabForm form, ReportWrapperBean rwb, Integer additionalPersonId) 
	
	
	/** 
	 * Load access details
	 *
	 * @param form	   struts form bean for this request
	 * @param rgb	   report group of the dashboard tab
	 */
	public static ActionErrors loadDashboardTabAccess(MIForm form, ReportGroupBean rgb) {
		DBAction	action = null;
		Integer		inGroupId = null;
		
		logger.debug("Entering loadDashboardTabAccess()");

			inGroupId = rgb.getGroupId();
			
			try {
				//always use a local action
				action = new DBAction();
				AccessLevelManager 		alm = new AccessLevelManager();
				List<AccessLevelBean> 	lstAccess = null;
				PersonManager           personManager = new PersonManager();
				
				// The access list is loaded only for an existing group whose access code is
				// ACCESSLEVEL. Otherwise it is set to null.
				if (inGroupId != null && !Const.ZERO.equals(inGroupId) && "ACCESSLEVEL".equals(rgb.getAccessCode())) {
					//Load the complete access list
					lstAccess = alm.selectAccessLevels(action, inGroupId, "REPORTGROUP");

					//optimized person search
					Map<Integer, Integer> personMap = new HashMap<Integer, Integer>();
					
					for (int i=0; i<lstAccess.size(); i++) {
						AccessLevelBean accessLevelBean = lstAccess.get(i);
						if ("PERSON".equals(accessLevelBean.getAccessSubjectCode())
							&& !form.getNameMap().containsKey(accessLevelBean.getAccessGroupId())){
							personMap.put(accessLevelBean.getAccessGroupId(), accessLevelBean.getAccessGroupId());
						}
					}
					
					form.getNameMap().putAll(personManager.selectFullNames(action, personMap.keySet()));
				}
				//Always set the list, even when it is null
				form.setAccessLevelList(lstAccess);
			}
			catch(Exception e){
				logger.error("Error: " + e);
				e.printStackTrace();
				ActionErrors errors = new ActionErrors();
				
				errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.load"));
				return errors;
			}
			finally {
				try {
					if (action != null) {
						action.disconnect();
					}
				}
				catch (Exception e) {
					logger.error(e);
				}
			}
			
		logger.debug("loadDashboardTabAccess() completed successfully");
		
		return null;
	}//end:public static ActionErrors loadDashboardTabAccess(MIForm form, ReportGroupBean rgb)
	
	
	
	/** 
	 * Save report group details
	 *
	 * @param inAction	DBAction for DB transactions, or null to use a local one
	 * @param reportGroup	ReportGroupbean with current form values
	 * @param sessionBean	session of the person saving the group
	 */
	public static ActionErrors saveReportGroup(DBAction inAction, ReportGroupBean reportGroup,SessionBean sessionBean) {
		DBAction				action = null;
		boolean					ownAction = (inAction != null);
		
		logger.debug("Entering saveReportGroup()");
		
		try {
			if (!ownAction) {
				action = new DBAction();
			}
			else {
				action = inAction;
			}
			
			// Modification times are stamped in GMT.
			GregorianCalendar gc = new GregorianCalendar(TimeZone.getTimeZone("GMT"));

			ReportGroupManager rgm = new ReportGroupManager();
			
			// Change status 1 updates and 2 inserts. Any other value writes nothing, but the
			// cached definition is still cleared.
			switch (reportGroup.getEBChangeStat()) {
				case EntityBean.EBC_UPDATE: // updated
					reportGroup.setLastModifiedGMTDateTime(i4DateTime.getAsYYMMDDhhmmss(gc));
					reportGroup.setIpLastModifier(sessionBean.getPrsnBean().getIpPerson());
					rgm.updateReportGroup(action, reportGroup);
					break;
					
				case EntityBean.EBC_INSERT: // created
					reportGroup.setLastModifiedGMTDateTime(i4DateTime.getAsYYMMDDhhmmss(gc));
					reportGroup.setIpLastModifier(sessionBean.getPrsnBean().getIpPerson());
					rgm.insertReportGroup(action, reportGroup);
					break;
					
				default:
			}
				
			// Only a local action is committed here. With a caller's action, nothing is committed
			// until the caller commits.
			if (!ownAction) {
				action.commit();
			}
			
			//Make sure to clear the dashboard definition
			DashboardDefinitionCache.getInstance().removeDashboardDefinition(reportGroup.getGroupId());
		}
		catch(Exception e){
			logger.error("Error: " + e);
			e.printStackTrace();
			ActionErrors errors = new ActionErrors();
			
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"));
			return errors;
		}
		finally {
			try {
				if (!ownAction) {
					if (action != null) {
						action.disconnect();
					}
				}
			}
			catch (Exception e) {
				logger.error(e);
			}
		}
		logger.debug("saveReportGroup() completed successfully");
		
		//Make sure to clear the dashboard definition
		DashboardDefinitionCache.getInstance().removeDashboardDefinition(reportGroup.getGroupId());
		
		return null;
	}
	
	/** 
	 * Save report group entities
	 *
	 * @param inAction	DBAction for DB transactions, or null to use a local one
	 * @param entityList	entities to save; deleted ones are removed from the list
	 */
	public static ActionErrors saveReportGroupEntities(DBAction inAction, List<ReportGroupEntityBean> entityList) {
		DBAction	action = null;
		boolean		ownAction = (inAction != null);
		
		logger.debug("Entering saveReportGroupEntities()");
		
		// The map serves as a set of group ids whose entities changed. Their cached definitions
		// are removed in finally, so this happens even when saving fails partway.
		Map<Integer, Integer> taggedGroups = new HashMap<Integer, Integer>();
		int i = 0;
		
		try {
			if (!ownAction) {
				action = new DBAction();
			}
			else {
				action = inAction;
			}
			
			ReportGroupEntityManager rgem = new ReportGroupEntityManager();
			ReportGroupEntityBean	dtb = null;

			ArrayList<ReportGroupEntityBean> removeList = new ArrayList<ReportGroupEntityBean>();
			
			for (i = 0; i < entityList.size(); i++){
				dtb = entityList.get(i);
				switch (dtb.getEBChangeStat()) {
					
					case EntityBean.EBC_UPDATE: // updated
						rgem.updateReportGroupEntity(action, dtb);
						taggedGroups.put(dtb.getGroupId(), dtb.getGroupId());
						break;
						
					case EntityBean.EBC_INSERT: // created
						rgem.insertReportGroupEntity(action, dtb);
						taggedGroups.put(dtb.getGroupId(), dtb.getGroupId());
						break;
						
					case EntityBean.EBC_DELETE: // deleted
						rgem.deleteReportGroupEntity(action, dtb);
						// Deleted entities are collected and removed after the loop, so the
						// index-based loop does not skip entries.
						removeList.add(dtb);
						taggedGroups.put(dtb.getGroupId(), dtb.getGroupId());
						break;
						
					default:
				}
				// The change status is reset on every entity, so saving the same list again does
				// not repeat the writes.
				dtb.resetEBChangeStat();
			}
			entityList.removeAll(removeList);
			
			if (!ownAction) {
				action.commit();
			}
		}
		catch(Exception e){
			logger.error("Error: " + e);
			e.printStackTrace();
			ActionErrors errors = new ActionErrors();
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"));
			return errors;
		}
		finally {
			try {
				if (!ownAction) {
					if (action != null) {
						action.disconnect();
					}
				}
			}
			catch (Exception e) {
				logger.error(e);
			}
			
			DashboardDefinitionCache dbc = DashboardDefinitionCache.getInstance();
			Iterator<Integer>iter = taggedGroups.keySet().iterator();
			while (iter.hasNext()){
				dbc.removeDashboardDefinition(iter.next());
			}
		}
		logger.debug("saveReportGroupEntities() completed successfully");
		return null;
	}
	
	public static ActionErrors saveDashboardTab(MIForm miForm, boolean inipReset){
		DBAction dbAction = null;
		DashboardDefinitionCache dsCache = null;
		// Group ids whose cached definitions are dropped, but only after a successful commit. A
		// set, so a group is not removed twice.
		HashSet uncacheIds = new HashSet();
		Iterator iter = null;
		boolean groupUpdated = false;
		
		logger.debug("Entering saveDashboardTab()");
		try{
				
			dbAction = new DBAction();
						
			ReportGroupManager rgMgr = new ReportGroupManager();
			PersonFavouriteManager pfMgr = new PersonFavouriteManager();
			AccessLevelManager almgr = new AccessLevelManager();
			ReportGroupEntityManager rgeMgr = new ReportGroupEntityManager();
			// Modification timestamps are taken in GMT, not the server's zone.
			GregorianCalendar gc = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
						
			DashboardTabForm dtForm = miForm.getCurrentTab(); 
			
			//----- Do this check before save logic -----------------------------------------------------------------
			ReportGroupBean rgb = dtForm.getRgb();			
			// An ACCESSLEVEL dashboard whose form has no access entries is reloaded from the
			// database first. An empty list after the reload is only logged, not treated as an
			// error.
			if("ACCESSLEVEL".equals(rgb.getAccessCode())){
				if(dtForm.getAccessMap().size() == 0){
					logger.warn("**** ACCESSLEVEL dashboard, but no access list is loaded.. ***");
					ArrayList accessList = new ArrayList();
					ActionErrors loadErrs = DashboardProcess.loadDashboardSecurity(dtForm.getRgb().getGroupId(), accessList);
					if(loadErrs != null) return loadErrs;
					dtForm.setAccessMapFromList(accessList);
					if(accessList.size() == 0){
						logger.warn("**** ACCESSLEVEL dashboard, but no access list is loaded.. even after reloading from DB ***");
					}
				}
			}
			//----------------------------------------------------------------------------------------------------------
				
			if("PERSON".equals(rgb.getOwnerTypeCode())){
				// Dashboards owned by a person never keep access levels: forcing UNSECURE here
				// makes the step below delete any access records for the group.
				rgb.setAccessCode("UNSECURE");
			}
			
			// Only change status 1 saves the group; any other status leaves the group and its
			// entities as they are, but the access and subtab steps below still run.
			switch (miForm.getRgb().getEBChangeStat()){
				case 1:
					groupUpdated = true;
					rgb.setLastModifiedGMTDateTime(i4DateTime.getAsYYMMDDhhmmss(gc));
					rgb.setIpLastModifier(miForm.getIpPerson());
					rgMgr.updateReportGroup(dbAction, rgb);
					rgb.resetEBChangeStat();
					uncacheIds.add(rgb.getGroupId());
					
					//---- Archive parents and notify favourites -----------------------------
					if("OPEN".equals(rgb.getStatusCode())
							&& rgb.getParentGroupId() != null
							&& !rgb.getParentGroupId().equals(Const.ZERO)){
						// Saving an OPEN child archives its OPEN parent. A parent that is already
						// archived or missing is left alone.
						ReportGroupBean parentDashboard = rgMgr.selectReportGroup(dbAction, rgb.getParentGroupId());
						if(parentDashboard != null && "OPEN".equals(parentDashboard.getStatusCode())){
							parentDashboard.setStatusCode("ARCHIVED");
							parentDashboard.setLastModifiedGMTDateTime(i4DateTime.getAsYYMMDDhhmmss(gc));
							parentDashboard.setIpLastModifier(miForm.getIpPerson());
							rgMgr.updateReportGroup(dbAction, parentDashboard);
							uncacheIds.add(parentDashboard.getGroupId());
							
							//--- remove the archived parent's tabs and their favourites ---
							for(int i = miForm.getTabList().size()-1; i >= 0; i--){
								DashboardTabForm parentTab = miForm.getTabList().get(i);
								if(parentTab.getRgb().getGroupId().equals(parentDashboard.getGroupId()) && parentTab.getPfb() != null){
									pfMgr.deletePersonFavourite(dbAction, parentTab.getPfb());
									miForm.getTabList().remove(i);
								}
							}
							
							//--- notify favourites -----------
							pfMgr.updatePersonFavourites(dbAction, "REPORTGROUP", parentDashboard.getGroupId(), rgb.getGroupId(), true);
						}
					}
					//--------------------------------------------------------------------------------------------------
					
					
					//--- reset columns and sequence if needed
					ArrayList rgeList = rgeMgr.selectReportGroupEntitys(dbAction, rgb.getGroupId());					
					// Column count follows the style: SINGLE is 1, THREE is 3, any other style is
					// 2.
					int columns = 0;
					if("SINGLE".equals(rgb.getStyleCode())){
						columns = 1;
					} else if("THREE".equals(rgb.getStyleCode())){
						columns = 3;
					} else {
						columns = 2;
					}
					
					//----- Check columns ----------------------------------------------------------------
					ReportGroupEntityBean rgeb = null;
					for(int i = 0; i < rgeList.size(); i++){
						rgeb = (ReportGroupEntityBean)rgeList.get(i);
						// Entities past the last column are moved into it. Going from THREE to
						// SINGLE puts the column 2 and column 3 entities in column 1.
						if(rgeb.getColumnNumber().intValue() > columns){
							rgeb.setColumnNumber(new Integer(columns));
						}
					}
					
															
					//----- Check sequence & Update ------------------------------------------------------
					HashMap seqMap = new HashMap();
					// Sequence numbers are rebuilt per column in list order. Columns [1,2,1,1]
					// give sequences [1,1,2,3]. This must run after the column clamp so the moved
					// entities are numbered in their new column.
					for(int i = 0; i < rgeList.size(); i++){
						rgeb = (ReportGroupEntityBean)rgeList.get(i);
						if(seqMap.containsKey(rgeb.getColumnNumber())){
							rgeb.setSequenceNumber(((Integer)seqMap.get(rgeb.getColumnNumber())).intValue() + 1);
						} else {
							rgeb.setSequenceNumber(1);
						}
						seqMap.put(rgeb.getColumnNumber(), rgeb.getSequenceNumber());
						
						//---- If positions have changed, update them -----------
						if(rgeb.getEBChangeStat() == EntityBean.EBC_UPDATE){
							rgeMgr.updateReportGroupEntity(dbAction, rgeb);
						}
					}
					
					//--- Update the matching tab with the saved report group ---
					iter = miForm.getTabList().iterator(); 
					DashboardTabForm tabForm = null;
					while(iter.hasNext()){
						tabForm = (DashboardTabForm)iter.next();
						if(rgb.getGroupId().equals(tabForm.getRgb().getGroupId())){
							tabForm.setRgb(rgb);
							miForm.setTabId(tabForm.getRgb().getGroupId());
							// With inipReset the tab's entities are marked to be loaded again.
							if(inipReset)  tabForm.setEntitiesLoaded(false);							
							break;
						}
					}
					break;
					
				default:
					break;
			}
					
			
			//---- When access code is not access level, remove all access records (just in case)
			if(!"ACCESSLEVEL".equals(rgb.getAccessCode())){
				//--- remove any additions to the access lists --
				almgr.deleteAccessLevels(dbAction, rgb.getGroupId(), "REPORTGROUP", false);
			}
			
			
			//----- reload access levels -------------------
			dtForm.setAccessMapFromList(almgr.selectAccessLevels(dbAction, rgb.getGroupId(), "REPORTGROUP"));
			
			
			//--- Save any in line tab changes to dashboard options ------
			if(!dtForm.getSubtabMap().isEmpty()){
				ActionErrors subTabErrs = saveSubtabOption(dtForm, dtForm.isSubtabs(), dbAction);
				if(subTabErrs != null) return subTabErrs;
			}
			
			
			// Cache entries are dropped after the commit, so the next read loads the committed
			// definition.
			dbAction.commit();
			
			//---- Delete the dashboard definitions from cache if changed -------		
			dsCache = DashboardDefinitionCache.getInstance();
											
			iter = uncacheIds.iterator();
			while(iter.hasNext()){
				dsCache.removeDashboardDefinition((Integer)iter.next());
			} 
			
						
		}catch(Exception e){
			logger.error("Error: " + e);
			e.printStackTrace();
			ActionErrors myErrors = new ActionErrors();
			myErrors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.save"));
			return myErrors;
			
		}finally{
			
			// Runs even when the save failed. It drops the current tab's group and its parent id
			// from the cache, and that parent id may be null or zero.
			if(groupUpdated){
				dsCache = DashboardDefinitionCache.getInstance();
				dsCache.removeDashboardDefinition(miForm.getCurrentTab().getRgb().getGroupId());
				dsCache.removeDashboardDefinition(miForm.getCurrentTab().getRgb().getParentGroupId());
			}
			
			try{ if(dbAction != null) dbAction.disconnect();}catch(Exception e){logger.error(e);}
					
		}
		
		logger.debug("saveDashboardTab() completed successfully");
		return null;
	}

	
	public static ActionErrors loadDashboardSecurity(Integer groupId, ArrayList<AccessLevelBean> accessList){
		DBAction dbAction = null;
		logger.debug("Entering loadDashboardSecurity()");
		try{		
			dbAction = new DBAction();

			AccessLevelManager almgr = new AccessLevelManager();
			
			// The caller's list is cleared before the select. If the select fails, the list is
			// left empty and errors are returned.
			accessList.clear();
			accessList.addAll(almgr.selectAccessLevels(dbAction, groupId, "REPORTGROUP"));
						
		}catch(Exception e){
			logger.error("Error: " + e);
			e.printStackTrace();
			ActionErrors myErrors = new ActionErrors();
			myErrors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.load"));
			return myErrors;
			
		}finally{
			
			try{ if(dbAction != null) dbAction.disconnect();}catch(Exception e){logger.error(e);}
			
		}
		
		logger.debug("loadDashboardSecurity() completed successfully");
		return null;
	}

	
	public static ActionErrors saveDashboardTabAccess(DashboardTabForm dtForm, Map<Integer, String> fullNameMap){
		DBAction dbAction = null;
		logger.debug("Entering saveDashboardTabAccess()");
		try{		
			dbAction = new DBAction();
						
			ReportGroupManager rgMgr = new ReportGroupManager();
			AccessLevelManager almgr = new AccessLevelManager();
			PersonManager pMgr = new PersonManager();
			
			ReportGroupBean rgb = dtForm.getRgb(); 
						
			switch (rgb.getEBChangeStat()){
				case EntityBean.EBC_UPDATE:
					rgMgr.updateReportGroup(dbAction, rgb);
					rgb.resetEBChangeStat();
					break;
					
				default:
					break;
			}
			
			
			AccessLevelBean existing = null;
			AccessLevelBean alb = null;
			Iterator iter = null;
			HashMap existingMap = null;
			if("ACCESSLEVEL".equals(rgb.getAccessCode())){
				
				//---- Independent deletions ----
				iter = dtForm.getAccessMapAsList().iterator();
				while(iter.hasNext()){
					alb = (AccessLevelBean)iter.next();
					
					// Deletions run first and only for change status 3. Entries with no id or a
					// zero entity id were never stored, so there is nothing to delete.
					if(alb.getEBChangeStat() == EntityBean.EBC_DELETE){
						if(alb.getEntityId() != null && !Const.ZERO.equals(alb.getEntityId())){
							almgr.deleteAccessLevel(dbAction, alb);
						}
						
					}
				}
				
				
				//----- Get all existing records and put in map ---------
				existingMap = new HashMap();
				// Existing records are read using the entity id and type of the first entry in the
				// form. They are keyed by access group id.
				if(dtForm.getAccessMapAsList() != null && dtForm.getAccessMapAsList().size() > 0 && dtForm.getAccessMapAsList().get(0) != null){
					List existingList = (List)almgr.selectAccessLevels(dbAction, dtForm.getAccessMapAsList().get(0).getEntityId(), dtForm.getAccessMapAsList().get(0).getEntityTypeCode());
					for(int i = 0; i < existingList.size(); i++){
						existing = (AccessLevelBean)existingList.get(i);
						existingMap.put(existing.getAccessGroupId(), existing);
					}
				}
				
				
				//------ Other inserts and updates ------
				iter = dtForm.getAccessMapAsList().iterator();
				while(iter.hasNext()){
					alb = (AccessLevelBean)iter.next();
					
					// Entries marked deleted are not inserted or updated again.
					if(alb.getEBChangeStat() == EntityBean.EBC_DELETE) continue;
					
					alb.setEntityTypeCode("REPORTGROUP");
					alb.setEntityId(rgb.getGroupId());
							
					// Whether a row is updated or inserted depends on whether it exists in the
					// database, not on the status the entry arrived with.
					if(existingMap.containsKey(alb.getAccessGroupId())){
						alb.setEBChangeStat(EntityBean.EBC_UPDATE);
					} else {
						alb.setEBChangeStat(EntityBean.EBC_INSERT);
					}
					switch (alb.getEBChangeStat()){
						case EntityBean.EBC_UPDATE:
							almgr.updateAccessLevel(dbAction, alb);
							break;
						case EntityBean.EBC_INSERT:
							almgr.insertAccessLevel(dbAction, alb);
							break;
					}
					
				}
								
			} else {
				//--- remove any additions to the access lists --
				almgr.deleteAccessLevels(dbAction, rgb.getGroupId(), "REPORTGROUP", false);
			}
			
			
			//----- reload access levels and person names -------------------
			dtForm.setAccessMap(null);
			dtForm.setAccessMapFromList(almgr.selectAccessLevels(dbAction, rgb.getGroupId(), "REPORTGROUP"));
			if(fullNameMap != null){
				ArrayList missingNames = new ArrayList();
				iter = dtForm.getAccessMapAsList().iterator();
				while(iter.hasNext()){
					alb = (AccessLevelBean)iter.next();
					// Only PERSON subjects whose names are not already in the caller's map are
					// looked up. The map is extended in place.
					if("PERSON".equals(alb.getAccessSubjectCode()) && !fullNameMap.containsKey(alb.getAccessGroupId()))
						missingNames.add(alb.getAccessGroupId());
				}
				
				fullNameMap.putAll(pMgr.selectFullNames(dbAction, missingNames));
			}
			
						
			dbAction.commit();
			
			//---- Delete the dashboard definitions from cache if changed -------		
			DashboardDefinitionCache dsCache = DashboardDefinitionCache.getInstance();				
			dsCache.removeDashboardDefinition(rgb.getGroupId());
			
						
		}catch(Exception e){
			logger.error("Error: " + e);
			e.printStackTrace();
			ActionErrors myErrors = new ActionErrors();
			myErrors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.save"));
			return myErrors;
			
		}finally{
			
			try{ if(dbAction != null) dbAction.disconnect();}catch(Exception e){logger.error(e);}
					
		}
		
		logger.debug("saveDashboardTabAccess() completed successfully");
		return null;
	}

	
	public static boolean reportHasIncompatibleFilters(Integer reportId) throws ActionErrorsException{
		DBAction dbAction = null;
		logger.debug("Entering reportHasIncompatibleFilters()");
		try{		
			dbAction = new DBAction();
			
			ReportHeaderManager rhMgr = new ReportHeaderManager();			
			ReportHeaderBean rhb = rhMgr.selectReportHeader(dbAction, reportId);
			
			// A report that no longer exists has no incompatible filters.
			if(rhb == null) return false;
									
			// A report is incompatible when it has a user prompt filter the dashboard cannot
			// satisfy.
			return (hasUserPromptFilters(dbAction, rhb));
			
						
		}catch(ActionErrorsException e){
			//Callers can display the message from this exception
			throw(e);
		
		} catch(Exception e) {
			logger.error("Error: " + e, e);
			// Other failures are wrapped as a load error. An ActionErrorsException is rethrown
			// unchanged.
			throw(new ActionErrorsException("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.load"), e));
		
		}finally {
			try{ if(dbAction != null) dbAction.disconnect();}catch(Exception e) {logger.error(e);}
					
		}
		
	}
			
	private static boolean hasUserPromptFilters(DBAction dbAction, ReportHeaderBean rhb) throws Exception {
		ReportFilterManager rfMgr = new ReportFilterManager();			
		ReportFormatManager rfoMgr = new ReportFormatManager();
		ReportFieldTemplateManager rftMgr = new ReportFieldTemplateManager();
		
		//---- Get all view and report fields ---------------------------
		if(rhb.getViewId() == null || rhb.getViewId().equals(Const.ZERO)) return false;
		
		ViewCache vCache = ViewCache.getInstance();
		// The view's templates are copied so that putAll does not write into the map the cache
		// returned. Report-level templates with the same id replace view-level ones.
		Map fieldMap = new HashMap(vCache.getReportFieldTemplates(dbAction, rhb.getViewId(), null, true));
		fieldMap.putAll(rftMgr.selectReportFieldTemplates(dbAction, rhb.getReportId(), rhb.getViewId()));
		
		Map rfMap = rfMgr.selectFilterMap(dbAction, rhb.getReportId());
		ReportFilterBean rfb = null;
		ReportFieldTemplateBean rftb = null;
		Iterator iterator = rfMap.values().iterator();
		while(iterator.hasNext()){
			rfb = (ReportFilterBean)iterator.next();			
			rftb = (ReportFieldTemplateBean)fieldMap.get(rfb.getFieldTemplateId());
			// Filters whose field template is not found are ignored.
			if(rftb == null) continue;
			if(ReportFilterProcess.isUserPrompt(dbAction, rfb, rftb)){
					
				//--- If a date is allowed, skip this filter ----
				if("DATE".equals(rftb.getConvertedDataType())){
					ReportFormatBean rfob = new ReportFormatBean();
					rfob.setReportId(rhb.getReportId());
					rfob.setEntityCode("FILTER");
					rfob.setEntityId(rfb.getFilterId());							
					rfob.setFormatTypeCode("ALLOWDATE");
					rfob = rfoMgr.selectReportFormat(dbAction, rfob);
					// A date prompt that allows a date (ALLOWDATE set to TRUE) is compatible.
					if(rfob != null && "TRUE".equals(rfob.getFormatCode())) continue;
				}
					
					
				//--- Check if user is allowed to omit filter.
				ReportFormatBean rfob = new ReportFormatBean();
				rfob.setReportId(rhb.getReportId());
				rfob.setEntityCode("FILTER");
				rfob.setEntityId(rfb.getFilterId());							
				rfob.setFormatTypeCode("ALLOWOMIT");
				rfob = rfoMgr.selectReportFormat(dbAction, rfob);
				// Only an ALLOWOMIT record other than ALLOW or DEFAULT makes the report
				// incompatible. A prompt with no ALLOWOMIT record does not.
				if(rfob != null && !"ALLOW".equals(rfob.getFormatCode()) && !"DEFAULT".equals(rfob.getFormatCode())) return true;
					
					
			}
		}
		
		return false;
	}
	
	
	public static ActionErrors searchDashReports(MIForm miForm, SessionBean sBean){
		DBAction dbAction = null;
		logger.debug("Entering searchDashReports()");
		try{		
			dbAction = new DBAction();
						
			DashboardTabForm dtForm = miForm.getCurrentTab();
			
			// When a KPI dashboard's entity is on row 2, the search is limited to KPI reports.
			// Their display method may then be STANDARD as well as DASHBOARD.
			boolean maxKpiReached = ("KPI".equals(dtForm.getRgb().getGroupTypeCode()) && miForm.getRgeb().getRowNumber().intValue() == 2);
			// Analytic dashboards accept reports with prompt filters.
			boolean analyticCorp = ("ANALYTIC".equals(dtForm.getRgb().getGroupTypeCode()));
			boolean associatedReportSearch = miForm.isAssocReportSearch();
			
			
			//------------------ Search Tag Content -----------------------------------------
			Set tagIds = ContentTagProcess.searchMatchingEntities(null, sBean.getPersonSearchIpOrg(), "REPORT", miForm.getReportSearchTags());
				
			//--- Put all of the ids of the current reports on dashboard in a hashmap ---------------------------
			Integer repId = null;
			// Ids of reports already on the tab, used to keep them out of the results.
			HashMap removeMap = new HashMap();
			for(int i = 0; i < dtForm.getEntityList().size(); i++){
				repId = dtForm.getReportIdForEntity(dtForm.getEntityList().get(i));
				if(repId != null) removeMap.put(repId, repId);
			}
			
			
			ReportHeaderManager rhMgr = new ReportHeaderManager();
			ReportHeaderBean rhb = new ReportHeaderBean();
			if("true".equals(miForm.getAdvanced())){
				if(miForm.getCategory() != null && miForm.getCategory().trim().length() > 0){
					rhb.setCategoryCode(miForm.getCategory());
				}				
				if(miForm.getSubCategory() != null && miForm.getSubCategory().trim().length() > 0){
					rhb.setSubCategoryCode(miForm.getSubCategory());
				}
				if(miForm.getSearchSourceId() != null && !miForm.getSearchSourceId().equals(Const.ZERO)){
					rhb.setSourceId(miForm.getSearchSourceId());
				}
				if(miForm.getSearchViewId() != null && !miForm.getSearchViewId().equals(Const.ZERO)){
					rhb.setViewId(miForm.getSearchViewId());
				}				
				if(miForm.getSearchTemplate() != null && miForm.getSearchTemplate().trim().length() > 0){
					rhb.setReportTemplateCode(miForm.getSearchTemplate());
				}				
			}
			if(maxKpiReached) rhb.setRoleCode("KPI");
			rhb.setReportStatusCode("OPEN");
			
			String searchString = null;
			// Upper-cased once here. Names and descriptions are upper-cased too, so the match
			// ignores case.
			if(miForm.getSearchString() != null && miForm.getSearchString().trim().length() > 0) searchString = miForm.getSearchString().trim().toUpperCase(); 
			
			
			//------ The primary organisation's reports ----------
			rhb.setIpOrg(miForm.getIpPrimaryOrg());			
			ArrayList repList = rhMgr.searchReportHeaders(dbAction, rhb, null); 
			
			//---- User's currently selected organisations reports -----
			if(!miForm.getIpPrimaryOrg().equals(miForm.getIpOrg())){				
				rhb.setIpOrg(miForm.getIpOrg());			
				repList.addAll(rhMgr.searchReportHeaders(dbAction, rhb, null));				
			}
			
			//---- Do my filtering here ------------------------------------------------------------------------------------------------------------------------
			for(int i = repList.size()-1; i >= 0; i--){
				rhb = (ReportHeaderBean)repList.get(i);
				
				//--- Search text -------------------
				if(searchString != null
						&& (rhb.getReportName() == null || !rhb.getReportName().toUpperCase().contains(searchString))
							&& (rhb.getReportDescription() == null || !rhb.getReportDescription().toUpperCase().contains(searchString))){
					repList.remove(i);
					continue;
				}
				
				//--- Display mode -----------------
				if(!associatedReportSearch){
					if(maxKpiReached){
						if(!("DASHBOARD".equals(rhb.getDisplayMethodCode()) || "STANDARD".equals(rhb.getDisplayMethodCode()))){
							repList.remove(i);
							continue;
						}							
					} else {
						if(!"DASHBOARD".equals(rhb.getDisplayMethodCode())){
							repList.remove(i);
							continue;
						}
					}					
				}
					
				//---- Any filter prompts -----------
				if(!analyticCorp && hasUserPromptFilters(dbAction, rhb)){
					repList.remove(i);
					continue;
				}
				
				//---- Terms -----------------------
				if(miForm.getReportSearchTags().length > 0 && !tagIds.contains(rhb.getReportId())){					
					repList.remove(i);
					continue;
				}
				
				//------ Subquery ---------------------
				if("SUBQUERY".equals(rhb.getRoleCode())){
					repList.remove(i);
					continue;
				}
				
				//---- Personal ---------------------------
				if("PERSONAL".equals(rhb.getExternalAccessCode()) && !miForm.getIpPerson().equals(rhb.getIpOwner())){
					repList.remove(i);
					continue;
				}
																
				//---- Must have access to views for Java ones -------
				if("JAVA".equals(rhb.getActionFamilyCode()) && !sBean.hasRVAccess(rhb.getViewId(), "READ")){
					repList.remove(i);
					continue;
				}
				
				//---- Must have knowledge base access ------
				if (!sBean.hasKBAccess(rhb.getIpOrg(), "REPORT", rhb.getCategoryCode(), rhb.getSubCategoryCode(), "READ")) {					
					repList.remove(i);
					continue;	
				}
				
				//---- A private report can't be on a corporate dashboard ----------
				if("ORGANISATION".equals(dtForm.getRgb().getOwnerTypeCode()) && "PERSONAL".equals(rhb.getExternalAccessCode())){					
					repList.remove(i);
					continue;
				}
								
				
				//---- No duplicates allowed ----------
				if(removeMap.containsKey(rhb.getReportId())){
					// Last check, so it needs no continue.
					repList.remove(i);
				}
				
			}
			
			//---- Sort by CATEGORY and then NAME ------------
			UtilComparator uComparator = new UtilComparator(new String[]{"CategoryCode",	"ReportName"});
			// Sorted by category code and then report name, ignoring case.
			uComparator.setCaseSensitive(false);
			UtilArray.sortList(repList, uComparator);
						
			miForm.setDashReportList(repList);									
						
		}catch(Exception e){
			logger.error("Error: " + e);
			e.printStackTrace();
			ActionErrors myErrors = new ActionErrors();
			myErrors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.load"));
			return myErrors;
			
		}finally{
			
			try{ if(dbAction != null) dbAction.disconnect();}catch(Exception e){logger.error(e);}
					
		}
		
		logger.debug("searchDashReports() completed successfully");
		return null;
	}
	
	
	public static boolean checkCorpTabAccess(DBAction dbAction, Integer groupId, PersonSearchBean psb, Integer ipOrg, String groupTypeCode){
		boolean orgLevel = false;
		// Any subject type other than PERSON is checked at organisation level.
		if("PERSON".equals(psb.getSubjectType())){
			orgLevel = false;
		} else {
			orgLevel = true;
		}
		return canAccessReportGroup(dbAction, groupId, psb.getIpPerson(), ipOrg, groupTypeCode, orgLevel);		
	}

	public static boolean checkCorpTabAccess(DBAction dbAction, Integer groupId, Integer ipPerson, Integer ipOrg, String groupTypeCode){
		// This overload always checks at person level.
		return canAccessReportGroup(dbAction, groupId, ipPerson, ipOrg, groupTypeCode, false);		
	}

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
					String accessCode = rgm.selectAccessLevelPeople(dbAction, rgb.getGroupId(), includeInactive).get(ipPerson);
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
				if (!checkCorpTabAccess(action, tabs.get(pos), sessBean, "READ")) {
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
					ssrgeb = iterGRB.next();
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
				rgeb = rgeList.get(pos);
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
				String currAccessRole = rgm.selectAccessLevelPeople(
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
			List<ReportGroupBean> tabList = dtf.getSubtabMapAsList();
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
				rgeb = dtf.getSubtabEntityMap().get(subtabId).duplicate();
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
				rgfb = iterRGFB.next();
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



    /**
     * Creates a draft subtab under pParentTab that takes over the parent's short description and
     * style code, then clones the entities of pOriginalTabId into it. Any failure, including
     * errors from addSubtab, surfaces as a single generic error.process.save.
     */
    private static ReportGroupBean copyTab(DBAction pDBA, ReportGroupBean pParentTab,
                                          SessionBean pSessionBean, Integer pOriginalTabId)
                                          throws ActionErrorsException
    {
        DBAction     dba          = pDBA;
        // Records whether this method owns the connection, so commit and disconnect happen here
        // only when no DBAction was passed in.
        boolean      localDBA     = (pDBA == null);
        ReportGroupBean draftTab     = null;
        try
        {
            if (localDBA) dba = new DBAction();
            
            ReportGroupManager        rgm  = new ReportGroupManager();
            ReportGroupEntityManager  rgem = new ReportGroupEntityManager();
            
            DashboardTabForm dtf = new DashboardTabForm();
            dtf.setRgb(pParentTab);
            // A non-null result means the subtab could not be added; the throw lands in the catch
            // below and is replaced by the generic save error.
            ActionErrors ae = DashboardProcess.addSubtab(dba, dtf, pSessionBean);
            if (ae != null) throw new ActionErrorsException(ae);
            
            // Set the subtab details to be the same as the parent tab.
            draftTab = dtf.getSubtab(1);
            draftTab.setShortDescription(pParentTab.getShortDescription());
            draftTab.setStyleCode(pParentTab.getStyleCode());
            // The draft is saved with the parent's style code before the parent's copy is blanked,
            // so the style is never lost between the two updates.
            rgm.updateReportGroup(dba, draftTab);
            
            // Blank the stylecode on the original
            pParentTab.setStyleCode(null);
            rgm.updateReportGroup(dba, pParentTab);
            
            // Clone all the entities within the parent tab
            rgem.cloneReportGroupEntities(dba, pOriginalTabId, draftTab.getGroupId());
            
            // Explicitly remove the tab details from the dashboard definition cache
            DashboardDefinitionCache.getInstance().removeDashboardDefinition(pOriginalTabId);
                        
            // With a caller-supplied connection nothing is committed here; the caller's commit
            // covers the subtab, both updates and the cloned entities.
            if (localDBA) dba.commit();
		}
		catch(Exception e)
		{
			logger.error("Error: " + e);
			e.printStackTrace();
            ActionErrors ae = new ActionErrors();
			ae.add(org.apache.struts.action.ActionErrors.GLOBAL_MESSAGE,
                           new ActionError("error.process.save"));
            throw new ActionErrorsException(ae);
        }
		finally
		{
			try {if (localDBA && dba != null) dba.disconnect();}
			catch (Exception e) {logger.error(e);}
		}	
            
        return draftTab;
    }
    

    /**
     * Returns true when the person has at least one REPORTGROUP favourite for the group. Returns
     * false when there are none or the lookup throws; errors are logged, not reported.
     */
    public static boolean checkTabExistsEditable(Integer pGroupId, Integer pPersonId)
    {
        logger.debug("Entering checkTabExistsEditable()");

        PersonFavouriteManager pfm = new PersonFavouriteManager();
        ArrayList     pfbList      = null;
        DBAction      dba          = null;
        boolean retVal             = false;
		try
		{
            dba = new DBAction();
            pfbList = pfm.selectPersonFavourites(dba, "REPORTGROUP", pPersonId, null, null, pGroupId);
            if(pfbList != null && pfbList.size() > 0)
                return true;
            else
                return false;
		}
		catch(Exception e)
		{
			logger.error("Error: " + e);
			e.printStackTrace();
            ActionErrors ae = new ActionErrors();
			ae.add(org.apache.struts.action.ActionErrors.GLOBAL_MESSAGE,
                           new ActionError("error.process.save"));
		}
		finally
		{
			try {if (dba != null) dba.disconnect();}
			catch (Exception e) {logger.error(e);}
		}	
        logger.debug("checkTabExistsEditable() completed successfully");
        return retVal;

    }
    
    /**
     * Returns the last modifier of the draft. With a publish UUID the draft is looked up directly;
     * otherwise the group is loaded and its publish UUID is used. Returns -1 when no group or
     * draft is found, or on any error.
     */
    public static Integer checkUserEditing(String publishUUID, Integer pGroupId)
    {
        logger.debug("Entering checkTabExistsEditable()");

        PersonFavouriteManager pfm = new PersonFavouriteManager();
        DBAction      dba          = null;
        ReportGroupManager       rgm = new ReportGroupManager();
        ReportGroupBean             reportGroupBean = null;
		try
		{			
            dba = new DBAction();
			if (publishUUID != null)
			{
				reportGroupBean = rgm.selectDraftReportGroup(dba, publishUUID);
			}
			else
			{
            	reportGroupBean = rgm.selectReportGroup(dba, pGroupId);
            	if (reportGroupBean != null)
            	{
            		reportGroupBean = rgm.selectDraftReportGroup(dba, reportGroupBean.getPublishUUID());            		
            	}
            }
            
        	if(reportGroupBean != null)
                return reportGroupBean.getIpLastModifier();
            else
                return -1;            
		}
		catch(Exception e)
		{
			logger.error("Error: " + e);
			e.printStackTrace();
            ActionErrors ae = new ActionErrors();
			ae.add(org.apache.struts.action.ActionErrors.GLOBAL_MESSAGE,
                           new ActionError("error.process.save"));
		}
		finally
		{
			try {if (dba != null) dba.disconnect();}
			catch (Exception e) {logger.error(e);}
		}	
        logger.debug("checkTabExistsEditable() completed successfully");
        return -1;
    }
        
    /**
     * Same draft lookup as checkUserEditing but returns the bean itself. Returns null when nothing
     * is found or on error, and disconnects only a connection it opened.
     */
    public static ReportGroupBean getDraftTab(DBAction pDBA, String publishUUID, Integer pGroupId)
    {
        logger.debug("Entering getDraftTab()");
        DBAction      dba          = pDBA;
        boolean      localDBA     = (pDBA == null);

        ReportGroupManager       rgm = new ReportGroupManager();
        ReportGroupBean             reportGroupBean = null;
		try
		{			
			if (localDBA) dba = new DBAction();

			if (publishUUID != null)
			{
				reportGroupBean = rgm.selectDraftReportGroup(dba, publishUUID);
			}
			else
			{
            	reportGroupBean = rgm.selectReportGroup(dba, pGroupId);
            	if (reportGroupBean != null)
            	{
            		reportGroupBean = rgm.selectDraftReportGroup(dba, reportGroupBean.getPublishUUID());            		
            	}
            }
		}
		catch(Exception e)
		{
			logger.error("Error: " + e);
			e.printStackTrace();
            ActionErrors ae = new ActionErrors();
			ae.add(org.apache.struts.action.ActionErrors.GLOBAL_MESSAGE,
                           new ActionError("error.process.save"));
		}
		finally
		{
			try {if (localDBA && dba != null) dba.disconnect();}
			catch (Exception e) {logger.error(e);}
		}	
        logger.debug("getDraftTab() completed successfully");
        return reportGroupBean;
    }

    /**
     * Makes the session user the last modifier of a DRAFT tab and its SUBTAB children and moves
     * the previous modifier's REPORTDASHBOARD favourites for the tab to the new owner. pDraftTab
     * must not be null: the status check runs outside the try. Errors are logged and not returned.
     */
    public static void takeDraftTabOwnership(SessionBean pSessionBean, ReportGroupBean pDraftTab)
    {
        logger.debug("Entering takeDraftTabOwnership()");
 				// Just taking ownership of the reportgroup
				if (!"DRAFT".equals(pDraftTab.getStatusCode()))
				{

					return;
				}
				DBAction      dba          = null;
				ReportGroupManager       rgm = new ReportGroupManager();
				PersonFavouriteManager   pfm = new PersonFavouriteManager();
				ReportGroupEntityManager rgem = new ReportGroupEntityManager();
				try
				{
					dba = new DBAction();
					// Read before the modifier is overwritten; it is the key for finding the
					// favourites to move.
					Integer oldPerson = pDraftTab.getIpLastModifier();
					
					// One GMT instant is shared by the tab and every subtab so they all carry the
					// same modified time.
					GregorianCalendar now = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
					pDraftTab.setIpLastModifier(pSessionBean.getPrsnBean().getIpPerson());
					pDraftTab.setLastModifiedGMTDateTime(i4DateTime.getAsYYMMDDhhmmss(now));
					rgm.updateReportGroup(dba, pDraftTab);
					ArrayList reportGroupEntityList = rgem.selectReportGroupEntitys(dba, pDraftTab.getGroupId(), "SUBTAB");
					for (Iterator iterator = reportGroupEntityList.iterator(); iterator.hasNext();)
					{
						ReportGroupEntityBean entityBean = (ReportGroupEntityBean) iterator.next();
                        ReportGroupBean subtab = rgm.selectReportGroup(dba, entityBean.getEntityId());
                        subtab.setIpLastModifier(pSessionBean.getPrsnBean().getIpPerson());
                        subtab.setLastModifiedGMTDateTime(i4DateTime.getAsYYMMDDhhmmss(now));
                        rgm.updateReportGroup(dba, subtab);
					}										
					PersonFavouriteBean pfb = new PersonFavouriteBean();
					pfb.setIpPerson(oldPerson);
					pfb.setContentTypeCode("REPORTGROUP");	
					pfb.setContentId(pDraftTab.getGroupId());
					pfb.setFavouriteTypeCode("REPORTDASHBOARD");
					// Matches favourites of the previous modifier only, so favourites other people
					// hold on this tab stay with them.
					ArrayList<PersonFavouriteBean> favouritesToMove = pfm.selectPersonFavourites(dba, pfb);
					// Change ownership of each favourite by deleting it and inserting a copy for the new owner
					for (PersonFavouriteBean oldPfb : favouritesToMove) 
					{
						pfm.deletePersonFavourite(dba, oldPfb);
						PersonFavouriteBean newPfb = oldPfb.duplicate();
						newPfb.setIpPerson(pSessionBean.getPrsnBean().getIpPerson());
						pfm.insertPersonFavourite(dba, newPfb);
					}	
					// The commit is reached only when every update, delete and insert above has
					// succeeded.
					dba.commit();
				}
				catch(Exception e)
				{
					logger.error("Error: " + e);
					e.printStackTrace();
					ActionErrors ae = new ActionErrors();
					ae.add(org.apache.struts.action.ActionErrors.GLOBAL_MESSAGE,
							   new ActionError("error.process.save"));
				}
				finally
				{
					try {if (dba != null) dba.disconnect();}
					catch (Exception e) {logger.error(e);}
				}	
		        logger.debug("takeDraftTabOwnership() completed successfully");
    }


    /**
     * Sets the current tab and its subtabs to OPEN. When the tab replaces a parent, the parent and
     * the subtabs' parents are ARCHIVED and favourites and group dashboards move to the new tab
     * id. Returns null on success or a generic save error.
     */
    public static ActionErrors activateTab(MIForm pMIForm, SessionBean pSessionBean) 
    {
        DBAction         dba = null;
        ReportGroupManager        rgm = null;
        ReportGroupEntityManager rgem = null;
        PersonFavouriteManager    pfm = null;
        TextEntityManager         tem = null;

        logger.debug("Entering activateTab()");        
        // Becomes 1 only when the tab has no publish timestamp yet, which selects DASHPUBLISH
        // instead of DASHACTIVATE for the event.
        int publishFlag = 0;
        try
        { 

        	ReportGroupBean parentTab = null;
        	dba = new DBAction();
        	rgm = new ReportGroupManager();
        	pfm = new PersonFavouriteManager();
        	rgem = new ReportGroupEntityManager();
        	tem = new TextEntityManager();
        	
			// Change the status to Active
			GregorianCalendar now = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
			DashboardTabForm dtf = pMIForm.getCurrentTab();
        	ReportGroupBean rgb = dtf.getRgb();
        	// A null or zero parent group id means this tab replaces nothing, and every archive
        	// and favourite-switch step below is skipped.
        	if (rgb.getParentGroupId() != null && !Const.ZERO.equals(rgb.getParentGroupId()))
        	{
        		parentTab = rgm.selectReportGroup(dba, rgb.getParentGroupId());
        	}
        	// Mark the translation as changed, or else carry over the parent's translation status
        	if ("changed".equals(pMIForm.getTranslationChangedStatus()))
        	{
        		rgb.setTranslationStatusCode("CHANGED");
        	}
        	else if (parentTab != null)
        	{
        		rgb.setTranslationStatusCode(parentTab.getTranslationStatusCode());
        		rgb.setTranslationTimestamp(parentTab.getTranslationTimestamp());
        	}
 			// Computed once so the tab and all its subtabs get the same modified time.
 			BigDecimal modifiedDateTime = i4DateTime.getAsYYMMDDhhmmss(now);
			rgb.setStatusCode("OPEN");
        	rgb.setLastModifiedGMTDateTime(modifiedDateTime);
        	rgb.setIpLastModifier(pMIForm.getIpPerson());
			if (rgb.getPublishTimestamp() == null)
			{
				publishFlag = 1;
				rgb.setPublishTimestamp(new Timestamp(System.currentTimeMillis())); 
			}
        	rgm.updateReportGroup(dba, rgb);
        	
        	// Mark all of the subtabs as active also.
	        for (ReportGroupBean childTab : dtf.getSubtabMapAsList()) 
	        {
	        	childTab.setStatusCode("OPEN");
	        	childTab.setLastModifiedGMTDateTime(modifiedDateTime);
	        	childTab.setIpLastModifier(pMIForm.getIpPerson());
	        	if (childTab.getPublishTimestamp() == null)
	        		childTab.setPublishTimestamp(new Timestamp(System.currentTimeMillis())); 
	        	rgm.updateReportGroup(dba, childTab);
				// Subtabs without a parent id have no comment source to update.
				if(childTab.getParentGroupId() != null)
	        	   tem.updateCommentSourceId(dba, childTab.getParentGroupId(), childTab.getGroupId(), ActivityCommentModel.SourceTypeCode.DISCUSSION_DASHBOARD.toString());
			}

	        if (parentTab != null)
	        {
	        	// Set the replaced tab to be archived.  
				parentTab.setStatusCode("ARCHIVED");
				parentTab.setLastModifiedGMTDateTime(i4DateTime.getAsYYMMDDhhmmss(now));
	        	parentTab.setIpLastModifier(pMIForm.getIpPerson());
				rgm.updateReportGroup(dba, parentTab);
				
	        	// Switch the person Favourites - best done on the MIForm to keep list in sync
		        for (int i = pMIForm.getTabList().size() - 1; i >= 0; i--) 
		        {
					dtf = pMIForm.getTabList().get(i);
					// If this is the favourite for this tab 
					if (dtf.getRgb().getGroupId().equals(parentTab.getGroupId()) && dtf.getPfb() != null)
					{
						// Remove the old favourite
						pfm.deletePersonFavourite(dba, dtf.getPfb());
						// Shift the sequence across on the person's favourites
						pfm.updatePersonFavourites(dba, "REPORTGROUP", rgb.getGroupId(), null, true, dtf.getPfb().getSequenceNumber());
						pMIForm.getTabList().remove(i);		
						// Trigger the dashboard to reload
						pMIForm.setReloadDashboard(true);
					}
		        }
				
	        	// Mark all of the subtabs' parents as Archived also ( The tab's subtabs parents are the subtabs of the tab it replaced).
		        for (ReportGroupBean childTab : dtf.getSubtabMapAsList()) 
		        {
		        	// Subtabs with a null or zero parent had nothing replaced and are skipped.
		        	if (childTab.getParentGroupId() != null && !Const.ZERO.equals(childTab.getParentGroupId()))
		        	{
			        	ReportGroupBean parentSubtab = rgm.selectReportGroup(dba, childTab.getParentGroupId());
			        	parentSubtab.setStatusCode("ARCHIVED");
			        	parentSubtab.setLastModifiedGMTDateTime(i4DateTime.getAsYYMMDDhhmmss(now));
			        	parentSubtab.setIpLastModifier(pMIForm.getIpPerson());
			        	rgm.updateReportGroup(dba, parentSubtab);
		        	}
				}
	        	        	
	        	// Any Person Favourites on the Parent tab must be switched to the new tab
	        	pfm.updatePersonFavourites(dba, "REPORTGROUP", parentTab.getGroupId(), rgb.getGroupId(), true);
				// Group dashboards that reference the archived tab id are updated to reference the
				// new tab id, matching the favourite switch above.
				rgem.updateGroupDashboards(dba, parentTab.getGroupId(), rgb.getGroupId());
			}

	        if ("ORGANISATION".equals(rgb.getOwnerTypeCode()))
	        {
				// Need to restore any deleted dashboard openings
				for (int i = 0; i < dtf.getEntityList().size(); i++)
				{
					ReportGroupEntityBean reportGroupEntityBean = dtf.getEntityList().get(i);
					reportGroupEntityBean.setPortletStatusCode("RESTORED");
					// Only entities whose change stat is 1 are written; the reset stops a later
					// save from writing the same entity again.
					if (reportGroupEntityBean.getEBChangeStat() == EntityBean.EBC_UPDATE)
					{
						rgem.updateReportGroupEntity(dba, reportGroupEntityBean);
						reportGroupEntityBean.resetEBChangeStat();
					}
				}
	        }
	        
        	Map params = new HashMap();
        	params.put("reportgroup", rgb.getGroupId());
		// The new tab's group id is passed in the params map and also as the last argument.
		MIReportProcess.createEvent(dba, "REPORT", publishFlag == 1 ? "DASHPUBLISH" : "DASHACTIVATE", params, pSessionBean.getPrsnBean().getIpPerson(),
					    rgb.getGroupId(), pSessionBean.getOrgBean().getIpOrg(), pSessionBean.getRemoteHost(), rgb.getGroupId());
	        
	        
    		// One commit covers the status changes, archiving, favourite moves and the event, so a
    		// failure anywhere leaves none of them committed.
    		dba.commit();
        }
		catch(Exception e)
		{
			logger.error("Error: " + e);
			e.printStackTrace();
            ActionErrors ae = new ActionErrors();
			ae.add(org.apache.struts.action.ActionErrors.GLOBAL_MESSAGE,
                           new ActionError("error.process.save"));
            return ae;
		}
		finally
		{
			try {if (dba != null) dba.disconnect();}
			catch (Exception e){logger.error(e);}
            
            // Explicitly remove the tab details from the dashboard definition cache
            DashboardDefinitionCache ddc = DashboardDefinitionCache.getInstance();
            // Runs in finally, so both the tab and the tab it replaced are evicted from the cache
            // even when activation failed.
            ddc.removeDashboardDefinition(pMIForm.getCurrentTab().getRgb().getGroupId());
            ddc.removeDashboardDefinition(pMIForm.getCurrentTab().getRgb().getParentGroupId());

		}	
        
        logger.debug("activateTab() completed successfully");
        return null;
    }

    
    /**
     * Swaps the current tab with the nearest visible tab to its left, then renumbers favourites
     * from 1 in list order. Example: [A, hidden H, B] with B current becomes [B, H, A], and the
     * favourites get 1, 2, 3 in that order. Returns null without touching the database when there
     * is no current tab, it is not in the list, or no visible tab lies to its left.
     */
    public static ActionErrors moveTabLeft(MIForm pMIForm, SessionBean pSessionBean)
    {
        DBAction         dba = null;
        logger.debug("Entering moveTabLeft()");
        try
        {
            DashboardTabForm thisTab = pMIForm.getCurrentTab();
            if (thisTab == null) return null;
            ReportGroupBean thisReportGroupBean = thisTab.getRgb();
            int currentPosition = -1;
            for (int i = 0; i < pMIForm.getTabList().size(); i++)
            {
                ReportGroupBean reportGroupBean = pMIForm.getTabList().get(i).getRgb();
                if (thisReportGroupBean.getGroupId().equals(reportGroupBean.getGroupId()))
                {
                    currentPosition = i;
                    break;
                }                    
            }
            if (currentPosition < 0) return null;
            
            int newPositionToMoveTo = -1;
            for (int i = currentPosition - 1; i >= 0; i--)
            {
                DashboardTabForm dTabForm = pMIForm.getTabList().get(i);
                if (!dTabForm.isHidden())
                {
                   newPositionToMoveTo = i;
                   break;
                }
            }
            if (newPositionToMoveTo < 0) return null;
            
            // Opened only once a move is certain, so the no-op exits need no connection.
            dba = new DBAction();
            
            pMIForm.getTabList().set(currentPosition, pMIForm.getTabList().get(newPositionToMoveTo));
            pMIForm.getTabList().set(newPositionToMoveTo, thisTab);

            for (int i = 0; i < pMIForm.getTabList().size(); i++) 
            { 
                // Assign the favourite details of this new position into the person favourites object
                DashboardTabForm dTabForm = pMIForm.getTabList().get(i);
                PersonFavouriteBean personFavourite = dTabForm.getPfb();
                if (personFavourite != null)
                {
    	            // Sequences are 1-based: the tab at index 0 gets 1. Tabs without a favourite
    	            // still use up their index.
    	            personFavourite.setSequenceNumber(new Integer(i + 1));
    	            
    	            ActionErrors ae = MIReportProcess.savePersonFavourite(dba, personFavourite, pSessionBean);
    	            // Returns before the commit; the in-memory swap has already been applied to
    	            // the tab list.
    	            if (ae != null) return ae;	            
                }
            }
            dba.commit();                
		}
		catch(Exception e)
		{
			logger.error("Error: " + e);
			e.printStackTrace();
            ActionErrors ae = new ActionErrors();
			ae.add(org.apache.struts.action.ActionErrors.GLOBAL_MESSAGE,
                           new ActionError("error.process.load"));
            return ae;
		}
		finally
		{
			try {if (dba != null) dba.disconnect();}
			catch (Exception e) {logger.error(e);}
		}	
        
        logger.debug("moveTabLeft() completed successfully");
        return null;
	 }   
    
    /**
     * Mirror of moveTabLeft: swaps with the nearest visible tab to the right and renumbers
     * favourites from 1. Returns null without any database work when no move is possible.
     */
    public static ActionErrors moveTabRight(MIForm pMIForm, SessionBean pSessionBean)
    {
        DBAction         dba = null;
        logger.debug("Entering moveTabRight()");
        try
        {
            DashboardTabForm thisTab = pMIForm.getCurrentTab();
            if (thisTab == null) return null;
            
            int currentPosition = -1;
            for (int i = 0; i < pMIForm.getTabList().size(); i++)
            {
            	DashboardTabForm dTabForm = pMIForm.getTabList().get(i);                
                if (thisTab.getRgb().getGroupId().equals(dTabForm.getRgb().getGroupId()))
                {
                    currentPosition = i;
                    break;
                }                    
            }
            if (currentPosition < 0) return null;
            
            int newPositionToMoveTo = -1;
            for (int i = currentPosition + 1; i < pMIForm.getTabList().size(); i++)
            {
                DashboardTabForm dTabForm = pMIForm.getTabList().get(i);
                if (!dTabForm.isHidden())
                {
	                newPositionToMoveTo = i;
	                break;
                }
            }
            if (newPositionToMoveTo < 0) return null;
            
            dba = new DBAction();
            pMIForm.getTabList().set(currentPosition, pMIForm.getTabList().get(newPositionToMoveTo));
            pMIForm.getTabList().set(newPositionToMoveTo, thisTab);

            for (int i = 0; i < pMIForm.getTabList().size(); i++) 
            { 
                // Assign the favourite details of this new position into the person favourites object
                DashboardTabForm dTabForm = pMIForm.getTabList().get(i);
                PersonFavouriteBean personFavourite = dTabForm.getPfb();
                if (personFavourite != null)
                {
    	            personFavourite.setSequenceNumber(new Integer(i + 1));
    	            
    	            ActionErrors ae = MIReportProcess.savePersonFavourite(dba, personFavourite, pSessionBean);
    	            if (ae != null) return ae;	            
                }
            }
            dba.commit();                
		}
		catch(Exception e)
		{
			logger.error("Error: " + e);
			e.printStackTrace();
            ActionErrors ae = new ActionErrors();
			ae.add(org.apache.struts.action.ActionErrors.GLOBAL_MESSAGE,
                           new ActionError("error.process.load"));
            return ae;
		}
		finally
		{
			try {if (dba != null) dba.disconnect();}
			catch (Exception e) {logger.error(e);}
		}	
        
        logger.debug("moveTabLeft() completed successfully");
        return null;
	 }   
    
    
    /**
     * Adds a REPORTDASHBOARD favourite for the group after the person's highest sequence number.
     * Example: existing sequences 1 and 4 give 5; no existing favourites give 1. If the group is
     * already a favourite, nothing is inserted.
     */
    public static ActionErrors addFavourite(Integer pPersonId, Integer pGroupId, String pCreateBy)
    {
        DBAction         dba = null;

        logger.debug("Entering addFavourite()");
        try
        {
        	dba = new DBAction();
			
            // Fetch list of personFavourites for new user to see what sequences they have used, then use next one up.
            PersonFavouriteManager pfm = new PersonFavouriteManager();
            PersonFavouriteBean pfbToLookFor = new PersonFavouriteBean();
            pfbToLookFor.setIpPerson(pPersonId);
            pfbToLookFor.setContentTypeCode("REPORTGROUP");
            pfbToLookFor.setFavouriteTypeCode("REPORTDASHBOARD");
            ArrayList pfbList = pfm.selectPersonFavourites(dba, pfbToLookFor);
            
            int highestSequenceNumber = 0;
            
            boolean foundExisting = false ;
            
            for (Iterator iterator = pfbList.iterator(); iterator.hasNext();)
            {
                PersonFavouriteBean pfb = (PersonFavouriteBean) iterator.next();
                
                if (pfb.getContentId().equals(pGroupId))
                {
                	// Stops the scan early; the highest sequence is then incomplete, but it is not
                	// used because no insert follows.
                	foundExisting = true;
                	break;
                }
                
                // Favourites with a null sequence number are ignored when picking the next number.
                if (pfb.getSequenceNumber() != null && pfb.getSequenceNumber().intValue() > highestSequenceNumber)
                {
                    highestSequenceNumber = pfb.getSequenceNumber().intValue();
                }
            }
            
            if (!foundExisting)
	        {
	            PersonFavouriteBean personFavourite = new PersonFavouriteBean();
	            personFavourite.setIpPerson(pPersonId);
	            personFavourite.setContentTypeCode("REPORTGROUP");
	            personFavourite.setContentId(pGroupId);
	            personFavourite.setStartDate(i4DateTime.getCurrentDate("GMT"));
	            personFavourite.setStartTimestamp(new Timestamp(System.currentTimeMillis()));
	            personFavourite.setCreateByCode(pCreateBy);
	            personFavourite.setFavouriteTypeCode("REPORTDASHBOARD");
	            personFavourite.setSequenceNumber(new Integer(highestSequenceNumber + 1));
	            
	            pfm.insertPersonFavourite(dba, personFavourite);
	        }
            dba.commit();                
		}
		catch(Exception e)
		{
			logger.error("Error: " + e);
			e.printStackTrace();
            ActionErrors ae = new ActionErrors();
			ae.add(org.apache.struts.action.ActionErrors.GLOBAL_MESSAGE,
                           new ActionError("error.process.save"));
            return ae;
		}
		finally
		{
			try {if (dba != null) dba.disconnect();}
			catch (Exception e) {logger.error(e);}
		}	
        
        logger.debug("addFavourite() completed successfully");
        return null;
	 }


    /***************************************************************************
     * Adds an inbox text for a dashboard to a specific person's favourites.
     *
     * @param rgb - The dashboard report group
     * @param session
     * @param prsnBean - The receiving person
     * @param bannerText - The text to add
     * @return ActionErrors - Null if all went well
     **************************************************************************/
    public static ActionErrors addDistributeDashboardInbox(ReportGroupBean rgb, SessionBean session,
            PersonSearchBean prsnBean, String bannerText)
    {
        ActionErrors actionErrors = null;
        DBAction b = null;
        logger.debug("Entering addDistributeDashboardInbox()");

        try
        {
            b = new DBAction();
            
            // Add the text
            TextEntityBean teb = new TextEntityBean();
            teb.setSourceId(rgb.getGroupId());
            teb.setSourceTypeCode("DASHBOARD");
            teb.setIpOrg(session.getPersonSearchIpOrg());
            teb.setIpPerson(session.getPrsnBean().getIpPerson());
            teb.setStatusCode("OPEN");
            teb.setTextTypeCode("INBOX");
            teb.setAccessCode("GLOBAL");

            // Save it to the database
            TextProcess tp = new TextProcess();
            // The text is saved on b but not committed until the favourite below is saved. Any
            // error throws, so neither is committed.
            actionErrors = tp.saveText(b, null, bannerText, teb);

            if (actionErrors != null)
            {
                throw new ActionErrorsException(actionErrors);
            }

            PersonFavouriteBean pufb = new PersonFavouriteBean();
            pufb.setContentTypeCode("DASHBOARD");
            pufb.setContentId(rgb.getGroupId());
            pufb.setFavouriteTypeCode("INBOX");
            pufb.setPortletStatusCode("UNREAD");
            pufb.setCreateByCode("DISTRIBUTE");

            pufb.setStartDate(i4DateTime.getCurrentDate("GMT"));
            pufb.setStartTimestamp(new java.sql.Timestamp(System.currentTimeMillis()));
            pufb.setIpPerson(prsnBean.getIpPerson());
            pufb.setCreatorId(session.getPrsnBean().getIpPerson());
            // This links the favourite to the text saved above, so the text id is read only after
            // saveText has run. The text is created for the sender's person and organisation,
            // while the favourite belongs to the receiving person.
            pufb.setTextEntityId(teb.getTextId());

            // The favourite is saved with a null connection instead of b.
            actionErrors = MIReportProcess.savePersonFavourite(null, pufb, session, false);

            if (actionErrors == null)
            {
                b.commit();
            }
            else
            {
                throw new ActionErrorsException(actionErrors);
            }
        }
        catch (Exception e)
        {
            logger.error("Error: " + e);
            e.printStackTrace();
            actionErrors = new ActionErrors();
            actionErrors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"));
            return actionErrors;
        }
        finally
        {
            try
            {
                if (b != null)
                {
                    b.disconnect();
                }
            }
            catch (Exception e)
            {
                logger.error(e);
            }
        }
        logger.debug("addDistributeDashboardInbox() completed successfully");

        return actionErrors;

    } // End of method addDistributeDashboardInbox()


    /***************************************************************************
     * Deletes a corporate tab, including its parent when it is a draft.
     *
     * @param tabId
     * @param session
     * @return ActionErrors
     **************************************************************************/

    public static ActionErrors deleteCorpTab(Integer tabId, SessionBean session)
    {
        // Defaults reverse to true, so a draft with a parent also takes its parent with it.
        return deleteCorpTab(tabId, session, true);
    } // End of method deleteCorpTab()
    
    /**
     * With reverse set, deleting a draft that has a parent also deletes the parent and all subtabs
     * of both. Favourites are removed in every case except a paired tab with reverse false.
     */
    public static ActionErrors deleteCorpTab(Integer tabId, SessionBean session, boolean reverse)
    {
        DBAction b = null;
        ReportGroupBean rgb = null;
        ReportGroupBean rgb2 = null;
        ActionErrors actionErrors = null;
        logger.debug("Entering deleteCorpTab()");

        try
        {
            b = new DBAction();
            ReportGroupManager rgm = new ReportGroupManager();
            PersonFavouriteManager pfm = new PersonFavouriteManager();
            ReportGroupEntityManager rgem = new ReportGroupEntityManager();
            BigDecimal systemTime = i4DateTime.getCurrentDateTime();
            java.sql.Date currentDate = i4DateTime.getCurrentDate(session.getUserLocalTimeZoneCode());
            boolean isDraftVersion = false;
            boolean hasParent = false;
            boolean draftVersionExists = false;

            rgb = rgm.selectReportGroup(b, tabId);

            if ("DRAFT".equals(rgb.getStatusCode()))
            {
                isDraftVersion = true;

                // A parent id of zero counts as no parent, the same as null.
                if (rgb.getParentGroupId() != null && !rgb.getParentGroupId().equals(Integer.valueOf(0)))
                {
                    hasParent = true;
                }
            }
            else
            {
                // Published and draft versions share a publish UUID. This looks up the draft of a
                // published tab only to decide about favourites.
                rgb2 = rgm.selectDraftReportGroup(b, rgb.getPublishUUID());
                if (rgb2 != null)
                {
                    draftVersionExists = true;
                }
            }

            // The association between report groups and sub tabs
            ArrayList<ReportGroupEntityBean> correlation = null;
            ArrayList<ReportGroupBean> subtabs = new ArrayList<ReportGroupBean>();
            HashSet<Integer> processedIds = new HashSet<Integer>();

            // Mark the tab as deleted
            rgb.setStatusCode("DELETED");
            rgb.setEndDate(currentDate);
            rgb.setLastModifiedGMTDateTime(systemTime);
            rgb.setIpLastModifier(session.getPrsnBean().getIpPerson());
            rgm.updateReportGroup(b, rgb);
            processedIds.add(rgb.getGroupId());

            // Searches for all subtabs associated with the original report group
            correlation = rgem.selectReportGroupEntitys(b, rgb.getGroupId(), "SUBTAB");

            // Subtabs are collected one level deep. A subtab id whose group cannot be selected is
            // skipped.
            for (ReportGroupEntityBean group : correlation)
            {
                ReportGroupBean subtab = rgm.selectReportGroup(b, group.getEntityId());

                if (subtab != null)
                {
                    subtabs.add(subtab);
                }
            }

            // Only a draft with a non-zero parent, and only when reverse is true, also deletes the
            // parent group and its subtabs. A published tab that has a draft never deletes that
            // draft here; draftVersionExists only affects favourite removal.
            if (isDraftVersion && reverse && hasParent)
            {
                Integer parentId = rgb.getParentGroupId();

                // Marks the parent report group as deleted and collects its
                // subtabs
                rgb2 = rgm.selectReportGroup(b, parentId);

                rgb2.setStatusCode("DELETED");
                rgb2.setEndDate(currentDate);
                rgb2.setLastModifiedGMTDateTime(systemTime);
                rgb2.setIpLastModifier(session.getPrsnBean().getIpPerson());
                rgm.updateReportGroup(b, rgb2);
                processedIds.add(rgb2.getGroupId());

                correlation = rgem.selectReportGroupEntitys(b, parentId, "SUBTAB");

                for (ReportGroupEntityBean group : correlation)
                {
                    ReportGroupBean subtab = rgm.selectReportGroup(b, group.getEntityId());

                    if (subtab != null)
                    {
                        subtabs.add(subtab);
                    }
                }
            }

            // Delete all collected subtabs
            Iterator<ReportGroupBean> it = subtabs.iterator();
            while (it.hasNext())
            {
                ReportGroupBean group = it.next();

                group.setEndDate(currentDate);
                group.setLastModifiedGMTDateTime(systemTime);
                group.setIpLastModifier(session.getPrsnBean().getIpPerson());
                group.setStatusCode("DELETED");

                actionErrors = saveReportGroup(b, group, session);

                if (actionErrors != null)
                {
                    // Returning here skips the commit, and the finally block still disconnects.
                    // Groups already updated on b in this call are never committed by this method.
                    return actionErrors;
                }
                processedIds.add(group.getGroupId());
            }

            // Remove the person favourites of the tab
            if ((isDraftVersion && !hasParent) || (!draftVersionExists && !isDraftVersion)
                    || (isDraftVersion && hasParent && reverse) || (!isDraftVersion && draftVersionExists && reverse))
            {
                // Favourites are kept only when reverse is false and the tab is half of a
                // draft/published pair, that is a draft with a parent or a published tab that has
                // a draft. In every other case, including the two-argument overload where reverse
                // is true, the favourites of this tab are deleted.
                pfm.deletePersonFavourites(b, "REPORTGROUP", rgb.getGroupId());
            }

            // Create an event so we can track dashboard events
            Map<String, Integer> eventParamMap = new HashMap<String, Integer>();
            eventParamMap.put("reportgroup", rgb.getGroupId());
            MIReportProcess.createEvent(b, "REPORT", "DASHREMOVED", eventParamMap,
                    session.getPrsnBean().getIpPerson(), rgb.getGroupId(), 
                    session.getOrgBean().getIpOrg(), session.getRemoteHost(), rgb.getGroupId());

            // Every group id marked deleted above is evicted, including the parent and subtabs.
            // Eviction runs before the commit, so if the commit throws, the entries are already
            // gone from the cache.
            DashboardDefinitionCache dc = DashboardDefinitionCache.getInstance();
            Iterator<Integer> itr = processedIds.iterator();
            
            while (itr.hasNext())
            {
                dc.removeDashboardDefinition(itr.next());
            }
            
            b.commit();

        }
        catch (Exception e)
        {
            logger.error("Error: " + e);
            e.printStackTrace();
            actionErrors = new ActionErrors();
            actionErrors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"));
            return actionErrors;
        }
        finally
        {
            try
            {
                if (b != null)
                {
                    b.disconnect();
                }
            }
            catch (Exception e)
            {
                logger.error(e);
            }
        }
        logger.debug("deleteCorpTab() completed successfully");

        return actionErrors;
    } // End of method deleteCorpTab()


    /***************************************************************************
     * Deletes a private or draft tab with its subtabs and removes it from the
     * person's favourites.
     *
     * @param dashboard - The tab to delete
     * @param form - The MI Form object
     * @param session
     *
     * @return ActionErrors - Null if all went well
     *
     **************************************************************************/
    public static ActionErrors deletePrivateTabOrDraft(DashboardTabForm dashboard, MIForm form,
            SessionBean session)
    {
        ActionErrors actionErrors = null;
        HashSet<Integer> processedIds = new HashSet<Integer>();

        // Groups are marked deleted only for person-owned tabs or drafts. A corporate published
        // tab skips this block and only loses this person's favourite below.
        if ("PERSON".equals(dashboard.getRgb().getOwnerTypeCode())
           || "DRAFT".equals(dashboard.getRgb().getStatusCode()))
        {
            // Switch personal reports to dashboard display
            for (ReportContext reportContext : dashboard.getReportContexts())
            {
                ReportWrapperBean rwb = reportContext.getReport();

                if ("PERSONAL".equals(rwb.getReportHeader().getExternalAccessCode()))
                {
                    rwb.getReportHeader().setDisplayMethodCode("DASHBOARD");
                    actionErrors = ReportHeaderProcess.saveReportHeader(null, rwb.getReportHeader(),
                            form.getIpPerson(), false, false);

                    if (actionErrors != null)
                    {
                        return actionErrors;
                    }
                }
            }

            // Turns report group status to delete as well as removes it from
            // cache
            DashboardDefinitionCache dc = DashboardDefinitionCache.getInstance();
            java.sql.Date currentDate = i4DateTime.getCurrentDate(session.getUserLocalTimeZoneCode());
            dashboard.getRgb().setEndDate(currentDate);
            dashboard.getRgb().setStatusCode("DELETED");
            // Each save here gets a null connection, not one shared across the steps. An error
            // returns at once and the remaining subtabs, cache evictions and favourite removal are
            // skipped.
            actionErrors = saveReportGroup(null, dashboard.getRgb(), session);

            if (actionErrors != null)
            {
                return actionErrors;
            }
            processedIds.add(dashboard.getRgb().getGroupId());

            // Deletes Subtabs
            for (ReportGroupBean rgb : dashboard.getSubtabMapAsList())
            {
                rgb.setEndDate(currentDate);
                rgb.setStatusCode("DELETED");
                actionErrors = saveReportGroup(null, rgb, session);

                if (actionErrors != null)
                {
                    return actionErrors;
                }
                processedIds.add(rgb.getGroupId());
            }
            
            Iterator<Integer> it = processedIds.iterator();
            
            while (it.hasNext())
            {
                dc.removeDashboardDefinition(it.next());
            }
        }

        PersonFavouriteBean pfb = new PersonFavouriteBean();
        pfb.setIpPerson(form.getIpPerson());
        pfb.setContentTypeCode("REPORTGROUP");
        pfb.setContentId(dashboard.getRgb().getGroupId());
        pfb.setFavouriteTypeCode("REPORTDASHBOARD");

        pfb.setEBChangeStat(EntityBean.EBC_DELETE);
        actionErrors = MIReportProcess.savePersonFavourite(null, pfb, session);

        if (actionErrors != null)
        {
            return actionErrors;
        }

        // Show the parent tab again
        if (dashboard.getRgb().getParentGroupId() != null
           && !Const.ZERO.equals(dashboard.getRgb().getParentGroupId()))
        {
            // Only the first tab whose group id matches the parent is unhidden. A parent id of
            // zero means there is no parent.
            for (DashboardTabForm tab2 : form.getTabList())
            {
                if (tab2.getRgb().getGroupId().equals(dashboard.getRgb().getParentGroupId()))
                {
                    tab2.setHidden(false);
                    break;
                }
            }
        }

        return actionErrors;
    } // End of method deletePrivateTabOrDraft()


    /***************************************************************************
     * Adds a new subtab to a dashboard tab.
     *
     * @param b - The database connection, or null to open a new one
     * @param form
     * @param session
     *
     * @return ActionErrors - Null if all went well
     *
     **************************************************************************/
    public static ActionErrors addSubtab(DBAction b, DashboardTabForm form, SessionBean session)
    {
        ActionErrors actionErrors = null;
        boolean passedInConnection = true;
        logger.debug("Entering addSubtab()");

        try
        {
            if (b == null)
            {
                b = new DBAction();
                passedInConnection = false;
            }

            ReportGroupManager rgm = new ReportGroupManager();
            ReportGroupEntityManager rgem = new ReportGroupEntityManager();
            ReportGroupFormatManager rgfm = new ReportGroupFormatManager();
            ReportGroupBean rgb = new ReportGroupBean();

            rgb.setStartDate(new java.sql.Date(System.currentTimeMillis()));
            rgb.setEndDate(Const.HIGH_DATE);
            rgb.setStatusCode("DRAFT");
            rgb.setShortDescription(UtilString.getResourceString("mi.text.new.tab"));
            rgb.setLanguageCode("EN");
            rgb.setLastModifiedGMTDateTime(i4DateTime.getCurrentDateTime());
            rgb.setIpLastModifier(session.getPrsnBean().getIpPerson());
            rgb.setStyleCode("TWO");

            ReportGroupEntityBean rgeb = null;
            rgb.setGroupTypeCode("SUBTAB");

            // The id must be set before the insert, because the entity row below refers to it as
            // its entity id.
            rgb.setGroupId(SeqManager.getNextObjectiveId(b));
            rgb.setIpCreator(session.getPrsnBean().getIpPerson());
            rgb.setPublishUUID(UUID.randomUUID().toString());
            rgb.setAdhocEmailEnabled(false);
            rgb.setBroadcastSecurityCode("UNSECURE");
            rgm.insertReportGroup(b, rgb);
            rgb.resetEBChangeStat();

            rgeb = new ReportGroupEntityBean();
            rgeb.setGroupId(form.getRgb().getGroupId());
            rgeb.setEntityId(rgb.getGroupId());
            rgeb.setEntityTypeCode("SUBTAB");
            rgeb.setPortletStatusCode("OPEN");
            rgeb.setColumnNumber(0);

            Integer subtabSeqNumber = Integer.valueOf(1);

            // New subtabs are numbered one past the current count. For example, two existing
            // subtabs give sequence 3, and an empty map gives 1.
            if (!form.getSubtabEntityMap().isEmpty())
            {
                subtabSeqNumber = Integer.valueOf(form.getSubtabEntityMap().size() + 1);
            }
            rgeb.setSequenceNumber(subtabSeqNumber);
            rgeb.setStartDate(new java.sql.Date(System.currentTimeMillis()));
            // This overrides the OPEN status set above, so the row is inserted with an empty
            // portlet status.
            rgeb.setPortletStatusCode("");
            rgeb.setPortalHeight(0);
            rgeb.setRowNumber(0);
            rgem.insertReportGroupEntity(b, rgeb);
            rgeb.resetEBChangeStat();

            // Both maps are keyed by the new group id, and the new subtab becomes the current one.
            form.getSubtabMap().put(rgb.getGroupId(), rgb);
            form.getSubtabEntityMap().put(rgb.getGroupId(), rgeb);

            form.setCurrentSubtabId(rgb.getGroupId());

            // For the first subtab, adds the SUBTABS format switched off
            if (Const.UNO.equals(subtabSeqNumber))
            {
                ReportGroupFormatBean rfb = new ReportGroupFormatBean();
                rfb.setGroupId(form.getRgb().getGroupId());
                rfb.setEntityTypeCode("REPORTGROUP");
                rfb.setEntityId(form.getRgb().getGroupId());
                rfb.setFormatKey("SUBTABS");
                rfb.setFormatValue("OFF");
                rgfm.insertReportGroupFormat(b, rfb);
                form.setSubtabs(rfb);
            }

            if (!passedInConnection)
            {
                b.commit();
            }
        }
        catch (Exception e)
        {
            logger.error("Error: " + e);
            e.printStackTrace();
            actionErrors = new ActionErrors();
            actionErrors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"));
            return actionErrors;
        }
        finally
        {
            try
            {
                // A connection supplied by the caller is neither committed nor disconnected here.
                // The caller owns it and must commit it.
                if (b != null && !passedInConnection)
                {
                    b.disconnect();
                }
            }
            catch (Exception e)
            {
                logger.error(e);
            }
        }
        logger.debug("addSubtab() completed successfully");
        return actionErrors;
    } // End of method addSubtab()


    /***************************************************************************
     * The method is used to create a brand new report group
     *
     * @param form - The MI Form object
     * @param session
     * @param groupType - The group type code
     * @return ActionErrors - Null if all went well
     **************************************************************************/
    public static ActionErrors createTab(MIForm form, SessionBean session, String groupType)
    {
        ActionErrors actionErrors = null;
        DBAction b = null;

        ReportGroupBean rgb = null;
        ReportGroupManager rgm = null;
        PersonFavouriteBean pfb = null;
        PersonFavouriteManager pfm = null;
        logger.debug("Entering createTab()");

        try
        {
            b = new DBAction();

            // Creates the report group
            rgm = new ReportGroupManager();
            pfm = new PersonFavouriteManager();

            rgb = new ReportGroupBean();
            rgb.setGroupTypeCode(groupType);
            rgb.setStartDate(new java.sql.Date(System.currentTimeMillis()));
            rgb.setEndDate(Const.HIGH_DATE);
            rgb.setStatusCode("DRAFT");
            rgb.setShortDescription(UtilString.getResourceString("mi.text.new.tab"));
            rgb.setLanguageCode("EN");
            rgb.setLastModifiedGMTDateTime(i4DateTime.getCurrentDateTime());
            rgb.setIpLastModifier(form.getIpPerson());

            // Both branches make the organisation the owner. Only the access code differs:
            // UNSECURE with DASHPUBLIC create rights, otherwise ACCESSLEVEL.
            if (session.getCurrRole().isCRUD("DASHPUBLIC", null, "C"))
            {
                rgb.setOwnerTypeCode("ORGANISATION");
                rgb.setIpOwner(form.getIpOrg());
                rgb.setAccessCode("UNSECURE");
            }
            else
            {
                rgb.setOwnerTypeCode("ORGANISATION");
                rgb.setIpOwner(form.getIpOrg());
                rgb.setAccessCode("ACCESSLEVEL");
            }
            rgb.setAdhocEmailEnabled(false);
            rgb.setBroadcastSecurityCode("UNSECURE");

            Map<String, String> returnCodes = new HashMap<String, String>();
            // If this call returns errors, the codes stay unset and the nocategory error below
            // replaces those errors. Nothing has been inserted at that point, and the finally
            // block still disconnects.
            if ((actionErrors = MIReportProcess.getCategorySubCategoryForNew(form, session,
                    returnCodes)) == null)
            {
                rgb.setCategoryCode(returnCodes.get("CATEGORY"));
                rgb.setSubCategoryCode(returnCodes.get("SUBCATEGORY"));
            }

            if (UtilString.isNullOrEmpty(rgb.getCategoryCode())
               || UtilString.isNullOrEmpty(rgb.getSubCategoryCode()))
            {
                actionErrors = new ActionErrors();
                actionErrors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError(
                        "mi.text.dashboard.nocategory.msg"));
                return actionErrors;
            }

            // Set the new report group on the form
            form.setRgb(rgb);

            rgb.setGroupId(SeqManager.getNextObjectiveId(b));
            rgb.setIpCreator(session.getPrsnBean().getIpPerson());
            rgb.setPublishUUID(UUID.randomUUID().toString());
            rgm.insertReportGroup(b, rgb);
            rgb.resetEBChangeStat();

            DashboardTabForm dashboard = new DashboardTabForm();
            dashboard.setRgb(rgb);

            // An access-restricted tab grants its creator DELETE level. The grant is recorded in
            // the form's access map and list and in the tab's access map. The tab access is saved
            // with a null connection, not b.
            if ("ACCESSLEVEL".equals(rgb.getAccessCode()))
            {
                PersonSearchBean prsnBean = null;

                prsnBean = new PersonSearchBean(session.getPrsnBean());
                prsnBean.setEmailAddress(MIReportProcess.loadEmailAddress(null, session.getPrsnBean().getIpPerson()));
                form.getAccessMap().put(prsnBean.getIpPerson(), prsnBean);

                AccessLevelBean alb = new AccessLevelBean();
                alb.setAccessGroupId(prsnBean.getIpPerson());
                alb.setAccessSubjectCode("PERSON");
                alb.setAccessLevelCode("DELETE");
                alb.setEntityTypeCode("REPORTVIEW");
                form.getAccessLevelList().add(alb);
                dashboard.getAccessMap().put(prsnBean.getIpPerson(), alb);
                saveDashboardTabAccess(dashboard, null);
            }

            // The key has empty middle parts, for example "REPORTGROUP|1234|||HELPON" for group
            // 1234.
            dashboard.setMappedFormat("REPORTGROUP|" + rgb.getGroupId() + "|||HELPON", "true");

            // The subtab is created on b, so addSubtab does not commit. The tab and its first
            // subtab are committed together below.
            actionErrors = addSubtab(b, dashboard, session);
            if (actionErrors != null) { return actionErrors; }

            // Adds the new tab to the person's favourites
            pfb = new PersonFavouriteBean();
            pfb.setIpPerson(form.getIpPerson());
            pfb.setContentTypeCode("REPORTGROUP");
            pfb.setContentId(rgb.getGroupId());
            pfb.setStartDate(new java.sql.Date(System.currentTimeMillis()));
            pfb.setStartTimestamp(new java.sql.Timestamp(System.currentTimeMillis()));
            pfb.setFavouriteTypeCode("REPORTDASHBOARD");

            // The new tab goes one past the highest existing favourite sequence. Tabs without a
            // favourite are ignored. For example, 1, 4 and 2 give 5, and no favourites give 1.
            int sequenceNumber = 0;
            for (DashboardTabForm rtf : form.getTabList())
            {
                if (rtf.getPfb() != null
                   && rtf.getPfb().getSequenceNumber().intValue() > sequenceNumber)
                {
                    sequenceNumber = rtf.getPfb().getSequenceNumber();
                }
            }

            pfb.setSequenceNumber(Integer.valueOf(sequenceNumber + 1));
            pfm.insertPersonFavourite(b, pfb);

            dashboard.setPfb(pfb);
            form.getTabList().add(dashboard);
            form.setTabId(rgb.getGroupId());
            // This tab has just been created. Will not have anything in it.
            dashboard.setEntitiesLoaded(true);

            Map<String, Integer> eventParamMap = new HashMap<String, Integer>();
            eventParamMap.put("reportgroup", rgb.getGroupId());
            MIReportProcess.createEvent(b, "REPORT", "DASHCREATE", eventParamMap,
                    session.getPrsnBean().getIpPerson(), rgb.getGroupId(),
                    session.getOrgBean().getIpOrg(), session.getRemoteHost(), rgb.getGroupId());

            // The group, subtab, format, favourite and event are all committed together here.
            b.commit();
        }
        catch (Exception e)
        {
            logger.error("Error: " + e);
            e.printStackTrace();
            actionErrors = new ActionErrors();
            actionErrors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"));
            return actionErrors;
        }
        finally
        {
            try
            {
                if (b != null)
                {
                    b.disconnect();
                }
            }
            catch (Exception e)
            {
                logger.error(e);
            }
        }
        logger.debug("createTab() completed successfully");

        return actionErrors;
    } // End of method createTab()

    /**
     * The caller owns b and any commit. Insert failures are thrown to the caller.
     */
    private static void createDrillDownAssociation(DBAction b, MIForm form, Integer drillDownDashboardId, Integer targetReportId, Integer fieldId) throws Exception
    {
        // The key is built from the field id, for example "DRILL|57|DRILLDOWN|CHILDFIELD" for
        // field 57.
        String key = "DRILL|" + fieldId + "|DRILLDOWN|CHILDFIELD";
        Integer childFilterId = null;
        try
        {
            // A missing, non-numeric or non-String value leaves childFilterId null.
            childFilterId = Integer.valueOf((String)form.getDashChildDrillMap().get(key));
        }
        catch (Exception e)
        {
            // No valid child filter configured for this field
        }
            
        // A zero or missing child filter means no association is created.
        if (childFilterId != null && !Const.ZERO.equals(childFilterId))
        {
            ReportAssociateManager ram = new ReportAssociateManager();
            ReportAssociateFieldManager rafm = new ReportAssociateFieldManager();
            
            ReportAssociateBean ra = new ReportAssociateBean();
            ra.setAssociationId(SeqManager.getNextObjectiveId(b));
            ra.setParentReportId(drillDownDashboardId);
            ra.setChildReportId(targetReportId);
            ra.setRltshpTypeCode("ANALYTICDASHBOARD");
            ra.setPlacementCode("DRILLDOWN");
            ra.setHyperlinkFieldId(fieldId);
            ra.setReportGroupId(form.getCurrentTab().getRgb().getGroupId());
            ram.insertReportAssociate(b, ra);
            
            ReportAssociateFieldBean raf = new ReportAssociateFieldBean();
            // The field row uses the association id generated above, so the association must be
            // built first.
            raf.setAssociationId(ra.getAssociationId());
            raf.setParentFieldId(fieldId);
            raf.setChildFilterId(childFilterId);
            rafm.insertReportAssociateField(b, raf);
        }
    }

	static private void saveDrillChildFilter(DBAction dbAction, MIForm theForm, 
			ReportAssociateBean raBean) throws Exception {
		ReportAssociateFieldBean raField = raBean.
			getReportAssociateFields().get(0);
		Integer parentFieldId = raField.getParentFieldId();
		Integer childFilterId = null;
		try {
			// The value is a plain field id, e.g. "15". A missing key makes Integer.valueOf(null)
			// throw; that is swallowed and leaves the id null.
			childFilterId = Integer.valueOf((String)theForm.getDashChildDrillMap().
				get("DRILL|" + parentFieldId + "|DRILLDOWN|CHILDFIELD"));
		} catch (Exception e) {}
		ReportAssociateManager theManager = new ReportAssociateManager();
		ReportAssociateFieldManager raFieldManager = new ReportAssociateFieldManager();
		// No child field, or zero, removes the association and all of its field rows.
		if (childFilterId == null || Const.ZERO.equals(childFilterId)) {
			deleteAssociation(dbAction, raBean);
			return;
		}
		raField.setChildFilterId(childFilterId);
		// Only the first field row of the association survives. All existing rows are removed and
		// that one is reinserted with the new child filter, so the association ends with exactly
		// one row.
		raFieldManager.deleteReportAssociateFields(dbAction, raBean.getAssociationId());
		raFieldManager.insertReportAssociateField(dbAction, raField);
	}

	/**
	 * Removes the association and every field row under it, both through the same DBAction.
	 */
	static private void deleteAssociation(DBAction dbAction, ReportAssociateBean raBean) 
		throws Exception {
		ReportAssociateManager raManager = new ReportAssociateManager();
		ReportAssociateFieldManager raFieldManager = new ReportAssociateFieldManager();
		raManager.deleteReportAssociate(dbAction, raBean.getAssociationId());
		raFieldManager.deleteReportAssociateFields(dbAction, raBean.getAssociationId());
	}

	static private void createDrillFilters(DBAction dbAction, MIForm theForm, 
			Integer parentReportId, Integer childReportId, Integer parentFieldId) throws Exception {
		ReportFilterManager theFilterManager = new ReportFilterManager();
		ReportAssociateManager raManager = new ReportAssociateManager();
		ReportAssociateFieldManager raFieldManager = new ReportAssociateFieldManager();
		DashboardTabForm tabForm = theForm.getCurrentTab();
		ReportWrapperBean parentWrapper = tabForm.getReport(parentReportId);
		ReportWrapperBean childWrapper = tabForm.getReport(childReportId);
		// The parent field must be present on the parent report. A missing field throws a
		// NullPointerException when its template id is read.
		ReportFieldBean reportField = parentWrapper.getFields().get(parentFieldId);
		ReportFieldTemplateBean reportFieldTemplate = parentWrapper.
			getReportFieldTemplates().get(reportField.getFieldTemplateId());

		ArrayList<ReportAssociateFieldBean> theDrillFields = new ArrayList<ReportAssociateFieldBean>();
		ReportFilterBean childFilter;
		String childFilterType = null; 
		Integer childFilterId = null;
		// Walks the parent field's template chain one hierarchy level at a time until a template
		// has no child (null or zero). The last template gets no drill field: for templates A→B→C
		// where C has no child, only the levels of A and B are read and stored.
		while (reportFieldTemplate != null && reportFieldTemplate.getChildFieldTemplateId() != null && 
				! Const.ZERO.equals(reportFieldTemplate.getChildFieldTemplateId())) {
			childFilterType = null;
			childFilterId = null;
			try {
				// stored value has the form TYPE|id
				String childFilterKey = (String)theForm.getDashChildDrillMap().get("DRILL|"+
						parentFieldId+"|DRILLFILTER|"+reportFieldTemplate.getHierarchyLevel()+
						"|CHILDFILTER");
				// A value of "TEMPLATE|42" gives sepIndex 8, type "TEMPLATE" and id 42. A missing
				// key or a value without '|' throws inside the try and leaves the id null, which
				// the next check treats as no selection.
				int sepIndex = childFilterKey.indexOf('|');
				childFilterType = childFilterKey.substring(0, sepIndex);
				childFilterId = Integer.valueOf(childFilterKey.substring(sepIndex+1));
			} catch (Exception e){}
			// A missing or zero selection at any level returns before the association row is
			// written. Filters already inserted for earlier levels in this call stay inserted.
			if (childFilterId == null || Const.ZERO.equals(childFilterId)) {
				return;
			}
			childFilter = null;
			if ("FILTER".equals(childFilterType)) {
				childFilter = childWrapper.getPromptFilter(childFilterId);
				if (childFilter == null) {
					childFilter = childWrapper.getDashFilters().get(childFilterId);
				}
			} else if ("TEMPLATE".equals(childFilterType)) {
				childFilter = findPromptFilter(childWrapper, childFilterId, "EQUAL");
			} 
			// Only a TEMPLATE selection may create a new filter. A FILTER id that matches neither
			// a prompt nor a dashboard filter, or any other type, throws.
			if (childFilter == null) {
				childFilter = new ReportFilterBean();
				childFilter.setFilterId(SeqManager.getNextObjectiveId(dbAction));
				childFilter.setFilterUUID(UUID.randomUUID().toString());
				childFilter.setReportId(childReportId);
				childFilter.setColumnOperator("EQUAL");
				childFilter.setWhereClauseOperator("AND");
				childFilter.setFilterAlertCode("DASHBOARD");
				if ("TEMPLATE".equals(childFilterType)) {
					childFilter.setFieldTemplateId(childFilterId);
				} else {
					throw new Exception("Error - filter unavailable");
				}
				theFilterManager.insertReportFilter(dbAction, childFilter);
				childFilter.resetEBChangeStat();
				// The new filter is cached under its id so that a later FILTER lookup on this
				// child report finds it.
				childWrapper.getDashFilters().put(childFilter.getFilterId(), childFilter);
			}
			ReportAssociateFieldBean theDrillField = new ReportAssociateFieldBean();
			theDrillField.setParentFieldId(parentFieldId);
			theDrillField.setChildFilterId(childFilter.getFilterId());
			theDrillField.setHierarchyLevel(reportFieldTemplate.getHierarchyLevel());
			theDrillFields.add(theDrillField);
			reportFieldTemplate = parentWrapper.getReportFieldTemplates().
				get(reportFieldTemplate.getChildFieldTemplateId());
		}
		// The association is inserted only after every level has resolved. Each collected field
		// row then gets the new association id before its own insert, so the rows written here
		// only point to an association that exists.
		ReportAssociateBean raBean = new ReportAssociateBean();
		raBean.setAssociationId(SeqManager.getNextObjectiveId(dbAction));
		raBean.setParentReportId(parentReportId);
		raBean.setChildReportId(childReportId);
		raBean.setRltshpTypeCode("ANALYTICDASHBOARD");
		raBean.setPlacementCode("DRILLFILTER");
		raBean.setHyperlinkFieldId(parentFieldId);
		raBean.setReportGroupId(tabForm.getRgb().getGroupId());
		raManager.insertReportAssociate(dbAction, raBean);
		for (ReportAssociateFieldBean reportAssociateField : theDrillFields) {
			reportAssociateField.setAssociationId(raBean.getAssociationId());
			raFieldManager.insertReportAssociateField(dbAction, reportAssociateField);
		}
	}

	static private void saveSliderFilter(DBAction dbAction, MIForm theForm, 
			ReportAssociateBean raBean) throws Exception {
		ReportFilterManager theFilterManager = new ReportFilterManager();
		ReportAssociateManager raManager = new ReportAssociateManager();
		ReportAssociateFieldManager raFieldManager = new ReportAssociateFieldManager();
		Integer parentReportId = raBean.getParentReportId();
		Integer childReportId = raBean.getChildReportId();
		DashboardTabForm tabForm = theForm.getCurrentTab();
		List theFields = raBean.getReportAssociateFields();
		// The previous slider row is deleted before the new selection is read. If no selection is
		// found below, the association is left without a field row.
		if (theFields.size() > 0) {
			ReportAssociateFieldBean deleteField = (ReportAssociateFieldBean) theFields.get(0);
			raFieldManager.deleteReportAssociateField(dbAction, deleteField);
		}
		ReportFilterBean childFilter;
		String childFilterType = null; 
		Integer childFilterId = null;
		childFilter = null;
		try {
			String childFilterKey = (String)theForm.getDashChildDrillMap().get("SLIDER|"+
					"sliderCHILDFILTER");
			int sepIndex = childFilterKey.indexOf('|');
			childFilterType = childFilterKey.substring(0, sepIndex);
			childFilterId = Integer.valueOf(childFilterKey.substring(sepIndex+1));
		} catch (Exception e){}
		if (childFilterId == null || Const.ZERO.equals(childFilterId)) {
			return;
		}
		ReportWrapperBean parentWrapper = tabForm.getReport(parentReportId);
		ReportWrapperBean childWrapper = tabForm.getReport(childReportId);
		if ("FILTER".equals(childFilterType)) {
			childFilter = childWrapper.getPromptFilter(childFilterId);
			if (childFilter == null) {
				childFilter = childWrapper.getDashFilters().get(childFilterId);
			}
		} else if ("TEMPLATE".equals(childFilterType)) {
			// Sliders match on BETWEEN, both when reusing a prompt filter and when creating a new
			// one.
			childFilter = findPromptFilter(childWrapper, childFilterId, "BETWEEN");
		} 
		if (childFilter == null) {
			childFilter = new ReportFilterBean();
			childFilter.setFilterId(SeqManager.getNextObjectiveId(dbAction));
			childFilter.setFilterUUID(UUID.randomUUID().toString());
			childFilter.setReportId(childReportId);
			childFilter.setColumnOperator("BETWEEN");
			childFilter.setWhereClauseOperator("AND");
			childFilter.setFilterAlertCode("DASHBOARD");
			if ("TEMPLATE".equals(childFilterType)) {
				childFilter.setFieldTemplateId(childFilterId);
			} else {
				throw new Exception("Error - filter unavailable");
			}
			theFilterManager.insertReportFilter(dbAction, childFilter);
			childFilter.resetEBChangeStat();
			childWrapper.getDashFilters().put(childFilter.getFilterId(), childFilter);
		}
		ReportAssociateFieldBean theSliderField = new ReportAssociateFieldBean();
		theSliderField.setAssociationId(raBean.getAssociationId());
		// Slider associations have no parent field, so -1 is stored in its place.
		theSliderField.setParentFieldId(-1);
		theSliderField.setChildFilterId(childFilter.getFilterId());

		raFieldManager.insertReportAssociateField(dbAction, theSliderField);
	}

	static private void updateDrillFilters(DBAction dbAction, MIForm theForm, 
			ReportAssociateBean raBean) throws Exception {
		ReportFilterManager theFilterManager = new ReportFilterManager();
		ReportAssociateManager raManager = new ReportAssociateManager();
		ReportAssociateFieldManager raFieldManager = new ReportAssociateFieldManager();
		DashboardTabForm tabForm = theForm.getCurrentTab();
		Integer parentReportId = raBean.getParentReportId();
		Integer childReportId = raBean.getChildReportId();
		// The parent field comes from the first existing field row, so the association must have
		// at least one; get(0) on an empty list throws.
		Integer parentFieldId = raBean.getReportAssociateFields().get(0).
			getParentFieldId();
		ReportWrapperBean parentWrapper = tabForm.getReport(parentReportId);
		ReportWrapperBean childWrapper = tabForm.getReport(childReportId);
		ReportFieldBean reportField = parentWrapper.getFields().get(parentFieldId);
		ReportFieldTemplateBean reportFieldTemplate = parentWrapper.
			getReportFieldTemplates().get(reportField.getFieldTemplateId());

		ArrayList<ReportAssociateFieldBean> theDrillFields = new ArrayList<ReportAssociateFieldBean>();
		ReportFilterBean childFilter = null;
		String childFilterType = null; 
		Integer childFilterId = null;
		while (reportFieldTemplate != null && reportFieldTemplate.getChildFieldTemplateId() != null && 
				! Const.ZERO.equals(reportFieldTemplate.getChildFieldTemplateId())) {
			childFilterType = null;
			childFilterId = null;
			try {
				String childFilterKey = (String)theForm.getDashChildDrillMap().get("DRILL|"+
						parentFieldId+"|DRILLFILTER|"+reportFieldTemplate.getHierarchyLevel()+
						"|CHILDFILTER");
				int sepIndex = childFilterKey.indexOf('|');
				childFilterType = childFilterKey.substring(0, sepIndex);
				childFilterId = Integer.valueOf(childFilterKey.substring(sepIndex+1));
			} catch (Exception e){}
			// a missing level selection removes the whole association
			if (childFilterId == null || Const.ZERO.equals(childFilterId)) {
				deleteAssociation(dbAction, raBean);
				return;
			}
			if ("FILTER".equals(childFilterType)) {
				childFilter = childWrapper.getPromptFilter(childFilterId);
				if (childFilter == null) {
					childFilter = childWrapper.getDashFilters().get(childFilterId);
				}
			} else if ("TEMPLATE".equals(childFilterType)) {
				childFilter = findPromptFilter(childWrapper, childFilterId, "EQUAL");
			} 
			if (childFilter == null) {
				childFilter = new ReportFilterBean();
				childFilter.setFilterId(SeqManager.getNextObjectiveId(dbAction));
				childFilter.setFilterUUID(UUID.randomUUID().toString());
				childFilter.setReportId(childReportId);
				childFilter.setColumnOperator("EQUAL");
				childFilter.setWhereClauseOperator("AND");
				childFilter.setFilterAlertCode("DASHBOARD");
				if ("TEMPLATE".equals(childFilterType)) {
					childFilter.setFieldTemplateId(childFilterId);
				} else {
					throw new Exception("Error - filter unavailable");
				}
				theFilterManager.insertReportFilter(dbAction, childFilter);
				childFilter.resetEBChangeStat();
				childWrapper.getDashFilters().put(childFilter.getFilterId(), childFilter);
			}
			ReportAssociateFieldBean theDrillField = new ReportAssociateFieldBean();
			theDrillField.setAssociationId(raBean.getAssociationId());
			theDrillField.setParentFieldId(parentFieldId);
			theDrillField.setChildFilterId(childFilter.getFilterId());
			theDrillField.setHierarchyLevel(reportFieldTemplate.getHierarchyLevel());
			theDrillFields.add(theDrillField);
			reportFieldTemplate = parentWrapper.getReportFieldTemplates().
				get(reportFieldTemplate.getChildFieldTemplateId());
		}
		// Old field rows are replaced only after every level has resolved. An early return above
		// deletes the whole association instead, so the rows are not left partly rewritten.
		raFieldManager.deleteReportAssociateFields(dbAction, raBean.getAssociationId());
		for (ReportAssociateFieldBean reportAssociateField : theDrillFields) {
			raFieldManager.insertReportAssociateField(dbAction, reportAssociateField);
		}
	}

	static private void createSliderFilter(DBAction dbAction, MIForm theForm, 
			Integer parentReportId, Integer childReportId) throws Exception {
		String childFilterType = null; 
		Integer childFilterId = null;
		try {
			String childFilterKey = (String)theForm.getDashChildDrillMap().get("SLIDER|"+
					"sliderCHILDFILTER");
			int sepIndex = childFilterKey.indexOf('|');
			childFilterType = childFilterKey.substring(0, sepIndex);
			childFilterId = Integer.valueOf(childFilterKey.substring(sepIndex+1));
		} catch (Exception e){}
		if (childFilterId == null || Const.ZERO.equals(childFilterId)) {
			return;
		}
		DashboardTabForm tabForm = theForm.getCurrentTab();
		tabForm.getReport(parentReportId);
		ReportWrapperBean childWrapper = tabForm.getReport(childReportId);
		ReportAssociateManager raManager = new ReportAssociateManager();
		ReportAssociateFieldManager raFieldManager = new ReportAssociateFieldManager();
		ReportFilterManager theFilterManager = new ReportFilterManager();

		// The association row is written first because the field row below needs its id. A "filter
		// unavailable" exception is thrown after this insert.
		ReportAssociateBean raBean = new ReportAssociateBean();
		raBean.setAssociationId(SeqManager.getNextObjectiveId(dbAction));
		raBean.setParentReportId(parentReportId);
		raBean.setChildReportId(childReportId);
		raBean.setRltshpTypeCode("ANALYTICDASHBOARD");
		raBean.setPlacementCode("SLIDERFILTER");
		raBean.setReportGroupId(tabForm.getRgb().getGroupId());
		raManager.insertReportAssociate(dbAction, raBean);

		ReportFilterBean childFilter = null;
		if ("FILTER".equals(childFilterType)) {
			childFilter = childWrapper.getPromptFilter(childFilterId);
			if (childFilter == null) {
				childFilter = childWrapper.getDashFilters().get(childFilterId);
			}
		} else if ("TEMPLATE".equals(childFilterType)) {
			childFilter = findPromptFilter(childWrapper, childFilterId, "BETWEEN");
		} 
		if (childFilter == null) {
			childFilter = new ReportFilterBean();
			childFilter.setFilterId(SeqManager.getNextObjectiveId(dbAction));
			childFilter.setFilterUUID(UUID.randomUUID().toString());
			childFilter.setReportId(childReportId);
			childFilter.setColumnOperator("BETWEEN");
			childFilter.setWhereClauseOperator("AND");
			childFilter.setFilterAlertCode("DASHBOARD");
			if ("TEMPLATE".equals(childFilterType)) {
				childFilter.setFieldTemplateId(childFilterId);
			} else {
				throw new Exception("Error - filter unavailable");
			}
			theFilterManager.insertReportFilter(dbAction, childFilter);
			childFilter.resetEBChangeStat();
			childWrapper.getDashFilters().put(childFilter.getFilterId(), childFilter);
		}
		ReportAssociateFieldBean theSliderField = new ReportAssociateFieldBean();
		theSliderField.setAssociationId(raBean.getAssociationId());
		theSliderField.setParentFieldId(-1);
		theSliderField.setChildFilterId(childFilter.getFilterId());

		raFieldManager.insertReportAssociateField(dbAction, theSliderField);
	}

	static private void createBrushingFilter(DBAction dbAction, MIForm theForm, 
			Integer parentReportId, Integer childReportId, BrushingFilterArgument brushArgument) throws Exception {
		String childFilterType = null; 
		Integer childFilterId = null;
		try {
			String childFilterKey = (String)theForm.getDashChildDrillMap().get("BRUSHING|"+
					brushArgument.getField().getFieldId()+"|CHILDFILTER");
			int sepIndex = childFilterKey.indexOf('|');
			childFilterType = childFilterKey.substring(0, sepIndex);
			childFilterId = Integer.valueOf(childFilterKey.substring(sepIndex+1));
		} catch (Exception e){}
		if (childFilterId == null || Const.ZERO.equals(childFilterId)) {
			return;
		}
		DashboardTabForm tabForm = theForm.getCurrentTab();
		tabForm.getReport(parentReportId);
		ReportWrapperBean childWrapper = tabForm.getReport(childReportId);
		ReportAssociateManager raManager = new ReportAssociateManager();
		ReportAssociateFieldManager raFieldManager = new ReportAssociateFieldManager();
		ReportFilterManager theFilterManager = new ReportFilterManager();

		ReportAssociateBean raBean = new ReportAssociateBean();
		raBean.setAssociationId(SeqManager.getNextObjectiveId(dbAction));
		raBean.setParentReportId(parentReportId);
		raBean.setChildReportId(childReportId);
		raBean.setRltshpTypeCode("ANALYTICDASHBOARD");
		raBean.setPlacementCode("BRUSHFILTER");
		raBean.setReportGroupId(tabForm.getRgb().getGroupId());
		raManager.insertReportAssociate(dbAction, raBean);

		ReportFilterBean childFilter = null;
		if ("FILTER".equals(childFilterType)) {
			childFilter = childWrapper.getPromptFilter(childFilterId);
			if (childFilter == null) {
				childFilter = childWrapper.getDashFilters().get(childFilterId);
			}
		} else if ("TEMPLATE".equals(childFilterType)) {
			// The brushing argument's operator decides both which prompt filter is reused and the
			// operator of any new filter.
			childFilter = findPromptFilter(childWrapper, childFilterId, brushArgument.getFieldOperator());
		} 
		if (childFilter == null) {
			childFilter = new ReportFilterBean();
			childFilter.setFilterId(SeqManager.getNextObjectiveId(dbAction));
			childFilter.setFilterUUID(UUID.randomUUID().toString());
			childFilter.setReportId(childReportId);
			childFilter.setColumnOperator(brushArgument.getFieldOperator());
			childFilter.setWhereClauseOperator("AND");
			childFilter.setFilterAlertCode("DASHBOARD");
			if ("TEMPLATE".equals(childFilterType)) {
				childFilter.setFieldTemplateId(childFilterId);
			} else {
				throw new Exception("Error - filter unavailable");
			}
			theFilterManager.insertReportFilter(dbAction, childFilter);
			childFilter.resetEBChangeStat();
			childWrapper.getDashFilters().put(childFilter.getFilterId(), childFilter);
		}
		ReportAssociateFieldBean theBrushField = new ReportAssociateFieldBean();
		theBrushField.setAssociationId(raBean.getAssociationId());
		// The brushed field's id is stored as the parent, matching the field id used in the map
		// key above.
		theBrushField.setParentFieldId(brushArgument.getField().getFieldId());
		theBrushField.setChildFilterId(childFilter.getFilterId());

		raFieldManager.insertReportAssociateField(dbAction, theBrushField);
	}

	static private void createFilterAssociation(DBAction dbAction, MIForm theForm, 
			Integer parentReportId, Integer childReportId, Integer parentFieldId) throws Exception {
		String childFilterType = null; 
		Integer childFilterId = null;
		try {
			String childFilterKey = (String)theForm.getDashChildDrillMap().get("FILTER|"+
					parentFieldId+"|CHILDFILTER");
			int sepIndex = childFilterKey.indexOf('|');
			childFilterType = childFilterKey.substring(0, sepIndex);
			childFilterId = Integer.valueOf(childFilterKey.substring(sepIndex+1));
		} catch (Exception e){}
		if (childFilterId == null || Const.ZERO.equals(childFilterId)) {
			return;
		}
		DashboardTabForm tabForm = theForm.getCurrentTab();
		ReportWrapperBean parentWrapper = tabForm.getReport(parentReportId);
		ReportWrapperBean childWrapper = tabForm.getReport(childReportId);
		// The parent id here is a filter id. Dashboard filters are checked before prompt filters,
		// the reverse of the child lookup.
		ReportFilterBean theFilter = parentWrapper.getDashFilters().get(parentFieldId);
		if (theFilter == null) {
			theFilter = parentWrapper.getPromptFilter(parentFieldId);
		}
		ReportAssociateManager raManager = new ReportAssociateManager();
		ReportAssociateFieldManager raFieldManager = new ReportAssociateFieldManager();
		ReportFilterManager theFilterManager = new ReportFilterManager();

		ReportAssociateBean raBean = new ReportAssociateBean();
		raBean.setAssociationId(SeqManager.getNextObjectiveId(dbAction));
		raBean.setParentReportId(parentReportId);
		raBean.setChildReportId(childReportId);
		raBean.setRltshpTypeCode("ANALYTICDASHBOARD");
		raBean.setPlacementCode("FILTER");
		raBean.setReportGroupId(tabForm.getRgb().getGroupId());
		raManager.insertReportAssociate(dbAction, raBean);

		ReportFilterBean childFilter = null;
		if ("FILTER".equals(childFilterType)) {
			childFilter = childWrapper.getPromptFilter(childFilterId);
			if (childFilter == null) {
				childFilter = childWrapper.getDashFilters().get(childFilterId);
			}
		} else if ("TEMPLATE".equals(childFilterType)) {
			// The child copies the parent filter's column operator, so on the TEMPLATE path the
			// parent filter must have been found; a null one throws here.
			childFilter = findPromptFilter(childWrapper, childFilterId, theFilter.getColumnOperator());
		} 
		if (childFilter == null) {
			childFilter = new ReportFilterBean();
			childFilter.setFilterId(SeqManager.getNextObjectiveId(dbAction));
			childFilter.setFilterUUID(UUID.randomUUID().toString());
			childFilter.setReportId(childReportId);
			childFilter.setColumnOperator(theFilter.getColumnOperator());
			childFilter.setWhereClauseOperator("AND");
			childFilter.setFilterAlertCode("DASHBOARD");
			if ("TEMPLATE".equals(childFilterType)) {
				childFilter.setFieldTemplateId(childFilterId);
			} else {
				throw new Exception("Error - filter unavailable");
			}
			theFilterManager.insertReportFilter(dbAction, childFilter);
			childFilter.resetEBChangeStat();
			childWrapper.getDashFilters().put(childFilter.getFilterId(), childFilter);
		}
		ReportAssociateFieldBean theField = new ReportAssociateFieldBean();
		theField.setAssociationId(raBean.getAssociationId());
		theField.setParentFieldId(parentFieldId);
		theField.setChildFilterId(childFilter.getFilterId());

		raFieldManager.insertReportAssociateField(dbAction, theField);
	}
    
	private static void saveBrushingAssociate(DBAction action, MIForm form, ReportAssociateBean associate,  BrushingFilterArgument bfa) throws Exception
	{
		//	Get the Parent and Child reports and filters
		DashboardTabForm tab = form.getCurrentTab();
		tab.getReport(associate.getParentReportId());
		ReportWrapperBean childReport = tab.getReport(associate.getChildReportId());
		Integer parentFieldId = associate.getReportAssociateFields().get(0).getParentFieldId();

		//	get the info from the form data
		Integer childFilterId = null;
		String promptSource = null;

		try
		{
			// The value is "SOURCE|id", e.g. "TEMPLATE|42" gives promptSource "TEMPLATE" and
			// childFilterId 42. A missing key (null), a value with no '|' or a non-numeric id
			// throws here and leaves childFilterId null, so the association is deleted below.
			String s = (String)form.getDashChildDrillMap().get("BRUSHING"+"|"+parentFieldId+"|CHILDFILTER");
			int index = s.indexOf('|');
			promptSource = s.substring(0,index);
			childFilterId = Integer.valueOf(s.substring(index+1));
		}
		catch(Exception e)
		{
			//	If there is no entry for a nonexistent filter, then delete the field filter
		}
		// A null or zero child filter id means NONE was selected.
		if (childFilterId==null || Const.ZERO.equals(childFilterId))
		{
			//	selected NONE - delete
			deleteAssociation(action, associate);
		}
		else
		{
			ReportAssociateFieldManager associateFieldManager = new ReportAssociateFieldManager();
			ReportFilterManager filterManager = new ReportFilterManager();
			
			//	Check for prompt / template in Child report
			ReportFilterBean childFilter = null;
			
			// A FILTER source must name an existing filter, either a prompt filter or a dashboard
			// filter of the child report. No new filter is created for it.
			if ("FILTER".equals(promptSource))
			{
				childFilter = childReport.getPromptFilter(childFilterId);
				if (null==childFilter)//Dashboard
					childFilter = childReport.getDashFilters().get(childFilterId);
			}
			else if ("TEMPLATE".equals(promptSource))
			{
				// The brushing argument's operator is used for the match, not a parent filter's
				// operator.
				childFilter = findPromptFilter (childReport, childFilterId, bfa.getFieldOperator());
			}
		

			//	create transient filter if it does not exist
			if (childFilter==null)
			{
				// A new filter is created only for a TEMPLATE source. For FILTER with no match the
				// exception reaches saveAnalyticalLink, which returns error.process.save without
				// committing.
				childFilter = new ReportFilterBean();
				childFilter.setFilterId(SeqManager.getNextObjectiveId(action));
				childFilter.setFilterUUID(UUID.randomUUID().toString());
				childFilter.setReportId(associate.getChildReportId());
				childFilter.setColumnOperator(bfa.getFieldOperator());
				childFilter.setWhereClauseOperator("AND");
				childFilter.setFilterAlertCode("DASHBOARD");
				if ("TEMPLATE".equals(promptSource))
					childFilter.setFieldTemplateId(childFilterId);			
				else
					throw new Exception("Error - filter unavailable");
				// Insert first, then reset the change state so the bean reads as unchanged. Cache
				// it under its new id so later lookups in this request find it.
				filterManager.insertReportFilter(action, childFilter);
				childFilter.resetEBChangeStat();
				childReport.getDashFilters().put(childFilter.getFilterId(), childFilter);
			}

			ReportAssociateFieldBean associateField = new ReportAssociateFieldBean();
			associateField.setAssociationId(associate.getAssociationId());
			associateField.setParentFieldId(parentFieldId);
			associateField.setChildFilterId(childFilter.getFilterId());

			//	Save the field to the db
			associateFieldManager.deleteReportAssociateFields(action, associate.getAssociationId());
			associateFieldManager.insertReportAssociateField(action, associateField);
		}
		
	}

	/**
	 * Same flow as saveBrushingAssociate, but the parent side is a filter, and its column operator
	 * is used for the match and for any new child filter.
	 */
	private static void saveFilterAssociate(DBAction action, MIForm form, ReportAssociateBean associate) throws Exception
	{
		//	Get the Parent and Child reports and filters
		DashboardTabForm tab = form.getCurrentTab();
		ReportWrapperBean parentReport = tab.getReport(associate.getParentReportId());
		ReportWrapperBean childReport = tab.getReport(associate.getChildReportId());
		Integer parentFilterId = associate.getReportAssociateFields().get(0).getParentFieldId();
		// Dashboard filters are checked before prompt filters. On the TEMPLATE path one of them
		// must hold the filter, since its column operator is read.
		ReportFilterBean parentFilter = parentReport.getDashFilters().get(parentFilterId);
		if (parentFilter==null)
			parentFilter = parentReport.getPromptFilter(parentFilterId);

		//	get the info from the form data
		Integer childFilterId = null;
		String promptSource = null;

		try
		{
			String s = (String)form.getDashChildDrillMap().get("FILTER"+"|"+parentFilterId+"|CHILDFILTER");
			int index = s.indexOf('|');
			promptSource = s.substring(0,index);
			childFilterId = Integer.valueOf(s.substring(index+1));
		}
		catch(Exception e)
		{
			//	If there is no entry for a nonexistent filter, then delete the field filter
		}
		if (childFilterId==null || Const.ZERO.equals(childFilterId))
		{
			//	selected NONE - delete
			deleteAssociation(action, associate);
		}
		else
		{
			ReportAssociateFieldManager associateFieldManager = new ReportAssociateFieldManager();
			ReportFilterManager filterManager = new ReportFilterManager();
			
			//	Check for prompt / template in Child report
			ReportFilterBean childFilter = null;
			
			if ("FILTER".equals(promptSource))
			{
				childFilter = childReport.getPromptFilter(childFilterId);
				if (null==childFilter)//Dashboard
					childFilter = childReport.getDashFilters().get(childFilterId);
			}
			else if ("TEMPLATE".equals(promptSource))
			{
				childFilter = findPromptFilter (childReport, childFilterId, parentFilter.getColumnOperator());
			}
		

			//	create transient filter if it does not exist
			if (childFilter==null)
			{
				childFilter = new ReportFilterBean();
				childFilter.setFilterId(SeqManager.getNextObjectiveId(action));
				childFilter.setFilterUUID(UUID.randomUUID().toString());
				childFilter.setReportId(associate.getChildReportId());
				childFilter.setColumnOperator(parentFilter.getColumnOperator());
				childFilter.setWhereClauseOperator("AND");
				childFilter.setFilterAlertCode("DASHBOARD");
				if ("TEMPLATE".equals(promptSource))
					childFilter.setFieldTemplateId(childFilterId);			
				else
					throw new Exception("Error - filter unavailable");
				filterManager.insertReportFilter(action, childFilter);
				childFilter.resetEBChangeStat();
				childReport.getDashFilters().put(childFilter.getFilterId(), childFilter);
			}

			ReportAssociateFieldBean associateField = new ReportAssociateFieldBean();
			associateField.setAssociationId(associate.getAssociationId());
			associateField.setParentFieldId(parentFilterId);
			associateField.setChildFilterId(childFilter.getFilterId());

			//	Save the field to the db
			associateFieldManager.deleteReportAssociateFields(action, associate.getAssociationId());
			associateFieldManager.insertReportAssociateField(action, associateField);
		}
		
		
	}

	/**
	 * DBAction.connectAndExecute supplies the action that saveLinkedDataSetups runs on.
	 */
	public static ActionErrors saveLinkedResultData(final MIForm form, final SessionBean session)
	{
		return DBAction.connectAndExecute(new DBAction.DBActionExecute()
		{
			public ActionErrors execute(DBAction action) throws Exception
			{
				return DashboardProcess.saveLinkedDataSetups(action, form, session);
			}
		});
	}
	
	/**
	 * Keeps one ENABLED row per report, with reportId in both id slots. A new row is also added to
	 * the tab's format list so the cache matches the database.
	 */
	public static void setLinkedResultDataEnabled(DBAction action, DashboardTabForm tab,Integer reportId, boolean bEnabled)
	throws Exception
	{
		ReportGroupFormatManager manager = new ReportGroupFormatManager();
		ReportGroupFormatBean fb = tab.getFormatBean("REPORT", reportId, "LINKEDDATA", reportId, "ENABLED");
		if (null == fb)
		{
			fb = new ReportGroupFormatBean(tab.getRgb().getGroupId(), "REPORT", reportId, "LINKEDDATA", reportId,"ENABLED", bEnabled?"true":"false");
			manager.insertReportGroupFormat(action, fb);
			tab.getFormatList().add(fb);
		}
		else
		{
			fb.setFormatValue(bEnabled?"true":"false");
			// Update only when setFormatValue left a pending change, i.e. the value actually
			// differs.
			if (0 != fb.getEBChangeStat())
				manager.updateReportGroupFormat(action, fb);
		}
		
	}

	/**
	 * A disabled field has no row at all. Only enabled fields keep a "true" row, so absence means
	 * disabled.
	 */
	public static void setLinkedResultDataFieldEnabled(DBAction action, DashboardTabForm tab, Integer reportId, Integer reportFieldId, boolean bEnabled)
	throws Exception
	{
		ReportGroupFormatBean fb = tab.getFormatBean("REPORT", reportId, "LINKEDDATA", reportFieldId, "FIELDENABLED");
		ReportGroupFormatManager manager = new ReportGroupFormatManager();
		if (!bEnabled)
		{
			if (null != fb)
			{
				manager.deleteReportGroupFormat(action, fb);
				tab.getFormatList().remove(fb);
			}
		}
		else
		{
			if (null == fb)
			{
				fb = new ReportGroupFormatBean(tab.getRgb().getGroupId(), "REPORT", reportId, "LINKEDDATA", reportFieldId, "FIELDENABLED", "true");
				manager.insertReportGroupFormat(action, fb);
				tab.getFormatList().add(fb);
			}
			else
			{
				fb.setFormatValue("true");
				if (0 != fb.getEBChangeStat())
					manager.updateReportGroupFormat(action, fb);
			}
			
		}
		
	}

	/**
	 * Returns null, meaning no errors. If the report is not on the tab, only the report-level flag
	 * is saved.
	 */
	private static ActionErrors saveLinkedDataSetups(DBAction action, MIForm form, SessionBean session) throws Exception
	{
		DashboardTabForm tab = form.getCurrentTab();
		Map map = form.getLinkedDataViewModels();
		Iterator it = map.keySet().iterator();
		while (it.hasNext())
		{
			Integer reportId = (Integer)it.next();
			LinkedDataSetupViewModel vmodel = (LinkedDataSetupViewModel)map.get(reportId);
			boolean bEnabled = "true".equals(vmodel.getLinkedDataSetupEnabled());
			setLinkedResultDataEnabled(action,tab,reportId, bEnabled);
			ReportWrapperBean reportWrapper = tab.getReport(reportId);
			if (null != reportWrapper)
			{
				List selectedFieldIds = vmodel.getSelectedFields();
				Iterator it2 = reportWrapper.getFields().values().iterator();
				while (it2.hasNext())
				{
					ReportFieldBean field = (ReportFieldBean)it2.next();
					// Selected ids are held as strings, so the field id is compared in string
					// form.
					boolean bIn = selectedFieldIds.contains(field.getFieldId().toString());
					// A field stays enabled only if it is selected and the report is enabled.
					// Disabling a report removes every field row.
					setLinkedResultDataFieldEnabled(action, tab,reportId,field.getFieldId(), bIn && bEnabled);
				}
			}
		}
		return null;
	}
	
	/**
	 * All changes go through one DBAction and are committed once, after the child reload. Any
	 * exception returns error.process.save without reaching commit, and disconnect always runs in
	 * finally.
	 */
	public static ActionErrors saveAnalyticalLink(MIForm form, SessionBean session)
	{
		ActionErrors errors = null;
		DBAction action = null;
		logger.debug("Entering saveAnalyticalLink()");
		
		try {
			action = new DBAction();
			DashboardTabForm tab = form.getCurrentTab();
			ReportAssociateManager associateManager = new ReportAssociateManager();
			ReportAssociateFieldManager associateFieldManager = new ReportAssociateFieldManager();
			
			Integer parentReportId = form.getRab().getParentReportId();
			Integer childReportId = form.getRab().getChildReportId();
			ReportWrapperBean parentReport = tab.getReport(parentReportId);
			ReportWrapperBean childReport = null;
			ReportAssociateBean associate = null;
			ReportFilterBean field = null;
			ReportFieldBean reportField = null;

			//	Create a list of the existing association records so we can compare the new form data
			ArrayList<ReportAssociateBean> drAssociates = tab.getAssociates("DRILLDOWN", parentReportId, childReportId);
			ArrayList<ReportAssociateBean> dfAssociates = tab.getAssociates("DRILLFILTER", parentReportId, childReportId);
			ArrayList<ReportAssociateBean> sfAssociates = tab.getAssociates("FILTER", parentReportId, childReportId);
			ArrayList slAssociates = tab.getAssociates("SLIDERFILTER", parentReportId, childReportId);
			ArrayList<ReportAssociateBean> bfAssociates = tab.getAssociates("BRUSHFILTER", parentReportId, childReportId);
			
			//	Check drillTypes against report format. If report is not a drilldown report, then they do not need to be checked.
			boolean reloading = false; //If a new child filter was created reloading is set to true. The child report will be reloaded
			// Drill associations are only handled for DRILLDOWN parent reports.
			if("DRILLDOWN".equals(parentReport.getReportHeader().getDrillCode()))
			{
				//Create an association for each field having a drill code that is associated to another report
				Iterator propertyIter = parentReport.getFields().values().iterator();
				while (propertyIter.hasNext())
				{
					reportField = (ReportFieldBean)propertyIter.next();
					ReportFieldTemplateBean ft = parentReport.getReportFieldTemplates().get(reportField.getFieldTemplateId());
					// Skip fields whose template has no child template (null or zero).
					if (ft == null || ft.getChildFieldTemplateId() == null || Const.ZERO.equals(ft.getChildFieldTemplateId()))
						continue;
					// One LINKTO value per field chooses between the two drill types. For
					// "DRILLFILTER" an existing DRILLDOWN association is deleted, and the
					// DRILLFILTER one is created or rebuilt.
					String drillMode = (String)form.getDashChildDrillMap().get("DRILL|"+reportField.getFieldId()+"|LINKTO");
	
					//Get the associate object if there is one
					associate = null;
					for (ReportAssociateBean tmp : drAssociates)
					{
						// Matching uses the parent field id of the first associate field.
						// Associations with no fields never match.
						if (tmp.getReportAssociateFields().size() != 0 && tmp.getReportAssociateFields().get(0).getParentFieldId().equals(reportField.getFieldId()))
						{
							associate = tmp;
							break;
						}
					}
					//if there is not an associate, create it
					if (associate==null)
					{
						if ("DRILLDOWN".equals(drillMode))
							createDrillDownAssociation(action, form, parentReportId, childReportId, reportField.getFieldId());
					}
					//	if the associate exists, and drill code is not used, then delete the associate
					else
					{
						if ("DRILLDOWN".equals(drillMode))
							saveDrillChildFilter(action, form, associate);
						else
							deleteAssociation(action, associate);
					}
	
					associate = null;
					for (ReportAssociateBean tmp : dfAssociates)
					{
						if (tmp.getReportAssociateFields().size() != 0 && tmp.getReportAssociateFields().get(0).getParentFieldId().equals(reportField.getFieldId()))
						{
							associate = tmp;
							break;
						}
					}
					//if there is not an associate, create it
					if (associate==null)
					{
						if ("DRILLFILTER".equals(drillMode))
						{
							createDrillFilters(action, form, parentReportId, childReportId, reportField.getFieldId());
							// Child filters changed, so the child report must be reloaded below.
							reloading = true;
						}
					}
					//	if the associate exists, and drill code is not used, then delete the associate
					else
					{
						if ("DRILLFILTER".equals(drillMode))
						{
							updateDrillFilters(action, form, associate);
							reloading = true;
						}
						else
							deleteAssociation(action, associate);
					}
				}
			}
			
			//	Register slider linkage
			boolean bSlider = false;
			ReportFormatBean chartFormat = parentReport.getReportFormat("CHART", null, "SHOWDATESLIDER");
			// The slider applies only when the default chart is a time series and SHOWDATESLIDER
			// is "YES".
			if (parentReport.hasTimeSeriesChart(parentReport.getDefaultChartId()))
			{
				if (null != chartFormat && "YES".equals(chartFormat.getFormatCode()))
					bSlider = true;
			}
			if (bSlider)
			{
				// An unchecked prompt forces NONE whatever link was chosen.
				boolean bEnabled = Boolean.parseBoolean((String)form.getDashDrillMap().get("PROMPT|FILTER|SLIDER"));
				String s = (String)form.getDashChildDrillMap().get("SLIDER|"+"slider"+"|LINKTO");
				//	override requested linkage if not enabled
				if (!bEnabled)
					s = "NONE";
				//	If there is no association, create it
				if (slAssociates.size() == 0)
				{
					if ("SLIDERFILTER".equals(s))
						createSliderFilter(action, form, parentReportId, childReportId);
					reloading = true;
				}
				//	otherwise update slider filter
				else
				{
					// Only the first slider association is used. It is always passed on, so a NONE
					// selection reaches saveSliderFilter as well.
					saveSliderFilter(action, form, (ReportAssociateBean)slAssociates.get(0));
					reloading = true;
				}
			}
			
			//	Register brushing select/deselect linkage
			Iterator iter = java.util.Arrays.asList(ReportChartProcess.getLinkBrushFields(parentReport).getArgs()).iterator();
			while (iter.hasNext())
			{
				//	dim and measure arguments with prompt enabled and linked
				BrushingFilterArgument bfa = (BrushingFilterArgument)iter.next();
				
				// Both the prompt flag and the link are keyed per brushing field id.
				boolean bEnabled = Boolean.parseBoolean((String)form.getDashDrillMap().get("PROMPT|BRUSHING|"+bfa.getField().getFieldId()+"|LINKTO"));
				String s = (String)form.getDashChildDrillMap().get("BRUSHING|"+bfa.getField().getFieldId()+"|LINKTO");
				
				//	override requested linkage if not enabled
				if (!bEnabled)
					s = "NONE";

				//	If brushing filter requested
				if ("BRUSHINGFILTER".equals(s))
				{					
					// Search existing associations for a match
					associate = null;
					for (ReportAssociateBean tmp : bfAssociates)
					{
						if (tmp.getReportAssociateFields().size() != 0 && tmp.getReportAssociateFields().get(0).getParentFieldId().equals(bfa.getField().getFieldId()))
						{
							associate = tmp;
							break;
						}
					}

					//	If there is no association, create it
					if (associate == null)
					{
						createBrushingFilter(action, form, parentReportId, childReportId, bfa);
					}
					//	otherwise update the brushing filter
					else
					{
						saveBrushingAssociate(action, form, associate, bfa);
					}				
				}
				else if ("NONE".equals(s))//	Remove any brush filters
				{
					// Search existing associations for a match
					associate = null;
					for (ReportAssociateBean tmp : bfAssociates)
					{
						if (tmp.getReportAssociateFields().size() != 0 && tmp.getReportAssociateFields().get(0).getParentFieldId().equals(bfa.getField().getFieldId()))
						{
							associate = tmp;
							break;
						}
					}

					if (associate != null)
					{
						deleteAssociation(action, associate);
					}												
				}
			}

			saveLinkedDataAssociation(action, form, tab, parentReportId, childReportId);
			
			//	Process prompt filters and templates
			//Create an association for each filter passed up from the form
			Iterator iterator = parentReport.getPromptFilters().iterator();
			String s;
			while (iterator.hasNext())
			{
				field = (ReportFilterBean)iterator.next();
				ReportFieldTemplateBean template = parentReport.getReportFieldTemplates().get(field.getFieldTemplateId());
				if (parentReport.isBirt())
					parentReport.getBirtTemplateForFilter(field.getFilterId());
					
				// An unchecked prompt forces NONE, which deletes any existing filter association.
				boolean bEnabled = Boolean.parseBoolean((String)form.getDashDrillMap().get("PROMPT|FILTER|"+field.getFilterId()));
				s = (String)form.getDashChildDrillMap().get("FILTER|"+field.getFilterId()+"|LINKTO");
				if (!bEnabled) s = "NONE";
				
				// Search existing associations for a match
				ReportAssociateBean associate2 = null;
				for (ReportAssociateBean tmp : sfAssociates)
				{
					if (tmp.getReportAssociateFields().size() != 0 && tmp.getReportAssociateFields().get(0).getParentFieldId().equals(field.getFilterId()))
					{
						associate2 = tmp;
						break;
					}
				}
				
				// If the association does not exist, create transient association and save report to db
				if (null == associate2)
				{
					if ("FILTER".equals(s))
					{
						createFilterAssociation(action, form, parentReportId, childReportId, field.getFilterId());
						reloading = true;
					}
				}
				// If the association does exist, update the association data
				else
				{
					// Save any changes in the child field selection.
					if ("FILTER".equals(s))
					{
						saveFilterAssociate(action, form, associate2);
						reloading = true;
					}
					// If the user selected NONE, delete the association.
					else
					{
						deleteAssociation(action, associate2);
					}
				}
			}
			// Rebuild the child report in a fresh wrapper so the tab's context reflects the
			// changed filters. Each early return skips action.commit.
			if (reloading)
			{
				childReport = new ReportWrapperBean();
				errors = MIReportProcess.loadReport(action,childReportId,childReport);
				if (errors != null) return errors;
				errors = MIReportProcess.loadAnnotations(action, childReport, session);
				if (errors != null) return errors;
				errors = MIReportProcess.loadRelatedReports(action,childReport, session, false);
				if (errors != null) return errors;
				if (errors != null)
					return errors;
				errors = loadAccessFilters(action, tab, childReport, form.getIpPerson());
				if (errors != null)
					return errors;
				ReportContextSessionImpl rs = new ReportContextSessionImpl(childReport,
							session.getRemoteHost(), ReportRunner.RunMode.Dashboard, session);

				// Replaces the child's context on the tab.
				tab.setReportContext(childReportId,rs);
			}
			// The association cache is reloaded from the database after commit, because the
			// helpers above added and removed rows.
			action.commit();

			//Populate MIForm web bean with ReportAssociateBeans for rendering purposes
			tab.setAssociateList(associateManager.selectDashboardAssociates(action, tab.getRgb().getGroupId()));	//Load associations for dashboard
			iter = tab.getAssociateList().iterator();
			while (iter.hasNext())
			{
				associate = (ReportAssociateBean)iter.next();
				// Each associate needs its field rows, since matching reads field 0.
				associate.setReportAssociateFields(associateFieldManager.selectFieldsByAssociation(action, associate.getAssociationId()));
			}

		}
		catch(Exception e)
		{
			logger.error("Error: " + e);
			e.printStackTrace();

			errors = new ActionErrors();
			errors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.save"));
			return errors;
		}
		finally
		{
			try
			{
				if(action!=null)
					action.disconnect();
			}
			catch (Exception e)
			{
				logger.error(e);
			}
		}

		logger.debug("saveAnalyticalLink() completed successfully");
		return null;
	}

	/**
	 * A null type selects every association type between the parent and child, so all links are
	 * removed in one commit.
	 */
	public static ActionErrors resetAnalyticalLinks(MIForm form)
	{
		ActionErrors errors = null;
		DBAction action = null;
		logger.debug("Entering resetAnalyticalLinks()");
		
		try {
			action = new DBAction();
			DashboardTabForm tab = form.getCurrentTab();
			ReportAssociateManager associateManager = new ReportAssociateManager();
			ReportAssociateFieldManager associateFieldManager = new ReportAssociateFieldManager();

			//	Delete every association between the parent and child report
			Integer parentReportId = form.getRab().getParentReportId();
			Integer childReportId = form.getRab().getChildReportId();
			ArrayList drAssociates = tab.getAssociates(null, parentReportId, childReportId);
			Iterator iter = drAssociates.iterator();
			ReportAssociateBean associate = null;
			
			while (iter.hasNext())
			{
				associate = (ReportAssociateBean)iter.next();
				deleteAssociation(action, associate);
			}

			action.commit();

			//Populate MIForm web bean with ReportAssociateBeans for rendering purposes
			tab.setAssociateList(associateManager.selectDashboardAssociates(action, tab.getRgb().getGroupId()));	//Load associations for dashboard
			iter = tab.getAssociateList().iterator();
			while (iter.hasNext())
			{
				associate = (ReportAssociateBean)iter.next();
				associate.setReportAssociateFields(associateFieldManager.selectFieldsByAssociation(action, associate.getAssociationId()));
			}

		}
		catch(Exception e)
		{
			logger.error("Error: " + e);
			e.printStackTrace();

			errors = new ActionErrors();
			errors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.save"));
			return errors;
		}
		finally
		{
			try
			{
				if(action!=null)
					action.disconnect();
			}
			catch (Exception e)
			{
				logger.error(e);
			}
		}

		logger.debug("resetAnalyticalLinks() completed successfully");
		return null;
	}
	
	/**
	 * Fills optionMap with pipe-separated keys such as "PROMPT|FILTER|<filterId>" for the JSP to
	 * read. Values are strings, mostly "true"/"false".
	 */
	public static void setupAnalyticParentReport (DashboardTabForm form, ReportWrapperBean reportWrapper, Map<String, String> optionMap)
	{
		logger.debug("Entering setupAnalyticParentReport()");
		
		// Cleared first so entries from a previously displayed report cannot leak into this one.
		optionMap.clear();
		
		//set up drill options for hierarchical drilldown fields
		if ("DRILLDOWN".equals(reportWrapper.getReportHeader().getDrillCode()))
		{ 
			//for each visual field, if it is drillable, tell the JSP that
			ReportFieldTemplateBean fieldTemplate;
			ReportGroupFormatBean displayDrillFormatBean;
			for (ReportFieldBean reportField : reportWrapper.getFields().values())
			{
				fieldTemplate = reportWrapper.getTemplateForField(reportField.getFieldId());
				// A null or zero child template id means the field is at the lowest hierarchy
				// level and cannot drill.
				if (fieldTemplate.getChildFieldTemplateId() != null && !Const.ZERO.equals(fieldTemplate.getChildFieldTemplateId()))
				{
					displayDrillFormatBean = form.getFormatBean("REPORT", reportWrapper.getReportHeader().getReportId(),"REPORTFIELD", reportField.getFieldId(), "DASHDISPLAYDRILL");
					if (displayDrillFormatBean == null)
					{
						// With no stored DASHDISPLAYDRILL setting the drill option is hidden.
						optionMap.put("PROMPT|DRILL|" + reportField.getFieldId(), "false");
					}
					else
					{
						optionMap.put("PROMPT|DRILL|" + reportField.getFieldId(), displayDrillFormatBean.getFormatValue());
					}
				}
			}
		}
		
		//set up information for the prompt filter fields
		ReportGroupFormatBean displayFormatBean = null;
		ReportFieldTemplateBean filterFieldTemplate;
		boolean displayPrompt;
		for (ReportFilterBean promptFilter : reportWrapper.getPromptFilters())
		{
			filterFieldTemplate = reportWrapper.getReportFieldTemplates().get(promptFilter.getFieldTemplateId());
			displayFormatBean = form.getFormatBean("REPORT", reportWrapper.getReportHeader().getReportId(),"FILTER", promptFilter.getFilterId(), "DASHDISPLAYFILTER");
			// Hidden unless a setting exists and its value is "true", ignoring case. Any other
			// value, such as "yes", gives false.
			displayPrompt = (displayFormatBean != null && new Boolean(displayFormatBean.getFormatValue()));
			optionMap.put("PROMPT|FILTER|" + promptFilter.getFilterId(), String.valueOf(displayPrompt));
			
			//store default values for the filter
			displayFormatBean = form.getFormatBean("REPORT", reportWrapper.getReportHeader().getReportId(),"FILTER", promptFilter.getFilterId(), "DEFAULTVALUE1");
			// Default keys are written only when a value is stored, so an absent key means no
			// default.
			if (displayFormatBean != null) optionMap.put("PROMPT|FILTER|" + promptFilter.getFilterId() + "|DEFAULTVALUE1", displayFormatBean.getFormatValue());
			displayFormatBean = form.getFormatBean("REPORT", reportWrapper.getReportHeader().getReportId(),"FILTER", promptFilter.getFilterId(), "DEFAULTVALUE2");
			if (displayFormatBean != null) optionMap.put("PROMPT|FILTER|" + promptFilter.getFilterId() + "|DEFAULTVALUE2", displayFormatBean.getFormatValue());
			displayFormatBean = form.getFormatBean("REPORT", reportWrapper.getReportHeader().getReportId(),"FILTER", promptFilter.getFilterId(), "DATEUNITCODE");
			if (displayFormatBean != null) optionMap.put("PROMPT|FILTER|" + promptFilter.getFilterId() + "|DATEUNITCODE", displayFormatBean.getFormatValue());
		}
		
		//set up information for the parameter prompt filter fields
		for (ReportFilterBean paramPromptFilter : reportWrapper.getParamPromptFilters())
		{
			displayFormatBean = form.getFormatBean("REPORT", reportWrapper.getReportHeader().getReportId(),"PARAMETER", paramPromptFilter.getFilterId(), "DASHDISPLAYPARAMETER");
			displayPrompt = (displayFormatBean != null && new Boolean(displayFormatBean.getFormatValue()));
			optionMap.put("PROMPT|PARAMETER|" + paramPromptFilter.getFilterId(), String.valueOf(displayPrompt));
			
			//store default values for the parameter filter
			displayFormatBean = form.getFormatBean("REPORT", reportWrapper.getReportHeader().getReportId(),"PARAMETER", paramPromptFilter.getFilterId(), "DEFAULTVALUE1");
			if (displayFormatBean != null) optionMap.put("PROMPT|PARAMETER|" + paramPromptFilter.getFilterId() + "|DEFAULTVALUE1", displayFormatBean.getFormatValue());
			
			displayFormatBean = form.getFormatBean("REPORT", reportWrapper.getReportHeader().getReportId(),"PARAMETER", paramPromptFilter.getFilterId(), "DEFAULTVALUE2");
			if (displayFormatBean != null) optionMap.put("PROMPT|PARAMETER|" + paramPromptFilter.getFilterId() + "|DEFAULTVALUE2", displayFormatBean.getFormatValue());
			
			displayFormatBean = form.getFormatBean("REPORT", reportWrapper.getReportHeader().getReportId(),"PARAMETER", paramPromptFilter.getFilterId(), "DATEUNITCODE");
			if (displayFormatBean != null) optionMap.put("PROMPT|PARAMETER|" + paramPromptFilter.getFilterId() + "|DATEUNITCODE", displayFormatBean.getFormatValue());
		}
		
		//check to see if the time-series slider should be created
		for (ReportAssociateBean reportAssociate : form.getAssociateList()) 
		{
			// Set when any slider associate for this report has at least one field. Several
			// matches just write the same key again.
			if ("SLIDERFILTER".equals(reportAssociate.getPlacementCode()) && reportWrapper.getReportHeader().getReportId().equals(reportAssociate.getParentReportId()) &&
					reportAssociate.getReportAssociateFields().size() != 0)  
			{
				optionMap.put("PROMPT|FILTER|SLIDER", "true");
			}
		}
		
		//tell jsp about a brush filter that should be displayed on a child report
		BrushingFilterArgument[] linkBrushFieldArgs = ReportChartProcess.getLinkBrushFields(reportWrapper).getArgs();
		ReportGroupFormatBean brushAllFormatBean = form.getFormatBean ("REPORTGROUP", 0, "FILTER", 0, "SHOWBRUSHFILTERS|" + reportWrapper.getReportHeader().getReportId());
		// Brush linking needs both brushable fields and a group setting, and a missing setting
		// means off. Any stored value other than "false" turns it on.
		if (linkBrushFieldArgs.length > 0 && brushAllFormatBean != null && !"false".equals(brushAllFormatBean.getFormatValue()))
		{
			form.setHasBrushLinking("true");
		}
		else  
		{
			form.setHasBrushLinking("false");
		}
		
		//tell jsp about a drill filter that should be displayed on a child report
		ReportGroupFormatBean drillAllFormatBean;
		// Drill linking can only be on for reports whose drill code is DRILLDOWN.
		if ("DRILLDOWN".equals(reportWrapper.getReportHeader().getDrillCode()))
		{
			drillAllFormatBean = form.getFormatBean ("REPORTGROUP", 0, "FILTER", 0, "LINKDRILLFILTERS|" + reportWrapper.getReportHeader().getReportId());
			if (drillAllFormatBean != null && !"false".equals(drillAllFormatBean.getFormatValue()))
			{
				form.setHasDrillLinking("true");
			}
			else
			{
				form.setHasDrillLinking("false");
			}
		}
		else
		{
			form.setHasDrillLinking("false");
		}
		
		//tell the JSP if a field (data point) is brushable
		for (BrushingFilterArgument arg : linkBrushFieldArgs)
		{
			optionMap.put("PROMPT|BRUSHING|" + arg.getField().getFieldId().toString() + "|LINKTO", "true");
		}
		
		logger.debug("setupAnalyticParentReport() completed successfully");
	}
	
	//find the template at the specified level in the hierarchical drilldown...if there is not a match, return null
	private static ReportFieldTemplateBean findTemplateForLevel (ReportWrapperBean controlReport, ReportFieldBean field, Integer targetLevel)
	{
		// Walks down the child chain from the field's own template. Ends only when the chain
		// reaches an id with no template.
		ReportFieldTemplateBean currentFieldTemplate = controlReport.getReportFieldTemplates().get(field.getFieldTemplateId());
		while (currentFieldTemplate != null)
		{
			if (targetLevel.equals(currentFieldTemplate.getHierarchyLevel())) return currentFieldTemplate;
			else currentFieldTemplate = controlReport.getReportFieldTemplates().get(currentFieldTemplate.getChildFieldTemplateId());
		}
		return null;
	}
	
	//an enumeration for operators
	public enum OperatorPromptType { LIST, BETWEEN, STANDARD, NOPROMPT } 
	/**
	 * Classifies operators by the kind of input a prompt needs. Null and empty checks and
	 * column-to-column comparisons take no user value. Any other operator, including null, counts
	 * as STANDARD.
	 */
	private static OperatorPromptType getOperatorPromptType (String operator)
	{
		if ("INLIST".equals(operator) || "NOTINLIST".equals(operator)) { return OperatorPromptType.LIST; }
		else if ("BETWEEN".equals(operator) || "NOTBETWEEN".equals(operator)) { return OperatorPromptType.BETWEEN; }
		else if ("ISNULL".equals(operator) || "ISNOTNULL".equals(operator) || "ISEMPTYSTRING".equals(operator) || "ISNOTEMPTYSTRING".equals(operator) || "EQUALCOLUMN".equals(operator) || "NOTEQUALCOLUMN".equals(operator) || "LESSCOLUMN".equals(operator) || "GREATERCOLUMN".equals(operator) || "LESSEQUALCOLUMN".equals(operator) || "GREATEREQUALCOLUMN".equals(operator)) { return OperatorPromptType.NOPROMPT; }
		else { return OperatorPromptType.STANDARD; } 
	}
	
	/**
	 * Dashboard filters are searched before prompt filters, and the first match wins. Operators
	 * only need the same prompt type, so INLIST matches a NOTINLIST filter.
	 */
	private static ReportFilterBean findPromptFilter (ReportWrapperBean controlReport, Integer fieldTemplateId, String operator)
	{
		OperatorPromptType promptType = getOperatorPromptType(operator);
		
		for (ReportFilterBean filter : controlReport.getDashFilters().values())
		{
			if (fieldTemplateId.equals(filter.getFieldTemplateId()) && promptType == getOperatorPromptType(filter.getColumnOperator())) return filter;
		}
		for (ReportFilterBean filter : controlReport.getPromptFilters())
		{
			if (fieldTemplateId.equals(filter.getFieldTemplateId()) && promptType == getOperatorPromptType(filter.getColumnOperator())) return filter;
		}
		return null;
	}
	
	/**
	 * Fills optionMap with the links from a parent report's drills, prompts, slider and brushing
	 * to filters on the child report. Keys take the form "DRILL|<fieldId>|...",
	 * "FILTER|<filterId>|..." and "BRUSHING|<fieldId>|...".
	 */
	public static void setupAnalyticChildReport (DashboardTabForm form, ReportWrapperBean parentReport, ReportWrapperBean childReport, Map<String, String> optionMap)
	{
		logger.debug("Entering setupAnalyticChildReport()");
		optionMap.clear();
		Integer parentReportId = parentReport.getReportHeader().getReportId();
		Integer childReportId = childReport.getReportHeader().getReportId();
		boolean matched;
		
		//retrieve all existing associates between the two reports
		ArrayList<ReportAssociateBean> drillDownAssociateList = form.getAssociates("DRILLDOWN", parentReportId, childReportId);
		ArrayList<ReportAssociateBean> drillFilterAssociateList = form.getAssociates("DRILLFILTER", parentReportId, childReportId);
		ArrayList<ReportAssociateBean> promptAssociateList = form.getAssociates("FILTER", parentReportId, childReportId);
		ArrayList<ReportAssociateBean> sliderAssociateList = form.getAssociates("SLIDERFILTER", parentReportId, childReportId);
		ArrayList<ReportAssociateBean> brushAssociateList = form.getAssociates("BRUSHFILTER", parentReportId, childReportId);

		//set up drill options
		ReportAssociateFieldBean associateField;
		if ("DRILLDOWN".equals(parentReport.getReportHeader().getDrillCode()))
		{ 
			//for each field, check to see about drill options
			ReportFieldTemplateBean parentFieldTemplate;
			for (ReportFieldBean parentField : parentReport.getFields().values())
			{
				parentFieldTemplate = parentReport.getReportFieldTemplates().get(parentField.getFieldTemplateId());
				// Fields without a template, or at the bottom of the hierarchy, have nothing to
				// drill to.
				if (parentFieldTemplate == null || parentFieldTemplate.getChildFieldTemplateId() == null || Const.ZERO.equals(parentFieldTemplate.getChildFieldTemplateId())) continue;	
				
				//if a valid drill-down field, set the two drilling fields and the specific drilling filters
				//set the initial drilling fields/filters on the template of the parent field
				for (ReportFieldBean childField : childReport.getFields().values())
				{
					// The default drill target is the first child field sharing the parent's
					// template. A matching drill-down associate below replaces it.
					if (parentFieldTemplate.getFieldTemplateId().equals(childField.getFieldTemplateId()))
					{
						optionMap.put("DRILL|" + parentField.getFieldId() + "|DRILLDOWN|CHILDFIELD", childField.getFieldId().toString());
						break;
					}
				}
				// Writes a default drill filter for every level from the parent's template down
				// the child chain, as "TEMPLATE|id". A drill-filter associate found below
				// overwrites the levels it covers with "FILTER|id".
				while (parentFieldTemplate != null)
				{
					optionMap.put("DRILL|" + parentField.getFieldId() + "|DRILLFILTER|" + parentFieldTemplate.getHierarchyLevel() + "|CHILDFILTER", "TEMPLATE|" + parentFieldTemplate.getFieldTemplateId());
					parentFieldTemplate = parentReport.getReportFieldTemplates().get(parentFieldTemplate.getChildFieldTemplateId());
				}
				
				//check for existing drilling associates
				matched = false;
				for (ReportAssociateBean reportAssociate : drillDownAssociateList)
				{
					// Associates without fields are skipped, and only the first field's parent id
					// decides which parent field the associate belongs to.
					if (reportAssociate.getReportAssociateFields().size() == 0) continue;
					associateField = reportAssociate.getReportAssociateFields().get(0);
					
					//if associate found, indicate in option list and set up associate settings
					if (associateField.getParentFieldId().equals(parentField.getFieldId()))
					{
						optionMap.put("DRILL|" + parentField.getFieldId() + "|LINKTO", "DRILLDOWN");
						optionMap.put("DRILL|" + parentField.getFieldId() + "|DRILLDOWN|CHILDFIELD", associateField.getChildFilterId().toString());
						matched = true;
						break;
					}
				}
				
				//next check for drilling filters
				if (!matched) {
					for (ReportAssociateBean reportAssociate : drillFilterAssociateList)
					{
						if (reportAssociate.getReportAssociateFields().size() == 0) continue;
						associateField = reportAssociate.getReportAssociateFields().get(0);
						
						//if associate found, indicate in option list and set up associate settings
						if (associateField.getParentFieldId().equals(parentField.getFieldId()))
						{
							optionMap.put("DRILL|" + parentField.getFieldId() + "|LINKTO", "DRILLFILTER");
							// Each associate field maps one hierarchy level to a child filter, so
							// levels with no associate field keep the TEMPLATE default.
							for(int i = 0; i < reportAssociate.getReportAssociateFields().size(); i++)
							{
								associateField = reportAssociate.getReportAssociateFields().get(i);
								optionMap.put("DRILL|" + parentField.getFieldId() + "|DRILLFILTER|" + associateField.getHierarchyLevel() + "|CHILDFILTER", "FILTER|" + associateField.getChildFilterId());
							}
							matched = true;
							break;
						}
					}
				}
			}
		}
		
		//for each prompt, try to link with another prompt
		for (ReportFilterBean parentPromptFilter : parentReport.getPromptFilters())
		{
			//check for existing prompt associate
			for (ReportAssociateBean reportAssociate : promptAssociateList)
			{ 	
				if (reportAssociate.getReportAssociateFields().size() == 0) continue;
				associateField = reportAssociate.getReportAssociateFields().get(0);
					
				//if associate found, indicate in option list and set up associate settings
				if (associateField.getParentFieldId().equals(parentPromptFilter.getFilterId()))
				{
					// An associate is used only if its child filter resolves on the child report.
					// Otherwise the search goes on to the next associate for the same prompt.
					if (childReport.isBirt())
					{
						if (childReport.getAltPromptFilter(associateField.getChildFilterId()) == null) 
						{
							continue;
						}
					}
					else
					{
						ReportFieldTemplateBean childPromptFieldTemplate = null;
						ReportFilterBean childPromptFilter = childReport.getDashFilters().get(associateField.getChildFilterId());
						if (childPromptFilter != null) childPromptFieldTemplate = childReport.getReportFieldTemplates().get(childPromptFilter.getFieldTemplateId());
						if (childPromptFieldTemplate == null) childPromptFieldTemplate = childReport.getTemplateForFilter(associateField.getChildFilterId());
						
						if (childPromptFieldTemplate == null) continue;
					}
					
					optionMap.put("FILTER|" + parentPromptFilter.getFilterId() + "|LINKTO", "FILTER");
					optionMap.put("FILTER|" + parentPromptFilter.getFilterId() + "|CHILDFILTER", "FILTER|" + associateField.getChildFilterId());
					// The first associate that resolves wins, so later associates for this prompt
					// are ignored.
					break;
				}
			}
		}
		
		//set up the slider option
		boolean displaySlider = false;
		ReportFormatBean displaySliderFormat = parentReport.getReportFormat("CHART", null,"SHOWDATESLIDER");
		// The slider is offered only when the default chart is a time series and the
		// SHOWDATESLIDER format code is "YES".
		if (parentReport.hasTimeSeriesChart(parentReport.getDefaultChartId()) && displaySliderFormat != null && "YES".equals(displaySliderFormat.getFormatCode())) displaySlider = true;
		
		// Only the first slider associate, and its first field, is used.
		if (displaySlider && sliderAssociateList.size() > 0 && sliderAssociateList.get(0).getReportAssociateFields().size() > 0)
		{
			associateField = sliderAssociateList.get(0).getReportAssociateFields().get(0);
			optionMap.put("SLIDER|" + "slider" + "|LINKTO", "SLIDERFILTER");
			optionMap.put("SLIDER|" + "slider" + "CHILDFILTER", "FILTER|" + associateField.getChildFilterId());
		}
		
		//tell jsp about a brush filter that should be displayed on a child report
		BrushingFilterArgument[] linkBrushFieldArgs = ReportChartProcess.getLinkBrushFields(parentReport).getArgs();
		ReportGroupFormatBean brushAllFormatBean = form.getFormatBean ("REPORTGROUP", 0, "FILTER", 0, "SHOWBRUSHFILTERS|" + parentReport.getReportHeader().getReportId());
		// Unlike the parent setup, this does not require any brushable fields.
		if (brushAllFormatBean != null && !"false".equals(brushAllFormatBean.getFormatValue()))
		{
			form.setHasBrushLinking("true");
		}
		else
		{
			form.setHasBrushLinking("false");
		}		
		
		//tell the options if each brushable field has a filter on the child report
		for (BrushingFilterArgument arg : linkBrushFieldArgs)
		{
			for (ReportAssociateBean reportAssociate : brushAssociateList)
			{
				if (reportAssociate.getReportAssociateFields().size() == 0) continue;
				associateField = reportAssociate.getReportAssociateFields().get(0);
				if (associateField.getParentFieldId().equals(arg.getField().getFieldId())) 
				{
					optionMap.put("BRUSHING|" + arg.getField().getFieldId() + "|LINKTO", "BRUSHINGFILTER");
					optionMap.put("BRUSHING|" + arg.getField().getFieldId() + "|CHILDFILTER", "FILTER|" + associateField.getChildFilterId());
					break;
				}
			}
		}
		
		// This does not depend on the parent's drill code, unlike in the parent setup.
		ReportGroupFormatBean drillAllFormatBean = form.getFormatBean ("REPORTGROUP", 0, "FILTER", 0, "LINKDRILLFILTERS|" + parentReport.getReportHeader().getReportId());
		if (drillAllFormatBean != null && !"false".equals(drillAllFormatBean.getFormatValue()))
		{
			form.setHasDrillLinking("true");
		}
		else
		{
			form.setHasDrillLinking("false");
		}
		
		
		logger.debug("setupAnalyticChildReport() completed successfully");
	}
	
	/**
	 * Returns null on success. On any exception it returns a global "error.process.save" error,
	 * and the form's associate list is then not refreshed.
	 */
	public static ActionErrors deleteAssociate (DashboardTabForm form, ReportAssociateBean associateBean)
	{
		ActionErrors errors;
		DBAction cn = null;
		ReportAssociateManager associateManager;
		ReportAssociateFieldManager associateFieldManager;
		
		logger.debug("Entering deleteAssociate()");
		
		try
		{
			cn = new DBAction();
			associateManager = new ReportAssociateManager();
			associateFieldManager = new ReportAssociateFieldManager();
			
			associateManager.deleteReportAssociate(cn, associateBean.getAssociationId());
			associateFieldManager.deleteReportAssociateFields(cn, associateBean.getAssociationId());
			
			// Reloads the group's associates so the form no longer lists the deleted one. Fields
			// are attached to each associate separately.
			form.setAssociateList(associateManager.selectDashboardAssociates(cn, form.getRgb().getGroupId()));

			for (ReportAssociateBean reportAssociateBean : form.getAssociateList())
			{
				reportAssociateBean.setReportAssociateFields(associateFieldManager.selectFieldsByAssociation(cn, reportAssociateBean.getAssociationId()));
			}
			
			// Commits only after the delete and the reload both succeed. Any exception before this
			// leaves the work uncommitted.
			cn.commit();
		}
		catch (Exception e)
		{
			logger.error("Error: " + e);
			e.printStackTrace();
			errors = new ActionErrors();
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save")); 
			return(errors);
		}
		finally 
		{
			try
			{
				// The connection is released on every path, and a failure to disconnect is only
				// logged.
				if (cn != null) cn.disconnect();
			}
			catch (Exception e)
			{
				logger.error(e);
				//continue
			}
		}
		logger.debug("deleteAssociate() completed successfully");
		return null;
	}
	
	/**
	 * Returns the highest level the person holds, directly or through a group: READ < UPDATE <
	 * DELETE. Returns null if there is none. Unrecognised level codes count as no access, and
	 * personId must be non-null.
	 */
	public static String getAccess (DashboardTabForm form, Integer personId)
	{	
		int lastCode = 0;
		
		//check personal access
		for (AccessLevelBean accessBean : form.getAccessMapAsList())
		{
			if ("PERSON".equals(accessBean.getAccessSubjectCode()) && personId.equals(accessBean.getAccessGroupId()))
			{
				int currentCode = 0;
				
				if ("READ".equals(accessBean.getAccessLevelCode())) currentCode = 1;
				else if ("UPDATE".equals(accessBean.getAccessLevelCode())) currentCode = 2;
				else if ("DELETE".equals(accessBean.getAccessLevelCode())) currentCode = 3;
				
				if (currentCode > lastCode) 
				{
					lastCode = currentCode;
				}
				
				if (lastCode == 3) break;
			}
		}

		
		//check group access if not full control
		if (lastCode < 3)
		{
			DBAction cn = null;
			AccessGroupFlatManager accessGroupManager;
			ArrayList<AccessGroupFlatBean> groupAccessList;
			
			try
			{
				cn = new DBAction();
				accessGroupManager = new AccessGroupFlatManager();
				boolean inGroup = false;
	
				for (AccessLevelBean accessBean : form.getAccessMapAsList())
				{
					if ("GROUP".equals(accessBean.getAccessSubjectCode()))
					{
						groupAccessList = accessGroupManager.selectAccessGroupPeople(cn, accessBean.getAccessGroupId());
						inGroup = false;
						for (AccessGroupFlatBean groupBean : groupAccessList)
						{
							if (personId.equals(groupBean.getIpPerson()))
							{
								inGroup = true;
							}
						}
						
						if (inGroup)
						{
							int currentCode = 0;
		
							if ("READ".equals(accessBean.getAccessLevelCode())) currentCode = 1;
							else if ("UPDATE".equals(accessBean.getAccessLevelCode())) currentCode = 2;
							else if ("DELETE".equals(accessBean.getAccessLevelCode())) currentCode = 3;
		
							if (currentCode > lastCode) 
							{
								lastCode = currentCode;
							}
							
							// At DELETE nothing higher is possible, so this leaves the outer loop
							// over access entries too.
							if (lastCode == 3) break;
						}
					}	
				}
			}
			catch (Exception e)
			{
				logger.error(e);
				//continue
			}
			finally
			{
				try
				{
					if (cn != null) cn.disconnect();
				}
				catch (Exception e)
				{
					logger.error(e);
					//continue
				}
			}
		}
		
		switch (lastCode)
		{
			case 3: return "DELETE";
			case 2: return "UPDATE";
			case 1: return "READ";
			default: return null; 
		}
	}

    /**
     * This method preloads the access map with "self" if no security is set.
     */
    public static void setUserAccessOnLoad(MIForm form) {

        DashboardTabForm tabForm = form.getCurrentTab();

        // Runs only while the tab has no access entries. Once the entry below is added, later
        // loads skip this block.
        if (tabForm.getAccessMap().size() == 0 && "ORGANISATION".equals(tabForm.getRgb().getOwnerTypeCode())) {

            // This is form's report group, not the tab's. Its access code is ACCESSLEVEL only
            // while the save runs and is left UNSECURE afterwards.
            ReportGroupBean existingRgb = form.getRgb();
            existingRgb.setAccessCode("ACCESSLEVEL");

            AccessLevelBean accessLevelBean = new AccessLevelBean();
            // The current person gets DELETE access. Change state 2 is the value the format commit
            // switch in this class treats as an insert.
            accessLevelBean.setAccessGroupId(form.getIpPerson());
            accessLevelBean.setAccessLevelCode("DELETE");
            accessLevelBean.setAccessSubjectCode("PERSON");
            accessLevelBean.setEBChangeStat(EntityBean.EBC_INSERT);

            tabForm.addToAccessMap(accessLevelBean);

            saveDashboardTabAccess(tabForm, form.getNameMap());

            existingRgb.setAccessCode("UNSECURE");
        }
    }

    public static ActionErrors runReportDashboard(DashboardTabForm form, ReportWrapperBean rwb, SessionBean sb) {

        return runReportDashboard(form, rwb, sb, null);

    }

    /**
     * Logic to determine whether report can be executed for the dashboard.
     */
    public static boolean checkReportForDash(DashboardTabForm form, ReportWrapperBean rwb) {

        ReportLevelFilterContext rlfc;
        boolean onlineAllowDate = false;
        boolean isAnalytic = "ANALYTIC".equals(form.getRgb().getGroupTypeCode());
        ArrayList<ReportFilterBean> rfArray;
        ReportFieldTemplateBean rftb = null;
        ArrayList<ReportFormatBean> rfbArray;

        // Reset first so an error left from an earlier check cannot fail this one. The return
        // value is derived only from this field.
        rwb.setRunError(ReportWrapperBean.RunError.RUN_NOERROR);
        rfArray = rwb.getPromptFilters();
        rftb = null;

        // Jasper and BIRT reports skip the prompt check, so they always pass.
        if (rwb.isJasper() || rwb.isBirt()) {
            //Jasper and BIRT reports, don't care about user prompts
        } else {

            //Context for filter
            rlfc = new ReportLevelFilterContext(rwb);

            //Check for user prompt filters, and report error if prompts missing
            for (ReportFilterBean rfb1 : rfArray) {

                rftb = rwb.getTemplateForFilter(rfb1.getFilterId());

                //Does report have allow date options?
                onlineAllowDate = false;
                // A DATE filter whose first ALLOWDATE format is "TRUE" is exempt from the prompt
                // check. Only the first format is looked at.
                if ("DATE".equals(rftb.getConvertedDataType())) {

                    rfbArray = rwb.getFormatsForFilter(rfb1.getFilterId(), "ALLOWDATE", null);
                    if (rfbArray.size() > 0 && "TRUE".equals((rfbArray.get(0)).getFormatCode())) {
                        onlineAllowDate = true;
                    }
                }

                if (!onlineAllowDate) {

                    if (rfb1.isUserPrompt(rftb, rlfc)) {//not allowdate
                        // An incomplete prompt that may be omitted is marked ignore on the filter
                        // bean itself, so the later run sees it. Otherwise the first incomplete
                        // prompt sets the error and ends the loop, and later filters are neither
                        // checked nor marked.
                        if (rfb1.isPromptIncomplete(rftb, rlfc)) {

                            //Don't need this prompt?
                            if (rwb.isAllowOmit(rfb1.getFilterId())) { //Hit allow omit?

                                //If so, fake an "ignore" filter
                                rfb1.setIgnore(true); //Ignore filter
                                continue;
                            }

                            //Set run error
                            if(isAnalytic) {
                                rwb.setRunError(ReportWrapperBean.RunError.RUN_ANALYTICDASHFILTERS);
                            } else {
                                rwb.setRunError(ReportWrapperBean.RunError.RUN_DASHBOARDUP);
                            }

                            break;
                        }
                    }
                }

            } //end of for
        }

        boolean valid = false;
        if(rwb.getRunError() == ReportWrapperBean.RunError.RUN_NOERROR) {
            valid = true;
        }

        return valid;
    }

    /**
     * Run report on dashboard given available data
     */
    public static ActionErrors runReportDashboard(DashboardTabForm form, ReportWrapperBean rwb, SessionBean sb, QueueListener ql) {
        ActionErrors errors;

        logger.debug("Entering runReportDashboard()");

        try {

            // A failed check returns null, not errors. Callers must read rwb.getRunError() to tell
            // a skipped run from a completed one.
            if( checkReportForDash(form, rwb) ) {

                rwb.setReportResultDataSetFilters(new DashboardLinkedReportResultFilterSet(form));

                if (ql == null) {
                    errors = MIReportGeneratorProcess.runReport(rwb, sb, ReportRunner.RunMode.Dashboard, null, false);
                } else {
                    errors = MIReportGeneratorProcess.runReport(rwb, sb, ReportRunner.RunMode.Dashboard, ql, false);
                }

                // The dataset is cleared on any failure, so the report holds no data after a
                // failed run.
                if (errors != null) {
                    rwb.setDataSet(null);
                    return errors;
                }
            }

        } catch (Exception e) {
            logger.error("Error: " + e, e);
            errors = new ActionErrors();
            errors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process"));
            rwb.setDataSet(null);
            return errors;
        }

        logger.debug("runReportDashboard() completed successfully");
        return null;

    }

    /**
     * Removes the report's entity, associations, sync links and format rows through one DBAction
     * that is committed only at the end. An early return or an exception skips the commit, while
     * session lists are changed as each step runs. Entity-list regeneration and cache eviction
     * happen only when the whole removal succeeds.
     */
    public static ActionErrors removeReportFromDashboard(DashboardTabForm form, Integer reportId, SessionBean sb) {
        ReportGroupEntityBean rgeb = null;
        ReportAssociateBean rab_ss = null;
        ReportAssociateBean rab_sscld = null;
        ReportWrapperBean rwb;
        ArrayList<ReportAssociateBean> associatesToDelete;
        DBAction db = null;
        ActionErrors errors2;
        ReportAssociateManager ram = new ReportAssociateManager();
        ReportAssociateFieldManager rafm = new ReportAssociateFieldManager();
        ReportGroupFormatManager rgfm = null;

        int reportEntityListIndex = -1;
        logger.debug("Entering removeReportFromDashboard()");

        try { //try1

            db = new DBAction();
            rgfm = new ReportGroupFormatManager();

            //Find entity to delete
            for (int i = 0; i < form.getEntityList().size(); ++i) {
                rgeb = form.getEntityList().get(i);
                if (reportId.equals(form.getReportIdForEntity(rgeb))) {
                    reportEntityListIndex = i;
                    break;
                }
                // Cleared on each miss, so after the loop a non-null rgeb always means a match. An
                // empty list also leaves it null.
                rgeb = null;
            }

            //Do nothing -- entity doesn't exist
            if (rgeb == null) {
                return null;
            }

            //Flag for delete
            rgeb.setEBChangeStat(EntityBean.EBC_DELETE);

            //Save entity
            errors2 = MIReportProcess.saveGroupEntity(db, rgeb, sb);
            if (errors2 != null) {
                return errors2;
            }

            //Load report
            rwb = form.getReport(reportId);

            //ROLLBACK NOTE: Changes back to Personal Dashboard only...
            if ("PERSONAL".equals(rwb.getReportHeader().getExternalAccessCode())
                    && "PERSONALDASHBOARD".equals(rwb.getReportHeader().getDisplayMethodCode())) {

                //Change display method code to "dashboard"
                rwb.getReportHeader().setDisplayMethodCode("DASHBOARD");
                // Reverts a personal dashboard report to plain DASHBOARD display once it leaves
                // the dashboard.
                errors2 = ReportHeaderProcess.saveReportHeader(db, rwb.getReportHeader(), sb.getPrsnBean().getIpPerson(), false, false);
                if (errors2 != null) {
                    return errors2;
                }
            }

            //If analytic, delete the associations this report is part of
            if ("ANALYTIC".equals(form.getRgb().getGroupTypeCode())) {

                //Find any related associations to delete
                associatesToDelete = new ArrayList<ReportAssociateBean>();
                // Matches are collected and removed from the session list after the loop. Removing
                // inside the for-each would throw ConcurrentModificationException.
                for (ReportAssociateBean rabTemp : form.getAssociateList()) {
                    if (rabTemp.getParentReportId().equals(reportId) || rabTemp.getChildReportId().equals(reportId)) {
                        ram.deleteReportAssociate(db, rabTemp.getAssociationId());
                        rafm.deleteReportAssociateFields(db, rabTemp.getAssociationId());
                        associatesToDelete.add(rabTemp);
                    }
                }

                //Remove the associates from user's session List
                form.getAssociateList().removeAll(associatesToDelete);
            }

            //Delete any synchronized selection (if any)
            rab_ss = null;
            rab_sscld = null;
            if (form.getSsAssocList() != null) {
                for (ReportAssociateBean rabFind : form.getSsAssocList()) {
                    // The search stops at the first hit of either kind: a LINKEDSERIESSEL MASTER
                    // row whose parent is this report, or any row whose child is this report. If a
                    // child match comes earlier in the list, the master branch below is not taken.
                    if (rabFind.getRltshpTypeCode().equals("LINKEDSERIESSEL") && rabFind.getPlacementCode().equals("MASTER")) {
                        if (rabFind.getParentReportId().equals(reportId)) {
                            rab_ss = rabFind;
                            break;
                        }
                    }

                    if (rabFind.getChildReportId().equals(reportId)) {
                        rab_sscld = rabFind;
                        break;
                    }
                }
            }

            // Removing the master removes the whole synchronized selection, so every sync
            // associate is deleted and the list is emptied. A child only loses its own link.
            if (rab_ss != null) {

                //Delete ALL sync associates
                for (ReportAssociateBean rabTemp : form.getSsAssocList()) {
                    ram.deleteReportAssociate(db, rabTemp.getAssociationId());
                    rafm.deleteReportAssociateFields(db, rabTemp.getAssociationId());
                }

                form.getSsAssocList().clear();

            } else if (rab_sscld != null) { //If the eliminated rep is the child, just rm one link

                //Delete sync association
                ram.deleteReportAssociate(db, rab_sscld.getAssociationId());
                rafm.deleteReportAssociateFields(db, rab_sscld.getAssociationId());
                form.getSsAssocList().remove(rab_sscld);
            }

            //Remove entity from the list
            form.getEntityList().remove(reportEntityListIndex);

            //Remove from report context mapping
            form.removeReportContext(reportId);

            //Delete any dashboard display formats (displaydrill info)
            ReportGroupFormatBean rgfb;
            // Walks backwards so remove(i) does not skip the element that shifts into i.
            for (int i = form.getFormatList().size() - 1; i >= 0; --i) {
                rgfb = form.getFormatList().get(i);
                if ("REPORT".equals(rgfb.getEntityTypeCode())) {
                    if (reportId.equals(rgfb.getEntityId())) {
                        rgfm.deleteReportGroupFormat(db, rgfb);
                        form.getFormatList().remove(i);
                    }
                }
            }

            db.commit();

        } catch (Exception e) {

            logger.error("Error: " + e);
            e.printStackTrace();
            ActionErrors errors = new ActionErrors();
            errors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.save"));
            return errors;

        } finally {

            try {
                if (db != null) {
                    db.disconnect();
                }
            } catch (Exception e) {
                logger.error(e);
            }
        }

        //Regenerate entity list
        if (form.getDuo() != null) {
            form.getDuo().generateEntityList(form);
        }

        // Evicted only after a successful removal, so the next load rebuilds the definition
        // without this report.
        DashboardDefinitionCache.getInstance().removeDashboardDefinition(form.getRgb().getGroupId());

        logger.debug("removeReportFromDashboard() completed successfully");

        return null;
    }

    /**
     * Deletes nothing: it appends to rabOut and rafOut the associations and fields a caller should
     * remove, and does not clear them first. If the group has no sync master, both lists are left
     * as they are and null is returned. On failure the lists may hold part of the result.
     */
    public static ActionErrors removeSSLinks(int rgbId, int rwb_id, ArrayList<ReportAssociateBean> rabOut, ArrayList<ReportAssociateFieldBean> rafOut) {
        ArrayList<ReportAssociateBean> rabs_ss;
        ArrayList<ReportAssociateFieldBean> rabs_af;
        ReportAssociateBean rab = null;
        DBAction db = null;
        ReportAssociateManager ram = new ReportAssociateManager();
        ReportAssociateFieldManager rafm = new ReportAssociateFieldManager();

        logger.debug( "Entering clearSsLinks()" );

        try { //try1

            db = new DBAction();

            rab = loadSSLinkMaster( rgbId, db );
            // When rwb_id is the master, the whole synchronized selection goes: the master plus
            // every LINKEDSERIESSEL REPORTLINK associate.
            if( rab != null && rab.getParentReportId().equals( rwb_id ) ) { //rwb_id is the master

                rabOut.add( rab );

                rabs_ss = ram.selectSSDashboardAssociates( db, rgbId );
                //Process associate array
                ArrayList<Integer> assocIds = new ArrayList<Integer>();
                // Field rows are gathered for every associate returned here, including those not
                // added to rabOut.
                for( ReportAssociateBean rabb : rabs_ss ) {

                    if( "LINKEDSERIESSEL".equals( rabb.getRltshpTypeCode() ) ) {
                        if( "REPORTLINK".equals( rabb.getPlacementCode() ) ) {
                            assocIds.add( rabb.getAssociationId() );

                            rabOut.add( rabb ); //Master and child links
                        }
                    }

                    //Bulk load ssassociate fields for this associate bean
                    for( ReportAssociateFieldBean rabAF : rafm.selectFieldsByAssociation( db, rabb.getAssociationId() ) ) {
                        rafOut.add( rabAF );
                    }
                }

            } else if( rab != null ) { //rwb_id is a slave,

                // As a child, only its own link to the master and that link's fields are returned,
                // and only when both were found.
                ReportAssociateBean rabTmp = loadSSLink( rgbId, rwb_id, rab.getParentReportId(), db );
                rabs_af = loadSSLinks( rgbId, rwb_id, rab.getParentReportId(), db );
                if( rabTmp != null && rabs_af != null ) {

                    rabOut.add( rabTmp ); //Single link
                    for( ReportAssociateFieldBean rabAF : rabs_af ) {
                        rafOut.add( rabAF ); //Only wipe the one link
                    }
                }
            }

        } catch( Exception e ) {
            e.printStackTrace();
            ActionErrors errors = new ActionErrors();
            errors.add( "org.apache.struts.action.GLOBAL_MESSAGE", new ActionError( "error.process.save" ) );
            return errors;

        } finally {
            try {
                if( db != null ) {
                    db.disconnect();
                }
            } catch( Exception e ) {
                logger.error( e );
            }
        }

        logger.debug( "clearSsLinks() completed successfully" );

        return null;

    }

    public static ActionErrors saveAnalyticDrillFormats(MIForm form) {
        DBAction db = null;
        ReportFilterBean rfb;
        ReportFormatBean rfb_chart;
        ReportGroupFormatBean rgfb;
        ReportGroupFormatManager rgfm;
        ReportAssociateManager ram = new ReportAssociateManager();
        ReportAssociateFieldManager rafm = new ReportAssociateFieldManager();
        ArrayList<ReportGroupFormatBean> changeList = new ArrayList<ReportGroupFormatBean>();
        ArrayList<Integer> removeFilterList = new ArrayList<Integer>();

        logger.debug("Entering saveAnalyticDrillFormats()");

        try { //try1

            db = new DBAction();
            rgfm = new ReportGroupFormatManager();
            DashboardTabForm dtf = form.getCurrentTab();
            // All formats saved here belong to the parent report of the association held on form.
            ReportWrapperBean rwb = dtf.getReport(form.getRab().getParentReportId());
            String childCheck;
            boolean hasChild;

            //NOTE: Only data that is filled in the map will save to page
            //Otherwise, list contains what the user has previously set
            String dataPageValue;
            ReportGroupFormatBean rgfb_dd_drill;
            ReportFieldTemplateBean rft;
            ReportFieldBean rfb_dd;

            //Save drill fields
            if ("DRILLDOWN".equals(rwb.getReportHeader().getDrillCode())) {

                for (Iterator iterFld = rwb.getFields().values().iterator(); iterFld.hasNext();) {

                    rfb_dd = (ReportFieldBean) iterFld.next();
                    rft = rwb.getTemplateForField(rfb_dd.getFieldId());

                    // Only fields whose template names a child template, not null and not zero,
                    // can drill. Other fields get no DASHDISPLAYDRILL format.
                    hasChild = (rft.getChildFieldTemplateId() != null && !Const.ZERO.equals(rft.getChildFieldTemplateId()));
                    if (!hasChild) {
                        continue;
                    }

                    //Get the value
                    dataPageValue = ((String) form.getDashDrillMap().get("PROMPT|DRILL|" + rfb_dd.getFieldId()));
                    boolean isDrill = Boolean.parseBoolean(dataPageValue);

                    rgfb_dd_drill = dtf.getFormatBean("REPORT", rwb.getReportHeader().getReportId(),
                            "REPORTFIELD", rfb_dd.getFieldId(), "DASHDISPLAYDRILL");

                    // Four cases. With no stored format and no value, the field is skipped. With
                    // no stored format and a value, one is created. A stored format with no value
                    // is flagged 3 for delete. A stored format with a value takes the new value.
                    if (rgfb_dd_drill == null) {

                        if (dataPageValue == null) { //not mapped and null
                            continue;
                        } else { //New
                            rgfb_dd_drill = new ReportGroupFormatBean();
                            rgfb_dd_drill.setGroupId(dtf.getRgb().getGroupId());
                            rgfb_dd_drill.setEntityTypeCode("REPORT");
                            rgfb_dd_drill.setEntityId(rwb.getReportHeader().getReportId());
                            rgfb_dd_drill.setComponentTypeCode("REPORTFIELD");
                            rgfb_dd_drill.setComponentId(rfb_dd.getFieldId());
                            rgfb_dd_drill.setFormatKey("DASHDISPLAYDRILL");
                        }

                    } else { //find it somewhere

                        if (dataPageValue == null) { //Delete
                            rgfb_dd_drill.setEBChangeStat(EntityBean.EBC_DELETE);
                        }
                    }

                    if (dataPageValue != null) {
                        rgfb_dd_drill.setFormatValue(dataPageValue);
                    }

                    //Add it to the list
                    changeList.add(rgfb_dd_drill);

                }

            }//end Save for drill fields

            //Save chart formats
            boolean useSlider = false;

            rfb_chart = rwb.getReportFormat("CHART", null, "SHOWDATESLIDER", null, rwb.getDefaultChartId());
            // The slider applies only when the default chart is a time-series chart and its
            // SHOWDATESLIDER format is "YES". Otherwise slider associations are left untouched.
            if (rwb.hasTimeSeriesChart(rwb.getDefaultChartId()) && rfb_chart != null) {
                useSlider = "YES".equals(rfb_chart.getFormatCode());
            }

            //Remove slider associations if the slider is not shown
            if (useSlider) {
                dataPageValue = ((String) form.getDashDrillMap().get("PROMPT|FILTER|SLIDER"));
                // Boolean.valueOf(null) is false, so a missing PROMPT|FILTER|SLIDER entry counts
                // as hiding the slider and deletes this report's SLIDERFILTER associations.
                boolean showSlider = Boolean.valueOf(dataPageValue);

                ReportAssociateBean rabb;
                Integer assocId;

                //Delete association
                ArrayList<ReportAssociateBean> removeChartList = new ArrayList<ReportAssociateBean>();

                if (!showSlider) {
                    for (int i = 0; i < dtf.getAssociateList().size(); ++i) {

                        rabb = dtf.getAssociateList().get(i);

                        if (rabb.getParentReportId().equals(rwb.getReportHeader().getReportId())
                                && "SLIDERFILTER".equals(rabb.getPlacementCode())) {

                            removeChartList.add(rabb);
                            assocId = rabb.getAssociationId();
                            ram.deleteReportAssociate(db, assocId);
                            rafm.deleteReportAssociateFields(db, assocId);
                        }
                    }

                    // Matches are collected and removed after the loop, since removing inside the
                    // index loop would shift later elements past i.
                    dtf.getAssociateList().removeAll(removeChartList);

                }

            } //end Save for chart formats

            //Save for brushing
            boolean useBrushing = false;

            for (BrushingFilterArgument bfa : ReportChartProcess.getLinkBrushFields(rwb).getArgs()) {
                dataPageValue = (String) form.getDashDrillMap().get("PROMPT|BRUSHING|" + bfa.getField().getFieldId().toString() + "|LINKTO");
            }   //for each linkbrushingargument

            //Save for filter formats
            for (Iterator<ReportFilterBean> it = rwb.getPromptFilters().iterator(); it.hasNext();) {

                rfb = it.next();
                dataPageValue = (String) form.getDashDrillMap().get("PROMPT|FILTER|" + rfb.getFilterId());

                rgfb = dtf.getFormatBean("REPORT", rwb.getReportHeader().getReportId(), "FILTER", rfb.getFilterId(), "DASHDISPLAYFILTER");

                useBrushing = false;
                if (rgfb == null) {

                    if (dataPageValue != null) { //New
                        rgfb = new ReportGroupFormatBean();
                        rgfb.setGroupId(dtf.getRgb().getGroupId());
                        rgfb.setEntityTypeCode("REPORT");
                        rgfb.setEntityId(rwb.getReportHeader().getReportId());
                        rgfb.setComponentTypeCode("FILTER");
                        rgfb.setComponentId(rfb.getFilterId());
                        rgfb.setFormatKey("DASHDISPLAYFILTER");
                        rgfb.setFormatValue(dataPageValue);

                        changeList.add(rgfb);
                        useBrushing = (new Boolean(dataPageValue)).booleanValue();
                    }

                } else { //find it somewhere

                    if (dataPageValue == null) { //Delete
                        rgfb.setEBChangeStat(EntityBean.EBC_DELETE);
                    } else {
                        rgfb.setFormatValue(dataPageValue);
                        useBrushing = (new Boolean(dataPageValue)).booleanValue();
                    }

                    changeList.add(rgfb);
                }

                //Remove filters that are not displayed
                if (useBrushing) {
                    // Only a value that parses as true, ignoring case, keeps the filter. A missing
                    // key, a deleted format or any other text sends its id to removeFilterList,
                    // where its associations and child map entries are dropped.
                    continue;
                }
                removeFilterList.add(rfb.getFilterId());
            }

            //Add for parameters
            ReportFilterBean prfb;
            for (Iterator<ReportFilterBean> it2 = rwb.getParamPromptFilters().iterator(); it2.hasNext();) {

                prfb = it2.next();
                dataPageValue = (String) form.getDashDrillMap().get("PROMPT|PARAMETER|" + prfb.getFilterId());

                rgfb = dtf.getFormatBean("REPORT", rwb.getReportHeader().getReportId(), "PARAMETER", prfb.getFilterId(), "DASHDISPLAYPARAMETER");

                useBrushing = false;
                if (rgfb == null) {

                    if (dataPageValue == null) { //not mapped and null
                        continue;
                    } else { //New
                        rgfb = new ReportGroupFormatBean();
                        rgfb.setGroupId(dtf.getRgb().getGroupId());
                        rgfb.setEntityTypeCode("REPORT");
                        rgfb.setEntityId(rwb.getReportHeader().getReportId());
                        rgfb.setComponentTypeCode("PARAMETER");
                        rgfb.setComponentId(prfb.getFilterId());
                        rgfb.setFormatKey("DASHDISPLAYPARAMETER");
                        rgfb.setFormatValue(dataPageValue);

                        changeList.add(rgfb);
                        useBrushing = new Boolean(dataPageValue).booleanValue();
                    }

                } else { //find it somewhere

                    if (dataPageValue == null) { //Delete
                        rgfb.setEBChangeStat(EntityBean.EBC_DELETE);
                    } else {
                        rgfb.setFormatValue(dataPageValue);
                        useBrushing = (new Boolean(dataPageValue)).booleanValue();
                    }

                    changeList.add(rgfb);
                }

                if (Boolean.parseBoolean(dataPageValue)) {
                    continue;
                }
            }

            ///COMMIT TRANSACTIONS/////////////////
            //Commit all changes to dashboard group
            for (Iterator<ReportGroupFormatBean> itfmt = changeList.iterator(); itfmt.hasNext();) {

                rgfb = itfmt.next();

                //Save
                switch (rgfb.getEBChangeStat()) {

                    // 1 is written as delete then insert, so an existing row is replaced rather
                    // than duplicated. 3 only deletes and 2 only inserts. Beans with any other
                    // change state are in the list but write nothing.
                    case EntityBean.EBC_UPDATE:
                        rgfm.deleteReportGroupFormat(db, rgfb);
                        rgfm.insertReportGroupFormat(db, rgfb);
                        break;
                    case EntityBean.EBC_DELETE:
                        rgfm.deleteReportGroupFormat(db, rgfb);
                        break;
                    case EntityBean.EBC_INSERT:
                        rgfm.insertReportGroupFormat(db, rgfb);
                        break;
                }
            }

            //Remove associations and child map entries for filters that are not displayed
            Integer frId;
            ReportAssociateBean rab;
            for (Iterator<Integer> itr = removeFilterList.iterator(); itr.hasNext();) {

                frId = itr.next();

                //Find childs
                for (int i = dtf.getAssociateList().size() - 1; i >= 0; --i) {

                    // && binds tighter than ||, so the check below skips unless the parent is this
                    // report and the placement is FILTER or SLIDERFILTER. For example, a matching
                    // parent with placement REPORTLINK gives false || (true && true), so it is
                    // skipped. The list is walked backwards so remove(i) does not skip the element
                    // that shifts into i.
                    rab = dtf.getAssociateList().get(i);

                    //Only do FILTER type entities
                    if (!rab.getParentReportId().equals(rwb.getReportHeader().getReportId())
                            || !"FILTER".equals(rab.getPlacementCode())
                            && !"SLIDERFILTER".equals(rab.getPlacementCode())) {
                        continue;
                    }

                    //Associations with fields are only removed if they are children of the removed filter
                    if (rab.getReportAssociateFields().size() > 0) {
                        // Only the first field's parent id is compared. Associations with no
                        // fields are not matched against any filter id, so they are deleted on the
                        // first removed filter.
                        ReportAssociateFieldBean rafb = rab.getReportAssociateFields().get(0);
                        if (!rafb.getParentFieldId().equals(frId)) {
                            continue;
                        }
                    }

                    //Hard delete association
                    ram.deleteReportAssociate(db, rab.getAssociationId());
                    rafm.deleteReportAssociateFields(db, rab.getAssociationId());
                    dtf.getAssociateList().remove(i);

                } //end find childs

                //Remove any child map entries that might exist for this filter
                childCheck = "FILTER|" + frId;
                for (Iterator r = form.getDashChildDrillMap().keySet().iterator(); r.hasNext();) {

                    dataPageValue = (String) r.next();
                    // Requiring "|" after the id keeps filter 1 from matching filter 12.
                    // "FILTER|1" and "FILTER|1|x" are removed, "FILTER|12" is kept. Removing
                    // through the iterator avoids a ConcurrentModificationException on the key
                    // set.
                    if (dataPageValue.equals(childCheck) || dataPageValue.startsWith(childCheck + "|")) {
                        r.remove();
                    }

                }

            }
            // Reloaded through the same DBAction as the writes above and before commit, so the
            // tab's list reflects this call's inserts and deletes.
            dtf.setFormatList(rgfm.selectReportGroupFormats(db, dtf.getRgb().getGroupId()));

            db.commit();

        } catch (Exception e) {

            logger.error("Error: " + e);
            e.printStackTrace();
            ActionErrors errors = new ActionErrors();
            errors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.save"));
            return errors;

        } finally {

            try {
                if (db != null) {
                    db.disconnect();
                }
            } catch (Exception e) {
                logger.error(e);
            }
        }

        logger.debug("saveAnalyticDrillFormats() completed successfully");

        return null;
    }

    /**
     * True when the person has a REPORTDASHBOARD favourite on this report group. A load failure
     * throws ActionErrorsException instead of returning false.
     */
    public static boolean userHasDashTab(Integer personId, Integer groupId)
            throws ActionErrorsException {

        DBAction db = null;
        boolean hasfavourite = false;

        logger.debug("Entering userHasDashTab()");

        try {

            db = new DBAction();
            PersonFavouriteManager personFavouriteManager = new PersonFavouriteManager();

            PersonFavouriteBean existingPersonFavouriteBean =  new PersonFavouriteBean();
            existingPersonFavouriteBean.setIpPerson(personId);
            existingPersonFavouriteBean.setContentTypeCode("REPORTGROUP");
            existingPersonFavouriteBean.setContentId(groupId);
            existingPersonFavouriteBean.setFavouriteTypeCode("REPORTDASHBOARD");

            PersonFavouriteBean personFavouriteBean = personFavouriteManager.selectPersonFavourite(db, existingPersonFavouriteBean);
            if (null != personFavouriteBean) {
                hasfavourite = true;
            }

        } catch (Exception e) {
            logger.error("Error: " + e);
            e.printStackTrace();
            throw new ActionErrorsException("org.apache.struts.action.GLOBAL_MESSAGE",
                    new ActionError("error.process.load"));

        } finally {
            try {
                if (db != null) {
                    db.disconnect();
                }
            } catch (Exception e) {
                logger.error(e);
            }
        }
        return hasfavourite;
    }

	/**
	 * Given a tab definition from a dashboard, this method constructs a report
	 * object that common reports processing can use to execute a display for
	 * the dashboard tab. The <code>listItems</code> argument includes the list
	 * of a reports to combine into a total report.
	 * 
	 * @param dashboardForm
	 *            The dashboard form object.
	 * @param listItems
	 *            List of dashboard reports to combine.
	 * @return The constructed base report, or null if a report could not be
	 *         copied.
	 */
	public static ReportWrapperBean buildReportFromTabWithEntities(
			DashboardTabForm dashboardForm, List<ReportGroupEntityBean> listItems)
	{
		ReportWrapperBean currentReport = null;
		ReportWrapperBean baseReport = null;
		boolean b_baseSet = false;
		int rabId = 1;

		// Make a new comparator so that the entites can be sorted. Sort by
		// row, column, then sequence
		Comparator<ReportGroupEntityBean> comp = new Comparator<ReportGroupEntityBean>()
		{

			@Override
			public int compare(ReportGroupEntityBean obj1,
					ReportGroupEntityBean obj2)
			{
				int retval = 0;

				// Rows numbered 0 sort after every nonzero row, so unplaced items come last.
				// Example: rows 0, 2, 1 sort as 1, 2, 0. Ties fall through to row, column, then
				// sequence. All three numbers must be non-null, or unboxing throws.
				if (obj1.getRowNumber().intValue() == 0
						&& obj2.getRowNumber().intValue() != 0)
					retval = 1;
				else if (obj1.getRowNumber().intValue() != 0
						&& obj2.getRowNumber().intValue() == 0)
					retval = -1;

				if (retval == 0)
					retval = obj1.getRowNumber()
							.compareTo(obj2.getRowNumber());
				if (retval == 0)
					retval = obj1.getColumnNumber().compareTo(
							obj2.getColumnNumber());
				if (retval == 0)
					retval = obj1.getSequenceNumber().compareTo(
							obj2.getSequenceNumber());

				return retval;
			}
		};

		ReportWrapperBean tempReport;
		ReportAssociateBean rab;

		// This sorts the caller's list in place.
		Collections.sort(listItems, comp);

		// Loop through all of the items on the tab and get their associated
		// reports and populate the base report's related list.
		for (ReportGroupEntityBean rb : listItems)
		{
			tempReport = dashboardForm.getReportForEntity(rb);

			// This means there was an error or the user
			// does not have permission to the report, just skip
			if (tempReport == null)
				continue;

			try
			{
				currentReport = new ReportWrapperBean();

				// Make a deep copy of the report object, without its result data set filters.
				ReportFilteringSet rfs = tempReport.getReportResultDataSetFilters(); 
				// The filters are detached before cloning so they are not serialized into the
				// copy. Afterwards the original and the copy share the same filter set object.
				tempReport.setReportResultDataSetFilters(null);

				// Clone.
				currentReport = SerializationUtils.clone(tempReport);

				// Now re-set the filters on both.
				tempReport.setReportResultDataSetFilters(rfs);
				currentReport.setReportResultDataSetFilters(rfs);
			}
			catch (Exception e)
			{
				logger.error("Error: " + e, e);
				// One failed copy abandons the whole tab, unlike a null report, which is only
				// skipped.
				return null;
			}

			// The first report becomes the base, keeping only the related
			// reports of its own sub queries
			if (!b_baseSet)
			{
				// The first report in sorted order becomes the base. Every later report is
				// attached to it instead of being returned separately.
				baseReport = currentReport;

				// The related reports are rebuilt so they hold only the children named in the
				// sub-query list. A child id missing from the old map is kept with a null value.
				ArrayList subList = baseReport.getSubQueryList();
				HashMap subMap = new HashMap();

				// Link in parent-child related report objects.
				for (int i = 0; i < subList.size(); i++)
				{
					rab = (ReportAssociateBean) subList.get(i);
					subMap.put(rab.getChildReportId(), baseReport
							.getRelatedReports().get(rab.getChildReportId()));
				}

				// Assign new parent-child related report objects.
				baseReport.setRabList(subList);
				baseReport.setRelatedReports(subMap);

				b_baseSet = true;
			}

			else
			{
				// Otherwise, add the report to the base report's related
				// reports and link it with a co-display association
				// placed below.
				baseReport.getRelatedReports().put(
						currentReport.getReportHeader().getReportId(),
						currentReport);

				rab = new ReportAssociateBean();
				// Ids start at 1 and count only non-base reports, so sort order follows tab order.
				// Example: four reports give the base plus associations 1, 2 and 3.
				rab.setAssociationId(new Integer(rabId++));
				rab.setChildReportId(currentReport.getReportHeader()
						.getReportId());
				rab.setRltshpTypeCode("CODISPLAY");
				rab.setSortOrder(rab.getAssociationId());
				rab.setPlacementCode("BELOW");
				// Co-display associations are added to the list set from the sub-query list, after
				// its entries.
				baseReport.getRabList().add(rab);
			}

			logger.debug("Number of related reports: "
					+ baseReport.getRelatedReports().size());
		}

		// This is null when the list is empty or every entity was skipped.
		return baseReport;
	}

	/**
	 * Same as buildReportFromTabWithEntities, but the entities come from the form's current
	 * subtab, or from the whole tab when there are no subtabs. Reports that cannot be exported to
	 * filetype are left out.
	 */
	public static ReportWrapperBean buildReportFromTab(
			DashboardTabForm dashboardForm, String filetype)
	{
		ReportWrapperBean currentReport = null;
		ReportWrapperBean baseReport = null;
		boolean b_baseSet = false;
		int rabId = 1;

		// Make a new comparator so that the entites can be sorted. Sort by
		// row, column, then sequence
		Comparator<ReportGroupEntityBean> comp = new Comparator<ReportGroupEntityBean>()
		{

			@Override
			public int compare(ReportGroupEntityBean obj1,
					ReportGroupEntityBean obj2)
			{
				int retval = 0;

				if (obj1.getRowNumber().intValue() == 0
						&& obj2.getRowNumber().intValue() != 0)
					retval = 1;
				else if (obj1.getRowNumber().intValue() != 0
						&& obj2.getRowNumber().intValue() == 0)
					retval = -1;

				if (retval == 0)
					retval = obj1.getRowNumber()
							.compareTo(obj2.getRowNumber());
				if (retval == 0)
					retval = obj1.getColumnNumber().compareTo(
							obj2.getColumnNumber());
				if (retval == 0)
					retval = obj1.getSequenceNumber().compareTo(
							obj2.getSequenceNumber());

				return retval;
			}
		};

		ReportWrapperBean tempReport;
		ReportAssociateBean rab;

		List<ReportGroupEntityBean> entities;
		if (dashboardForm.isSubtabs())
		{
			entities = dashboardForm.getEntityList(dashboardForm
					.getCurrentSubtabId());
		}
		else
		{
			entities = dashboardForm.getEntityList();
		}

		// This sorts the list returned by the form in place.
		Collections.sort(entities, comp);

		// Loop through all of the items on the tab and get their associated
		// reports and populate the base report's related list.
		for (ReportGroupEntityBean rb : entities)
		{
			tempReport = dashboardForm.getReportForEntity(rb);

			// This means there was an error or the user
			// does not have permission to the report, just skip
			if (tempReport == null)
				continue;

			// Skip reports that cannot be exported to the requested file
			// type; widget canvas reports are never exported to doc
			if ("doc".equals(filetype)
					&& WidgetCanvasUtils
							.isReportWidgetCanvasEnabledForReport(tempReport)
					|| "doc".equals(filetype)
					&& !tempReport.canBeExportedToDoc()
					|| "xls".equals(filetype)
					&& !tempReport.canBeExportedToXls()
					|| "pdf".equals(filetype)
					&& !tempReport.canBeExportedToPdf())
			{
				continue;
			}

			try
			{
				currentReport = new ReportWrapperBean();

				// Make a deep copy of the report object, without its
				// result data set filters.
				ReportFilteringSet rfs = tempReport
						.getReportResultDataSetFilters();
				tempReport.setReportResultDataSetFilters(null);

				// Clone.
				currentReport = SerializationUtils
						.clone(tempReport);

				// Now re-set the filters on both.
				tempReport.setReportResultDataSetFilters(rfs);
				currentReport.setReportResultDataSetFilters(rfs);
			}
			catch (Exception e)
			{
				logger.error("Error: " + e, e);
				// Returns null on any copy failure, as the entity variant does.
				return null;
			}

			// The first report becomes the base, keeping only the related
			// reports of its own sub queries
			if (!b_baseSet)
			{
				baseReport = currentReport;

				ArrayList subList = baseReport.getSubQueryList();
				HashMap subMap = new HashMap();

				// Link in parent-child related report objects.
				for (int i = 0; i < subList.size(); i++)
				{
					rab = (ReportAssociateBean) subList.get(i);
					subMap.put(rab.getChildReportId(), baseReport
							.getRelatedReports().get(rab.getChildReportId()));
				}

				// Assign new parent-child related report objects.
				baseReport.setRabList(subList);
				baseReport.setRelatedReports(subMap);

				b_baseSet = true;
			}

			else
			{
				// Otherwise, add the report to the base report's related
				// reports and link it with a co-display association
				// placed below.
				baseReport.getRelatedReports().put(
						currentReport.getReportHeader().getReportId(),
						currentReport);

				rab = new ReportAssociateBean();
				rab.setAssociationId(new Integer(rabId++));
				rab.setChildReportId(currentReport.getReportHeader()
						.getReportId());
				rab.setRltshpTypeCode("CODISPLAY");
				rab.setSortOrder(rab.getAssociationId());
				rab.setPlacementCode("BELOW");
				baseReport.getRabList().add(rab);
			}

			logger.debug("Number of related reports: "
					+ baseReport.getRelatedReports().size());
		}

		return baseReport;
	}

	/**
	 * Returns the help records of the current person, or null on failure.
	 */
	public static ArrayList<ReportGroupHelpBean> getHelpsSeen(
			SessionBean sessionBean)
	{
		ArrayList<ReportGroupHelpBean> helps = null;

		DBAction ibAccess = null;
		ActionErrors ibErrors = null;

		logger.debug("Entering getHelpsSeen()");

		try
		{
			// Create new IBAccess objects.
			ibAccess = new DBAction();

			// Make the call to the IB layer.
			ReportGroupHelpManager manager = new ReportGroupHelpManager();
			helps = manager.selectReportGroupHelpsForUser(ibAccess, sessionBean
					.getPrsnBean().getIpPerson());
		}
		catch (Exception e)
		{
			logger.error("Error: " + e);
			e.printStackTrace();
			ibErrors = new ActionErrors();
			ibErrors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError(
					"error.process.save"));
			return null;
		}
		finally
		{
			// Cleanup IBAccess objects.
			try
			{
				// Disconnect the ibAccess.
				if (ibAccess != null)
					ibAccess.disconnect();
			}
			catch (Exception e)
			{
				logger.error(e);
			}
		}

		logger.debug("getHelpsSeen() completed successfully");

		return helps;

	}

	/**
	 * Records that the current person has seen a help, with the given status. Returns null on
	 * success, or save errors on failure.
	 */
	public static ActionErrors markHelpSeen(String helpId, String typeCode,
			SessionBean sessionBean, String status)
	{

		DBAction ibAccess = null;
		ActionErrors ibErrors = null;

		logger.debug("Entering markHelpSeen()");

		try
		{
			// Create new IBAccess objects.
			ibAccess = new DBAction();

			// Make the call to the IB layer.
			ReportGroupHelpManager manager = new ReportGroupHelpManager();
			ReportGroupHelpBean bean = new ReportGroupHelpBean();
			bean.setIpPerson(sessionBean.getPrsnBean().getIpPerson());
			bean.setHelpId(helpId);
			bean.setHelpTypeCode(typeCode);
			bean.setYFVersion("7.2");
			// The shown date is the time of this call.
			bean.setShownDate(new Timestamp((new java.util.Date()).getTime()));
			bean.setStatus(status);
			// Lookup and write use the same bean, so each person and help is recorded once and
			// updated on later calls.
			if (manager.selectReportGroupHelp(ibAccess, bean) == null)
			{
				manager.insertReportGroupHelp(ibAccess, bean);
			}
			else
			{
				manager.updateReportGroupHelp(ibAccess, bean);
			}

			// Commit changes and end transaction.
			ibAccess.commit();
		}
		catch (Exception e)
		{
			logger.error("Error: " + e);
			e.printStackTrace();
			ibErrors = new ActionErrors();
			ibErrors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError(
					"error.process.save"));
			return ibErrors;
		}
		finally
		{
			// Cleanup IBAccess objects.
			try
			{
				// Disconnect the ibAccess.
				if (ibAccess != null)
					ibAccess.disconnect();
			}
			catch (Exception e)
			{
				logger.error(e);
			}
		}

		logger.debug("markHelpSeen() completed successfully");

		return null;

	}

	/**
	 * Writes each changed format of the group and returns null on success, or save errors on
	 * failure.
	 */
	public static ActionErrors saveGroupFormats(DashboardTabForm form)
	{

		DBAction ibAccess = null;
		ActionErrors ibErrors = null;

		logger.debug("Entering saveGroupFormats()");

		try
		{
			// Create new IBAccess objects.
			ibAccess = new DBAction();

			// Make the call to the IB layer.
			ReportGroupFormatManager manager = new ReportGroupFormatManager();

			ReportGroupFormatBean formatBean;
			for (int i = 0; i < form.getFormatList().size(); i++)
			{
				formatBean = form.getFormatList().get(i);
				// Change status 1 updates, 2 inserts and 3 deletes. Any other value is left
				// untouched. Deleted entries are not reset, since the list is replaced below.
				switch (formatBean.getEBChangeStat())
				{
					case EntityBean.EBC_UPDATE:
						manager.updateReportGroupFormat(ibAccess, formatBean);
						formatBean.resetEBChangeStat();
						break;
					case EntityBean.EBC_INSERT:
						manager.insertReportGroupFormat(ibAccess, formatBean);
						formatBean.resetEBChangeStat();
						break;
					case EntityBean.EBC_DELETE:
						manager.deleteReportGroupFormat(ibAccess, formatBean);
						break;

				}
			}

			// The form's list is reloaded from the database, so deleted entries drop out of it.
			form.setFormatList(manager.selectReportGroupFormats(ibAccess, form
					.getRgb().getGroupId()));

			// Commit changes and end transaction.
			ibAccess.commit();
		}
		catch (Exception e)
		{
			logger.error("Error: " + e);
			e.printStackTrace();
			ibErrors = new ActionErrors();
			ibErrors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError(
					"error.process.save"));
			return ibErrors;
		}
		finally
		{
			// Cleanup IBAccess objects.
			try
			{
				// Disconnect the ibAccess.
				if (ibAccess != null)
					ibAccess.disconnect();
			}
			catch (Exception e)
			{
				logger.error(e);
			}
		}

		logger.debug("saveGroupFormats() completed successfully");

		return null;

	}

	/**
	 * Replaces the form's format list with the group's stored formats. Returns load errors on
	 * failure.
	 */
	public static ActionErrors reloadGroupFormats(DashboardTabForm form)
	{

		DBAction ibAccess = null;
		ActionErrors ibErrors = null;

		logger.debug("Entering reloadGroupFormats()");

		try
		{
			// Create new IBAccess objects.
			ibAccess = new DBAction();

			form.setFormatList((new ReportGroupFormatManager())
					.selectReportGroupFormats(ibAccess, form.getRgb()
							.getGroupId()));
		}
		catch (Exception e)
		{
			logger.error("Error: " + e);
			e.printStackTrace();
			ibErrors = new ActionErrors();
			ibErrors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError(
					"error.process.load"));
			return ibErrors;
		}
		finally
		{
			// Cleanup IBAccess objects.
			try
			{
				// Disconnect the ibAccess.
				if (ibAccess != null)
					ibAccess.disconnect();
			}
			catch (Exception e)
			{
				logger.error(e);
			}
		}

		logger.debug("reloadGroupFormats() completed successfully");

		return null;

	}

	/**
	 * Loads the master link association of a dashboard group.
	 */
	public static ReportAssociateBean loadSSLinkMaster(Integer groupId,
			DBAction ibAccess) throws ActionErrorsException
	{
		ReportAssociateBean bean = null;

		boolean externalAccessObject = (ibAccess != null);

		logger.debug("Entering loadSSLinkMaster()");

		try
		{
			// If we're not given an ibObj, create a new one.
			if (!externalAccessObject)
			{
				// Create new IBAccess objects.
				ibAccess = new DBAction();
			}

			// Make the call to the IB layer.
			ReportAssociateManager manager = new ReportAssociateManager();

			bean = new ReportAssociateBean();

			// A null result means the group has no master. setupSSLinkMaster relies on this to
			// decide between insert and update.
			bean = manager.selectSSDashboardMasterAssociate(ibAccess, groupId);

		}
		catch (Exception e)
		{
			logger.error("Error: " + e);
			e.printStackTrace();
			// Any failure is rethrown as a load error, not returned.
			throw new ActionErrorsException(ActionErrors.GLOBAL_MESSAGE,
					new ActionError("error.process.load"));
		}
		finally
		{
			// Cleanup IBAccess objects.
			try
			{
				// Disconnect the ibAccess.
				if (!externalAccessObject && (ibAccess != null))
					ibAccess.disconnect();
			}
			catch (Exception e)
			{
				logger.error(e);
			}

		}

		logger.debug("loadSSLinkMaster() completed successfully");

		return bean;
	}

	/**
	 * Loads the link association between a parent and a child report of a
	 * dashboard group.
	 */
	public static ReportAssociateBean loadSSLink(Integer groupId,
			Integer childReportId, Integer parentId, DBAction ibAccess)
			throws ActionErrorsException
	{
		ReportAssociateBean bean = null;

		// When the caller supplies an access object, it is neither created nor disconnected here.
		// The caller owns it. Otherwise one is opened and closed in finally.
		boolean externalAccessObject = (ibAccess != null);

		logger.debug("Entering loadSSLink()");

		try
		{
			// If we're not given an ibObj, create a new one.
			if (!externalAccessObject)
			{
				// Create new IBAccess objects.
				ibAccess = new DBAction();
			}

			// Make the call to the IB layer.
			ReportAssociateManager manager = new ReportAssociateManager();

			ReportAssociateBean crit = new ReportAssociateBean();
			crit.setRltshpTypeCode("LINKEDSERIESSEL");
			crit.setPlacementCode("REPORTLINK");
			crit.setReportGroupId(groupId);
			crit.setChildReportId(childReportId);
			crit.setParentReportId(parentId);

			bean = manager.selectReportAssociate(ibAccess, crit);

		}
		catch (Exception e)
		{
			logger.error("Error: " + e);
			e.printStackTrace();
			throw new ActionErrorsException(ActionErrors.GLOBAL_MESSAGE,
					new ActionError("error.process.load"));
		}
		finally
		{
			// Cleanup IBAccess objects.
			try
			{
				// Disconnect the ibAccess.
				if (!externalAccessObject && (ibAccess != null))
					ibAccess.disconnect();
			}
			catch (Exception e)
			{
				logger.error(e);
			}

		}

		logger.debug("loadSSLink() completed successfully");

		return bean;
	}

	/**
	 * Returns the field mappings of the parent-child link, or null when no such link exists. Any
	 * failure is rethrown as a load error.
	 */
	public static ArrayList<ReportAssociateFieldBean> loadSSLinks(
			Integer groupId, Integer childReportId, Integer parentId,
			DBAction ibAccess) throws ActionErrorsException
	{
		ArrayList<ReportAssociateFieldBean> fields = null;

		boolean externalAccessObject = (ibAccess != null);

		logger.debug("Entering loadSSLinks()");

		try
		{
			// If we're not given an ibObj, create a new one.
			if (!externalAccessObject)
			{
				// Create new IBAccess objects.
				ibAccess = new DBAction();
			}

			// Make the call to the IB layer.
			ReportAssociateFieldManager manager = new ReportAssociateFieldManager();

			ReportAssociateBean association = loadSSLink(groupId,
					childReportId, parentId, ibAccess);

			// The finally block still disconnects a locally created access object on this early
			// return.
			if (association == null)
				return null;

			fields = manager.selectFieldsByAssociation(ibAccess,
					association.getAssociationId());

		}
		catch (Exception e)
		{
			logger.error("Error: " + e);
			e.printStackTrace();
			throw new ActionErrorsException(ActionErrors.GLOBAL_MESSAGE,
					new ActionError("error.process.load"));
		}
		finally
		{
			// Cleanup IBAccess objects.
			try
			{
				// Disconnect the ibAccess.
				if (!externalAccessObject && (ibAccess != null))
					ibAccess.disconnect();
			}
			catch (Exception e)
			{
				logger.error(e);
			}

		}

		logger.debug("loadSSLinks() completed successfully");

		return fields;
	}

	/**
	 * Replaces the field mappings of the link between parentId and childReportId in the group,
	 * creating the link first if none exists. Keys of fields are parent field ids and values are
	 * child filter ids, both numeric strings. Example: {"12":"34","13":""} stores one mapping,
	 * parent field 12 to child filter 34.
	 */
	public static ActionErrors saveSSLinks(Integer groupId,
			Integer childReportId, Integer parentId,
			HashMap<String, String> fields)
	{
		DBAction ibAccess = null;
		ActionErrors ibErrors = null;

		logger.debug("Entering saveSSLinks()");

		try
		{
			// Create new IBAccess objects.
			ibAccess = new DBAction();
			ReportAssociateFieldBean rafb = null;
			ReportAssociateManager manager = new ReportAssociateManager();
			ReportAssociateFieldManager rafManager = new ReportAssociateFieldManager();

			boolean newLink = false;

			// The method's own access object is passed in, so loadSSLink neither creates nor
			// disconnects one.
			ReportAssociateBean assoc = loadSSLink(groupId, childReportId,
					parentId, ibAccess);

			if (assoc == null)
			{
				newLink = true;
				assoc = new ReportAssociateBean();
				assoc.setAssociationId(SeqManager
						.getNextObjectiveId(ibAccess));
				assoc.setRltshpTypeCode("LINKEDSERIESSEL");
				assoc.setPlacementCode("REPORTLINK");
				assoc.setReportGroupId(groupId);
				assoc.setChildReportId(childReportId);
				assoc.setParentReportId(parentId);
				manager.insertReportAssociate(ibAccess, assoc);
			}

			// An existing link's mappings are deleted before the new ones are inserted, so the
			// result is a replacement, not a merge.
			if (!newLink)
				rafManager.deleteReportAssociateFields(ibAccess,
						assoc.getAssociationId());

			for (String field : fields.keySet())
			{

				// Blank or null values are skipped rather than stored.
				if (fields.get(field) == null
						|| fields.get(field).length() == 0)
					continue;

				rafb = new ReportAssociateFieldBean();
				rafb.setAssociationId(assoc.getAssociationId());
				// A non-numeric key or value throws here and fails the whole save before the
				// commit.
				rafb.setChildFilterId(Integer.parseInt(fields.get(field)));
				rafb.setParentFieldId(Integer.parseInt(field));
				rafManager.insertReportAssociateField(ibAccess, rafb);

			}

			// Commit changes and end transaction.
			ibAccess.commit();

			// Remove the outdated Dashboard Definition from the cache.
			DashboardDefinitionCache cache = DashboardDefinitionCache
					.getInstance();
			// The cached definition is evicted only after a successful commit. On failure it stays
			// cached.
			cache.removeDashboardDefinition(groupId);

		}
		catch (Exception e)
		{
			logger.error("Error: " + e);
			e.printStackTrace();
			ibErrors = new ActionErrors();
			ibErrors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError(
					"error.process.save"));
			return ibErrors;
		}
		finally
		{
			// Cleanup IBAccess objects.
			try
			{
				// Disconnect the ibAccess.
				if (ibAccess != null)
					ibAccess.disconnect();
			}
			catch (Exception e)
			{
				logger.error(e);
			}
		}

		logger.debug("saveSSLinks() completed successfully");

		return null;

	}

	/**
	 * Removes all linked-series-selection associations of the group and their field mappings.
	 */
	public static ActionErrors clearSSLinks(Integer groupId)
	{

		DBAction ibAccess = null;
		ActionErrors ibErrors = null;

		logger.debug("Entering clearSSLinks()");

		try
		{
			// Create new IBAccess objects.
			ibAccess = new DBAction();
			ReportAssociateManager manager = new ReportAssociateManager();
			ReportAssociateFieldManager fieldManager = new ReportAssociateFieldManager();

			ArrayList<ReportAssociateBean> associations = manager
					.selectSSDashboardAssociates(ibAccess, groupId);

			ArrayList<Integer> toBeDeleted = new ArrayList<Integer>();

			for (ReportAssociateBean association : associations)
			{

				// Every LINKEDSERIESSEL association of the group is deleted, whatever its
				// placement, including the master. Field rows are removed only for REPORTLINK
				// links.
				if ("LINKEDSERIESSEL".equals(association.getRltshpTypeCode()))
				{
					if ("REPORTLINK".equals(association.getPlacementCode()))
					{
						toBeDeleted.add(association.getAssociationId());
					}
					manager.deleteReportAssociate(ibAccess,
							association.getAssociationId());
				}

			}

			// Field rows are deleted after their associations, in the same transaction.
			for (Integer id : toBeDeleted)
			{
				fieldManager.deleteReportAssociateFields(ibAccess, id);
			}

			// Commit changes and end transaction.
			ibAccess.commit();
		}
		catch (Exception e)
		{
			logger.error("Error: " + e);
			e.printStackTrace();
			ibErrors = new ActionErrors();
			ibErrors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError(
					"error.process.save"));
			return ibErrors;
		}
		finally
		{
			// Cleanup IBAccess objects.
			try
			{
				// Disconnect the ibAccess.
				if (ibAccess != null)
					ibAccess.disconnect();
			}
			catch (Exception e)
			{
				logger.error(e);
			}
		}

		logger.debug("clearSSLinks() completed successfully");

		return null;

	}

	/**
	 * Creates or updates the single master link association of a group.
	 */
	public static ActionErrors setupSSLinkMaster(Integer groupId,
			Integer parentId, Integer hyperlinkFieldId)
	{

		DBAction ibAccess = null;
		ActionErrors ibErrors = null;

		logger.debug("Entering setupSSLinkMaster()");

		try
		{
			// Create new IBAccess objects.
			ibAccess = new DBAction();
			ReportAssociateManager manager = new ReportAssociateManager();
			ReportAssociateBean master = new ReportAssociateBean();

			boolean newMaster = false;

			// The method's own access object is passed in, so the load does not disconnect it
			// before the write.
			master = loadSSLinkMaster(groupId, ibAccess);

			if (master == null)
			{
				newMaster = true;
				master = new ReportAssociateBean();
			}

			// The master row is marked by child report 0, sort order 0 and placement MASTER.
			master.setChildReportId(0);
			master.setRltshpTypeCode("LINKEDSERIESSEL");
			master.setSortOrder(0);
			master.setPlacementCode("MASTER");
			master.setParentReportId(parentId);
			master.setReportGroupId(groupId);
			master.setHyperlinkFieldId(hyperlinkFieldId);

			if (newMaster)
			{
				// A new id is drawn only when inserting. An update keeps the id of the loaded
				// master.
				master.setAssociationId(SeqManager
						.getNextObjectiveId(ibAccess));
				manager.insertReportAssociate(ibAccess, master);
			}
			else
			{
				manager.updateReportAssociate(ibAccess, master);
			}

			// Commit changes and end transaction.
			ibAccess.commit();
		}
		catch (Exception e)
		{
			logger.error("Error: " + e);
			e.printStackTrace();
			ibErrors = new ActionErrors();
			ibErrors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError(
					"error.process.save"));
			return ibErrors;
		}
		finally
		{
			// Cleanup IBAccess objects.
			try
			{
				// Disconnect the ibAccess.
				if (ibAccess != null)
					ibAccess.disconnect();
			}
			catch (Exception e)
			{
				logger.error(e);
			}
		}

		logger.debug("setupSSLinkMaster() completed successfully");

		return null;

	}

  /**
   * Returns the numeric fields that are included in the visualisations so they can be used for linking
   * This code looks at the time series options and returns a Y field if needed as:
   *       a) it is a time series chart in its own right
   *       b) there are additional time series
   * Otherwise it returns any num fields that are in the y_axis like pie chart values etc.
   *
   */
  public static ArrayList<ReportFieldBean> createLinkableSeries(
      ReportWrapperBean reportWrapper, LanguageInfo languageInfo) {

    // Returns null when linking does not apply, and a list, possibly empty, when it does, so
    // callers have to handle both. Chart types outside the category, pie, map and meter data sets
    // fall through and give an empty list.
    ArrayList<ReportFieldBean> ar = new ArrayList<ReportFieldBean>();
    if (reportWrapper == null)
      return null;

    // Only the non-pivot category branch reads this flag.
    boolean isTimeSeries = reportWrapper.hasTimeSeriesChart(reportWrapper.getDefaultChartId());
 // Get Show Visualisation Series Flag.
    ReportFormatBean showSeries = reportWrapper.getReportFormat("CHART",null, "SHOWVISSERIES",null,reportWrapper.getDefaultChartId());
    // A missing SHOWVISSERIES format is treated the same as any value other than YES.
    if (showSeries == null) return null;
    if (!"YES".equals(showSeries.getFormatCode())) return null;

    // Reports whose template code is REPORT never offer linkable series.
    if ("REPORT".equals(
        reportWrapper.getReportHeader().getReportTemplateCode())) {
      return null;
    }
    Collator collator = null;
    try {
      // If the reference codes for this language cannot be loaded, the method gives up with null
      // instead of throwing.
      RefCodeList refCodeList = RefCodeList.getInstance(languageInfo);
    } catch (Exception e) {
      return null; // if no refcodes skip
    }

 // Check if this report is a pivot report
    boolean isPivot = "PIVOT".equals(reportWrapper.getReportHeader().getDataOutputCode());

    ChartType chartType = ChartUtil.getChartType(reportWrapper, reportWrapper.getDefaultChartId());
    DataSetType dataSetType = chartType == null ? null : chartType.getDataSetType();

    // Check for break fields. If found, exit.
    for (ReportFieldBean reportField : reportWrapper.getFields().values()) {
      // A single field placed at the BREAK location disables linking for the whole report.
      if ("BREAK".equals(reportField.getOutputLocationCode())) {
        return null;
      }
    }

    TranslationCache transCache = TranslationCache.getInstance(languageInfo);

    // The Y chart fields are keyed by field id and used to drop numeric fields that the chart
    // places on X or LABEL.
    if (dataSetType == DataSetType.CATEGORY) {
      Map<Integer, ChartFieldBean> fieldsMap = reportWrapper.getChartFieldsAsMap(reportWrapper.getDefaultChartId(), "Y");


      // Pivot reports take every displayed NUMERIC field in SortOrder. A field with no chart entry
      // gets an empty location and is kept.
      if (isPivot) {
        ReportFieldBean[] fields = new ReportFieldBean[0];
        fields = reportWrapper.getFields().values().toArray(fields);
        UtilArray.sortArray(fields, new UtilComparator("SortOrder"));
        for (int i = 0; i < fields.length; i++) {
          ReportFormatBean displayFormat = reportWrapper.getReportFormat("REPORTFIELD",
              fields[i].getFieldId(), "DISPLAYCOLUMN");
          if (displayFormat != null && "FALSE".equals(displayFormat.getFormatCode()))
            continue;

          if ("NUMERIC".equals(fields[i].getConvertedDataType())) {

            String location = "";
            ChartFieldBean chartField = fieldsMap.get(fields[i].getFieldId());
            if (chartField != null) {
              location = chartField.getLocation();

            }
            if ("X".equals(location) || "LABEL".equals(location))
              continue;

            ar.add(fields[i]);
          }
        }
      } else if (chartType != ChartType.BOXANDWHISKER) {
        // Box and whisker charts skip this branch and add nothing, so they end with an empty list.
        // The number of Y chart fields chooses between the branches below.
        int chartFieldsWithLocationY = reportWrapper.getChartFields(reportWrapper
            .getDefaultChartId(), "Y").size();

 // pick up time series option on charts
        ReportFormatBean formatBean = reportWrapper.getReportFormat("CHART", null, "SELECTIONSTYLE", null, reportWrapper.getDefaultChartId());
        // For a time series with a left or top selection panel, all chart fields are walked in
        // LocationOrder, but only displayed NUMERIC fields located on Y are kept. Chart fields
        // whose id is not among the report fields are skipped.
        if (isTimeSeries && formatBean != null && ("LEFTPANEL".equals(formatBean.getFormatCode()) || "TOPPANEL".equals(formatBean.getFormatCode()))) {
          // Sort fields by the field Position Order
          List<ChartFieldBean> chartFields = reportWrapper.getChartFields(reportWrapper.getDefaultChartId());
          Collections.sort(chartFields, new UtilComparator("LocationOrder"));
          int i = 0;
          ChartFieldBean chartField = null;
          for (Iterator<ChartFieldBean> cfItr = chartFields.iterator(); cfItr.hasNext();) {
            chartField = cfItr.next();

            ReportFieldBean reportField = reportWrapper.getFields().get(chartField.getFieldId());
            if (reportField == null) continue;

            ReportFormatBean displayFormat = reportWrapper.getReportFormat("REPORTFIELD", reportField.getFieldId(), "DISPLAYCOLUMN");
            if (displayFormat != null && "FALSE".equals(displayFormat.getFormatCode())) continue;

            if (!"NUMERIC".equals(reportField.getConvertedDataType())) continue;

            String location = chartField.getLocation();
            if ("X".equals(location) || "LABEL".equals(location)) continue;

            boolean defaultYField = false;
            if ("Y".equals(location)) {
              defaultYField = reportWrapper.getChartShowSeriesList().size() > 0 &&
                  (reportField.getFieldId().toString().equals(reportWrapper.getChartShowSeriesList().get(0)));
              ar.add(reportField);
            }

          }


        } else if (chartFieldsWithLocationY != 1 && !(chartType == ChartType.WATERFALL)) {
          // With zero, or two or more, Y fields on a non-waterfall chart, the Y chart fields are
          // taken in LocationOrder. Only hidden columns are dropped, and there is no data type
          // check. With zero Y fields the list stays empty.
          List<ChartFieldBean> chartFields = reportWrapper.getChartFields(
              reportWrapper.getDefaultChartId(), "Y");

          // Sort fields by the field Position Order
          Collections.sort(chartFields, new UtilComparator("LocationOrder"));
          for (Iterator<ChartFieldBean> cfItr = chartFields.iterator(); cfItr.hasNext();) {
            ChartFieldBean chartField = cfItr.next();
            ReportFieldBean reportField = reportWrapper.getFields().get(chartField.getFieldId());
            ReportFormatBean displayFormat = reportWrapper.getReportFormat("REPORTFIELD",
                reportField.getFieldId(), "DISPLAYCOLUMN");
            if (displayFormat != null && "FALSE".equals(displayFormat.getFormatCode()))
              continue;

            ar.add(reportField);
          }
        } else {
          // With exactly one Y field, or a waterfall chart, every displayed NUMERIC field is
          // offered in SortOrder, except those the chart places on X or LABEL.
          ReportFieldBean[] fields = new ReportFieldBean[0];
          fields = reportWrapper.getFields().values().toArray(fields);
          UtilArray.sortArray(fields, new UtilComparator("SortOrder"));
          for (int i = 0; i < fields.length; i++) {
            ReportFormatBean displayFormat = reportWrapper.getReportFormat("REPORTFIELD",
                fields[i].getFieldId(), "DISPLAYCOLUMN");
            if (displayFormat != null && "FALSE".equals(displayFormat.getFormatCode()))
              continue;

            if ("NUMERIC".equals(fields[i].getConvertedDataType())) {

              String location = "";
              ChartFieldBean chartField = fieldsMap.get(fields[i].getFieldId());
              if (chartField != null) {
                location = chartField.getLocation();

              }
              if ("X".equals(location) || "LABEL".equals(location))
                continue;

              ar.add(fields[i]);
            }
          }
        }
      }
    } else if ((dataSetType == DataSetType.PIE) || (dataSetType == DataSetType.MAP) || (dataSetType == DataSetType.METER)) {
      // Meter charts keep their value fields at the MEASURE location instead of Y.
      String locationWanted = "Y";
      if (dataSetType == DataSetType.METER) {
        locationWanted = "MEASURE"; // METER chart.
      }
      Map<Integer, ChartFieldBean> fieldsMap = reportWrapper.getChartFieldsAsMap(reportWrapper.getDefaultChartId(), locationWanted);


 // Only get involved if there are more than one numeric field
      int numFields = 0;
      // At least two numeric fields are required. A pie with one value field, for example, returns
      // null since there is nothing else to link to.
      for (ReportFieldBean rf : reportWrapper.getFields().values()) {
        if (MIReportProcess.isNumeric(rf.getConvertedDataType()))
          numFields++;
      }
      if (numFields <= 1)
        return null;

      ReportFieldBean[] fields = new ReportFieldBean[0];
      fields = reportWrapper.getFields().values().toArray(fields);
      // There is no sort here, so the order is the iteration order of the wrapper's field map.
      for (int i = 0; i < fields.length; i++) {
        ReportFormatBean displayFormat = reportWrapper.getReportFormat("REPORTFIELD", fields[i]
            .getFieldId(), "DISPLAYCOLUMN");
        if (displayFormat != null && "FALSE".equals(displayFormat.getFormatCode()))
              continue;

        if (!"NUMERIC".equals(fields[i].getConvertedDataType()))
          continue;

        String location = "";
        ChartFieldBean chartField = fieldsMap.get(fields[i].getFieldId());
        if (chartField != null) {
          location = chartField.getLocation();
        }
        if ("X".equals(location) || "LABEL".equals(location))
          continue;

        ar.add(fields[i]);

      }
    }

 // Now we need to work out the column headings
    for (ReportFieldBean rf : ar) {
      // The heading is written onto the same field beans the wrapper holds, so it stays on them
      // after this call.
      ReportFieldTemplateBean template = reportWrapper.getTemplateForField(rf.getFieldId());
      rf.setColumnHeading( transCache.getReportFieldName(reportWrapper.getReportHeader().getPublishUUID(), rf, template, reportWrapper.getReportView().getPublishUUID()) );
    }

    return ar;
  }

  /**
   * Loops through all places where a report can be used to display
   * associations/bookmarks e.g. report groups, dashboards, sub-tabs, etc
   * and replaces the old report with the new report. The filterIdMap map contains a
   * mapping of the IDs of the old filters to the IDs of the corresponding new filters.
   * The last argument contains a list of old filter IDs to exclude from processing
   *
   */
  public static ActionErrors replaceDashboardReport(DBAction action, Integer oldReportId, Integer newReportId, Map<Integer, Integer> filterIdMap, Collection<Integer> oldFiltersToExclude) {

    ReportGroupEntityManager rgeManager = null;
    ReportGroupFormatManager rgfManager = null;
    ReportAssociateManager raManager = null;
    ReportAssociateFieldManager rafManager = null;
    ReportInstanceManager riManager = null;

    List<Integer> groupIds = null;
    List<Integer> subTabIds = null;
    // When the caller passes an action, the caller owns the transaction, and this method neither
    // commits nor disconnects it.
    boolean passedInAction = !(action == null);

    logger.debug("Entering replaceDashboardReport()");

    try {

      if (!passedInAction)
        action = new DBAction();
      rgeManager = new ReportGroupEntityManager();
      rgfManager = new ReportGroupFormatManager();
      raManager = new ReportAssociateManager();
      rafManager = new ReportAssociateFieldManager();
      riManager = new ReportInstanceManager();
      // First we get the report group IDs that reference the old report, its bookmarks or the new report's bookmarks
      groupIds = rgeManager.selectReportGroupIdsByEntityId(action, "REPORT", oldReportId);
      List<ReportInstanceBean> oldBookmarks = riManager.selectAllReportBookmarks(action, oldReportId, "BOOKMARK");
      for (ReportInstanceBean instance : oldBookmarks) {
        groupIds.addAll(rgeManager.selectReportGroupIdsByEntityId(action, "BOOKMARK", instance.getReportInstanceId()));
      }
      List<ReportInstanceBean> newBookmarks = riManager.selectAllReportBookmarks(action, newReportId, "BOOKMARK");
      for (ReportInstanceBean instance : newBookmarks) {
        groupIds.addAll(rgeManager.selectReportGroupIdsByEntityId(action, "BOOKMARK", instance.getReportInstanceId()));
      }
      // We will need all these ids for later.
      List<Integer> tabAndSubTabIds = new ArrayList<Integer>(groupIds);
      // The loop reads groupIds while adding to the copy, so only sub tabs one level under the
      // collected groups are included.
      for (Integer groupId : groupIds) {
        subTabIds = rgeManager.selectReportGroupIdsByEntityId(action, "SUBTAB", groupId);
        tabAndSubTabIds.addAll(subTabIds);
      }
      // Now update all report entities that have the old report id to be the new report id.
      rgeManager.updateReportEntities(action, oldReportId, newReportId);
      // Now update all filters values that have the old report id to the new report id. We provide the map to the manager to do this
      // as well as updating the filter reference value.
      rgfManager.updateReportGroupFormats(action, oldReportId, newReportId, filterIdMap);
      // Now update any associate records that use the old report to use the new report.
      raManager.updateDashboardReportAssociates(action, oldReportId, newReportId);
      // Now we need to also update the child report filter of the filter links.
      Set<Integer> oldFilterIds = filterIdMap.keySet();
      // filterIdMap must not be null. An empty map skips these updates, and filter links checked
      // below are then kept only through oldFiltersToExclude.
      for (Integer oldFilterId : oldFilterIds) {
        rafManager.updateDashboardReportFilterAssociations(action, oldFilterId, filterIdMap.get(oldFilterId));
      }
      // Remove the updated groups (including their sub tabs) from the dashboard definition cache.
      for (Integer groupId : tabAndSubTabIds) {
        // Cached definitions are dropped only after all updates, so the next load reads the
        // replaced report and filters.
        DashboardDefinitionCache.getInstance().removeDashboardDefinition(groupId);
      }
      // Now delete any filter links to the new report whose child filters could not be mapped.
      List<ReportAssociateBean> links = raManager.selectDashboardAssociatesByChildReport(action, newReportId);
      // Only FILTER, DRILLFILTER and BRUSHFILTER links to the new report are checked. A link
      // survives if any of its fields has a child filter that is a mapped new id or an excluded
      // old id. A link with no fields is deleted.
      for (ReportAssociateBean link : links) {
        if (!"FILTER".equals(link.getPlacementCode()) && !"DRILLFILTER".equals(link.getPlacementCode()) && !"BRUSHFILTER".equals(link.getPlacementCode()))
          continue;

        // Load the fields
        link.setReportAssociateFields(rafManager.selectFieldsByAssociation(action, link.getAssociationId()));
        boolean mappedFilter = false;
        for (ReportAssociateFieldBean raf : link.getReportAssociateFields()) {
          if (filterIdMap.containsValue(raf.getChildFilterId()))
            mappedFilter = true;
          if (oldFiltersToExclude.contains(raf.getChildFilterId()))
            mappedFilter = true;
          if (mappedFilter)
            break;
        }

        if (!mappedFilter) {
          deleteAssociation(action, link);
        }
      }


      if (!passedInAction)
        action.commit();
    } catch (Exception e) {
      // Any failure returns a single error.process.save message, while success returns null.
      logger.error("Error: " + e, e);
      ActionErrors errors = new ActionErrors();
      errors.add(ActionErrors.GLOBAL_MESSAGE,
          new ActionError("error.process.save"));
      return errors;
    } finally {
      try {
        if (!passedInAction && (action != null))
          action.disconnect();
      } catch (Exception e) {
        logger.error(e, e);
      }
    }

    logger.debug("replaceDashboardReport() completed successfully");
    return null;
  }

  /**
   * Loads the selected report group.
   */
  public static ReportGroupBean loadReportGroup(Integer reportGroupId) throws ActionErrorsException {
    // Uses its own database action.
    return loadReportGroup(null, reportGroupId);
  }

  /**
   * Loads the selected report group.
   */
  public static ReportGroupBean loadReportGroup(DBAction action, Integer reportGroupId) throws ActionErrorsException {
    ReportGroupBean reportGroup = null;
    boolean passedInAction = !(action == null);

    logger.debug("Entering loadReportGroup()");

    try {
      if (!passedInAction)
        action = new DBAction();
      ReportGroupManager reportGroupManager = new ReportGroupManager();
      reportGroup = reportGroupManager.selectReportGroup(action, reportGroupId);
      // A group whose status is neither OPEN nor DRAFT is returned as null, the same as a missing
      // group.
      if ((reportGroup != null) && !"OPEN".equals(reportGroup.getStatusCode())
          && !"DRAFT".equals(reportGroup.getStatusCode())) {
        reportGroup = null;
      }
    } catch (Exception e) {
      logger.error("Error: " + e, e);
      throw new ActionErrorsException(ActionErrors.GLOBAL_MESSAGE,
          new ActionError("error.process.load"));
    } finally {
      try {
        if (!passedInAction && (action != null))
          action.disconnect();
      } catch (Exception e) {
        logger.error(e);
      }
    }

    return reportGroup;
  }

  /**
   * Loads the selected report group.
   */
  public static ReportGroupBean loadReportGroup(DBAction action, String url) throws ActionErrorsException {
    ReportGroupBean reportGroup = null;
    boolean passedInAction = !(action == null);

    logger.debug("Entering loadReportGroup()");

    try {
      if (!passedInAction)
        action = new DBAction();
      ReportGroupManager reportGroupManager = new ReportGroupManager();
      reportGroup = reportGroupManager.selectActiveReportGroup(action, url);
      // The active group for the URL wins, and the draft is only looked up when there is no active
      // one.
      if (reportGroup == null)
        reportGroup = reportGroupManager.selectDraftReportGroup(action, url);
    } catch (Exception e) {
      logger.error("Error: " + e, e);
      throw new ActionErrorsException(ActionErrors.GLOBAL_MESSAGE,
          new ActionError("error.process.load"));
    } finally {
      try {
        if (!passedInAction && (action != null))
          action.disconnect();
      } catch (Exception e) {
        logger.error(e);
      }
    }

    return reportGroup;
  }

  /**
   * Update the hit count of the selected report group.
   */
  public static ActionErrors updateHitCount(ReportGroupBean reportGroup) {

    DBAction action = null;

    logger.debug("Entering updateHitCount()");

    try {
      action = new DBAction();
      ReportGroupManager reportGroupManager = new ReportGroupManager();
      // A null hit count counts as 0, so the first hit stores 1.
      int hitCount = reportGroup.getHitCount() == null?0:reportGroup.getHitCount().intValue();
// Save the EBCHange stamp, so that it does not get messed up.
      byte cs = reportGroup.getEBChangeStat();
      // The bean is incremented before the update, so it keeps the new count even if the update
      // fails and an error is returned.
      reportGroup.setHitCount(new Integer(hitCount + 1));
      reportGroupManager.updateHitCount(action, reportGroup.getGroupId(), reportGroup.getHitCount());
      reportGroup.setEBChangeStat(cs);
      action.commit();
    } catch (Exception e) {
      logger.error("Error: " + e, e);
      ActionErrors errors = new ActionErrors();
      errors.add(ActionErrors.GLOBAL_MESSAGE,
          new ActionError("error.process.save"));
      return errors;
    } finally {
      try {
        if (action != null)
          action.disconnect();
      } catch (Exception e) {
        logger.error(e);
      }
    }

    logger.debug("updateHitCount() completed successfully");

    return null;
  }

  /**
   * This method inserts a person favourite record. This will
   * notify the last modifier of the report/dashboard about the deletion of the draft.
   */
  public ActionErrors notifyLastModifier(Integer reportInstanceId, Integer reportId, SessionBean sBean) {

    DBAction action = null;
    ActionErrors errors = null;
    logger.debug("Entering notifyLastModifier()");
    PersonFavouriteBean favouriteBean = new PersonFavouriteBean();
    PersonFavouriteManager favouriteManager = new PersonFavouriteManager();
    try {
      action = new DBAction();
      ReportDefinitionBean reportDefinition = ReportDefinitionCache.getInstance().getReportDefinition(action, reportId);

      PersonFavouriteBean favourite = new PersonFavouriteBean();
      favourite.setIpPerson(reportDefinition.getReportHeader().getIpLastModifier());
      favourite.setContentTypeCode("REPORT");
      favourite.setContentId(reportId);
      favourite.setStartDate(i4DateTime.getCurrentDate("GMT"));
      favourite.setStartTimestamp(new Timestamp(System.currentTimeMillis()));
      favourite.setCreateByCode("NOTIFYDRAFT");
      favourite.setFavouriteTypeCode("INBOX");
      favourite.setPortletStatusCode("UNREAD");
      favourite.setCreatorId(sBean.getPrsnBean().getIpPerson());
      favourite.setInstanceId(reportInstanceId);
      PersonFavouriteBean existingFavourite = favouriteManager.selectPersonFavourite(action, favourite);
      // Only a newly inserted inbox entry triggers the email, so repeated calls with the same
      // details notify once.
      if (existingFavourite == null) {
        favouriteManager.insertPersonFavourite(action, favourite);
        // Now we try to send an email to the last modifier.
        // Get FullName of current user
        PersonManager personManager = new PersonManager();
        Email email = new Email();

        PersonBean modifier = personManager.selectPerson(action, reportDefinition.getReportHeader().getIpLastModifier());
        if (modifier == null)
          throw new Exception("Last Modifier Person not found");

        String fromFullName = sBean.getPrsnBean().getFormattedFullName();
        String fromEmail = loadEmailAddress(action, sBean.getPrsnBean().getIpPerson());
        String toFullName = modifier.getFormattedFullName(), toEmail = "";
        toEmail = loadEmailAddress(action, modifier.getIpPerson());
        if (toEmail == null)
          throw new Exception("Last modifier Email not found");

        String language = TranslationProcess.getPreferredLanguage(modifier.getIpPerson());
        TranslationCache transCache = TranslationCache.getInstance(new LanguageInfoImpl(language, sBean.isMultiLanguage()));
        String reportName = transCache.getReportName(reportDefinition.getReportHeader().getPublishUUID(), reportDefinition.getReportHeader().getReportName());
        Locale locale = null;
        // Use the preferred language of the last modifier when multi-language is enabled.
        if (sBean.isMultiLanguage()) {
          // With multi-language on, the mail text uses the modifier's preferred language,
          // otherwise the server default locale. The report name above is translated with the
          // modifier's language either way.
          locale = UtilString.generateLocaleFromString(language);
        } else {
          locale = Locale.getDefault();
        }
        email.setSubject(UtilString.getResourceString(locale, "mi.text.email.dashboard.draft"));
        StringBuffer buffer = new StringBuffer(200);
        buffer.append(
            UtilString.getResourceString(locale, "mi.text.email.dashboard.draft.greeting",
            new Object[]{toFullName}));
        buffer.append("\n\n");
        buffer.append(UtilString.getResourceString(locale,
            "mi.text.email.dashboard.draft.message", new Object[]{reportName}));
        buffer.append("\n\n");
        buffer.append(UtilString.getResourceString(locale,
            "mi.text.email.dashboard.draft.message2", new Object[]{fromFullName}));
        buffer.append("\n\n");
        buffer.append(UtilString.getResourceString(locale, "mi.text.email.approval.delete.thankyou"));
        email.setMessage(buffer.toString(), null);
        email.addRecipient(toEmail, toFullName); // Set the --TO-- field
        email.setFrom(fromEmail, fromFullName);
        email.send();
      }

      // The commit follows the send, so the favourite is stored only after the email call returns.
      action.commit();
    } catch (ActionErrorsException e) {
      errors = e.getErrors();
      return errors;

    } catch (Exception e) {
      logger.error("Error: " + e);
      e.printStackTrace();
      errors = new ActionErrors();
      errors.add(ActionErrors.GLOBAL_MESSAGE,
          new ActionError("error.process.save"));
      return errors;
    } finally {
      try {
        if (action != null)
          action.disconnect();
      } catch (Exception e) {
        logger.error(e);
      }
    }

    logger.debug("notifyLastModifier() completed successfully");
    // Null means success.
    return errors;
  }

  /**
   * Retrieves the email address of the given person. If the person has marked one of them
   * as preferred, that entry will be used. Otherwise, the first email address from the list
   * will be taken. Again if the return value is null, that means no email is found meaning
   * no email can be sent.
   */
  public static String loadEmailAddress(DBAction action, Integer ipPerson) {
    // Returns null when the person has no email contact or the lookup fails. The failure is
    // logged, not thrown.
    String result = null;
    boolean passedInAction = !(action == null);

    try {
      if (!passedInAction)
        action = new DBAction();
      IpContactManager ipManager = new IpContactManager();

      ArrayList<IpContactBean> emails = ipManager.selectIpContactsByContactType(action, ipPerson, "EMAIL");
      IpContactBean emailBean = null;
      for (int i = 0; i < emails.size(); i++) {
        emailBean = emails.get(i);
        // The first contact marked preferred wins, and later preferred entries are ignored.
        if (emailBean.getPreferredContact() != null && emailBean.getPreferredContact() == true) {
          result = emailBean.getEmailAddress();
          return result;
        }
      }

      // If none of the email addresses are chosen to be the preferred, then the first one will do.
      if (emails.size() > 0) {
        emailBean = emails.get(0);
        result = emailBean.getEmailAddress();
      }
    } catch (Exception e) {
      logger.error("Error: " + e);
      e.printStackTrace();
      return null;
    } finally {
      try {
        if (!passedInAction && (action != null))
          action.disconnect();
      } catch (Exception e) {
        logger.error(e);
      }
    }
    return result;
  }

    /**
     * Finds the category matching the tab's category and subcategory, loads it,
     * then fills the access map for any access levels not already in it
     */
    public static void loadSelectedCategory(MIForm miForm, DashboardTabForm tabForm) {

        boolean secure = false;
        ContentManagementBean selectedCmb = null;

        // Every matching category replaces selectedCmb and the form's cmb, so the last match wins.
        // The exception is a match with ACCESSLEVEL login access, which stops the search early. If
        // nothing matches, the form keeps its previous cmb and secure stays false.
        for (int i = 0; i < miForm.getCategories().size(); i++) {
            ContentManagementBean cmb = miForm.getCategories().get(i);
            if (cmb.getContentTypeCode().equals(tabForm.getRgb().getCategoryCode()) && cmb.getContentCode().equals(tabForm.getRgb().getSubCategoryCode())) {
                selectedCmb = cmb;
                miForm.setCmb(selectedCmb);
                if ("ACCESSLEVEL".equals(cmb.getLoginAccessCode())) {
                    secure = true;
                    break;
                }
            }
        }

        // The secure flag and cmb are stored on the form before loadCategory runs. loadCategory
        // receives only miForm.
        miForm.setSecure(secure);
        // Once we know which Category to look at, load it
        MIAdminProcess.loadCategory(miForm);

        // Populate the access beans that aren't in the access map yet
        ArrayList<Integer> personIds = new ArrayList<Integer>();
        for (int i = 0; i < miForm.getAccessLevelList().size(); i++) {
            AccessLevelBean alb = miForm.getAccessLevelList().get(i);

            // Only access groups missing from the map are loaded, and existing entries are never
            // refreshed. The map is not updated for persons until after the loop. A person ID
            // listed twice is therefore added to personIds twice.
            if (!miForm.getAccessMap().containsKey(alb.getAccessGroupId())) {
                if ("PERSON".equals(alb.getAccessSubjectCode())) {
                    personIds.add(alb.getAccessGroupId());
                }

                if ("GROUP".equals(alb.getAccessSubjectCode())) {
                    PersonSearchBean psb = new PersonSearchBean();
                    psb.setIpPerson(alb.getAccessGroupId());
                    psb.setSubjectType("GROUP");
                    try {
                        psb.setFullName(MIGroupProcess.loadGroupName(null, alb.getAccessGroupId()));
                    } catch (Exception e) {
                        // Ignore
                    }
                    // The group bean is stored even when the name lookup failed, in which case its
                    // full name is left unset.
                    miForm.getAccessMap().put(alb.getAccessGroupId(), psb);
                }
            }
        }

        // All person IDs go in one batch call, which is skipped when there are none. If it fails,
        // the error is logged and those persons stay missing from the map.
        if (personIds.size() > 0) {
            try {
                Map moreBeans = PersonProcess.loadPersonSearchBeans(null, personIds);
                miForm.getAccessMap().putAll(moreBeans);
            } catch (ActionErrorsException e) {
                logger.error("Error: " + e);
                e.printStackTrace();
            }
        }

    }

    /**
     * Calculate the help items for this dashboard tab and set whether the dashboard help is shown on the
     * DashboardTabForm.
     *
     * @param tabForm    TabForm
     * @param sessionBean SessionBean
     * @param miForm     MIForm
     */
    public static List<DashboardHelpItem> getHelpItems(DashboardTabForm tabForm, SessionBean sessionBean, MIForm miForm, boolean includeMainHelpItem) {
        // Seen help checks are honoured.
        return getHelpItems(tabForm, sessionBean, miForm, includeMainHelpItem, false);
    }

    /**
     * Calculate the help items for this dashboard tab and set whether the dashboard help is shown on the
     * DashboardTabForm.
     * <br>
     * If overrideSeen is true, then most of the seen help checks will be ignored.
     *
     * @param tabForm    TabForm
     * @param sessionBean SessionBean
     * @param miForm     MIForm
     */
    public static List<DashboardHelpItem> getHelpItems(DashboardTabForm tabForm, SessionBean sessionBean, MIForm miForm,
                                                       boolean includeMainHelpItem, boolean overrideSeen) {

        // With dashboard help off, nothing else is computed and the caller gets an empty list.
        if (!tabForm.isDashboardHelpOn()) {
            tabForm.setShowDashHelp(false);
            return new ArrayList<DashboardHelpItem>();
        }

        // Applied to the maximise, report menu and chart/table items only.
        int offsetX = -30; // Horizontal offset of the help arrow

        ArrayList<DashboardHelpItem> helpItems = new ArrayList<DashboardHelpItem>();

        new ReportGroupManager();
        TranslationCache tc = TranslationCache.getInstance(sessionBean);

        // showHelp gates only the main dashboard item and each report's own item. The final
        // showDashHelp value is decided from the list at the end.
        boolean showHelp = shouldShowHelp(tabForm, sessionBean, overrideSeen);
        tabForm.setShowDashHelp(showHelp);

        if (showHelp && includeMainHelpItem) {

            PersonSearchBean creatorPsb = null;

            // If we're on a subtab, need to find the top-level tab definition
            ReportGroupBean rootTabRgb = tabForm.getRgb();

            // Climb tree to find the root
            try {
                // A null or 0 parent marks the root. Any failure while climbing, including a null
                // definition, falls back to the tab itself.
                while (rootTabRgb.getParentGroupId() != null && rootTabRgb.getParentGroupId().intValue() != 0) {
                    // Read on up
                    rootTabRgb = loadTabDefinition(null, rootTabRgb.getParentGroupId());
                }
            } catch (Exception e) {
                rootTabRgb = tabForm.getRgb();
            }

            try {
                // If the creator lookup fails, it is logged and the item carries no creator.
                if (rootTabRgb != null && rootTabRgb.getIpCreator() != null) {
                    creatorPsb = PersonProcess.loadPersonSearchBean(null, rootTabRgb.getIpCreator());
                }
            } catch (Exception e) {
                logger.error("Error: " + e);
                e.printStackTrace();
            }

            String additionalText = "";

            // See if there's an audience to display here
            if (tabForm.getRgb().getAudience() != null && tabForm.getRgb().getAudience().length() > 0) {
                // The audience is user text, so it is HTML-escaped before being appended after the
                // separator.
                additionalText += "<hr class=\"helpSeparator\" />" + UtilString.makeHtmlSafe(tabForm.getRgb().getAudience());
            }

            DashboardHelpItem dhi = new DashboardHelpItem(tabForm.getRgb().getShortDescription(), tabForm.getRgb().getLongDescription(),
                    ItemType.DASHBOARD, "tabDiv" + tabForm.getRgb().getGroupId(), null,
                    ArrowPosition.LEFT, additionalText);
            // favourites, creator
            loadDashboardFavourites(null, miForm, tabForm.getRgb().getGroupId(),
                    sessionBean.getPrsnBean().getIpPerson(), false, true);

            dhi.setCreator(creatorPsb);
            dhi.setUsers(miForm.getContentFavouriteList());
            dhi.setLastModifiedDate(tabForm.getRgb().getPublishTimestamp());

            helpItems.add(dhi);
        }

        // We'll need the current filter help item if there's one to show
        DashboardHelpItem tabFilterHelpItem = getFilterHelp(tabForm, sessionBean, overrideSeen);
        if (tabFilterHelpItem != null) {
            helpItems.add(tabFilterHelpItem);
        }

        // We'll also need a help item for the current selected time units, if there is one
        DashboardHelpItem timeUnitHelpItem = getTimeUnitHelp(tabForm, sessionBean, overrideSeen);
        if (timeUnitHelpItem != null) {
            helpItems.add(timeUnitHelpItem);
        }

        // What about subtabs?
        if (tabForm.isSubtabs()) {
            // Check the user's seeninfo
            if (!sessionBean.getSeenHelps().contains("SUBTABS") || overrideSeen) {
                // Show the help for subtabs.
                helpItems.add(new DashboardHelpItem(UtilString.getResourceString("mi.text.dashhelp.subtabs"), UtilString.getResourceString("mi.text.dashhelp.subtabsdesc"), ItemType.GENERIC, "subtabMenuDiv", "SUBTABS", ArrowPosition.LEFT));
            }
        }

        /*
           * Report info
           */

        // order the entities on the rgb by row, column and sequence
        Comparator<ReportGroupEntityBean> groupEntityComparator = new Comparator<ReportGroupEntityBean>() {
            // Row, then column, then sequence number, all ascending. Two entities with equal
            // values in all three compare as 0, so the TreeMap keeps only one key for that slot. A
            // null row, column or sequence number throws here.
            public int compare(ReportGroupEntityBean g1, ReportGroupEntityBean g2) {
                if (g1.getRowNumber().intValue() < g2.getRowNumber().intValue()) return -1;
                if (g1.getRowNumber().intValue() > g2.getRowNumber().intValue()) return 1;

                if (g1.getColumnNumber().intValue() < g2.getColumnNumber().intValue()) return -1;
                if (g1.getColumnNumber().intValue() > g2.getColumnNumber().intValue()) return 1;

                if (g1.getSequenceNumber().intValue() < g2.getSequenceNumber().intValue()) return -1;
                if (g1.getSequenceNumber().intValue() > g2.getSequenceNumber().intValue()) return 1;

                return 0;
            }
        };

        TreeMap<ReportGroupEntityBean, DashboardHelpItem> orderedEntities = new TreeMap<ReportGroupEntityBean, DashboardHelpItem>(groupEntityComparator);

        for (ReportGroupEntityBean rgeb : tabForm.getEntityList()) {

            // Only REPORT entities get help items.
            if (!"REPORT".equals(rgeb.getEntityTypeCode())) {
                continue;
            }

            ReportWrapperBean rwb;
            // On a tab with subtabs, only entities belonging to the current subtab are considered.
            if (!tabForm.isSubtabs() || rgeb.getGroupId().equals(tabForm.getCurrentSubtabId())) {
                // Entities at row 0 and column 0 are skipped.
                if (rgeb.getColumnNumber().intValue() != 0 || rgeb.getRowNumber().intValue() != 0) {

                    rwb = tabForm.getReportForEntity(rgeb);
                    // An entity with no loaded report is skipped. Because of this, every key in
                    // orderedEntities has a report.
                    if (rwb == null) {
                        continue;
                    }

                    String message = "";

                    // Need the title and caption
                    String reportName = tc.getReportName(rwb.getReportHeader().getPublishUUID(), rwb.getReportHeader().getReportName());
                    String description = tc.getReportDescription(rwb.getReportHeader().getPublishUUID(), rwb.getReportHeader().getReportDescription());
                    String linkText = UtilString.getResourceString("mi.text.moredetails");
                    // Escape the name for use inside a quoted script string within the href attribute
                    String scriptReportName = reportName == null ? null : reportName.replace("\\", "\\\\").replace("'", "\\'")
                            .replace("\"", "\\x22").replace("&", "\\x26").replace("<", "\\x3C").replace(">", "\\x3E")
                            .replace("%", "\\x25");
                    // The name has its backslashes doubled before the other replacements, so the
                    // backslashes those replacements add are not doubled again. For example,
                    // O'Brien becomes O\'Brien. A null name ends up as the text null inside the
                    // script call.
                    message += "" +
                            "<br /><br />" +
                            "<span class=\"helpMoreDetails\">" +
                            "<a href=\"javascript:show_Info(" + rwb.getReportHeader().getReportId() + ", '" + scriptReportName + "');\">" +
                            linkText + "" +
                            "</a>" +
                            "</span>";

                    DashboardHelpItem dhi = new DashboardHelpItem(
                            reportName, description, ItemType.REPORT, "rpt" + rwb.getReportHeader().getReportId() + "TitleCol", null, ArrowPosition.LEFT, message);
                    // Vertical offset of the help arrow for report items.
                    dhi.setOffsetY(10);

                    PersonSearchBean creatorPsb = null;
                    // favourites, creator
                    if (rwb.getReportHeader().getIpCreator() != null) {
                        try {
                            creatorPsb = PersonProcess.loadPersonSearchBean(null, rwb.getReportHeader().getIpCreator());
                        } catch (Exception e) {
                            // carry on
                            logger.error("Error: " + e);
                            e.printStackTrace();
                        }
                    }

                    // This refills miForm's content favourite list for this report before setUsers
                    // reads it.
                    MIReportProcess.loadReportFavourites(null, miForm, rwb.getReportHeader().getReportId(),
                            sessionBean.getPrsnBean().getIpPerson(), false);

                    dhi.setCreator(creatorPsb);
                    dhi.setUsers(miForm.getContentFavouriteList());
                    dhi.setLastModifiedDate(rwb.getReportHeader().getLastModifiedDate());

                    // When another entity already holds the same row, column and sequence, this
                    // replaces that entity's help item and keeps the earlier key.
                    orderedEntities.put(rgeb, dhi);
                }
            }
        }

        // Help items for the top-ranked report; the org parm decides whether the report help toggling script is attached
        boolean isMenuButton = true;
        try {
            // The toggle scripts are attached only when the org parm is OFF. If the lookup fails,
            // isMenuButton stays true.
            isMenuButton = "OFF".equals(OrgCache.getInstance().getOrgParm(miForm.getIpOrg(), "PORTLETACTIONBUTTONS"));
        } catch (Exception e) {
            // Just carry on
        }

        // Work out which report is going to be top-ranked
        if (orderedEntities.size() != 0) {
            // The first key is the entity with the lowest row, column and sequence. The maximise
            // and report menu items point at its report.
            if (orderedEntities.firstKey() != null) {
                ReportWrapperBean topRC = tabForm.getReportForEntity(orderedEntities.firstKey());

                String onShow = "";
                String onHide = "";
                if (isMenuButton) {
                    onShow = "toggleReportHelp(" + topRC.getReportId() + ", true);";
                    onHide = "toggleReportHelp(" + topRC.getReportId() + ", false);";
                }
                if (!sessionBean.getSeenHelps().contains("MAXIMISEDASH") || overrideSeen) {
                    // Maximise the currently shown report
                    DashboardHelpItem dhi = new DashboardHelpItem(UtilString.getResourceString("mi.text.dashhelp.maximisereport"), UtilString.getResourceString("mi.text.dashhelp.maximisereportdesc"), ItemType.GENERIC, "maxDash" + topRC.getReportHeader().getReportId(), "MAXIMISEDASH", ArrowPosition.LEFT);
                    dhi.setJsOnShow(onShow);
                    dhi.setJsOnHide(onHide);
                    dhi.setOffsetX(offsetX);
                    helpItems.add(dhi);
                }
                if (!sessionBean.getSeenHelps().contains("DASHREPORTMENU") || overrideSeen) {
                    // Context-sensitive menu on reports
                    DashboardHelpItem dhi = new DashboardHelpItem(UtilString.getResourceString("mi.text.dashhelp.reportmenu"), UtilString.getResourceString("mi.text.dashhelp.reportmenudesc"), ItemType.GENERIC, "rptMenuImg" + topRC.getReportHeader().getReportId(), "DASHREPORTMENU", ArrowPosition.LEFT);
                    dhi.setJsOnShow(onShow);
                    dhi.setJsOnHide(onHide);
                    dhi.setOffsetX(offsetX);
                    helpItems.add(dhi);
                }
            }
        }

        // Which chart/table button? First report and chart whose help hasn't been seen
        for (ReportGroupEntityBean rgeb : orderedEntities.keySet()) {
            ReportWrapperBean rc = tabForm.getReportForEntity(rgeb);

            if (rc.getReportHeader().getReportTemplateCode().equals("REPORTANDCHART")) {
                // Unlike the other items, this check ignores overrideSeen. Only the first
                // REPORTANDCHART report gets the item.
                if (!sessionBean.getSeenHelps().contains("CHARTTABLEBUTTON")) {
                    // Chart/table toggle button
                    String onShow = "";
                    String onHide = "";
                    if (isMenuButton) {
                        onShow = "toggleReportHelp(" + rc.getReportId() + ", true);";
                        onHide = "toggleReportHelp(" + rc.getReportId() + ", false);";
                    }

                    DashboardHelpItem dhi = new DashboardHelpItem(UtilString.getResourceString("mi.text.dashhelp.charttable"), UtilString.getResourceString("mi.text.dashhelp.charttabledesc"), ItemType.GENERIC, "rptTplImg" + rc.getReportHeader().getReportId(), "CHARTTABLEBUTTON", ArrowPosition.LEFT);
                    dhi.setJsOnShow(onShow);
                    dhi.setJsOnHide(onHide);
                    dhi.setOffsetX(offsetX);
                    helpItems.add(dhi);
                    break;
                }
            }
        }

        boolean seriesShown = false;
        boolean sliderShown = false;
        boolean drillThroughShown = false;
        boolean drillDownShown = false;
        boolean drillAnywhereShown = false;
        boolean animationShown = false;
        boolean gisHelpShown = false;

        // Each generic item below is added at most once, for the first report in row, column and
        // sequence order that qualifies. Its flag blocks the later reports.
        for (ReportGroupEntityBean rgeb : orderedEntities.keySet()) {
            DashboardHelpItem dhi = orderedEntities.get(rgeb);
            ReportWrapperBean rc = tabForm.getReportForEntity(rgeb);

            // The report's own item is added in order, before that report's generic items.
            if (showHelp) {
                helpItems.add(dhi);
            }

            // Series selection- first the help for the panel
            if (!seriesShown) {

                // Is the visible series selection turned on for the default chart?
                ReportFormatBean rowStyle = rc.getReportFormat("CHART", null, "SHOWVISSERIES", null, rc.getDefaultChartId());

                // The series help is added only when the default chart's SHOWVISSERIES format is
                // YES.
                if (rowStyle != null && "YES".equals(rowStyle.getFormatCode())) {
                    if (!sessionBean.getSeenHelps().contains("DASHSERIESSEL") || overrideSeen) {
                        rowStyle = rc.getReportFormat("CHART", null, "SELECTIONSTYLE", null, rc.getDefaultChartId());

                        // A time series chart with a left or top selection panel is pointed at the
                        // outer slider panel. Any other chart is pointed at the plain panel.
                        if (rc.hasTimeSeriesChart(rc.getDefaultChartId()) && rowStyle != null && ("LEFTPANEL".equals(rowStyle.getFormatCode()) || "TOPPANEL".equals(rowStyle.getFormatCode()))) {
                            // Yup - this chart has a series selection slider, either on top or at the side
                            String css = "r" + rc.getReportId() + "Div div.rptChartContainer[chartid=" + rc.getDefaultChartId() + "] div.seriesSelOuterPanel";
                            dhi = new DashboardHelpItem(UtilString.getResourceString("mi.text.dashhelp.seriesselection"), UtilString.getResourceString("mi.text.dashhelp.seriesselectiondesc"), ItemType.GENERIC, css, "DASHSERIESSEL", ArrowPosition.LEFT);
                        } else {
                            // Otherwise point at the plain series selection panel
                            String css = "r" + rc.getReportId() + "Div div.rptChartContainer[chartid=" + rc.getDefaultChartId() + "] div.seriesSelPanel";
                            dhi = new DashboardHelpItem(UtilString.getResourceString("mi.text.dashhelp.seriesselection"), UtilString.getResourceString("mi.text.dashhelp.seriesselectiondesc"), ItemType.GENERIC, css, "DASHSERIESSEL", ArrowPosition.LEFT);
                        }
                        helpItems.add(dhi);
                        seriesShown = true;
                    }
                }
            }

            // Date slider
            if (!sliderShown) {
                if (!sessionBean.getSeenHelps().contains("DASHDATESLIDER") || overrideSeen) {

                    ReportFormatBean rowStyle = rc.getReportFormat("CHART", null, "SHOWDATESLIDER", null, rc.getDefaultChartId());

                    // This needs both a time series default chart and SHOWDATESLIDER set to YES.
                    if (rc.hasTimeSeriesChart(rc.getDefaultChartId()) && rowStyle != null && "YES".equals(rowStyle.getFormatCode())) {
                        // This report has a date slider - show the help
                        String css = "r" + rc.getReportId() + "Div div.rptChartContainer[chartid=" + rc.getDefaultChartId() + "] div.dateSliderWindow";
                        dhi = new DashboardHelpItem(UtilString.getResourceString("mi.text.dashhelp.dateslider"), UtilString.getResourceString("mi.text.dashhelp.datesliderdesc"), ItemType.GENERIC, css, "DASHDATESLIDER", ArrowPosition.LEFT);

                        helpItems.add(dhi);
                        sliderShown = true;
                    }
                }
            }

            // Drilldown reports
            if ("DRILLDOWN".equals(rc.getReportHeader().getDrillCode())) {
                if (!drillDownShown) {
                    if (!sessionBean.getSeenHelps().contains("DASHDRILLDOWN") || overrideSeen) {
                        // Drill down here...
                        dhi = new DashboardHelpItem(UtilString.getResourceString("mi.text.dashhelp.drilldown"), UtilString.getResourceString("mi.text.dashhelp.drilldowndesc"), ItemType.GENERIC, "r" + rc.getReportHeader().getReportId() + "Div", "DASHDRILLDOWN", ArrowPosition.LEFT);

                        helpItems.add(dhi);
                        drillDownShown = true;
                    }
                }

                // dhi may have been replaced by a generic help item above, so it is reset to this
                // report's own item before adding the drill text. That item is already in
                // helpItems when showHelp is true, so the change shows in the returned list. The
                // drill text is added whatever the seen state.
                dhi = orderedEntities.get(rgeb);
                if (dhi.getAdditionalText() == null) {
                    dhi.setAdditionalText("<hr class=\"helpSeparator\" />" + UtilString.getResourceString("mi.text.dashhelp.interaction.drilldown"));
                } else {
                    // The drill text goes in front of the existing text. For example, an existing
                    // "more details" link ends up after the separator and the drill down text.
                    dhi.setAdditionalText("<hr class=\"helpSeparator\" />" + UtilString.getResourceString("mi.text.dashhelp.interaction.drilldown") + dhi.getAdditionalText());
                }
            }

            // Drillthrough reports
            if ("DRILLTHROUGH".equals(rc.getReportHeader().getDrillCode())) {
                if (!drillThroughShown) {
                    if (!sessionBean.getSeenHelps().contains("DASHDRILLTHROUGH") || overrideSeen) {
                        // Drill through here...
                        dhi = new DashboardHelpItem(UtilString.getResourceString("mi.text.dashhelp.drillthrough"), UtilString.getResourceString("mi.text.dashhelp.drillthroughdesc"), ItemType.GENERIC, "r" + rc.getReportHeader().getReportId() + "Div", "DASHDRILLTHROUGH", ArrowPosition.LEFT);

                        helpItems.add(dhi);
                        drillThroughShown = true;
                    }
                }

                dhi = orderedEntities.get(rgeb);
                if (dhi.getAdditionalText() == null) {
                    dhi.setAdditionalText("<hr class=\"helpSeparator\" />" + UtilString.getResourceString("mi.text.dashhelp.interaction.drillthrough"));
                } else {
                    dhi.setAdditionalText("<hr class=\"helpSeparator\" />" + UtilString.getResourceString("mi.text.dashhelp.interaction.drillthrough") + dhi.getAdditionalText());
                }
            }

            // Drillanywhere reports
            if ("DRILLANYWHERE".equals(rc.getReportHeader().getDrillCode())) {
                if (!drillAnywhereShown) {
                    if (!sessionBean.getSeenHelps().contains("DASHDRILLANYWHERE") || overrideSeen) {
                        // Drill anywhere here...
                        dhi = new DashboardHelpItem(UtilString.getResourceString("mi.text.dashhelp.drillanywhere"), UtilString.getResourceString("mi.text.dashhelp.drillanywheredesc"), ItemType.GENERIC, "r" + rc.getReportHeader().getReportId() + "Div", "DASHDRILLANYWHERE", ArrowPosition.LEFT);
                        helpItems.add(dhi);
                        drillAnywhereShown = true;
                    }
                }
                dhi = orderedEntities.get(rgeb);
                if (dhi.getAdditionalText() == null) {
                    dhi.setAdditionalText("<hr class=\"helpSeparator\" />" + UtilString.getResourceString("mi.text.dashhelp.interaction.drillanywhere"));
                } else {
                    dhi.setAdditionalText("<hr class=\"helpSeparator\" />" + UtilString.getResourceString("mi.text.dashhelp.interaction.drillanywhere") + dhi.getAdditionalText());
                }
            }

            // Does this report have an animation turned on?
            if (!animationShown) {
                if (!sessionBean.getSeenHelps().contains("DASHANIMATION") || overrideSeen) {

                    boolean doAnimation = ReportChartProcess.hasAnimation(rc, rc.getDefaultChartId());
                    rc.getFields().values();

                    // Only show the help if the default chart is animated
                    if (doAnimation) {
                        String css = "r" + rc.getReportId() + "Div div.rptChartContainer[chartid=" + rc.getDefaultChartId() + "] table.reportChartAnimationControls";
                        dhi = new DashboardHelpItem(UtilString.getResourceString("mi.text.dashhelp.timeseriesanimation"), UtilString.getResourceString("mi.text.dashhelp.timeseriesanimationdesc"), ItemType.GENERIC, css, "DASHANIMATION", ArrowPosition.LEFT);
                        helpItems.add(dhi);
                        animationShown = true;
                    }
                }
            }

            // Show GIS navigation help if we're looking at a GIS map
            if (!gisHelpShown) {
                if (!sessionBean.getSeenHelps().contains("DASHGISNAV") || overrideSeen) {

                    DataSetType dst = null;

                    // If the chart type cannot be read, dst stays null and no GIS help is added
                    // for this report.
                    try {
                        dst = ChartUtil.getChartType(rc, rc.getDefaultChartId()).getDataSetType();
                    } catch (Exception e) {
                        // Carry on without showing the error
                    }

                    if (dst == DataSetType.GISMAP) {

                        // Does this report have map navigation turned on?
                        ReportFormatBean rowStyle = rc.getReportFormat("CHART", null, "GISBOTTOMNAVIGATION", null, rc.getDefaultChartId());
                        // Bottom navigation takes precedence over hover navigation. The continue
                        // skips the hover check, and since this is the last block in the loop
                        // nothing else is skipped.
                        if (rowStyle != null && "ON".equals(rowStyle.getFormatCode())) {
                            String css = "r" + rc.getReportId() + "Div div.rptChartContainer[chartid=" + rc.getDefaultChartId() + "] td.i4zoomBox";
                            dhi = new DashboardHelpItem(UtilString.getResourceString("mi.text.dashhelp.giscontrols"), UtilString.getResourceString("mi.text.dashhelp.giscontrolsdesc"), ItemType.GENERIC, css, "DASHGISNAV", ArrowPosition.LEFT);
                            helpItems.add(dhi);
                            gisHelpShown = true;
                            continue;
                        }

                        // If not, check if we have hover navigation
                        rowStyle = rc.getReportFormat("CHART", null, "GISHOVERNAVIGATION", null, rc.getDefaultChartId());
                        if (rowStyle != null && "ON".equals(rowStyle.getFormatCode())) {
                            String css = "r" + rc.getReportId() + "Div div.rptChartContainer[chartid=" + rc.getDefaultChartId() + "] div.reportGISHoverNav";
                            dhi = new DashboardHelpItem(UtilString.getResourceString("mi.text.dashhelp.giscontrols"), UtilString.getResourceString("mi.text.dashhelp.giscontrolsdesc"), ItemType.GENERIC, css, "DASHGISNAV", ArrowPosition.LEFT);
                            helpItems.add(dhi);
                            gisHelpShown = true;
                        }
                    }
                }
            }
        }

        // Show the dashboard help only if there is something to show
        if (helpItems.size() > 0) {
            // This overwrites the flag set from shouldShowHelp. Unseen filter, time unit, subtab,
            // maximise, menu or slider items can turn the help on even when shouldShowHelp
            // returned false.
            tabForm.setShowDashHelp(true);
        } else {
            tabForm.setShowDashHelp(false);
        }

        return helpItems;
    }

  /**
   * Decides whether help for the current tab or subtab is shown; true means show.
   */
  private static boolean shouldShowHelp(DashboardTabForm form, SessionBean sb, boolean showHelp) {
    boolean forceShow = true;
    // Persisted seen helps are merged into the session's set on every call.
    ArrayList<ReportGroupHelpBean> reportGroupHelps = getHelpsSeen(sb);
    if (reportGroupHelps != null) {
      Iterator i = reportGroupHelps.iterator();
      while (i.hasNext()) {
        ReportGroupHelpBean rghBean = (ReportGroupHelpBean) i.next();
        sb.getSeenHelps().add(rghBean.getHelpId());
      }
    }
    String rptUUID = form.getRgb().getPublishUUID();
    if (form.isSubtabs()) {
      // Subtab dashboards track help per subtab: publish UUID "abc" with subtab 12 gives the key
      // "abc|12".
      rptUUID = rptUUID + "|" + form.getCurrentSubtabId();
    }
    // An explicit request always shows help. Otherwise ENTRY hides it once ever seen, UPDATED
    // hides it if it was last shown after the dashboard's last GMT modification, SESSION hides it
    // once seen in this session, and any other type hides it.
    if (!showHelp) {
      if ("ENTRY".equals(form.getHelpType())) {
        if (sb.getSeenHelps().contains(rptUUID)) {
          forceShow = false;
        }
      } else if ("UPDATED".equals(form.getHelpType())) {
        if (sb.getSeenHelps().contains(rptUUID)) {
          Iterator i = reportGroupHelps.iterator();
          while (i.hasNext()) {
            ReportGroupHelpBean rghBean = (ReportGroupHelpBean) i.next();
            if (rghBean.getHelpId().equals(rptUUID)) {
              Calendar c = i4DateTime.getAsCalendar(form.getRgb().getLastModifiedGMTDateTime(), "GMT");
              if (rghBean.getShownDate().after(c.getTime())) {
                forceShow = false;
              }
              break;
            }
          }
        }
      } else if ("SESSION".equals(form.getHelpType())) {
        if (sb.getSeenHelpsSession().contains(rptUUID)) {
          forceShow = false;
        }
      } else {
        forceShow = false;
      }
    }
    return forceShow;
  }

  /**
   * Replaces the linked-data association from currentReportId to outId with one built from the
   * form's linked data targets.
   */
  private static void saveLinkedDataAssociation(DBAction dba, MIForm mForm, DashboardTabForm dashboardTabForm, Integer currentReportId, Integer outId)
      throws Exception {

    // Existing LINKEDDATA associations between these two reports are deleted first, so a save
    // replaces the link instead of adding another; if no target qualifies below, the link is
    // simply removed.
    ArrayList<ReportAssociateBean> outReportAssociates = dashboardTabForm.getAssociates("LINKEDDATA", currentReportId, outId);
    Iterator aIterator = outReportAssociates.iterator();
    while (aIterator.hasNext()) {
      ReportAssociateBean rmBean = (ReportAssociateBean) aIterator.next();
      deleteAssociation(dba, rmBean);
    }

    ReportAssociateManager ram = new ReportAssociateManager();
    ReportAssociateFieldManager rafm = new ReportAssociateFieldManager();

    ReportAssociateBean dra = new ReportAssociateBean();
    // The id is taken before the loop because every field row must carry it, although the
    // association row itself is written last.
    dra.setAssociationId(SeqManager.getNextObjectiveId(dba));
    dra.setParentReportId(currentReportId);
    dra.setChildReportId(outId);
    dra.setRltshpTypeCode("ANALYTICDASHBOARD");
    dra.setPlacementCode("LINKEDDATA");
    dra.setHyperlinkFieldId(null);
    // report group
    dra.setReportGroupId(mForm.getCurrentTab().getRgb().getGroupId());

    boolean saveOut = false;

    for (LinkedDataTargetViewModel item : mForm.getLinkedDataTargets()) {
      if ("NONE".equals(item.getSelectedTargetType())) {
        continue;
      }
      final Integer targetFilterId = UtilInteger.TryParse(item.getSelectedTarget());
      if (null == targetFilterId) {
        continue;
      }

      ReportAssociateFieldBean drf = new ReportAssociateFieldBean();
      drf.setAssociationId(dra.getAssociationId());
      drf.setParentFieldId(item.getSourceFieldId());
      drf.setChildFilterId(targetFilterId);

      // The chosen target type is stored in the where-clause column of the field row.
      drf.setSQLWhereClause(item.getSelectedTargetType());

      rafm.insertReportAssociateField(dba, drf);
      saveOut = true;

    }
    // The association row is inserted only when at least one field row was written.
    if (saveOut) {
      ram.insertReportAssociate(dba, dra);
    }
  }

  public static DashboardHelpItem getFilterHelp(DashboardTabForm dashForm, SessionBean dashBean, boolean showHelp) {

    if (!dashForm.hasAnalyticFilters()) {
      // Filter bar not enabled in this tab so no help item needed
      return null;
    }
    if (dashBean.getSeenHelps().contains("DASHFILTERTITLE") && !showHelp) {
      // Already seen but we are not forcing showing the help from the link
      return null;
    }

    boolean locationHelpFormatLeftSideNav = false;
    
    String tabFilterLocationFormat = dashForm.getMappedFormat("REPORTGROUP|" + dashForm.getRgb().getGroupId() + "|||FILTERSLOCATION");
    
    // An empty tab-level format falls back to the org preference; if that lookup fails the filter
    // title stays the anchor.
    if ("".equals(tabFilterLocationFormat)) {
      // Not populated so fall back to the org preference
      String orgAnalyticDashFilters = null;
      try {
        orgAnalyticDashFilters = OrgCache.getInstance().getOrgParm(dashBean.getPersonSearchIpOrg(), "ANALYTICFILTERS");
      } catch (Exception e) {
        e.printStackTrace();
      }
      if ("LEFTSIDENAV".equals(orgAnalyticDashFilters)) {
        locationHelpFormatLeftSideNav = true;
      }
    }
    
    // Any non-empty tab setting overrides the org preference; only LEFTSIDENAV moves the anchor to
    // the side nav.
    if ("LEFTSIDENAV".equals(tabFilterLocationFormat)) {
      locationHelpFormatLeftSideNav = true;
    }
    
    String itemContainerId = "filterDashTitle";
    
    if (locationHelpFormatLeftSideNav) {
      //left side nav
      itemContainerId = "dashLeftSideNavFiltersItem";
    }
    
    DashboardHelpItem dhi = new DashboardHelpItem(UtilString.getResourceString("mi.text.dashhelp.tabfilters"), UtilString.getResourceString("mi.text.dashhelp.tabfiltersdesc"), DashboardHelpItem.ItemType.GENERIC, itemContainerId, "DASHFILTERTITLE", DashboardHelpItem.ArrowPosition.LEFT);
    return dhi;
  }

  public static DashboardHelpItem getTimeUnitHelp(DashboardTabForm dashForm, SessionBean dashBean, boolean showHelp) {
    if (!dashForm.hasUnitSelection()) {
      // If analysis unit selection isn't available then show nothing
      return null;
    }

    if (dashBean.getSeenHelps().contains("DASHTIMEUNIT") && !showHelp) {
      // Already seen but we are not forcing showing the help from the link
      return null;
    }

    DashboardHelpItem dhi = new DashboardHelpItem(UtilString.getResourceString("mi.text.dashhelp.unitselection"), UtilString.getResourceString("mi.text.dashhelp.unitselectiondesc"), DashboardHelpItem.ItemType.GENERIC, "dashLeftSideNavDateSelItem", "DASHTIMEUNIT", DashboardHelpItem.ArrowPosition.LEFT);
    return dhi;
  }

  /**
   * Same as the six-argument form, with favourites from all orgs included.
   */
  public static ActionErrors loadDashboardFavourites(DBAction dba, MIForm mIForm, Integer contentId, Integer contentOwnerId, boolean includeOwner) {
    return loadDashboardFavourites(dba, mIForm, contentId, contentOwnerId, includeOwner, false);
  }

  /**
   * Puts the report group's favourites on the form; returns null on success, or a save error with
   * the list left unchanged.
   */
  public static ActionErrors loadDashboardFavourites(DBAction dba, MIForm mIForm, Integer contentId, Integer contentOwnerId, boolean includeOwner, boolean excludeOtherOrgs) {
    ArrayList<PersonFavouriteBean> arrCFB = null;
    ActionErrors retErrors = null;
    boolean sameConn = true;
    try {
      // With no connection passed in, one is opened here and disconnected in finally; a caller's
      // connection is left open.
      if (dba == null) {
        sameConn = false;
        dba = new DBAction();
      }
      PersonFavouriteManager cfm = new PersonFavouriteManager();

      if (excludeOtherOrgs) {
        arrCFB = cfm.selectContentFavourites(dba, contentId, "REPORTGROUP", mIForm.getIpOrg());
      } else {
        arrCFB = cfm.selectContentFavourites(dba, contentId, "REPORTGROUP");
      }

      // Iterates over a copy because owner entries are removed from arrCFB inside the loop;
      // removing from the list being iterated would throw ConcurrentModificationException.
      ArrayList<PersonFavouriteBean> copyCFList = new ArrayList<PersonFavouriteBean>(arrCFB);
      for (PersonFavouriteBean cfb : copyCFList) {
        // Only the owner's entry is ever removed from the list; the access check below only
        // decides whether the person is added to the access map.
        if (cfb.getIpPerson().equals(contentOwnerId) && (!includeOwner)) {
          // Remove the favourite of the record owner
          arrCFB.remove(cfb);
          continue;
        }
        PersonSearchBean fpsb = mIForm.getAccessMap().get(cfb.getIpPerson());
        if (fpsb != null) {
          // Already in access map so no additional check is needed - ok to have this favourite
          continue;
        }
        PersonSearchBean psb = PersonProcess.loadPersonSearchBean(null, cfb.getIpPerson());
        if (psb == null) {
          continue;
        }
        if (psb.getEmailAddress() == null) {
          String emailAddress = MIReportProcess.loadEmailAddress(dba, psb.getIpPerson());
          psb.setEmailAddress(emailAddress);
        }
        if (checkCorpTabAccess(null, contentId, psb, mIForm.getIpOrg(), "READ")) {
          // User still has read access to the corp dash:
          // add them to the access map so this favourite is only looked up once
          mIForm.getAccessMap().put(psb.getIpPerson(), psb);
        }

      }
      mIForm.setContentFavouriteList(arrCFB);
    } catch (Exception e) {
      logger.error("Error: " + e, e);
      retErrors = new ActionErrors();
      retErrors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.save"));
    } finally {
      if (!sameConn) {
        try {
          dba.disconnect();
        } catch (Exception e) {
          logger.error(e);
        }
      }
    }
    return retErrors;
  }

  /**
   * Moves a subtab to a new position and writes every subtab's sequence number in a single commit.
   */
  public static ActionErrors reorderSubtabs(String toUuid,
      Integer toEntityId, Integer draggedEntityId,
      DashboardTabForm activeTabForm) {
    DBAction dba = null;

    ActionErrors retErrors = null;
    try {
      dba = new DBAction();
      Integer draggedIntoSequenceNumber = toEntityId;
      // toEntityId is a zero-based position, so the dragged tab takes sequence toEntityId + 1.
      // Dragging index 0 of A,B,C,D with toEntityId 2 gives B=1, C=2, A=3, D=4.
      Integer draggedSequenceNumber = toEntityId + 1;
      List<ReportGroupEntityBean> tabs = activeTabForm.getSubtabEntityMapAsList();

      ReportGroupEntityBean draggedTab = tabs.get(draggedEntityId);
      // intValue() selects List.remove(int), which removes by position; passing the Integer would
      // call remove(Object) and match no bean.
      tabs.remove(draggedEntityId.intValue());

      int i = 1;
      Map<Integer, ReportGroupEntityBean> newMap = new HashMap<Integer, ReportGroupEntityBean>();

      // Remaining tabs are renumbered from 1, and any at or past the target sequence are bumped by
      // one to leave that slot free for the dragged tab.
      for (ReportGroupEntityBean tab : tabs) {
        tab.setSequenceNumber(i);
        int newSequenceNumber = tab.getSequenceNumber();
        if (newSequenceNumber >= draggedSequenceNumber) {
          tab.setSequenceNumber(++newSequenceNumber);
        }
        i++;
        newMap.put(tab.getEntityId(), tab);
      }

      draggedTab.setSequenceNumber(draggedSequenceNumber);
      newMap.put(draggedTab.getEntityId(), draggedTab);

      activeTabForm.setSubtabEntityMap(newMap);
      ReportGroupEntityManager rgem = new ReportGroupEntityManager();
      Iterator<ReportGroupEntityBean> i2 = newMap.values().iterator();
      while (i2.hasNext()) {
        ReportGroupEntityBean rgeb = i2.next();
        rgem.updateReportGroupEntity(dba, rgeb);
      }

      dba.commit();
    } catch (Exception e) {
      logger.error("Error: " + e);
      e.printStackTrace();
      retErrors = new ActionErrors();
      retErrors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.load"));
    } finally {
      try {
        if (dba != null) {
          dba.disconnect();
        }
      } catch (Exception e) {
        logger.error(e);
      }
    }
    return retErrors;
  }

  public static ActionErrors deleteSubtab(DashboardTabForm activeTabForm, Integer selectedSubtab, SessionBean sb) {
    DBAction dba = null;
    ActionErrors retErrors = null;
    try {
      ReportGroupEntityManager rgem = new ReportGroupEntityManager();
      dba = new DBAction();
      // selectedSubtab is the subtab's group id: it keys the entity map and is matched against
      // entity group ids below.
      Integer seqNo = activeTabForm.getSubtabEntityMap().get(selectedSubtab).getSequenceNumber();
      ReportGroupEntityBean rgeb = activeTabForm.getSubtabEntityMap().get(selectedSubtab);
      // Subtabs are deleted by status code, and the entity leaves the map before renumbering so
      // the remaining subtabs get contiguous sequence numbers from 1.
      rgeb.setPortletStatusCode("DELETED");
      activeTabForm.getSubtabEntityMap().remove(selectedSubtab);

      rgem.updateReportGroupEntity(dba, rgeb);

      int i = 1;
      Iterator<ReportGroupEntityBean> i2 = activeTabForm.getSubtabEntityMapAsList().iterator();
      while (i2.hasNext()) {
        ReportGroupEntityBean tab = i2.next();
        tab.setSequenceNumber(i);
        rgem.updateReportGroupEntity(dba, tab);
        i++;
      }

      Integer newSeqNo = seqNo;
      // Focus moves to the subtab before the deleted one, or to the first: deleting sequence 3
      // selects 2, deleting 1 selects the new 1.
      seqNo = seqNo - 1;
      if (seqNo < 1) {
        seqNo = 1;
      }

      activeTabForm.setCurrentSubtabId(activeTabForm.getSubtab(seqNo).getGroupId());
      activeTabForm.getSubtabMap().remove(selectedSubtab);
      activeTabForm.getSubtabEntityMap().remove(selectedSubtab);

      // Every entity placed on the deleted subtab is marked DELETED as well.
      i2 = activeTabForm.getEntityList().iterator();
      while (i2.hasNext()) {
        ReportGroupEntityBean rgeb2 = i2.next();
        if (selectedSubtab.equals(rgeb2.getGroupId())) {
          rgeb2.setPortletStatusCode("DELETED");
          rgem.updateReportGroupEntity(dba, rgeb2);
        }
      }
      dba.commit();

      // Cached entities and the dashboard definition are cleared so loadDashboardTab rebuilds the
      // tab from the committed rows, on the still-open connection.
      activeTabForm.setEntityList(null);
      activeTabForm.setEntitiesLoaded(false);
      activeTabForm.setDuo(null);
      DashboardDefinitionCache.getInstance().removeDashboardDefinition(activeTabForm.getRgb().getGroupId());
      retErrors = loadDashboardTab(dba, activeTabForm, sb);
      if (retErrors != null) {
        return retErrors;
      }
    } catch (Exception e) {
      logger.error("Error: " + e);
      e.printStackTrace();
      retErrors = new ActionErrors();
      retErrors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.load"));
    } finally {
      try {
        if (dba != null) {
          dba.disconnect();
        }
      } catch (Exception e) {
        logger.error(e);
      }
    }
    return retErrors;
  }
	

	/**
	 * The addReport array holds the report id, row, column and requested sequence at indexes 0 to
	 * 3, and the bookmark id at index 4, which is read only when isInstance is true. A short array
	 * or a non-numeric entry throws rather than returning errors. Returns null on success.
	 */
	public static ActionErrors addReport(MIForm mForm, String[] addReport, SessionBean sesh, boolean isInstance) {
		ReportWrapperBean rwb = null;
		ReportHeaderBean rhb = null;
		Integer reportId = null;
		Integer instanceId = null;
		int sequence = -1;
		int row = -1;
		int column = -1;
		reportId = Integer.valueOf(addReport[0]);
		row = Integer.parseInt(addReport[1]);
		column = Integer.parseInt(addReport[2]);
		sequence = Integer.parseInt(addReport[3]);
		if (isInstance) {
			instanceId = Integer.valueOf(addReport[4]);
		}
		DashboardTabForm currentTab = mForm.getCurrentTab();
		//If the chosen bookmark is the last run bookmark, then
		//we add the report to the dashboard, rather than a bookmark
		if (instanceId != null && instanceId.equals(reportId)) {
			// The last-run bookmark shares the report's id, so it is treated as the plain report
			// and stored as entity type REPORT.
			instanceId = null;
		}
		String entityType = null;
		Integer entityId = null;
		if (instanceId == null) {
			entityType = "REPORT";
			entityId = reportId;
		} else {
			entityType = "BOOKMARK";
			entityId = instanceId;
		}
		
		// We cannot add certain types of reports to certain dashboards
		ActionErrors ae = null;
		// Any exception from the filter check, including a missing group bean, is reported to the
		// user as the same filter error.
		try {
			if (!"ANALYTIC".equals(currentTab.getRgb().getGroupTypeCode())) {
				//Analytic Dashboards can have reports with filters
				if (reportHasIncompatibleFilters(reportId)) {
					ae = new ActionErrors();
                    ae.add("org.apache.struts.action.GLOBAL_MESSAGE",new ActionError("mi.text.dashboard.filter.error.add"));
                    logger.debug(ae.toString());
                    return ae;	
				}
			}
		} catch (Exception e) {
			ae = new ActionErrors();
            ae.add("org.apache.struts.action.GLOBAL_MESSAGE",new ActionError("mi.text.dashboard.filter.error.add"));
            logger.debug(ae.toString());
            return ae;
		}
		
		// Do we have this report already on the dashboard?
		List<ReportGroupEntityBean> entityList = currentTab.getEntityList();
		// Duplicates are judged by report id, so a bookmark of a report already on the tab is
		// rejected too. Entities with no resolvable report id are skipped.
		boolean sameReportErr = false;
		for (ReportGroupEntityBean entity : entityList) {
			Integer compareReportId = currentTab.getReportIdForEntity(entity);
			if (compareReportId == null) {
				continue;
			}
			if (reportId.equals(compareReportId)) {
				sameReportErr = true;
				break;
			}
		}
		if (sameReportErr) {
			ae = new ActionErrors();
            ae.add("org.apache.struts.action.GLOBAL_MESSAGE",new ActionError("mi.text.dashboard.report.exists"));
            logger.debug(ae.toString());
            return ae;
		}
		
		
		// Is it a KPI?
		try {
			// The KPI rule applies only to row 2 of a KPI dashboard. A header that fails to load
			// is reported as "not a KPI".
			if ("KPI".equals(currentTab.getRgb().getGroupTypeCode()) &&
					row == 2) {
				rhb = ReportHeaderProcess.loadReportHeader(null, reportId);
				if (rhb == null || !"KPI".equals(rhb.getRoleCode())) {
					// The given report is not of type KPI
					ae = new ActionErrors();
		            ae.add("org.apache.struts.action.GLOBAL_MESSAGE",new ActionError("mi.text.dashboard.notkpi"));
		            logger.debug(ae.toString());
		            return ae;
				}
			}
		} catch (Exception e) {
			ae = new ActionErrors();
            ae.add("org.apache.struts.action.GLOBAL_MESSAGE",new ActionError("mi.text.dashboard.notkpi"));
            logger.debug(ae.toString());
            return ae;
		}
		
		// If KPI, set the sequence number to the last of whatever is
		// in that column, so it appears to the right of the other KPIs.
		if ("KPI".equals(currentTab.getRgb().getGroupTypeCode()) &&
				row == 2) {
			int maxSeq = 0;
			for (ReportGroupEntityBean entity : currentTab.getEntityList()) {
				if (entity.getColumnNumber() == column) {
					if (entity.getRowNumber() == row) {
						if (entity.getSequenceNumber() > maxSeq) {
							maxSeq = entity.getSequenceNumber();
						}
					}
				}
			}
			// The requested sequence is ignored here. If KPIs in this row and column have
			// sequences 1 and 3, the new one gets 4 and shows rightmost.
			sequence = maxSeq + 1;
		} else {
			// Resequence the existing entities, leaving a gap at the
			// position of the new entity in the current column and row
			List<ReportGroupEntityBean> sequenceList = currentTab.getEntities(row, column, "REPORT", false);
			// This must run before the new entity joins the list, or it would be renumbered as
			// well. With three existing entities and sequence 2, they become 1, 3 and 4 and the
			// new one takes 2. Sequence 1 or lower shifts all of them up by one.
			for (int i = 0; i < sequenceList.size(); i++) {
				ReportGroupEntityBean sentry = sequenceList.get(i);
				int newSeq = i + 1;
				if (newSeq >= sequence) {
					newSeq++;
				}
				sentry.setSequenceNumber(newSeq);
			}
		}

		// Create an entity list
		Integer groupId = currentTab.getRgb().getGroupId();
		if (!currentTab.getSubtabMap().isEmpty()) {
			// When subtabs exist, the entity belongs to the current subtab's group, so the current
			// subtab id must be a key of the map.
			groupId = currentTab.getSubtabMap().get(currentTab.getCurrentSubtabId()).getGroupId();
		}
		ReportGroupEntityBean rgeb = new ReportGroupEntityBean();
		rgeb.setGroupId(groupId);
		rgeb.setEntityTypeCode(entityType);
		rgeb.setEntityId(entityId);
		rgeb.setRowNumber(row);
		rgeb.setColumnNumber(column);
		rgeb.setSequenceNumber(sequence);
		rgeb.setStartDate(i4DateTime.getCurrentDate("GMT"));	// Hard-coded timezone
		rgeb.setPortletStatusCode("RESTORED");
		rgeb.setPortalHeight(new Integer(200));	// default height of container for a chart
		currentTab.addEntityToEntityList(rgeb);
		
		// Save report entity to the database
		ae = saveReportGroupEntities(null, currentTab.getEntityList());
		if (ae != null) {
			return ae;
		}
		
		// Re-sort the entityList
        UtilComparator uc = new UtilComparator(new String[]{"RowNumber", "ColumnNumber", "SequenceNumber"});
		// Sorting comes after the save, so display order is by row, then column, then sequence.
		Collections.sort(currentTab.getEntityList(), uc);
		
		// Load the report
		rwb = new ReportWrapperBean();
		ae = MIReportProcess.loadReport(null, reportId, rwb);
		if (ae != null) {
            logger.debug(ae.toString());
            return ae;
        }
		
		// Load all related reports
		ae = MIReportProcess.loadRelatedReports(null, rwb, sesh, false);
		
		if (ae != null) {
            logger.debug(ae.toString());
            return ae;
        }
		
		// Store the report wrapper in the DashboardTab's map
		ReportContextSessionImpl dr = new ReportContextSessionImpl(rwb, sesh.getRemoteHost(), ReportRunner.RunMode.Dashboard, sesh);
		// The context is keyed by report id even when a bookmark was added.
		currentTab.setReportContext(reportId, dr);
		
		// Replenish the rwb
		mForm.setRwb(rwb);
		
		// If the entityType is bookmark, then we must set up the tab's bookmark map.
		if ("BOOKMARK".equals(entityType)) {
			ae = BookmarkProcess.loadReportBookmarks(null, rwb, mForm.getIpPerson(), mForm.getIpOrg());
			if (ae != null) {
	            logger.debug(ae.toString());
	            return ae;
	        }
			// The above loads ALL the bookmarks - we only need one, which is set up in the map
			for (ReportInstanceBean rib : rwb.getBookmarks()) {
				if (entityId.equals(rib.getReportInstanceId())) {
					currentTab.getBookmarkMap().put(entityId, rib);
				}
			}
			rwb.setLastRunBookmarkId(entityId);
			ae = BookmarkProcess.setupReportForBookmark(null, rwb, entityId);
			if (ae != null) {
	            logger.debug(ae.toString());
	            return ae;
	        }
		}
		
		// If this is an ANALYTIC dashboard, we need to:
		// (a) load the access filters
		// (b) Check values for 'can hide' filters
		if ("ANALYTIC".equals(currentTab.getRgb().getGroupTypeCode())) {
			// (a)
			ae = DashboardProcess.loadAccessFilters(null, currentTab, rwb, mForm.getIpPerson());
			if (ae != null) {
	            logger.debug(ae.toString());
	            return ae;
	        }
			
			// (b) Add format beans to the current tab to indicate non-hidden prompts
			String value1 = null;
			String value2 = null;
			ReportGroupFormatBean formatBean;
			for (ReportFilterBean rfb : rwb.getPromptFilters()) {
				PromptFilter prompt = MIReportProcess.getPromptFilter(rwb, rfb.getFilterId(), sesh);
				if (!prompt.canOmit()) {
					// Create format beans for each non-hidden prompt filter
					formatBean = new ReportGroupFormatBean();
					// These beans use the tab's own group id, not the subtab group id used for the
					// entity, and always the report id with type REPORT.
					formatBean.setGroupId(currentTab.getRgb().getGroupId());
					formatBean.setEntityTypeCode("REPORT");
					formatBean.setEntityId(rwb.getReportHeader().getReportId());
					formatBean.setComponentTypeCode("FILTER");
					formatBean.setComponentId(prompt.getFilterId());
					formatBean.setFormatKey("DASHDISPLAYFILTER");					
					formatBean.setFormatValue("true");
					currentTab.getFormatList().add(formatBean);
					
					// For a bookmark, the values are taken from the report's filter bean
					// instead of the prompt filter
					value1 = prompt.getValue1();
					value2 = prompt.getValue2();
					// A bookmark's stored filter values replace the prompt's current values as the
					// defaults.
					if ("BOOKMARK".equals(entityType)) {
						value1 = rfb.getValueDataOne();
						value2 = rfb.getValueDataTwo();
					}
					
					// Create format beans for each non-hidden prompt filter's default value 1
					formatBean = new ReportGroupFormatBean();
					formatBean.setGroupId(currentTab.getRgb().getGroupId());
					formatBean.setEntityTypeCode("REPORT");
					formatBean.setEntityId(rwb.getReportHeader().getReportId());
					formatBean.setComponentTypeCode("FILTER");
					formatBean.setComponentId(prompt.getFilterId());
					formatBean.setFormatKey("DEFAULTVALUE1");					
					formatBean.setFormatValue(value1);
					currentTab.getFormatList().add(formatBean);
					
					// Create format beans for each non-hidden prompt filter's default value 2
					formatBean = new ReportGroupFormatBean();
					formatBean.setGroupId(currentTab.getRgb().getGroupId());
					formatBean.setEntityTypeCode("REPORT");
					formatBean.setEntityId(rwb.getReportHeader().getReportId());
					formatBean.setComponentTypeCode("FILTER");
					formatBean.setComponentId(prompt.getFilterId());
					formatBean.setFormatKey("DEFAULTVALUE2");					
					formatBean.setFormatValue(value2);
					currentTab.getFormatList().add(formatBean);
					
					// Create format beans for each non-hidden prompt filter's default date unit
					formatBean = new ReportGroupFormatBean();
					formatBean.setGroupId(currentTab.getRgb().getGroupId());
					formatBean.setEntityTypeCode("REPORT");
					formatBean.setEntityId(rwb.getReportHeader().getReportId());
					formatBean.setComponentTypeCode("FILTER");
					formatBean.setComponentId(prompt.getFilterId());
					formatBean.setFormatKey("DATEUNITCODE");					
					formatBean.setFormatValue(prompt.getValueUnitCode());
					currentTab.getFormatList().add(formatBean);
				}
			}
		}
		
		// Save the dashboard formats
		ae = saveGroupFormats(currentTab);
		if (ae != null) {
			logger.debug(ae.toString());
            return ae;
		}
		
		//Regenerate the entity list
		if (currentTab.getDuo() != null) {
			currentTab.getDuo().generateEntityList(currentTab);
		}
		
		//Remove dashboard definition from Dashboard Definition Cache
		DashboardDefinitionCache.getInstance().removeDashboardDefinition(currentTab.getRgb().getGroupId());
		
		return ae; 
	}
	
	/**
	 * Convert the Dashboard to the New Security Model, where the owner of the dashboard is
	 * the organisation rather than the individual.
	 * 
	 * If a group is not of owner type PERSON, no action is taken.
	 * Otherwise the owner type code for the report group is updated to ORGANISATION, and the
	 * current user is given delete access to the tab.
	 * 
	 * @param mForm  the MIForm, can be null
	 * @param currentTab  the tab to convert
	 * @param sesh  the current session bean
	 * @return errors, or null on success
	 */
	public static ActionErrors convertToNewDashboardSecurityModel(MIForm mForm, DashboardTabForm currentTab, SessionBean sesh) {
		ActionErrors ae = null;
		//If already updated, then no need to do the conversion again
		if (!"PERSON".equals(currentTab.getRgb().getOwnerTypeCode())) {
			return ae;
		}
		ReportGroupBean rgb = currentTab.getRgb();
		rgb.setOwnerTypeCode("ORGANISATION");
		rgb.setAccessCode("ACCESSLEVEL");
		rgb.setIpOwner(sesh.getPersonSearchIpOrg());
		ae = saveReportGroup(null, rgb, sesh);
		if (ae != null) {
			return ae;
		}
		// The tab takes the updated group only after it is saved.
		currentTab.setRgb(rgb);
		
		//Add this user to the list of people with delete access to the tab
		PersonSearchBean psb = new PersonSearchBean(sesh.getPrsnBean());
		// Without a form, the person is not added to the form's access map, but the DELETE access
		// is still stored below.
		psb.setEmailAddress(MIReportProcess.loadEmailAddress(null, sesh.getPrsnBean().getIpPerson()));
		if (mForm != null) {
			mForm.getAccessMap().put(psb.getIpPerson(), psb);
		}
		AccessLevelBean alb = new AccessLevelBean();
		alb.setAccessGroupId(psb.getIpPerson());
        alb.setAccessSubjectCode("PERSON");
        alb.setAccessLevelCode("DELETE");
        alb.setEntityTypeCode("REPORTVIEW");
        currentTab.addToAccessMap(alb);
		//Store the access in the database
		ae = saveDashboardTabAccess(currentTab, null);
		if (ae != null) {
			return ae;
		}
		return ae;
	}
	
	/**
	 * Only tabs owned by ORGANISATION are handled. For any other owner this returns null and
	 * leaves returnPage unset.
	 */
	public static ActionErrors editTab(MIForm mForm, DashboardTabForm currentTab, SessionBean sesh, StringHolder returnPage) {
		ActionErrors ae = null;
		if ("ORGANISATION".equals(currentTab.getRgb().getOwnerTypeCode())) {
			//Check if the user has access to edit the tab
			boolean access = checkCorpTabAccess(null, currentTab.getRgb(), sesh, "UPDATE");
			if (!access) {
				ae = new ActionErrors();
	            ae.add("org.apache.struts.action.GLOBAL_MESSAGE",new ActionError("error.reports.dash.tab.access.edit"));
				return ae;
			}
			
			//Show the sharing options, if permitted
			mForm.setShowAccess(access);
			
			//First of all, we must check whether the tab actually still exists
			boolean exists = checkTabExistsEditable(sesh.getPrsnBean().getIpPerson(),
                    currentTab.getRgb().getGroupId()
            );
            
            // A tab that no longer exists, or can no longer be edited, sends the user back with a
            // reload rather than editing stale data.
            if (!exists) {
                // Refresh the page
                mForm.setReloadDashboard(true);
                ae = new ActionErrors();
                ae.add("org.apache.struts.action.GLOBAL_MESSAGE",new ActionError("error.reports.dash.tab.refreshedit"));
                returnPage.set("success");
                return ae;
            }
			
			// An OPEN tab is not edited in place. The user gets a clone, which replaces the
			// original in their tab list.
			if ("OPEN".equals(currentTab.getRgb().getStatusCode())) {
				//User requires an editable version of the dashboard
				//Therefore, clone the tab
				ae = cloneReportGroup(mForm, mForm.getCurrentTab(), false, sesh);
				if (ae != null) {
					returnPage.set("failure");
					return ae;
				}
				
				Map<String, Object> eventProperties = new HashMap<>();
				eventProperties.put("reportgroup", currentTab.getRgb().getGroupId());
				eventProperties.put("parentgroup", currentTab.getRgb().getParentGroupId());
				MIReportProcess.createEvent(null, "REPORT", "DASHEDIT", eventProperties,
								sesh.getPrsnBean().getIpPerson(),
								currentTab.getRgb().getGroupId(),
								sesh.getOrgBean().getIpOrg(), sesh.getRemoteHost(), currentTab.getRgb().getGroupId());
				
				//Take the cloned tab's group from the form
				ReportGroupBean rgb = mForm.getRgb();
				
				//Add tab to the user's favourites list
				PersonFavouriteBean pfb = new PersonFavouriteBean();
				pfb.setIpPerson(mForm.getIpPerson());
				pfb.setContentTypeCode("REPORTGROUP");
				pfb.setContentId(rgb.getGroupId());
				pfb.setStartDate(i4DateTime.getCurrentDate("GMT"));
				pfb.setStartTimestamp(new Timestamp(System.currentTimeMillis()));
				pfb.setFavouriteTypeCode("REPORTDASHBOARD");
				// The clone's favourite reuses the original's sequence, so it takes the same place
				// in the user's list.
				pfb.setSequenceNumber(currentTab.getPfb().getSequenceNumber());
				ae = MIReportProcess.savePersonFavourite(null, pfb, sesh, false);
				if (ae != null) {
					returnPage.set("failure");
					return ae;
				}
				
				//Show the new tab instead of the current tab
				currentTab.setHidden(true);
				// The new tab goes in at the original's index, pushing the hidden original one
				// place right. If the original is not found, the new tab is appended.
				int idx = -1;
				for (int i = 0; i < mForm.getTabList().size(); i++) {
					if (currentTab.getRgb().getGroupId().equals(
							mForm.getTabList().get(i).getRgb().getGroupId())) {
						idx = i;
						break;
					}
				}
				DashboardTabForm tab = new DashboardTabForm();
				tab.setRgb(rgb);
				tab.setPfb(pfb);
				if (idx >= 0) {
					mForm.getTabList().add(idx, tab);
				} else {
					mForm.getTabList().add(tab);
				}
				// The previous tab id is kept so the original tab can be found again.
				mForm.setPrevTabId(mForm.getTabId());
				mForm.setTabId(rgb.getGroupId());
				tab.setDuo(null);
				returnPage.set("MIDashboard");
			} else {
				//User is editing the dashboard itself
				//Edit a duplicate of the dashboard bean from the form
		        ReportGroupBean dupRgb = currentTab.getRgb().duplicate();
		        mForm.setRgb(dupRgb);
		        currentTab.setDuo(null);
		        returnPage.set("success");
			}
		}
		
		return ae;
	}
	
	/**
	 * Return all report groups aka dashboard tabs containing reportId, directly or through a subtab.
	 * 
	 * @param action the database action object. If it is null, it will automatically be created and freed locally.
	 * @param reportId  the id of the report
	 * @return the report groups containing the report
	 * @throws ActionErrorsException
	 */
	public static List<ReportGroupBean> getReportGroupsForReport(DBAction action, Integer reportId) throws ActionErrorsException {
		// Walks upward level by level. A group found to be a SUBTAB is replaced by the groups that
		// contain it. For example, a report on subtab 7, which sits in tab 3, gives tab 3 only.
		// Groups that fail to load are skipped.
		logger.debug("Entering getReportGroupsForReport()");

		boolean providedAction = (action != null);

		List<ReportGroupBean> rgbList = new ArrayList<>();

		try {

			if (!providedAction) {
				action = new DBAction(); 
			}
			
			ReportGroupEntityManager rgem = new ReportGroupEntityManager();
			List<Integer> groupIds = rgem.selectReportGroupIdsByEntityId(action, reportId);
			
			while (!groupIds.isEmpty()) {
				List<Integer> newSearchGroupIds = new ArrayList<>();
				
				for (Integer groupId : groupIds) {
					ReportGroupBean rgb = loadReportGroup(groupId);
					if (rgb == null) {
						continue;
					}
					
					if ("SUBTAB".equals(rgb.getGroupTypeCode())) {
						newSearchGroupIds.addAll(rgem.selectReportGroupIdsByEntityId(
								action, "SUBTAB", rgb.getGroupId()));
					} else {
						rgbList.add(rgb);
					}
				}
				
				groupIds = newSearchGroupIds;
			}

		} catch (Exception e) {
			logger.error("Error: " + e);
			e.printStackTrace();
			ActionErrors ae = new ActionErrors();
            ae.add("org.apache.struts.action.GLOBAL_MESSAGE",new ActionError("error.process.load"));
            throw new ActionErrorsException(ae);
		} finally {
            try {
                // Only an action created here is disconnected. A caller-supplied action stays
                // open.
                if (!providedAction) {
                    if (action != null) {
                        action.disconnect();
                    }
                }
            } catch (Exception e) {
                logger.error(e);
            }
        }
		logger.debug("getReportGroupsForReport() completed successfully");
		return rgbList;
	}
	
	/**
	 * Distributes a dashboard, and sends notifications to all users. If the user
	 * does not have permission DISTRIBUTEREPORT, this method does nothing.
	 * 
	 * @param rgb  the ReportGroupBean
	 * @param psbList  the users to distribute to
	 * @param messageId  the message ID
	 * @param noAccess  returned list of users without access
	 * @param errString  the message text sent with the distribution
	 * @param mForm  the MIForm, can be null
	 * @param sesh  the current session bean
	 * @throws ActionErrorsException
	 */
	public static void distributeDashboard(ReportGroupBean rgb, Map<Integer, PersonSearchBean> psbList, Integer messageId, List<PersonSearchBean> noAccess, String errString, MIForm mForm, SessionBean sesh) throws ActionErrorsException {
		distributeDashboard(rgb, psbList, messageId, noAccess, errString, mForm, sesh, false);
	}
	
	/**
	 * Distributes a dashboard, and sends notifications to all users. If the user
	 * does not have permission DISTRIBUTEREPORT and the permission is not overridden,
	 * this method does nothing.
	 * 
	 * @param rgb  the ReportGroupBean
	 * @param psbList  the users to distribute to
	 * @param messageId  the message ID
	 * @param noAccess  returned list of users without access
	 * @param errString  the message text sent with the distribution
	 * @param mForm  the MIForm, can be null
	 * @param sesh  the current session bean
	 * @param overridePermission  if true, permission DISTRIBUTEREPORT is not checked
	 * @throws ActionErrorsException
	 */
	public static void distributeDashboard(ReportGroupBean rgb, Map<Integer, PersonSearchBean> psbList, 
			Integer messageId, List<PersonSearchBean> noAccess, String errString, MIForm mForm,
			SessionBean sesh, boolean overridePermission) throws ActionErrorsException {
		
		//Check that the user has permission to distribute the dashboard
		if (!sesh.getCurrRole().hasFunction("DISTRIBUTEREPORT") && !overridePermission) {
			return;
		}
		
		//Get a list of all users who already have this dashboard
		List<PersonFavouriteBean> fullFavList = new ArrayList<>();
		// Existing holders are loaded once before the loop. People who already have the dashboard
		// get no new favourite or inbox entry, but still receive the email and event.
		ActionErrors ae = MIReportProcess.loadPersonFavourites("REPORTGROUP", rgb.getGroupId(),
				"REPORTDASHBOARD",
				(Integer)null, fullFavList);
		if (ae != null) {
	        throw new ActionErrorsException(ae);
	    }
		
		//Save the dashboard distribution to the database
		Integer textId = null;
		boolean distribute;
		for (PersonSearchBean psBean : psbList.values()) {
			// Make sure the recipient has access to view the
			// dashboard in question, otherwise add to the noAccess list
			boolean access = checkCorpTabAccess(null, rgb.getGroupId(), psBean, sesh.getPersonSearchIpOrg(), "READ");
			if (!access) {
				// noAccess may be null, and then recipients without READ access are dropped with
				// no record.
				if (noAccess != null) {
					noAccess.add(psBean);
				}
				continue;
			}

			//For each person, check whether they already have the dashboard in their list
			//of Favourites; if not, add to their Inbox and Favourites
			distribute = true;
			for (PersonFavouriteBean pfb : fullFavList) {
                if (pfb.getIpPerson().equals(psBean.getIpPerson())) {
                    distribute = false;
                    break;
                }
            }
			if (distribute) {
				//Add favourite dashboard tab for the person
				ae = DashboardProcess.addFavourite(psBean.getIpPerson(), rgb.getGroupId(), "DISTRIBUTE");
				if (ae != null) {
					throw new ActionErrorsException(ae);
				}
				
				//Add entry to Person Inbox
				ae = DashboardProcess.addDistributeDashboardInbox(rgb, sesh, psBean, errString);
				if (ae != null)	{
					throw new ActionErrorsException(ae);
				}
			}
			
			//Send notification email
			if (mForm != null && sesh != null) {
				try {
					TranslationCache tc = TranslationCache.getInstance(sesh);
					String tabname = tc.getDashboardTabName(rgb.getPublishUUID(), rgb.getShortDescription());
					String url = mForm.getCurrentTab().getExternalRunURL(sesh, true, true);
					EmailTemplateGenerator.sendDistributeDashboardEmail(messageId, mForm.getIpOrg(), psBean, errString, tabname, sesh.getPrsnBean().getFormattedFullName(),
							TranslationProcess.getLocaleForUser(mForm.getIpOrg(), psBean.getIpPerson()), url);
				} catch (ActionErrorsException aee) {
					logger.error(aee.getErrorText(), aee);
				}
				
				//Add event for each distribution
				if (textId == null) {
					TextProcess tp = new TextProcess();
			    	TextEntityBean teb = new TextEntityBean();
			    	teb.setSourceId(rgb.getGroupId());
			    	teb.setSourceTypeCode("DISTRIBUTEDASH");
			    	teb.setIpOrg(sesh.getOrgBean().getIpOrg());
			    	teb.setTextTypeCode("EMAIL");
			    	teb.setSubjectLine("Dashboard tab distributed");
			    	teb.setAccessCode("OPEN");
			    	ae = tp.saveText(null, null, errString, teb);
			    	if (ae == null) {
			    		textId = teb.getTextId();
			    	}
				}

		        List<KeyValuePair> eventProperties = new ArrayList<>();
		        eventProperties.add(new KeyValuePair("fullname", sesh.getPrsnBean().getFormattedFullName()));
		        eventProperties.add(new KeyValuePair("userId", sesh.getUserid()));
		        eventProperties.add(new KeyValuePair("recipient", psBean.getIpPerson()));
		        eventProperties.add(new KeyValuePair("tabId", rgb.getGroupId()));
		        EventManager.createEvent(null, "REPORTADMIN", "DISTRIBUTEDASH", eventProperties, sesh.getPrsnBean().getIpPerson(), 
		                   textId, 
		                   psBean.getIpPerson(), 
		                   sesh.getRemoteHost(),
		                   rgb.getGroupId());
			}
		}
	}

	/**
	 * Saves a dashboard subscriber list, with access checks.
	 * 
	 * @param rgb  the ReportGroupBean
	 * @param dualList  the list of unsubscribers\subscribers
	 * @param sesh  the current session bean
	 * @param subtabId  the id of the subtab
	 * @param noAccess  returned list of users without access
	 * @throws ActionErrorsException
	 */
	public static void saveSubscriberList(ReportGroupBean rgb, List<DashboardUserListModel> dualList, 
			SessionBean sesh, Integer subtabId, List<PersonSearchBean> noAccess) throws ActionErrorsException {
		// Delegates to the six-argument overload with its last flag set to false.
		DashboardProcess.saveSubscriberList(rgb, dualList, sesh, subtabId, noAccess, false);
	}

  /**
   * Loops through the passed-in list of models, builds the access levels for the dashboard tab
   * and passes them to saveDashboardTabAccess() to get saved, then removes unsubscribed users and
   * distributes the dashboard to newly subscribed ones.
   */
  public static void saveSubscriberList(ReportGroupBean rb, List<DashboardUserListModel> userModels,
      SessionBean sb, Integer subcategoryId, List<PersonSearchBean> subtabs,
      boolean createGroupsAsPrivate) throws ActionErrorsException {

    ReportGroupBean tab = null;

    tab = rb;

    // For a draft, subscription changes and distribution go to the tab of the cached definition,
    // found by parent group id. Access levels are still saved against rb. Without a cached
    // definition, rb is used for both.
    if ("DRAFT".equals(rb.getStatusCode())) {
      DashboardDefinitionBean def =
          DashboardDefinitionCache.getInstance().getDashboardDefinition(rb.getParentGroupId(),
              null);
      if (def != null) {
        tab = def.getDashboardTab();
      }
    }

    if ("ACCESSLEVEL".equals(rb.getAccessCode())) {
      boolean containsDelete = false;
      int counter = 0;
      DashboardTabForm tf = new DashboardTabForm();
      tf.setRgb(rb);
      for (DashboardUserListModel uModel : userModels) {
        // Latches true once any entry that is not being deleted holds DELETE. Later entries cannot
        // reset it.
        if (!containsDelete) {
          containsDelete =
              ("DELETE".equals(uModel.getAccessLevel()) && !"deleted"
                  .equals(uModel.getAccessLevelStatus()));
        }
        // Unchanged entries count toward counter but are left out of the access map, so they are
        // not rewritten.
        if ("unchanged".equals(uModel.getAccessLevelStatus())) {
          counter++;
          continue;
        }
        AccessLevelBean alb = new AccessLevelBean();
        alb.setEntityId(rb.getGroupId());
        alb.setEntityTypeCode("REPORTGROUP");
        alb.setAccessLevelCode(uModel.getAccessLevel());
        alb.setAccessSubjectCode(uModel.getPersonType());
        alb.setAccessGroupId(uModel.getIpPerson());
        if ("deleted".equals(uModel.getAccessLevelStatus())) {
          alb.setEBChangeStat(EntityBean.EBC_DELETE);
        } else if ("added".equals(uModel.getAccessLevelStatus())
            || "updated".equals(uModel.getAccessLevelStatus())) {
          alb.setEBChangeStat(EntityBean.EBC_INSERT);
          counter++;
        }
        tf.addToAccessMap(alb);
      }
      // When no remaining entry holds the DELETE level, the current user, if present in the map,
      // is given it. A removal (change status 3) for that user is turned into status 1, so the
      // user keeps access instead of being dropped.
      if (!containsDelete
          && tf.getAccessMap().get(sb.getPrsnBean().getIpPerson()) != null) {
        tf.getAccessMap().get(sb.getPrsnBean().getIpPerson())
            .setAccessLevelCode("DELETE");
        containsDelete = true;
        if (tf.getAccessMap().get(sb.getPrsnBean().getIpPerson()).getEBChangeStat() == EntityBean.EBC_DELETE) {
          tf.getAccessMap().get(sb.getPrsnBean().getIpPerson()).setEBChangeStat(EntityBean.EBC_UPDATE);
        }
      }
      // Runs when nothing was counted as unchanged, added or updated, or when still nobody holds
      // DELETE. In that case an explicit DELETE-level entry for the current user is added.
      if (counter == 0 || !containsDelete) {
        AccessLevelBean alb = new AccessLevelBean();
        alb.setAccessGroupId(sb.getPrsnBean().getIpPerson());
        alb.setAccessSubjectCode("PERSON");
        alb.setAccessLevelCode("DELETE");
        alb.setEntityTypeCode("REPORTGROUP");
        tf.addToAccessMap(alb);
      }
      saveDashboardTabAccess(tf, null);
    }

    Map<Integer, PersonSearchBean> subscribedMap = new HashMap<Integer, PersonSearchBean>();
    DBAction action = null;
    List<AccessGroupFlatBean> agfList;
    for (DashboardUserListModel uModel : userModels) {
      // Only newly added, still-subscribed users are distributed to. Deleted subscriptions lose
      // their REPORTDASHBOARD favourite at once, one save per user.
      if ("added".equals(uModel.getSubscriptionStatus()) && uModel.isSubscribed()) {
        PersonSearchBean pb = new PersonSearchBean();
        pb.setIpPerson(uModel.getIpPerson());
        pb.setSubjectType(uModel.getPersonType());
        pb.setFullName(uModel.getPersonName());
        pb.setJobTitle(uModel.getPersonTitle());
        subscribedMap.put(uModel.getIpPerson(), pb);
      } else if ("deleted".equals(uModel.getSubscriptionStatus())) {
        PersonFavouriteBean pfb = new PersonFavouriteBean();
        pfb.setIpPerson(uModel.getIpPerson());
        pfb.setContentTypeCode("REPORTGROUP");
        pfb.setContentId(tab.getGroupId());
        pfb.setFavouriteTypeCode("REPORTDASHBOARD");
        pfb.setEBChangeStat(EntityBean.EBC_DELETE);
        MIReportProcess.savePersonFavourite(null, pfb, sb);
      }
    }

    Map<Integer, PersonSearchBean> subscriberMap = new HashMap<Integer, PersonSearchBean>();
    // GROUP subjects are expanded into their member persons. Keying by person id means someone
    // reached through several groups, or also listed directly, receives the dashboard once.
    for (PersonSearchBean pb : subscribedMap.values()) {
      if ("GROUP".equals(pb.getSubjectType())) {
        agfList = new ArrayList<AccessGroupFlatBean>();
        ActionErrors aes =
            MIReportProcess.loadAccessGroupFlat(action, pb.getIpPerson(), agfList);
        // Unsubscribed favourites are already removed by this point, so a failure here keeps those
        // removals but distributes nothing.
        if (aes != null) {
          throw new ActionErrorsException(aes);
        }
        for (int i = 0; i < agfList.size(); i++) {
          AccessGroupFlatBean agf = agfList.get(i);
          PersonSearchBean newPerson = new PersonSearchBean();
          newPerson = PersonProcess.loadPersonSearchBean(action, agf.getIpPerson());
          subscriberMap.put(newPerson.getIpPerson(), newPerson);
        }
      } else {
        subscriberMap.put(pb.getIpPerson(), pb);
      }
    }
    if (!subscriberMap.isEmpty()) {
      DashboardProcess.distributeDashboard(tab, subscriberMap, subcategoryId, subtabs, "", null,
          sb, createGroupsAsPrivate);
    }

  }

  /**
   * Just a wrapper for saveDashboardTabAccess.
   */
  public static void saveAccessList(DBAction action, ReportGroupBean rb, List<PersonSearchBean> pList,
      SessionBean sb, Integer contentId) throws ActionErrorsException {

    // The connection is disconnected only when it was opened here; a caller-supplied action is
    // left open.
    boolean isOuterTransaction = (action != null);

    if (!isOuterTransaction) {
      action = new DBAction();
    }

    try {
      // Get the initial set of people with access:
      Map<Integer, PersonSearchBean> initialPeople =
          MIAdminProcess.loadPrivateDashUsersAndGroupsUnflattened(action, rb.getGroupId());

      if ("ACCESSLEVEL".equals(rb.getAccessCode())) {

        int counter = 0;

        // set up the DashboardTabForm
        DashboardTabForm tf = new DashboardTabForm();
        tf.setRgb(rb);

        Map<Integer, AccessLevelBean> deletedBeansMap = new HashMap<Integer, AccessLevelBean>();
        HashMap<Integer, AccessLevelBean> map = new HashMap<Integer, AccessLevelBean>();

        // Every listed entry is written as added or updated (2), and OWNER is stored as DELETE. A
        // repeated ipPerson keeps its last entry.
        for (PersonSearchBean pb : pList) {

          // build up the map for the form
          AccessLevelBean alb = new AccessLevelBean();
          alb.setEntityId(rb.getGroupId());
          alb.setEntityTypeCode("REPORTGROUP");
          alb.setAccessLevelCode(pb.getAccessLevel());
          if ("OWNER".equals(pb.getAccessLevel())) {
            alb.setAccessLevelCode("DELETE");
          }
          alb.setAccessSubjectCode(pb.getSubjectType());
          alb.setAccessGroupId(pb.getIpPerson());
          alb.setEBChangeStat(EntityBean.EBC_INSERT);
          map.put(pb.getIpPerson(), alb);

        }

        // Anyone who had access but is missing from pList is marked for removal (3). pList is
        // taken as the complete new list. Its keys never clash with map, so the putAll below
        // overwrites nothing.
        for (PersonSearchBean pb : initialPeople.values()) {
          if (!map.containsKey(pb.getIpPerson())) {
            // build up the map for the form - the changes for all the deleted beans
            AccessLevelBean alb = new AccessLevelBean();
            alb.setEntityId(rb.getGroupId());
            alb.setEntityTypeCode("REPORTGROUP");
            alb.setAccessLevelCode(pb.getAccessLevel());
            alb.setAccessSubjectCode(pb.getSubjectType());
            alb.setAccessGroupId(pb.getIpPerson());
            alb.setEBChangeStat(EntityBean.EBC_DELETE);
            deletedBeansMap.put(pb.getIpPerson(), alb);
          }
        }

        map.putAll(deletedBeansMap);

        // set up the form
        tf.setAccessMap(map);

        // counter is always 0 here, so this only checks whether the current user is in the map.
        // That user always ends with the DELETE level, and a pending removal (3) becomes 1 so it
        // is not removed.
        if (counter == 0
            && tf.getAccessMap().get(sb.getPrsnBean().getIpPerson()) != null) {
          tf.getAccessMap().get(sb.getPrsnBean().getIpPerson())
              .setAccessLevelCode("DELETE");
          counter = 1;
          if (tf.getAccessMap().get(sb.getPrsnBean().getIpPerson()).getEBChangeStat() == EntityBean.EBC_DELETE) {
            tf.getAccessMap().get(sb.getPrsnBean().getIpPerson()).setEBChangeStat(EntityBean.EBC_UPDATE);
          }
        }
        saveDashboardTabAccess(tf, null);
      }
    } catch (Exception e) {
      logger.error("Error: " + e, e);
      throw new ActionErrorsException("org.apache.struts.action.GLOBAL_MESSAGE",
          new ActionError("error.process.load"));
    } finally {
      try {
        if (!isOuterTransaction && action != null) {
          action.disconnect();
        }
      } catch (Exception e) {
        logger.error(e, e);
      }
    }
  }

  /**
   * Returns a map showing each dashboard subtab and its corresponding
   * entity.
   */
  public static Map<Integer, ReportGroupEntityBean> getSubtabEntitiesForDashboardTabs(
      DBAction action, List<ReportGroupBean> dashTabs) throws ActionErrorsException {
    logger.debug("Entering " + "getSubtabEntitiesForDashboardTabs()");

    boolean isOuterTransaction = (action != null);

    Map<Integer, ReportGroupEntityBean> subtabEntityMap =
        new HashMap<Integer, ReportGroupEntityBean>();

    // A null list gives an empty map.
    if (dashTabs == null) {
      dashTabs = new ArrayList<ReportGroupBean>();
    }

    try {
      if (!isOuterTransaction) {
        action = new DBAction();
      }
      ReportGroupEntityManager rgem = new ReportGroupEntityManager();
      List<ReportGroupEntityBean> rgemList = new ArrayList<ReportGroupEntityBean>();

      // The set removes duplicate tab ids, so each id is queried once, in no fixed order.
      Collection<Integer> tabIds = new HashSet<Integer>();
      for (ReportGroupBean dashTab : dashTabs) {
        tabIds.add(dashTab.getGroupId());
      }
      // query the entities in batches of 20 tab ids
      SublistIterator<Integer> sliter = new SublistIterator<Integer>(tabIds, 20);
      while (sliter.hasNext()) {
        rgemList =
            rgem.selectReportGroupEntities(action, sliter.next(), "SUBTAB");

        for (ReportGroupEntityBean rgeb : rgemList) {
          // Keyed by entity id, so a later row with the same entity id replaces an earlier one.
          subtabEntityMap.put(rgeb.getEntityId(), rgeb);
        }
      }
    } catch (Exception e) {
      logger.error("Error: " + e, e);
      throw new ActionErrorsException("org.apache.struts.action.GLOBAL_MESSAGE",
          new ActionError("error.process.load"));
    } finally {
      try {
        if (!isOuterTransaction && action != null) {
          action.disconnect();
        }
      } catch (Exception e) {
        logger.error(e, e);
      }
    }
    logger.debug("getSubtabEntitiesForDashboardTabs() completed successfully");
    return subtabEntityMap;
  }

  /**
   * Returns a component map based on the FilterOutputListModel passed in.
   */
  public static Map<String, String> applyDashboardFiltersFromModel(FilterOutputListModel listModel,
      DashboardTabForm dashboardFilterForm) {

    Map<String, String> returnVal = null;
    returnVal = new HashMap<String, String>();

    String key;
    String val = "";
    for (FilterOutputModel model : listModel.getFilterModels()) {
      // UNITSELECT models change the form's time unit and add no map entry.
      if ("UNITSELECT".equals(model.getOperator())) {
        dashboardFilterForm.setCurrentTimeUnitSelection(model.getValueOne());
        DashboardProcess.setupTimeUnit(dashboardFilterForm);
      } else {
        // Worked example: report 7, filter type DRILL, filter 12, field template 30 gives
        // "analyticFilter|7|DRILL|12|30|value1".
        key = "analyticFilter|" + model.getReportId() + "|" + model.getFilterType() + "|"
            + model.getFilterId();
        if ("DRILL".equals(model.getFilterType())) {
          ReportWrapperBean reportWithSubQuery = dashboardFilterForm.getMainReportWithSubQuery(model.getReportId());
          ReportFieldTemplateBean currentTemplate = reportWithSubQuery.getTemplateForField(model.getFilterId());
          key += "|" + currentTemplate.getFieldTemplateId();
        }
        // List values are joined with a trailing separator and null or empty values skipped, so
        // ["A", "", "B"] gives "A|B|". A null list still stores "".
        if (model.isList()) {
          if (model.getValueList() != null) {
            for (String value : model.getValueList()) {
              if (UtilString.isNullOrEmpty(value)) {
                continue;
              }
              val += value + "|";
            }
          }
          returnVal.put(key + "|value1", val);
        } else {
          returnVal.put(key + "|value1", model.getValueOne());
          if (model.isBetween()) {
            returnVal.put(key + "|value2", model.getValueTwo());
          }
        }
        // Reset so list values from one model do not carry into the next.
        val = "";
      }
    }
    return returnVal;
  }

  /**
   * Given a list of filter IDs, builds the appropriate FilterOutputModels. An actual ReportContext
   * is not passed in; instead, the method tries to find the filters among all the reports on the
   * dashboard tab. So there's a chance some filters can't be found.
   * 
   * @return a JSONObject containing the filter models.
   */
  public static JSONObject getUpdatedFilterModels(DashboardTabForm dashboardTab,
      List<Integer> filterIds, SessionBean sb) {
    JSONObject jsonObject = new JSONObject();
    List<FilterOutputModel> filterModels = new ArrayList<FilterOutputModel>();

    FilterOutputModel tfExtendedModel = null;
    ReportWrapperBean currentReportBean = null;
    ReportFilterBean rfb = null;
    boolean found = false;
    for (Integer filterId : filterIds) {

      found = false;
      // The report where the previous filter was found is checked first, so consecutive filters
      // from one report skip the full scan.
      if (currentReportBean != null) {
        rfb = currentReportBean.getFilterBean(filterId);
        if (rfb == null) {
          rfb = currentReportBean.getParamFilterBean(filterId);
        }
        if (rfb != null) {
          found = true;
        }
      }
      // Scans every report on the tab. If none has the filter, rfb stays null and
      // currentReportBean is the last report scanned, and a model is still built and added. Output
      // order follows filterIds.
      if (!found) {
        for (ReportContext reportContext : dashboardTab.getReportContexts()) {
          currentReportBean = reportContext.getReport();
          rfb = currentReportBean.getFilterBean(filterId);
          if (rfb == null) {
            rfb = currentReportBean.getParamFilterBean(filterId);
          }
          if (rfb != null) {
            break;
          }
        }
      }
      tfExtendedModel =
          new FilterOutputModelDashboardImpl(rfb, sb, currentReportBean, dashboardTab, 0, 0);
      filterModels.add(tfExtendedModel);
    }
    jsonObject.put("filterModels", filterModels);
    return jsonObject;

  }

	/**
 * Process class for managing reporting groups (Report Dashboards).
 */


	/**
 * Static helpers for dashboard tabs: drafting, ownership, activation, tab order and favourites. A
 * method that takes a DBAction commits and disconnects only a connection it opened itself; a
 * caller-supplied one is left to the caller.
 */


	/**
 * Process methods for dashboard tabs and subtabs. Public methods report failure as ActionErrors
 * rather than throwing, and return null on success.
 */


	/**
 * Static helpers that save dashboard associations between two reports of the current tab: drill
 * filters, sliders, brushing and filter links. Selections come from the form's drill map, where
 * most values read "TYPE|id". A missing or zero id means nothing was chosen.
 */


	/**
 * Methods and bizrules for analytic and dashboard functionality
 */


	/**
 * Utility methods dealing with Dashboards and Report Groups.
 */


	/**
 * DashboardProcess - processing for the dashboard tab UI
 */


	/**
 * Process for all actions relating to creating and managing Report Dashboards.
 * 
 */


	/**
 * Main server-side class for dashboard functionality.
 */
}
