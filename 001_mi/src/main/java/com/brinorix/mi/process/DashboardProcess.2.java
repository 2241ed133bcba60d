package com.brinorix.mi.process;
import com.brinorix.data.AccessLevelBean;
import com.brinorix.data.SessionBean;
import com.brinorix.manager.AccessLevelManager;
import com.brinorix.manager.PersonManager;
import com.brinorix.mi.data.DashboardDefinitionBean;
import com.brinorix.mi.data.ReportAssociateBean;
import com.brinorix.mi.data.ReportAssociateFieldBean;
import com.brinorix.mi.data.ReportDefinitionBean;
import com.brinorix.mi.data.ReportFieldTemplateBean;
import com.brinorix.mi.data.ReportFilterBean;
import com.brinorix.mi.data.ReportFormatBean;
import com.brinorix.mi.data.ReportGroupBean;
import com.brinorix.mi.data.ReportGroupEntityBean;
import com.brinorix.mi.data.ReportGroupFormatBean;
import com.brinorix.mi.data.ReportHeaderBean;
import com.brinorix.mi.data.ReportInstanceBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.manager.ReportAssociateFieldManager;
import com.brinorix.mi.manager.ReportAssociateManager;
import com.brinorix.mi.manager.ReportGroupEntityManager;
import com.brinorix.mi.manager.ReportGroupFormatManager;
import com.brinorix.mi.manager.ReportGroupManager;
import com.brinorix.mi.manager.ReportHeaderManager;
import com.brinorix.mi.manager.ReportInstanceManager;
import com.brinorix.mi.util.DashboardDefinitionCache;
import com.brinorix.mi.util.ReportDefinitionCache;
import com.brinorix.mi.web.form.DashboardTabForm;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.report.ReportContextSessionImpl;
import com.brinorix.util.Const;
import com.brinorix.util.DBAction;
import com.brinorix.util.i4DateTime;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import org.apache.log4j.Category;
import org.apache.log4j.Logger;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;

public class DashboardProcess {

	/** The logger */
	private static Category logger = Logger.getLogger(DashboardProcess.class.getName());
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
				ReportGroupEntityBean rgeb = (ReportGroupEntityBean)tempList.get(i);
				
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
			rgeb = (ReportGroupEntityBean)form.getEntityList().get(i);
			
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
			
			ArrayList<Object> list = new ArrayList<Object>();
			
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
				case 1: // updated
					reportGroup.setLastModifiedGMTDateTime(i4DateTime.getAsYYMMDDhhmmss(gc));
					reportGroup.setIpLastModifier(sessionBean.getPrsnBean().getIpPerson());
					rgm.updateReportGroup(action, reportGroup);
					break;
					
				case 2: // created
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
					
					case 1: // updated
						rgem.updateReportGroupEntity(action, dtb);
						taggedGroups.put(dtb.getGroupId(), dtb.getGroupId());
						break;
						
					case 2: // created
						rgem.insertReportGroupEntity(action, dtb);
						taggedGroups.put(dtb.getGroupId(), dtb.getGroupId());
						break;
						
					case 3: // deleted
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

}//end:DashboardProcess
