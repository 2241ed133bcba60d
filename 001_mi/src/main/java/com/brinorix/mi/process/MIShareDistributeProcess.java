/*
 * Handles share and distribute requests for three kinds of content: reports, dashboard tabs and
 * storyboards. getResult chooses a path from the request's action and contentType parameters. Each
 * call stores the session bean, form and HTTP session in fields that every helper reads. Most
 * paths end by turning a share model of the content into a JSON result. Emailing resolves
 * recipients, checks their access, then sends or queues the email; distributing sorts recipients
 * into allowed, grantable and denied, may raise access on private content first, delivers to
 * active people, then names anyone denied in an error.
 */
package com.brinorix.mi.process;

import com.brinorix.data.AccessLevelBean;
import com.brinorix.data.EntityBean;
import com.brinorix.data.PersonSearchBean;
import com.brinorix.data.SessionBean;
import com.brinorix.ip.data.AccessGroupFlatBean;
import com.brinorix.ip.manager.AccessGroupFlatManager;
import com.brinorix.manager.AccessLevelManager;
import com.brinorix.mi.data.ReportBroadcastBean;
import com.brinorix.mi.data.ReportGroupBean;
import com.brinorix.mi.data.ReportGroupEntityBean;
import com.brinorix.mi.data.ReportHeaderBean;
import com.brinorix.mi.data.ReportInstanceBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.email.EmailTemplateGenerator;
import com.brinorix.mi.manager.ReportHeaderManager;
import com.brinorix.mi.models.DistributeContentModelImpl;
import com.brinorix.mi.models.DistributeContentSecurityModel;
import com.brinorix.mi.models.DistributeUserAccessModel;
import com.brinorix.mi.models.ShareDashboardModelImpl;
import com.brinorix.mi.models.ShareModel;
import com.brinorix.mi.models.ShareReportModelImpl;
import com.brinorix.mi.models.ShareStoryboardModelImpl;
import com.brinorix.mi.models.filter.DashboardFilterDataSource;
import com.brinorix.mi.util.BroadcastProcessResult;
import com.brinorix.mi.util.DashboardUtilObject;
import com.brinorix.mi.util.ReportDefinitionCache;
import com.brinorix.mi.util.background.BroadcastQueueItem;
import com.brinorix.mi.util.background.ExecutionQueue;
import com.brinorix.mi.util.background.QueueListener;
import com.brinorix.mi.web.action.MIRunDashboardAction;
import com.brinorix.mi.web.form.DashboardTabForm;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.process.PersonProcess;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.AjaxResult;
import com.brinorix.util.Const;
import com.brinorix.util.DBAction;
import com.brinorix.util.OrgCache;
import com.brinorix.util.UtilInteger;
import com.brinorix.util.UtilString;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.json.JSONArray;
import org.json.JSONObject;

public class MIShareDistributeProcess {

	private static final Logger logger = Logger.getLogger(MIShareDistributeProcess.class);

	
	/**
	 * Values of the contentType request parameter and of the model's content type; they decide
	 * which kind of content each path handles.
	 */
	private static final String storyboardContentType = "STORYBOARD";
	private static final String reportContentType = "REPORT";
	private static final String dashboardContentType = "DASHBOARD";
	
	
	/**
	 * Rank used to compare access levels, where a higher number grants more. Only these four keys
	 * count as valid levels, so OWNER, null or any other code fails isValidAccessLevel and makes
	 * the rank comparisons throw.
	 */
	static final Map<String,Integer> accessLevelRanks = new HashMap<String,Integer>();
	static {
		accessLevelRanks.put("READ", 0);
		accessLevelRanks.put("EDIT", 1);  // EDIT and UPDATE are interchangeable
		accessLevelRanks.put("UPDATE", 1); 
		accessLevelRanks.put("DELETE", 2);
	}
	
	public enum AccessRestrict {
		NONE,
		ACCESS_LEVEL,
		CONTENT_ACCESS,
		OTHER
		
	};

	/**
	 * Per-request state set at the start of each getResult call and read by the helpers below, so
	 * one instance serves one request at a time.
	 */
	private SessionBean sessionBean;
	private MIForm form;
	private HttpSession httpSession;

	/**
	 * Content loaded during the request: loadCurrentReport sets reportWrapper and reportHeader,
	 * prepareReportForShare may replace reportWrapper, and findDashboardDeniedRecipients sets
	 * reportGroup.
	 */
	private ReportWrapperBean reportWrapper;
	private ReportHeaderBean reportHeader;
	private ReportGroupBean reportGroup; 
	
	/**
	 * Chooses a path from the action parameter. loadShareModel loads the named content into the
	 * form and returns its share model; saveShareModel parses the JSON model and emails or
	 * distributes it; the other two actions save security settings or access lists for the content
	 * type. An unmatched action, or a share method that is neither EMAIL nor DISTRIBUTE, falls
	 * through to an empty JSON object.
	 */
	public AjaxResult getResult(ActionForm values, HttpServletRequest request) throws ActionErrorsException {

		this.httpSession = request.getSession();
		this.form = (MIForm)values;
		this.sessionBean = (SessionBean) this.httpSession.getAttribute("SessionData");
		
		String action = request.getParameter("action");
		String contentType = request.getParameter("contentType");
		String contentId = request.getParameter("contentId");
		String json = request.getParameter("json");
		
		JSONObject jsObj = new JSONObject();
		
		if ("loadShareModel".equals(action)) {
			
			// contentId can be reportId, dashboardId or a uuid for a storyboard	
			if (!UtilString.isNullOrEmpty(contentId)) {
				// Report and dashboard ids are parsed to integers, while a storyboard is looked up
				// by its string id as given.
				if (isReportType(contentType)) {
					
					loadRwb(UtilInteger.TryParse(contentId));
					
				} else if (isDashboardType(contentType)) {
					
					loadDtf(UtilInteger.TryParse(contentId));
					
				} else if (isStoryboardType(contentType)){
					
					loadStoryboard(contentId);
					
				}

			} 
			
			// Also reached when contentId is blank, so the model then reflects whatever content
			// the form already holds.
			return createShareModelResult(contentType);
			
		} if ("saveShareModel".equals(action)) {
			
			// The JSON carries the share method, content type, recipients, message, version
			// selection and access level that the paths below read.
			DistributeContentModelImpl distributeModel = 
					DistributeContentModelImpl.fromJson(json);
			
			if ("EMAIL".equals(distributeModel.getShareMethod())) {
				return distributeByEmail(distributeModel);
				
			} else if ("DISTRIBUTE".equals(distributeModel.getShareMethod())) {
				return distributeShare(distributeModel);	
			}
			
		} else if ("saveDistributeSecuritySettingsModel".equals(action)) {

			DistributeContentSecurityModel updatedSettings = DistributeContentSecurityModel.fromJson(json);
			
			if (this.isReportType(contentType)) {
				
				// The report must be loaded first because the settings save reads reportWrapper
				// and writes reportHeader.
				this.loadCurrentReport();
				this.saveReportDistributeSecuritySettings(updatedSettings);
				
			} else if (this.isStoryboardType(contentType)) {
				
			} else if (this.isDashboardType(contentType)) {
				
				this.saveDashboardDistributeSecuritySettings(updatedSettings);
				
			}
			
			return createShareModelResult(contentType);
			
		} else if ("saveReportAccessListModel".equals(action)) {
					
			// The JSON holds an accessLevelList array. Reports read it as access level rows;
			// storyboards and dashboards read it as person entries.
			JSONObject accessLevelListObject = new JSONObject(json);
			
			if (this.isReportType(contentType)) {
				
				this.loadCurrentReport();
				this.saveReportAccessList(accessLevelListObject);
				
			} else if (this.isStoryboardType(contentType)) {
				
				// For storyboards and dashboards the owner entry is kept, with its role code
				// forced to DELETE by parsePersonSearchBeans.
				this.saveStoryboardAccessList(this.parsePersonSearchBeans(accessLevelListObject));
				
			} else if (this.isDashboardType(contentType)) {
				
				this.saveDashboardAccessList(this.parsePersonSearchBeans(accessLevelListObject));
									
			}
			
			return createShareModelResult(contentType);
					
		}
		
		return AjaxResult.createResult(jsObj.toString(), "application/json");
	}

	/**
	 * Only a user who can delete the storyboard may change its access list; anyone else gets a
	 * no-access error. The list is saved, the form's copy is reloaded, the owner is reset from the
	 * owner type, and then the storyboard itself is saved. Any step that returns errors throws at
	 * once, so later steps do not run.
	 */
	private void saveStoryboardAccessList(List<PersonSearchBean> accessLevels) throws ActionErrorsException {
		
		
		if (new ShareStoryboardModelImpl(sessionBean, form, form.getSso()).getUserCanDelete()) {
			
			StoryboardProcess process = new StoryboardProcess();
		
			for (PersonSearchBean accessLevel : accessLevels) {
				// OWNER is not a ranked level, so the owner entry is stored as DELETE, the highest
				// rank.
				if ("OWNER".equals(accessLevel.getAccessLevel())) {
					// the owner is saved with DELETE access
					accessLevel.setAccessLevel("DELETE");
				}
			}
			
			// Save the changes to the access levels
			ActionErrors errors = 
					process.savePrivateAccessList(form.getSso().getPrivateAccessList(), accessLevels, form.getSso());
			
			if (errors != null) {
				throw new ActionErrorsException(errors);
			}
			
			// Reloading makes the form's access list match what was just written before the
			// storyboard is saved with it.
			process.loadPrivateAccessList(null, form.getSso());
		
			
			// organisation owned storyboards are owned by the current organisation, otherwise by the author
			if ("ORGANISATION".equals(form.getSso().getStoryboardBean().getOwnerTypeCode())) {					
				form.getSso().getStoryboardBean().setIpOwner(this.sessionBean.getPersonSearchIpOrg());
			} else {
				form.getSso().getStoryboardBean().setIpOwner(form.getSso().getStoryboardBean().getIpAuthor());
			}
			
			
			errors = process.saveStoryboard(form.getSso(), true, false, null, this.sessionBean);
			
			if (errors != null) {
				throw new ActionErrorsException(errors);
			}
			
			
		} else {
			throw new ActionErrorsException(
					"org.apache.struts.action.GLOBAL_MESSAGE",
					new ActionError("mi.text.noaccess"));
		}
		
	}

