package com.brinorix.mi.process;
import com.brinorix.content.data.ContentManagementBean;
import com.brinorix.content.manager.ContentManagementManager;
import com.brinorix.data.AccessLevelBean;
import com.brinorix.data.EventBean;
import com.brinorix.data.OrgReferenceCodeDescBean;
import com.brinorix.data.RefCodeUtilBean;
import com.brinorix.data.SessionBean;
import com.brinorix.interfaces.EventCreation;
import com.brinorix.ip.manager.AccessGroupManager;
import com.brinorix.ip.process.LogonProcess;
import com.brinorix.manager.AccessLevelManager;
import com.brinorix.manager.OrgReferenceCodeDescManager;
import com.brinorix.manager.PersonManager;
import com.brinorix.manager.TaskScheduleManager;
import com.brinorix.mi.data.ReportGroupBean;
import com.brinorix.mi.data.ReportHeaderBean;
import com.brinorix.mi.data.StoryboardBean;
import com.brinorix.mi.manager.ReportBroadcastManager;
import com.brinorix.mi.manager.ReportGroupManager;
import com.brinorix.mi.manager.ReportHeaderManager;
import com.brinorix.mi.manager.StoryboardManager;
import com.brinorix.mi.util.ContentManagementCache;
import com.brinorix.mi.util.ReportDefinitionCache;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.process.OrgRefCodeProcess;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.BOFinder;
import com.brinorix.util.DBAction;
import com.brinorix.util.OrgCache;
import java.util.ArrayList;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;

/**
 * Admin MI process
 */
public class MIAdminProcess {
	/**
	 * Methods that take a DBAction join the caller's transaction when it is non-null. Otherwise
	 * they open, commit and close their own connection.
	 */
	private static final Logger logger = Logger.getLogger(MIAdminProcess.class.getName());

