/*
 * Holds an append sub query read from the report definition JSON into its fields by name. The link
 * fields are kept as the nested LinkField class and handed out as AppendLinkFieldModel values.
 */
package com.brinorix.mi.models.report;

import java.util.ArrayList;
import java.util.List;

/**
 * Append sub query posted by the report builder, read from the report definition JSON.
 */
public class AppendSubQueryDefinitionModelImpl extends AbstractSubQueryDefinitionModelImpl implements AppendSubQueryDefinitionModel {

	private String joinType;
	private List<LinkField> linkFields;
	/**
	 * Defaults to false unless set.
	 */
	private boolean showDuplicateRecords;

	public AppendSubQueryDefinitionModelImpl() {
	}

	@Override
	public String getJoinType() {
		return joinType;
	}

	@Override
	public List<AppendLinkFieldModel> getLinkFields() {
		// A fresh list on each call, empty when none were posted; the LinkField objects themselves
		// are shared, not copied.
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
		/**
		 * Concrete types here, rather than the ReportFieldModel interface, give the reader a class
		 * it can build.
		 */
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
