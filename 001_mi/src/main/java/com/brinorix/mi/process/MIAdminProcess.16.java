package com.brinorix.mi.process;

import com.brinorix.adapter.LDAPAuthentication;
import com.brinorix.adapter.YFConfigAuthentication;
import com.brinorix.content.data.ContentManagementBean;
import com.brinorix.content.manager.ContentManagementManager;
import com.brinorix.data.AccessLevelBean;
import com.brinorix.data.PersonBean;
import com.brinorix.data.RefCodeUtilBean;
import com.brinorix.data.TextEntityBean;
import com.brinorix.interfaces.Authentication;
import com.brinorix.interfaces.GroupFlatten;
import com.brinorix.ip.data.AccessGroupBean;
import com.brinorix.ip.data.AccessGroupFlatBean;
import com.brinorix.ip.data.AccessGroupMembersBean;
import com.brinorix.ip.manager.AccessGroupFlatManager;
import com.brinorix.ip.manager.AccessGroupManager;
import com.brinorix.ip.manager.AccessGroupMembersManager;
import com.brinorix.manager.AccessLevelManager;
import com.brinorix.manager.IpClassManager;
import com.brinorix.manager.OrgReferenceCodeDescManager;
import com.brinorix.manager.PersonManager;
import com.brinorix.manager.TextEntityManager;
import com.brinorix.mi.data.DiscussionGroupBean;
import com.brinorix.mi.data.ReportBroadcastBean;
import com.brinorix.mi.data.ReportBroadcastRecipientBean;
import com.brinorix.mi.data.ReportGroupBean;
import com.brinorix.mi.data.ReportHeaderBean;
import com.brinorix.mi.data.ReportViewBean;
import com.brinorix.mi.data.SlideBean;
import com.brinorix.mi.data.StoryboardBean;
import com.brinorix.mi.manager.DiscussionGroupManager;
import com.brinorix.mi.manager.ReportBroadcastManager;
import com.brinorix.mi.manager.ReportBroadcastRecipientManager;
import com.brinorix.mi.manager.ReportGroupManager;
import com.brinorix.mi.manager.ReportHeaderManager;
import com.brinorix.mi.manager.ReportViewManager;
import com.brinorix.mi.manager.ReportViewSourceManager;
import com.brinorix.mi.manager.SlideManager;
import com.brinorix.mi.manager.StoryboardManager;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.BOFinder;
import com.brinorix.util.Const;
import com.brinorix.util.DBAction;
import com.brinorix.util.LDAPConnection;
import com.brinorix.util.LDAPUtil;
import com.brinorix.util.OrgCache;
import com.brinorix.util.SublistIterator;
import com.brinorix.util.UtilArray;
import com.brinorix.util.UtilComparator;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;

public class MIAdminProcess {
	static private final Logger logger = Logger.getLogger(MIAdminProcess.class.getName());

	/**
	 * Tracks the content management objects by content management id.
	 */
	private Map<Integer,ContentManagementBean> contentManagementBeans = null;

