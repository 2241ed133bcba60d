package com.brinorix.mi.process;
import com.brinorix.content.data.ContentManagementBean;
import com.brinorix.content.manager.ContentManagementManager;
import com.brinorix.data.AccessLevelBean;
import com.brinorix.data.ConfigurationBean;
import com.brinorix.data.EventBean;
import com.brinorix.data.OrgReferenceCodeBean;
import com.brinorix.data.OrgReferenceCodeComboBean;
import com.brinorix.data.OrgReferenceCodeDescBean;
import com.brinorix.data.PersonSearchBean;
import com.brinorix.data.SessionBean;
import com.brinorix.interfaces.EventCreation;
import com.brinorix.ip.process.LogonProcess;
import com.brinorix.manager.AccessLevelManager;
import com.brinorix.manager.ConfigurationManager;
import com.brinorix.manager.OrgReferenceCodeDescManager;
import com.brinorix.manager.OrgReferenceCodeManager;
import com.brinorix.manager.SeqManager;
import com.brinorix.mi.data.ReportGroupBean;
import com.brinorix.mi.data.ReportGroupEntityBean;
import com.brinorix.mi.data.ReportHeaderBean;
import com.brinorix.mi.data.ReportViewSourceBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.manager.ReportGroupEntityManager;
import com.brinorix.mi.manager.ReportGroupManager;
import com.brinorix.mi.manager.ReportHeaderManager;
import com.brinorix.mi.manager.ReportViewSourceManager;
import com.brinorix.mi.util.ContentManagementCache;
import com.brinorix.mi.util.ReportDefinitionCache;
import com.brinorix.mi.util.ViewCache;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.process.OrgRefCodeProcess;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.BOFinder;
import com.brinorix.util.DBAction;
import com.brinorix.util.OrgCache;
import com.brinorix.util.UtilComparator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;

public class MIAdminProcess {
	private static final Logger logger = Logger.getLogger(MIAdminProcess.class.getName());
	private Map<Integer, ContentManagementBean> contentManagementMap = null;


