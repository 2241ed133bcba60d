package com.brinorix.mi.models;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.content.ReportItem;

/**
 * Details of a report as the browse page edits them.
 */
public class EditContentDetailsModelReportImpl extends AbstractEditContentDetailsModel {

	/**
	 * @param item the report's browse item
	 * @param session the current session
	 */
	public EditContentDetailsModelReportImpl(ReportItem item, SessionBean session) {
		super(item.getRhb().getReportId(), "REPORT", item.getRhb().getReportName(), item.getRhb().getReportDescription(),
				item.getRhb().getCategoryCode(), item.getRhb().getSubCategoryCode(), session);
	}
}
