package com.brinorix.mi.process;
import com.brinorix.content.data.ContentManagementBean;
import com.brinorix.data.SessionBean;
import com.brinorix.data.TaskScheduleBean;
import com.brinorix.manager.PersonManager;
import com.brinorix.manager.TaskScheduleManager;
import com.brinorix.mi.data.ReportDefinitionBean;
import com.brinorix.mi.data.ReportFieldTemplateBean;
import com.brinorix.mi.data.ReportHeaderBean;
import com.brinorix.mi.data.ReportTaskBean;
import com.brinorix.mi.data.ReportTaskParameterBean;
import com.brinorix.mi.data.ReportViewBean;
import com.brinorix.mi.data.ReportViewSourceBean;
import com.brinorix.mi.manager.ReportFieldManager;
import com.brinorix.mi.manager.ReportFieldTemplateManager;
import com.brinorix.mi.manager.ReportHeaderManager;
import com.brinorix.mi.manager.ReportSourceFilterManager;
import com.brinorix.mi.manager.ReportTaskParameterManager;
import com.brinorix.mi.manager.ReportViewManager;
import com.brinorix.mi.manager.ReportViewSourceManager;
import com.brinorix.mi.models.SourceFilterUsageSummaryModel;
import com.brinorix.mi.models.SourceFilterUsageSummaryModelImpl;
import com.brinorix.mi.util.ReportDefinitionCache;
import com.brinorix.mi.util.ViewCache;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.pool.DBConnectionManager;
import com.brinorix.pool.JDBCMetaData;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.Crypto;
import com.brinorix.util.DBAction;
import com.brinorix.util.OrgCache;
import com.brinorix.util.UtilString;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;

public class MIAdminProcess {
	private static final org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger(MIAdminProcess.class.getName());
	
	private Map<Integer, ContentManagementBean> contentManagementBeans=null;

	// which:  1-Display in menu
    //           2-broadcast - attachToAll
	public static ReportViewSourceBean updateDataSourceBroadcast(DBAction dba, Integer sourceId, boolean setDisplayForMenu, boolean setBroadcastAttachAll) throws ActionErrorsException {
		// A caller that passes a DBAction owns the transaction: nothing here commits or
		// disconnects it. With null, a connection is opened, committed and closed here.
		boolean sharedTransaction = (dba != null);
		logger.debug("Entering updateDataSourceBroadcast()");
		ReportViewSourceBean rv = null;
		try {
			if (!sharedTransaction) {
				dba = new DBAction();
			}
			ReportViewSourceManager rvsm=new ReportViewSourceManager();
			rv=rvsm.selectReportViewSource(dba, sourceId);
			// An unknown sourceId returns null and writes nothing.
			if (rv!=null) {
				rv.setPermitted(1, setDisplayForMenu);
				rv.setPermitted(2, setBroadcastAttachAll);
				// The write and cache flush happen only when the change status is 1, so an
				// unchanged setting leaves the pool and cached definitions alone.
				if (rv.getEBChangeStat()==1) {
					rvsm.updateReportViewSource(dba, rv);
					rv.resetEBChangeStat();				
					// After the update, the source's connection pool and cached report definitions
					// are dropped, so later use reloads them with the new settings.
					DBConnectionManager.getInstance().closePool(sourceId);
					ReportDefinitionCache.getInstance().removeReportDefinitionBySource(dba, sourceId);
				}	
				if (!sharedTransaction) {
					dba.commit();
				}
			}		
		}
		catch (Exception e) {
			logger.error("Error: " + e, e);
			throw new ActionErrorsException(ActionErrors.GLOBAL_MESSAGE,
					new ActionError("error.process.save"));
		} finally {
			try {
				if (!sharedTransaction && dba != null) {
					dba.disconnect();
				}
			} catch (Exception e) {
				logger.error(e, e);
			}
		}
		return rv;
	}
	
