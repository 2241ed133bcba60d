/*
 * Defines every toolbar option as a constant holding its parent, resource key, JavaScript action,
 * page id, expandable flag and image path. The parent links form the hierarchy that Toolbar uses.
 * Top-level constants have a null parent, submenu constants point to PROFILE, ADMIN or CREATE, and
 * the dashboard tab types sit one level lower under NEW_DASHBOARD. A parent constant must be
 * declared above its children, because a constant's arguments cannot refer to one declared later.
 */
package com.brinorix.mi.toolbar;

import javax.servlet.http.HttpServletRequest;

public enum ToolbarEntity {
	
	/*
	 * Top-level parents
	 */
	
	DASHBOARD(null,
			"link.text.dashboard",
			"on_submit('MIDashboard');",
			"MIDashboard",
			false,
			null
	),
	
	/**
	 * Expandable, so it carries no page of its own; it groups the NEW_ options that Toolbar adds.
	 */
	CREATE(null,
			"link.text.create",
			"on_submit('MIReportInit');",
			"MIReportInit",
			true,
			"images/drop_create.png"
	),
	
	REPORT(null,
			"mi.text.browse",
			"on_submit('MIREPORT');",
			"MIBrowse",
			false,
			null
	),
	
	ADMIN(null,
			"link.text.administration",
			"on_submit('MIAdmin');",
			"MIAdmin",
			true,
			"images/drop_admin.png"
	),
	
	DISCUSSION(null,
			"mi.text.discussion",
			"on_submit('NavViewBrowse', 'DISCUSSIONGROUPS');",
			"MIDiscussionGroups",
			false,
			null
	),

	/**
	 * Its empty pageId never equals a present "onpage" parameter, and an absent parameter also
	 * gives false, so LOGOFF is never marked as the current page.
	 */
	LOGOFF(null,
			"mi.text.logoff",
			"on_submit('topNavLogoff');",
			"",
			false,
			null
	),
	
	/**
	 * Has no action and no page id, so it works only as a container for the timeline entries.
	 */
	PROFILE(null,
			"mi.text.my.profile",
			"",
			"",
			true,
			null
	),

	/*
	 * Submenu options
	 */
	TIMELINE(PROFILE,
			"mi.text.timeline",
			"on_submit('MITimelineEntry');",
			"MITimeline",
			false,
			"images/tab_timeline_off.png"
	),
	
	/**
	 * The timeline entries share the "MITimeline" page id, so they all report as current together.
	 */
	TIMELINE_FAVOURITES(PROFILE,
			"mi.text.favouritessub",
			"on_submit('NavViewBrowse', 'ALL|FAVOURITES');",
			"MITimeline",
			false,
			"images/tab_fave_off.png"
	),

	TIMELINE_SUBSCRIPTIONS(PROFILE,
			"mi.text.personal.broadcasts",
			"on_submit('NavViewBrowse', 'ALL|SUBSCRIPTIONS');",
			"MITimeline",
			false,
			"images/tab_subscription_off.png"
	),

	TIMELINE_DISCUSSION(PROFILE,
			"mi.text.discussion",
			"on_submit('NavViewBrowse', 'DISCUSSIONGROUPS');",
			"MITimeline",
			false,
			"images/tab_discuss_off.png"
	),
	
	TIMELINE_SETTINGS(PROFILE,
			"mi.text.settings",
			"on_submit('MITimelineSettingsEntry');",
			"MITimeline",
			false,
			"images/tab_settings_off.png"
	),

	ADMIN_CONSOLE(ADMIN,
			"mi.text.adminconsole",
			"on_submit('MIAdminConsole');",
			"MIAdmin",
			false,
			"images/drop_general.png"
	),
	
	CONFIG(ADMIN,
			"mi.text.configuration",
			"on_submit('MIAdminConfig');",
			"MIAdmin",
			false,
			"images/drop_config.png"
	),
	
	STYLES(ADMIN,
			"mi.text.content.settings",
			"on_submit('MIAdminStyles');",
			"MIAdmin",
			false,
			"images/drop_content.png"
	),
	
