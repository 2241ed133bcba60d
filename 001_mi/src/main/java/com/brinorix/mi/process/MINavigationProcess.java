/*
 * Builds the data behind the navigation menu for the current session: the content-creation style
 * set for the org, the user's discussion groups split into invited and member lists, and the
 * user's person connections split into connected and pending lists. getStreams and
 * getUserConnections each open their own DBAction, release it in a finally block, and on any
 * exception return whatever map they had built so far. The two search methods call those loaders
 * with search text and turn the sorted member or connected list into a JSON array of menu cells.
 * That array is capped at NavigationModel.MAX_RESULTS_BEFORE_SEARCH, with a trailing "more" cell
 * when the cap is passed.
 */
package com.brinorix.mi.process;

import com.brinorix.data.PersonSearchBean;
import com.brinorix.data.SessionBean;
import com.brinorix.ip.data.PersonFavouriteBean;
import com.brinorix.ip.manager.PersonFavouriteManager;
import com.brinorix.manager.PersonManager;
import com.brinorix.mi.models.NavigationMenuCellModel;
import com.brinorix.mi.models.NavigationModel;
import com.brinorix.mi.timeline.content.discussion.DiscussionGroup;
import com.brinorix.mi.timeline.process.TimelineLoadProcess;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.process.PersonProcess;
import com.brinorix.util.DBAction;
import com.brinorix.util.OrgCache;
import com.brinorix.util.UtilString;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class MINavigationProcess {
	private static final Logger logger = Logger
			.getLogger(MINavigationProcess.class);

	/**
	 * Returns "LEFT" only when the org parameter is exactly "LEFT". Any other value, a null value
	 * or a failed lookup falls back to "FLOAT", so callers only ever see these two strings.
	 */
	public static String getContentCreationStyle(SessionBean sb) {
		try {
			String name = "NAVIGATION_STYLE_CREATE_LOCATION";
			String cacheValue = OrgCache.getInstance().getOrgParm(
					sb.getPersonSearchIpOrg(), name);
			if ("LEFT".equals(cacheValue)) {
				return cacheValue;
			} else {
				return "FLOAT";
			}
		} catch (Exception e) {
			return "FLOAT";
		}
	}

	public static boolean isFloatStyleContent(SessionBean sessionBean) {
		String contentCreationStyle = getContentCreationStyle(sessionBean);
		return "FLOAT".equals(contentCreationStyle);
	}

	/**
	 * Because the style is always "LEFT" or "FLOAT", exactly one of isFloatStyleContent and
	 * isLeftStyleContent is true for a given session.
	 */
	public static boolean isLeftStyleContent(SessionBean sessionBean) {
		String contentCreationStyle = getContentCreationStyle(sessionBean);
		return "LEFT".equals(contentCreationStyle);
	}

	public static Map<String, List<DiscussionGroup>> getStreams(
			SessionBean sessionBean) {
		return getStreams(sessionBean, null);
	}

	/**
	 * Puts pending-invitation groups under "INVITED" whatever the search text, in the loaded map's
	 * iteration order. Member groups go under "MEMBER", filtered by a case-insensitive substring
	 * of the group name and sorted by name. Groups with any other status are dropped.
	 */
	public static Map<String, List<DiscussionGroup>> getStreams(
			SessionBean sessionBean, String searchText) {
		DBAction action = null;
		Map<String, List<DiscussionGroup>> results = new HashMap<String, List<DiscussionGroup>>();
		List<DiscussionGroup> discussions = new ArrayList<DiscussionGroup>();
		List<DiscussionGroup> invitedDisucussions = new ArrayList<DiscussionGroup>();
		Map<Integer, DiscussionGroup> groups = new HashMap<Integer, DiscussionGroup>();

		try {
			action = new DBAction();

			groups = TimelineLoadProcess.loadDiscussionGroups(action,
					sessionBean);
			for (DiscussionGroup group : groups.values()) {
				// The pending check runs first, so a pending group never also lands in the member
				// list.
				if (group.isUserPending()) {
					invitedDisucussions.add(group);
				} else if (group.getUserMembershipStatus() == DiscussionGroup.MembershipStatus.MEMBER) {
					if (searchText == null) {
						discussions.add(group);
					} else {
						if (group.getDgb().getGroupName().toLowerCase()
								.contains(searchText.toLowerCase())) {
							discussions.add(group);
						}
					}
				}
			}

			Collections.sort(discussions, new DiscussionGroupNameComparator());

			results.put("INVITED", invitedDisucussions);
			results.put("MEMBER", discussions);

			// After an exception the map may lack one or both keys, so callers must expect
			// get("MEMBER") to return null.
			return results;
		} catch (Exception e) {
			e.printStackTrace();
			return results;
		} finally {
			try {
				if (action != null) {
					action.disconnect();
				}
			} catch (Exception e) {
				logger.error(e, e);
			}
		}
	}

	public static Map<String, List<PersonSearchBean>> getUserConnections(
			SessionBean sessionBean, MIForm form) {
		return getUserConnections(sessionBean, form, null);
	}

	public static Map<String, List<PersonSearchBean>> getUserConnections(
			SessionBean sessionBean, MIForm form, String searchText) {
		Map<String, List<PersonSearchBean>> results = new HashMap<String, List<PersonSearchBean>>();
		DBAction action = null;

		try {
			action = new DBAction();
			List<PersonFavouriteBean> favouriteBeans = new PersonFavouriteManager()
					.selectPersonFavourites(action, "PERSON", null,
							"USERCONNECTION", null,
							sessionBean.getPrsnBean().getIpPerson(), null);

			ArrayList<Integer> connections = new ArrayList<Integer>();
			ArrayList<Integer> invitations = new ArrayList<Integer>();

			for (PersonFavouriteBean fav : favouriteBeans) {
				// A favourite is accepted when its content id is null or is anything other than 0
				// and -1. Ids of 0 or -1 are skipped with a warning.
				if (fav.getContentId() == null
						|| (!fav.getContentId().equals(0) && !fav
								.getContentId().equals((0 - 1)))) {
					// A "PENDING" status code marks an invitation; a null or any other code counts
					// as a connection.
					if (fav.getPortletStatusCode() != null
							&& "PENDING".equals(fav.getPortletStatusCode())) {
						invitations.add(fav.getContentId());
					} else {
						connections.add(fav.getContentId());
					}
				} else {
					logger.warn("PersonFavouriteBean record has invalid content id");
				}
			}

			ArrayList<Integer> allFavoureIps = new ArrayList<Integer>();
			allFavoureIps.addAll(connections);
			allFavoureIps.addAll(invitations);

			/**
			 * Match the favourite person ids against the users of the org to
			 * split them into connected and pending results
			 */

			List<PersonSearchBean> pendingResults = new ArrayList<PersonSearchBean>();
			List<PersonSearchBean> connectedResults = new ArrayList<PersonSearchBean>();
			// The map holds one entry per favourite person id and is used as the set of ids still
			// to be found among the org's users.
			Map<Integer, PersonSearchBean> favMap = PersonProcess
					.loadPersonSearchBeans(action, allFavoureIps);
			PersonManager personMan = new PersonManager();
			ArrayList<PersonSearchBean> allUsers = personMan
					.yfListUsersWithLogin(action, form.getIpPrimaryOrg(),
							form.getIpOrg(), 0, null, null, false, false);

			// Only favourites who appear among the org's users with a login reach the results.
			// Example: favourites {5, 7} and users [3, 5, 9, 7, 11] put 5 and 7 in their lists,
			// and the scan stops at 7.
			for (PersonSearchBean psb : allUsers) {
				Integer ipPerson = psb.getIpPerson();

				if (favMap.containsKey(ipPerson)) {
					if (connections.contains(ipPerson)) {
						connectedResults.add(psb);
					} else {
						pendingResults.add(psb);
					}
					// remove matched entries so the scan can stop once every
					// favourite has been found
					favMap.remove(ipPerson);
				}

				// When there are no favourites at all, the map is empty from the start and the
				// loop exits after the first user.
				if (favMap.isEmpty()) {
					break;
				}
			}

			// Pending people are neither filtered nor sorted; they keep the order of the user
			// list.
			results.put("PENDING", pendingResults);

			// Only connected people are filtered by the search text, matched as a case-insensitive
			// substring of the full name.
			if (searchText == null) {
				Collections.sort(connectedResults, new PersonFullNameComparator());
				results.put("CONNECTED", connectedResults);
			} else {
				List<PersonSearchBean> filteredResults = new ArrayList<PersonSearchBean>();

				for (PersonSearchBean person : connectedResults) {
					if (person.getFullName().toLowerCase()
							.contains(searchText.toLowerCase())) {
						filteredResults.add(person);
					}
				}
				Collections.sort(filteredResults, new PersonFullNameComparator());
				results.put("CONNECTED", filteredResults);
			}

			return results;
		} catch (Exception e) {
			e.printStackTrace();
			return results;
		} finally {
			try {
				if (action != null) {
					action.disconnect();
				}
			} catch (Exception e) {
				logger.error(e, e);
			}
		}
	}

	/**
	 * Uses only the "MEMBER" list, so invited groups never appear in stream search results.
	 */
	public static JSONObject getStreamSearchResults(String searchText,
			SessionBean sessionBean, MIForm mif) {
		JSONObject result = new JSONObject();
		JSONArray cells = new JSONArray();
		List<DiscussionGroup> groups = getStreams(sessionBean, searchText).get(
				"MEMBER");

		int numGroups = 0;

		if (groups != null && groups.size() > 0) {
			for (DiscussionGroup group : groups) {
				// Example: if the cap were 5 and 8 groups matched, the array would hold 5 group
				// cells plus one unselectable "more" cell with id "-1", for 6 entries.
				if (numGroups < NavigationModel.MAX_RESULTS_BEFORE_SEARCH) {
					NavigationMenuCellModel cell = new NavigationMenuCellModel()
							.setCellId(group.getGroupId().toString())
							.setTitle(group.getDgb().getGroupName())
							.setMenuAction(
									"on_submit('NavViewStream','"
											+ group.getGroupId() + "')")
							.setImageURL(group.getDgb().getThumbnailUrl())
							.setShowFullPageLoader(true)
							.setCellStyle("DISCUSSION_STYLE");
					// JSONObject builds its fields from the cell bean's getters.
					cells.put(new JSONObject(cell));
					numGroups++;
				} else {
					NavigationMenuCellModel cell = new NavigationMenuCellModel()
							.setCellId("-1")
							.setTitle(
									UtilString.getResourceString("mi.text.search.more"))
							.setUnselectable(true);
					cells.put(new JSONObject(cell));
					break;
				}
			}
		} else {
			// A null list (after a load failure) and an empty list both give a single no-results
			// cell.
			cells.put(new JSONObject(createNoResultsCell()));
		}

		result.put("searchResults", cells);

		return result;
	}

	public static JSONObject getPersonSearchResults(String searchText,
			SessionBean sessionBean, MIForm mif) {
		JSONObject result = new JSONObject();
		JSONArray cells = new JSONArray();

		// The boxed counter is unboxed for the comparison against the cap.
		Integer numConnections = 0;
		List<PersonSearchBean> connections = getUserConnections(sessionBean, mif,
				searchText).get("CONNECTED");

		if (connections != null && connections.size() > 0) {
			for (PersonSearchBean connection : connections) {
				if (numConnections < NavigationModel.MAX_RESULTS_BEFORE_SEARCH) {
					NavigationMenuCellModel cell = new NavigationMenuCellModel(
							connection.getIpPerson().toString(),
							connection.getFullName(),
							"MIAvatarImage.i4?id=" + connection.getIpPerson()
									+ "&thumbSize=THUMB_SCALEFILL_50x50",
							"AVATAR_STYLE");
					// The person id is passed to on_submit unquoted, while the stream cell passes
					// the group id as a quoted string.
					cell.setMenuAction("on_submit('NavViewPerson',"
							+ connection.getIpPerson() + ")");
					cell.setShowFullPageLoader(true);
					cells.put(new JSONObject(cell));
					numConnections++;
				} else {
					NavigationMenuCellModel cell = new NavigationMenuCellModel()
							.setCellId("-1")
							.setTitle(
									UtilString.getResourceString("mi.text.search.more"))
							.setUnselectable(true);
					cells.put(new JSONObject(cell));
					break;
				}
			}
		} else {
			cells.put(new JSONObject(createNoResultsCell()));
		}

		result.put("searchResults", cells);

		return result;
	}

	/**
	 * Uses the same id "-1" and the unselectable flag as the "more" cell, so the client can treat
	 * both as non-navigable.
	 */
	private static NavigationMenuCellModel createNoResultsCell() {
		return new NavigationMenuCellModel("-1",
				UtilString.getResourceString("mi.text.no.results"))
				.setUnselectable(true);
	}

	/**
	 * Orders groups by name, ignoring case.
	 */
	static class DiscussionGroupNameComparator implements
			Comparator<DiscussionGroup> {
		@Override
		public int compare(DiscussionGroup l, DiscussionGroup r) {
			return l.getDgb().getGroupName()
					.compareToIgnoreCase(r.getDgb().getGroupName());
		}
	}

	/**
	 * Orders people by full name, ignoring case.
	 */
	static class PersonFullNameComparator implements Comparator<PersonSearchBean> {
		@Override
		public int compare(PersonSearchBean l, PersonSearchBean r) {
			return l.getFullName().compareToIgnoreCase(r.getFullName());
		}
	}
}
