package com.brinorix.mi.process;
import com.brinorix.content.data.ContentManagementBean;
import com.brinorix.content.manager.ContentManagementManager;
import com.brinorix.data.EventBean;
import com.brinorix.data.IpClassBean;
import com.brinorix.data.IpRltshpBean;
import com.brinorix.data.PersonSearchBean;
import com.brinorix.data.SessionBean;
import com.brinorix.data.StaffMemberRoleBean;
import com.brinorix.data.TextEntityBean;
import com.brinorix.interfaces.Authentication;
import com.brinorix.interfaces.EventCreation;
import com.brinorix.ip.data.PersonFavouriteBean;
import com.brinorix.ip.manager.AccessGroupFlatManager;
import com.brinorix.ip.manager.AccessGroupMembersManager;
import com.brinorix.ip.manager.PersonFavouriteManager;
import com.brinorix.manager.AccessLevelManager;
import com.brinorix.manager.IpClassManager;
import com.brinorix.manager.IpRltshpManager;
import com.brinorix.manager.StaffMemberRoleManager;
import com.brinorix.manager.TextEntityManager;
import com.brinorix.mi.data.DiscussionGroupBean;
import com.brinorix.mi.data.ReportBroadcastBean;
import com.brinorix.mi.data.ReportGroupBean;
import com.brinorix.mi.data.ReportHeaderBean;
import com.brinorix.mi.data.ReportViewBean;
import com.brinorix.mi.data.ReportViewSourceBean;
import com.brinorix.mi.data.StoryboardBean;
import com.brinorix.mi.email.EmailTemplateGenerator;
import com.brinorix.mi.manager.DiscussionGroupManager;
import com.brinorix.mi.manager.ReportBroadcastManager;
import com.brinorix.mi.manager.ReportBroadcastRecipientManager;
import com.brinorix.mi.manager.ReportGroupManager;
import com.brinorix.mi.manager.ReportHeaderManager;
import com.brinorix.mi.manager.ReportSourceFilterManager;
import com.brinorix.mi.manager.ReportViewManager;
import com.brinorix.mi.manager.ReportViewSourceManager;
import com.brinorix.mi.manager.StoryboardManager;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.process.PersonProcess;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.BOFinder;
import com.brinorix.util.Const;
import com.brinorix.util.DBAction;
import com.brinorix.util.OrgCache;
import com.brinorix.util.SublistIterator;
import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;

/**
 * Manages deletion of users and organisations and performing changes against lots of users
 * and organisations.
 *
 */
public class MIAdminProcess {
    private static final Logger logger = Logger.getLogger(MIAdminProcess.class.getName());

    // Content of the organisation, loaded by loadOrgContent
    private Map<Integer, ReportHeaderBean> reportHeaders = null;
    private Map<Integer, StoryboardBean> storyboards = null;
    private Map<Integer, DiscussionGroupBean> discussionGroups = null;
    private Map<Integer, ReportGroupBean> reportGroups = null;
    private Map<Integer, ReportViewBean> reportViews = null;
    private Map<Integer, ContentManagementBean> contentManagementBeans = null;
    private HashMap<Integer, StoryboardBean> storyboardIndex = null;
    private Map<Integer, ReportViewSourceBean> reportViewSources = null;