	public static Map<Integer, ReportViewSourceBean> loadAllReportViewSources(DBAction dba, SessionBean sessionBean) throws ActionErrorsException {
		boolean sharedTransaction = (dba != null);
		logger.debug("Entering loadAllReportViewSources()");
		Map<Integer, ReportViewSourceBean> rvsmap= null;
		try {
			if (!sharedTransaction) {
				dba = new DBAction();
			}
			ReportViewSourceManager rvsm=new ReportViewSourceManager();
			rvsmap=rvsm.selectAllReportViewSources(dba,sessionBean.getOrgBean().getIpOrg(), sessionBean.getPersonSearchIpOrg());
		}
		catch (Exception e) {
			logger.error("Error: " + e, e);
			throw new ActionErrorsException(ActionErrors.GLOBAL_MESSAGE,
					new ActionError("error.process.load"));
		} finally {
			try {
				if (!sharedTransaction && dba != null) {
					dba.disconnect();
				}
			} catch (Exception e) {
				logger.error(e, e);
			}
		}
		return rvsmap;
	}
	
	public static boolean canWriteToDataSourceDB(ReportViewSourceBean rvsb, JDBCMetaData sourceJDBCMetaData){
		boolean readOnly = true;
		boolean permission = false;
		DBAction dba = null;
		
		// Third-party sources are never writable; no connection is attempted for them.
		if (rvsb.isThirdPartySource()) {
			return false;
		}
		
		logger.debug("Entering canWriteToDataSourceDB(ReportViewSourceBean)");
		
		try {
			if(rvsb.getSourceId() != null) {
				try {
					// A stored source is tried first through its id; failure falls back to the
					// given metadata, which also covers sources not saved yet.
					dba = new DBAction(null, rvsb.getSourceId());
				} catch(Exception e) {
					//ignored, the connection is then built from the given metadata below
				}
			}
			
			if(dba == null) {
				dba = new DBAction(sourceJDBCMetaData, rvsb, null);
			}
			readOnly = dba.getJdbcConnection().getMetaData().isReadOnly();
			if (!readOnly) {
				permission = MIViewProcess.checkCreatePermissionForConnection(dba);
			}
		} catch(Exception e) {
			logger.error(e,e);
		} finally {
			if(dba!=null){
				try {
					dba.disconnect();
				} catch(Exception e) {
					logger.error(e, e);
				}
			}
		}
		// True only when the connection is not read-only and the create permission check passed.
		// Any exception leaves the result false.
		return (!readOnly) && permission;
	}
	

	/**
	 * Must use the same key string as decryptPDFPassword, or stored passwords can no longer be
	 * decrypted.
	 */
	public static String encryptPDFPassword(String original) throws Exception{
		return Crypto.encryptToString("PDF_PASSWORD_KEY_PLACEHOLDER", original);
	}

	public static String decryptPDFPassword(String original) throws Exception{
		return Crypto.decryptFromString("PDF_PASSWORD_KEY_PLACEHOLDER", original);
	}
	
	
	
	/**
	 * Returns null on success and the load error otherwise; the form's parameter and name maps are
	 * filled as a side effect.
	 */
	public static ActionErrors loadReportTaskParameters(DBAction dba, MIForm mif) {
		boolean sharedTransaction = (dba != null);
		logger.debug("Entering loadReportTaskParameters()");
		int personId;
		String strValue;
		String[] values;
		String assigneeType;
		ActionErrors errors =null;
		try {
			if (!sharedTransaction) {
				dba = new DBAction();
			}
			ReportTaskParameterManager rtpm = new ReportTaskParameterManager();
			List<ReportTaskParameterBean> rtpbs = rtpm.selectReportTaskParametersForTask(dba, mif.getRtb().getTaskId());
			Map<String,String> rtbParams= new HashMap<String,String>();
			Set<Integer> personIdsForFormattedName = new HashSet<Integer>();
			
			for (ReportTaskParameterBean rtp: rtpbs ) {
				// A repeated parameter key keeps the last value read.
				rtbParams.put(rtp.getParameterKey(), rtp.getParameterValue());
				//For a source filter reminder the assignee may be a person,
				//whose name is needed for display
				if ("SOURCEFILTER_REMINDER_TASK_ASSIGNEE".equals(rtp.getParameterKey())) {
					strValue=rtp.getParameterValue();
					//pipe delimited: the assignee type first, then its id
					//e.g., PERSON|2
					values = strValue.split("\\|");
					assigneeType=values[0];
					personId=Integer.parseInt(values[1]);
					//Only load the names not already in the form's name map
					if ("PERSON".equals(assigneeType) && !mif.getNameMap().containsKey(personId)) {
						personIdsForFormattedName.add(personId);
					}
				}
				
			}
			mif.setRtbParameters(rtbParams);
			if (!personIdsForFormattedName.isEmpty()) {
				PersonManager pm=new PersonManager();
				// The names are fetched in one query for all collected ids rather than per
				// parameter.
				Map<Integer, String> namesMap=pm.selectFormattedFullNames(dba, personIdsForFormattedName);
				Map<Integer, String> existingMap=mif.getNameMap();
				existingMap.putAll(namesMap);
			}
		}
		catch (Exception e) {
			logger.error("Error: " + e, e);
			errors=new ActionErrors();
			errors.add(ActionErrors.GLOBAL_MESSAGE,new ActionError("error.process.load"));
			return errors;
		} finally {
			try {
				if (!sharedTransaction && dba != null) {
					dba.disconnect();
				}
			} catch (Exception e) {
				logger.error(e, e);
			}
		}
		return errors;
	}
	