	public static ActionErrors saveCategory(MIForm miForm, SessionBean sessionBean) {
		DBAction dbAction = null;

		logger.debug("Entering saveCategory()");

		try {
			dbAction = new DBAction();
			ContentManagementBean cmb = miForm.getCmb();

			OrgReferenceCodeDescManager ordm = new OrgReferenceCodeDescManager();
			OrgReferenceCodeManager orcm = new OrgReferenceCodeManager();
			ContentManagementManager cmm = new ContentManagementManager();
			AccessLevelManager alm = new AccessLevelManager();
			
			//Get current content
			ContentManagementBean filterBean = new ContentManagementBean();
			filterBean.setIpOrg(miForm.getIpOrg());
			filterBean.setContentCode(cmb.getContentCode());
			filterBean.setContentTypeCode(cmb.getContentTypeCode());
			filterBean.setContentManagementId(cmb.getContentManagementId());
			// This is the stored version from before this save. It is used only to detect a change
			// of contact person further down.
			ContentManagementBean currentCmb = cmm.selectContentManagement(dbAction, filterBean);
			
			//If new category
			String eventCode = null;
			boolean isCategory;
			// The change stat drives the whole method: 2 creates a new category or subcategory,
			// and anything else is treated as an edit of existing content.
			if (cmb.getEBChangeStat() == 2) {
				//Can be either new category or new subcategory
				isCategory = "CATEGORY".equals(miForm.getContentLevel());
				
				String refCode = null;
				if (isCategory) {
					refCode = OrgRefCodeProcess.createOrgRefCode(dbAction, cmb.getIpOrg(), null, "RPTCATEGORY", miForm.getRefShortDesc(), miForm.getRefLongDesc(), null, null, new Integer(miForm.getRefSortOrder()));
					if (refCode == null) {
						throw new Exception("Couldn't create refcode!");
					}
					cmb.setContentTypeCode(refCode);
					cmb.setContentCode("INDEX");
					
				} else {
					refCode = OrgRefCodeProcess.createOrgRefCode(dbAction, cmb.getIpOrg(), null, "RPTSUBCATEGORY", miForm.getRefShortDesc(), miForm.getRefLongDesc(), null, null, new Integer(miForm.getRefSortOrder()));
					if (refCode == null) {
						throw new Exception("Couldn't create refcode!");
					}
					// A subcategory may not carry the code INDEX, because INDEX as the content
					// code is what marks a category row elsewhere in this method. When the
					// generated code comes out as INDEX, the rollback discards that refcode and it
					// is generated again from the short description with "1" appended.
					if ("INDEX".equals(refCode)) {
						dbAction.rollback();
						refCode = OrgRefCodeProcess.createOrgRefCode(dbAction, cmb.getIpOrg(), null, "RPTSUBCATEGORY", miForm.getRefShortDesc() + "1", miForm.getRefLongDesc(), null, null, new Integer(miForm.getRefSortOrder()));
						if (refCode == null) {
							throw new Exception("Couldn't create refcode!");
						}
					}
					OrgRefCodeProcess.createOrgRltshp(dbAction, cmb.getIpOrg(), "PRIMARY", "RPTCATEGORY", miForm.getContentParent(), "RPTSUBCATEGORY", refCode);
					cmb.setContentTypeCode(miForm.getContentParent());
					cmb.setContentCode(refCode);
				}
					
				cmb.setContentManagementId(SeqManager.getNextObjectiveId(dbAction));
				cmb.setContentUUID(UUID.randomUUID().toString());				
				cmm.insertContentManagement(dbAction, cmb);

				ContentManagementCache.getInstance().remove(cmb);
				
				eventCode = "CATCREATE";
			}
			//Else editing of category
			else {
				//Get OrgRefCode_Desc first
				isCategory = "INDEX".equals(cmb.getContentCode());
				OrgReferenceCodeDescBean filterBean2 = new OrgReferenceCodeDescBean();
				filterBean2.setIpOrg(cmb.getIpOrg());
				if (isCategory) {
					filterBean2.setRefTypeCode("RPTCATEGORY");
					filterBean2.setRefCode(cmb.getContentTypeCode());				
				}
				else {
					filterBean2.setRefTypeCode("RPTSUBCATEGORY");
					filterBean2.setRefCode(cmb.getContentCode());				
				}
				filterBean2.setLanguageCode("EN");
				OrgReferenceCodeDescBean ordb = ordm.selectOrgReferenceCodeDesc(dbAction, filterBean2);
				ordb.setShortDescription(miForm.getRefShortDesc());
				ordb.setLongDescription(miForm.getRefLongDesc());
				ordb.setScreenSortOrder(new Integer(miForm.getRefSortOrder()));
				// The setters above leave the description marked as changed when any value
				// differs. That promotes an otherwise unchanged content bean to modified, so the
				// update block below still runs.
				if (cmb.getEBChangeStat() == 0 && ordb.getEBChangeStat() == 1) {
					cmb.setEBChangeStat((byte) 1);
				}
				//If has been modified
				if (cmb.getEBChangeStat() == 1) {
					//Update OrgRefCodeDesc
					ordm.updateOrgReferenceCodeDesc(dbAction, ordb);
					//Get corresponding refCode and update sort order if different
					OrgReferenceCodeBean orcbFilter = new OrgReferenceCodeBean();
					orcbFilter.setIpOrg(ordb.getIpOrg());
					orcbFilter.setRefTypeCode(ordb.getRefTypeCode());	
					orcbFilter.setRefCode(ordb.getRefCode());	
					orcbFilter.setRefVersion(ordb.getRefVersion());	
					OrgReferenceCodeBean orcb = orcm.selectOrgReferenceCode(dbAction, orcbFilter);
					if (!ordb.getScreenSortOrder().equals(orcb.getScreenSortOrder())) {
						orcb.setScreenSortOrder(ordb.getScreenSortOrder());	
						orcm.updateOrgReferenceCode(dbAction, orcb);
					}
					//Update ContentMAnagement
					cmm.updateContentManagement(dbAction, cmb);
					
					ContentManagementCache.getInstance().remove(cmb);
					
					eventCode = "CATEDIT";
					
					
					//Handle when the contact person has changed
					if (!cmb.getExpertId().equals(currentCmb.getExpertId()) && "GROUP".equals(cmb.getExpertTypeCode()) && cmb.getApprovalFlag() == true) {
						//Reassign pending group-approved reports in this category/subcategory for approval
												
						//Get reports to update
						ReportHeaderManager rhm = new ReportHeaderManager();
						ReportHeaderBean filterRhb = new ReportHeaderBean();
						filterRhb.setIpOrg(miForm.getIpOrg());

						OrgCache oc = OrgCache.getInstance();

						String categoryId = null;
						String subcategoryId = null;

						// For a subcategory, both its own id and its parent category's id are
						// passed, so the report search is narrowed to that pair.
						if (orcb.getRefTypeCode().equals("RPTCATEGORY")) {
							categoryId = oc.getOrgRefCode(miForm.getIpOrg(), orcb.getRefTypeCode(), orcb.getRefCode()).getValue1();
						}
						else {
							subcategoryId = oc.getOrgRefCode(miForm.getIpOrg(), orcb.getRefTypeCode(), orcb.getRefCode()).getValue2();
							categoryId = oc.getOrgRefCode(miForm.getIpOrg(), "RPTCATEGORY", cmb.getContentTypeCode()).getValue2();
						}

						Collection<ReportHeaderBean> headers = rhm.selectReportHeaders(dbAction, filterRhb, null, categoryId, subcategoryId);
						for (ReportHeaderBean reportHeaderBean : headers) {
							ReportWrapperBean rwb = new ReportWrapperBean();
							MIReportProcess.loadReport(dbAction, reportHeaderBean.getReportId(), rwb);
							// Only reports whose content is group-approved and still pending are
							// reassigned, and each one is loaded in full to check this.
							if (rwb.getCmb().getExpertTypeCode().equals("GROUP") && rwb.getReportHeader().getReportStatusCode().equals("PENDING")) {
								MIReportProcess.reassignReportForApproval(dbAction, reportHeaderBean.getReportId(), sessionBean, null);
							}
						}
					}					
				}
			}
	
			//If the changed category is a subcategory, handle draft storage
			if (!isCategory) {
				OrgCache.getInstance();

				ConfigurationBean cb = new ConfigurationBean();
				ConfigurationManager cm = new ConfigurationManager();

				cb.setConfigTypeCode("SYSTEM");
				cb.setIpOrg(miForm.getIpOrg());
				cb.setConfigCode("DRAFTSTORAGE");

				//Draft Storage flag
				if (miForm.isDraftStorage()) {
					cm.deleteConfiguration(dbAction, cb);
					cb.setConfigData(cmb.getContentCode());
					cm.insertConfiguration(dbAction, cb);
					cmb.setLoginAccessCode("LOGIN");
				} else {
					cb = cm.selectSystemParameter(dbAction, miForm.getIpOrg(), "DRAFTSTORAGE");
					// The setting is cleared only if it names this subcategory, so another
					// subcategory's draft storage is left alone.
					if (cb != null && (cb.getConfigData().equalsIgnoreCase(cmb.getContentCode()))) {
						cm.deleteConfiguration(dbAction, cb);
					}
				}
			}

			//If login access is with access levels, save them
			if ("ACCESSLEVEL".equals(cmb.getLoginAccessCode())) {
				AccessLevelBean alb = null;
				//Do deletes first
				for (int i=0; i<miForm.getAccessLevelList().size(); i++) {
					alb = (AccessLevelBean) miForm.getAccessLevelList().get(i);
					if (alb.getEBChangeStat() == 3) {
						alb.setEntityId(cmb.getContentManagementId());
						alb.setEntityTypeCode("CONTENT");
						alm.deleteAccessLevel(dbAction, alb);
						alb.resetEBChangeStat();
					}
				}
				//Then do updates
				for (int i=0; i<miForm.getAccessLevelList().size(); i++) {
					alb = (AccessLevelBean) miForm.getAccessLevelList().get(i);
					if (alb.getEBChangeStat() == 2) {
						alb.setEntityId(cmb.getContentManagementId());
						alb.setEntityTypeCode("CONTENT");
						alm.insertAccessLevel(dbAction, alb);
						alb.resetEBChangeStat();
					}
					else if (alb.getEBChangeStat() == 1) {
						alm.updateAccessLevel(dbAction, alb);
						alb.resetEBChangeStat();
					}
				}
				
				ContentManagementCache.getInstance().remove(cmb);
			}
			//Else delete all AccessLevelBeans for the selected contentBean
			else {
				// Any login access other than ACCESSLEVEL drops every access-level row held for
				// this content.
				alm.deleteAccessLevels(dbAction, cmb.getContentManagementId(), "CONTENT");				
			}

			//Create event
			if (eventCode != null) {
				EventCreation ec = (EventCreation)BOFinder.getInstance().find(EventCreation.class.getName());
				EventBean eb = new EventBean();
				eb.setEventTypeCode("REPORTADMIN");
				eb.setEventCode(eventCode);
				eb.setIpSource(sessionBean.getPrsnBean().getIpPerson());
				StringBuffer data = new StringBuffer();
				data.append("Category=").append(cmb.getContentTypeCode());
				data.append(",SubCategory=").append(cmb.getContentCode());
				data.append(",LoginAccess=").append(cmb.getLoginAccessCode());
				data.append(",ShortDescription=").append(miForm.getRefShortDesc());
				eb.setEventData(data.toString());
				eb.setReferenceId(cmb.getContentManagementId());
				eb.setUnitId(cmb.getIpOrg());
				eb.setSessionId(sessionBean.getRemoteHost());
				eb.setContentId(cmb.getContentManagementId());
				ec.createEvent(dbAction, eb);
			}
			
			//Reset Content Management Cache with new version with affected access levels
			ContentManagementCache.getInstance().add(cmb, miForm.getAccessLevelList());
			
			//Refresh user access
			ActionErrors errors = LogonProcess.refreshUserAccess(dbAction, sessionBean);
			// This returns before commit, so none of this method's writes are committed.
			if (errors != null) {
				return errors;
			}
			
			dbAction.commit();
			dbAction.disconnect();
			// Nulling the reference stops the finally block from disconnecting a second time.
			dbAction = null;
			
			// The report-definition and org caches are refreshed only after commit, so they reload
			// the data just saved.
			ReportDefinitionCache rdc = ReportDefinitionCache.getInstance();
			rdc.removeReportDefinitionByCategory(cmb.getIpOrg(), cmb.getContentTypeCode(), cmb.getContentCode());	

			ArrayList crList = new ArrayList();
			crList.add(OrgCache.CacheType.REFCODE);
			crList.add(OrgCache.CacheType.PARAMETER);
			OrgCache oc = OrgCache.getInstance();
			oc.refreshCaches(crList);	
		} catch (Exception e) {
			logger.error("Error saving category: " + e);
			e.printStackTrace();
			ActionErrors errors = new ActionErrors();
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"));
			return errors;
		} finally {
			try {
				if (dbAction != null) {
					dbAction.disconnect();
				}
			} catch (Exception e) {
				logger.error(e);
			}
		}

		logger.debug("saveCategory() completed successfully");
		return null;
	}
	
