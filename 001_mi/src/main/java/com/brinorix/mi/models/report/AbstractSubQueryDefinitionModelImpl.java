package com.brinorix.mi.models.report;

import java.util.ArrayList;
import java.util.List;

/**
 * A sub query posted by the report builder, read from the report definition JSON: what every kind
 * of sub query has.
 */
public abstract class AbstractSubQueryDefinitionModelImpl implements SubQueryDefinitionModel {

	private Integer reportId;
	private String subQueryType;
	private String name;
	private String description;
	private List<ReportFieldModelImpl> filters;
	private List<String> sourceFilters;

	@Override
	public Integer getReportId() {
		return reportId;
	}

	@Override
	public String getSubQueryType() {
		return subQueryType;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public List<ReportFieldModel> getFilters() {
		return filters == null ? null : new ArrayList<ReportFieldModel>(filters);
	}

	@Override
	public List<String> getSourceFilters() {
		return sourceFilters;
	}
}