	//Computes the usage of the access filters of a report task's source
	//returns Map <fieldTemplateId, usage count>, or null on error
	//The reference maps are cleared and filled with the views, field templates and report headers involved
	public static Map<Integer,Integer> computeSourceFilterUsage(DBAction dba, ReportTaskBean rtb, 
			Map<Integer, ReportViewBean> viewReferences,
			Map<Integer, ReportFieldTemplateBean> fieldTemplateReferences,
			Map<Integer, ReportHeaderBean> headerReferences) {
		// Returns null on any error but an empty map for null arguments or no matching filters.
		// Callers must tell these apart or, like the overload below, treat both as no usage.
		boolean sharedTransaction = (dba != null);
		logger.debug("Entering computeSourceFilterUsage()");
		
		Map<Integer,Integer> report2UsageMap = new HashMap<Integer,Integer>();
		
		if(viewReferences == null) {
			return report2UsageMap;
		}
		
		if(fieldTemplateReferences == null) {
			return report2UsageMap;
		}
		
		if(headerReferences == null) {
			return report2UsageMap;
		}
		
		// The caller's maps are cleared so entries from an earlier call never mix with this
		// result. If any map is null, nothing is cleared and an empty map is returned.
		viewReferences.clear();
		fieldTemplateReferences.clear();
		headerReferences.clear();
		
		try {
			if (!sharedTransaction) {
				dba = new DBAction();
			}
			ReportSourceFilterManager rsfm = new ReportSourceFilterManager();
			ReportViewManager rvm=new ReportViewManager();
			ReportFieldTemplateManager rftm=new ReportFieldTemplateManager();
			new ReportFieldManager();
			ReportHeaderManager rhm=new ReportHeaderManager();
			
			
			//Look for usage with access filter columns
			/************************************************/
			List<String> filterList=rsfm.selectInternalRefTypesForReportTaskId(dba,rtb.getTaskId());
			// With no filters, no templates or no reports, the reference maps stay empty.
			if (filterList==null || filterList.isEmpty()) {
				return report2UsageMap;
			}
			
			//Fetch the Report Views for this source
			List<Integer> viewIdList = rvm.selectViewIdsForSourceId(dba,  rtb.getSubjectId());
			
			
			//Check which templates are using at least one of the above filters
			Map<Integer, ReportFieldTemplateBean> rftbMap=rftm.selectReportFieldTemplatesUsingAccessFilters(dba, viewIdList, filterList);
			if (rftbMap==null || rftbMap.isEmpty()) {//No template is using these filters
				return report2UsageMap;
			}
			
			//Now fetch the reports using the above filter columns
			Set<Integer> viewIdSet=new HashSet<Integer>();
			for (ReportFieldTemplateBean rftb: rftbMap.values()) {
				viewIdSet.add(rftb.getViewId());
			}
			List<Integer> reportIds = rhm.selectReportIdsUsingAccessFiltersForViewIds(dba, viewIdSet);
			
			Map<String, List<ReportFieldTemplateBean>> accessFilterCode2TemplateBeansMap=new HashMap<String,List<ReportFieldTemplateBean>>();
			List<ReportFieldTemplateBean> templateBeansForAccesCode;
			for (ReportFieldTemplateBean rftb: rftbMap.values()) {
				String accessFilterCode = rftb.getAccessFilterCode();
				
				//Group the templates by access filter code
				if (!accessFilterCode2TemplateBeansMap.containsKey(accessFilterCode)) {
					accessFilterCode2TemplateBeansMap.put(accessFilterCode, new ArrayList<ReportFieldTemplateBean>());
				}
				templateBeansForAccesCode=accessFilterCode2TemplateBeansMap.get(accessFilterCode);
				templateBeansForAccesCode.add(rftb);
				
				//Set a default usage of zero
				report2UsageMap.put(rftb.getFieldTemplateId(), 0);
				
				//Populate our View and Templates Map
				if (!fieldTemplateReferences.containsKey(rftb.getFieldTemplateId())) {
					fieldTemplateReferences.put(rftb.getFieldTemplateId(), rftb);
				}
				
				if (!viewReferences.containsKey(rftb.getViewId())) {
					ReportViewBean rvb = ViewCache.getInstance().getReportView(dba, rftb.getViewId());
					viewReferences.put(rftb.getViewId(), rvb);
				}
				
			}
			
			
			//For these reports, if they have access filters, count the templates of the report's view using those filters
			for (Integer reportId : reportIds) {
				
				//Fetch the report
				ReportDefinitionBean rdb = ReportDefinitionCache.getInstance().getReportDefinition(dba, reportId);
				// Reports whose definition can't be loaded are skipped rather than failing the
				// whole count.
				if (rdb==null) {
					continue;
				}
				ReportHeaderBean reportHeader=rdb.getReportHeader();
				
				//With filters on, we now see if we are interested in referencing this code
		        if (reportHeader.getAccessFilterCode() != null && reportHeader.getAccessFilterCode().trim().length() != 0) {
		        	List<String> filterCodes = MIReportProcess.parseAccessFilterList(reportHeader.getAccessFilterCode());
					for (String filterCode: filterCodes) {
						//Is this in our List
						if (!accessFilterCode2TemplateBeansMap.containsKey(filterCode)) {
							continue;
						}
						
						templateBeansForAccesCode=accessFilterCode2TemplateBeansMap.get(filterCode);
						
						for (ReportFieldTemplateBean rftb : templateBeansForAccesCode) {
							// Only templates on the report's own view are counted, so a code
							// shared by several views adds one per report to the matching template
							// alone. For example, template 5 on view 3 with code A and two view 3
							// reports filtered on A gives template 5 a count of 2.
							if (!reportHeader.getViewId().equals(rftb.getViewId())) {
								continue;
							}
							
							Integer fieldTemplateId=rftb.getFieldTemplateId();
							//Retrieve the current count
							Integer existingCount=report2UsageMap.get(fieldTemplateId);
							// A template not seeded above can still reach here through another
							// code group, so a missing count starts at 1.
							if (existingCount==null) {
								existingCount=Integer.valueOf(1);
							}
							else {
								existingCount++;
							}
							report2UsageMap.put(rftb.getFieldTemplateId(), existingCount);
							
							//Populate our View and Templates Map
							if (!fieldTemplateReferences.containsKey(fieldTemplateId)) {
								fieldTemplateReferences.put(rftb.getFieldTemplateId(), rftb);
							}
							
							if (!viewReferences.containsKey(rftb.getViewId())) {
								ReportViewBean rvb = ViewCache.getInstance().getReportView(dba, rftb.getViewId());
								viewReferences.put(rftb.getViewId(), rvb);
							}
							
							// Only reports that actually hit a counted template are recorded as
							// header references.
							if (!headerReferences.containsKey(reportHeader.getReportId())) {
								headerReferences.put(reportHeader.getReportId(), reportHeader);
							}

						}
					}
				}
			}
			//At this point all reference in Reports are processed
			
			
			
			//Now check in the View Level Access Filters
			List<ReportFieldTemplateBean> filterGroupTemplateBeans=new ArrayList<ReportFieldTemplateBean>(rftm.selectViewLevelFilterGroupTemplatesUsingAccessFilters(dba, viewIdList).values());
			
			//Count each access filter code of the view level filter group templates
			for (ReportFieldTemplateBean filterGroupTemplate : filterGroupTemplateBeans) {
				// A view-level template adds one per code in its own access filter list, even
				// codes outside filterList. A template listing two codes adds 2.
				List<String> filterCodes = MIReportProcess.parseAccessFilterList(filterGroupTemplate.getAccessFilterCode());
				for (String filterCode: filterCodes) {
					
					Integer fieldTemplateId=filterGroupTemplate.getFieldTemplateId();
					//Retrieve the current count
					Integer existingCount=report2UsageMap.get(fieldTemplateId);
					if (existingCount==null) {
						existingCount=Integer.valueOf(1);
					}
					else {
						existingCount++;
					}
					
					report2UsageMap.put(filterGroupTemplate.getFieldTemplateId(), existingCount);
					
					//Populate our View and Templates Map
					if (!fieldTemplateReferences.containsKey(fieldTemplateId)) {
						fieldTemplateReferences.put(filterGroupTemplate.getFieldTemplateId(), filterGroupTemplate);
					}
					
					if (!viewReferences.containsKey(filterGroupTemplate.getViewId())) {
						ReportViewBean rvb = ViewCache.getInstance().getReportView(dba, filterGroupTemplate.getViewId());
						viewReferences.put(filterGroupTemplate.getViewId(), rvb);
					}
				}
			}
		}
		catch (Exception e) {
			logger.error(e, e);
			return null;
		} finally {
			try {
				if (!sharedTransaction && dba != null) {
					dba.disconnect();
				}
			} catch (Exception e) {
				logger.error(e, e);
			}
		}
		return report2UsageMap;
	}
	
	
	public static void deleteSourceAutoRunTask(DBAction dba, Integer viewSourceId, Integer value) throws ActionErrorsException {
		boolean sharedTransaction = (dba != null);
		logger.debug("Entering loadAllReportViewSources()");
		try {
			if (!sharedTransaction) {
				dba = new DBAction();
			}
			TaskScheduleManager taskScheduleManager = new TaskScheduleManager();
			// Only schedules of type SOURCEAUTORUN keyed by SOURCEID for this source and value are
			// deleted.
			taskScheduleManager.deleteTaskSchedule(dba, "SOURCEAUTORUN", "SOURCEID", viewSourceId, value);
		}
		catch (Exception e) {
			logger.error("Error: " + e, e);
			throw new ActionErrorsException(ActionErrors.GLOBAL_MESSAGE,
					new ActionError("error.process.load"));
		} finally {
			try {
				if (!sharedTransaction && dba != null) {
					dba.commit();
					dba.disconnect();
					dba=null;
				}
			} catch (Exception e) {
				logger.error(e, e);
			}
		}
	}
	
	
	public static TaskScheduleBean loadSourceAutoRunTask(DBAction dba, Integer viewSourceId) {
		boolean sharedTransaction = (dba != null);
		logger.debug("Entering loadAllReportViewSources()");
		try {
			if (!sharedTransaction) {
				dba = new DBAction();
			}
			TaskScheduleManager taskScheduleManager = new TaskScheduleManager();
			ArrayList<TaskScheduleBean> tsList=taskScheduleManager.selectTaskSchedules(dba, "SOURCEAUTORUN", "SOURCEID", viewSourceId);
			if (tsList!=null && tsList.size()>0) {
				// Only the first schedule is returned when several exist; none or an error gives
				// null.
				return (TaskScheduleBean) tsList.get(0);
			}
			else {
				return null;
			}
		}
		catch (Exception e) {
			logger.error("Error: " + e, e);
			return null;
		} finally {
			try {
				if (!sharedTransaction && dba != null) {
					dba.disconnect();
					dba = null;
				}
			} catch (Exception e) {
				logger.error(e, e);
			}
		}
	}