    /**
    *  Updates the password for a specific user.
    *
    * @param authId - the organisation performing the work
    * @param orgId - the organisation for text translations and email branding
    * @param ipPerson - the person
    * @param password - the new password
    * @param forceChange - if true then the user will be forced to change their password when they next log in
    * @param sendEmail - if true the an email notification will be send
    * @return an error message or null if no error occurred
    */
    @SuppressWarnings("unchecked")
    public static ActionErrors updateUserPassword(Integer authId, Integer orgId, Integer ipPerson, String password, boolean forceChange, boolean sendEmail) {

        Authentication authentication = null;
        DBAction action = null;

        // ipClassBean found from ipPerson
        IpClassManager iManager = null;
        IpClassBean iBean = null;

        logger.debug("Entering updateUserPassword()");

        try {
            action = new DBAction();

            iManager = new IpClassManager();
            iBean = new IpClassBean();

            iBean.setIpId(ipPerson);
            // perform SQL
            List<IpClassBean> iClass = iManager.selectIpClasss(action, ipPerson, true);
            iBean = (IpClassBean)iClass.get(0);

            // look up the authentication business object
            authentication = (Authentication) BOFinder.getInstance().find(Authentication.class.getName());
            
            HashMap<String, Object> paramMap = new HashMap<String, Object>();
            
            String userName = iBean.getEmailLeft();
            if(iBean.getEmailRight() != null){ userName += "@" + iBean.getEmailRight(); }
            
            authentication.updateKey(action, authId, userName, null, password, paramMap, true, forceChange);

            Integer next = (Integer) paramMap.get("NEXTACTION");
            if (next == null) {
            	logger.debug("NEXTACTION is null");
            }
            else {
        		switch(next) {
        			case 0:
        				logger.debug("Password updated successfully");
        				break;
        			case 1:
        				logger.debug("Password incorrect");
                		break;
        			case 2:
        				logger.debug("System error");
        				break;
        			default:
        				logger.debug("NEXTACTION is " + next);
        		}
            }

            ActionErrors errors = (ActionErrors) paramMap.get("MESSAGES");
            if (errors != null) {
            	return errors;
            }

            if (sendEmail) {
            	String suppressEmail = OrgCache.getInstance().getOrgParm(Const.UNO, "SUPPRESSUSEREMAIL");
            	sendEmail = !"YES".equals(suppressEmail);
            }

            if (sendEmail) {
                try{
                	PersonSearchBean personSearchBean = PersonProcess.loadPersonSearchBean(action, ipPerson);
                	
                	personSearchBean.setUsername(userName);
                	personSearchBean.setPassword(password);
                	
                   EmailTemplateGenerator.sendChangePasswordEmail(authId, orgId, personSearchBean, TranslationProcess.getLocaleForUser(orgId,ipPerson));
               } catch (ActionErrorsException e) {
                   logger.error(e.getErrorText());
                   e.printStackTrace();
               }                    
            }

            action.commit();
        } catch (Exception e) {
            logger.error("Error: " + e);
            e.printStackTrace();
            ActionErrors errors = new ActionErrors();
            errors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.save"));
            return errors;
        } finally {
            try {
                if (action != null) {
                    action.disconnect();
                }
            } catch (Exception e) {
                logger.error(e);
            }
        }

        logger.debug("updateUserPassword() completed successfully");
        return null;
    }

