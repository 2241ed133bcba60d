/*
 * Decides which navigation menu sections the user may reach, checking the session each time a
 * method is called rather than storing results. Plain checks go through the session's function
 * test, while create, read and update checks ask the current role for a CRUD letter on a function;
 * the form is read only to tell the primary organisation from a client one.
 */
package com.brinorix.mi.models;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.web.form.MIForm;

/**
 * Which parts of the navigation menu the user may reach, from the functions of the user's role.
 */
public class NavigationAccessModel {

	private final SessionBean sb;
	private final MIForm form;

	/**
	 * @param sb the user's session
	 * @param form the user's form
	 */
	public NavigationAccessModel(SessionBean sb, MIForm form) {
		this.sb = sb;
		this.form = form;
	}

	private boolean has(String function) {
		return sb.hasFunction(function);
	}

	/**
	 * Access is a single CRUD letter, as in C for create, R for read or U for update.
	 */
	private boolean crud(String function, String access) {
		return sb.getCurrRole().isCRUD(function, access);
	}

	public boolean canCreateContent() {
		// Create access on any one of the four content kinds is enough.
		return crud("MIREPORT", "C") || crud("REPORTDASHBOARD", "C") || crud("STORYBOARD", "C") || crud("DATAVIEW", "C");
	}

	public boolean canReadDashboard() {
		return crud("REPORTDASHBOARD", "R");
	}

	public boolean canReadStoryboard() {
		return crud("STORYBOARD", "R");
	}

	public boolean canExportTranslations() {
		return has("ALLOWTRANSLATE");
	}

	public boolean canModifyClientOrg() {
		return crud("CLIENTORGS", "U");
	}

	public boolean canAccessSystemInfo() {
		return has("SYSTEMINFO");
	}

	/**
	 * True if any admin section is open, including read access to users, data sources or access
	 * groups.
	 */
	public boolean hasAdminAccess() {
		return hasOrgConfigAccess() || hasAdminExportAccess() || hasAdminImportAccess() || hasLicenceAccess() || hasBackgroundManagementAccess()
				|| hasBinaryLoaderAccess() || canAccessSystemInfo() || crud("USERS", "R") || crud("DATASOURCE", "R") || crud("ACCESSGROUP", "R");
	}

	public boolean hasAdminExportAccess() {
		return has("EXPORTVIEW");
	}

	public boolean hasAdminImportAccess() {
		return has("IMPORTVIEW");
	}

	public boolean hasBackgroundManagementAccess() {
		return has("BACKGROUNDMANAGEMENT");
	}

	public boolean hasBinaryLoaderAccess() {
		return has("BINARYLOADER");
	}

	public boolean hasBrowseAccess() {
		// Reports need only the plain function, while dashboards and storyboards need read access.
		return has("MIREPORT") || canReadDashboard() || canReadStoryboard();
	}

	public boolean hasConnectionsAccess() {
		return has("TIMELINECONNECTIONS");
	}

	public boolean hasDashboardAccess() {
		return has("REPORTDASHBOARD");
	}

	public boolean hasDiscussionAccess() {
		return has("DISCUSSIONGROUPS");
	}

	public boolean hasFavouritesAccess() {
		return has("FAVOURITES");
	}

	public boolean hasLicenceAccess() {
		return has("YFLICENCE");
	}

	public boolean hasOrgConfigAccess() {
		return has("ORGCONFIG");
	}

	public boolean hasSubscriptionsAccess() {
		return has("BROADCAST");
	}

	public boolean hasTaskAccess() {
		return has("TASKS");
	}

	public boolean hasTimelineAccess() {
		return has("TIMELINE");
	}

	public boolean hasUserProfileSettingsAccess() {
		return has("USERPROFILE");
	}

	public boolean hasUserSettingsAccess() {
		return crud("USERS", "R");
	}

	/**
	 * @return true when the menu offers a logout link; guests have none
	 */
	public boolean hasLogoutLink() {
		return !sb.getCurrRole().isGuest();
	}

	/**
	 * @return true when the user is working in the primary organisation, not a client one
	 */
	public boolean isPrimaryOrg() {
		// A null primary organisation counts as primary; with primary 5, org 5 gives true and org
		// 7 gives false.
		return form.getIpPrimaryOrg() == null || form.getIpPrimaryOrg().equals(form.getIpOrg());
	}
}