	//This function computes the source filter usage for a source
	public static SourceFilterUsageSummaryModel computeSourceFilterUsage(
			DBAction dba, ReportTaskBean reportTaskBean) {
		Map<Integer, ReportViewBean> viewReferences = new HashMap<Integer, ReportViewBean>();
		Map<Integer, ReportFieldTemplateBean> fieldTemplateReferences = new HashMap<Integer, ReportFieldTemplateBean>();
		Map<Integer, ReportHeaderBean> headerReferences = new HashMap<Integer, ReportHeaderBean>();
		
		Map<Integer, Integer> report2UsageMap = computeSourceFilterUsage(dba, reportTaskBean, viewReferences, fieldTemplateReferences, headerReferences);
		// An error in the computation is shown as no usage rather than propagated.
		if(report2UsageMap==null) {
			report2UsageMap = new HashMap<Integer, Integer>();
		}

		return SourceFilterUsageSummaryModelImpl.newInstance(report2UsageMap, fieldTemplateReferences,  viewReferences);
	}
	
	public static void appendOrgUrlParameters(StringBuilder paramBuilder, Integer orgId) {
		OrgCache oc=null;
		String params = "";
        try {
        	oc = OrgCache.getInstance();        	
        } catch (Exception e) {
            logger.error("Error: " + e, e);
        }
        // Parameters come from the org's EXTERNALURLPARAMS setting; null or empty appends nothing.
        params = oc.getOrgParm(orgId,"EXTERNALURLPARAMS");
        if (!UtilString.isNullOrEmpty(params)) {
        	// A leading '&' is added only when missing, so "a=1" becomes "&a=1" and "&a=1" is
        	// appended unchanged.
        	if(!params.startsWith("&")) {
        		paramBuilder.append('&');
        	}
    		paramBuilder.append(params);
        }
	}
	