	/** Get the map with impacted objects for the selected categories
	 * @param form
	 * @return map containing report/storyboard/dashboard counts for each selected category
	 * @throws ActionErrorsException
	 */
	@SuppressWarnings({"rawtypes", "unchecked"})
	public static Map<String, Map<String, Integer>> preDeleteCategories(MIForm form) throws ActionErrorsException {
		DBAction conn = null;
		Map<String, Integer> objects;
		logger.debug("Entering preDeleteCategories()");
		Map<String, Map<String, Integer>> map;
		
		try {
			conn = new DBAction();
			ReportHeaderManager reportHeaderManager = new ReportHeaderManager();
			StoryboardManager storyboardManager = new StoryboardManager();
			ReportGroupManager reportDashboardManager = new ReportGroupManager();
			List reporthHeaderList;
			List storyboardList;
			List reportDashboardList;
			
			//Verify if any report/storyboard/dashboard exists with the selected category.
			String[] chk = form.getChk();
	        map = new HashMap<String, Map<String, Integer>>();
			ReportHeaderBean reportHeaderBean = null;
			StoryboardBean storyboardBean = null;
			ReportGroupBean reportDashboardBean = null;
			for (int i = 0; i < chk.length; i++) {
				objects = new HashMap<String, Integer>();
				// chk holds row indexes into form.getCategories() as strings. A null chk, a
				// non-numeric entry or an out-of-range row lands in the catch and is reported as
				// error.process.load.
				int row = Integer.parseInt(chk[i]);
				ContentManagementBean cmb = (ContentManagementBean) form.getCategories().get(row);
				String category = cmb.getContentTypeCode();
				String subcategory = cmb.getContentCode();
				// INDEX marks the category row itself, so the subcategory filter is cleared.
				if ("INDEX".equals(subcategory)) {
					subcategory = null;
				}
				reportHeaderBean = new ReportHeaderBean();
				reportHeaderBean.setIpOrg(cmb.getIpOrg());
				reportHeaderBean.setCategoryCode(category);
				reportHeaderBean.setSubCategoryCode(subcategory);
				reportHeaderBean.setReportStatusCode("OPEN");
				// The OPEN search is limited to OPERATIONAL and KPI report types, while the DRAFT
				// search has no type filter. Both counts are summed.
				reporthHeaderList = reportHeaderManager.searchReportHeaders(conn, reportHeaderBean, null, new String[]{"OPERATIONAL", "KPI"});
				int count = reporthHeaderList.size();
				reportHeaderBean.setReportStatusCode("DRAFT");
				reporthHeaderList = reportHeaderManager.searchReportHeaders(conn, reportHeaderBean, null);
				count += reporthHeaderList.size(); 
				objects.put("REPORT", new Integer(count));
				
				storyboardBean = new StoryboardBean();
				storyboardBean.setIpOrg(cmb.getIpOrg());
				storyboardBean.setCategoryCode(category);
				storyboardBean.setSubCategoryCode(subcategory);
				storyboardBean.setStatusCode("OPEN");
				storyboardList = storyboardManager.searchStoryboardBeans(conn, storyboardBean);
				count = storyboardList.size(); 
				storyboardBean.setStatusCode("DRAFT");
				storyboardList = storyboardManager.searchStoryboardBeans(conn, storyboardBean);
				count += storyboardList.size(); 
				objects.put("STORYBOARD", new Integer(count));
				// The per-row map is stored now and filled further below. Keys are the chk
				// strings, so a repeated row index keeps only the last counts.
				map.put(chk[i], objects);
				
				//Dashboard
				reportDashboardBean = new ReportGroupBean();
				// Dashboards are matched by organisation ownership, with the category's org as
				// owner.
				reportDashboardBean.setOwnerTypeCode("ORGANISATION");
				reportDashboardBean.setCategoryCode(category);
				reportDashboardBean.setSubCategoryCode(subcategory);
				reportDashboardBean.setStatusCode("OPEN");
				reportDashboardBean.setIpOwner(cmb.getIpOrg());
				reportDashboardList = reportDashboardManager.selectReportGroups(conn, reportDashboardBean, true);
				count = reportDashboardList.size(); 
				reportDashboardBean.setStatusCode("DRAFT");
				reportDashboardList = reportDashboardManager.selectReportGroups(conn, reportDashboardBean, true);
				count += reportDashboardList.size(); 
				objects.put("DASHBOARDS", new Integer(count));
				map.put(chk[i], objects);
			}
			form.setResultMap(map);
		} catch (Exception e) {
			logger.error("Error: " + e);
            e.printStackTrace();
            ActionErrors errors = new ActionErrors();
            errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.load"));
            throw new ActionErrorsException(errors);
		} finally {
            try {
                if (conn != null) {
                    conn.disconnect();
                }
            } catch (Exception e) {
                logger.error(e);
            }
        }
		logger.debug("preDeleteCategories() completed successfully");
		return map;
	}
	
	/**
	 * Add the subcategories that belong to the selected categories to be checked in verification
	 * @param beanList
	 * @param form
	 * @param sessionBean
	 * @return action error
	 */
	public static ActionErrors addSubcategories(List<ContentManagementBean> beanList, MIForm form, SessionBean sessionBean) {
		// Categories are reloaded into the form first. Any error from that is returned as is, with
		// beanList untouched.
		ActionErrors errors = MIAdminProcess.loadAccessibleCategories(form, sessionBean);
		if (errors != null) {
			return errors;
		}
		ArrayList<ContentManagementBean> categories = form.getCategories();
		ArrayList<ContentManagementBean> tmpList = new ArrayList<ContentManagementBean>();
		for (ContentManagementBean bean : beanList) {
			if ("INDEX".equals(bean.getContentCode())) {
				for (ContentManagementBean cmb : categories) {
					// A subcategory already in beanList is added again; the second
					// deleteCategories collapses such duplicates through its "type|code" key.
					if (bean.getContentTypeCode().equals(cmb.getContentTypeCode())
						&& (!bean.getContentManagementId().equals(cmb.getContentManagementId()))) {
						tmpList.add(cmb);
					}
				}
			}
		}
		if (!tmpList.isEmpty()) {
			// Matches are collected in tmpList and appended after the loop, because adding to
			// beanList while iterating it would throw ConcurrentModificationException.
			beanList.addAll(tmpList);
		}
		return null;
	}
	
