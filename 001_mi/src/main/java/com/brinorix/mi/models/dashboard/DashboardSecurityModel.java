package com.brinorix.mi.models.dashboard;

import java.util.List;

/**
 * Who may see and who subscribes to a dashboard, shown a page at a time and searchable.
 */
public interface DashboardSecurityModel {

	/**
	 * @return the access code of the dashboard
	 */
	public String getAccessCode();

	/**
	 * @return the people and groups listed: DashboardUserListModel entries as loaded or posted,
	 *         or person search results while searching
	 */
	@SuppressWarnings("rawtypes")
	public List getSubscriberList();

	public int getTotalNumberOfSubscribers();

	public String getSearchText();

	public Integer getSearchPage();
}
