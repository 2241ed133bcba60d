package com.brinorix.mi.models.filter;

import java.util.List;

/**
 * The filters of a filter panel, in the order shown.
 */
public interface FilterOutputListModel {

	public Integer getReportId();

	public List<FilterOutputModel> getFilterModels();

	/**
	 * @return where the filters are shown, such as TOP or LEFTSIDENAV
	 */
	public String getFilterLocation();
}