	/** Delete categories with all dependent objects
	 * @param form
	 * @param sessionBean
	 * @return action error
	 */
	public static ActionErrors deleteCategories(MIForm form, SessionBean sessionBean) {
		ActionErrors errors;
		logger.debug("Entering deleteCategories()");
		
		String[] chk = form.getChk();
		//If nothing was selected.
		if (chk == null || chk.length == 0) {
			logger.debug("No selection");
			errors = new ActionErrors();
            errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.noselection"));
			return errors;
		}
		
		//Add missing subcategories for index 
		List<ContentManagementBean> selectedCategories = new ArrayList<ContentManagementBean>();
		int row;
		for (int i = 0; i < chk.length; i++) {
			row = Integer.parseInt(chk[i]);
			// Rows are resolved before addSubcategories reloads form.getCategories(), so the
			// indexes refer to the list the selection was made on.
			selectedCategories.add((ContentManagementBean) form.getCategories().get(row));
		}
		errors = addSubcategories(selectedCategories, form, sessionBean);
		if (errors != null) {
			return errors;
		}

		// Filled by the delete below with the ids of deleted reports, and then used to purge them
		// from the form's lists.
		Map<Integer, ReportHeaderBean> map = new HashMap<Integer, ReportHeaderBean>();;
		MIAdminProcess.deleteCategories(null, selectedCategories, sessionBean, form.getIpOrg(), map);

		//Remove cached reports and those in dashboard
		form.removeCachedReports(map.keySet());
		//Remove from recently viewed
		for (int i = form.getRecentReports().size() - 1; i >= 0; i--) {
			if (map.containsKey(((ReportHeaderBean)form.getRecentReports().get(i)).getReportId())) {
		    	form.getRecentReports().remove(i);
		    }
		}
		
		//Remove from report list
		for (int i = form.getReportList().size() - 1; i >= 0; i--) {
			if (map.containsKey(((ReportHeaderBean)form.getReportList().get(i)).getReportId())){
		    	form.getReportList().remove(i);
			}
		}
		form.setReloadDashboard(true);
		return null;
	}