	/**
	 * The DB action is not used. Null is returned when the org cache cannot be reached.
	 */
	public static Integer getPrimaryOrg(DBAction dbAction, Integer childId) {
		try {
	        return OrgCache.getInstance().getPrimaryOrg(childId);
		}
		catch (Exception e) {
			logger.debug("Could not instansiate OrgCache");
			return null;
		}
	}    
	
	public static ActionErrors createRefCode(MIForm miForm) {
		DBAction dbAction = null;

		logger.debug("Entering createRefCode()");

		try {
			dbAction = new DBAction();
			OrgReferenceCodeComboBean orcub = miForm.getOrcub();
			String refCode = OrgRefCodeProcess.createOrgRefCode(dbAction, miForm.getIpOrg(), null, orcub.getRefTypeCode(), orcub.getShortDescription(), orcub.getLongDescription()); 
			// Dynamic filter codes also go through getOrgVersion in the same transaction, before
			// the commit.
			if ("DYNAMICFILTER".equals(orcub.getRefTypeCode())) {
				OrgRefCodeProcess.getOrgVersion(dbAction, miForm.getIpOrg(), refCode, true);
			}
			dbAction.commit();
		} catch (Exception e) {
			logger.error("Error: " + e);
			e.printStackTrace();
			ActionErrors errors = new ActionErrors();
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"));
			return errors;
		} finally {
			try {
				if (dbAction != null) {
					dbAction.disconnect();
				}
			} catch (Exception e) {
				logger.error(e);
			}
		}

		logger.debug("createRefCode() completed successfully");
		return null;
	}

