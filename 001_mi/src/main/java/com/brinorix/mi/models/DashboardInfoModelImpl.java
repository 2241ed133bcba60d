package com.brinorix.mi.models;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.data.ReportGroupBean;
import com.brinorix.mi.web.form.DashboardTabForm;
import com.brinorix.util.i4DateTime;

/**
 * Summary of a dashboard for its information panel: name, description, folder, owner and last change.
 */
public class DashboardInfoModelImpl extends AbstractContentInfoModel {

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
}
