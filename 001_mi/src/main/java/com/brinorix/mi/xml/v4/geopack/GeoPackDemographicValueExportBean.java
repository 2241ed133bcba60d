package com.brinorix.mi.xml.v4.geopack;

import com.brinorix.mi.data.GeoPackDemographicValueBean;

import java.io.Serializable;

/**
 * The value of a demographic for one entity of an exported geo pack.
 * Read and written with XStream; holds the columns of its GeoPackDemographicValueBean.
 */
public class GeoPackDemographicValueExportBean implements Serializable {

	private String packDemographicUUID = null;
	private String packLevelEntityId = null;
	private String value = null;

	public GeoPackDemographicValueExportBean() {
	}

	/**
	 * Takes the values of a GeoPackDemographicValue row.
	 */
	public GeoPackDemographicValueExportBean(GeoPackDemographicValueBean bean) {
		packDemographicUUID = bean.getPackDemographicUUID();
		packLevelEntityId = bean.getPackLevelEntityId();
		value = bean.getValue();
	}

	/**
	 * Returns a new GeoPackDemographicValueBean (to be inserted) holding the values of this entry.
	 */
	public GeoPackDemographicValueBean createDataBean() {
		GeoPackDemographicValueBean bean = new GeoPackDemographicValueBean();
		bean.setPackDemographicUUID(packDemographicUUID);
		bean.setPackLevelEntityId(packLevelEntityId);
		bean.setValue(value);
		return bean;
	}

	public String getPackDemographicUUID() {
		return packDemographicUUID;
	}

	public void setPackDemographicUUID(String packDemographicUUID) {
		this.packDemographicUUID = packDemographicUUID;
	}

	public String getPackLevelEntityId() {
		return packLevelEntityId;
	}

	public void setPackLevelEntityId(String packLevelEntityId) {
		this.packLevelEntityId = packLevelEntityId;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
