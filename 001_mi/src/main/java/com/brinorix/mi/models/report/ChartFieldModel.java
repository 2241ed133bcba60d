package com.brinorix.mi.models.report;

/**
 * One field placed on a chart: the report field, where it is placed and in which order, and for a trend or analytic series its function and sub type. A field not yet saved has no id.
 */
public interface ChartFieldModel {
	public String getId();

	public Integer getFieldId();

	public String getFieldName();

	public String getLocation();

	public Integer getSortOrder();

	public String getGeoPackDemographicUUID();

	public String getGeoPackAliasUUID();

	public String getTrendType();

	public String getTrendSubType();
}