	/**
	 * Requires delete rights on the dashboard; the parsed person list is handed to the dashboard
	 * process for the current tab as it stands.
	 */
	private void saveDashboardAccessList(List<PersonSearchBean> persons) throws ActionErrorsException {
		if (new ShareDashboardModelImpl(sessionBean, form, reportWrapper).getUserCanDelete()) {
			DashboardProcess.saveAccessList(null, this.form.getCurrentTab().getRgb(), persons, sessionBean, form.getIpOrg());
		} else {
			throw new ActionErrorsException(
					"org.apache.struts.action.GLOBAL_MESSAGE",
					new ActionError("mi.text.noaccess"));
		}
	}

	/**
	 * Used by the email and distribute paths to return the rebuilt share model once sending has
	 * finished.
	 */
	private AjaxResult getShareModelResult(String contentType) throws ActionErrorsException {		
		return createShareModelResult(contentType);	
	}

	/**
	 * True only for the three known content types; a null or unknown type makes the email and
	 * distribute paths throw.
	 */
	private boolean isShareableType(String contentType) {
		return (isStoryboardType(contentType) || isReportType(contentType) || isDashboardType(contentType));
	}
	
	private boolean isDashboardType(String contentType) {
		return dashboardContentType.equals(contentType);
	}
	
	private boolean isStoryboardType(String contentType) {
		return storyboardContentType.equals(contentType);
	}
	
	private boolean isReportType(String contentType) {
		return reportContentType.equals(contentType);
	}

	/**
	 * Builds the share model for the content type and serializes it with org.json's bean
	 * constructor, which reads the model's public getters. Only the report branch reloads content
	 * here; the dashboard model gets reportWrapper as it stands and the storyboard model gets the
	 * form's storyboard object. Any other type returns a failure status.
	 */
	private AjaxResult createShareModelResult(String contentType)
			throws ActionErrorsException {
		
		if (this.isReportType(contentType)) {
			
			// Load the report wrapper for this report we're interested in
			this.loadCurrentReport();
			return AjaxResult.createJSONResult(new JSONObject( 
					new ShareReportModelImpl(this.sessionBean, this.form, this.reportWrapper)));
			
		} else if (this.isDashboardType(contentType)) {
			
			return AjaxResult.createJSONResult(new JSONObject(
				new ShareDashboardModelImpl(this.sessionBean, this.form, this.reportWrapper)));
						
		} else if (this.isStoryboardType(contentType)) {
			
			return AjaxResult.createJSONResult(new JSONObject(
					new ShareStoryboardModelImpl(this.sessionBean, this.form, this.form.getSso())));
				
		} else {
			return AjaxResult.createResult("{\"status\" : \"failure\"}", "application/json");
		}
	}

	/**
	 * Loads the form's report and caches its header. Any later step that reads reportHeader needs
	 * this to have run first in the same request.
	 */
	private void loadCurrentReport()
			throws ActionErrorsException {
		this.reportWrapper = this.loadReportWrapper(form.getReportId());
		this.reportHeader = this.reportWrapper.getReportHeader();
	}

	/**
	 * Reads the PRIVATEREPORTSHARE org parameter. It is true only when Boolean.parseBoolean
	 * accepts the value, that is "true" in any letter case; an error while reading is logged and
	 * counts as false.
	 */
	public boolean isPrivateReportSharingAllowed() {
	    try {
	        if (Boolean.parseBoolean(OrgCache.getInstance().getOrgParm(sessionBean.getPersonSearchIpOrg(), "PRIVATEREPORTSHARE")))
	            return true;
	    } catch (Exception e) {
	        logger.error("Error: " + e, e);
	    }
	    return false;
	}

	/**
	 * Delete rights on the report are required. The parsed list replaces the wrapper's private
	 * access list in memory, and then it is written to the database.
	 */
	private void saveReportAccessList(JSONObject accessLevelListObject) throws ActionErrorsException {

		if (new ShareReportModelImpl(sessionBean, form, reportWrapper).getUserCanDelete()) {
			applyPrivateReportAccessList(accessLevelListObject);		// updates reportWrapper
			this.savePrivateReportAccessLevels(this.reportWrapper);
		} else {
			throw new ActionErrorsException(
					"org.apache.struts.action.GLOBAL_MESSAGE", new ActionError(
							"mi.text.noaccess"));
		}
	}

	/**
	 * Rewrites the report's PRIVATEREPORT access rows in one DB action: it deletes them all, then
	 * inserts each bean in the wrapper's list. The rewrite happens only for a PERSONAL report in
	 * an org that allows private sharing; otherwise nothing changes, but the commit still runs.
	 * Any failure is logged and reported as a report update error, and the finally block
	 * disconnects the action.
	 */
	private void savePrivateReportAccessLevels(ReportWrapperBean rwb) throws ActionErrorsException {			
			AccessLevelManager accessLevelManager = new AccessLevelManager();
			DBAction action = null;
			
			try {
				action = new DBAction();

				// Boolean.valueOf returns true only for "true" in any letter case, and false for a
				// missing parameter.
				if ("PERSONAL".equals(reportHeader.getExternalAccessCode()) && 
						Boolean.valueOf(OrgCache.getInstance().getOrgParm(sessionBean.getPersonSearchIpOrg(), "PRIVATEREPORTSHARE")).booleanValue()) {

					// Deleting first makes the insert a full replacement, so removed entries
					// disappear and rows are not stacked twice.
					accessLevelManager.deleteAccessLevels(action, rwb.getReportId(), "PRIVATEREPORT");
					// Add the report sharing info
					if (rwb.getPrivateReportAccessList() != null) {
						for (AccessLevelBean accessLevel : rwb.getPrivateReportAccessList()) {
							accessLevelManager.insertAccessLevel(action, accessLevel);
						}
					}
				}
				action.commit();
	
			} catch (Exception e) {
				logger.error(e,	e);
				throw new ActionErrorsException(
						"org.apache.struts.action.GLOBAL_MESSAGE", new ActionError(
								"Error updating report"));
			} finally {
				try {
					action.disconnect();
				} catch (Exception e) {
					logger.error(e, e);
				}
			}
	}
	
	/**
	 * Changes only the in-memory wrapper; savePrivateReportAccessLevels is what writes it.
	 */
	private void applyPrivateReportAccessList(JSONObject accessLevelListObject) {
		
		ArrayList<AccessLevelBean> accessLevels = parseAccessLevelBeans(accessLevelListObject);
		reportWrapper.setPrivateReportAccessList(accessLevels);
		
	}

	
	
	/**
	 * Builds PRIVATEREPORT access rows for the current report from accessLevelList. A missing
	 * subjectType, subjectId or accessLevel key makes org.json throw a JSONException. For example,
	 * {subjectType PERSON, subjectId 42, accessLevel OWNER} with no owner flag becomes a PERSON
	 * row for access group id 42 at level EDIT, because OWNER is not a ranked level.
	 */
	private ArrayList<AccessLevelBean> parseAccessLevelBeans(
			JSONObject accessLevelListObject) {
		JSONArray accessLevelList = accessLevelListObject.getJSONArray("accessLevelList");
		ArrayList<AccessLevelBean> accessLevels = new ArrayList<AccessLevelBean>();
		for (int i = 0; i < accessLevelList.length(); i++) {
			JSONObject accessObj = accessLevelList.getJSONObject(i);
			
			// skip the owner entry
			if (accessObj.has("owner") && accessObj.getBoolean("owner")) {
				continue;
			}
			
			AccessLevelBean accessLevel = new AccessLevelBean();
			accessLevel.setAccessSubjectCode(accessObj.getString("subjectType"));
			accessLevel.setAccessGroupId(accessObj.getInt("subjectId"));
			accessLevel.setAccessLevelCode(accessObj.getString("accessLevel"));
			
			if ("OWNER".equals(accessObj.getString("accessLevel"))) {
				accessLevel.setAccessLevelCode("EDIT");
			}
			
			accessLevel.setEntityTypeCode("PRIVATEREPORT");
			accessLevel.setEntityId(reportHeader.getReportId());
			accessLevels.add(accessLevel);
		}
		return accessLevels;
	}
	
	/**
	 * Unlike the report parser, this keeps owner entries. Each entry's accessLevel is copied to
	 * both its access level and its role code; an owner flag then sets the role code to DELETE but
	 * leaves the access level as sent.
	 */
	private ArrayList<PersonSearchBean> parsePersonSearchBeans(
			JSONObject accessLevelListObject) {
		JSONArray accessLevelList = accessLevelListObject.getJSONArray("accessLevelList");
		ArrayList<PersonSearchBean> accessLevels = new ArrayList<PersonSearchBean>();
		for (int i = 0; i < accessLevelList.length(); i++) {
			
			JSONObject accessObj = accessLevelList.getJSONObject(i);
			
			PersonSearchBean accessLevel = new PersonSearchBean();
			// subjectId is stored as the person id even for group subjects, and later code keys
			// groups by this same id.
			accessLevel.setIpPerson(accessObj.getInt("subjectId"));
			accessLevel.setSubjectType(accessObj.getString("subjectType"));
			accessLevel.setAccessLevel(accessObj.getString("accessLevel"));
			accessLevel.setRoleCode(accessObj.getString("accessLevel"));
			
			
			if (accessObj.has("owner") && accessObj.getBoolean("owner")) {
				accessLevel.setRoleCode("DELETE");
			}
			
			
			
			accessLevels.add(accessLevel);
		}
		return accessLevels;
	}

	/**
	 * Writes the report header and removes the report's cached definition in the same DB action,
	 * then commits, so later loads read the new settings. Returns null on success, or one generic
	 * error after logging any failure; the action is disconnected either way.
	 */
	private ActionErrors saveReportHeader() {
 		ActionErrors errors = null;
 		ReportHeaderManager manager = new ReportHeaderManager();
 		ReportHeaderBean header = reportWrapper.getReportHeader();
 		DBAction action = null;
 		try {
 			action = new DBAction();
 			manager.updateReportHeader(action, header);
 			ReportDefinitionCache.getInstance().removeReportDefinition(action,
 					reportWrapper.getReportId());
 			action.commit();
 		} catch (Exception e) {
 			logger.error(e, e);
 			errors = new ActionErrors();
 			errors.add("org.apache.struts.action.GLOBAL_MESSAGE",
 					new ActionError("Error updating report"));
 			return errors;
 		} finally {
 			try {
 				action.disconnect();
 			} catch (Exception e) {
 				logger.error(e, e);
 			}
 		}
 		
 		return errors;
 	}

	
	/////////
	// Distribute Security Settings
	
