/*
 * Copies a dashboard's descriptive and access fields from its report group bean, decides whether
 * the current role may save public dashboards, and lists the organisation's report folders for the
 * save dialog. Everything is computed once in the constructor, and the getters return the stored
 * values.
 */
package com.brinorix.mi.models.dashboard;

import com.brinorix.data.RefCodeUtilBean;
import com.brinorix.data.SessionBean;
import com.brinorix.mi.data.ReportGroupBean;
import com.brinorix.mi.models.report.CustomValue;
import com.brinorix.util.OrgCache;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * What the dashboard save dialog shows: the dashboard's name, description, folder and access, and
 * the folders the user may save it in.
 */
public class DashboardSaveModelImpl {
	/**
	 * The logger is used only when loading the folders fails.
	 */
	private static final Logger log = Logger.getLogger(DashboardSaveModelImpl.class.getName());

	private Integer groupId = null;
	private String name = null;
	private String description = null;
	private String audience = null;
	private String categoryCode = null;
	private String subCategoryCode = null;
	private String accessCode = null;
	private String statusCode = null;
	private List<CustomValue<String>> categories = new ArrayList<CustomValue<String>>();
	private boolean canSavePublic = false;

	/**
	 * @param rgb the dashboard
	 * @param sb the current session
	 */
	public DashboardSaveModelImpl(ReportGroupBean rgb, SessionBean sb) {
		this.groupId = rgb.getGroupId();
		// The dialog's name and description map to the group's short and long descriptions.
		this.name = rgb.getShortDescription();
		this.description = rgb.getLongDescription();
		this.audience = rgb.getAudience();
		this.categoryCode = rgb.getCategoryCode();
		this.subCategoryCode = rgb.getSubCategoryCode();
		this.accessCode = rgb.getAccessCode();
		this.statusCode = rgb.getStatusCode();
		// Create or update rights on DASHPUBLIC are each enough on their own.
		this.canSavePublic = sb.getCurrRole().isCRUD("DASHPUBLIC", "C") || sb.getCurrRole().isCRUD("DASHPUBLIC", "U");
		// Any failure while loading folders is logged and does not stop the model being built. The
		// list keeps whatever folders were added before the failure.
		try {
			List<RefCodeUtilBean> folders = OrgCache.getInstance().getOrgRefCodes(sb.getOrgBean().getIpOrg(), "RPTCATEGORY");
			// A null result from the cache leaves the list empty rather than null.
			if (folders != null) {
				for (RefCodeUtilBean folder : folders) {
					// Each folder row becomes a CustomValue built from the row's value2 and
					// value3.
					categories.add(new CustomValue<String>(folder.getValue2(), folder.getValue3()));
				}
			}
		} catch (Exception e) {
			log.error("Error loading folders: " + e, e);
		}
	}

	public Integer getGroupId() {
		return groupId;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public String getAudience() {
		return audience;
	}

	public String getCategoryCode() {
		return categoryCode;
	}

	public String getSubCategoryCode() {
		return subCategoryCode;
	}

	public String getAccessCode() {
		return accessCode;
	}

	public String getStatusCode() {
		return statusCode;
	}

	/**
	 * @return the organisation's report folders
	 */
	public List<CustomValue<String>> getCategories() {
		// The list is never null. It is empty when the organisation has no folders or loading
		// failed early.
		return categories;
	}

	public boolean isCanSavePublic() {
		return canSavePublic;
	}
}
