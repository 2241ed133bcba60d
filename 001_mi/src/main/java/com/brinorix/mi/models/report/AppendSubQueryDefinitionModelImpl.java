package com.brinorix.mi.models.report;

import java.util.ArrayList;
import java.util.List;

/**
 * Append sub query posted by the report builder, read from the report definition JSON.
 */
public class AppendSubQueryDefinitionModelImpl implements AppendSubQueryDefinitionModel {

	private Integer reportId;
	private String subQueryType;
	private String name;
	private String description;
	private List<ReportFieldModelImpl> filters;
	private List<String> sourceFilters;
	private String joinType;
	private List<LinkField> linkFields;
	private boolean showDuplicateRecords;

	public AppendSubQueryDefinitionModelImpl() {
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
	public String getJoinType() {
		return joinType;
	}

	@Override
	public List<AppendLinkFieldModel> getLinkFields() {
		return linkFields == null ? new ArrayList<AppendLinkFieldModel>() : new ArrayList<AppendLinkFieldModel>(linkFields);
	}

	@Override
	public boolean isShowDuplicateRecords() {
		return showDuplicateRecords;
	}

	/**
	 * Join condition as posted.
	 */
	public static class LinkField implements AppendLinkFieldModel {
		private ReportFieldModelImpl masterField;
		private ReportFieldModelImpl subField;
		private String operator;

		@Override
		public ReportFieldModel getMasterField() {
			return masterField;
		}

		@Override
		public ReportFieldModel getSubField() {
			return subField;
		}

		@Override
		public String getOperator() {
			return operator;
		}
	}
}
