package com.brinorix.ip.process;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;

import com.brinorix.data.PersonSearchBean;
import com.brinorix.data.SessionBean;
import com.brinorix.ip.data.AccessGroupBean;
import com.brinorix.ip.manager.AccessGroupManager;
import com.brinorix.ip.web.form.PeopleSearchForm;
import com.brinorix.manager.PersonManager;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.DBAction;

/**
 * Searches for people (users with a current logon) and user groups by name, user id or email
 * address.
 */
public class PeopleSearchProcess {

	private static final Logger logger = Logger.getLogger(PeopleSearchProcess.class);

	public PeopleSearchProcess() {
	}

	/**
	 * @param criteria text the name, user id or email address must contain
	 * @param ipOrg the organisation whose users are searched
	 * @return the users found, ordered by last and first name
	 */
	public List<PersonSearchBean> personNameAndEmailSearch(String criteria, Integer ipOrg) throws Exception {
		DBAction action = null;
		try {
			action = new DBAction("People search");
			return new PersonManager().yfListUsersWithLogin(action, ipOrg, ipOrg, 0, criteria, null);
		} finally {
			DBAction.safeDisconnect(action, logger);
		}
	}

	/**
	 * Searches the people and the user groups matching the text of the form, as the options ask,
	 * and puts them on the form (people first, then groups).
	 *
	 * @return null when done, else the errors
	 */
	public static ActionErrors searchEverything(PeopleSearchForm form, SessionBean sessionBean, PeopleSearchOptions options, MIForm miForm) {
		DBAction action = null;
		try {
			action = new DBAction("People search");
			String text = form.getSearchText();
			if (text == null && options != null) {
				text = options.getText();
			}
			Integer ipPrimaryOrg = (options != null && options.getIpPrimaryOrg() != null) ? options.getIpPrimaryOrg()
					: (miForm != null ? miForm.getIpPrimaryOrg() : sessionBean.getOrgBean().getIpOrg());
			Integer ipOrg = (options != null && options.getIpOrg() != null) ? options.getIpOrg() : sessionBean.getPersonSearchIpOrg();
			int max = (options != null) ? options.getMaxResults() : 0;

			List<PersonSearchBean> results = new ArrayList<PersonSearchBean>();
			if (options == null || options.isPeople()) {
				// with no organisation the users of every organisation are searched
				Integer searchOrg = form.isSearchAllOrgs() ? null : ipOrg;
				Integer primaryOrg = form.isSearchAllOrgs() ? null : ipPrimaryOrg;
				for (PersonSearchBean person : new PersonManager().yfListUsersWithLogin(action, primaryOrg, searchOrg, 0, text, null)) {
					if (form.getPersonRltshpType() != null) {
						person.setOrgRelationship(form.getPersonRltshpType());
					}
					results.add(person);
				}
			}
			if (options == null || options.isGroups()) {
				String lower = (text == null) ? null : text.trim().toLowerCase();
				List<Integer> orgs = new ArrayList<Integer>();
				orgs.add(ipPrimaryOrg);
				if (ipOrg != null && !orgs.contains(ipOrg)) {
					orgs.add(ipOrg);
				}
				AccessGroupManager groupManager = new AccessGroupManager();
				for (Integer org : orgs) {
					for (AccessGroupBean group : groupManager.selectAccessGroups(action, org, null, null, "OPEN")) {
						String name = group.getShortDescription();
						if (lower == null || lower.length() == 0 || (name != null && name.toLowerCase().indexOf(lower) >= 0)) {
							PersonSearchBean psb = new PersonSearchBean(group.getAccessGroupId(), name, "GROUP");
							psb.setIpOrg(org);
							results.add(psb);
						}
					}
				}
			}
			if (max > 0 && results.size() > max) {
				results = new ArrayList<PersonSearchBean>(results.subList(0, max));
			}
			form.setResults(results);
			return null;
		} catch (Exception e) {
			logger.error("People search failed: " + e, e);
			ActionErrors errors = new ActionErrors();
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.load"));
			return errors;
		} finally {
			DBAction.safeDisconnect(action, logger);
		}
	}

	/**
	 * Searches the users of the organisation the session searches. All users found are returned;
	 * the caller shows them page by page.
	 *
	 * @param searchText text the name, user id or email address must contain; empty for all
	 * @param currentPage the page shown (from 0)
	 * @param pageSize the number of users on a page
	 * @return the users found, ordered by last and first name
	 */
	public static List<PersonSearchBean> searchUsers(MIForm form, SessionBean sessionBean, String searchText, Integer currentPage, Integer pageSize)
			throws ActionErrorsException {
		DBAction action = null;
		try {
			action = new DBAction("User search");
			Integer ipOrg = (form != null && form.getIpOrg() != null) ? form.getIpOrg() : sessionBean.getPersonSearchIpOrg();
			Integer ipPrimaryOrg = sessionBean.getOrgBean().getIpOrg();
			List<PersonSearchBean> users = new PersonManager().yfListUsersWithLogin(action, ipPrimaryOrg, ipOrg, 0, searchText, null);
			logger.debug(users.size() + " users found for page " + currentPage + " of " + pageSize);
			return users;
		} catch (Exception e) {
			logger.error("User search failed: " + e, e);
			throw new ActionErrorsException(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.load"), e);
		} finally {
			DBAction.safeDisconnect(action, logger);
		}
	}

	/**
	 * Puts on the form's search list the users whose name, user id or email address holds the
	 * form's search text; with none typed the list is empty.
	 */
	public static void fillSearchList(MIForm form, SessionBean sessionBean) throws ActionErrorsException {
		if (form.getSearchString() != null && form.getSearchString().trim().length() > 0) {
			form.setSearchList(new ArrayList<PersonSearchBean>(searchUsers(form, sessionBean, form.getSearchString(), 0, 0)));
		} else {
			form.setSearchList(new ArrayList<PersonSearchBean>());
		}
	}
}
