package com.brinorix.mi.models.report;

import java.util.ArrayList;
import java.util.List;

/**
 * Intersect sub query posted by the report builder, read from the report definition JSON.
 */
public class IntersectSubQueryDefinitionModelImpl implements IntersectSubQueryDefinitionModel {

	private Integer reportId;
	private String subQueryType;
	private String name;
	private String description;
	private List<ReportFieldModelImpl> filters;
	private List<String> sourceFilters;
	private ReportFieldModelImpl masterField;
	private ReportFieldModelImpl subField;

	public IntersectSubQueryDefinitionModelImpl() {
	}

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

	@Override
	public ReportFieldModel getMasterField() {
		return masterField;
	}

	@Override
	public ReportFieldModel getSubField() {
		return subField;
	}
}