	public void saveReportDistributeSecuritySettings(
			DistributeContentSecurityModel updatedSettings) throws ActionErrorsException {
		
		// Only users with delete access on the report header may change its distribution settings.
		if (!this.reportWrapper.getReportHeader().userHasDeleteAccess(sessionBean)) {
			throw new ActionErrorsException(
					"org.apache.struts.action.GLOBAL_MESSAGE",
					new ActionError("mi.text.noacces"));
		}
		
		boolean isSubscribeAllowed = false;
		boolean isBroadcastAllowed = false;
		boolean isEmailAllowed = false;
		
		// figure out what access restrictions need to be applied before saving
		isSubscribeAllowed = (sessionBean.getCurrRole().hasFunction("BROADCAST") && this.reportWrapper.getSource().isPermitted(2));
		isBroadcastAllowed = (sessionBean.getCurrRole().hasFunction("REPORTCORPORATE") && this.reportWrapper.getSource().isPermitted(1));
		isEmailAllowed = (sessionBean.getCurrRole().hasFunction("REPORTEMAIL"));
		
		updatedSettings.setBroadcastAllowed(isBroadcastAllowed);
		updatedSettings.setSubscribeAllowed(isSubscribeAllowed);
		updatedSettings.setEmailAllowed(isEmailAllowed);
		
		// Only these three header fields change, but saveReportHeader writes the whole header.
		this.reportHeader.setBroadcastAccessCode(updatedSettings.getBroadcastCode());
		this.reportHeader.setAdhocEmailEnabled(updatedSettings.getEmailEnabled());
		this.reportHeader.setExternalSecurityCode(updatedSettings.getExternalSecurityCode());
		
		
		// save the report header
		ActionErrors errors = this.saveReportHeader();
		if (errors != null) {
			throw new ActionErrorsException(errors);
		}

	}
	
	/**
	 * Requires DELETE access on the current tab. Unlike reports, the allowed flags depend only on
	 * role functions, with no source checks. Only the email flag and the external security code
	 * are copied onto the tab, which is then saved with saveDashboardTab; errors from that save
	 * are thrown.
	 */
	public void saveDashboardDistributeSecuritySettings(DistributeContentSecurityModel updatedSettings) throws ActionErrorsException {
		 if (!DashboardProcess.checkCorpTabAccess(null, this.form.getCurrentTab().getRgb(), sessionBean, "DELETE")) {
			 throw new ActionErrorsException(
					 "org.apache.struts.action.GLOBAL_MESSAGE",
					 new ActionError("mi.text.noaccess"));
		 }
		 DashboardTabForm dtf = this.form.getCurrentTab();
		 
		 boolean isSubscribeAllowed = false;
		 boolean isBroadcastAllowed = false;
		 boolean isEmailAllowed = false;

		 isSubscribeAllowed = sessionBean.getCurrRole().hasFunction("BROADCAST");
		 isBroadcastAllowed = sessionBean.getCurrRole().hasFunction("REPORTCORPORATE");
		 isEmailAllowed = sessionBean.getCurrRole().hasFunction("REPORTEMAIL");

		 updatedSettings.setBroadcastAllowed(isBroadcastAllowed);
		 updatedSettings.setSubscribeAllowed(isSubscribeAllowed);
		 updatedSettings.setEmailAllowed(isEmailAllowed);
		 
		 dtf.setAdhocEmailEnabled(updatedSettings.getEmailEnabled());
		 dtf.setBroadcastSecurityCode(updatedSettings.getExternalSecurityCode());
		 
		 // save the tab
		  ActionErrors errors = DashboardProcess.saveDashboardTab(form, false);
		  if(errors != null) {
			 throw new ActionErrorsException("org.apache.struts.action.GLOBAL_MESSAGE", errors);
		  }
					
	}
	
	
	//////////
	// Distribute By Email
	private AjaxResult distributeByEmail(DistributeContentModelImpl model) throws ActionErrorsException {
		
		// Resolve recipients (resolving groups, emails, etc)
		model.setRecipients(this.resolveRecipients(model));
		
		
		// this produces an error if there are no active users
		this.requireActiveUsers(model.getRecipients());
		
		// By this point the requested recipients have been replaced by resolved people who are
		// active or email-enabled, plus raw addresses, and an empty result has been rejected. The
		// type check runs after that resolution, so an unknown type still fails only here.
		if (this.isShareableType(model.getContentType())) {
			if (this.isStoryboardType(model.getContentType())) {
				this.emailStoryboard(model);
			} else if (this.isReportType(model.getContentType())) {
				this.emailReport(model);
			} else if (this.isDashboardType(model.getContentType())) {
				this.emailDashboard(model);
			}
		} else {
			
			throw new ActionErrorsException(
					"org.apache.struts.action.GLOBAL_MESSAGE", new ActionError(
							"error.share.unable.to.email"));
		}
		
		// After the send, the share model is rebuilt and returned to the client.
		return this.getShareModelResult(model.getContentType());
	}


	/**
	 * Sends the storyboard email directly; a failed send becomes an error only when email is not
	 * sent in the background.
	 */
	private void emailStoryboard(DistributeContentModelImpl model) throws ActionErrorsException {
		
		BroadcastProcessResult result = this.sendAdhocStoryboardEmail(model);
		
		this.checkBroadcastResult(result);
	}

	/**
	 * The report is loaded first because both the access check and the sender read reportWrapper.
	 * A single recipient without access stops the whole send.
	 */
	private void emailReport(DistributeContentModelImpl model) throws ActionErrorsException  {
		
		// Load the report wrapper for this report we're interested in
		this.loadCurrentReport();
		
		this.requireReportAccess(model.getRecipients());
		
		BroadcastProcessResult result = this.sendAdhocReportEmail(model);
		
		this.checkBroadcastResult(result);
	}

	/**
	 * Three checks guard the dashboard email. Recipients denied by the tab's security code stop it
	 * with their names; otherwise each report on the current tab or subtab is checked for its ad
	 * hoc email flag and for recipient access. A report with email turned off fails first, then
	 * any denied recipient. Only when both pass is the broadcast queued, so the email is sent in
	 * the background and not here.
	 */
	private void emailDashboard(DistributeContentModelImpl model) throws ActionErrorsException {
		
		// the recipients have now been resolved. we need to have a way of getting out
		// if one or more of the recipients do not have access
		
		
		HashMap<Integer, PersonSearchBean> deniedRecipients = this.findDashboardDeniedRecipients(model);
		
		// if we have denied users, we want to cut out right here and produce an error
		if (deniedRecipients.size() > 0) {			
			// Always throws, because requireRecipientAccess raises an error for any non-empty
			// collection.
			this.requireRecipientAccess(model, deniedRecipients.values());
		} else {
		
			DashboardTabForm tab = form.getCurrentTab();
			List<ReportGroupEntityBean> entities = null;
			
			if(tab.isSubtabs()) {
				entities = tab.getEntityList(tab.getCurrentSubtabId()); // only check access of current tab (not all)
			} else {
				entities = tab.getEntityList();
			}
			
		 // Keyed by person id, so a recipient denied on several reports is named once.
		 HashMap<Integer, PersonSearchBean> accessDenied = new HashMap<Integer, PersonSearchBean>();
		 Map<PersonSearchBean,String> recipientAccess = null;
		 String adhocDenied = "";

		 for (ReportGroupEntityBean entity : entities) {
			 ReportWrapperBean rwb = tab.getReportForEntity(entity);
			 // Report names are joined with <br/> to build an HTML error message.
			 if (!rwb.getReportHeader().isAdhocEmailEnabled()) {
	    			adhocDenied += "<br/>" + rwb.getReportHeader().getReportName();
			 }
			 
			 recipientAccess = new HashMap<PersonSearchBean, String>();			 
			 // Fills recipientAccess with one status per recipient; any status other than OK
			 // counts as denied.
			 ReportBroadcastProcess.checkReportAccess(rwb, model.getRecipients(), recipientAccess);
			 
			 for(PersonSearchBean recipient : recipientAccess.keySet()) {
				 if(!"OK".equals(recipientAccess.get(recipient))) {
					 accessDenied.put(recipient.getIpPerson(), recipient);
				 }
			 }
		}
		 
		if(!adhocDenied.equals("")) {
			// One more break is added, so two <br/> come before the first report name.
			adhocDenied = "<br/>" + adhocDenied;
			ActionError adhocError = new ActionError("error.share.email.tab.accessdenied", adhocDenied);
		}
			
		
		String accessDeniedMessage = "";
		
		// Each denied recipient's full name follows its own <br/>, in HashMap iteration order.
		if (accessDenied.size() > 0 ){
			for(PersonSearchBean prsnDenied : accessDenied.values()) {
				accessDeniedMessage += "<br/>" + prsnDenied.getFullName();
			}
		}
		
		
		// we can't email if any of the users are ineligible or the adhoc flag is off for any of the tabs
		if (!adhocDenied.equals("")) {
			throw new ActionErrorsException(
					"org.apache.struts.action.GLOBAL_MESSAGE",
					new ActionError("error.share.email.tab.accessdenied",
							adhocDenied));
			
		} else if (!accessDeniedMessage.equals("")) {
			throw new ActionErrorsException(
						"org.apache.struts.action.GLOBAL_MESSAGE",
						new ActionError("error.share.email.tab.accessdenied.users",
								accessDeniedMessage));
				
		}
			
		// call the background process to email the tab
		enqueueBroadcast(model);
		
		}
		
	}


