package com.brinorix.mi.process;

import com.brinorix.content.data.DocumentItemBean;
import com.brinorix.content.data.DocumentRevisionBean;
import com.brinorix.data.AccessLevelBean;
import com.brinorix.data.PersonBean;
import com.brinorix.data.PersonSearchBean;
import com.brinorix.data.SessionBean;
import com.brinorix.interfaces.FileUpload;
import com.brinorix.ip.data.PersonFavouriteBean;
import com.brinorix.ip.manager.AccessGroupFlatManager;
import com.brinorix.ip.manager.PersonFavouriteManager;
import com.brinorix.manager.AccessLevelManager;
import com.brinorix.manager.SeqManager;
import com.brinorix.manager.TaskScheduleManager;
import com.brinorix.mi.data.ReportBroadcastBean;
import com.brinorix.mi.data.ReportFieldTemplateBean;
import com.brinorix.mi.data.ReportFilterBean;
import com.brinorix.mi.data.ReportInstanceBean;
import com.brinorix.mi.data.ReportInstanceDrillBean;
import com.brinorix.mi.data.ReportInstanceFilterBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.manager.ReportBroadcastManager;
import com.brinorix.mi.manager.ReportInstanceDrillManager;
import com.brinorix.mi.manager.ReportInstanceFilterManager;
import com.brinorix.mi.manager.ReportInstanceManager;
import com.brinorix.mi.olap.OlapUtil;
import com.brinorix.mi.util.DataSet;
import com.brinorix.mi.util.DrillAnywhereObject;
import com.brinorix.mi.util.OlapDataSet;
import com.brinorix.mi.util.ReportLevelFilterContext;
import com.brinorix.mi.util.ResultSetDataSet;
import com.brinorix.pool.context.interfaces.ConnectionContext;
import com.brinorix.process.PersonProcess;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.BOFinder;
import com.brinorix.util.Const;
import com.brinorix.util.DBAction;
import com.brinorix.util.SublistIterator;
import com.brinorix.util.UtilArray;
import com.brinorix.util.UtilComparator;
import com.brinorix.util.UtilString;
import com.brinorix.util.VirtualFormFile;
import com.brinorix.util.i4DateTime;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;

public class BookmarkProcess {

	private static final String versionTag = "$Id: BookmarkProcess.java,v 1.15 2014/11/14 03:14:10 devuser Exp $";
	private static final Logger logger = Logger.getLogger(BookmarkProcess.class.getName());

	/**
	 * Creates a bookmark based on the values that the user has entered/selected.
	 * When the report is saved, all of the details are stored so that the prompts
	 * can be set up correctly when the user finds the bookmark and loads it.
	 * 
	 * @param action
	 * @return the created ReportInstanceBean
	 * @throws ActionErrorsException 
	 */
	public static ReportInstanceBean createBookmark(DBAction action, ReportWrapperBean bean, String instanceName, String instanceDescription, 
			boolean organisationRequest, ArrayList<PersonSearchBean> accessSubjects, Integer requestorOrgId, Integer requestorPersonId) throws ActionErrorsException {
		
		return createBookmark(action, bean, instanceName, instanceDescription, organisationRequest, accessSubjects, requestorOrgId, requestorPersonId, "BOOKMARK", true);
	}
	private static void collectBookmarkParams(ReportWrapperBean bean, Map<Integer, String[]> filterParams, Map<Integer, String> drillParams){
		//The filters
		if(filterParams != null) {
			ReportLevelFilterContext reportContext = new ReportLevelFilterContext(bean);
			for(ReportFilterBean prompt : bean.getPromptFilters()) {
				if(!prompt.isPromptIncomplete(reportContext)) {
					String[] values;
					values = new String[] {prompt.getValueDataOne(), prompt.getValueDataTwo()};
					filterParams.put(prompt.getFilterId(), values);
				}
			}
		}
		if(drillParams != null) {
			//The drill downs
			String[] values = null;
			for(Object fieldTemplateId : bean.getDrillDownMap().keySet()) {
				Integer ftId = (Integer)fieldTemplateId;
				Object obj = bean.getDrillDownMap().get(fieldTemplateId);
				if(obj instanceof String) {
					drillParams.put(ftId, (String)obj);
				}else if(obj instanceof String[]) {
					values = (String[])obj;
					drillParams.put(ftId, values[0]);
				}
			}
		}
	}
		