	/** Delete categories with all dependent objects
	 * @param conn
	 * @param selectedCategories
	 * @param sessionBean
	 * @param userIpOrg 
	 * @param map
	 * @return action errors
	 */
	@SuppressWarnings({"rawtypes", "unchecked"})
	public static ActionErrors deleteCategories(DBAction conn, 
			List<ContentManagementBean> selectedCategories, 
			SessionBean sessionBean, Integer userIpOrg, Map<Integer, ReportHeaderBean> map) {
		
		ActionErrors errors = null;
		
		// When the caller passes a connection, this method neither commits nor disconnects; the
		// caller owns the transaction.
		boolean externalTransaction = (conn != null);
		try {
			if (!externalTransaction) {
				conn = new DBAction();
			}
			StringBuffer eventData;
			ReportHeaderManager headerManager;
			StoryboardManager storyboardManager;
			OrgCache orgCache = OrgCache.getInstance();
			ContentManagementManager cmbManager = new ContentManagementManager();
			headerManager = new ReportHeaderManager();
			storyboardManager = new StoryboardManager();
			StoryboardProcess storyboardProcess = new StoryboardProcess();
			ReportBroadcastManager reportBroadcastManager = new ReportBroadcastManager();
			TaskScheduleManager taskManager = new TaskScheduleManager();
			
			EventCreation eventCreation = (EventCreation) BOFinder.getInstance().find(EventCreation.class.getName());   // $codepro.audit.disable iteratorClose
			GregorianCalendar calendar = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
			ArrayList<ReportHeaderBean> reportHeaderList = new ArrayList<ReportHeaderBean>();;
			Map<String, ContentManagementBean> categoriesMap = new HashMap<String, ContentManagementBean>();
			// categoriesMap is keyed on "contentTypeCode|contentCode", e.g. "SALES|INDEX" for a
			// category and "SALES|EAST" for one of its subcategories, so each category is deleted
			// once however often it was selected.
			for (ContentManagementBean selectedCat : selectedCategories) {
				categoriesMap.put(selectedCat.getContentTypeCode() + "|" + selectedCat.getContentCode(), selectedCat);
				if ("INDEX".equals(selectedCat.getContentCode())) {
					//add all of its subcategories in case they don't appear in the page
					Collection orgRltshpList = (ArrayList) orgCache.getOrgRltshpList(userIpOrg, "PRIMARY", "RPTCATEGORY", selectedCat.getContentTypeCode(), "RPTSUBCATEGORY");
					for (Iterator iterator2 = orgRltshpList.iterator(); iterator2.hasNext();) {
				        RefCodeUtilBean orgRltshp = (RefCodeUtilBean) iterator2.next();  // $codepro.audit.disable iteratorClose
				        if (categoriesMap.containsKey(selectedCat.getContentTypeCode() + "|" + orgRltshp.getValue2())) {
				        	continue;
				        }
				        ContentManagementBean contentBean = cmbManager.selectContentManagement(conn, userIpOrg, "REPORT", selectedCat.getContentTypeCode(), orgRltshp.getValue2());
				        if (contentBean != null) {
				        	categoriesMap.put(contentBean.getContentTypeCode() + "|" + contentBean.getContentCode(), contentBean);
				        }
					}
				}
			}
		    
			// HashMap iteration order is unspecified, so a category and its subcategories may be
			// processed in any order.
			for (ContentManagementBean cmb : categoriesMap.values()) {
				String orgRefTypeCode;
				String orgRefCode;
				// An INDEX row stands for the category itself, so its ref code is the content type
				// code under RPTCATEGORY. Any other row is a subcategory keyed by its content
				// code.
				if ("INDEX".equals(cmb.getContentCode())) {
					orgRefTypeCode = "RPTCATEGORY";
					orgRefCode = cmb.getContentTypeCode();
				} else {
					orgRefTypeCode = "RPTSUBCATEGORY";
					orgRefCode = cmb.getContentCode();
				}
				// update database
				cmbManager.deleteContentManagement(conn, cmb);   
				
				// update cache
				ContentManagementCache.getInstance().remove(cmb);
				
				//delete ref code
				OrgRefCodeProcess.deleteOrgRefCode(conn, userIpOrg, orgRefTypeCode, orgRefCode);
				
				//Delete all reports/storyboard/dashboards belonging to selected category
				ReportHeaderBean reportHeaderFilterBean = new ReportHeaderBean();
				reportHeaderFilterBean.setIpOrg(cmb.getIpOrg());
				reportHeaderFilterBean.setCategoryCode(cmb.getContentTypeCode());
				reportHeaderFilterBean.setSubCategoryCode(cmb.getContentCode());
				// INDEX selects the whole category, so the subcategory filter is cleared.
				if ("INDEX".equals(reportHeaderFilterBean.getSubCategoryCode())) {
					reportHeaderFilterBean.setSubCategoryCode(null);
				}
				reportHeaderFilterBean.setReportStatusCode("OPEN");
				// reportHeaderList and map are declared outside the category loop, so each
				// deleteReports call receives every report found so far, not only this category's.
				reportHeaderList.addAll(headerManager.searchReportHeaders(conn, reportHeaderFilterBean, null));
				
				reportHeaderFilterBean.setReportStatusCode("DRAFT");
				reportHeaderList.addAll(headerManager.searchReportHeaders(conn, reportHeaderFilterBean, null));
				// A map created here is local only, so a caller that passed null cannot see which
				// reports were deleted.
				if (map == null) {
					map = new HashMap<Integer, ReportHeaderBean>();
				}
				for (ReportHeaderBean bean: reportHeaderList) {
					map.put(bean.getReportId(), bean);
				}
				MIReportProcess.deleteReports(conn, map, sessionBean.getPrsnBean().getIpPerson(), 
						sessionBean.getOrgBean().getIpOrg(), userIpOrg);
				
				StoryboardBean storyboardFilterBean = new StoryboardBean();
				storyboardFilterBean.setIpOrg(cmb.getIpOrg());
				storyboardFilterBean.setCategoryCode(cmb.getContentTypeCode());
				storyboardFilterBean.setSubCategoryCode(cmb.getContentCode());
				if ("INDEX".equals(storyboardFilterBean.getSubCategoryCode())) {
					storyboardFilterBean.setSubCategoryCode(null);
				}
				storyboardFilterBean.setStatusCode("OPEN");
				List<StoryboardBean> storyboardBeans = storyboardManager.searchStoryboardBeans(conn, storyboardFilterBean);
				storyboardFilterBean.setStatusCode("DRAFT");
				storyboardBeans.addAll(storyboardManager.searchStoryboardBeans(conn, storyboardFilterBean));
				for (StoryboardBean bean : storyboardBeans) {
					// Returns at the first storyboard error, skipping the remaining categories,
					// the access refresh, the cache refresh and the commit. The finally block
					// still disconnects a connection opened here.
					errors = storyboardProcess.deleteStoryboard(bean, sessionBean);
					if (errors != null) {
						return errors;
					}
				}
				
				// generate event data
				eventData = new StringBuffer();
				eventData.append("Category=");
				eventData.append(cmb.getContentTypeCode());
				eventData.append(",SubCategory=");
				eventData.append(cmb.getContentCode());
				eventData.append(",LoginAccess=");
				eventData.append(cmb.getLoginAccessCode());
				eventData.append(",ShortDescription=");
				// orgCache is refreshed only after the loop, so the short description is looked up
				// before that refresh, even though the ref code was deleted above on this
				// connection.
				eventData.append(orgCache.getOrgRefCodeDesc(cmb.getIpOrg(), orgRefTypeCode, orgRefCode)); 
				
				// create event 
				EventBean eventBean = new EventBean();
				eventBean.setEventTypeCode("REPORTADMIN");
				eventBean.setEventCode("CATDELETE");
				eventBean.setIpSource(sessionBean.getPrsnBean().getIpPerson());
				eventBean.setSessionId(sessionBean.getRemoteHost());
				eventBean.setEventData(eventData.toString());
				eventBean.setReferenceId(cmb.getContentManagementId());
				eventBean.setUnitId(sessionBean.getOrgBean().getIpOrg());
				// Reference id and content id both carry the content management id of the deleted
				// row.
				eventBean.setContentId(cmb.getContentManagementId()); 
				eventCreation.createEvent(conn, eventBean);
			}
	
			// refresh authentication data in session
			errors = LogonProcess.refreshUserAccess(conn, sessionBean);
			if (errors != null) {
				return errors;
			}
			
			// refresh orgCache
			orgCache.refreshCache(conn, OrgCache.CacheType.REFCODE);
			
			// Commit only when this method opened the connection.
			if (!externalTransaction) {
				conn.commit();
			}
		} catch (Exception e) {
			logger.error("Error deleting categories: " + e);
			e.printStackTrace();
			errors = new ActionErrors();
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"));
			return errors;
		} finally {
			try {
				if (!externalTransaction && conn != null) {
					conn.disconnect();
				}
			} catch (Exception e) {
				logger.error(e);
			}
		}
		logger.debug("deleteCategories() successfully completed");
		return null;
	}

	
	/** Load the content item specified in form
	 * @param form
	 * @return action errors
	 */
	public static ActionErrors loadCategory(MIForm form) {
		DBAction conn = null;
		logger.debug("Entering loadCategory()");
		
		try {
			conn = new DBAction();
			OrgCache.getInstance();
            OrgReferenceCodeDescManager orgRefCodeDescManager = new OrgReferenceCodeDescManager();
			AccessLevelManager alManager = new AccessLevelManager();
			PersonManager prsnManager = new PersonManager();
			AccessGroupManager accessGroupManager = new AccessGroupManager();
			
			ContentManagementBean cmb = form.getCmb();

			String orgRefTypeCode;
			String orgRefCode;
			if ("INDEX".equals(cmb.getContentCode())) {
				orgRefTypeCode = "RPTCATEGORY";
				orgRefCode = cmb.getContentTypeCode();
			} else {
				orgRefTypeCode = "RPTSUBCATEGORY";
				orgRefCode = cmb.getContentCode();
			}

			//Check if category is selected for Draft Storage
			OrgCache orgCache = null;
			try {
				orgCache = OrgCache.getInstance();
			} catch (Exception e) {
				logger.error("Cannot get instance of org cache!");
				e.printStackTrace();
			}
			// If getInstance failed above, orgCache is null here, and the load ends in the outer
			// catch. Draft storage is true only when the org's DRAFTSTORAGE parameter equals this
			// category's ref code.
			form.setDraftStorage(orgRefCode.equals(orgCache.getOrgParm(form.getIpOrg(), "DRAFTSTORAGE")));
			
			// get ref code
			OrgReferenceCodeDescBean orgRefCodeDescBean = new OrgReferenceCodeDescBean();
			orgRefCodeDescBean.setIpOrg(cmb.getIpOrg());
			orgRefCodeDescBean.setRefTypeCode(orgRefTypeCode);
			orgRefCodeDescBean.setRefCode(orgRefCode);
			orgRefCodeDescBean.setLanguageCode("EN");
			orgRefCodeDescBean = orgRefCodeDescManager.selectOrgReferenceCodeDesc(conn, orgRefCodeDescBean);
			form.setRefShortDesc(orgRefCodeDescBean.getShortDescription());
            form.setRefLongDesc(orgRefCodeDescBean.getLongDescription());
            // A missing sort order is shown as 0.
            form.setRefSortOrder((orgRefCodeDescBean.getScreenSortOrder() == null) ? 0 : orgRefCodeDescBean.getScreenSortOrder()); 
            if ("INDEX".equals(cmb.getContentCode())) {
            	form.setContentLevel("CATEGORY");
            	form.setContentParent(null);
            } else {
            	form.setContentLevel("SUBCATEGORY");
            	form.setContentParent(cmb.getContentTypeCode());
            }
			
            Map<Integer, String> personsToLoad = new HashMap<Integer, String>();
			
			// get expert person
			if ("PERSON".equals(cmb.getExpertTypeCode())) {
				form.setExpertPrsn(cmb.getExpertId());
				personsToLoad.put(cmb.getExpertId(), "");
			}
			
			// get access level bean list
			ArrayList<AccessLevelBean> accessList;
			try {
				// A failure to read the access list is logged, and the load continues with an
				// empty list.
				accessList = ContentManagementCache.getInstance().getContentManagementObject(conn, cmb.getContentManagementId()).getAccessLevelList();   
			} catch (Exception e) {
				accessList = new ArrayList<AccessLevelBean>();
				logger.error("Unable to load access list for content management bean: " + cmb.getContentManagementId());
			}
			form.setAccessLevelList(accessList);
			
			//load names for selected persons
			AccessLevelBean alBean;
			for (int i = 0; accessList != null && i < accessList.size(); i++) {
				alBean = (AccessLevelBean)accessList.get(i);
				if ("PERSON".equals(alBean.getAccessSubjectCode())) {  // $codepro.audit.disable questionableAssignment
					// Only persons whose names are not already on the form are looked up. The
					// expert person is always looked up.
					if (form.getName(alBean.getAccessGroupId()) == null) {
						personsToLoad.put(alBean.getAccessGroupId(), "");
					}
				}
			}
			// All missing names are fetched in one call, which is skipped when there are none.
			if (personsToLoad.size() > 0) {
				Map<Integer, String> personNames = (Map<Integer, String>)prsnManager.selectFullNames(conn, personsToLoad.keySet());
				form.getNameMap().putAll(personNames);
			}

			if ("PERSON".equals(cmb.getExpertTypeCode())) {
				// Read only after the name map has been filled above.
				form.setExpertName(form.getName(form.getExpertPrsn()));
			}
			
			int currentMaxSizeKB = 0;
			if (cmb.getMaxSize() != null) {
				currentMaxSizeKB = cmb.getMaxSize();		
			}
			// Integer division truncates: a stored 5120 shows "5", 1500 shows "1", and null shows
			// "0".
			form.setContentMaxSize(String.valueOf(currentMaxSizeKB / 1024));
		} catch (Exception e) {
			logger.error("Error loading management info: " + e);
            e.printStackTrace();
            ActionErrors errors = new ActionErrors();
            errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.load"));
            return errors;
		} finally {
            try {
                if (conn != null) {
                    conn.disconnect();
                }
            } catch (Exception e) {
                logger.error(e);
            }
        }
		logger.debug("loadContentMng() successfully completed");
		return null;
	}

