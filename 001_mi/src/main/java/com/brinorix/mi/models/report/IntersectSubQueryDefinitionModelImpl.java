package com.brinorix.mi.models.report;

/**
 * Intersect sub query posted by the report builder, read from the report definition JSON.
 */
public class IntersectSubQueryDefinitionModelImpl extends AbstractSubQueryDefinitionModelImpl implements IntersectSubQueryDefinitionModel {

	private ReportFieldModelImpl masterField;
	private ReportFieldModelImpl subField;

	public IntersectSubQueryDefinitionModelImpl() {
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
