package com.brinorix.mi.process;
import com.brinorix.content.process.ContentTagProcess;
import com.brinorix.data.AccessLevelBean;
import com.brinorix.data.PersonSearchBean;
import com.brinorix.data.SessionBean;
import com.brinorix.ip.manager.PersonFavouriteManager;
import com.brinorix.manager.AccessLevelManager;
import com.brinorix.manager.PersonManager;
import com.brinorix.mi.data.ReportFieldTemplateBean;
import com.brinorix.mi.data.ReportFilterBean;
import com.brinorix.mi.data.ReportFormatBean;
import com.brinorix.mi.data.ReportGroupBean;
import com.brinorix.mi.data.ReportGroupEntityBean;
import com.brinorix.mi.data.ReportHeaderBean;
import com.brinorix.mi.manager.ReportFieldTemplateManager;
import com.brinorix.mi.manager.ReportFilterManager;
import com.brinorix.mi.manager.ReportFormatManager;
import com.brinorix.mi.manager.ReportGroupEntityManager;
import com.brinorix.mi.manager.ReportGroupManager;
import com.brinorix.mi.manager.ReportHeaderManager;
import com.brinorix.mi.util.DashboardDefinitionCache;
import com.brinorix.mi.util.ViewCache;
import com.brinorix.mi.web.form.DashboardTabForm;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.Const;
import com.brinorix.util.DBAction;
import com.brinorix.util.UtilArray;
import com.brinorix.util.UtilComparator;
import com.brinorix.util.i4DateTime;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import org.apache.log4j.Category;
import org.apache.log4j.Logger;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;

public class DashboardProcess {
		
	private static Category logger = Logger.getLogger(DashboardProcess.class.getName() );
	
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
								DashboardTabForm parentTab = (DashboardTabForm)miForm.getTabList().get(i);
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
						if(rgeb.getEBChangeStat() == 1){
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
				case 1:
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
					if(alb.getEBChangeStat() == 3){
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
					List existingList = (List)almgr.selectAccessLevels(dbAction, ((AccessLevelBean)dtForm.getAccessMapAsList().get(0)).getEntityId(), ((AccessLevelBean)dtForm.getAccessMapAsList().get(0)).getEntityTypeCode());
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
					if(alb.getEBChangeStat() == 3) continue;
					
					alb.setEntityTypeCode("REPORTGROUP");
					alb.setEntityId(rgb.getGroupId());
							
					// Whether a row is updated or inserted depends on whether it exists in the
					// database, not on the status the entry arrived with.
					if(existingMap.containsKey(alb.getAccessGroupId())){
						alb.setEBChangeStat((byte) 1);
					} else {
						alb.setEBChangeStat((byte) 2);
					}
					switch (alb.getEBChangeStat()){
						case 1:
							almgr.updateAccessLevel(dbAction, alb);
							break;
						case 2:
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
				repId = dtForm.getReportIdForEntity((ReportGroupEntityBean)dtForm.getEntityList().get(i));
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

	
}
