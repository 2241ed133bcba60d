package com.brinorix.mi.models.report;

/**
 * Minus sub query posted by the report builder, read from the report definition JSON.
 */
public class MinusSubQueryDefinitionModelImpl extends AbstractSubQueryDefinitionModelImpl implements MinusSubQueryDefinitionModel {

	private ReportFieldModelImpl masterField;
	private ReportFieldModelImpl subField;

	public MinusSubQueryDefinitionModelImpl() {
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