	/**
	 * Also sets the reportGroup field to the current tab's group. The tab must have ad hoc email
	 * turned on, and a null flag counts as off. The broadcast security code chooses the check:
	 * UNSECURE denies nobody; USERVALIDATE denies anyone without READ access to the tab in the
	 * session org; USERLOGIN, also used when the code is null, denies any recipient that is
	 * neither PERSON nor GROUP, such as an EMAIL entry. Any other code denies nobody.
	 */
	private HashMap<Integer, PersonSearchBean> findDashboardDeniedRecipients(DistributeContentModelImpl model) throws ActionErrorsException {
		
		HashMap<Integer, PersonSearchBean> deniedRecipients = new HashMap<Integer, PersonSearchBean>();
		
		// Load the dashboard tab wrapper for this tab we're interested in
		DashboardTabForm tab = this.form.getCurrentTab();
		this.reportGroup = tab.getRgb();
		
		// make sure the dashboard can be shared
		if(!(tab.getRgb().isAdhocEmailEnabled() != null && tab.getRgb().isAdhocEmailEnabled())) {
			throw new ActionErrorsException("org.apache.struts.action.GLOBAL_MESSAGE", 
					new ActionError("mi.text.noaccess"));
		}
		
		
							
		String securityCode = this.reportGroup.getBroadcastSecurityCode();
		if (securityCode == null) {
			securityCode = "USERLOGIN";
		}

		if ("UNSECURE".equals(securityCode)) {
			// there is no need to determine access checks
			
		} else if ("USERVALIDATE".equals(securityCode)) {
			for (PersonSearchBean person : model.getRecipients()) {
				if (!DashboardProcess.checkCorpTabAccess(null, this.reportGroup.getGroupId(), person, sessionBean.getPersonSearchIpOrg(), "READ") ) {
					deniedRecipients.put(person.getIpPerson(), person);	
				}
			}
		} else if ("USERLOGIN".equals(securityCode)) {
			for (PersonSearchBean person : model.getRecipients()) {
				if (!("PERSON".equals(person.getSubjectType()) || "GROUP".equals(person.getSubjectType()))) {
					deniedRecipients.put(person.getIpPerson(), person);
				}
			}	
		}
		
		return deniedRecipients;
	}


	
	
	/**
	 * Fails with a no-recipient error on an empty list, then expands groups and keeps only active
	 * or email-enabled people and raw addresses.
	 */
	private ArrayList<PersonSearchBean> resolveRecipients(
			DistributeContentModelImpl model) throws ActionErrorsException {
		
		// make sure there is at least one recipient
		this.requireRecipients(model.getRecipients());
		
		// this deals with the resolution of group recipients (since it could contain non-live users)
		ArrayList<PersonSearchBean> liveRecipients = null;
		liveRecipients = resolveActiveRecipients(model.getRecipients());

		return liveRecipients;
	}

	
	/**
	 * True when the loaded report is the one the form is showing; this flag is passed to the
	 * report email sender.
	 */
	private boolean isReportDisplayed() {
		 return reportWrapper.getReportHeader().getReportId().equals(form.getDisplayReportId());
	 }

	
	/**
	 * Groups are not expanded here. Groups are kept as given, keyed by their id; PERSON recipients
	 * are reloaded from the database; other subject types such as EMAIL are dropped. Person and
	 * group ids share one key space, so a person whose id matches a group's id replaces that
	 * group.
	 */
	private Map<Integer, PersonSearchBean> expandRecipientGroups(List<PersonSearchBean> recipients) throws ActionErrorsException {
		
		ArrayList<Integer> personIds = new ArrayList<Integer>();
		Map<Integer, PersonSearchBean> resolvedRecipients = new HashMap<Integer, PersonSearchBean>();
		
		
		// loop through the recipients, and make a list of all the individual and group recipients
		for (PersonSearchBean recip : recipients) {	
			if ("PERSON".equals(recip.getSubjectType())) {
				personIds.add(recip.getIpPerson());
									
			} else if ("GROUP".equals(recip.getSubjectType())) {									
				resolvedRecipients.put(recip.getIpPerson(), recip);
			}
		}

		// load the people, they replace any group with the same id
		resolvedRecipients.putAll(PersonProcess.loadPersonSearchBeans(null, personIds));
		
		return resolvedRecipients;
	}

	/**
	 * Throws a no-recipient error when the list is empty; otherwise it does nothing.
	 */
	private void requireRecipients(ArrayList<PersonSearchBean> recipients) throws ActionErrorsException {
		if(recipients.size()==0){
			ActionErrors errors = new ActionErrors();
			errors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.email.norecipient"));
			
			if(errors != null) {
				throw new ActionErrorsException(errors);
			}
		}	
	}
	 
	/**
	 * Fills the form's own email broadcast bean in place rather than a copy. A null body or
	 * subject becomes an empty string, and the format code is copied as it is.
	 */
	private ReportBroadcastBean populateEmailBroadcast(DistributeContentModelImpl model) {
		
		// the email settings are kept on form.getEmailRbb()
		ReportBroadcastBean broadcastBean = this.form.getEmailRbb();
		
		broadcastBean.setBodyText(model.getBodyText() != null ? model.getBodyText() : "");
		broadcastBean.setBroadcastCode(model.getContentEmailFormat());
		broadcastBean.setSubjectLine(model.getSubjectText() != null ? model.getSubjectText() : "");
		
		return broadcastBean;
	}
	
	/**
	 * Each group is flattened to its members, and each person is reloaded and kept only if active
	 * or email-enabled. EMAIL entries with no person id are kept as given, keyed by address.
	 * Keying by person id and by address removes duplicates, so a person listed directly and
	 * through a group appears once. The result lists people first and then raw addresses, each in
	 * HashMap order.
	 */
	private ArrayList<PersonSearchBean> resolveActiveRecipients(ArrayList<PersonSearchBean> requestedRecipients) throws ActionErrorsException {
		
		// need to resolve recipients here because the recipient might be a group of users.
		HashMap<Integer, PersonSearchBean> resolvedRecipients = new HashMap<Integer, PersonSearchBean>();
		HashMap<String,PersonSearchBean> recipientEmailAddresses = new HashMap<String,PersonSearchBean>();
		PersonSearchBean resolvedRecipient = null;
		
		for(PersonSearchBean recipient : requestedRecipients) {
			if ("GROUP".equals(recipient.getSubjectType())) {
				
				List<AccessGroupFlatBean> ags = new ArrayList<AccessGroupFlatBean>();
				ActionErrors errors = MIReportProcess.loadAccessGroupFlat(null, recipient.getIpPerson(), ags);
				if (errors != null) {
					throw new ActionErrorsException(errors);
				}
				
				for(int i = 0; i < ags.size(); i++) {
					AccessGroupFlatBean ag = ags.get(i);
					resolvedRecipient = PersonProcess.loadPersonSearchBean(null, ag.getIpPerson());
					
					if (resolvedRecipient.isActiveOrEmailEnabled()) {
						resolvedRecipients.put(ag.getIpPerson(), resolvedRecipient);
					}
				}
							
			} else if(recipient.getIpPerson() == null && "EMAIL".equals(recipient.getSubjectType())) {
				recipientEmailAddresses.put(recipient.getEmailAddress(), recipient);
			} else {
				resolvedRecipient = PersonProcess.loadPersonSearchBean(null, recipient.getIpPerson());
				
				if (resolvedRecipient.isActiveOrEmailEnabled()) {
					resolvedRecipients.put(recipient.getIpPerson(), resolvedRecipient);
				}
			}
		}
		
		
		ArrayList<PersonSearchBean> finalRecipients = new ArrayList<PersonSearchBean>(resolvedRecipients.values());
		
		// add email recipients
		finalRecipients.addAll(recipientEmailAddresses.values());
		
		return finalRecipients;
		
	}
	
	/**
	 * Throws when nothing is left to send to; callers run it after inactive people have been
	 * removed.
	 */
	private void requireActiveUsers(Collection<PersonSearchBean> activeRecipients) throws ActionErrorsException {
		if (activeRecipients.isEmpty()) {
			throw new ActionErrorsException("org.apache.struts.action.GLOBAL_MESSAGE",
							   new ActionError("error.share.unable.to.email.no.active.users"));
		}
		
	}


	/**
	 * Gets one status per recipient from the four-argument access check and throws its own errors
	 * first. Every recipient without an OK status, including one with no entry at all, is named.
	 * For example, two denied people produce " A, B," with a space before each name and a comma
	 * after it.
	 */
	private void requireReportAccess(List<PersonSearchBean> allRecipients) throws ActionErrorsException {
		ActionErrors errors = null;
		Map<PersonSearchBean, String> recipientResults = new HashMap<PersonSearchBean, String>();
		
		errors = ReportBroadcastProcess.checkReportAccess(reportWrapper, allRecipients, recipientResults, true);
		
		if (errors != null) {
			throw new ActionErrorsException(errors);
		}
		
		String accessDeniedMessage = "";
    	
		// Iterate recipients, get the ones who we cannot send this report to, and fail.
		for (PersonSearchBean recipient : allRecipients) {
			if (!"OK".equals(recipientResults.get(recipient))) {
				accessDeniedMessage += " " + recipient.getFullName() + ",";
			}
		}
    		
		if (!UtilString.isNullOrEmpty(accessDeniedMessage)) {
			throw new ActionErrorsException(
					"org.apache.struts.action.GLOBAL_MESSAGE", new ActionError(
							"error.distribute.tab.accessdenied",
							accessDeniedMessage));
		}
	}