	EXPORT(ADMIN,
			"mi.text.export",
			"on_submit('MIAdminExport');",
			"MIAdmin",
			false,
			"images/drop_export.png"
	),
	
	IMPORT(ADMIN,
			"mi.text.import",
			"on_submit('MIAdminImport');",
			"MIAdmin",
			false,
			"images/drop_import.png"
	),
		
	/**
	 * An empty action passes through unchanged to the JSON, where clicking the entry runs no
	 * script.
	 */
	NEW_REPORT(CREATE,
			"mi.text.report",
			"",
			"MIDashboard",
			false,
			"images/drop_report.png"
	),
	
	/**
	 * Marked expandable because the three dashboard tab types hang beneath it.
	 */
	NEW_DASHBOARD(CREATE,
			"mi.text.dashboard.tab",
			"",
			"MIDashboard",
			true,
			"images/drop_dash.png"
	),
	
	NEW_STORYBOARD(CREATE,
			"mi.text.storyboard",
			"on_submit('MICreateStoryboard');",
			"",
			false,
			"images/drop_story.png"
	),
	
	NEW_DISCUSSION(CREATE,
			"mi.text.discussion",
			"",
			"",
			false,
			"images/drop_discuss.png"
	),
	
	NEW_VIEW(CREATE,
			"mi.text.view",
			"",
			"",
			false,
			"images/drop_view.png"
	),
	
	STANDARD_TAB(NEW_DASHBOARD,
			"mi.text.dashboard.tab.standard",
			"on_submit('MICreateStandardDashboard');",
			"MIDashboard",
			false,
			null
	),
	
	KPI_TAB(NEW_DASHBOARD,
			"mi.text.dashboard.tab.kpi",
			"on_submit('MICreateKPIDashboard');",
			"MIDashboard",
			false,
			null
	),
	
	/**
	 * Belongs to the dashboard group but points at the browse page rather than the dashboard page.
	 */
	PRE_BUILT_TAB(NEW_DASHBOARD,
			"mi.text.existing.dashboard",
			"on_submit('MICreatePreBuiltDashboard');",
			"MIBrowse",
			false,
			null
	),
	
	/**
	 * Uses the same image as NEW_VIEW.
	 */
	NEW_DATASOURCE(CREATE,
			"mi.text.datasource",
			"",
			"",
			false,
			"images/drop_view.png"
	),
	
	NEW_TASK(CREATE,
			"mi.text.task",
			"",
			"",
			false,
			"images/icon_task.png"
	);
	
	/**
	 * Null only for top-level constants; Toolbar uses it as the map key when filing the constant.
	 */
	private final ToolbarEntity parent;
	private final String displayNameKey;
	private final String action;
	private final String pageId;
	/**
	 * Fixed per constant and not derived from whether a Toolbar actually added children.
	 */
	private final boolean expandable;
	private final String menuImg;
	
	private ToolbarEntity(ToolbarEntity parent, String displayNameKey, String action, String pageId, boolean expandable, String menuImg) {
		this.parent = parent;
		this.displayNameKey = displayNameKey;
		this.action = action;
		this.pageId = pageId;
		this.expandable = expandable;
		this.menuImg = menuImg;
	}
	
	public ToolbarEntity getParent() {
		return parent;
	}
	
	/**
	 * Reports the declared expandable flag, so it can return true when a given Toolbar added no
	 * children under this entity.
	 */
	public boolean hasChild() {
		return expandable;
	}
	
	/**
	 * The key to the display name in the resources
	 */
	public String getDisplayNameKey() {
		return displayNameKey;
	}
	
	/**
	 * The javascript to execute when clicked
	 */
	public String getAction() {
		return action;
	}
	
	/**
	 * The pageId that this will go to
	 */
	public String getPageId() {
		return pageId;
	}
	
	/**
	 * Checks to see if this is the current page
	 */
	public boolean isCurrentPage(HttpServletRequest request) {
		// Calls equals on pageId, which every constant sets to a non-null string, so a missing
		// "onpage" parameter simply gives false.
		return pageId.equals(request.getParameter("onpage"));
	}
	
	/**
	 * The image that is displayed for this option
	 */
	public String getMenuImg() {
		return menuImg;
	}

}