	/*
	 * Deletes the references to those of the given access filter codes that no longer have a source filter on the source
	 */
	private static void deleteUnusedAccessFilterReferences(DBAction dba,
			Integer reportSourceId, Set<String> unionSourceCodes) {
		boolean sharedTransaction = (dba != null);
		logger.debug("Entering updateAccessFiltersReferences()");
		try {
			if (!sharedTransaction) {
				dba = new DBAction();
			}
			ReportSourceFilterManager sourceFilterManager = new ReportSourceFilterManager();
			// codes without any remaining source filter
			List<String> deleteFieldsAccessFilterCodes = new LinkedList<String>();
			
			// A code is deleted only when the source has no filter left for it; codes still in use
			// keep their references.
			for (String filterCode : unionSourceCodes) {
				if (sourceFilterManager.selectReportSourceFilters(dba, reportSourceId, null, filterCode).isEmpty()) {
					deleteFieldsAccessFilterCodes.add(filterCode);
				}
			}
			
			// Returning here skips the commit; nothing has been written.
			if (deleteFieldsAccessFilterCodes.isEmpty()) {
				//no change required
				return;
			}
			
			//delete the access filter code references
			deleteAccessFilterReferences(dba, reportSourceId, deleteFieldsAccessFilterCodes);
			
			if (!sharedTransaction) {
				dba.commit();
			}
		} catch (Exception e) {
			logger.error(e, e);
			//errors are logged and not rethrown
		} finally {
			try {
				if (!sharedTransaction && dba != null) {
					dba.disconnect();
				}
			} catch (Exception e) {
				logger.error(e, e);
			}
		}
	}
	
