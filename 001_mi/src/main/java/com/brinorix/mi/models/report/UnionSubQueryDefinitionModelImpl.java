package com.brinorix.mi.models.report;

import java.util.ArrayList;
import java.util.List;

/**
 * Union sub query posted by the report builder, read from the report definition JSON.
 */
public class UnionSubQueryDefinitionModelImpl extends AbstractSubQueryDefinitionModelImpl implements UnionSubQueryDefinitionModel {

	private List<LinkField> linkFields;
	private boolean showDuplicateRecords;

	public UnionSubQueryDefinitionModelImpl() {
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