	/** Move a category under a new parent category and update its dependent contents
	 * @param conn
	 * @param cmbObject
	 * @param oldCategoryCode
	 * @param newCategoryCode
	 * @param sessionBean
	 * @throws ActionErrorsException 
	 */
	public static void updateCategoryParent(DBAction conn, ContentManagementCache.ContentManagementObject cmbObject, String oldCategoryCode, String newCategoryCode, SessionBean sessionBean) throws ActionErrorsException {
		boolean externalTransaction = (conn != null);
		try {
			if (!externalTransaction) {
				conn = new DBAction();
			}
			
			//Update database and cache
			ContentManagementBean beanToSave = cmbObject.getCmb();
			// Removed from the cache while the bean still carries the old category code. It is
			// re-added under the new code at the end.
			ContentManagementCache.getInstance().remove(beanToSave);
			beanToSave.setContentTypeCode(newCategoryCode);
			// Passing conn means saveCategory joins this transaction and does not commit on its
			// own.
			saveCategory(conn, beanToSave);
			
			//Update the dependent tables(reports, storyboards...)
			MIAdminProcess.updateContentsCategories(conn, beanToSave, oldCategoryCode, sessionBean.getPersonSearchIpOrg());
			
            //Clear any report definitions cached for the category
            ReportDefinitionCache.getInstance().removeReportDefinitionByCategory(beanToSave.getIpOrg(), oldCategoryCode, beanToSave.getContentCode());
            
            //add to cache
            ContentManagementCache.getInstance().add(beanToSave, cmbObject.getAccessLevelList());
			
			if (!externalTransaction) {
				conn.commit();
			}
		} catch (Exception e) {
			logger.error("Error updating report categories parent : " + e);
			e.printStackTrace();
			ActionErrors errors = new ActionErrors();
            errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"));
			throw new ActionErrorsException(errors);
		} finally {
			try {
				if (!externalTransaction && conn != null) {
					conn.disconnect(); 
				}
			} catch (Exception e) {
				logger.error(e, e);
			}
		}
	}
	
	
	/** Insert or update the category in the database
	 * @param conn
	 * @param cmb
	 * @return action errors
	 */
	public static ActionErrors saveCategory(DBAction conn, ContentManagementBean cmb)
	{
		boolean externalTransaction = (conn != null);
		ActionErrors errors = null;
		
		try {
			if (!externalTransaction) {
				conn = new DBAction();
			}
			
			ContentManagementManager manager = new ContentManagementManager();
			
			// update database (change stat 2 = insert, 1 = update)
			if (2 == cmb.getEBChangeStat()) {
				manager.insertContentManagement(conn, cmb);   
			} else if (1 == cmb.getEBChangeStat()){
				manager.updateContentManagement(conn, cmb);   
			}
			
			//Reset the stat
			cmb.resetEBChangeStat();
            
			//Clear any report definitions cached for the category
			ReportDefinitionCache.getInstance().removeReportDefinitionByCategory(cmb.getIpOrg(), cmb.getContentTypeCode(), cmb.getContentCode());
            
            if (!externalTransaction) {
				conn.commit();
            }
		} catch (Exception e) {
			logger.error("Error saving category: " + e);
			e.printStackTrace();
			errors = new ActionErrors();
            errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"));
            return errors;
		} finally {
			try {
				if (!externalTransaction && conn != null) {
					conn.disconnect(); 
				}
			} catch (Exception e) {
				logger.error(e, e);
			}
		}
		return null;
	}
}