	/**
	 * Delete a single user from multiple organisations in an administration
	 *
	 * @param sBean
	 *            the session
	 * @param ipPerson
	 *            the user to be deleted
	 * @param orgs
	 *            the List of organisations from which the selected user should be deleted
	 * @param batchSize
	 *            the number of remove user operations to be performed in a database transaction
	 * @return ActionErrors null if no error occurred, otherwise the error messages
	 */
	public static ActionErrors deleteUserFromMultipleOrgs(
			SessionBean sBean, Integer ipPerson, List<Integer> orgs, Integer batchSize) {
		DBAction action = null;

		// Default number of remove user operations to be performed in a database transaction,
		// if null is passed or a value < 1.
		int defaultBatchSize = 20;

		if (batchSize != null) {
			if (batchSize.intValue() < 1) {
				logger.error("RECONNECT_DB_THRESHOLD_MULTI_ORG_DELETE must be greater than 0");
			} else {
				defaultBatchSize = batchSize.intValue();
			}
		}

		try {
			action = new DBAction();
			MIAdminProcess process = null;

			int i = 1;

			for (Integer org : orgs) {
				//
				// Load Org Content for the organisation from which we want to remove an user.
				//
	            process = new MIAdminProcess();
	            process.loadOrgContent(action, org);

	            //
	            // Delete selected user from the org, using the session's org as the primary org.
	            //
	            process.deleteUserFromOrg(action, sBean.getOrgBean().getIpOrg(), org, ipPerson, sBean);

	            //
	            // Commit/Disconnect and reconnect only after specific number of org
	            //
	            if (isDivisible(i, defaultBatchSize)) {
	            	action.commit();
		            action.disconnect();
					action = null;
					action = new DBAction();
	            }

				i++;
			}

			action.commit();

        }catch(Exception e) {
			logger.error("Error: " + e);
			e.printStackTrace();
			ActionErrors errors = new ActionErrors();
			errors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.save"));
			return errors;
		} finally {
			if(action != null){
				try{
					action.disconnect();
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}

		return null;
	}

	private static boolean isDivisible(int x, int y) {
		return ((x % y) == 0);
	}

	/**
	 * Delete the selected users from the client organisation.
	 *
	 * @param session
	 *            the session
	 * @param delForm
	 *            the form holding the selected users
	 * @return ActionErrors null if no error occurred, otherwise the error messages
	 */
	public static ActionErrors deleteUsers(MIForm delForm, SessionBean session) {

		ArrayList<PersonSearchBean> usersToDel = new ArrayList<PersonSearchBean>();
		String[] chk = delForm.getChk();
		DBAction action = null;

		try {
			action = new DBAction("Delete Selected Users form Client Org");
			MIAdminProcess process = null;

			//
			// Load Org Content for client organisation.
			//
            process = new MIAdminProcess();
            process.loadOrgContent(action, delForm.getIpOrg());

			for(int i=0; i < chk.length; i++) {

				int chk_Index = Integer.parseInt(chk[i]);

				PersonSearchBean _person = (PersonSearchBean) delForm.getSearchResults().get(chk_Index);

				usersToDel.add(_person);

		        //
		        // Delete selected user from the client org, using the form's primary org.
		        //
		        process.deleteUserFromOrg(action, delForm.getIpPrimaryOrg(), delForm.getIpOrg(), _person.getIpPerson(), session);

			}

			action.commit();

        }catch(Exception e) {
			logger.error("Error: " + e);
			e.printStackTrace();
			ActionErrors errors = new ActionErrors();
			errors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.save"));
			return errors;
		} finally {
			if(action != null){
				try{
					action.disconnect();
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}


		return null;

	}


	/**
	 * Load content from organisation into member variables.
	 *
	 * @param action
	 * @param _org
	 *
	 * @throws Exception
	 */
	public void loadOrgContent(DBAction action, Integer _org) throws Exception {

		ReportHeaderManager     _reportHeaderManager = new ReportHeaderManager();
		StoryboardManager       _storyboardManager = new StoryboardManager();
		DiscussionGroupManager  _discussManager = new DiscussionGroupManager();
		ReportGroupManager      _reportGroupManager = new ReportGroupManager();
		ReportViewSourceManager _reportViewSourceManager = new ReportViewSourceManager();
		ReportViewManager       _reportViewManager = new ReportViewManager();
		ContentManagementManager _conMgtManager = new ContentManagementManager();

		ArrayList<ReportHeaderBean>   al_reports;
		List<StoryboardBean> al_storyboards;
		List<DiscussionGroupBean> al_discusgroups;
		ArrayList<ReportGroupBean>    al_reportGroups;
		ArrayList<ReportViewBean>     al_reportViews;
		ArrayList<ContentManagementBean>     al_contentManagements;

		al_reports = _reportHeaderManager.selectReportHeaders(action, _org);
		reportHeaders = new HashMap<Integer, ReportHeaderBean>();
		for (ReportHeaderBean reportHeaderBean:al_reports) {
			reportHeaders.put(reportHeaderBean.getReportId(), reportHeaderBean);
		}

		al_storyboards = _storyboardManager.selectStoryboards(action, _org);
		storyboards = new HashMap<Integer, StoryboardBean> ();
		for (StoryboardBean storyboardBean:al_storyboards)
			storyboards.put(storyboardBean.getStoryboardId(), storyboardBean);

		storyboardIndex = new HashMap<Integer, StoryboardBean>() ; // keyed by version id
		for (StoryboardBean bean:al_storyboards ) {
			storyboardIndex.put(bean.getVersionId(), bean);
		}

		al_discusgroups = _discussManager.selectDiscussionGroups(action, _org);
		discussionGroups = new HashMap<Integer, DiscussionGroupBean>();
		for(DiscussionGroupBean discussionGroupBean:al_discusgroups){
			discussionGroups.put(discussionGroupBean.getGroupId(), discussionGroupBean);
		}

		// All report groups belonging to the organisation
		al_reportGroups = _reportGroupManager.selectReportGroups(action, "ORGANISATION", _org, null, false);
		reportGroups = new HashMap<Integer, ReportGroupBean>();
		for(ReportGroupBean rtg: al_reportGroups) {
			reportGroups.put(rtg.getGroupId(), rtg);
		}

		// All report view source belonging to the organisation
		reportViewSources = _reportViewSourceManager.selectAllClientSources(action, _org);

		// All report views belonging to the organisation
		al_reportViews = _reportViewManager.selectAllReportViews(action, _org, null);
		reportViews = new HashMap<Integer, ReportViewBean>();
		for(ReportViewBean rvb: al_reportViews) {
			reportViews.put(rvb.getViewId(), rvb);
		}

		//All content managements belonging to the organisation
		al_contentManagements = _conMgtManager.selectContentManagements(action, _org);
		contentManagementBeans = new HashMap<Integer, ContentManagementBean>();
		for(ContentManagementBean cmb: al_contentManagements) {
			contentManagementBeans.put(cmb.getContentManagementId(), cmb);
		}

	}

	/**
	 * Delete the given users from an organisation and remove their access to the organisation's content.
	 *
	 * @param action
	 *            an open action, or null to use a new one that is committed here
	 * @param users
	 *            the users to delete
	 * @param ipAccessOrg
	 *            the access org of the staff member roles to end
	 * @param ipOrg
	 *            the organisation from which the users are deleted
	 * @param session
	 *            the session
	 * @return ActionErrors null if no error occurred, otherwise the error messages
	 */
	@SuppressWarnings("unchecked")
	public ActionErrors deleteAllUsersFromOrg(DBAction action, ArrayList<PersonSearchBean> users, Integer ipAccessOrg,
			Integer ipOrg, SessionBean session) {
		boolean externalAction = action != null;
		logger.debug("Entering deleteUsers()");
		try {
			HashSet<Integer> ipPersons = new HashSet<Integer>();
			for (PersonSearchBean user : users) {
				ipPersons.add(user.getIpPerson());
			}
			if (!externalAction) {
				action = new DBAction();
			}
			PersonFavouriteManager favouriteManager = new PersonFavouriteManager();
			IpRltshpManager rltshpManager = new IpRltshpManager();
			StaffMemberRoleManager staffRoleManager = new StaffMemberRoleManager();
			IpClassManager ipClassManager = new IpClassManager();
			AccessLevelManager accessLevelManager = new AccessLevelManager();
			ReportBroadcastRecipientManager recipientManager = new ReportBroadcastRecipientManager();
			ReportBroadcastManager broadcastManager = new ReportBroadcastManager();
			AccessGroupMembersManager accessGroupMembersManager = new AccessGroupMembersManager();
			AccessGroupFlatManager accessGroupFlatManager = new AccessGroupFlatManager();
			ReportSourceFilterManager sourceFilterManager = new ReportSourceFilterManager();
			TextEntityManager textEntityManager = new TextEntityManager();
			loadOrgContent(action, ipOrg);

			ArrayList favourites = new ArrayList();
			SublistIterator personIterator = new SublistIterator(ipPersons, 100);
			while (personIterator.hasNext()) {
				favourites.addAll(favouriteManager.selectFavouriteReports(action, personIterator.next(), ipOrg));
			}
			ArrayList approvalContentIds = new ArrayList();
			for (PersonFavouriteBean favourite : (ArrayList<PersonFavouriteBean>) favourites) {
				if ("INBOX".equals(favourite.getFavouriteTypeCode()) && "APPROVAL".equals(favourite.getPortletStatusCode())) {
					approvalContentIds.add(favourite.getContentId());
				}
			}

			Date date = new Date(System.currentTimeMillis());
			IpRltshpBean staffRltshp = new IpRltshpBean();
			staffRltshp.setIpParent(ipOrg);
			staffRltshp.setRltshpTypeCode("STAFFMEMBER");
			staffRltshp.setEndReasonCode("DELETED");
			rltshpManager.endDateIpRltshpExt(action, staffRltshp, date);

			// Users that still belong to another org keep their person records
			ArrayList rltshps = findRltshps(action, ipOrg, ipPersons);
			HashSet<Integer> orphanedPersons = new HashSet<Integer>(ipPersons);
			HashSet<Integer> linkedPersons = new HashSet<Integer>();
			for (IpRltshpBean rltshp : (ArrayList<IpRltshpBean>) rltshps) {
				if (rltshp.getIpParent().intValue() == 1 && "MEMBER".equals(rltshp.getRltshpTypeCode())
						|| (!ipPersons.contains(rltshp.getIpChild()) || rltshp.getIpParent().equals(ipOrg))) {
					continue;
				}
				linkedPersons.add(rltshp.getIpChild());
			}
			orphanedPersons.removeAll(linkedPersons);
			if (orphanedPersons.size() > 0) {
				StaffMemberRoleBean roleBean = new StaffMemberRoleBean();
				roleBean.setIpAccessOrg(ipAccessOrg);
				IpRltshpBean endRltshp = new IpRltshpBean();
				endRltshp.setRltshpTypeCode("STAFFMEMBER");
				SublistIterator orphanIterator = new SublistIterator(orphanedPersons, 100);
				while (orphanIterator.hasNext()) {
					List ids = orphanIterator.next();
					rltshpManager.endDateIpRltshps(action, endRltshp, ids);
					staffRoleManager.endDateAllStaffMemberRoles(action, ids, roleBean, null);
					ipClassManager.updateIpClassEndDate(action, ids, null);
				}
			}

			for (Integer groupId : reportGroups.keySet()) {
				favouriteManager.deletePersonFavourites(action, "REPORTGROUP", groupId);
				accessLevelManager.deleteAccessLevels(action, groupId, "REPORTGROUP");
			}
			for (ReportHeaderBean report : reportHeaders.values()) {
				favouriteManager.deletePersonFavourites(action, "COMMENTSUBSCRIBE", "REPORT", report.getReportId());
				accessLevelManager.deleteAccessLevels(action, report.getReportId(), "PRIVATEREPORT");
			}
			for (StoryboardBean storyboard : storyboards.values()) {
				favouriteManager.deletePersonFavourites(action, "COMMENTSUBSCRIBE", "STORYBOARD", storyboard.getStoryboardId());
			}
			for (ReportGroupBean reportGroup : reportGroups.values()) {
				favouriteManager.deletePersonFavourites(action, "COMMENTSUBSCRIBE", "DASHBOARD", reportGroup.getGroupId());
			}

			SublistIterator reportIterator = new SublistIterator(reportHeaders.keySet(), 20);
			for (Iterator sublists = reportIterator.iterator(); sublists.hasNext();) {
				List reportIds = (List) sublists.next();
				Iterator broadcasts = broadcastManager.selectReportBroadcasts(action, reportIds).iterator();
				while (broadcasts.hasNext()) {
					recipientManager.deleteReportBroadcastRecipients(action,
							((ReportBroadcastBean) broadcasts.next()).getBroadcastId());
				}
			}

			accessGroupMembersManager.endDateUserAccessGroupMember(action, ipOrg, null, date);
			accessGroupFlatManager.deletePersonFromAccessGroupFlat(action, ipOrg, null);
			for (Integer storyboardId : storyboards.keySet()) {
				accessLevelManager.deleteAccessLevels(action, storyboardId, "PRIVATESTORYBOARD");
			}
			for (Integer groupId : discussionGroups.keySet()) {
				accessLevelManager.deleteAccessLevels(action, groupId, "DISCUSSIONGROUP");
				favouriteManager.deletePersonFavourites(action, "DISCUSSIONMEMBER", "DISCUSSIONGROUP", groupId);
			}
			for (Integer sourceId : reportViewSources.keySet()) {
				accessLevelManager.deleteAccessLevels(action, sourceId, "REPORTVIEWSOURCE");
			}
			sourceFilterManager.deleteReportSourceFiltersForPersonAtOrg(action, null, ipOrg);
			for (Integer viewId : reportViews.keySet()) {
				accessLevelManager.deleteAccessLevels(action, viewId, "REPORTVIEW");
			}
			for (Integer contentId : contentManagementBeans.keySet()) {
				accessLevelManager.deleteAccessLevels(action, contentId, "CONTENT");
			}
			for (TextEntityBean textEntity : (ArrayList<TextEntityBean>) (ArrayList) textEntityManager.selectTextEntitiesBySourceIds(action,
					reportHeaders.keySet(), "DISCUSSION_REPORT", ipOrg)) {
				accessLevelManager.deleteAccessLevels(action, textEntity.getTextId(), "COMMENT");
			}
			for (TextEntityBean textEntity : (ArrayList<TextEntityBean>) (ArrayList) textEntityManager.selectTextEntitiesBySourceIds(action,
					reportHeaders.keySet(), "DISCUSSION_SLIDE", ipOrg)) {
				accessLevelManager.deleteAccessLevels(action, textEntity.getTextId(), "COMMENT");
			}

			// Record the deletion as an event
			EventBean event = new EventBean();
			event.setEventTypeCode("REGISTRATION");
			event.setEventCode("DELETEALLUSERSFROMORG");
			event.setIpSource(session.getPrsnBean().getIpPerson());
			StringBuffer eventData = new StringBuffer();
			eventData.append("Org=");
			eventData.append(ipOrg);
			event.setEventData(eventData.toString());
			event.setReferenceId(ipOrg);
			event.setUnitId(session.getOrgBean().getIpOrg());
			event.setSessionId(session.getRemoteHost());
			event.setContentId(ipOrg);
			((EventCreation) BOFinder.getInstance().find(EventCreation.class)).createEvent(action, event);
			if (!externalAction) {
				action.commit();
			}
		} catch (ActionErrorsException e) {
			return e.getErrors();
		} catch (Exception e) {
			logger.error("Error: " + e);
			e.printStackTrace();
			ActionErrors errors = new ActionErrors();
			errors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.save"));
			return errors;
		} finally {
			try {
				if (action != null && !externalAction) {
					action.disconnect();
				}
			} catch (Exception e) {
				logger.error(e);
			}
		}
		logger.debug("deleteUsers() completed successfully");
		return null;
	}

	/**
	 * Select the IpClass rows for the given values, in batches of 500.
	 */
	@SuppressWarnings("unchecked")
	public static ArrayList<IpClassBean> findUsers(DBAction action, Integer ipOrg, HashSet<String> identifiers)
			throws Exception {
		boolean externalAction = action != null;
		try {
			if (!externalAction) {
				action = new DBAction();
			}
			IpClassManager manager = new IpClassManager();
			ArrayList results = new ArrayList();
			SublistIterator iterator = new SublistIterator(identifiers, 500);
			while (iterator.hasNext()) {
				results.addAll(manager.selectIpClasses(action, iterator.next(), true));
			}
			return results;
		} finally {
			try {
				if (!externalAction && action != null) {
					action.disconnect();
				}
			} catch (Exception e) {
				logger.error(e, e);
			}
		}
	}

	/**
	 * Select the current relationships of the given people, in batches of 500.
	 */
	@SuppressWarnings("unchecked")
	public static ArrayList<IpRltshpBean> findRltshps(DBAction action, Integer ipOrg, HashSet<Integer> ipPersons)
			throws Exception {
		boolean externalAction = action != null;
		try {
			if (!externalAction) {
				action = new DBAction();
			}
			IpRltshpManager manager = new IpRltshpManager();
			ArrayList results = new ArrayList();
			SublistIterator iterator = new SublistIterator(ipPersons, 500);
			while (iterator.hasNext()) {
				results.addAll(manager.selectCurrentIpRltshps(action, iterator.next(), true));
			}
			return results;
		} finally {
			try {
				if (!externalAction && action != null) {
					action.disconnect();
				}
			} catch (Exception e) {
				logger.error(e, e);
			}
		}
	}


}
