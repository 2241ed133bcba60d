package com.brinorix.mi.models.report;

/**
 * Report field posted by the report builder that shows a demographic of a GeoPack, read from the
 * report definition JSON.
 */
public class GeoPackReportFieldModelImpl extends ReportFieldModelImpl {

	/** UUID of the GeoPack demographic the field shows. */
	private String demographicId;

	public GeoPackReportFieldModelImpl() {
		super();
	}

	public String getDemographicId() {
		return demographicId;
	}
}
