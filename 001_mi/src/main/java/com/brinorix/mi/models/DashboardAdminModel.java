package com.brinorix.mi.models;

import java.util.List;
import java.util.Map;

/**
 * A dashboard as the administration page edits it: its details, its access, its subscribers and
 * its reports.
 */
public interface DashboardAdminModel {

	public String getDashboardName();

	public String getDashboardDescription();

	public String getDashboardAudience();

	public String getCategoryCode();

	public String getSubCategoryCode();

	/**
	 * @return the dashboard's access code
	 */
	public String getSecurity();

	public List<DashboardUserListModel> getSubscribers();

	/**
	 * @return one entry per report on the dashboard: id, subtabId, name and status
	 */
	@SuppressWarnings("rawtypes")
	public List<Map> getDashboardReports();
}
