package com.brinorix.mi.data;

import com.brinorix.mi.web.form.DashboardTabForm;

import java.util.ArrayList;

/**
 * The dashboard tabs loaded for a user, in display order.
 */
public class DashboardTabCollection extends ArrayList<DashboardTabForm> {

	private static final long serialVersionUID = 1L;

	public DashboardTabCollection() {
		super();
	}

	/**
	 * The loaded tabs of one dashboard (report group), in the same order; empty when it is not
	 * loaded.
	 */
	public DashboardTabCollection filterByTabId(Integer groupId) {
		return filterByTabId(groupId, false);
	}

	/**
	 * The loaded tabs of one dashboard (report group), in the same order; with includeSubTabs
	 * also the tabs that hold a sub tab of that id. Empty when there is none.
	 */
	public DashboardTabCollection filterByTabId(Integer groupId, boolean includeSubTabs) {
		DashboardTabCollection found = new DashboardTabCollection();
		if (groupId == null) {
			return found;
		}
		for (DashboardTabForm tab : this) {
			if (tab == null || tab.getRgb() == null) {
				continue;
			}
			if (groupId.equals(tab.getRgb().getGroupId())
					|| (includeSubTabs && tab.getSubtabMap() != null && tab.getSubtabMap().containsKey(groupId))) {
				found.add(tab);
			}
		}
		return found;
	}
}
