package com.brinorix.mi.models.report;

import com.brinorix.mi.data.ChartFieldBean;

/**
 * A chart field held as plain values: read from the chart definition JSON or built from a saved chart field.
 */
public class ChartFieldModelSimpleImpl implements ChartFieldModel {
	private String id;
	private Integer fieldId;
	private String fieldName;
	private String location;
	private Integer sortOrder;
	private String geoPackDemographicUUID;
	private String geoPackAliasUUID;
	private String trendType;
	private String trendSubType;

	public ChartFieldModelSimpleImpl() {
	}

	/**
	 * Field as placed on a saved chart.
	 * @param cfb the chart field
	 * @param fieldName the report field's name as shown
	 * @param trendType the function of an analytic field, or null
	 * @param trendSubType the trend type of an analytic field, or null
	 */
	public ChartFieldModelSimpleImpl(ChartFieldBean cfb, String fieldName, String trendType, String trendSubType) {
		this.id = cfb.getChartFieldId() == null ? null : cfb.getChartFieldId().toString();
		this.fieldId = cfb.getFieldId();
		this.fieldName = fieldName;
		this.location = cfb.getLocation();
		this.sortOrder = cfb.getLocationOrder();
		this.geoPackDemographicUUID = cfb.getGeoPackDemographicUUID();
		this.geoPackAliasUUID = cfb.getGeoPackAliasUUID();
		this.trendType = trendType;
		this.trendSubType = trendSubType;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public Integer getFieldId() {
		return fieldId;
	}

	@Override
	public String getFieldName() {
		return fieldName;
	}

	@Override
	public String getLocation() {
		return location;
	}

	@Override
	public Integer getSortOrder() {
		return sortOrder;
	}

	@Override
	public String getGeoPackDemographicUUID() {
		return geoPackDemographicUUID;
	}

	@Override
	public String getGeoPackAliasUUID() {
		return geoPackAliasUUID;
	}

	@Override
	public String getTrendType() {
		return trendType;
	}

	@Override
	public String getTrendSubType() {
		return trendSubType;
	}
}
