package com.brinorix.mi.models;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.content.DashboardItem;

/**
 * Details of a dashboard as the browse page edits them.
 */
public class EditContentDetailsModelDashboardImpl extends AbstractEditContentDetailsModel {

	/**
	 * @param item the dashboard's browse item
	 * @param session the current session
	 */
	public EditContentDetailsModelDashboardImpl(DashboardItem item, SessionBean session) {
		super(item.getRgb().getGroupId(), "DASHBOARD", item.getRgb().getShortDescription(), item.getRgb().getLongDescription(),
				item.getRgb().getCategoryCode(), item.getRgb().getSubCategoryCode(), session);
	}
}
