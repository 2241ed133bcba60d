package com.brinorix.mi.models.filter;

/**
 * Answer to a request to reset or reload the prompt filters: the filters as they now are.
 */
public class ResetFiltersResult {

	private final ReportFiltersModel filters;

	public ResetFiltersResult(ReportFiltersModel filters) {
		this.filters = filters;
	}

	public ReportFiltersModel getFilters() {
		return filters;
	}
}
