package com.brinorix.mi.timeline.process;

import com.brinorix.data.PersonSearchBean;
import com.brinorix.data.SessionBean;
import com.brinorix.ip.data.PersonFavouriteBean;
import com.brinorix.ip.manager.PersonFavouriteManager;
import com.brinorix.manager.PersonManager;
import com.brinorix.mi.timeline.content.user.ConnectedUser;
import com.brinorix.mi.web.form.TimelineForm;
import com.brinorix.process.PersonProcess;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.DBAction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionError;

/**
 * Loads the connections of the timeline subject. A connection is a USERCONNECTION favourite of
 * content type PERSON from one person to another; it is PENDING while the other person has not
 * approved it.
 */
public class ConnectionsLoadProcess {

	private static final Logger log = Logger.getLogger(ConnectionsLoadProcess.class);

	/**
	 * At most this many people are suggested.
	 */
	private static final int SUGGEST_SIZE = 5;

	/**
	 * Loads the subject's connections (requests still pending included) into the form and, on the
	 * user's own timeline, the suggested connections: people connected to the user whom the user
	 * is not connected to.
	 * 
	 * @param form Timeline form, with the subject set.
	 * @param sessionBean Current user data.
	 * @throws ActionErrorsException On failure of any sort.
	 */
	public static void loadConnections(TimelineForm form, SessionBean sessionBean) throws ActionErrorsException {
		DBAction dbAction = null;
		try {
			dbAction = new DBAction("Loading user connections for timeline");
			PersonFavouriteManager pfm = new PersonFavouriteManager();

			List<ConnectedUser> connections = new ArrayList<ConnectedUser>();
			Set<Integer> connectedIds = new HashSet<Integer>();
			List<PersonFavouriteBean> favourites = pfm.selectPersonFavourites(dbAction, "PERSON", null, "USERCONNECTION",
					null, form.getSubjectIpPerson(), null);
			for (PersonFavouriteBean pfb : favourites) {
				PersonSearchBean psb = findPerson(form, pfb.getContentId());
				if (psb != null && connectedIds.add(pfb.getContentId())) {
					connections.add(new ConnectedUser(pfb, psb));
				}
			}
			Collections.sort(connections, new ConnectedUserNameComparator());

			List<ConnectedUser> suggestions = new ArrayList<ConnectedUser>();
			if (form.getSubjectIpPerson().equals(form.getIpPerson())) {
				// people who have connected to the user, and whom the user has not connected to
				List<PersonFavouriteBean> followers = pfm.selectPersonFavourites(dbAction, "PERSON", form.getSubjectIpPerson(),
						"USERCONNECTION", null, null, null);
				for (PersonFavouriteBean pfb : followers) {
					if ("PENDING".equals(pfb.getPortletStatusCode()) || connectedIds.contains(pfb.getIpPerson())) {
						continue;
					}
					PersonSearchBean psb = findPerson(form, pfb.getIpPerson());
					if (psb != null && connectedIds.add(pfb.getIpPerson())) {
						suggestions.add(new ConnectedUser(null, psb));
					}
				}
				Collections.sort(suggestions, new ConnectedUserNameComparator());
				if (suggestions.size() > SUGGEST_SIZE) {
					suggestions = new ArrayList<ConnectedUser>(suggestions.subList(0, SUGGEST_SIZE));
				}
			}

			form.setConnectionList(connections);
			form.setConnectionSuggestList(suggestions);
		} catch (ActionErrorsException e) {
			throw e;
		} catch (Exception e) {
			log.error("Error: " + e, e);
			throw new ActionErrorsException("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.load"));
		} finally {
			try {
				if (dbAction != null) {
					dbAction.disconnect();
				}
			} catch (Exception e) {
				log.error(e, e);
			}
		}
	}

	/**
	 * Finds people by name among the users of the current user's organisation who may use the
	 * timeline.
	 * 
	 * @param text Text the full name must contain, ignoring case.
	 * @param sessionBean Current user data.
	 * @param maxResults Largest number of people returned.
	 * @return People found, as connected users without a favourite, sorted by name.
	 * @throws ActionErrorsException On failure of any sort.
	 */
	public static List<ConnectedUser> personSearch(String text, SessionBean sessionBean, int maxResults) throws ActionErrorsException {
		DBAction dbAction = null;
		try {
			dbAction = new DBAction();
			String search = text == null ? "" : text.trim().toLowerCase();
			List<ConnectedUser> results = new ArrayList<ConnectedUser>();
			for (PersonSearchBean psb : (List<PersonSearchBean>) new PersonManager().listUsersWithTimelinePermissions(
					dbAction, sessionBean.getPersonSearchIpOrg(), sessionBean.getPrsnBean().getIpPerson())) {
				if (psb.getIpPerson().equals(sessionBean.getPrsnBean().getIpPerson())) {
					continue;
				}
				if (psb.getFullName() != null && psb.getFullName().toLowerCase().contains(search)) {
					results.add(new ConnectedUser(null, psb));
				}
			}
			Collections.sort(results, new ConnectedUserNameComparator());
			if (results.size() > maxResults) {
				results = new ArrayList<ConnectedUser>(results.subList(0, maxResults));
			}
			return results;
		} catch (Exception e) {
			log.error("Error: " + e, e);
			throw new ActionErrorsException("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.load"));
		} finally {
			try {
				if (dbAction != null) {
					dbAction.disconnect();
				}
			} catch (Exception e) {
				log.error(e, e);
			}
		}
	}

	/**
	 * Removes from search results the timeline subject and the people already in the connection
	 * list.
	 * 
	 * @param form Timeline form.
	 * @param results Connected users found by personSearch, changed in place.
	 * @param connections The subject's connections.
	 */
	public static void checkSearchResults(TimelineForm form, List results, List<ConnectedUser> connections) {
		Set<Integer> excluded = new HashSet<Integer>();
		excluded.add(form.getSubjectIpPerson());
		for (ConnectedUser cu : connections) {
			excluded.add(cu.getPsb().getIpPerson());
		}
		for (Iterator it = results.iterator(); it.hasNext();) {
			ConnectedUser cu = (ConnectedUser) it.next();
			if (excluded.contains(cu.getPsb().getIpPerson())) {
				it.remove();
			}
		}
	}

	// The person from the form's people, or loaded when not there (and then kept on the form).
	private static PersonSearchBean findPerson(TimelineForm form, Integer ipPerson) throws ActionErrorsException {
		PersonSearchBean psb = form.getPersonMap().get(ipPerson);
		if (psb == null) {
			psb = PersonProcess.loadPersonSearchBean(null, ipPerson);
			if (psb != null) {
				form.getPersonMap().put(ipPerson, psb);
			}
		}
		return psb;
	}

	/**
	 * Sorts connected users by full name, ignoring case.
	 */
	private static class ConnectedUserNameComparator implements Comparator<ConnectedUser> {
		public int compare(ConnectedUser o1, ConnectedUser o2) {
			String n1 = o1.getPsb().getFullName() == null ? "" : o1.getPsb().getFullName();
			String n2 = o2.getPsb().getFullName() == null ? "" : o2.getPsb().getFullName();
			return n1.compareToIgnoreCase(n2);
		}
	}
}