	/**
	 * Load failures are logged and rethrown as a global load error. The connection is closed in
	 * finally even after a successful return.
	 */
	public static ArrayList<ReportViewSourceBean> loadClientSources(Integer ipOrg)  throws ActionErrorsException {
		DBAction dbAction = null;
		logger.debug("Entering loadClientSources()");

		try {
			dbAction = new DBAction();
			ReportViewSourceManager rvsm = new ReportViewSourceManager();
			return rvsm.selectClientSources(dbAction, ipOrg);
		} catch (Exception e) {
			logger.error("Error: " + e);
			e.printStackTrace();
			throw new ActionErrorsException(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.load"));
		} finally {
			try {
				if (dbAction != null) {
					dbAction.disconnect();
				}
			} catch (Exception e) {
				logger.error(e);
			}
		}
	}

	public static ArrayList<ReportViewSourceBean> loadAvailableSourcesForClient(Integer ipOrg) throws ActionErrorsException {
		DBAction dbAction = null;

		logger.debug("Entering loadAvailableSourcesForClient()");

		try {
			dbAction = new DBAction();
			ReportViewSourceManager rvsm = new ReportViewSourceManager();
			return rvsm.selectAvailableClientSources(dbAction, ipOrg);
		} catch (Exception e) {
			logger.error("Error: " + e);
			e.printStackTrace();
			throw new ActionErrorsException(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.load"));
		} finally {
			try {
				if (dbAction != null) {
					dbAction.disconnect();
				}
			} catch (Exception e) {
				logger.error(e);
			}
		}
	}

	public static ArrayList<ReportViewSourceBean> loadAvailableSourcesForSource(Integer ipSource) throws ActionErrorsException {
		// A null source gives an empty list without opening a connection.
		if (ipSource==null) {
			return new ArrayList<ReportViewSourceBean>();
		}
		
		DBAction dbAction = null;

		logger.debug("Entering loadAvailableSourcesForSource()");

		try {
			dbAction = new DBAction();
			ReportViewSourceManager rvsm = new ReportViewSourceManager();
			return rvsm.selectAvailableClientSourcesForSource(dbAction, ipSource);
		} catch (Exception e) {
			logger.error("Error: " + e);
			e.printStackTrace();
			throw new ActionErrorsException(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.load"));
		} finally {
			try {
				if (dbAction != null) {
					dbAction.disconnect();
				}
			} catch (Exception e) {
				logger.error(e);
			}
		}
	}
	
	public static ActionErrors saveClientSource(Integer productionSourceId, Integer sourceId) {
		DBAction dbAction = null;

		logger.debug("Entering saveClientSource()");

		try {
			dbAction = new DBAction();
			ReportViewSourceManager rvsm = new ReportViewSourceManager();
			// The source bean comes from ViewCache on this connection, and only its production
			// source id is changed before the row is updated.
			ReportViewSourceBean rvs = ViewCache.getInstance().getSourceBean(dbAction, sourceId);
			rvs.setProductionSourceId(productionSourceId);
			rvsm.updateReportViewSource(dbAction, rvs);
			dbAction.commit();
		} catch (Exception e) {
			logger.error("Error: " + e);
			e.printStackTrace();
			ActionErrors errors = new ActionErrors();
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"));
			return errors;
		} finally {
			try {
				if (dbAction != null) {
					dbAction.disconnect();
				}
			} catch (Exception e) {
				logger.error(e);
			}
		}

		logger.debug("saveClientSource() completed successfully");
		return null;
	}

	public static ReportGroupBean loadGroupMetaTabs(Integer ipOrg, ArrayList<ReportGroupEntityBean> entityList) throws ActionErrorsException {
		DBAction dbAction = null;

		logger.debug("Entering loadGroupMetaTabs()");

		try {
			dbAction = new DBAction();
	
			// The caller's list is cleared and filled in place. When null is passed, a local list
			// is used and the caller gets only the returned group.
			if (entityList == null) {
		 		entityList = new ArrayList<ReportGroupEntityBean>();
			} 
			entityList.clear();
					
			ReportGroupManager rgm = new ReportGroupManager();
			ReportGroupEntityManager rgem = new ReportGroupEntityManager();
					
			ArrayList<ReportGroupBean> accessGroupList = rgm.selectReportGroups(dbAction, "ACCESSGROUP", ipOrg, "OPEN", true);
			ReportGroupBean accessGroup = null;
			// Only the first open access group is used. The method returns null with an empty list
			// when there is none.
			if (accessGroupList.size()>0) {
				accessGroup = (ReportGroupBean) accessGroupList.get(0);
				ArrayList<ReportGroupEntityBean> entities = rgem.selectReportGroupEntitys(dbAction, accessGroup.getGroupId(), "REPORTGROUP");
				entityList.addAll(entities);
			}
			return accessGroup;
			
		} catch (Exception e) {
			logger.error("Error: " + e);
			e.printStackTrace();
			throw new ActionErrorsException(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.load"));
		} finally {
			try {
				if (dbAction != null) {
					dbAction.disconnect();
				}
			} catch (Exception e) {
				logger.error(e);
			}
		}
	}

	public static ActionErrors loadCorpDashboards(Integer ipOrg, List<ReportGroupBean> groupList, Map<Integer, List<ReportGroupEntityBean>> entityMap, Map<Integer, ReportHeaderBean> reportMap, Map<Integer, List<PersonSearchBean>> expertMap) {
		DBAction dbAction = null;

		logger.debug("Entering loadCorpDashboards()");

		try {
			dbAction = new DBAction();

			// The caller's list is replaced by the OPEN and then the DRAFT organisation groups,
			// sorted by short description ignoring case. groupList must not be null.
			groupList.clear();
			
			ReportGroupManager rgm = new ReportGroupManager();
			groupList.addAll(rgm.selectReportGroups(dbAction, "ORGANISATION", ipOrg, "OPEN", true));
			groupList.addAll(rgm.selectReportGroups(dbAction, "ORGANISATION", ipOrg, "DRAFT", true));
	        UtilComparator comparator = new UtilComparator("ShortDescription");
	        comparator.setCaseSensitive(false);
	        Collections.sort(groupList,comparator);
			
			// The maps are optional. Per-group detail is loaded only when at least one map is
			// given, and each given map is cleared first.
			if (entityMap != null || reportMap != null || expertMap != null) {

				if (entityMap != null){
					entityMap.clear();
				}
				if (reportMap != null) {
					reportMap.clear();
				}
				if (expertMap != null) {
					expertMap.clear();
				}
				
				for (ReportGroupBean rgb : groupList) {
					loadDashboardData(dbAction, rgb, entityMap, reportMap, expertMap, null);
				}			
			}

		} catch (Exception e) {
			logger.error("Error: " + e);
			e.printStackTrace();
			ActionErrors errors = new ActionErrors();
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.load"));
			return errors;			
		} finally {
			try {
				if (dbAction != null) {
					dbAction.disconnect();
				}
			} catch (Exception e) {
				logger.error(e);
			}
		}

		logger.debug("loadCorpDashboards() completed successfully");
		return null;
	}

	public static ActionErrors loadIndividualCorpDashboard(ReportGroupBean rgb, Map<Integer, List<ReportGroupEntityBean>> entityMap, Map<Integer, ReportHeaderBean> reportMap, Map<Integer, List<PersonSearchBean>> expertMap, List<PersonSearchBean> expertList) {
		// Only the maps are cleared here. expertList is handed on as given.
		if (entityMap != null){
			entityMap.clear();
		}
		if (reportMap != null) {
			reportMap.clear();
		}
		if (expertMap != null) {
			expertMap.clear();
		}

		// Unlike loadCorpDashboards, no connection is opened here, and null is passed as the DB
		// action.
		return loadDashboardData(null, rgb, entityMap, reportMap, expertMap, expertList);
	}
	

}
