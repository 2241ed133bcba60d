package com.brinorix.mi.models.report;

import java.util.ArrayList;
import java.util.List;

/**
 * Union sub query posted by the report builder, read from the report definition JSON.
 */
public class UnionSubQueryDefinitionModelImpl implements UnionSubQueryDefinitionModel {

	private Integer reportId;
	private String subQueryType;
	private String name;
	private String description;
	private List<ReportFieldModelImpl> filters;
	private List<String> sourceFilters;
	private List<LinkField> linkFields;
	private boolean showDuplicateRecords;

	public UnionSubQueryDefinitionModelImpl() {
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
	public List<UnionLinkFieldModel> getLinkFields() {
		return linkFields == null ? null : new ArrayList<UnionLinkFieldModel>(linkFields);
	}

	@Override
	public boolean isShowDuplicateRecords() {
		return showDuplicateRecords;
	}

	/**
	 * Matched pair of fields as posted.
	 */
	public static class LinkField implements UnionLinkFieldModel {
		private ReportFieldModelImpl masterField;
		private ReportFieldModelImpl subField;

		@Override
		public ReportFieldModel getMasterField() {
			return masterField;
		}

		@Override
		public ReportFieldModel getSubField() {
			return subField;
		}
	}
}
