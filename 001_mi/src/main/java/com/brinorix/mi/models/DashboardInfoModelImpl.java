package com.brinorix.mi.models;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.data.ReportGroupBean;
import com.brinorix.mi.web.form.DashboardTabForm;
import com.brinorix.util.PersonCache;
import com.brinorix.util.i4DateTime;

/**
 * Summary of a dashboard for its information panel: name, description, folder, owner and last change.
 */
public class DashboardInfoModelImpl {

	private Integer contentId = null;
	private String contentType = null;
	private String name = null;
	private String description = null;
	private String categoryCode = null;
	private String subCategoryCode = null;
	private Integer ownerId = null;
	private String ownerName = null;
	private Integer lastModifierId = null;
	private String lastModifierName = null;
	private String lastModifiedDate = null;
	private Integer hitCount = null;

	/**
	 * @param tabForm the dashboard
	 * @param sb the current session
	 */
	public DashboardInfoModelImpl(DashboardTabForm tabForm, SessionBean sb) {
		ReportGroupBean rgb = tabForm.getRgb();
		contentId = rgb.getGroupId();
		contentType = "DASHBOARD";
		name = rgb.getShortDescription();
		description = rgb.getLongDescription();
		categoryCode = rgb.getCategoryCode();
		subCategoryCode = rgb.getSubCategoryCode();
		ownerId = rgb.getIpOwner() != null ? rgb.getIpOwner() : rgb.getIpCreator();
		ownerName = personName(ownerId);
		lastModifierId = rgb.getIpLastModifier();
		lastModifierName = personName(lastModifierId);
		if (rgb.getLastModifiedGMTDateTime() != null) {
			lastModifiedDate = sb.makeDateFormatter().format(i4DateTime.getAsCalendar(rgb.getLastModifiedGMTDateTime(), "GMT").getTime());
		}
	}

	private static String personName(Integer ipPerson) {
		if (ipPerson == null) {
			return null;
		}
		return PersonCache.getFullName(null, ipPerson);
	}

	public Integer getContentId() {
		return contentId;
	}

	public String getContentType() {
		return contentType;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public String getCategoryCode() {
		return categoryCode;
	}

	public String getSubCategoryCode() {
		return subCategoryCode;
	}

	public Integer getOwnerId() {
		return ownerId;
	}

	public String getOwnerName() {
		return ownerName;
	}

	public Integer getLastModifierId() {
		return lastModifierId;
	}

	public String getLastModifierName() {
		return lastModifierName;
	}

	/**
	 * @return when the content was last changed, in the user's date format
	 */
	public String getLastModifiedDate() {
		return lastModifiedDate;
	}

	public Integer getHitCount() {
		return hitCount;
	}
}
