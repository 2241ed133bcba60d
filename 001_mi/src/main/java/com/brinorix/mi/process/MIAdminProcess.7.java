package com.brinorix.mi.process;
import com.brinorix.content.data.ContentManagementBean;
import com.brinorix.data.AccessLevelBean;
import com.brinorix.data.EventBean;
import com.brinorix.data.IpRltshpBean;
import com.brinorix.data.PersonBean;
import com.brinorix.data.SessionBean;
import com.brinorix.data.StaffMemberRoleBean;
import com.brinorix.data.TextEntityBean;
import com.brinorix.interfaces.EventCreation;
import com.brinorix.ip.data.IpContactBean;
import com.brinorix.ip.data.PersonFavouriteBean;
import com.brinorix.ip.manager.AccessGroupFlatManager;
import com.brinorix.ip.manager.AccessGroupMembersManager;
import com.brinorix.ip.manager.IpContactManager;
import com.brinorix.ip.manager.PersonFavouriteManager;
import com.brinorix.manager.AccessLevelManager;
import com.brinorix.manager.IpClassManager;
import com.brinorix.manager.IpRltshpManager;
import com.brinorix.manager.PersonManager;
import com.brinorix.manager.StaffMemberRoleManager;
import com.brinorix.manager.TextEntityManager;
import com.brinorix.mi.data.DiscussionGroupBean;
import com.brinorix.mi.data.ReportBroadcastBean;
import com.brinorix.mi.data.ReportBroadcastRecipientBean;
import com.brinorix.mi.data.ReportGroupBean;
import com.brinorix.mi.data.ReportHeaderBean;
import com.brinorix.mi.data.ReportViewBean;
import com.brinorix.mi.data.ReportViewSourceBean;
import com.brinorix.mi.data.SlideBean;
import com.brinorix.mi.data.StoryboardBean;
import com.brinorix.mi.manager.ReportBroadcastManager;
import com.brinorix.mi.manager.ReportBroadcastRecipientManager;
import com.brinorix.mi.manager.ReportSourceFilterManager;
import com.brinorix.mi.manager.SlideManager;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.process.OrgRefCodeProcess;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.BOFinder;
import com.brinorix.util.Const;
import com.brinorix.util.DBAction;
import com.brinorix.util.OrgCache;
import com.brinorix.util.PersonCache;
import com.brinorix.util.SublistIterator;
import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;

/**
 * Holds one org's content maps as instance state. deleteUserFromOrg reuses them across calls, and
 * deleteUserFromAllOrgs runs every org through a single instance.
 */
public class MIAdminProcess {

	private static final Logger logger = Logger.getLogger(MIAdminProcess.class.getName());

