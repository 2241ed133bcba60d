package com.brinorix.mi.models.dashboard;

import com.brinorix.data.PersonBean;
import com.brinorix.data.PersonSearchBean;
import com.brinorix.data.SessionBean;
import com.brinorix.mi.models.DashboardUserListModel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Access and subscribers of a dashboard: the people with private access, then the subscribers
 * without it, each with whether they viewed the dashboard lately.
 */
public class DashboardSecurityModelImpl implements DashboardSecurityModel {

	private String accessCode = null;
	@SuppressWarnings("rawtypes")
	private List subscriberList = null;
	private int totalNumberOfSubscribers = 0;
	private Integer currentUser = null;

	/**
	 * @param privateUsers the people and groups given access to the dashboard
	 * @param subscribers the people subscribed to it, or null
	 * @param accessCode the dashboard's access code
	 * @param currentUser the current user
	 * @param readFlag ids of the people who viewed the dashboard lately
	 * @param sb the current session
	 */
	@SuppressWarnings("rawtypes")
	public DashboardSecurityModelImpl(List privateUsers, List subscribers, String accessCode, PersonBean currentUser, Map readFlag, SessionBean sb) {
		this.accessCode = accessCode;
		this.currentUser = currentUser == null ? null : currentUser.getIpPerson();
		Map<Integer, DashboardUserListModel> users = new LinkedHashMap<Integer, DashboardUserListModel>();
		List<Integer> subscriberIds = new ArrayList<Integer>();
		if (subscribers != null) {
			for (Object o : subscribers) {
				subscriberIds.add(((PersonSearchBean) o).getIpPerson());
			}
		}
		if (privateUsers != null) {
			for (Object o : privateUsers) {
				PersonSearchBean psb = (PersonSearchBean) o;
				users.put(psb.getIpPerson(), new DashboardUserListModel(psb, psb.getAccessLevel(), subscriberIds.contains(psb.getIpPerson()),
						readFlag != null && readFlag.containsKey(psb.getIpPerson())));
			}
		}
		if (subscribers != null) {
			for (Object o : subscribers) {
				PersonSearchBean psb = (PersonSearchBean) o;
				if (!users.containsKey(psb.getIpPerson())) {
					users.put(psb.getIpPerson(), new DashboardUserListModel(psb, null, true, readFlag != null && readFlag.containsKey(psb.getIpPerson())));
				}
			}
		}
		this.subscriberList = new ArrayList<DashboardUserListModel>(users.values());
		this.totalNumberOfSubscribers = subscriberList.size();
	}

	@Override
	public String getAccessCode() {
		return accessCode;
	}

	@Override
	@SuppressWarnings("rawtypes")
	public List getSubscriberList() {
		return subscriberList;
	}

	@SuppressWarnings("rawtypes")
	public void setSubscriberList(List subscriberList) {
		this.subscriberList = subscriberList;
	}

	@Override
	public int getTotalNumberOfSubscribers() {
		return totalNumberOfSubscribers;
	}

	public void setTotalNumberOfSubscribers(int totalNumberOfSubscribers) {
		this.totalNumberOfSubscribers = totalNumberOfSubscribers;
	}

	/**
	 * A loaded model carries no search.
	 */
	@Override
	public String getSearchText() {
		return null;
	}

	@Override
	public Integer getSearchPage() {
		return null;
	}

	public Integer getCurrentUser() {
		return currentUser;
	}
}
