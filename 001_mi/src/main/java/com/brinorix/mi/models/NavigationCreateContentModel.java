package com.brinorix.mi.models;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.util.UtilString;

import java.util.ArrayList;
import java.util.List;

/**
 * The kinds of content the user may create, as cells of the navigation menu's create section.
 */
public class NavigationCreateContentModel {

	private final List<NavigationMenuCellModel> cells = new ArrayList<NavigationMenuCellModel>();

	/**
	 * @param sb the user's session
	 * @param form the user's form
	 * @param showFullPageLoader whether choosing a cell shows the page loader
	 */
	public NavigationCreateContentModel(SessionBean sb, MIForm form, boolean showFullPageLoader) {
		if (sb.getCurrRole().isCRUD("MIREPORT", "C")) {
			add("createReport", "mi.text.report", "NavCreateReport", showFullPageLoader);
		}
		if (sb.getCurrRole().isCRUD("REPORTDASHBOARD", "C")) {
			add("createDashboard", "mi.text.dashboard", "NavCreateDashboard", showFullPageLoader);
		}
		if (sb.getCurrRole().isCRUD("STORYBOARD", "C")) {
			add("createStoryboard", "mi.text.storyboard", "NavCreateStoryboard", showFullPageLoader);
		}
		if (sb.getCurrRole().isCRUD("DATAVIEW", "C")) {
			add("createView", "mi.text.view", "NavCreateView", showFullPageLoader);
		}
		if (sb.getCurrRole().isCRUD("DATASOURCE", "C") || sb.getCurrRole().isCRUD("DATASOURCEADMIN", "C")) {
			add("createDataSource", "mi.text.datasource", "NavCreateDataSource", showFullPageLoader);
		}
		if (sb.getCurrRole().isCRUD("DISCUSSIONGROUPS", "C")) {
			add("createDiscussion", "mi.text.timeline.decision.discussions", "NavCreateDiscussion", showFullPageLoader);
		}
	}

	private void add(String cellId, String titleKey, String action, boolean showFullPageLoader) {
		cells.add(new NavigationMenuCellModel(cellId, UtilString.getResourceString(titleKey), "on_submit('" + action + "')", showFullPageLoader));
	}

	public List<NavigationMenuCellModel> getCells() {
		return cells;
	}
}