	/**
	 * When the org's EMAILBACKGROUND parameter is "yes", the result is ignored because the send
	 * happens in the background. Otherwise the result is stored on the form, and a failure throws
	 * with its description. If OrgCache cannot be obtained, the non-background handling is used.
	 */
	private void checkBroadcastResult(BroadcastProcessResult broadcastResult) throws ActionErrorsException {
		ActionErrors error = null;
		
		OrgCache oc = null;
		try{
			oc = OrgCache.getInstance();
		}catch(Exception e){
			e.printStackTrace();
		}
		
		if(oc == null || !"yes".equals(oc.getOrgParm(sessionBean.getPersonSearchIpOrg(), "EMAILBACKGROUND"))){
			form.setBroadcastResult(broadcastResult);
			if (broadcastResult.isSuccess() == false) {
				error = new ActionErrors();
				ActionError actionError = new ActionError(
						"error.email.failed.send", new Object[]{broadcastResult.getDescription()});
				error.add("org.apache.struts.action.GLOBAL_MESSAGE", actionError);
				if (error != null)
					throw new ActionErrorsException(error);
			}
		}
	}

	
	/**
	 * The form's current wrapper is reused only when the requested id equals both the displayed id
	 * and that wrapper's own id. Otherwise the method loads the report, its related reports and
	 * the user's bookmarks for the session org, throwing on the first error, and loads instance
	 * filters unless the role is a guest.
	 */
	private ReportWrapperBean loadReportWrapper(Integer reportId) throws ActionErrorsException {
		// reuse the current report when it is the displayed one, otherwise load it from the database
		if (form.getDisplayReportId().equals(reportId) && form.getDisplayReportId().equals(form.getCurrentRwb().getReportId())) {
			return form.getCurrentRwb();
		} else {
			ReportWrapperBean rwb = new ReportWrapperBean(sessionBean.getPersonSearchIpOrg());
			
			ActionErrors errors = MIReportProcess.loadReport(null, reportId, rwb);
			if (errors != null) {
				throw new ActionErrorsException(errors);
			}
			
			errors = MIReportProcess.loadRelatedReports(null, rwb, sessionBean, false); 
			if (errors != null) {
				throw new ActionErrorsException(errors);
			}
			
			errors = BookmarkProcess.loadReportBookmarks(null, rwb, sessionBean.getPrsnBean().getIpPerson(), sessionBean.getPersonSearchIpOrg());
			if (errors != null) {
				throw new ActionErrorsException(errors);
			}

			if (!sessionBean.getCurrRole().isGuest()) {					
				MIReportProcess.loadInstanceFilters(rwb, sessionBean.getPrsnBean().getIpPerson());
			}
			return rwb;
		}
	}
	 
	/**
	 * applyShareVersion may replace reportWrapper, so it must run before the wrapper is passed to
	 * the sender. A record for the session user, built from session data, is passed along with the
	 * recipients.
	 */
	private BroadcastProcessResult sendAdhocReportEmail(
			DistributeContentModelImpl model) throws ActionErrorsException {
		
		ReportBroadcastProcess process = new ReportBroadcastProcess();
		PersonSearchBean currentRecipient = createCurrentUserRecipient();
		
		applyShareVersion(model);
		
		BroadcastProcessResult broadcastResult = process.emailReportAdhoc(
				null,
				reportWrapper,
				populateEmailBroadcast(model),
				model.getRecipients(),	
				isReportDisplayed(),
				this.sessionBean.getUserLocalTimeZoneCode(),			
				currentRecipient,
				httpSession.getServletContext(),
				sessionBean.getRemoteHost(),
				true,
				model.getShareVersionSelection(),
				sessionBean.getPersonSearchIpOrg()
			);
		
		return broadcastResult;
	}

	/**
	 * Sends the form's storyboard object with the filled email settings. Unlike the report path,
	 * no version selection is applied.
	 */
	private BroadcastProcessResult sendAdhocStoryboardEmail(DistributeContentModelImpl model) throws ActionErrorsException {
		
		
		PersonSearchBean currentRecipient = createCurrentUserRecipient();
		
		BroadcastProcessResult result = ReportBroadcastProcess.emailStoryboardAdhoc(
				null,
				this.form.getSso(),
				populateEmailBroadcast(model),
				model.getRecipients(),
				this.sessionBean.getUserLocalTimeZoneCode(),			
				currentRecipient,
				this.httpSession.getServletContext(),
				this.sessionBean.getRemoteHost(),
				true,
				this.sessionBean.getPersonSearchIpOrg());
	

		return result;
	}
	


	/**
	 * Sets the session user as sender, wraps the session, form and model in a queue item, and
	 * hands it to the shared execution queue. The listener does nothing on completion and the
	 * method always returns null, so callers learn nothing about the send's outcome.
	 */
	private BroadcastProcessResult enqueueBroadcast(
			DistributeContentModelImpl model) throws ActionErrorsException {
		
		model.setSender(createCurrentUserRecipient());
		
		final BroadcastQueueItem item = 
				new BroadcastQueueItem(this.sessionBean, this.form, model);
		
		item.addListener(new QueueListener() {
			
			@Override
			public void complete(Object result) {
				
			}
		});
		
        ExecutionQueue eng = ExecutionQueue.getInstance();
        eng.enqueueItem(item);

        return null;
	}

	/**
	 * Builds a PERSON record for the session user, with the email address loaded for their person
	 * id and names taken from the session's person bean.
	 */
	private PersonSearchBean createCurrentUserRecipient() {
		String sender = MIReportProcess.loadEmailAddress(null, sessionBean.getPrsnBean().getIpPerson());
		
		PersonSearchBean currentUser = new PersonSearchBean();		
		currentUser.setSubjectType("PERSON");
		currentUser.setIpPerson(sessionBean.getPrsnBean().getIpPerson());
		currentUser.setFullName(sessionBean.getPrsnBean().getFormattedFullName());
		currentUser.setFirstName(sessionBean.getPrsnBean().getFirstName());
		currentUser.setLastName(sessionBean.getPrsnBean().getLastName());
		currentUser.setEmailAddress(sender);
		
		return currentUser;
	}

	
	/**
	 * Picks a bookmark if the version selection names one, then resets the report or sets it up to
	 * match that choice.
	 */
	private void applyShareVersion(DistributeContentModelImpl model) throws ActionErrorsException {
		
		ReportInstanceBean version = this.findBookmarkInstance(model);
		
		this.prepareReportForShare(version, model);
	}

	/**
	 * The selection format is BOOKMARK|<instance id>. For example, BOOKMARK|57 returns the loaded
	 * bookmark whose instance id is 57. A non-numeric id is swallowed and gives null, as do an id
	 * with no matching bookmark and any other selection.
	 */
	private ReportInstanceBean findBookmarkInstance(DistributeContentModelImpl model) throws ActionErrorsException {
		if (model.getShareVersionSelection() != null &&	model.getShareVersionSelection().startsWith("BOOKMARK|")) {
			
			Integer instanceId = null;
			
			try {
				instanceId = Integer.valueOf(model.getShareVersionSelection().substring("BOOKMARK|".length()));
				
			} catch (Exception e) {
			}
			
			if (instanceId != null) {
				for (ReportInstanceBean bookmark : this.reportWrapper.getBookmarks()) {
					if (instanceId.equals(bookmark.getReportInstanceId())) {
						return bookmark;
					}
				}
			}
		}
		
		return null;
	}

	/**
	 * With a bookmark, the displayed report is reloaded and set up for that bookmark. With no
	 * bookmark and any selection other than CURRENT, null included, the displayed report is
	 * reloaded and its prompt filters, drill-down map and drill-anywhere state are reset. CURRENT
	 * keeps the wrapper as loaded. When loadReportWrapper returns the form's current wrapper
	 * itself, these changes also apply to the form's report.
	 */
	private void prepareReportForShare(ReportInstanceBean reportInstance, DistributeContentModelImpl model) throws ActionErrorsException {
		
		if (reportInstance != null) {
			
			this.reportWrapper  = loadReportWrapper(this.form.getDisplayReportId());
			ActionErrors errors = BookmarkProcess.setupReportForBookmark(null,
					 reportWrapper, reportInstance.getReportInstanceId());
			
			if (errors != null) {
				throw new ActionErrorsException(errors);
			}
			
		} else if (!"CURRENT".equals(model.getShareVersionSelection())) {
			// soft reset the report for shared use
			this.reportWrapper = loadReportWrapper(this.form.getDisplayReportId());
			
			this.reportWrapper.resetPromptFilters();
			this.reportWrapper.setDrillDownMap(null);
			this.reportWrapper.resetDrillAnywhereObject();
		} 
		
		if (this.reportWrapper != null) {
			MIReportProcess.loadReportMarker(this.reportWrapper, null);			
		}
		
	}
	
	
	/**
	 * Unlike email, recipients are not resolved up front here; each content type sorts them by
	 * access in its own way.
	 */
	private AjaxResult distributeShare(DistributeContentModelImpl model) throws ActionErrorsException {
		
		// make sure there is at least one recipient
		this.requireRecipients(model.getRecipients());
		
		if (this.isShareableType(model.getContentType())) {
			if (this.isStoryboardType(model.getContentType())) {
				this.distributeStoryboard(model);
			} else if (this.isDashboardType(model.getContentType())) {
				this.distributeDashboard(model);
			} else if (this.isReportType(model.getContentType())) {
				this.distributeReport(model);
			}
		} else {
			throw new ActionErrorsException(
					"org.apache.struts.action.GLOBAL_MESSAGE", new ActionError(
							"error.share.unable.to.email"));
		}
		
		return this.getShareModelResult(model.getContentType());
	}
	

	/**
	 * Sorts recipients by report access. For a private report, a valid level plus edit rights
	 * merges the distributed access into the private list and saves it; without them, the call
	 * fails for any recipient who lacks access. The report is then delivered to recipients with
	 * access, and any denied recipients are reported last.
	 */
	private void distributeReport(DistributeContentModelImpl model)
			throws ActionErrorsException {

		// Load the report wrapper for this report we're interested in
		this.loadCurrentReport();
				
		DistributeUserAccessModel accessModel = 
				buildReportAccessModel(model);
		
				
		ShareReportModelImpl shareReportModel = new ShareReportModelImpl(this.sessionBean, this.form, this.reportWrapper);
		
		if (shareReportModel.getIsPrivate()) {
			// if the access level is appropriate for the user to distribute the report and they are allowed 
			// to edit the private report
			if (isValidAccessLevel(model.getDistributeAccessLevel()) && 
					shareReportModel.getUserCanEdit()) {
				
				// apply the distributed rights to the private report before distributing
				Map<Integer, AccessLevelBean> newAccessMap = accessModel.getAccessMap();
				// Keyed by access group id, so each subject keeps one row: existing rows go in
				// first, and new ones replace them only when they rank higher. For example,
				// existing READ and distributed EDIT keep EDIT, while existing DELETE and
				// distributed EDIT keep DELETE.
				Map<Integer, AccessLevelBean> combinedAccessMap = new HashMap<Integer, AccessLevelBean>();
				
				// apply all the existing access to the report access map
				for (AccessLevelBean access : reportWrapper.getPrivateReportAccessList()) {
					combinedAccessMap.put(access.getAccessGroupId(), access);
				}
				
				// loop through all the map of access levels that need to change for final
				// apply to private report
				for (AccessLevelBean access : newAccessMap.values()) {
					// see if this user has any existing access
					AccessLevelBean existingAccess = combinedAccessMap.get(access.getAccessGroupId());
					
					if (existingAccess != null) {
						// Throws if either level is not a ranked code.
						if (this.isHigherAccessLevel(access, existingAccess)) {
							// apply the new access as it is higher
							combinedAccessMap.put(access.getAccessGroupId(),  access);
							
						} else {
							// do nothing, maintain existing access.
						}
					} else {
						// apply the access to the combined map
						combinedAccessMap.put(access.getAccessGroupId(), access);
					}
				}
				
				
				// convert the map back to a list so we can assign the final update
				// on the access list
				ArrayList<AccessLevelBean> finalAccess = new ArrayList<AccessLevelBean>();
				for (AccessLevelBean access : combinedAccessMap.values()) {
					finalAccess.add(access);
				}
				
				reportWrapper.setPrivateReportAccessList(finalAccess);
				this.savePrivateReportAccessLevels(reportWrapper);

			} else {
				// throw an exception error that they don't have rights to distribute
				// for the private report
				this.requireReportAccess(accessModel.getUsersAndGroupsWithAccess());
			}

		}
		
		// if we didn't throw an error for the private report, we distribute to all the recipients
		this.distributeReportToRecipients(model, accessModel);
		
		// Runs after delivery, so allowed recipients have already received the report when the
		// error for the denied ones is raised.
		this.requireRecipientAccess(model, accessModel.deniedAccess.values());
		
	}

