package com.brinorix.mi.models;

import com.brinorix.data.PersonSearchBean;
import com.brinorix.data.SessionBean;
import com.brinorix.mi.data.ReportGroupBean;
import com.brinorix.mi.data.ReportGroupEntityBean;
import com.brinorix.mi.data.ReportHeaderBean;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A dashboard as loaded for the administration page: its details from its record, its reports and
 * the people who may see it or subscribe to it.
 */
public class DashboardAdminModelSessionImpl implements DashboardAdminModel {

	private final ReportGroupBean rgb;
	private final List<DashboardUserListModel> subscribers = new ArrayList<DashboardUserListModel>();
	@SuppressWarnings("rawtypes")
	private final List<Map> dashboardReports = new ArrayList<Map>();

	/**
	 * @param rgb the dashboard
	 * @param entities the reports on the dashboard's tabs keyed by tab id, or null
	 * @param reports the headers of those reports keyed by report id, or null
	 * @param subscriberList the people subscribed to the dashboard, or null
	 * @param userMap people already loaded, keyed by their id
	 * @param sb the current session
	 * @param privateUsers the people and groups given access to the dashboard, or null
	 * @param accessList further people shown in the list, or null
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public DashboardAdminModelSessionImpl(ReportGroupBean rgb, Map<Integer, List<ReportGroupEntityBean>> entities, Map<Integer, ReportHeaderBean> reports,
			List subscriberList, Map userMap, SessionBean sb, List privateUsers, List accessList) {
		this.rgb = rgb;
		Map<Integer, DashboardUserListModel> users = new LinkedHashMap<Integer, DashboardUserListModel>();
		List<Integer> subscriberIds = new ArrayList<Integer>();
		if (subscriberList != null) {
			for (Object o : subscriberList) {
				if (o instanceof PersonSearchBean) {
					subscriberIds.add(((PersonSearchBean) o).getIpPerson());
				}
			}
		}
		List all = new ArrayList();
		if (privateUsers != null) {
			all.addAll(privateUsers);
		}
		if (subscriberList != null) {
			all.addAll(subscriberList);
		}
		if (accessList != null) {
			all.addAll(accessList);
		}
		for (Object o : all) {
			if (!(o instanceof PersonSearchBean)) {
				continue;
			}
			PersonSearchBean psb = (PersonSearchBean) o;
			if (!users.containsKey(psb.getIpPerson())) {
				users.put(psb.getIpPerson(), new DashboardUserListModel(psb, psb.getAccessLevel(), subscriberIds.contains(psb.getIpPerson()), false));
			}
		}
		subscribers.addAll(users.values());
		if (entities != null) {
			for (Map.Entry<Integer, List<ReportGroupEntityBean>> tab : entities.entrySet()) {
				for (ReportGroupEntityBean entity : tab.getValue()) {
					if (!"REPORT".equals(entity.getEntityTypeCode())) {
						continue;
					}
					Map report = new LinkedHashMap();
					report.put("id", String.valueOf(entity.getEntityId()));
					report.put("subtabId", String.valueOf(tab.getKey()));
					ReportHeaderBean header = reports == null ? null : reports.get(entity.getEntityId());
					report.put("name", header == null ? null : header.getReportName());
					report.put("status", "unchanged");
					dashboardReports.add(report);
				}
			}
		}
	}

	@Override
	public String getDashboardName() {
		return rgb.getShortDescription();
	}

	@Override
	public String getDashboardDescription() {
		return rgb.getLongDescription();
	}

	@Override
	public String getDashboardAudience() {
		return rgb.getAudience();
	}

	@Override
	public String getCategoryCode() {
		return rgb.getCategoryCode();
	}

	@Override
	public String getSubCategoryCode() {
		return rgb.getSubCategoryCode();
	}

	@Override
	public String getSecurity() {
		return rgb.getAccessCode();
	}

	@Override
	public List<DashboardUserListModel> getSubscribers() {
		return subscribers;
	}

	@Override
	@SuppressWarnings("rawtypes")
	public List<Map> getDashboardReports() {
		return dashboardReports;
	}
}
