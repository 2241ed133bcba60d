package com.brinorix.mi.models.report;

/**
 * Report field posted by the report builder that shows an alias (a name set) of a GeoPack level,
 * read from the report definition JSON.
 */
public class GeoPackAliasReportFieldModelImpl extends ReportFieldModelImpl {

	/** UUID of the GeoPack entity alias the field shows. */
	private String aliasId;

	public GeoPackAliasReportFieldModelImpl() {
		super();
	}

	public String getAliasId() {
		return aliasId;
	}

	public void setAliasId(String aliasId) {
		this.aliasId = aliasId;
	}
}
