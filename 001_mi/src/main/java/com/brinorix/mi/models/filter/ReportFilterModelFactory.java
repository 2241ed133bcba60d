package com.brinorix.mi.models.filter;

/**
 * Builds the view model of one prompt filter.
 */
public class ReportFilterModelFactory {

	private ReportFilterModelFactory() {
	}

	/**
	 * @param dataSource the source of the filter
	 * @param filterId the filter, as the source names it
	 * @return the filter's view model
	 */
	public static ReportFilterModel createFilterModelInstance(ReportFilterDataSource dataSource, Integer filterId) {
		return new ReportFilterModel(dataSource, filterId);
	}
}