	/*
	 * Deletes the references to the given access filter codes and the source filters using them
	 */
	public static void deleteAccessFilterReferences(DBAction dba, List<String> deleteFieldsAccessFilterCodes) {
		// Errors are only logged, so callers cannot tell whether the deletion happened.
		boolean sharedTransaction = (dba != null);
		logger.debug("Entering deleteAccessFilterReferences()");
		try {
			if (!sharedTransaction) {
				dba = new DBAction();
			}
			ReportFieldTemplateManager fieldTemplateManager = new ReportFieldTemplateManager();
			ReportSourceFilterManager sourceFilterManager = new ReportSourceFilterManager();			
			
			// the field templates that are using these access filters
			Map<Integer, ReportFieldTemplateBean> affectedFieldTemplates = new HashMap<Integer, ReportFieldTemplateBean>();
			affectedFieldTemplates.putAll(fieldTemplateManager
					.selectReportFieldTemplatesUsingAccessFilters(dba, null,
							deleteFieldsAccessFilterCodes));
			
			if (affectedFieldTemplates==null || affectedFieldTemplates.isEmpty()) {
				//no change required
				return;
			}
			
			//Collect the views of the affected field templates
			Set<Integer> viewIds = new HashSet<Integer>();
			// The views of every affected template are collected so their references can be
			// removed alongside the templates.
			for (ReportFieldTemplateBean affectedFieldTemplate : affectedFieldTemplates.values()) {
				viewIds.add(affectedFieldTemplate.getViewId());
			}
			
			deleteAccessFilterReferences2(dba, deleteFieldsAccessFilterCodes, viewIds, affectedFieldTemplates);
			
			//remove the source filters for these codes
			sourceFilterManager.deleteReportSourceFiltersByInternalRefTypes(dba, deleteFieldsAccessFilterCodes);
			
			if (!sharedTransaction) {
				dba.commit();
			}
		} catch (Exception e) {
			logger.error(e, e);
			//errors are logged and not rethrown
		} finally {
			try {
				if (!sharedTransaction && dba != null) {
					dba.disconnect();
				}
			} catch (Exception e) {
				logger.error(e, e);
			}
		}
	}