	/**
	 * Runs the access-level check for one person on one report. Any exception is swallowed and
	 * counts as no access.
	 */
	private boolean hasUserReportAccess(Integer reportId, Integer personId) throws ActionErrorsException {
		List<Integer> reportIds = new ArrayList<Integer>();
		reportIds.add(reportId);
		
		try {		
			UserReportAccessCheckProcess process = new UserReportAccessCheckProcess(null, reportIds, null, sessionBean.getOrgBean().getIpOrg(),
					sessionBean.getPersonSearchIpOrg(), personId, null);
			
			return process.checkReportAccessWithAccessLevel(null, reportId, false);
		} catch (Exception e) {
			
		}
		
		return false;
	}
	

	/**
	 * Runs the group access check for one group on one report. Any exception is swallowed and
	 * counts as no access.
	 */
	private boolean hasGroupReportAccess(Integer reportId, Integer groupId) throws ActionErrorsException {
		List<Integer> reportIds = new ArrayList<Integer>();
		reportIds.add(reportId);
		
		try {		
			GroupReportAccessCheckProcess process = new GroupReportAccessCheckProcess(null, reportIds, null, sessionBean.getOrgBean().getIpOrg(),
					sessionBean.getPersonSearchIpOrg(), groupId);
			
			return process.checkReportAccess(null, reportId, false);
		} catch (Exception e) {
			
		}
		
		return false;
	}

	private void distributeStoryboard(DistributeContentModelImpl model) throws ActionErrorsException {
		// only read access is checked to distribute a storyboard
		
		// Make a map of all the users who have access to the storyboard
		// We load the people after that and test active
		DistributeUserAccessModel accessModel = buildStoryboardAccessModel(model);
		HashMap<Integer, PersonSearchBean> allPeople = null;
		ArrayList<PersonSearchBean> recipients = null; // active recipients
			
		// expand any groups for the distribution
		allPeople = this.flattenAndAddGroupMembers(accessModel.getGroupsWithAccess() );
		allPeople.putAll(accessModel.getUsersWithAccessMap());
			
		recipients = activeRecipientList(PersonProcess.loadPersonSearchBeans(null, allPeople.keySet()));
			
		// The empty-recipient error is raised only when nobody was denied; otherwise the access
		// error below names the denied people.
		if (accessModel.deniedAccess.isEmpty()) {
			this.requireActiveUsers(recipients);
		}

		// Delivery happens before the denied check, so permitted people receive the storyboard
		// even when the call ends in an error.
		this.distributeStoryboardToRecipients(model, recipients);
		
		this.requireRecipientAccess(model, accessModel.deniedAccess.values());
	}

	/**
	 * Recipients are reloaded without expanding groups. For a private tab the user can delete,
	 * every recipient gets the distributed level, and only new entries or upgrades over existing
	 * access are saved. Groups are then flattened, inactive entries dropped, and the tab
	 * distributed; anyone the dashboard process reports as still needing access causes an error
	 * afterwards.
	 */
	private void distributeDashboard(DistributeContentModelImpl model) throws ActionErrorsException {
		
		ShareModel shareModel = new ShareDashboardModelImpl(this.sessionBean, this.form, this.reportWrapper);
		
		// resolve the people and groups for the distribution
		Map<Integer, PersonSearchBean> allPeople = this.expandRecipientGroups((List<PersonSearchBean>) model.getRecipients());
		
		if (shareModel.getUserCanDelete() && shareModel.getIsPrivate()) {	
			
			// apply the distributing access level to the people being shared to
			this.applyAccessLevel(allPeople, model.getDistributeAccessLevel());
			
			Map<Integer,PersonSearchBean> existingAccessLevels = this.loadPrivateDashboardAccess(model);
			Map<Integer,PersonSearchBean> newAccessLevels = this.getAccessUpgrades(existingAccessLevels, allPeople);
			
			// we need to find the access levels which require upgrading and and apply the changes
			this.addDashboardAccess(newAccessLevels, model);
			
		} 
		
		// Only active entries are kept, and an inactive group is dropped before its members are
		// looked at.
		allPeople = this.flattenActiveRecipients(allPeople);
		this.requireActiveUsers(allPeople.values());
		
		// collects the users who still require access
		ArrayList<PersonSearchBean> userRequiringAccess = new ArrayList<PersonSearchBean>();
		
		DashboardProcess.distributeDashboard(this.form.getCurrentTab().getRgb(), allPeople, 
				this.form.getIpPrimaryOrg(),  userRequiringAccess, model.getMessage(),
				this.form, this.sessionBean);
		
		// report any users who still require access
		this.requireRecipientAccess(model, userRequiringAccess);
	}
	
	/**
	 * Loads the tab's current private access for users and groups, keyed by id, without flattening
	 * groups. Any failure becomes a load-access error, and the action is disconnected in the
	 * finally block.
	 */
	private Map<Integer,PersonSearchBean> loadPrivateDashboardAccess(DistributeContentModelImpl model) throws ActionErrorsException {
		DBAction action = null;
		
		try {
			action = new DBAction();
			return MIAdminProcess.loadPrivateDashUsersAndGroupsUnflattened(action, model.getContentId());
			
		} catch (Exception e) {
			throw new ActionErrorsException(
					"org.apache.struts.action.GLOBAL_MESSAGE", new ActionError(
							"error.share.unable.to.load.dashboard.access"));
		
		} finally {
			try {
				action.disconnect();
			} catch (Exception e) {
				logger.error(e, e);
			}
		}
	}


	// an access upgrade is where the new access level is higher than the old level
	private Map<Integer,PersonSearchBean> getAccessUpgrades(Map<Integer,PersonSearchBean> oldAccess, Map<Integer,PersonSearchBean> newAccess) throws ActionErrorsException {
		// Keeps a new entry when its id had no access before or when its rank is higher. For
		// example, old EDIT and new DELETE is kept, while old EDIT and new UPDATE is not, because
		// both rank 1. An invalid level on either side throws.
		Map<Integer,PersonSearchBean> accessUpgrade = new HashMap<Integer,PersonSearchBean>();
		
		for (Integer recipientId : newAccess.keySet()) {
			PersonSearchBean oldPrsnSB = oldAccess.get(recipientId);
			PersonSearchBean newPrsnSB = newAccess.get(recipientId);
			
			if (oldPrsnSB != null) {
				// check if the new access level is more permissive
				if (this.isHigherAccess(newPrsnSB, oldPrsnSB)) {
					// new has more permissive access
					accessUpgrade.put(newPrsnSB.getIpPerson(), newPrsnSB);
					
				} else {
					// old is more permissive, do nothing
				}
			
			} else {
				accessUpgrade.put(newPrsnSB.getIpPerson(), newPrsnSB);	
			}
		}
		
		return accessUpgrade;
	}

	/**
	 * Only active entries are used. An active group expands to its flattened members, skipping ids
	 * of zero or less, and each member is reloaded and kept if found; people are kept as given.
	 * Keys are person ids, so a person reached twice appears once.
	 */
	private Map<Integer,PersonSearchBean> flattenActiveRecipients(Map<Integer, PersonSearchBean> recipients) throws ActionErrorsException {
		Map<Integer,PersonSearchBean> flatRecipients = new HashMap<Integer,PersonSearchBean>();
		
		for (PersonSearchBean prsnSB : recipients.values()) {
			if (prsnSB.isActive()) {
				if ("GROUP".equals(prsnSB.getSubjectType())) {
					
					List<AccessGroupFlatBean> ags = new ArrayList<AccessGroupFlatBean>();
					ActionErrors errors = MIReportProcess.loadAccessGroupFlat(null, prsnSB.getIpPerson(), ags);
					if (errors != null) {
						throw new ActionErrorsException(errors);
					}

					
					for (int i = 0; i < ags.size(); i++) {
						AccessGroupFlatBean ag = ags.get(i);
						if (ag.getIpPerson().intValue() > 0) {
							PersonSearchBean activeUserSB = new PersonSearchBean();
							activeUserSB = PersonProcess.loadPersonSearchBean(null, ag.getIpPerson());
							if (activeUserSB != null) {
								flatRecipients.put(activeUserSB.getIpPerson(), activeUserSB);	
							}
						}
					}
				} else {
					flatRecipients.put(prsnSB.getIpPerson(), prsnSB);
				}
			}	
		}
		
		return flatRecipients;
		
	}

	
	/**
	 * Adds one insert-marked access row per entry to the current tab's access map, using the
	 * entry's level, subject type and id, then saves the tab's access.
	 */
	private void addDashboardAccess(Map<Integer,PersonSearchBean> newAccess, DistributeContentModelImpl model) {
		for (PersonSearchBean prsnSB : newAccess.values()) {
			AccessLevelBean accessSave = new AccessLevelBean();
			accessSave.setEntityId(model.getContentId());
			accessSave.setEntityTypeCode("REPORTGROUP");
			accessSave.setAccessLevelCode(prsnSB.getAccessLevel());
			accessSave.setAccessSubjectCode(prsnSB.getSubjectType());
			accessSave.setAccessGroupId(prsnSB.getIpPerson());
			accessSave.setEBChangeStat(EntityBean.EBC_INSERT);
						
			this.form.getCurrentTab().addToAccessMap(accessSave);			
		}
		
		// save the access changes
		DashboardProcess.saveDashboardTabAccess(this.form.getCurrentTab(),null);
		
	}