	public static ReportInstanceBean createBookmark(DBAction action, ReportWrapperBean bean, String instanceName, String instanceDescription, 
			boolean organisationRequest, ArrayList<PersonSearchBean> accessSubjects, Integer requestorOrgId, Integer requestorPersonId, 
			String instanceTypeCode, boolean copyDrillAnywhere) throws ActionErrorsException {
		Map<Integer, String[]> filterParams = new HashMap<Integer, String[]>();
		Map<Integer, String> drillParams = new HashMap<Integer, String>();
		DrillAnywhereObject daoTop = bean.getDrillAnywhereObject();
		if(!copyDrillAnywhere) {
			drillParams = null;
			daoTop = null;
		}
		
		collectBookmarkParams(bean, filterParams, drillParams);
		return createBookmark(action, bean.getReportHeader().getReportId(), filterParams, drillParams, daoTop, instanceName, instanceDescription, organisationRequest, accessSubjects, requestorOrgId, requestorPersonId, instanceTypeCode);
		
	}
	/**
	 * UTILITY METHOD - used by createBookmark to set up the
	 * Beans for the bookmark and its associated properties
	 * @param reportId
	 * @param instanceTypeCode
	 * @param organisationRequest
	 * @param requestorPersonId
	 * @param instanceName
	 * @param instanceDescription
	 * @param accessSubjects
	 * @param filterParams
	 * @param drillParams
	 * @param daoTop
	 * @param reportInstanceFilterList
	 * @param reportInstanceDrillList
	 * @param accessLevelList
	 * @return ReportInstanceBean
	 * @throws ActionErrorsException
	 */
	private static ReportInstanceBean buildBookmarkInstance(Integer reportId, Map<Integer, String[]> filterParams,
			Map<Integer, String> drillParams, DrillAnywhereObject daoTop,
			String instanceName, String instanceDescription,
			boolean organisationRequest,ArrayList<PersonSearchBean> accessSubjects, 
			Integer requestorOrgId, Integer requestorPersonId, String instanceTypeCode,
			List<ReportInstanceFilterBean> reportInstanceFilterList, List<ReportInstanceDrillBean> reportInstanceDrillList,
			List<AccessLevelBean> accessLevelList) throws ActionErrorsException{
		
		logger.debug("Entering createBookmark()");
		
		ReportInstanceBean reportInstanceBean = new ReportInstanceBean();
		reportInstanceBean.setReportId(reportId);
		reportInstanceBean.setReportStatusCode(instanceTypeCode);;
		if(organisationRequest) {
			reportInstanceBean.setRequestTypeCode("ORGANISATION");
			reportInstanceBean.setIpRequestor(requestorOrgId);
		} else {
			reportInstanceBean.setRequestTypeCode("PERSON");
			reportInstanceBean.setIpRequestor(requestorPersonId);
		}
		GregorianCalendar now = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
		
		reportInstanceBean.setReportGMTDateTime(i4DateTime.getAsYYMMDDhhmmss(now));
		reportInstanceBean.setReportDate(i4DateTime.getAsSQLDate(now));
		//We only keep the time to the second
		reportInstanceBean.setReportTime(i4DateTime.getTimeInSeconds(now));
		reportInstanceBean.setPromptUsedFlag(Boolean.TRUE);
		String name = instanceName.trim();
		if(name.length() > 4000) name = name.substring(0, 4000);
		reportInstanceBean.setInstanceName(name);
		reportInstanceBean.setInstanceDescription(instanceDescription);
		
		String reportUUID = UUID.randomUUID().toString();
		reportInstanceBean.setPublishUUID(reportUUID);
		reportInstanceBean.setIpCreator(requestorPersonId);
			
		ReportInstanceFilterBean reportInstanceFilterBean = null;
		if(filterParams != null) {
			for(Map.Entry<Integer, String[]> entry : filterParams.entrySet()) {
				reportInstanceFilterBean = new ReportInstanceFilterBean();
				reportInstanceFilterBean.setInstanceId(reportInstanceBean.getReportInstanceId());
				reportInstanceFilterBean.setFilterId(entry.getKey());
				reportInstanceFilterBean.setValueDataOne(entry.getValue()[0]);
				reportInstanceFilterBean.setValueDataTwo(entry.getValue()[1]);
				reportInstanceFilterList.add(reportInstanceFilterBean);
			}
		}
		ReportInstanceDrillBean reportInstanceDrillBean = null;
		if(drillParams != null) {
			for(Map.Entry<Integer, String> entry : drillParams.entrySet()) {
				reportInstanceDrillBean = new ReportInstanceDrillBean();
				reportInstanceDrillBean.setInstanceId(reportInstanceBean.getReportInstanceId());
				reportInstanceDrillBean.setFieldTemplateId(entry.getKey());
				reportInstanceDrillBean.setDrillValue(entry.getValue());
				reportInstanceDrillList.add(reportInstanceDrillBean);
			}
		}
		while(daoTop != null) {
			reportInstanceDrillBean = new ReportInstanceDrillBean();
			reportInstanceDrillBean.setInstanceId(reportInstanceBean.getReportInstanceId());
			reportInstanceDrillBean.setFieldTemplateId(daoTop.getFieldTemplateId());
			reportInstanceDrillBean.setFieldId(daoTop.getFieldId());
			reportInstanceDrillBean.setDrillToFieldTemplateId(daoTop.getNewReportFieldTemplateId());
			if(UtilString.isNullOrEmpty(daoTop.getOlapFieldName())) {
				reportInstanceDrillBean.setDrillValue(daoTop.getDrillFieldValue());
			}else {
				reportInstanceDrillBean.setDrillValue(daoTop.getOlapFieldName());
			}
			reportInstanceDrillList.add(reportInstanceDrillBean);
			daoTop = daoTop.getNextDrillAnywhere();
		}
		if(!organisationRequest && accessSubjects != null && accessSubjects.size() > 0) {
			AccessLevelBean bean = null;
			for(PersonSearchBean aPsb : accessSubjects) {
				bean = new AccessLevelBean();
				bean.setEntityTypeCode("BOOKMARK");
				bean.setEntityId(reportInstanceBean.getReportInstanceId());
				bean.setAccessLevelCode("READ");
				
				// The subject is either a group or a person; its id is stored
				// as the access group id together with its subject type
				bean.setAccessSubjectCode(aPsb.getSubjectType());
				bean.setAccessGroupId(aPsb.getIpPerson());
				accessLevelList.add(bean);
			}
		}
		logger.debug("createBookmark() completed successfully");
		return reportInstanceBean;
	}
	/**
	 * 
	 * @param action
	 * @param reportId
	 * @param filterParams	
	 * 			Key is the filter id. Value is a string array containing the two filter values.
	 * 			If NULL then no filters will get saved
	 * @param drillParams
	 * 			This map contains static drills. Key is the field template id, value is the drill value. If NULL then no drills will get saved
	 * @param daoTop
	 * 			The top of the DrillAnywhereChain
	 * @param instanceName
	 * @param instanceDescription
	 * @param organisationRequest
	 * @param accessSubjects
	 * @param requestorOrgId
	 * @param requestorPersonId
	 * @return ReportInstanceBean
	 * @throws ActionErrorsException
	 */
	public static ReportInstanceBean createBookmark(DBAction action, Integer reportId, Map<Integer, String[]> filterParams,
			Map<Integer, String> drillParams, DrillAnywhereObject daoTop,
			String instanceName, String instanceDescription,
			boolean organisationRequest,ArrayList<PersonSearchBean> accessSubjects, 
			Integer requestorOrgId, Integer requestorPersonId, String instanceTypeCode) throws ActionErrorsException {
		
		boolean deleteOnFinish = action == null;
		
		logger.debug("Entering createBookmark()");
		
		try {
			if(deleteOnFinish) action = new DBAction();
			
			ReportInstanceManager ripm = new ReportInstanceManager();
			ReportInstanceFilterManager rifm = new ReportInstanceFilterManager();
			ReportInstanceDrillManager ridm = new ReportInstanceDrillManager();
			AccessLevelManager albm = new AccessLevelManager();
			
			List<ReportInstanceFilterBean> reportInstanceFilterList = new ArrayList<ReportInstanceFilterBean>();
			List<ReportInstanceDrillBean> reportInstanceDrillList = new ArrayList<ReportInstanceDrillBean>();
			List<AccessLevelBean> accessLevelList = new ArrayList<AccessLevelBean>();
			
			
			ReportInstanceBean reportInstanceBean = buildBookmarkInstance(reportId, filterParams, drillParams, daoTop,
					instanceName, instanceDescription, organisationRequest,	accessSubjects,
					requestorOrgId, requestorPersonId, instanceTypeCode, 
					reportInstanceFilterList, reportInstanceDrillList, accessLevelList);	
			
			Integer reportInstanceId = SeqManager.getNextObjectiveId(action);
			reportInstanceBean.setReportInstanceId(reportInstanceId);
			
			ripm.insertReportInstance(action, reportInstanceBean);
			// Reset the change status of the instance bean after its insert
			reportInstanceBean.resetEBChangeStat();
			// Now save all of the associated children
			for(ReportInstanceFilterBean aBean : reportInstanceFilterList) {
				aBean.setInstanceId(reportInstanceBean.getReportInstanceId());
				rifm.insertReportInstanceFilter(action, aBean);
			}
			for(ReportInstanceDrillBean aBean : reportInstanceDrillList) {
				aBean.setInstanceId(reportInstanceBean.getReportInstanceId());
				ridm.insertReportInstanceDrill(action, aBean);
			}
			
			for(AccessLevelBean aBean : accessLevelList) {
				aBean.setEntityId(reportInstanceBean.getReportInstanceId());
				albm.insertAccessLevel(action, aBean);
			}
			//All successful, so commit the changes
			if(deleteOnFinish) action.commit();
			
			logger.debug("createBookmark() completed successfully");
			
			return reportInstanceBean;
		} catch (Exception e) {
			logger.error("Error: " + e, e);
			throw new ActionErrorsException(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"));
		} finally {
			try {
				if(deleteOnFinish && action != null) action.disconnect();
			} catch (Exception e) {
				logger.error(e,e);
			}
		}
	}
	
	
	public static ReportInstanceBean createSnapshot(DBAction action, ReportWrapperBean bean,			
			String instanceName, String instanceDescription, 
			boolean organisationRequest, ArrayList<PersonSearchBean> accessSubjects, 
			Integer requestorOrgId, Integer requestorPersonId, List<AccessLevelBean> accessLevels) throws ActionErrorsException {
		return createSnapshot(action, bean, instanceName, instanceDescription, organisationRequest, 
				accessSubjects, requestorOrgId, requestorPersonId, accessLevels, "SNAPSHOT");
	}
	
	public static ReportInstanceBean createSnapshot(DBAction action, ReportWrapperBean bean,
			String instanceName, String instanceDescription, 
			boolean organisationRequest, ArrayList<PersonSearchBean> accessSubjects, 
			Integer requestorOrgId, Integer requestorPersonId, List<AccessLevelBean> accessLevels,
			String instanceTypeCode) throws ActionErrorsException {
		
		boolean deleteOnFinish = action == null;
		logger.debug("Entering createSnapshot()");
		
		try {
			DataSet ds = bean.getDataSet();
			String xml;	//placeholder for the xml
			
			if(ds == null) {
				logger.warn("Cannot create snapshot - dataset is null");
				return null;
			}else if(ds instanceof ResultSetDataSet || ds instanceof OlapDataSet ) {
			}else{
				logger.warn("Cannot create snapshot for this dataset");
				return null;
			}
			if(bean.getCmb().getVersionHistoryRequiredFlag() == null || !bean.getCmb().getVersionHistoryRequiredFlag() ) {
				logger.warn("Cannot create snapshot for reports in this category");
				return null;
			}
			if(deleteOnFinish) action = new DBAction();
			
			ReportInstanceManager ripm = new ReportInstanceManager();
			ReportInstanceFilterManager rifm = new ReportInstanceFilterManager();
			ReportInstanceDrillManager ridm = new ReportInstanceDrillManager();
			AccessLevelManager albm = new AccessLevelManager();
			
			
			ReportInstanceBean reportInstanceBean = new ReportInstanceBean();
			reportInstanceBean.setReportInstanceId(SeqManager.getNextObjectiveId(action));
			reportInstanceBean.setReportId(bean.getReportHeader().getReportId());
			reportInstanceBean.setReportStatusCode(instanceTypeCode);
			reportInstanceBean.setPublishUUID(UUID.randomUUID().toString());
			reportInstanceBean.setIpCreator(requestorPersonId);
			if(bean.sourceFiltersRequired()) organisationRequest = false;
			
			
			if(organisationRequest) {
				reportInstanceBean.setRequestTypeCode("ORGANISATION");
				reportInstanceBean.setIpRequestor(requestorOrgId);
			} else {
				reportInstanceBean.setRequestTypeCode("PERSON");
				reportInstanceBean.setIpRequestor(requestorPersonId);
			}
			
			GregorianCalendar now = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
			
			reportInstanceBean.setReportGMTDateTime(i4DateTime.getAsYYMMDDhhmmss(now));
			reportInstanceBean.setReportDate(i4DateTime.getAsSQLDate(now));
			//We only keep the time to the second
			reportInstanceBean.setReportTime(i4DateTime.getTimeInSeconds(now));
			reportInstanceBean.setPromptUsedFlag(Boolean.TRUE);
			String name = instanceName.trim();
			if(name.length() > 4000) name = name.substring(0, 4000);
			reportInstanceBean.setInstanceName(name);
			reportInstanceBean.setInstanceDescription(instanceDescription);
			
			// Store the sql or mdx if its not too big
			if(ds instanceof ResultSetDataSet) {
				ResultSetDataSet rsds = (ResultSetDataSet)ds;
				if(rsds.getSql() != null && rsds.getSql().length() < 4000) {
					reportInstanceBean.setSQLText(rsds.getSql());
				}
				reportInstanceBean.setRowsProcessed(new Integer(rsds.getData().length));
			}else if(ds instanceof OlapDataSet) {
				OlapDataSet ods = (OlapDataSet)ds;
				if(ods.getMdx() != null && ods.getMdx().length() < 4096) {
					reportInstanceBean.setSQLText(ods.getMdx());
				}
			}
			
			FileUpload ufileUpload = null;
			
			if(ds instanceof ResultSetDataSet) {
				ResultSetDataSet rsds = (ResultSetDataSet)ds;
				xml = rsds.toXml();
			} else {
				OlapDataSet ods = (OlapDataSet)ds;
				xml = ods.toXml();
			}
			if(xml.length() > bean.getCmb().getMaxSize().intValue()){
				logger.warn("Cannot create snapshot - xml too big for this category. Xml size: " + xml.length() + ". Folder size: " + bean.getCmb().getMaxSize().intValue());
				throw new ActionErrorsException(ActionErrors.GLOBAL_MESSAGE,
						new ActionError("mi.text.snapshot.datatoobig.msg"));
			}
			ufileUpload= (FileUpload) BOFinder.getInstance().find(FileUpload.class);
			DocumentItemBean documentBoi = new DocumentItemBean();
			documentBoi.setDocumentTypeCode("REPORTXML");//xml file type
			documentBoi.setDocumentCode("XMLWRAPPER");
			documentBoi.setMediaTypeCode("REPORTXML");
			documentBoi.setStatusCode("OPEN");
			documentBoi.setIpOrg(bean.getReportHeader().getIpOrg());
			documentBoi.setSubjectTypeCode("REPORT");
			documentBoi.setSubjectId(bean.getReportHeader().getReportId());
			documentBoi.setIpCreator(requestorPersonId);
			documentBoi.setIpLastReviewer(requestorPersonId);
			documentBoi.setShortDescription(bean.getReportHeader().getReportName());
			documentBoi.setDescription(bean.getReportHeader().getReportDescription());
			documentBoi.setLocationCode("INTERNAL");
			documentBoi.setSubjectAccessCode("GLOBAL");//everybody can see the xml file of the report
			DocumentRevisionBean documentRevisionBean=new DocumentRevisionBean();
			documentRevisionBean.setRevisionStatusCode("OPEN");
			documentRevisionBean.setFileName(bean.getReportHeader().getReportName()+".xml");
			documentRevisionBean.setIpLastModifier(requestorPersonId);
			documentRevisionBean.setModifyTypeCode("CREATE");
			documentRevisionBean.setPublishFlag(true);
			documentRevisionBean.setFileExtention("xml");
			VirtualFormFile voucherFormFile = new VirtualFormFile(xml);
			voucherFormFile.setContentType("text/xml");
			voucherFormFile.setFileName(documentRevisionBean.getFileName());
			try{
				ufileUpload.uploadDocument(action, documentBoi,documentRevisionBean, voucherFormFile);
			reportInstanceBean.setDocumentId(documentBoi.getDocumentId());
		}catch (Exception e){
			logger.warn("Error uploading XML File: " + e, e);
			throw e;
		}
			
			ripm.insertReportInstance(action, reportInstanceBean);
			// Reset the change status of the instance bean after its insert
			reportInstanceBean.resetEBChangeStat();
			
			
			
			
			// Now save the parameters that were used for the report
			ReportInstanceFilterBean reportInstanceFilterBean = null;
			
			for(ReportFilterBean rfb : bean.getPromptFilters()) {
					if(rfb.isPromptIncomplete(bean)) continue;
					reportInstanceFilterBean = new ReportInstanceFilterBean();
					reportInstanceFilterBean.setInstanceId(reportInstanceBean.getReportInstanceId());
					reportInstanceFilterBean.setFilterId(rfb.getFilterId());
					reportInstanceFilterBean.setValueDataOne(rfb.getValueDataOne());
					reportInstanceFilterBean.setValueDataTwo(rfb.getValueDataTwo());
					rifm.insertReportInstanceFilter(action, reportInstanceFilterBean);
			}
			
			ReportInstanceDrillBean reportInstanceDrillBean = null;
			Object obj = null;
			for(Object ftObj : bean.getDrillDownMap().keySet()) {
					Integer ftId = (Integer)ftObj;
					reportInstanceDrillBean = new ReportInstanceDrillBean();
					reportInstanceDrillBean.setInstanceId(reportInstanceBean.getReportInstanceId());
					reportInstanceDrillBean.setFieldTemplateId(ftId);
					obj = bean.getDrillDownMap().get(ftObj);
					if(obj instanceof String) {
						reportInstanceDrillBean.setDrillValue((String)obj);
					}else if(obj instanceof String[]) {
						reportInstanceDrillBean.setDrillValue(((String[])obj)[0]);
					}
					ridm.insertReportInstanceDrill(action, reportInstanceDrillBean);
			}
			DrillAnywhereObject daoTop = bean.getDrillAnywhereObject();
			while(daoTop != null) {
				reportInstanceDrillBean = new ReportInstanceDrillBean();
				reportInstanceDrillBean.setInstanceId(reportInstanceBean.getReportInstanceId());
				reportInstanceDrillBean.setFieldTemplateId(daoTop.getFieldTemplateId());
				reportInstanceDrillBean.setFieldId(daoTop.getFieldId());
				reportInstanceDrillBean.setDrillToFieldTemplateId(daoTop.getNewReportFieldTemplateId());
				reportInstanceDrillBean.setDrillValue(daoTop.getDrillFieldValue());
				ridm.insertReportInstanceDrill(action, reportInstanceDrillBean);
				daoTop = daoTop.getNextDrillAnywhere();
			}
			// Create access levels for a person-related snapshot. If no access level beans
			// were supplied, they are built from the access subjects
			if(!organisationRequest && accessLevels == null && accessSubjects != null && accessSubjects.size() > 0) {
				AccessLevelBean bIn = null;
				for(PersonSearchBean aPsb : accessSubjects) {
					bIn = new AccessLevelBean();
					bIn.setEntityTypeCode("SNAPSHOT");
					bIn.setEntityId(reportInstanceBean.getReportInstanceId());
					bIn.setAccessLevelCode("READ");
					
					// The subject is either a group or a person; its id is stored
					// as the access group id together with its subject type
					bIn.setAccessSubjectCode(aPsb.getSubjectType());
					bIn.setAccessGroupId(aPsb.getIpPerson());
					albm.insertAccessLevel(action, bIn);
				}
			} else if(!organisationRequest && accessLevels != null) {
				// Otherwise use the beans that were supplied to us
				for(AccessLevelBean b : accessLevels) {
					b.setEntityId(reportInstanceBean.getReportInstanceId());
					albm.insertAccessLevel(action, b);
				}
			}
			
			//All successful, so commit the changes
			if(deleteOnFinish) action.commit();
			
			logger.debug("createSnapshot() completed successfully");
			
			return reportInstanceBean;
		} catch (ActionErrorsException e) {
			throw e;
		} catch (Exception e) {
			logger.error("Error: " + e, e);
			throw new ActionErrorsException(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"), e);
		} finally {
			try {
				if(deleteOnFinish && action != null) action.disconnect();
			} catch (Exception e) {
				logger.error(e,e);
			}
		}
		
	}
	
	
	
	/*****************************************************************************************************
	 * Load  report bookmarks from the database
	 * @param action
	 * @param bean
	 * @param personId
	 * @param organisationId
	 * @return
	 */
	public static ActionErrors loadReportBookmarks(DBAction action, ReportWrapperBean bean,Integer personId, Integer organisationId) {
		boolean deleteOnFinish = action == null;
		logger.debug("Entering loadReportBookmarks()");
		
		try {
			if(deleteOnFinish) action = new DBAction();
			
			ReportInstanceManager rbm = new ReportInstanceManager();
			
			//Instantiate the manager for the AccessLevelBeans and search for the groups for the person to do the access check
			AccessLevelManager alm = new AccessLevelManager();
			AccessGroupFlatManager agfm = new AccessGroupFlatManager();
			Map<?, ?> personAccessGroups = agfm.selectAccessGroupGroups(action,personId);
			
			ArrayList<ReportInstanceBean> instanceList = rbm.selectReportBookmarks(action, bean.getReportHeader().getReportId(),organisationId);
			ArrayList<ReportInstanceBean> snapshotList = rbm.selectReportSnapshots(action, bean.getReportHeader().getReportId(),organisationId);
			List<AccessLevelBean> accessLevelBeans;
			ReportInstanceBean tempLevelBean;
			boolean found = false;
			AccessLevelBean levelBean = null;
			//For bookmarks
			//For each of the bookmarks for this person
			for(int bCount = instanceList.size() -1; bCount>=0;bCount--) {
				tempLevelBean = instanceList.get(bCount);
				//Look at each bookmark and remove it if the person has no access
				if("PERSON".equals(tempLevelBean.getRequestTypeCode())) {
					//If its a person bookmark, remove it from the results if it is not the current person
					if(!personId.equals(tempLevelBean.getIpRequestor())) {
						// if this bookmark is owned by someone else then see if it has been setup with a common access group
						//Next we must check that we have access to the bookmark below.
						accessLevelBeans = alm.selectAccessLevels(action, tempLevelBean.getReportInstanceId(), tempLevelBean.getReportStatusCode());
						found = false;
						//For each of the access records that have been setup for this bookmark
						for(int aCount = 0;aCount < accessLevelBeans.size() && !found;aCount++) {
							levelBean = accessLevelBeans.get(aCount);
							//Check if the current person is a member or a group that is a member of this bookmark
							if("PERSON".equals(levelBean.getAccessSubjectCode()) && personId.equals(levelBean.getAccessGroupId())) {
								found = true;
							} else if("GROUP".equals(levelBean.getAccessSubjectCode())) {
								//look for the current record in the person linked access group tree
								if(personAccessGroups.containsKey(levelBean.getAccessGroupId())) { //if found then this person can access the person specific bookmark
									found = true;
								}
							}
						}
						// If we did not find this person in the list of owners then the bookmark should be removed
						if(!found) {
							instanceList.remove(bCount);
						}
					}
				}
			}
			
			//For Snapshots
			for(int bCount = snapshotList.size() -1; bCount>=0;bCount--) {
				tempLevelBean = snapshotList.get(bCount);
				//Look at each snapshot and remove it if the person has no access
				if("PERSON".equals(tempLevelBean.getRequestTypeCode())) {
					//If its a person snapshot, remove it from the results if it is not the current person
					if(!personId.equals(tempLevelBean.getIpRequestor())) {
						// if this snapshot is owned by someone else then see if it has been setup with a common access group
						//Next we must check that we have access to the snapshot below.
						accessLevelBeans = alm.selectAccessLevels(action, tempLevelBean.getReportInstanceId(), tempLevelBean.getReportStatusCode());
						found = false;
						//For each of the access records that have been setup for this snapshot
						for(int aCount = 0;aCount < accessLevelBeans.size() && !found;aCount++) {
							levelBean = accessLevelBeans.get(aCount);
							//Check if the current person is a member or a group that is a member of this snapshot
							if("PERSON".equals(levelBean.getAccessSubjectCode()) && personId.equals(levelBean.getAccessGroupId())) {
								found = true;
							} else if("GROUP".equals(levelBean.getAccessSubjectCode())) {
								//look for the current record in the person linked access group tree
								if(personAccessGroups.containsKey(levelBean.getAccessGroupId())) { //if found then this person can access the person specific snapshot
									found = true;
								}
							}
						}
						// If we did not find this person in the list of owners then the snapshot should be removed
						if(!found) {
							snapshotList.remove(bCount);
						}
					}
				}else if("ORGANISATION".equals(tempLevelBean.getRequestTypeCode()) && bean.sourceFiltersRequired()) {
					//Organisation snapshots are not shown when the report requires source filters
					snapshotList.remove(bCount);
				}
			}
			bean.setBookmarks(instanceList);
			bean.setSnapshots(snapshotList);
			
		} catch (Exception e) {
			logger.error("Error: " + e, e);
			ActionErrors ae = new ActionErrors();
	    	ae.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.load"));
	    	return ae;
		} finally {
			try {
				if(deleteOnFinish && action != null) action.disconnect();
			} catch (Exception e) {
				logger.error(e,e);
			}
		}		
		logger.debug("loadReportBookmarks() completed successfully");
		
		return null;
	}
	
	
	public static ArrayList<ReportInstanceBean> loadAllReportBookmarks(DBAction action, Integer personId, String instanceType) throws ActionErrorsException {
		boolean deleteOnFinish = action == null;
		
		logger.debug("Entering loadReportBookmarks()");
		try {
			if(deleteOnFinish) action = new DBAction();
			
			ReportInstanceManager ripm = new ReportInstanceManager();
			
			return ripm.selectAllReportBookmarks(action, personId, instanceType);
			
		} catch (Exception e) {
			logger.error("Error: " + e, e);
			throw new ActionErrorsException(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.load"));
		} finally {
			try {
				if(deleteOnFinish && action != null) action.disconnect();
			} catch (Exception e) {
				logger.error(e,e);
			}
		}
	}

	/**
	 * Load  report execution history - lists report instances for this report for this person and org id ordered by date desc
	 * @param action
	 * @return
	 */
	public static ActionErrors loadReportHistory(DBAction action, ReportWrapperBean bean,Integer personId, Integer organisationId) {
		return loadReportHistory(action, bean, personId, organisationId, null);
	}
	public static ActionErrors loadReportHistory(DBAction action, ReportWrapperBean bean,Integer personId, Integer organisationId, ConnectionContext context) {

		boolean deleteOnFinish = action == null;
		
		logger.debug("Entering loadReportHistory()");
		
		try {
			if(!"OPEN".equals(bean.getReportHeader().getReportStatusCode())) {
				//Only open reports can create history
				return null;
			}
			//If its not refreshable then the instances won't matter anyway
			if(bean.usesDynamicFilters(context)) return null;
			if(!bean.canRefresh()) return null;
			if(!("MI".equals(bean.getReportHeader().getRoleCode()) || "KPI".equals(bean.getReportHeader().getRoleCode()))) return null;
			
			if(deleteOnFinish) action = new DBAction();
			
			ReportInstanceManager ripm = new ReportInstanceManager();
			
			
			BigDecimal beanLastModifiedGMTDateTime = bean.getReportHeader().getLastModifiedGMTDateTime();
			if(bean.getReportView() != null && ("FREEHANDSQL".equals(bean.getReportView().getViewTypeCode()) || "DRAGANDDROP".equals(bean.getReportView().getViewTypeCode()))) {
				if(beanLastModifiedGMTDateTime.compareTo(bean.getReportView().getLastModifiedGMTDateTime()) < 0) {
					beanLastModifiedGMTDateTime = bean.getReportView().getLastModifiedGMTDateTime();
				}
			}
			
			ArrayList<ReportInstanceBean> miInstances = new ArrayList<ReportInstanceBean>();
			//Instances by Person
			if (personId != null)	miInstances.addAll(ripm.selectReportInstances(action, bean.getReportHeader().getReportId(), personId, "PERSON", beanLastModifiedGMTDateTime, true, 0));
			//Instances by Org
			if (!bean.sourceFiltersRequired()) miInstances.addAll(ripm.selectReportInstances(action, bean.getReportHeader().getReportId(), organisationId, "ORGANISATION", beanLastModifiedGMTDateTime, true, 0));
			
			UtilArray.sortList(miInstances, new UtilComparator("ReportGMTDateTime", (byte) 1));
			bean.setMiInstances(miInstances);
		} catch (Exception e) {
			logger.error("Error: " + e, e);
			ActionErrors ae = new ActionErrors();
	    	ae.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.load"));
	    	return ae;
		}finally {
			try {
				if(deleteOnFinish && action != null) action.disconnect();
			} catch (Exception e) {
				logger.error(e,e);
			}
		}		
	
		logger.debug("loadReportHistory() completed successfully");
		
		return null;
	}
	
	/**
	 * Delete the selected bookmark
	 * If we're deleting a bookmark, broadcasts that use it are deleted as well
	 * @param action
	 * @param personId
	 * @param orgId
	 * @return
	 */
	public static ActionErrors deleteBookmark(DBAction action,Integer personId,  ReportInstanceBean aBean, Integer orgId) {
		return deleteBookmark(action, personId, aBean.getReportId(), aBean.getReportInstanceId(), aBean.getReportStatusCode(), orgId);
	}
	public static ActionErrors deleteBookmark(DBAction action,Integer personId,  Integer reportId, Integer instanceId, String statusCode, Integer orgId) {
		
		boolean deleteOnFinish = action == null;
		
		logger.debug("Entering deleteBookmark()");
		
		try {
			if(deleteOnFinish) action = new DBAction();
			
			ReportInstanceManager ripm = new ReportInstanceManager();
			ReportInstanceFilterManager rifm = new ReportInstanceFilterManager();
			ReportInstanceDrillManager ridm = new ReportInstanceDrillManager();
			 ReportBroadcastManager rbm = new ReportBroadcastManager();
			AccessLevelManager alm = new AccessLevelManager();
			TaskScheduleManager tsm = new TaskScheduleManager();
			
			
			List<ReportBroadcastBean> broadcasts;
			
			/*Steps to delete bookmark:
			 * If its a bookmark, then
			 * step 1: look for all broadcasts for the report for current org - see if any have this bookmark
			 * step 2: For each one that has a bookmark in use, delete both broadcast and the task schedule record
			 */
			
			//Get the reportInstance removed
			ripm.deleteReportInstance(action,instanceId);
			
			// delete the instance filters
			rifm.deleteReportInstanceFilters(action,instanceId);
			
			// delete all of the instance drills
			ridm.deleteReportInstanceDrills(action,instanceId);
			// delete any of the access levels
			alm.deleteAccessLevels(action,instanceId, statusCode);

			
			// If its a bookmark
			if("BOOKMARK".equals(statusCode)) {
				//get all broadcasts for this report
				broadcasts = rbm.selectReportBroadcastsByReportId(action, reportId, "BROADCAST", orgId);
				//For each one that has a bookmark in use, delete both broadcast and the task schedule record

				for(ReportBroadcastBean rbb : broadcasts) {
					if(rbb.getDataFilterId() != null && rbb.getDataFilterId().equals(instanceId)) {
						tsm.deleteTaskSchedule(action, "BROADCAST", "BROADCASTID", rbb.getBroadcastId(), orgId);
						rbm.deleteReportBroadcast(action, rbb);
					}
				}
			}
			
			if(deleteOnFinish) action.commit();
			
		} catch (Exception e) {
			logger.error("Error: " + e, e);
			ActionErrors ae = new ActionErrors();
	    	ae.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"));
	    	return ae;
		} finally {
			try {
				if(deleteOnFinish && action != null) action.disconnect();
			} catch (Exception e) {
				logger.error(e,e);
			}
		}		
		logger.debug("deleteBookmark() completed successfully");
		return null;
	}
	
	public static ActionErrors deleteAllBookmarks(DBAction action,Integer personId, Integer reportId, Integer orgId) {
		boolean deleteOnFinish = action == null;
		
		logger.debug("Entering deleteAllBookmarks()");
		
		try {
			if(deleteOnFinish) action = new DBAction();
			
			ReportInstanceManager ripm = new ReportInstanceManager();
			
			List<ReportInstanceBean> instances = ripm.selectAllReportBookmarks(action, reportId, "BOOKMARK");
			ActionErrors ae;
			for(ReportInstanceBean riBean : instances) {
				ae = deleteBookmark(action, personId, riBean, orgId);
				if(ae != null) return ae;
			}
			
			if(deleteOnFinish) action.commit();
			
		} catch (Exception e) {
			logger.error("Error: " + e, e);
			ActionErrors ae = new ActionErrors();
	    	ae.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"));
	    	return ae;
		} finally {
			try {
				if(deleteOnFinish && action != null) action.disconnect();
			} catch (Exception e) {
				logger.error(e,e);
			}
		}		
		logger.debug("deleteAllBookmarks() completed successfully");
		return null;
	}
	
	
	/**
	 * Utility method to load report instances and return all of the filter records in a map
	 * @param action
	 * @param instanceId
	 * @return
	 * @throws ActionErrorsException
	 */
	public static Map<Integer,ReportInstanceFilterBean> loadReportInstanceFilters(DBAction action, final Integer instanceId) throws ActionErrorsException {
		final HashMap<Integer, ReportInstanceFilterBean> list = new HashMap<Integer, ReportInstanceFilterBean>();
		ActionErrors errors = DBAction.connectAndExecute(new DBAction.DBActionExecute() {
			public ActionErrors execute(DBAction dataSource) throws Exception {
				ReportInstanceFilterManager rifm = new ReportInstanceFilterManager();
				for(ReportInstanceFilterBean rifb : rifm.selectReportInstanceFilters(dataSource,instanceId)) {
					list.put(rifb.getFilterId(), rifb);
				} 
				return null;
			}
		}, action);
		
		
		if (null != errors) {
			throw new ActionErrorsException(errors);
		}
		
		
		return list;
	}

	/**
	 * Sets up the report for a bookmark - the report instance filters and drills are used to set
	 * the prompt values and drill criteria of the report.
	 * 
     * @param action
     * @param bean
     * @param reportInstanceId
     * @return
	 */
	public static ActionErrors setupReportForBookmark(DBAction action, ReportWrapperBean bean, Integer reportInstanceId) {
		boolean deleteOnFinish = action == null;
		
		logger.debug("Entering setupReportForBookmark()");
		try {
			if(deleteOnFinish) action = new DBAction();
			
			ReportInstanceManager ripm = new ReportInstanceManager();
			ReportInstanceFilterManager rifm = new ReportInstanceFilterManager();
			ReportInstanceDrillManager ridm = new ReportInstanceDrillManager();
			
			ReportInstanceBean instance = ripm.selectReportInstance(action, reportInstanceId);
			
			if(instance == null){
				logger.warn("ReportInstance record not found: " + reportInstanceId);
				return null;
			}
			if(!instance.getReportId().equals(bean.getReportHeader().getReportId())) {
				logger.warn("ReportInstance "+ reportInstanceId +" does not match report " + bean.getReportHeader().getReportId());
				return null;
			}
			Map<Integer, ReportInstanceFilterBean> fullFilters = loadReportInstanceFilters(action, reportInstanceId);

			// Match the stored filters with the prompt filters of the report and reset the values
			ReportInstanceFilterBean rifb;
			
			for(ReportFilterBean promptBean : bean.getPromptFilters()) {
				rifb = fullFilters.get(promptBean.getFilterId());
				//The report might have changed while the bookmark was not in use
				// If no value was stored for this filter, reset the prompt filter
				if(rifb == null) {
					bean.resetPromptFilter(promptBean.getFilterId());
				} else {
					promptBean.setValueDataOne(rifb.getValueDataOne());
					promptBean.setValueDataTwo(rifb.getValueDataTwo());
				}
				if(promptBean.getValueDataOne() == null || promptBean.getValueDataOne().trim().length() == 0) {
					promptBean.setIgnore(true);
				} else {
					promptBean.setIgnore(false);
				}
			}
			for(ReportFilterBean promptBean : bean.getParamPromptFilters()) {
				rifb = fullFilters.get(promptBean.getFilterId());
				//The report might have changed while the bookmark was not in use
				// If no value was stored for this filter, reset the prompt filter
				if(rifb == null) {
					bean.resetPromptFilter(promptBean.getFilterId());
				} else {
					promptBean.setValueDataOne(rifb.getValueDataOne());
					promptBean.setValueDataTwo(rifb.getValueDataTwo());
				}
				if(promptBean.getValueDataOne() == null || promptBean.getValueDataOne().trim().length() == 0) {
					promptBean.setIgnore(true);
				} else {
					promptBean.setIgnore(false);
				}
			}
			
			if("DRILLDOWN".equals(bean.getReportHeader().getDrillCode())) {

				bean.setDrillDownMap(null);
				// Now we need to load the drills
				ArrayList<ReportInstanceDrillBean> arrayList = ridm.selectReportInstanceDrills(action, reportInstanceId);
				
				// Now that we have the list, we need to perform the drill down.
				ReportFieldTemplateBean aRftb;
				String[] valueData = null;
				for(ReportInstanceDrillBean ridb : arrayList) {
					aRftb = bean.getReportFieldTemplates().get(ridb.getFieldTemplateId());
					if(aRftb != null) {
						if(aRftb.getChildFieldTemplateId() != null && !Const.ZERO.equals(aRftb.getChildFieldTemplateId())) {
							if(bean.isOlapSource()) { //Create the more complicated List.
								valueData = new String[2];
								valueData[0] = ridb.getDrillValue(); //This id is either the member name or identifier depending upon how it was set on the instance
								aRftb = bean.getReportFieldTemplates().get(ridb.getFieldTemplateId());
								valueData[1] = OlapUtil.getMemberDescription(null, bean.getReportView(), aRftb, ridb.getDrillValue());
								bean.getDrillDownMap().put(ridb.getFieldTemplateId(), valueData);
							} else {
								bean.getDrillDownMap().put(ridb.getFieldTemplateId(), ridb.getDrillValue());
							}
						}
					}
				}
			} else if("DRILLANYWHERE".equals(bean.getReportHeader().getDrillCode())) {
				// Drill anywhere is rather more complicated. The drill anywhere object is a linked list
				// based on the chain that has been created.
				// Each drill field will have a fieldid-related ArrayList containing all of its drills
				// (normally 1, but you can drill further on an already-drilled-down record). The ArrayList
				// needs to be ordered before the drill anywhere object is rebuilt
				ArrayList<ReportInstanceDrillBean> drillList = ridm.selectReportInstanceDrills(action, reportInstanceId);
				Map<Integer, ArrayList<ReportInstanceDrillBean>> drills = new HashMap<Integer, ArrayList<ReportInstanceDrillBean>>();
				
				// First go through the flat (in no particular order) list and group the drill criteria
				// related to their fieldid
				ArrayList<ReportInstanceDrillBean> workArray;
				for(ReportInstanceDrillBean ridb : drillList) {
					workArray = drills.get(ridb.getFieldId());
					if(workArray == null) {
						workArray = new ArrayList<ReportInstanceDrillBean>();
						drills.put(ridb.getFieldId(), workArray);
					}
					workArray.add(ridb);
				}
				
				// Now lets start setting up the chains (there may be many)
				//First drop the existing chain
				bean.resetDrillAnywhereObject();
				String drillDown;
				String drillKey = null;
				for(Integer cId : drills.keySet()) {
					// All instances in this ArrayList have the same fieldId
					workArray = drills.get(cId);
					
					//Now we need to order the arraylist based upon which records have a null parent.
					//The top record of the chain won't have a parent.
					sortDrillAnywhereHierarchy(workArray);
					for(ReportInstanceDrillBean ridb : workArray) {
						// For each record, we need to set up the drill anywhere object
						drillDown = null;
						drillKey = null;
						if(bean.isOlapSource()) {
							drillKey = ridb.getDrillValue();
							ReportFieldTemplateBean aRftb = bean.getReportFieldTemplates().get(ridb.getFieldTemplateId());
							drillDown = OlapUtil.getMemberDescription(null, bean.getReportView(), aRftb, drillKey);
						} else {
							drillDown = ridb.getDrillValue();
						}
						bean.setNextDrillAnywhereObject(new DrillAnywhereObject( ridb.getFieldId(),
											ridb.getFieldTemplateId(),
											drillDown, 
											ridb.getDrillToFieldTemplateId(),
											drillKey)); //Holds the identifier as the LAST value
					}
				}
			}
		} catch (Exception e) {
			logger.error("Error: " + e, e);
			ActionErrors ae = new ActionErrors();
	    	ae.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.load"));
	    	return ae;
		}finally {
			try {
				if(deleteOnFinish && action != null) action.disconnect();
			} catch (Exception e) {
				logger.error(e,e);
			}
		}		
		logger.debug("setupReportForBookmark() completed successfully");
		return null;
	}
	
	public static ArrayList<ReportInstanceFilterBean> getFilterValuesForBookmark(DBAction action,final  Integer instanceId) throws ActionErrorsException{
		ArrayList<ReportInstanceFilterBean> filterBeans = null;
		boolean deleteOnFinish = action == null;
		
		logger.debug("Entering getFilterValuesForBookmark()");
		
		try {
			if(deleteOnFinish) action = new DBAction();
			
			ReportInstanceFilterManager rifm = new ReportInstanceFilterManager();
			filterBeans = rifm.selectReportInstanceFilters(action, instanceId);
			
		} catch (Exception e) {
			logger.error("Error: " + e, e);
			throw new ActionErrorsException(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.load"));
		} finally {
			try {
				if(deleteOnFinish && action != null) action.disconnect();
			} catch (Exception e) {
				logger.error(e,e);
			}
		}
		return filterBeans;
	}
	
	
	/**
	 * UTILITY METHOD to Ensure that the drill anywhere ArrayList is in the correct order
	 * @param workArray
	 */
	private static void sortDrillAnywhereHierarchy(ArrayList<ReportInstanceDrillBean> workArray) {
		Integer lastFieldTemplateId = null; 
		//First see if you can find the topmost parent
		boolean found = false;
		ArrayList<ReportInstanceDrillBean> newArray = new ArrayList<ReportInstanceDrillBean>();
		while(workArray.size() != newArray.size()) {
			found = false;
			for(ReportInstanceDrillBean ridb2 : workArray) {
				if((lastFieldTemplateId == null && (ridb2.getDrillToFieldTemplateId() == null || Const.ZERO.equals(ridb2.getDrillToFieldTemplateId())))
						|| (lastFieldTemplateId != null && lastFieldTemplateId.equals(ridb2.getDrillToFieldTemplateId()))) {
					//This record is at the top of the hierarchy
					lastFieldTemplateId = ridb2.getFieldTemplateId();
					newArray.add(0, ridb2);
					found = true;
					break;
				}
			}
			if(!found) {
				logger.warn("Drill anywhere hierarchy inconsistency");
				return;
			}
		}
		workArray.clear();
		workArray.addAll(newArray);
		return;
	}

	public static ActionErrors addRemoveBookmarkFavourite(Integer reportId, Integer instanceId, SessionBean sb) { 
		DBAction action = null;
		
		logger.debug("Entering addBookmarkFavourite()");
	
		try {
			java.sql.Date today = new java.sql.Date(System.currentTimeMillis());
			Timestamp now = new Timestamp(System.currentTimeMillis());
		
			action = new DBAction();
			
			PersonFavouriteManager pfm = new PersonFavouriteManager();
			PersonFavouriteBean pfbSearch = new PersonFavouriteBean();
			pfbSearch.setIpPerson(sb.getPrsnBean().getIpPerson());
			pfbSearch.setContentTypeCode("REPORTBOOKMARK");
			pfbSearch.setContentId(instanceId);
			
			PersonFavouriteBean pfbLoaded = pfm.selectPersonFavourite(action, pfbSearch);
			if(pfbLoaded == null) {
				PersonFavouriteBean pfbIn = new PersonFavouriteBean();
				pfbIn.setIpPerson(sb.getPrsnBean().getIpPerson());
				pfbIn.setContentTypeCode("REPORTBOOKMARK");
				pfbIn.setContentId(instanceId);
				pfbIn.setCreateByCode("MANUAL");
				pfbIn.setFavouriteTypeCode("FAVOURITE");
				pfbIn.setStartDate(today);
				pfbIn.setStartTimestamp(now);
				pfbIn.setLastAccessDate(today);
				pfm.insertPersonFavourite(action, pfbIn);
				Map<String, Object> params = new HashMap<String, Object>();
				params.put("report", reportId);
		    	params.put("reportInstanceId", instanceId);
				MIReportProcess.createEvent(action, "REPORT", "FAVEADD", params, sb.getPrsnBean().getIpPerson(), reportId, sb.getOrgBean().getIpOrg(), sb.getRemoteHost(), reportId);
			} else {
				pfm.deletePersonFavourite(action, pfbLoaded);
			}
			action.commit();
		} catch (Exception e) {
			logger.error("Error: " + e, e);
			ActionErrors ae = new ActionErrors();
	    	ae.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"));
	    	return ae;
		}finally {
			try {
				if (null != action) { 
					action.disconnect(); 
				}
			} catch (Exception e) {
				logger.error(e,e);
			}
		}		
		logger.debug("addBookmarkFavourite() completed successfully");
		return null;
	}
	
	public static ReportInstanceBean loadBookmarkByUUID(DBAction action, String uUID) throws ActionErrorsException {
		boolean deleteOnFinish = action == null;
		
		logger.debug("Entering loadBookmarkByUUID()");
		try {
			if(deleteOnFinish) action = new DBAction();
			
			ReportInstanceManager ripm = new ReportInstanceManager();
			
			return ripm.selectReportInstanceByUUID(action, uUID);
			
		} catch (Exception e) {
			logger.error("Error: " + e, e);
			throw new ActionErrorsException(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.load"));
		} finally {
			try {
				if(deleteOnFinish && action != null) action.disconnect();
			} catch (Exception e) {
				logger.error(e,e);
			}
		}		
	}
	
	public static ReportInstanceBean loadBookmarkById(DBAction action, Integer reportInstanceId) throws ActionErrorsException {
		boolean deleteOnFinish = action == null;
		
		logger.debug("Entering loadBookmarkById()");
		try {
			if(deleteOnFinish) action = new DBAction();
			
			ReportInstanceManager ripm = new ReportInstanceManager();
			
			return ripm.selectReportInstance(action, reportInstanceId);
			
		} catch (Exception e) {
			logger.error("Error: " + e, e);
			throw new ActionErrorsException(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.load"));
		} finally {
			try {
				if(deleteOnFinish && action != null) action.disconnect();
			} catch (Exception e) {
				logger.error(e,e);
			}
		}		
	}
	/**
	 * Used by snapshots and bookmarks - retrieves the beans that have access to the bookmark
	 * @param action
	 * @param aBean
	 * @return
	 * @throws ActionErrorsException
	 */
	public static ArrayList<PersonBean> loadBookmarkPrivateMembers(ReportInstanceBean aBean) throws ActionErrorsException {
		DBAction action = null;
		logger.debug("Entering loadBookmarkPrivateMembers()");
		try {
			action = new DBAction();
			
			List<AccessLevelBean> accessLevels = loadBookmarkPrivateAccess(action, aBean);
			if(accessLevels == null) return null;
			return MIReportProcess.loadAccessLevelPersons(action, accessLevels);
			
		} catch (ActionErrorsException e) {
			throw e;
		} catch (Exception e) {
			logger.error("Error: " + e, e);
			throw new ActionErrorsException(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.load"));
		} finally {
			try {
				if(action != null) action.disconnect();
			} catch (Exception e) {
				logger.error(e,e);
			}
		}		
	}
	
	
	/**
	 * Simplest way to handle group and private access to original contents
	 * @param action
	 * @param aBean
	 * @return
	 * @throws ActionErrorsException
	 */
	public static List<PersonSearchBean> loadBookmarkPrivateAccessPsbList(DBAction action, ReportInstanceBean aBean) throws ActionErrorsException{
		boolean deleteOnFinish = action == null;
		logger.debug("Entering loadBookmarkPrivateAccessPsbList()");
		try {
			if(deleteOnFinish) action = new DBAction();
			
			List<AccessLevelBean> accessLevels = loadBookmarkPrivateAccess(action, aBean);
			if(accessLevels == null) return null;
			
			
			List<PersonSearchBean> psbList = new ArrayList<PersonSearchBean>();
			PersonSearchBean psb;	//Placeholder for the actual records
			//Extract data for the person skeletons
			Map<Integer, PersonSearchBean> personMap = new HashMap<Integer, PersonSearchBean>();
			Map<Integer, PersonSearchBean> groupMap = new HashMap<Integer, PersonSearchBean>();
			//We are expecting to have PERSON and GROUP records here
			for(AccessLevelBean b : accessLevels) {
				psb = new PersonSearchBean(b.getAccessGroupId(),null,b.getAccessSubjectCode());
				psbList.add(psb);
				if("PERSON".equals(psb.getSubjectType())) personMap.put(psb.getIpPerson(), psb);
				else if("GROUP".equals(psb.getSubjectType())) groupMap.put(psb.getIpPerson(), psb);
			}
			
			//Populate the persons
			for(Iterator prsnIter = new SublistIterator(personMap.values(),20).iterator();prsnIter.hasNext();) {
				PersonProcess.loadFullNames(action, (List<PersonSearchBean>)prsnIter.next());
			}
			
			//Populate group details
			for(Iterator grpIter = new SublistIterator(groupMap.keySet(),20).iterator();grpIter.hasNext();) {
				MIGroupProcess.getAccessGroupNames(action,  (List<Integer>)grpIter.next());
			}
			
			return psbList;
		} catch (ActionErrorsException e) {
			throw e;
		} catch (Exception e) {
			logger.error("Error: " + e, e);
			throw new ActionErrorsException(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.load"), e);
		} finally {
			try {
				if(deleteOnFinish && action != null) action.disconnect();
			} catch (Exception e) {
				logger.error("Error: " + e, e);
			}
		}		
	}

	
	public static List<AccessLevelBean> loadBookmarkPrivateAccess(DBAction action, ReportInstanceBean aBean) throws ActionErrorsException {
		
		boolean deleteOnFinish = action == null;
		logger.debug("Entering loadBookmarkPrivateMembers()");
		try {
			if(!"PERSON".equals(aBean.getRequestTypeCode())) {
				// This is an organisational bookmark - there are no private access records to load
				return null;
			}
			if(deleteOnFinish) action = new DBAction();
			
			AccessLevelManager albm = new AccessLevelManager();
			List<AccessLevelBean> accessLevels = albm.selectAccessLevels(action, aBean.getReportInstanceId(), aBean.getReportStatusCode());
			// Add the requestor to the access level list so that the requestor keeps access to the bookmark
			AccessLevelBean aBeanUs = new AccessLevelBean();
			aBeanUs.setAccessSubjectCode("PERSON");
			aBeanUs.setAccessGroupId(aBean.getIpRequestor());
			accessLevels.add(aBeanUs);
			return accessLevels;
		} catch (ActionErrorsException e) {
			throw e;
		} catch (Exception e) {
			logger.error("Error: " + e, e);
			throw new ActionErrorsException(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.load"));
		} finally {
			try {
				if(deleteOnFinish && action != null) action.disconnect();
			} catch (Exception e) {
				logger.error(e,e);
			}
		}		
	}
}