	/*
	 * Deletes the references to the given access filter codes from the field templates of the source's views
	 */
	public static void deleteAccessFilterReferences(DBAction dba, Integer sourceId, List<String> deleteFieldsAccessFilterCodes) {
		boolean sharedTransaction = (dba != null);
		logger.debug("Entering deleteAccessFilterReferences()");
		try {
			if (!sharedTransaction) {
				dba = new DBAction();
			}
			ReportViewManager viewManager = new ReportViewManager();
			Map<Integer, ReportFieldTemplateBean> affectedFieldTemplates=null;
			ReportFieldTemplateBean affectedFieldTemplate;
			ReportFieldTemplateManager fieldTemplateManager = new ReportFieldTemplateManager();
			ReportFieldManager fieldManager = new ReportFieldManager();

			
			// A source without views has nothing to update.
			List<Integer> viewIds = viewManager.selectViewIdsForSourceId(dba, sourceId);
			if (viewIds==null || viewIds.isEmpty()) {
				//no change required
				return;
			}
			
			// the field templates that are using these access filters
			affectedFieldTemplates = new HashMap<Integer, ReportFieldTemplateBean>();
			affectedFieldTemplates.putAll(fieldTemplateManager
					.selectReportFieldTemplatesUsingAccessFilters(dba, viewIds,
							deleteFieldsAccessFilterCodes));
			
			if (affectedFieldTemplates==null || affectedFieldTemplates.isEmpty()) {
				//no change required
				return;
			}
			
			//Clear the access filter code of each affected field template and collect its view
			Set<Integer> viewIds2 = new HashSet<Integer>();
			for (ReportFieldTemplateBean templateBean: affectedFieldTemplates.values()) {
				affectedFieldTemplate=templateBean;
				// Each template's access filter code is cleared and saved before the view-level
				// pass.
				affectedFieldTemplate.setAccessFilterCode(null);

				fieldTemplateManager.updateReportFieldTemplate(dba, affectedFieldTemplate);
				
				
				viewIds2.add(affectedFieldTemplate.getViewId());
			}
			
			deleteAccessFilterReferences2(dba, deleteFieldsAccessFilterCodes, viewIds2, affectedFieldTemplates);
			
			if (!sharedTransaction) {
				dba.commit();
			}
		} catch (Exception e) {
			logger.error(e, e);
			//errors are logged and not rethrown
		} finally {
			try {
				if (!sharedTransaction && dba != null) {
					dba.disconnect();
				}
			} catch (Exception e) {
				logger.error(e, e);
			}
		}
	}

}