	/**
	 * Uses a strictly greater rank, so equal ranks such as EDIT and UPDATE return false. An
	 * unranked level on either side throws instead of returning false.
	 */
	private boolean isHigherAccess(PersonSearchBean forCheck,
			PersonSearchBean comparison) throws ActionErrorsException {
		if (isValidAccessLevel(forCheck.getAccessLevel()) && isValidAccessLevel(comparison.getAccessLevel())) {
			return (accessLevelRanks.get(forCheck.getAccessLevel()) > accessLevelRanks
					.get(comparison.getAccessLevel()));
		} else {
			throw new ActionErrorsException(
					"org.apache.struts.action.GLOBAL_MESSAGE",
					new ActionError("error.share.invalid.access.level"));
		}
	}
	
	/**
	 * Same comparison for access level rows; it also logs both codes before throwing.
	 */
	private boolean isHigherAccessLevel(AccessLevelBean forCheck,
			AccessLevelBean comparison) throws ActionErrorsException {
		if (isValidAccessLevel(forCheck.getAccessLevelCode()) && isValidAccessLevel(comparison.getAccessLevelCode())) {
			return (accessLevelRanks.get(forCheck.getAccessLevelCode()) > accessLevelRanks
					.get(comparison.getAccessLevelCode()));
		} else {
			logger.error("Error: Invalid access level " + forCheck.getAccessLevelCode() + " or " + comparison.getAccessLevelCode());
			throw new ActionErrorsException(
					"org.apache.struts.action.GLOBAL_MESSAGE",
					new ActionError("error.share.invalid.access.level"));
		}
	}

	/**
	 * Overwrites every recipient's level in place, and does nothing when the level is unranked.
	 */
	private void applyAccessLevel(Map<Integer, PersonSearchBean> allPeople,
			String distributeAccessLevel) throws ActionErrorsException {
		
		if (isValidAccessLevel(distributeAccessLevel)) {
			for (PersonSearchBean recipient : allPeople.values()) {
				recipient.setAccessLevel(distributeAccessLevel);
			}
		}
		
	}

	/**
	 * Valid means READ, EDIT, UPDATE or DELETE; null is not valid.
	 */
	private boolean isValidAccessLevel(String distributeAccessLevel) {
		return accessLevelRanks.containsKey(distributeAccessLevel);
	}

	/**
	 * Each recipient is checked for READ access to the storyboard. Denied recipients go to the
	 * denied map; the others go to the group or user map by subject type, keyed by id. No
	 * recipient is put in a grant map here.
	 */
	private DistributeUserAccessModel buildStoryboardAccessModel(
			DistributeContentModelImpl model) throws ActionErrorsException { 
		DistributeUserAccessModel accessModel = new DistributeUserAccessModel(model.getContentId(), model.getDistributeAccessLevel());
		for (PersonSearchBean person : model.getRecipients()) {
			
			StoryboardProcess process = new StoryboardProcess();
			
			boolean personAccess = process.storyboardAccess(null, this.form.getSso().getStoryboardBean(), 
					this.sessionBean, "READ", person, this.form.getIpOrg());
			
			if (!personAccess) {
				accessModel.deniedAccess.put(person.getIpPerson(), person);
			} else {
				if ("GROUP".equals(person.getSubjectType())) {
					accessModel.groupsWhoCanAccess.put(person.getIpPerson(), person);
				} else {
					accessModel.usersWhoCanAccess.put(person.getIpPerson(), person);
				}
			}
		}
		
		return accessModel;
	}

	
	/**
	 * Recipients who already pass the report check go to the users or groups that have access.
	 * Those who fail are checked again with the access-level process: a pass puts them in the
	 * to-grant map and a fail in the denied map. Each recipient is put in one map, keyed by id.
	 */
	private DistributeUserAccessModel buildReportAccessModel(
			DistributeContentModelImpl model) throws ActionErrorsException { 
		DistributeUserAccessModel accessModel = new DistributeUserAccessModel(this.reportHeader.getReportId(), model.getDistributeAccessLevel());
		for (PersonSearchBean person : model.getRecipients()) {
			if (! "GROUP".equals(person.getSubjectType())) {
				boolean personAccess = MIReportProcess.checkUserAccess(null, this.reportWrapper, 
						person, false, this.sessionBean);
				if (!personAccess) {
					// the user doesn't have report access and we need to figure out if we can give access to the user
					// fire the access check process so we can figure out if what the user has and give it to them
					if (hasUserReportAccess(this.reportWrapper.getReportHeader().getReportId(), person.getIpPerson())) {
						accessModel.usersToGrantAccess.put(person.getIpPerson(), person);
					} else {
						accessModel.deniedAccess.put(person.getIpPerson(), person);
					}
				} else {
					accessModel.usersWhoCanAccess.put(person.getIpPerson(), person);
				} 
			} else if ("GROUP".equals(person.getSubjectType())) {
				boolean groupAccess = MIReportProcess.checkUserAccess(null, this.reportWrapper, person, false, this.sessionBean);
				if (!groupAccess) {
					// grant the access as the group has no access
					if (this.hasGroupReportAccess(this.reportWrapper.getReportHeader().getReportId(), person.getIpPerson())) {
						// the group has access, we just need it added to the access model
						accessModel.groupsToGrantAccess.put(person.getIpPerson(), person);
					} else {
						// the group has no access, so we need to deny access
						accessModel.deniedAccess.put(person.getIpPerson(), person);
					}
							
				} else {
					accessModel.groupsWhoCanAccess.put(person.getIpPerson(), person);
				}
			}
		}
		
		return accessModel;
	}

	
	
	/**
	 * Returns every flattened member of one group, reloaded and keyed by person id, with no active
	 * filter.
	 */
	private Map<Integer, PersonSearchBean> loadGroupMemberRecipients(
			PersonSearchBean groupRecipient) throws ActionErrorsException {
		
		List<AccessGroupFlatBean> ags = null;
		PersonSearchBean resolvedRecipient = null;
		Map<Integer, PersonSearchBean> resolvedRecipients = null;
		
		resolvedRecipients = new HashMap<Integer, PersonSearchBean>(); 
		
		ags = new ArrayList<AccessGroupFlatBean>();
		ActionErrors errors = MIReportProcess.loadAccessGroupFlat(null, groupRecipient.getIpPerson(), ags);
		if (errors != null) {
			throw new ActionErrorsException(errors);
		}
		
		for(int i = 0; i < ags.size(); i++) {
			AccessGroupFlatBean ag = ags.get(i);
			resolvedRecipient = PersonProcess.loadPersonSearchBean(null, ag.getIpPerson());
			resolvedRecipients.put(resolvedRecipient.getIpPerson(), resolvedRecipient);
		}
		
		return resolvedRecipients;
	}

	/**
	 * Adds the storyboard to every recipient's inbox in one call and throws on error, then emails
	 * each recipient a run link in their own locale. A failed email is logged and skipped, so the
	 * remaining emails still go out.
	 */
	private void distributeStoryboardToRecipients(
			DistributeContentModelImpl model,
			Collection<PersonSearchBean> recipients) throws ActionErrorsException {
		StoryboardProcess process = new StoryboardProcess();
		ActionErrors errors = process.addDistributeStoryboardInbox(this.form.getSso(),
				this.sessionBean, recipients, model.getMessage());
		if(errors != null) {
			throw new ActionErrorsException(errors);
		}
		
		for (PersonSearchBean recipient : recipients) {
			try {
				// The link is built only from the storyboard id and org ids, so every recipient
				// gets the same value.
				String personRunUUID = process.getExternalRunURL(this.form.getSso().getStoryboardUUID(), this.form.getIpPrimaryOrg(), 
						this.form.getSso().getStoryboardBean().getIpOrg());
				
				EmailTemplateGenerator.sendDistributeStoryboardEmail(this.form.getIpPrimaryOrg(), this.form.getIpOrg(), 
						recipient, model.getMessage(), this.form.getSso().getStoryboardBean().getTitle(), 
						this.sessionBean.getPrsnBean().getFormattedFullName(), 
						TranslationProcess.getLocaleForUser(this.form.getIpOrg(), recipient.getIpPerson()),
						personRunUUID);
					
			} catch (ActionErrorsException e) {
				logger.error(e.getErrorText(), e);
				
			}
		}
	}
	