	private Map<Integer, ReportHeaderBean> reportHeaders = null;
	private Map<Integer, StoryboardBean> storyboards = null;
	private Map<Integer, DiscussionGroupBean> discussionGroups = null;
	private Map<Integer, ReportGroupBean> reportGroups = null;
	private Map<Integer, ReportViewBean> reportViews = null;
	private Map<Integer, ContentManagementBean> contentManagementBeans = null;
	private HashMap<Integer, StoryboardBean> storyboardIndex = null;
	private Map<Integer, ReportViewSourceBean> reportViewSources = null;
	
	
	/**
	 * Delete a user from a specific organisation
	 * @param accessOrgId the access org, i.e. the organisation that is used for permissions checks
	 * @param orgId the organisation to delete the user from
	 */
	public void deleteUserFromOrg(DBAction action, Integer accessOrgId, Integer orgId, Integer personId, SessionBean sessionBean) throws ActionErrorsException {
		// A caller that passes its own DBAction owns the commit and the disconnect. Otherwise this
		// method opens the connection, commits it and disconnects it.
		boolean isManagingConnection = (action != null);
		try {
			if (!isManagingConnection) {
				action = new DBAction();
			}
			
			PersonFavouriteManager pfm = new PersonFavouriteManager();
			IpRltshpManager irm = new IpRltshpManager();
			StaffMemberRoleManager smrm = new StaffMemberRoleManager();
			IpClassManager ipcm = new IpClassManager();
			IpContactManager icm = new IpContactManager();
			ReportBroadcastRecipientManager rbrm = new ReportBroadcastRecipientManager();
			AccessGroupMembersManager agmm = new AccessGroupMembersManager();
			AccessGroupFlatManager aufm = new AccessGroupFlatManager();
			AccessLevelManager alm = new AccessLevelManager();
			PersonManager pm = new PersonManager();
			ReportBroadcastManager rbm = new ReportBroadcastManager();
			TextEntityManager tem = new TextEntityManager();
			SlideManager slm = new SlideManager();
			ReportSourceFilterManager rsfm = new ReportSourceFilterManager();

			// Build up a list of report ids awaiting this user's approval, to reassign later
			ArrayList<PersonFavouriteBean> approvalFavourites = pfm.selectFavouriteReports(action, personId, orgId);
			// This list is built before any row is changed, so it reflects the user's approval
			// inbox on entry. The reassignment itself runs only after the event is written.
			ArrayList<Integer> approvalReportIds = new ArrayList<Integer>();
			for (PersonFavouriteBean tempInboxFav : approvalFavourites) {
				if ("INBOX".equals(tempInboxFav.getFavouriteTypeCode()) &&
						"APPROVAL".equals(tempInboxFav.getPortletStatusCode())) {
					approvalReportIds.add(tempInboxFav.getContentId());
				}
			}
			
			// These maps are loaded only when they are missing here. They are loaded again after
			// the relationship changes, before any of the map checks below.
			if (reportGroups == null || reportHeaders == null) {
				loadOrgContent(action, orgId);
			}

			// One date is used for every end date and for the new member start date, so all rows
			// written by one call carry the same day.
			Date today = new Date(System.currentTimeMillis());
			
			/*
			 * The process also checks if a staff member connection still exists elsewhere, and if so doesn't do anything
			 * that would delete the staff member role entry, and so, access
			 */
			
			// End the staff member rltshps at this level
			IpRltshpBean staffMemberRltshp = new IpRltshpBean();
			staffMemberRltshp.setIpParent(orgId);
			staffMemberRltshp.setIpChild(personId);
			staffMemberRltshp.setRltshpTypeCode("STAFFMEMBER");
			ArrayList<IpRltshpBean> smrBeans = irm.selectCurrentIpRltshps(action, staffMemberRltshp, true);
			for (int i = 0; i < smrBeans.size(); i++) {
				staffMemberRltshp = (IpRltshpBean)smrBeans.get(i);
				staffMemberRltshp.setEndDate(today);
				staffMemberRltshp.setEndReasonCode("DELETED");
				irm.updateIpRltshp(action, staffMemberRltshp);
			}
			
			// Remove placement for current access org if and only if there are no more staff member rltshps left
			IpRltshpBean deepSecurityCheck = new IpRltshpBean();
			deepSecurityCheck.setIpChild(personId);
			deepSecurityCheck.setRltshpTypeCode("STAFFMEMBER");
			ArrayList<IpRltshpBean> deepSecurityCheckArray = irm.selectCurrentIpRltshps(action, deepSecurityCheck, true);
			// This must follow the loop above. The links to orgId are ended first so that an empty
			// result here means no staff-member link is left anywhere. Only then are all roles and
			// class entries ended.
			if (deepSecurityCheckArray.size() == 0) {
			
				// End all current rltshps of the user, their staff member roles and their ip class entries
				
				IpRltshpBean ipRltshpQry = new IpRltshpBean();
				ipRltshpQry.setIpChild(personId);
				ArrayList<IpRltshpBean> qryRltshps = irm.selectCurrentIpRltshps(action, ipRltshpQry, true);
				for (int i = 0; i < qryRltshps.size(); i++) {
					IpRltshpBean ipRltshp = qryRltshps.get(i);
					
					ipRltshp.setEndDate(today);
					ipRltshp.setEndReasonCode("DELETED");
					irm.updateIpRltshp(action, ipRltshp);
				}
				
				StaffMemberRoleBean smRole = new StaffMemberRoleBean();
				smRole.setIpAccessOrg(accessOrgId);
				smRole.setIpEmployee(personId);
				smrm.endDateAllStaffMemberRoles(action, smRole, null);
				
				// This runs only on the no-staff-member branch. On the other branch the roles and
				// class entries are kept.
				ipcm.updateIpClassEndDate(action, personId);
			}
			else {
				
				// The user still has staff member rltshps elsewhere. Check for any current rltshp with the access org,
				// of any type
				IpRltshpBean agentRltshp = new IpRltshpBean();
				agentRltshp.setIpParent(accessOrgId);
				agentRltshp.setIpChild(personId);
				ArrayList<IpRltshpBean> ipAccessRltshps = irm.selectCurrentIpRltshps(action, agentRltshp, true);
				// Any current link to the access org, of any type, counts. In that case nothing is
				// inserted. The inserted MEMBER link has no end, running to Const.HIGH_DATE.
				if (ipAccessRltshps.size() == 0) {
					// None exists, so place them in the access org with a 'member' rltshp instead.
					// Their access group memberships are removed further down.
					IpRltshpBean memberRltshp = new IpRltshpBean();
					memberRltshp.setIpParent(accessOrgId);
					memberRltshp.setIpChild(personId);
					memberRltshp.setRltshpTypeCode("MEMBER");
					memberRltshp.setStartDate(today);
					memberRltshp.setEndDate(Const.HIGH_DATE);
					irm.insertIpRltshp(action, memberRltshp);
				}
			}
			
			/*
			 * Reload the org's content
			 */
			loadOrgContent(action, orgId);
			
			// Get rid of any favourites
			PersonFavouriteBean reportGroupFav = new PersonFavouriteBean();
			reportGroupFav.setIpPerson(personId);
			reportGroupFav.setContentTypeCode("REPORTGROUP");
			reportGroupFav.setFavouriteTypeCode("REPORTDASHBOARD");
			ArrayList<PersonFavouriteBean> personFavourites = pfm.selectPersonFavourites(action, reportGroupFav);
			for (PersonFavouriteBean pFav : personFavourites) {
				// Only favourites whose content is in this org's maps are removed. The user keeps
				// favourites that point at other orgs' content.
				if (reportGroups.containsKey(pFav.getContentId())) {
					pfm.deletePersonFavourite(action, pFav);
				}
			}
			
			// Get rid of any access levels
			ArrayList<AccessLevelBean> accessLevels = alm.selectAccessLevelsByGroups(action, "REPORTGROUP", personId);
			for (AccessLevelBean ragfAccess : accessLevels) {
				if (reportGroups.containsKey(ragfAccess.getEntityId())) {
					alm.deleteAccessLevelsGeneric(action, ragfAccess);
				}
			}
			
			// Delete report, storyboard and dashboard comment subscriptions
			PersonFavouriteBean reportSubFav = new PersonFavouriteBean();
			reportSubFav.setIpPerson(personId);
			reportSubFav.setContentTypeCode("REPORT");
			reportSubFav.setFavouriteTypeCode("COMMENTSUBSCRIBE");
			personFavourites = pfm.selectPersonFavourites(action, reportSubFav);
			for (PersonFavouriteBean pFav : personFavourites) {
				if (reportHeaders.containsKey(pFav.getContentId())) {
					pfm.deletePersonFavourite(action, reportSubFav);
				}
			}

			PersonFavouriteBean storyboardSubFav = new PersonFavouriteBean();
			storyboardSubFav.setIpPerson(personId);
			storyboardSubFav.setContentTypeCode("STORYBOARD");
			storyboardSubFav.setFavouriteTypeCode("COMMENTSUBSCRIBE");
			personFavourites = pfm.selectPersonFavourites(action, storyboardSubFav);
			for (PersonFavouriteBean pFav : personFavourites) {
				if (storyboards.containsKey(pFav.getContentId())) {
					pfm.deletePersonFavourite(action, storyboardSubFav);
				}
			}

			PersonFavouriteBean dashboardSubFav = new PersonFavouriteBean();
			dashboardSubFav.setIpPerson(personId);
			dashboardSubFav.setContentTypeCode("DASHBOARD");
			dashboardSubFav.setFavouriteTypeCode("COMMENTSUBSCRIBE");
			personFavourites = pfm.selectPersonFavourites(action, dashboardSubFav);
			for (PersonFavouriteBean pFav : personFavourites) {
				if (reportGroups.containsKey(pFav.getContentId())) {
					pfm.deletePersonFavourite(action, dashboardSubFav);
				}
			}

			// Get user's email address for event
			IpContactBean ipContactQry = new IpContactBean();
			ipContactQry.setIpId(personId);
			ipContactQry.setContactTypeCode("EMAIL");
			IpContactBean ipContact = icm.selectMatchingIpContact(action, ipContactQry);
			String emailAddress = ipContact == null ? null : ipContact.getEmailAddress();

			// Delete any broadcasts back to them
			SublistIterator i = new SublistIterator(reportHeaders.keySet(), 20);
			ArrayList<ReportBroadcastBean> broadcastList = null;
			Iterator<ReportBroadcastBean> broadcastIt = null;
			Iterator<List<Integer>> iterator = i.iterator();
			while (iterator.hasNext()) {
				List<Integer> sublist = iterator.next();
				
				broadcastList = rbm.selectReportBroadcasts(action, sublist);
				broadcastIt = broadcastList.iterator();
				while (broadcastIt.hasNext()) {
					ReportBroadcastBean rbb = broadcastIt.next();
					ReportBroadcastRecipientBean rbrb = new ReportBroadcastRecipientBean();
					rbrb.setBroadcastId(rbb.getBroadcastId());
					rbrb.setRecipientTypeCode("PERSON");
					rbrb.setRecipientId(personId);
					// Only this person's PERSON recipient row is removed from each broadcast. The
					// broadcast and its other recipients stay.
					rbrm.deleteReportBroadcastRecipient(action, rbrb);
				}
			}

			// Get rid of access group members and flat entries
			agmm.endDateUserAccessGroupMember(action, orgId, personId, today);
			// Group membership is end-dated, but the flattened group rows are deleted outright.
			aufm.deletePersonFromAccessGroupFlat(action, orgId, personId);
			
			
			/*
			 * Get rid of any private report / dashboard access levels
			 * Get rid of any private storyboard access levels
			 */
			accessLevels = alm.selectAccessLevelsByGroups(action, "PRIVATEREPORT", personId);
			for (AccessLevelBean ragfAccess : accessLevels) {
				if (reportHeaders.containsKey(ragfAccess.getEntityId())) {
					alm.deleteAccessLevelsGeneric(action, ragfAccess);
				}
			}
			accessLevels = alm.selectAccessLevelsByGroups(action, "PRIVATESTORYBOARD", personId);
			for (AccessLevelBean ragfAccess : accessLevels) {
				if (storyboards.containsKey(ragfAccess.getEntityId())) {
					alm.deleteAccessLevelsGeneric(action, ragfAccess);
				}
			}
			// Discussion group access levels and memberships
			accessLevels = alm.selectAccessLevelsByGroups(action, "DISCUSSIONGROUP", personId);
			for (AccessLevelBean ragfAccess : accessLevels) {
				if (discussionGroups.containsKey(ragfAccess.getEntityId())) {
					alm.deleteAccessLevelsGeneric(action, ragfAccess);
				}
			}
			PersonFavouriteBean discussionGroupFavourite = new PersonFavouriteBean();
			discussionGroupFavourite.setIpPerson(personId);
			discussionGroupFavourite.setContentTypeCode("DISCUSSIONGROUP");
			discussionGroupFavourite.setFavouriteTypeCode("DISCUSSIONMEMBER");
			personFavourites = pfm.selectPersonFavourites(action, discussionGroupFavourite);
			for (PersonFavouriteBean pFav : personFavourites) {
				if (discussionGroups.containsKey(pFav.getContentId())) {
					pfm.deletePersonFavourite(action, discussionGroupFavourite);
				}
			}

			// Report view source permissions
			accessLevels = alm.selectAccessLevelsByGroups(action, "REPORTVIEWSOURCE", personId);
			for (AccessLevelBean ragfAccess : accessLevels) {
				if (reportViewSources.containsKey(ragfAccess.getEntityId())) {
					alm.deleteAccessLevelsGeneric(action, ragfAccess);
				}
			}
			
			// Delete associations between dashboards and filters at this level for this user
			rsfm.deleteReportSourceFiltersForPersonAtOrg(action, personId, orgId);

			// Report view permissions
			accessLevels = alm.selectAccessLevelsByGroups(action, "REPORTVIEW", personId);

			for (AccessLevelBean ragfAccess : accessLevels) {
				if (reportViews.containsKey(ragfAccess.getEntityId())) {
					alm.deleteAccessLevelsGeneric(action, ragfAccess);
				}
			}

			accessLevels = alm.selectAccessLevelsByGroups(action, "CONTENT", personId);
			for (AccessLevelBean ragfAccess : accessLevels) {
				if (contentManagementBeans.containsKey(ragfAccess.getEntityId())) {
					alm.deleteAccessLevelsGeneric(action, ragfAccess);
				}
			}

			// Comment permissions, from either reports where the org is contributing comments, or storyboards

			// For reports
			accessLevels = alm.selectAccessLevelsByGroups(action, "COMMENT", personId);
			TextEntityBean teBean = null;
			for (AccessLevelBean ragfAccess : accessLevels) {
				teBean = tem.selectTextEntityById(action, ragfAccess.getEntityId());
				// A comment access level whose text entity no longer exists is also removed.
				if (teBean == null || reportHeaders.containsKey(teBean.getSourceId())) {
					alm.deleteAccessLevelsGeneric(action, ragfAccess);
				}
			}

			// For slides within storyboards
			accessLevels = alm.selectAccessLevelsByGroups(action, "COMMENT", personId);
			teBean = null;
			for (AccessLevelBean ragfAccess : accessLevels) {
				teBean = tem.selectTextEntityById(action, ragfAccess.getEntityId());
				SlideBean slideBean = null;
				// A missing text entity or a slide that is not OPEN leaves slideBean null, and the
				// access level is then removed.
				if (teBean != null) {
					slideBean = slm.selectSlide(action, teBean.getSourceId(), "OPEN");
				}
				// Keep the access level only for a slide whose storyboard is not in this org
				if (teBean == null || slideBean == null || storyboardIndex.containsKey(slideBean.getStoryboardId())) {
					alm.deleteAccessLevelsGeneric(action, ragfAccess);
				}
			}

			// Delete from peoples favourites / contacts
			PersonFavouriteBean pfBean = null;
			// Every match is deleted with no content-map check. The org scope comes only from
			// orgId in the query.
			ArrayList<PersonFavouriteBean> temporaryUserReportGroupFavourites = pfm.selectContentFavourites(action, personId, "PERSON", orgId, "USERCONNECTION");
			for (Iterator<PersonFavouriteBean> j = temporaryUserReportGroupFavourites.iterator(); j.hasNext();) {
				pfBean = j.next();
				pfm.deletePersonFavourite(action, pfBean);
			}
			// End delete from peoples favourites / contacts


			// Get the user's name for event
			PersonBean deletedUserBean = pm.selectPerson(action, personId);
			// A missing person or email still produces an event. StringBuffer writes null as the
			// text "null", for example "User=null,email=null,org=7".
			String deletedUserName = deletedUserBean == null ? null : deletedUserBean.getFormattedFullName();

			/* Insert a record in the event table */
			EventBean eventBean = new EventBean();
			eventBean.setEventTypeCode("REGISTRATION");
			eventBean.setEventCode("DELETEUSER");
			// sessionBean and its person and org beans must be non-null. A null here ends up as
			// the generic save error below.
			eventBean.setIpSource(sessionBean.getPrsnBean().getIpPerson());
			StringBuffer sbEventData = new StringBuffer();
			sbEventData.append("User=");
			sbEventData.append(deletedUserName);
			sbEventData.append(",email=");
			sbEventData.append(emailAddress);
			sbEventData.append(",org=");
			sbEventData.append(orgId);
			eventBean.setEventData(sbEventData.toString());
			eventBean.setReferenceId(personId); // Also store the user against the event, that is being updated
			eventBean.setUnitId(sessionBean.getOrgBean().getIpOrg());
			eventBean.setSessionId(sessionBean.getRemoteHost());
			eventBean.setContentId(personId);
			((EventCreation)BOFinder.getInstance().find(EventCreation.class)).createEvent(action, eventBean);
			/* END - Insert a record in the event table */


			
			// Reassign the reports that were awaiting this user's approval
			ActionErrors approvalErrors = null;
			Iterator<Integer> approvalReportIterator = approvalReportIds.iterator();
			while (approvalReportIterator.hasNext()) {
				// The first non-null result stops the loop. When this method owns the connection,
				// the throw also skips the commit below.
				approvalErrors = MIReportProcess.reassignReportForApproval(action, approvalReportIterator.next(), sessionBean, personId);
				if (approvalErrors != null) {
					throw new ActionErrorsException(approvalErrors);
				}
			}			
			
			// The cache entry is dropped only after every database step has succeeded.
			PersonCache.getInstance().removePerson(personId);
			if (!isManagingConnection) {
				action.commit();
			}
		}
		catch (Exception e) {
			// Every failure, including the approval errors thrown above, is replaced by the one
			// generic save error.
			logger.error("Error: " + e, e);
			throw new ActionErrorsException("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.save"), e);
		}
		finally {
			try {
				// A connection supplied by the caller is never closed here.
				if (!isManagingConnection && action != null) {
					action.disconnect();
				}
			} catch (Exception e) {
				logger.error(e, e);
			}
		}
	}


	/**
	 * Delete a user from all orgs. Retrieves list of orgs manually.
	 */
	public static ActionErrors deleteUserFromAllOrgs(DBAction action, Integer personLoginId, SessionBean sessionBean, int basePlatform) {
		ActionErrors errors = null;
		boolean isManagingConnection = (action != null);
		logger.debug("Entering deleteUser()");
		try {
			if (!isManagingConnection) {
				action = new DBAction();
			}
			
			IpRltshpManager irm = new IpRltshpManager();
			
			IpRltshpBean ipRltshpQry = new IpRltshpBean();
			ipRltshpQry.setIpChild(personLoginId);
			// The parent list is read once, before any removal. Links ended during the loop do not
			// change which orgs are visited.
			List<IpRltshpBean> qryRltshps = irm.selectCurrentIpRltshps(action, ipRltshpQry, true);
			
			MIAdminProcess mip = new MIAdminProcess();
			for (Iterator<IpRltshpBean> i = qryRltshps.iterator(); i.hasNext();) {
				ipRltshpQry = i.next();
				mip.deleteUserFromOrg(action, basePlatform, ipRltshpQry.getIpParent(), personLoginId, sessionBean);
			}
			
			if (!isManagingConnection) {
				action.commit();
			}
		}
		catch (Exception e) {
			logger.error("Error: " + e);
			e.printStackTrace();
			errors = new ActionErrors();
			errors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.save"));
			return errors;
		}
		finally {
			try {
				if (!isManagingConnection && action != null) {
					action.disconnect();
				}
			} catch (Exception e) {
				logger.error(e);
			}
		}
		logger.debug("deleteUser() completed successfully");
		return null;
	}

	
	/**
	 * Create a filter reference code
	 */
	public static ActionErrors addFilterRefType(MIForm miForm) {
		// Always opens its own connection, commits it, and returns null on success.
		ActionErrors errors = null;
		DBAction action = null;
		logger.debug("Entering addFilterRefType()");
		try {
			action = new DBAction();
			
			try {
				OrgRefCodeProcess.createOrgRefCode(action, miForm.getIpOrg(),
								miForm.getRefCode(),
								"FILTERREFTYPE",
								miForm.getRefShortDesc(),
								miForm.getRefShortDesc());
			}
			catch (Exception e) {
				// Assume it's a duplicate key
				errors = new ActionErrors();
				errors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.referencecode.duplicate"));
				return errors;
			}
			
			action.commit();
			action.disconnect();
			// Setting action to null keeps the finally block from disconnecting a second time.
			action = null;
			
			// Refresh the cache here
			OrgCache.getInstance().refreshCache(null, OrgCache.CacheType.REFCODE);
		}
		catch (Exception e) {
			logger.error("Error: " + e);
			e.printStackTrace();
			errors = new ActionErrors();
			errors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.save"));
			return errors;
		}
		finally {
			try {
				if (action != null) {
					action.disconnect();
				}
			} catch (Exception e) { logger.error(e); }
		}
		logger.debug("addFilterRefType() completed successfully");
		return null;
	}
}
