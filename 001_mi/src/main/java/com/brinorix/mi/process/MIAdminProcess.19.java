package com.brinorix.mi.process;

import com.brinorix.content.data.ContentManagementBean;
import com.brinorix.content.manager.ContentManagementManager;
import com.brinorix.data.ConfigurationBean;
import com.brinorix.data.EventBean;
import com.brinorix.data.OrgReferenceCodeBean;
import com.brinorix.data.OrgReferenceCodeDescBean;
import com.brinorix.data.SessionBean;
import com.brinorix.interfaces.EventCreation;
import com.brinorix.ip.process.LogonProcess;
import com.brinorix.manager.AccessLevelManager;
import com.brinorix.manager.ConfigurationManager;
import com.brinorix.manager.OrgReferenceCodeDescManager;
import com.brinorix.manager.OrgReferenceCodeManager;
import com.brinorix.manager.SeqManager;
import com.brinorix.mi.data.ReportHeaderBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.manager.ReportGroupManager;
import com.brinorix.mi.manager.ReportHeaderManager;
import com.brinorix.mi.manager.StoryboardManager;
import com.brinorix.mi.models.FolderEditModel;
import com.brinorix.mi.util.ContentManagementCache;
import com.brinorix.mi.util.ReportDefinitionCache;
import com.brinorix.process.OrgRefCodeProcess;
import com.brinorix.util.BOFinder;
import com.brinorix.util.DBAction;
import com.brinorix.util.OrgCache;
import com.brinorix.util.UtilString;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;

public class MIAdminProcess {
	private static final Logger logger = Logger.getLogger(MIAdminProcess.class.getName());