	/**
	 * Expands each group id to its people using one DB action. It returns bare records holding
	 * only the person id, keyed by that id, so members of overlapping groups appear once. Any
	 * failure is logged and becomes a generic process error; the action is disconnected if it was
	 * opened.
	 */
	public HashMap<Integer, PersonSearchBean> flattenAndAddGroupMembers(ArrayList<PersonSearchBean> shareUserAccess) throws ActionErrorsException {
		HashMap<Integer, PersonSearchBean> allPeople = new HashMap<Integer, PersonSearchBean>();
		DBAction act = null;
		
		try {
			act = new DBAction();
			
			AccessGroupFlatManager manager = new AccessGroupFlatManager();
			for(PersonSearchBean groupRecipient : shareUserAccess) {
				
				ArrayList<AccessGroupFlatBean> agfbs = (ArrayList<AccessGroupFlatBean>) (ArrayList) manager.selectAccessGroupPeople(act, groupRecipient.getIpPerson());
				for(AccessGroupFlatBean agfb : agfbs) {
					PersonSearchBean psb = new PersonSearchBean();
					psb.setIpPerson(agfb.getIpPerson());
					allPeople.put(psb.getIpPerson(), psb);
					
				}
			}
		} catch (Exception e) {
			logger.error(e, e);
			throw new ActionErrorsException("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process"));
		
		
		} finally {
			if (act != null) {
				try {
					act.disconnect();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		
		return allPeople;
	}

	/**
	 * Recipients are the members of groups with access plus users with access, reloaded and
	 * filtered to active people. The empty check is skipped when someone was denied, leaving
	 * distributeReport to raise the denied error.
	 */
	private void distributeReportToRecipients(
			DistributeContentModelImpl model, DistributeUserAccessModel accessModel) throws ActionErrorsException {
		
		HashMap<Integer, PersonSearchBean> allPeople = null;
		ArrayList<PersonSearchBean> recipients = null; // active recipients
			
		// expand any groups for the distribution
		allPeople = this.flattenAndAddGroupMembers(accessModel.getGroupsWithAccess() );
		
		allPeople.putAll(accessModel.getUsersWithAccessMap());
			
		recipients = activeRecipientList(PersonProcess.loadPersonSearchBeans(null, allPeople.keySet()));
			
		if (accessModel.deniedAccess.isEmpty()) {
			this.requireActiveUsers(recipients);
		}
		
		
		MIReportProcess.distributeReport(this.reportWrapper, sessionBean,
				recipients, true, model.getMessage(), model.getShareVersionSelection());
		
		
	}

	/**
	 * Keeps entries whose isActive is true, in map iteration order.
	 */
	private ArrayList<PersonSearchBean> activeRecipientList(
			Map<Integer, PersonSearchBean> allPeople) {
		
		ArrayList<PersonSearchBean> activePeople = new ArrayList<PersonSearchBean>();
		
		for (PersonSearchBean prsnSB : allPeople.values()) {
			if (prsnSB.isActive()) {
				activePeople.add(prsnSB);	
			}
		}
		
		return activePeople;
	}
	
	
	/**
	 * Does nothing for an empty collection; otherwise it always throws an error keyed by content
	 * type, with the names joined by ", ". For example, three people give "A, B, C", because the
	 * counter leaves the separator off after the last name. Reports and unknown types share the
	 * report key.
	 */
	private void requireRecipientAccess(DistributeContentModelImpl model, Collection<PersonSearchBean> recipientsRequiringAccess) throws ActionErrorsException {
		if(recipientsRequiringAccess.size() > 0) {
			StringBuilder errorMessage = new StringBuilder();
			
			
			int recipientCount = 0;
			
			for(PersonSearchBean psb : recipientsRequiringAccess) {
				errorMessage.append(psb.getFullName());
				
				recipientCount++;
				if(recipientCount != recipientsRequiringAccess.size()) {
					errorMessage.append(", ");
				}
			}
			
		    ActionErrors errors = new ActionErrors();
			
			if (this.isDashboardType(model.getContentType())) {
				errors
						.add(
								"org.apache.struts.action.GLOBAL_MESSAGE",
								new ActionError(
										"error.distribute.tab.accessdenied",
										errorMessage.toString()));
				
			} else if (this.isStoryboardType(model.getContentType())) {
				errors
						.add(
								"org.apache.struts.action.GLOBAL_MESSAGE",
								new ActionError(
										"error.distribute.storyboard.accessdenied",
										errorMessage.toString()));
			} else {
				errors
						.add(
								"org.apache.struts.action.GLOBAL_MESSAGE",
								new ActionError(
										"error.distribute.report.accessdenied",
										errorMessage.toString()));
			}
			
		if(errors != null) {
			throw new ActionErrorsException(errors);
		}
	}
	}
	
	/**
	 * Loads the report into a new wrapper for the session org and sets it as the form's displayed,
	 * plain and current wrapper. The last-run bookmark id becomes Const.ZERO only if instance
	 * filters loaded; a failure while loading them counts as not loaded and is not raised.
	 */
	public void loadRwb(Integer reportId) throws ActionErrorsException {
		DBAction act = null;
	
		ReportWrapperBean rwb = new ReportWrapperBean();
		ActionErrors errors = MIReportProcess.loadReport(act, reportId, rwb, false,
				this.sessionBean.getPersonSearchIpOrg());
		if (errors != null) {
			throw new ActionErrorsException(errors);
		}
		form.setDisplayReportId(reportId);
	
		this.form.setRwb(rwb);
		this.form.setCurrentRwb(rwb);
	
		this.form.getCurrentRwb().setLastRunBookmarkId(null);
	
		boolean instancesLoaded = false;
		try {
			instancesLoaded = MIReportProcess.loadInstanceFilters(rwb,
	this.sessionBean.getPrsnBean().getIpPerson());
		} catch (ActionErrorsException e) {
			instancesLoaded = false;
		}
	
		if (!instancesLoaded) {
			this.form.getCurrentRwb().setLastRunBookmarkId(null);
		} else {
			this.form.getCurrentRwb().setLastRunBookmarkId(Const.ZERO);
		}
	}
	
	
	/**
	 * Makes the given tab current and remembers the previous tab id. A tab not yet on the form is
	 * built from its definition and added to the tab list, and the form's tab id is set to the
	 * definition's group id. Access, source filter values, tab contents, reports, selector
	 * defaults, analytic filters and the utility object are then set up in that order; most
	 * failures become a generic process error.
	 */
	public void loadDtf(Integer tabId) throws ActionErrorsException  {
		this.form.setPrevTabId(this.form.getTabId());
		this.form.setTabId(tabId);
		
		DashboardTabForm tab = this.form.getCurrentTab();

		if (tab == null) {
			tab = new DashboardTabForm();
			tab.setRgb(DashboardProcess.loadTabDefinition(null, tabId));
			form.setTabId(tab.getRgb().getGroupId());

			this.form.getTabList().add(tab);
		}
		DashboardProcess.loadDashboardTabAccess(this.form, tab.getRgb());
		
		try {
			ArrayList filterValues = 
					ReportFilterProcess.loadSourceFilterValues(null, this.form.getIpPerson());
			
			this.form.setSourceFilterValues(filterValues);
			
		} catch (ActionErrorsException e) {
			throw new ActionErrorsException("org.apache.struts.action.GLOBAL_MESSAGE",new ActionError("error.process")); //$NON-NLS-1$
		}

		// Entities are loaded only the first time a tab is loaded, and the same flag limits the
		// analytic filter reset below to that first load.
		boolean newTabLoad = !tab.isEntitiesLoaded();
		if (newTabLoad) {
			// Load Dashboard
			ActionErrors errors = DashboardProcess.loadDashboardTab(null, tab, sessionBean);
			if (errors != null) {
				throw new ActionErrorsException(errors);
			}
		}

		this.form.setTags(tab.getTags());
		this.form.setRwb(null);
		
		DashboardProcess.populateDashboardReports(null, tab, sessionBean);
		
		// Sets the initial parameters of the Space Selector
		DashboardProcess.setupSSelDefaults(tab);

		// Set time unit in PiT selector
		DashboardProcess.setupTimeUnit(tab);

		// set up analytic filters
		if (newTabLoad && "ANALYTIC".equals(tab.getRgb().getGroupTypeCode())) {
			try {
				tab.resetAnalyticFilters(sessionBean);
			} catch (ActionErrorsException e) {
				throw new ActionErrorsException("org.apache.struts.action.GLOBAL_MESSAGE",new ActionError("error.process")); //$NON-NLS-1$
			}
		}

		if ("ANALYTIC".equals(tab.getRgb().getGroupTypeCode())) {
			// Filters left in the session by the dashboard run action are applied once; the
			// attribute is removed whether or not it held anything.
			Map filters = (Map) httpSession.getAttribute(MIRunDashboardAction.FILTERS_KEY);
			httpSession.removeAttribute(MIRunDashboardAction.FILTERS_KEY);
			
			if (filters != null) {
				try {
					tab.applyAnalyticFilters(filters, sessionBean);
				} catch (ActionErrorsException e) {
					throw new ActionErrorsException("org.apache.struts.action.GLOBAL_MESSAGE",new ActionError("error.process")); //$NON-NLS-1$
				}		
			}
		}
			
		// Filter values
		try {
			// Values from the filter data source are applied on every load, after any session
			// filters.
			DashboardFilterDataSource dfds = new DashboardFilterDataSource(tab, sessionBean);
			tab.applyAnalyticFilters(dfds.getFilterValues(), sessionBean);
		} catch (ActionErrorsException e) {				
			throw new ActionErrorsException("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process"));
		}
			
		try {
			DashboardUtilObject duo = new DashboardUtilObject(form, tab, sessionBean);
			form.getCurrentTab().setDuo(duo);
		} catch (Exception e) {
			throw new ActionErrorsException("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process"));
		}
	}
	
	
	/**
	 * Opens the storyboard by id into the form's storyboard object and starts at slide 1. A null
	 * storyboard bean after loading means it could not be opened. The user's report list,
	 * thumbnails, themes and theme properties are then loaded in order, because thumbnails read
	 * the report list and the theme reads the available themes; any error stops the load.
	 */
	public void loadStoryboard(String storyboardUUID) throws ActionErrorsException {
		
		StoryboardProcess process = new StoryboardProcess();
		
		// Load storyboard definition

		process.loadStoryboardOpenUUID(storyboardUUID, this.form.getSso(), 
				this.sessionBean, this.form.getIpOrg());
		
		
		
		this.form.getSso().setStartingSlide(1);	
	
		// check that we are able to access it properly
		if (this.form.getSso().getStoryboardBean() == null) {
			throw new ActionErrorsException(
					"org.apache.struts.action.GLOBAL_MESSAGE", new ActionError(
							"error.storyboard.unableload"));
		} else {
		
			// Load all accessible report headers 
			ActionErrors errors = 
					MIReportProcess.loadReports(this.form,	this.sessionBean);
			
			if (errors != null) {
				throw new ActionErrorsException(
						"org.apache.struts.action.GLOBAL_MESSAGE", errors);
			}

			// Load thumbnails for storyboard
			process.loadStoryboardThumbnails(this.form.getReportList(), this.form.getSso());
			// Load Storyboard Themes List
		
			List storyboardThemes = process.loadThemes(this.form.getSso().getStoryboardBean().getIpOrg());
			this.form.setAvailableThemes(storyboardThemes);
		
			// load the theme
			this.form.getSso().setEditMode(false);
			errors = process.loadTheme(form.getSso(), this.form.getAvailableThemes());
			if (errors != null) {
				throw new ActionErrorsException(
						"org.apache.struts.action.GLOBAL_MESSAGE", errors);
			}
			
			// apply the theme and theme properties
			errors = process.loadThemeProperties(form.getSso().getSbtb());
			if (errors != null) {
				throw new ActionErrorsException(
						"org.apache.struts.action.GLOBAL_MESSAGE", errors);
			}
			
			this.form.setReloadStoryboards(true);
			
		}

	}
	
}