	/**
	 * Method deleteGroupFromOrg deletes a group from the specified org: its memberships, its flattened members, its
	 * broadcast recipients and its access levels are removed and the group is marked as deleted.
	 * 
	 * @param inputAction
	 *            The DBAction object to share, or null to use a new one that is committed here
	 * @param groupId
	 *            The id of the access group to delete
	 * @param ipOrg
	 *            The id of the org the group is deleted from
	 * @exception ActionErrorsException
	 *                If anything fails while deleting the group
	 */
	public static void deleteGroupFromOrg(DBAction inputAction, Integer groupId, Integer ipOrg) throws ActionErrorsException {
		// A null action means this method opens, commits and disconnects its own.
		boolean actionProvided = inputAction != null;
		DBAction action = inputAction;
		try {
			if (!actionProvided) {
				action = new DBAction();
			}
			AccessGroupManager accessGrp = new AccessGroupManager();
			AccessGroupMembersManager accessGrpMems = new AccessGroupMembersManager();
			AccessGroupFlatManager accessGrpFlat = new AccessGroupFlatManager();
			ReportBroadcastManager mgr5 = new ReportBroadcastManager();
			ReportHeaderManager mgr6 = new ReportHeaderManager();
			ReportBroadcastRecipientManager mgr7 = new ReportBroadcastRecipientManager();

			// We will use this hashset to hold all of the report ids for
			// checking later on when we try to delete broadcasts
			ArrayList lst1 = mgr6.selectReportHeaders(action, ipOrg);
			// The set drops duplicate report ids before they are batched.
			HashSet ids = new HashSet(lst1.size());
			for(int x = 0; x < lst1.size(); x++) {
				ReportHeaderBean idBean = (ReportHeaderBean) lst1.get(x);
				ids.add(idBean.getReportId());
			}

			// The groups that contain this group must be read before line 114 deletes the
			// memberships where this group is the subject. Otherwise there would be nothing left
			// to re-flatten.
			ArrayList<AccessGroupMembersBean> lst2 = accessGrpMems.selectMemberOfBySubjectId(action, ipOrg, groupId);
			accessGrpMems.deleteAccessGroupMembers(action, groupId);
			accessGrpFlat.deleteAccessGroupFlat(action, groupId);
			accessGrpMems.deleteAccessGroupMembersBySubject(action, groupId);
			// Now we loop through the list of groups that the access group that we are removing belonged to and flatten
			// that group
			GroupFlatten grpFlat = (GroupFlatten) BOFinder.getInstance().find(GroupFlatten.class);
			// The parent groups are re-flattened only after this group's memberships are gone, so
			// their flat member lists no longer include the people they got through this group.
			for(int x = 0; x < lst2.size(); x++) {
				AccessGroupMembersBean ag = (AccessGroupMembersBean) lst2.get(x);
				grpFlat.flatten(action, ag.getAccessGroupId(), ipOrg, false);
			}

			AccessGroupBean accessGrpBean = accessGrp.selectAccessGroup(action, groupId);
			// The group row itself is kept and only marked as deleted.
			accessGrpBean.setStatusCode("DELETED"); // set status to deleted
			accessGrp.updateAccessGroup(action, accessGrpBean);

			// The report ids are processed in batches of 20
			SublistIterator iter = new SublistIterator(ids, 20);
			// We remove the group from the recipients of every broadcast of these reports
			while (iter.hasNext()) {
				Collection set = (Collection) iter.next();
				ArrayList lst3 = mgr5.selectReportBroadcasts(action, set);
				for(int x = 0; x < lst3.size(); x++) {
					ReportBroadcastBean bean = (ReportBroadcastBean) lst3.get(x);
					ArrayList lst4 = mgr7.selectReportBroadcastRecipients(action, bean.getBroadcastId());
					for(int y = 0; y < lst4.size(); y++) {
						ReportBroadcastRecipientBean recBean = (ReportBroadcastRecipientBean) lst4.get(y);
						// A recipient with a null id never matches, because equals is called on
						// groupId.
						if (groupId.equals(recBean.getRecipientId())) { // if the recipient is the group that we are
							// deleting, then we also delete the recipient
							mgr7.deleteReportBroadcastRecipient(action, recBean);
						}
					}
				}
			}

			// We will go through each and every one of the modules and delete the access levels
			// of the old group id.
			MIAdminProcess.removeGroupAccessLevels(action, groupId, ipOrg);

			// A shared action is never committed or disconnected here. The caller owns it and
			// decides when to commit.
			if (!actionProvided) {
				action.commit();
			}
		} catch (Exception e) {
			logger.error("Error: " + e, e);
			// Every failure, including one from removeGroupAccessLevels, is logged and rethrown as
			// a save error that keeps the cause. Nothing is rolled back here.
			throw new ActionErrorsException(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"), e);
		} finally {
			try {
				if (!actionProvided && action != null) {
					action.disconnect();
				}
			} catch (Exception e) {
				logger.error(e, e);
			}
		}
	}

	/**
	 * This function will go through every one of the modules and delete any access levels belonging to the group when
	 * it is deleted.
	 * 
	 * @param action
	 *            The DBAction object to share across other subclasses
	 * @param accessGroupId
	 *            The id of the access group that we are deleting.
	 * @param ipOrg
	 *            The id of the org that the access group is being deleted from.
	 * @throws Exception
	 *             If any of the lookups or deletions fail
	 */
	private static void removeGroupAccessLevels(DBAction action, Integer accessGroupId, Integer ipOrg) throws Exception {
		AccessLevelManager mgrAL = new AccessLevelManager();
		ReportGroupManager mgr1 = new ReportGroupManager();
		ReportHeaderManager mgr2 = new ReportHeaderManager();
		StoryboardManager mgr3 = new StoryboardManager();
		DiscussionGroupManager mgr4 = new DiscussionGroupManager();
		ReportViewSourceManager mgr5 = new ReportViewSourceManager();
		ReportViewManager mgr6 = new ReportViewManager();
		ContentManagementManager mgr7 = new ContentManagementManager();
		TextEntityManager mgr8 = new TextEntityManager();
		SlideManager mgr9 = new SlideManager();
		// One counter is reused by every loop below.
		int x = 0;

		// First we create a list of the report groups we have in the specified org - REPORTGROUP
		ArrayList lst1 = mgr1.selectReportGroups(action, "ORGANISATION", ipOrg, null, false);
		HashSet rptGrps = new HashSet(lst1.size());
		for(x = 0; x < lst1.size(); x++) {
			ReportGroupBean bean = (ReportGroupBean) lst1.get(x);
			rptGrps.add(bean.getGroupId());
		}

		// Then we create a list of the private reports we have in the specified org - PRIVATEREPORT
		ArrayList lst2 = mgr2.selectReportHeaders(action, ipOrg);
		HashSet rptHdrs = new HashSet(lst2.size());
		for(x = 0; x < lst2.size(); x++) {
			ReportHeaderBean bean = (ReportHeaderBean) lst2.get(x);
			rptHdrs.add(bean.getReportId());
		}

		// Then we create a list of the private storyboards we have in the specified org - PRIVATESTORYBOARD
		List lst3 = mgr3.selectStoryboards(action, ipOrg);
		HashSet storyboards = new HashSet(lst3.size());
		// The version ids are kept only for the COMMENT check below.
		HashSet vrsns = new HashSet(lst3.size());
		for(x = 0; x < lst3.size(); x++) {
			StoryboardBean bean = (StoryboardBean) lst3.get(x);
			storyboards.add(bean.getStoryboardId());
			vrsns.add(bean.getVersionId());
		}

		// Then we create a list of the discussion Groups we have in the specified org - DISCUSSIONGROUP
		List lst4 = mgr4.selectDiscussionGroups(action, ipOrg);
		HashSet dscGrps = new HashSet(lst4.size());
		for(x = 0; x < lst4.size(); x++) {
			DiscussionGroupBean bean = (DiscussionGroupBean) lst4.get(x);
			dscGrps.add(bean.getGroupId());
		}

		// Then we create a list of the report view sources we have in the
		// specified org - REPORTVIEWSOURCE
		HashMap lst5 = mgr5.selectAllClientSources(action, ipOrg);
		// The ids of the report view sources are the keys of the returned map.
		HashSet rptVwSrcs = new HashSet(lst5.keySet());

		// Then we create a list of the report view's we have in the specified
		// org - REPORTVIEW
		ArrayList lst6 = mgr6.selectAllReportViews(action, ipOrg, null);
		HashSet rptVws = new HashSet(lst6.size());
		for(x = 0; x < lst6.size(); x++) {
			ReportViewBean bean = (ReportViewBean) lst6.get(x);
			rptVws.add(bean.getViewId());
		}

		// Then we create a list of the content management for the the specified
		// org - CONTENT
		ArrayList lst7 = mgr7.selectContentManagements(action, ipOrg);
		HashSet contents = new HashSet(lst7.size());
		for(x = 0; x < lst7.size(); x++) {
			ContentManagementBean bean = (ContentManagementBean) lst7.get(x);
			contents.add(bean.getContentManagementId());
		}

		// REPORTGROUP
		ArrayList lstAL = mgrAL.selectAccessLevelsByGroups(action, "REPORTGROUP", accessGroupId);
		for(x = 0; x < lstAL.size(); x++) {
			AccessLevelBean bean = (AccessLevelBean) lstAL.get(x);
			// Only access levels on entities of this org are deleted. An empty set for a module
			// means none of that module's access levels are removed.
			if (rptGrps.contains(bean.getEntityId())) {
				mgrAL.deleteAccessLevelsGeneric(action, bean);
			}
		}

		// PRIVATEREPORT
		lstAL = mgrAL.selectAccessLevelsByGroups(action, "PRIVATEREPORT", accessGroupId);
		for(x = 0; x < lstAL.size(); x++) {
			AccessLevelBean bean = (AccessLevelBean) lstAL.get(x);
			if (rptHdrs.contains(bean.getEntityId())) {
				mgrAL.deleteAccessLevelsGeneric(action, bean);
			}
		}

		// PRIVATESTORYBOARD
		lstAL = mgrAL.selectAccessLevelsByGroups(action, "PRIVATESTORYBOARD", accessGroupId);
		for(x = 0; x < lstAL.size(); x++) {
			AccessLevelBean bean = (AccessLevelBean) lstAL.get(x);
			if (storyboards.contains(bean.getEntityId())) {
				mgrAL.deleteAccessLevelsGeneric(action, bean);
			}
		}

		// DISCUSSIONGROUP
		lstAL = mgrAL.selectAccessLevelsByGroups(action, "DISCUSSIONGROUP", accessGroupId);
		for(x = 0; x < lstAL.size(); x++) {
			AccessLevelBean bean = (AccessLevelBean) lstAL.get(x);
			if (dscGrps.contains(bean.getEntityId())) {
				mgrAL.deleteAccessLevelsGeneric(action, bean);
			}
		}

		// REPORTVIEWSOURCE
		lstAL = mgrAL.selectAccessLevelsByGroups(action, "REPORTVIEWSOURCE", accessGroupId);
		for(x = 0; x < lstAL.size(); x++) {
			AccessLevelBean bean = (AccessLevelBean) lstAL.get(x);
			if (rptVwSrcs.contains(bean.getEntityId())) {
				mgrAL.deleteAccessLevelsGeneric(action, bean);
			}
		}

		// REPORTVIEW
		lstAL = mgrAL.selectAccessLevelsByGroups(action, "REPORTVIEW", accessGroupId);
		for(x = 0; x < lstAL.size(); x++) {
			AccessLevelBean bean = (AccessLevelBean) lstAL.get(x);
			if (rptVws.contains(bean.getEntityId())) {
				mgrAL.deleteAccessLevelsGeneric(action, bean);
			}
		}

		// CONTENT
		lstAL = mgrAL.selectAccessLevelsByGroups(action, "CONTENT", accessGroupId);
		for(x = 0; x < lstAL.size(); x++) {
			AccessLevelBean bean = (AccessLevelBean) lstAL.get(x);
			if (contents.contains(bean.getEntityId())) {
				mgrAL.deleteAccessLevelsGeneric(action, bean);
			}
		}

		// COMMENT
		lstAL = mgrAL.selectAccessLevelsByGroups(action, "COMMENT", accessGroupId);
		// An access level whose text entity is missing is always deleted. Otherwise the text
		// entity's source id is checked against the org's private reports and then against open
		// slides. Either test can delete it.
		for(x = 0; x < lstAL.size(); x++) {
			boolean markForDeletion = false;
			AccessLevelBean accessLevelBean = (AccessLevelBean) lstAL.get(x);
			TextEntityBean textEntityBean = mgr8.selectTextEntityById(action, accessLevelBean.getEntityId());
			// if the text entity bean is null we mark the text entity for delete
			// so that we can delete the access level
			if (textEntityBean == null) {
				markForDeletion = true;
			} else {
				// The text entity's source id is compared with both report ids and slide sources.
				if (rptHdrs.contains(textEntityBean.getSourceId())) {
					mgrAL.deleteAccessLevelsGeneric(action, accessLevelBean);
				}
				// the access level is kept only when an open slide exists outside of the org's storyboard versions
				SlideBean slideBean = mgr9.selectSlide(action, textEntityBean.getSourceId(), "OPEN");
				if (slideBean == null) {
					markForDeletion = true;
				} else if (vrsns.contains(slideBean.getStoryboardId())) {
					markForDeletion = true;
				}
			}
			if (markForDeletion) {
				mgrAL.deleteAccessLevelsGeneric(action, accessLevelBean);
			}
		}
	}

	/**
	 * Loads the LDAP groups of the org into the given list when LDAP authentication is in use.
	 * 
	 * @param ipOrg
	 *            The id of the org
	 * @param subjectCodes
	 *            The list that receives the groups
	 * @param check
	 *            Reload the groups even if the list already holds some
	 * @return The errors that may occur
	 */
	public static ActionErrors loadAdminLDAPGroups(Integer ipOrg, ArrayList<RefCodeUtilBean> subjectCodes, boolean check) {
		// This function will only work if we are using LDAP
		try {
			// We only need to read this data if the list is empty or a reload is requested
			if (subjectCodes == null || subjectCodes.isEmpty() || check) {
				// We should check to see if we are in ldap mode
				// if we are in not in LDAP mode... then we don't need this
				// function
				boolean ldapmode = false;
				try {
					Authentication auth = (Authentication) BOFinder.getInstance().find(Authentication.class.getName());
					if (auth instanceof LDAPAuthentication) {
						ldapmode = true;
					} else if (auth instanceof YFConfigAuthentication) {
						// With config authentication, LDAP mode depends on the org's AUTHTYPE
						// parameter being exactly "LDAP".
						if ("LDAP".equals(OrgCache.getInstance().getOrgParm(ipOrg, "AUTHTYPE"))) {
							ldapmode = true;
						}
					}
				} catch (Exception e4) {
				}
				if (ldapmode) {

					Map groups = LDAPUtil.ListGroups(ipOrg);
					ArrayList accessGroups = new ArrayList();
					Iterator iter = groups.keySet().iterator();
					Object nxt = null;
					while (iter.hasNext()) {
						nxt = iter.next();
						// Each group's key becomes the code and its mapped value the description.
						// The list is filled only after every group is built, so a failure part
						// way leaves subjectCodes as it was.
						RefCodeUtilBean rcu = new RefCodeUtilBean(null, (String) nxt, (String) groups.get(nxt));
						accessGroups.add(rcu);
					}
					subjectCodes.clear();
					subjectCodes.addAll(accessGroups);
				}

			}
		} catch (Exception e) {
			logger.error("Error: " + e);
			e.printStackTrace();
			ActionErrors errors = new ActionErrors();
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.load"));
			return errors;
		}
		return null;
	}

	/**
	 * Loads the access groups of the org into the form, together with their member counts and the role codes. Secure
	 * groups are only listed when the current person is a member of them.
	 * 
	 * @param form0
	 *            The form of the screen
	 * @return The errors that may occur
	 */
	public static ActionErrors loadAdminGroups(MIForm form0) {
		DBAction action = null;
		logger.debug("Entering loadAdminGroups()");
		try {
			action = new DBAction();
			AccessGroupManager accessGrp = new AccessGroupManager();
			AccessGroupFlatManager accessGrpFlat = new AccessGroupFlatManager();
			OrgReferenceCodeDescManager orgRefCdes = new OrgReferenceCodeDescManager();

			ArrayList arrGroups = accessGrp.selectAccessGroups(action, form0.getIpOrg(), null, null, null);
			Map memberCounts = new HashMap();

			ArrayList memberList = null;
			AccessGroupFlatBean accGrp = null;

			int successSwitch = 0;

			for(int x = 0; x < arrGroups.size(); x++) {
				AccessGroupBean group = (AccessGroupBean) arrGroups.get(x);
				memberList = accessGrpFlat.selectAccessGroupPeople(action, group.getAccessGroupId(), true, true);
				for(int y = 0; y < memberList.size(); y++) {
					accGrp = (AccessGroupFlatBean) memberList.get(y);
					// We simply check to see if the person is in the list and if the group is a secure group
					if (form0.getIpPerson().equals(accGrp.getIpPerson()) && "SECURE".equals(group.getGroupTypeCode())) {
						// This only fires for secure groups. successSwitch is reset after each
						// group so one group's match cannot carry over to the next.
						successSwitch = 1;
						break;
					}
				}
				// We will capture the number of members it has in a separate
				// map
				memberCounts.put(group.getAccessGroupId(), new Integer(memberList.size()));
				if ("SECURE".equals(group.getGroupTypeCode())) {
					if (successSwitch == 0) {
						// The current group is removed in place, so x is stepped back to keep the
						// next group from being skipped. For example, if index 2 is removed, the
						// old index 3 is read next as index 2.
						arrGroups.remove(x);
						x--;
					}
				}
				successSwitch = 0;
			}

			// Then we sort out the arraylist so that we can put items in an appropriate order
			Object[] arrayGrp = arrGroups.toArray();
			// Sorting is case-insensitive, by ShortDescription first and LongDescription second.
			UtilComparator comparator = new UtilComparator(new String[] { "ShortDescription", "LongDescription" });
			comparator.setCaseSensitive(false);

			UtilArray.sortArray(arrayGrp, comparator);
			// Role codes come from the primary org, not from form0.getIpOrg().
			ArrayList roleCodes = orgRefCdes.selectOrgReferenceCodeDescs(action, form0.getIpPrimaryOrg(), "ROLE");
			form0.setGroups(new ArrayList(Arrays.asList(arrayGrp)));
			form0.setGroupMembers(memberCounts);
			form0.setRoleCodeDescs(roleCodes);

		} catch (Exception e) {
			logger.error("Error: " + e);
			e.printStackTrace();
			ActionErrors errors = new ActionErrors();
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.load"));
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
		logger.debug("loadAdminGroups() completed successfully");
		return null;
	}

	/**
	 * Method loadEveryUserInGroup loads every person in the flattened group who has at least one class. The result
	 * goes into the form, or into the given list when there is no form.
	 * 
	 * @param inputAction
	 *            The DBAction object to share, or null to use a new one
	 * @param form0
	 *            The form of the screen, may be null
	 * @param ipGroup
	 *            The id of the group
	 * @param usersOut0
	 *            The list that receives the persons when there is no form
	 * @return The errors that may occur
	 */
	public static ActionErrors loadEveryUserInGroup(DBAction inputAction, MIForm form0, Integer ipGroup, List<PersonBean> usersOut0) {
		DBAction action = inputAction;
		boolean actionProvided = inputAction != null;
		logger.debug("Entering loadAdminGroup()");
		try {
			if (!actionProvided) {
				action = new DBAction();
			}
			AccessGroupMembersManager accessGrpMembers = new AccessGroupMembersManager();
			PersonManager person = new PersonManager();
			AccessGroupManager acGroup = new AccessGroupManager();
			AccessGroupFlatManager acGroupFlat = new AccessGroupFlatManager();
			IpClassManager myclasses = new IpClassManager();
			OrgCache cache = OrgCache.getInstance();

			PersonBean pb = null;
			AccessGroupFlatBean nxt = null;
			ArrayList<PersonManager> lst2 = new ArrayList<PersonManager>();

			// The flat list goes to the form even when a later lookup fails.
			ArrayList<AccessGroupFlatBean> usersOutFlat = acGroupFlat.selectAccessGroupPeople(action, ipGroup);
			if (form0 != null) {
				form0.setMemberPeopleFlat(usersOutFlat);
			}
			ArrayList persons = new ArrayList();
			for(Iterator i = usersOutFlat.iterator(); i.hasNext();) {
				nxt = (AccessGroupFlatBean) i.next();
				pb = new PersonBean();
				lst2 = new ArrayList();
				pb = (PersonBean) person.selectPerson(action, nxt.getIpPerson());
				ArrayList classes = myclasses.selectIpClasss(action, nxt.getIpPerson(), true);
				// We will check to see if the person is already in the list
				if (pb != null && !persons.contains(pb) && classes.size() > 0) {
					// Only persons with at least one class are added
					persons.add(pb);
				}
			}
			// usersOut0 is only written when there is no form, so it must not be null in that
			// case.
			if (form0 != null) {
				form0.setMemberPeopleFlatPersons(persons);
			} else {
				usersOut0.addAll(persons);
			}
		} catch (Exception e) {
			logger.error("Error: " + e);
			e.printStackTrace();
			ActionErrors errors = new ActionErrors();
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.load"));
			return errors;
		} finally {
			try {
				if (!actionProvided && action != null) {
					action.disconnect();
				}
			} catch (Exception e) {
				logger.error(e);
			}
		}
		logger.debug("loadAdminGroup() completed successfully");
		return null;
	}

	/**
	 * This overload always opens and closes its own action, and it needs a form because no output
	 * list is passed.
	 */
	public static ActionErrors loadEveryUserInGroup(MIForm form0, Integer ipGroup) {
		return loadEveryUserInGroup(null, form0, ipGroup, null);
	}

	/**
	 * Method loadAdminGroup loads the direct members of the specified group. The subject type selects which members
	 * are loaded: 0 all, 1 persons, 2 groups, 3 LDAP groups, 4 roles.
	 * 
	 * @param inputAction
	 *            The DBAction object to share, or null to use a new one
	 * @param personId
	 *            The id of the group
	 * @param ipOrg
	 *            The id of the org
	 * @param usersOut0
	 *            The list that receives the members
	 * @param subjectType
	 *            The kind of members to load
	 * @return The errors that may occur
	 */
	public static ActionErrors loadAdminGroup(DBAction inputAction, Integer personId, Integer ipOrg, ArrayList<AccessGroupMembersBean> usersOut0,
			int subjectType) {
		DBAction action = inputAction;
		boolean actionProvided = inputAction != null;
		LDAPConnection ldapconn = null;
		logger.debug("Entering loadAdminGroup()");
		try {
			if (!actionProvided) {
				action = new DBAction();
			}
			AccessGroupMembersManager accessGrpMembers = new AccessGroupMembersManager();
			PersonManager person = new PersonManager();
			AccessGroupManager acGroup = new AccessGroupManager();
			OrgCache cache = OrgCache.getInstance();

			AccessGroupMembersBean agmb = null;

			// The output list is always emptied first. An unknown subjectType therefore returns an
			// empty list and no errors.
			usersOut0.clear();
			if (subjectType == 1 || subjectType == 0) {
				ArrayList persons = accessGrpMembers.selectAccessGroupMembersByType(action, personId, "PERSON");
				usersOut0.addAll(persons);
			}

			if (subjectType == 2 || subjectType == 0) {
				ArrayList groups = accessGrpMembers.selectAccessGroupMembersByType(action, personId, "GROUP");
				usersOut0.addAll(groups);
			}

			// When subjectType is 0, members are appended in the order persons, groups, roles,
			// LDAP groups.
			if (subjectType == 4 || subjectType == 0) {
				ArrayList roles = accessGrpMembers.selectAccessGroupMembersByType(action, personId, "ROLE");
				for(Iterator z = roles.iterator(); z.hasNext();) {
					agmb = (AccessGroupMembersBean) z.next();
					String desc = cache.getOrgRefCodeDesc(ipOrg, "ROLE", agmb.getSubjectCode());
					// roles without a description are left out
					if (desc == null || desc.trim().length() == 0) {
						// The bean is removed from the list before its description is set, so
						// setting the description does not affect what is returned.
						z.remove();
					}
					agmb.setSubjectDescription(desc);
				}
				usersOut0.addAll(roles);
			}

			if (subjectType == 3 || subjectType == 0) {
				ArrayList ldapgrps = null;
				ldapgrps = accessGrpMembers.selectAccessGroupMembersByType(action, personId, "LDAP");
				AccessGroupMembersBean agmbGrp = null;
				String test = null;
				for(Iterator x = ldapgrps.iterator(); x.hasNext();) {
					agmbGrp = (AccessGroupMembersBean) x.next();
					test = agmbGrp.getSubjectCode();
					// An LDAP member without a subject code falls back to its internal reference
					// id.
					if (test == null) {
						test = agmbGrp.getInternalReferenceId();
					}
					// The LDAP connection is opened only when the first LDAP member is found. It
					// is shared by all of them and closed in the finally block.
					if (ldapconn == null) {
						ldapconn = LDAPUtil.connect(ipOrg);
					}
					agmbGrp.setSubjectDescription(LDAPUtil.GetGroupDescription(ldapconn, ipOrg, test));
				}
				usersOut0.addAll(ldapgrps);
			}
		} catch (Exception e) {
			logger.error("Error: " + e);
			e.printStackTrace();
			ActionErrors errors = new ActionErrors();
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.load"));
			return errors;
		} finally {
			try {
				// The LDAP connection is closed before the database action, and a failure closing
				// one does not stop the other from being closed.
				if (ldapconn != null) {
					ldapconn.disconnect();
				}
			} catch (Exception e) {
				logger.error(e);
			}
			try {

				if (!actionProvided && action != null) {
					action.disconnect();
				}
			} catch (Exception e) {
				logger.error(e);
			}

		}
		logger.debug("loadAdminGroup() completed successfully");
		return null;
	}

	/**
	 * Method includeUserInGroup adds the given persons to a group within the specified org. Existing person
	 * memberships of these users in the group are replaced.
	 * 
	 * @param inputAction
	 *            The DBAction object to share, or null to use a new one that is committed here
	 * @param groupIp
	 *            The id of the group
	 * @param userIp
	 *            The ids of the persons to add to the group
	 * @param ipOrg
	 *            The id of the org
	 * @param action1
	 *            The flag stored with each new membership
	 * @return The errors that may occur
	 */
	public static ActionErrors includeUserInGroup(DBAction inputAction, Integer groupIp, Collection<Integer> userIp, Integer ipOrg, boolean action1) {
		DBAction action = inputAction;
		boolean actionProvided = inputAction != null;

		logger.debug("Entering loadAdminGroup()");
		try {
			if (!actionProvided) {
				action = new DBAction();
			}
			AccessGroupMembersManager accessGrp = new AccessGroupMembersManager();
			AccessGroupMembersBean nxt = null;
			AccessGroupMembersBean nw = null;

			ArrayList users = new ArrayList();

			// Only person members are loaded, so memberships of groups, roles and LDAP groups are
			// never touched here.
			MIAdminProcess.loadAdminGroup(action, groupIp, ipOrg, users, 1);

			for(Iterator z = users.iterator(); z.hasNext();) {
				nxt = (AccessGroupMembersBean) z.next();
				// Any person membership of a listed user is deleted and then inserted again, so
				// re-adding a user resets its start date and end date.
				if (userIp.contains(nxt.getSubjectId()))
				{
					// This is where we will delete the record
					accessGrp.deleteAccessGroupMembers(action, nxt);
				}
			}
			for(Iterator z = userIp.iterator(); z.hasNext();) {
				// Each membership starts at the current time and ends at Const.HIGH_DATE. A user
				// id listed twice in userIp is inserted twice.
				nw = new AccessGroupMembersBean(groupIp, "PERSON", (Integer) z.next(), new Date(System.currentTimeMillis()),
						Const.HIGH_DATE, action1, null, null);
				accessGrp.insertAccessGroupMembers(action, nw);
			}

			// The action is only committed when this method created it.
			if (!actionProvided) {
				action.commit();
			}
		} catch (Exception e) {
			logger.error("Error: " + e);
			e.printStackTrace();
			ActionErrors errors = new ActionErrors();
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"));
			return errors;
		} finally {
			try {
				if (!actionProvided && action != null) {
					action.disconnect();
				}
			} catch (Exception e) {
				logger.error(e);
			}
		}
		logger.debug("loadAdminGroup() completed successfully");
		return null;
	}

	/**
	 * Method deleteUserFromGroup removes a user from a group within the specified org. Nothing is removed if the user
	 * is not a member of the group.
	 * 
	 * @param ipGroup
	 *            The id of the group
	 * @param ipPerson
	 *            The id of the person to remove from the group
	 * @param ipOrg
	 *            The id of the org
	 * @return The errors that may occur
	 */
	public static ActionErrors deleteUserFromGroup(Integer ipGroup, Integer ipPerson, Integer ipOrg) {
		DBAction action = null;
		logger.debug("Entering loadAdminGroup()");
		try {
			action = new DBAction();
			AccessGroupMembersManager accessGrp = new AccessGroupMembersManager();
			ArrayList users = new ArrayList();

			AccessGroupMembersBean nxt = null;

			MIAdminProcess.loadAdminGroup(action, ipGroup, ipOrg, users, 1);

			// For every user....
			for(Iterator z = users.iterator(); z.hasNext();) {
				nxt = (AccessGroupMembersBean) z.next();
				// This is where we will delete the record
				if (nxt.getSubjectId().equals(ipPerson)) {
					accessGrp.deleteAccessGroupMembers(action, nxt);
				}
			}

			// This method always uses its own action, so the deletions are committed here.
			action.commit();
		} catch (Exception e) {
			logger.error("Error: " + e);
			e.printStackTrace();
			ActionErrors errors = new ActionErrors();
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"));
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
		logger.debug("loadAdminGroup() completed successfully");
		return null;
	}

}