	// Save a report category or sub-category
	public static ActionErrors saveCategory(DBAction action, ContentManagementBean contentManagementBean, FolderEditModel editModel, SessionBean sessionBean) {
		
		// A caller that passes an action owns its commit and disconnect. Without one, this method
		// opens, commits and closes its own.
		boolean isTransaction = (action != null);
		
		try {
			if (!isTransaction) {
				action = new DBAction();
			}
			
			Integer ipOrg = sessionBean.getPersonSearchIpOrg();
			
			String changeDescription = null;
			
			OrgReferenceCodeDescManager orgReferenceCodeDescManager = new OrgReferenceCodeDescManager();
			OrgReferenceCodeManager orgReferenceCodeManager = new OrgReferenceCodeManager();
			ContentManagementManager contentManagementManager = new ContentManagementManager();
			
			// Load the stored copy of the category
			ContentManagementBean searchBean = new ContentManagementBean();
			searchBean.setIpOrg(ipOrg);
			searchBean.setContentCode(contentManagementBean.getContentCode());
			searchBean.setContentTypeCode(contentManagementBean.getContentTypeCode());
			searchBean.setContentManagementId(contentManagementBean.getContentManagementId());
			ContentManagementBean existingContentBean = contentManagementManager.selectContentManagement(action, searchBean);
			
			// If this is a new category, create the Ref Code
			boolean isTopLevelCategory;
			// Captured before the type code is overwritten below. It is needed later to detect a
			// move and to drop report definitions cached under the old category.
			String oldPath = contentManagementBean.getContentTypeCode();
			// Change status 2 takes the create path. Any other value is handled as an edit of the
			// stored category.
			if (contentManagementBean.getEBChangeStat() == 2) {
				isTopLevelCategory = UtilString.isNullOrEmpty(editModel.getParent());
				
				if (isTopLevelCategory) {
					// Add a new top-level Category
					String parentRefCode = OrgRefCodeProcess.createOrgRefCode(action, contentManagementBean.getIpOrg(), null, "RPTCATEGORY", editModel.getName(), editModel.getDescription(), null, null, new Integer(0));
					if (parentRefCode == null) throw new Exception("Couldn't create refcode!");
					contentManagementBean.setContentTypeCode(parentRefCode);
					// A top-level category row holds its own ref code as content type code and
					// "INDEX" as content code. The edit path relies on "INDEX" to recognise
					// top-level rows.
					contentManagementBean.setContentCode("INDEX");
					
				} else {
					// Add a new Sub-Category
					String subRefCode = OrgRefCodeProcess.createOrgRefCode(action, contentManagementBean.getIpOrg(), null, "RPTSUBCATEGORY", editModel.getName(), editModel.getDescription(), null, null, new Integer(0));
					if (subRefCode == null) throw new Exception("Couldn't create refcode!");
					
					// Require a different description
					if ("INDEX".equals(subRefCode)) {
						action.rollback();
						subRefCode = OrgRefCodeProcess.createOrgRefCode(action, contentManagementBean.getIpOrg(), null, "RPTSUBCATEGORY", editModel.getName() + "1", editModel.getDescription(), null, null, new Integer(0));
						if (subRefCode == null) throw new Exception("Couldn't create refcode!");
					}
					
					// Create a reference to the parent category
					OrgRefCodeProcess.createOrgRltshp(action, contentManagementBean.getIpOrg(), "PRIMARY", "RPTCATEGORY", editModel.getParent(), "RPTSUBCATEGORY", subRefCode);
					
					// A sub-category row is keyed by its parent category's ref code plus its own
					// ref code.
					contentManagementBean.setContentTypeCode(editModel.getParent());
					contentManagementBean.setContentCode(subRefCode);
				}
				
				contentManagementBean.setContentManagementId(SeqManager.getNextObjectiveId(action));
				contentManagementBean.setContentUUID(UUID.randomUUID().toString());
				contentManagementManager.insertContentManagement(action, contentManagementBean);
				ContentManagementCache.getInstance().remove(contentManagementBean);
				
				changeDescription = "CATCREATE";
				
			} else {
				
				if (editModel.getParent() != null) {
					contentManagementBean.setContentTypeCode(editModel.getParent());
				}
				isTopLevelCategory = "INDEX".equals(contentManagementBean.getContentCode());
				
				// Update the Refcode Desc
				OrgReferenceCodeDescBean orgReferenceCodeDescBean = new OrgReferenceCodeDescBean();
				orgReferenceCodeDescBean.setIpOrg(contentManagementBean.getIpOrg());
				// The ref code to describe sits in the content type code for a category, and in
				// the content code for a sub-category.
				if (isTopLevelCategory) {
					orgReferenceCodeDescBean.setRefTypeCode("RPTCATEGORY");
					orgReferenceCodeDescBean.setRefCode(contentManagementBean.getContentTypeCode());
				} else {
					orgReferenceCodeDescBean.setRefTypeCode("RPTSUBCATEGORY");
					orgReferenceCodeDescBean.setRefCode(contentManagementBean.getContentCode());
				}
				// Only the English description row is updated.
				orgReferenceCodeDescBean.setLanguageCode("EN");
				OrgReferenceCodeDescBean existingBean = orgReferenceCodeDescManager.selectOrgReferenceCodeDesc(action, orgReferenceCodeDescBean);
				existingBean.setShortDescription(editModel.getName());
				existingBean.setLongDescription(editModel.getDescription());
				existingBean.setScreenSortOrder(editModel.getSortOrder());
				
				// A status of 1 on either bean counts as a change, so an edit of only name,
				// description or sort order is still saved.
				if (contentManagementBean.getEBChangeStat() == 0 && existingBean.getEBChangeStat() == 1) {
					contentManagementBean.setEBChangeStat((byte) 1);
				}
				
				if (contentManagementBean.getEBChangeStat() == 1) {
					orgReferenceCodeDescManager.updateOrgReferenceCodeDesc(action, existingBean);
					
					OrgReferenceCodeBean searchReferenceCodeBean = new OrgReferenceCodeBean();
					searchReferenceCodeBean.setIpOrg(existingBean.getIpOrg());
					searchReferenceCodeBean.setRefTypeCode(existingBean.getRefTypeCode());
					searchReferenceCodeBean.setRefCode(existingBean.getRefCode());
					searchReferenceCodeBean.setRefVersion(existingBean.getRefVersion());
					OrgReferenceCodeBean orgReferenceCodeBean2 = orgReferenceCodeManager.selectOrgReferenceCode(action, searchReferenceCodeBean);
					// Sort order is stored on both the description and the ref code. The ref code
					// row is written only when they differ.
					if (!existingBean.getScreenSortOrder().equals(orgReferenceCodeBean2.getScreenSortOrder())) {
						orgReferenceCodeBean2.setScreenSortOrder(existingBean.getScreenSortOrder());
						orgReferenceCodeManager.updateOrgReferenceCode(action, orgReferenceCodeBean2);
					}
					
					contentManagementManager.updateContentManagement(action, contentManagementBean);
					ContentManagementCache.getInstance().remove(contentManagementBean);
					
					changeDescription = "CATEDIT";
					
					// Reassign pending reports when the approver changed
					if ((contentManagementBean.getExpertId() == null && existingContentBean.getExpertId() != null)
							|| (contentManagementBean.getExpertId() != null
							&& !contentManagementBean.getExpertId().equals(existingContentBean.getExpertId()) && "GROUP".equals(contentManagementBean.getExpertTypeCode())
							&& contentManagementBean.getApprovalFlag())) {
						
						ReportHeaderManager reportHeaderManager = new ReportHeaderManager();
						ReportHeaderBean reportHeaderBean = new ReportHeaderBean();
						reportHeaderBean.setIpOrg(ipOrg);
						
						OrgCache orgCache = OrgCache.getInstance();
						String subcategoryCode = null;
						String categoryCode = null;
						
						// Pending reports are matched by codes held in the cached ref code values,
						// not by the ref codes themselves.
						if (orgReferenceCodeBean2.getRefTypeCode().equals("RPTCATEGORY")) {
							categoryCode = orgCache.getOrgRefCode(ipOrg, orgReferenceCodeBean2.getRefTypeCode(), orgReferenceCodeBean2.getRefCode()).getValue1();
						} else {
							subcategoryCode = orgCache.getOrgRefCode(ipOrg, orgReferenceCodeBean2.getRefTypeCode(), orgReferenceCodeBean2.getRefCode()).getValue2();
							categoryCode = orgCache.getOrgRefCode(ipOrg, "RPTCATEGORY", contentManagementBean.getContentTypeCode()).getValue2();
						}
						String expertTypeCode = null;
						for (ReportHeaderBean rhb : reportHeaderManager.selectReportHeaders(action, reportHeaderBean, new String[]{ "PENDING" }, categoryCode, subcategoryCode)) {
							ReportWrapperBean rwb = new ReportWrapperBean();
							try {
								MIReportProcess.loadReport(action, rhb.getReportId(), rwb);
							} catch (Exception ex) {
								// A report that fails to load is skipped, so the remaining reports
								// are still reassigned.
								continue;
							}
							
							if (rwb.getCmb() != null && rwb.getCmb().getExpertTypeCode() != null) {
								expertTypeCode = rwb.getCmb().getExpertTypeCode();
								// The loaded report decides: only GROUP approval that is still
								// PENDING is reassigned.
								if (expertTypeCode.equals("GROUP") && rwb.getReportHeader().getReportStatusCode().equals("PENDING")) {
									MIReportProcess.reassignReportForApproval(action, rhb.getReportId(), sessionBean, null);
								}
							}
							
						} // for each pending report
						
					} // if approver changed; need to update all approvals in all reports
					
				}
			}
			
			// Reset after persisting, so the bean is not treated as changed again.
			contentManagementBean.resetEBChangeStat();
			
			List accessLevels = null;
			
			// Check for other updates
			if (!isTopLevelCategory) {
				OrgCache.getInstance();
				
				// Update the Default Draft report bean
				ConfigurationBean configurationBean = new ConfigurationBean();
				ConfigurationManager configurationManager = new ConfigurationManager();
				configurationBean.setConfigTypeCode("SYSTEM");
				configurationBean.setIpOrg(ipOrg);
				configurationBean.setConfigCode("DRAFTSTORAGE");
				
				if (editModel.isDefaultDraft()) {
					// Delete then insert keeps a single DRAFTSTORAGE entry per org, now pointing
					// at this sub-category.
					configurationManager.deleteConfiguration(action, configurationBean);
					configurationBean.setConfigData(contentManagementBean.getContentCode());
					configurationManager.insertConfiguration(action, configurationBean);
					
					// Login Access = Public if set as Default Draft
					contentManagementBean.setLoginAccessCode("LOGIN");
				} else {
					ConfigurationBean storedConfigBean = configurationManager.selectSystemParameter(action, ipOrg, "DRAFTSTORAGE");
					// The default is cleared only if it currently names this sub-category,
					// compared case-insensitively.
					if (storedConfigBean != null && storedConfigBean.getConfigData().equalsIgnoreCase(contentManagementBean.getContentCode())) {
						configurationManager.deleteConfiguration(action, storedConfigBean);					
					}
				}
				
				if ("ACCESSLEVEL".equals(contentManagementBean.getLoginAccessCode())) {
					// Save selected access levels
					accessLevels = AccessLevelProcess.saveAccessList(action, editModel.getAccessLevels(), contentManagementBean.getContentManagementId(), "CONTENT");
					ContentManagementCache.getInstance().remove(contentManagementBean);
				} else {
					AccessLevelManager accessLevelManager = new AccessLevelManager();
					accessLevelManager.deleteAccessLevels(action, contentManagementBean.getContentManagementId(), "CONTENT");
				}


				// No event is written for an edit with no changes.
				if (changeDescription != null) {
					EventCreation PMPersistence = (EventCreation)BOFinder.getInstance().find(EventCreation.class.getName());
					EventBean newEvent = new EventBean();
					newEvent.setEventTypeCode("REPORTADMIN");
					newEvent.setEventCode(changeDescription);
					newEvent.setIpSource(sessionBean.getPrsnBean().getIpPerson());
					StringBuffer buff = new StringBuffer();
					buff.append("Category=" + contentManagementBean.getContentTypeCode());
					buff.append(",SubCategory=" + contentManagementBean.getContentCode());
					buff.append(",LoginAccess=" + contentManagementBean.getLoginAccessCode());
					buff.append(",ShortDescription=" + editModel.getName());
					newEvent.setEventData(buff.toString());
					
					newEvent.setReferenceId(contentManagementBean.getContentManagementId());
					newEvent.setUnitId(contentManagementBean.getIpOrg());
					newEvent.setSessionId(sessionBean.getRemoteHost());
					newEvent.setContentId(contentManagementBean.getContentManagementId());
					
					PMPersistence.createEvent(action, newEvent);
				}
			}
			
			// If changing categories, handle all the content
			if (!"CATCREATE".equals(changeDescription) && !isTopLevelCategory 
					&& !UtilString.isNullOrEmpty(editModel.getParent())
					&& !editModel.getParent().equals(oldPath)) {
				updateContentsCategories(action, contentManagementBean, oldPath, ipOrg);
			} // if needed to update content's categories
			
			// Commit comes before any cache refresh, so caches reload committed data. A failed
			// commit leaves them untouched.
			if (!isTransaction) {
				action.commit();
			}
			
			// Refresh caches
			if (!isTopLevelCategory) {
				// The old entry is removed by the stored copy, whose keys may still name the old
				// category.
				ContentManagementCache.getInstance().remove(existingContentBean);
				ContentManagementCache.getInstance().add(contentManagementBean, accessLevels);
				ActionErrors refreshActionErrors = LogonProcess.refreshUserAccess(action, sessionBean);
				if (refreshActionErrors != null) {
					// This error is returned after the save has already been committed.
					return refreshActionErrors;
				}
			}
			
			if (oldPath != null) {
				ReportDefinitionCache.getInstance().removeReportDefinitionByCategory(contentManagementBean.getIpOrg(), oldPath, contentManagementBean.getContentCode());
			}
			
			// Ref codes and the DRAFTSTORAGE parameter may have changed, so both cache types are
			// reloaded.
			ArrayList cacheTypes = new ArrayList();
			cacheTypes.add(OrgCache.CacheType.REFCODE);
			cacheTypes.add(OrgCache.CacheType.PARAMETER);
			OrgCache.getInstance().refreshCaches(cacheTypes);

		} catch (Exception ex) {
			logger.error("Error saving category: " + ex);
			ex.printStackTrace();
			ActionErrors errors = new ActionErrors();
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"));
			return errors;
			
		} finally {
			// Only an action opened here is closed.
			if (!isTransaction && action != null) {
				try {
					action.disconnect();
				} catch (Exception e) {
					logger.error(e, e);
				}
			}
		}
		return null;
	}
	
	
	// Move a sub-category and its content from the old parent category to the new one
	public static ActionErrors updateContentsCategories(DBAction action, ContentManagementBean contentManagementBean, String oldPath, Integer ipOrg) {
		
		boolean isTransaction = (action != null);
		
		try {
			if (!isTransaction) {
				action = new DBAction();
			}
			
			// The old link is removed under the passed ipOrg. The new link is created under the
			// bean's org.
			OrgRefCodeProcess.removeOrgRltshp(action, ipOrg, "PRIMARY", "RPTCATEGORY", oldPath, "RPTSUBCATEGORY", contentManagementBean.getContentCode());
			OrgRefCodeProcess.createOrgRltshp(action, contentManagementBean.getIpOrg(), "PRIMARY", "RPTCATEGORY", contentManagementBean.getContentTypeCode(), "RPTSUBCATEGORY", contentManagementBean.getContentCode());
			
			// Content is matched by the old category plus this sub-category's code.
			new ReportHeaderManager().updateReportCategories(action, oldPath, contentManagementBean.getContentTypeCode(), contentManagementBean.getContentCode());
			new StoryboardManager().updateStoryboardCategories(action, oldPath, contentManagementBean.getContentTypeCode(), contentManagementBean.getContentCode());
			new ReportGroupManager().updateReportGroupCategory(action, oldPath, contentManagementBean.getContentTypeCode(), contentManagementBean.getContentCode());
			
			if (!isTransaction) {
				action.commit();
			}
			
		} catch (Exception ex) {
			logger.error("Error updating content categories: " + ex);
			ex.printStackTrace();
			ActionErrors errors = new ActionErrors();
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"));
			return errors;
			
		} finally {
			try {
				if (!isTransaction && action != null) {
					action.disconnect();
				}
			} catch (Exception e) {
				logger.error(e, e);
			}
		}
		return null;
	}
	
	
}
