package com.brinorix.mi.timeline.content;

import com.brinorix.data.EventBean;
import com.brinorix.mi.data.ReportViewBean;

/**
 * Timeline item recording that a spreadsheet (an Excel data source view) was created, with the
 * creator's name.
 */
public class SpreadsheetCreatedItem extends ViewCreatedItem {

	public SpreadsheetCreatedItem(ReportViewBean viewBean, EventBean eventBean, String fullName) {
		super(viewBean, eventBean, fullName);
	}

	@Override
	public String toString() {
		return "[" + getTimestamp() + "] Spreadsheet created: " + getRvb().getViewId() + ", "
				+ getRvb().getViewDescription();
	}

	@Override
	protected String getObjectType() {
		return "spreadsheet";
	}
}
