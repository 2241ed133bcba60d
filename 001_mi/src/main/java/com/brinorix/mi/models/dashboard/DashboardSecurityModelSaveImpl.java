package com.brinorix.mi.models.dashboard;

import com.google.gson.Gson;
import com.brinorix.mi.models.DashboardUserListModel;

import java.util.List;

/**
 * Dashboard access and subscribers posted by the page to be saved, with the search the page was
 * showing, read from JSON.
 */
public class DashboardSecurityModelSaveImpl implements DashboardSecurityModel {

	private String accessCode = null;
	private List<DashboardUserListModel> subscriberList = null;
	private int totalNumberOfSubscribers = 0;
	private String searchText = null;
	private Integer searchPage = null;

	/**
	 * @param json the model as JSON
	 * @return the model, or null for null or empty input
	 */
	public static DashboardSecurityModel fromJSON(String json) {
		return new Gson().fromJson(json, DashboardSecurityModelSaveImpl.class);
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

	@Override
	public int getTotalNumberOfSubscribers() {
		return totalNumberOfSubscribers;
	}

	@Override
	public String getSearchText() {
		return searchText;
	}

	@Override
	public Integer getSearchPage() {
		return searchPage;
	}
}
