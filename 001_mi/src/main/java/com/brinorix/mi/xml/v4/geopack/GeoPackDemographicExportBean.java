/*
 * Converts between a GeoPackDemographicBean row and an export entry. The bean constructor copies
 * the five string values in, and createDataBean copies them back out into a new bean. The value
 * and translation lists are neither taken from nor given to the row bean, so callers fill and read
 * them separately. Both list getters recreate a missing list, so they never return null.
 */
package com.brinorix.mi.xml.v4.geopack;

import com.brinorix.mi.data.GeoPackDemographicBean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A demographic of an exported geo pack with its values and translated names.
 * Read and written with XStream; the lists are created when first asked for, so an entry read
 * without them gives empty lists.
 */
public class GeoPackDemographicExportBean implements Serializable {

	private String packDemographicUUID = null;
	private String demographicDefaultName = null;
	private String demographicType = null;
	private String geoPackId = null;
	private String aggregationType = null;
	private List<GeoPackDemographicValueExportBean> valueList = new ArrayList<GeoPackDemographicValueExportBean>();
	private List<GeoPackDemographicTranslationExportBean> translations = new ArrayList<GeoPackDemographicTranslationExportBean>();

	/**
	 * Leaves every string null and both lists empty.
	 */
	public GeoPackDemographicExportBean() {
	}

	/**
	 * Takes the values of a GeoPackDemographic row.
	 */
	public GeoPackDemographicExportBean(GeoPackDemographicBean bean) {
		// Reads each value from bean, so a null bean throws NullPointerException at this first
		// call.
		packDemographicUUID = bean.getPackDemographicUUID();
		demographicDefaultName = bean.getDemographicDefaultName();
		demographicType = bean.getDemographicType();
		geoPackId = bean.getGeoPackId();
		aggregationType = bean.getAggregationType();
	}

	/**
	 * Returns a new GeoPackDemographicBean (to be inserted) holding the values of this entry.
	 */
	public GeoPackDemographicBean createDataBean() {
		// Always a new bean, so later changes to it do not alter this entry; the String values
		// themselves are shared.
		GeoPackDemographicBean bean = new GeoPackDemographicBean();
		bean.setPackDemographicUUID(packDemographicUUID);
		bean.setDemographicDefaultName(demographicDefaultName);
		bean.setDemographicType(demographicType);
		bean.setGeoPackId(geoPackId);
		bean.setAggregationType(aggregationType);
		return bean;
	}

	public String getPackDemographicUUID() {
		return packDemographicUUID;
	}

	public void setPackDemographicUUID(String packDemographicUUID) {
		this.packDemographicUUID = packDemographicUUID;
	}

	public String getDemographicDefaultName() {
		return demographicDefaultName;
	}

	public void setDemographicDefaultName(String demographicDefaultName) {
		this.demographicDefaultName = demographicDefaultName;
	}

	public String getDemographicType() {
		return demographicType;
	}

	public void setDemographicType(String demographicType) {
		this.demographicType = demographicType;
	}

	public String getGeoPackId() {
		return geoPackId;
	}

	public void setGeoPackId(String geoPackId) {
		this.geoPackId = geoPackId;
	}

	public String getAggregationType() {
		return aggregationType;
	}

	public void setAggregationType(String aggregationType) {
		this.aggregationType = aggregationType;
	}

	public List<GeoPackDemographicValueExportBean> getValueList() {
		// If the field is null, a new empty list is stored and returned, so later calls keep
		// getting that same list.
		if (valueList == null) {
			valueList = new ArrayList<GeoPackDemographicValueExportBean>();
		}
		return valueList;
	}

	public List<GeoPackDemographicTranslationExportBean> getTranslations() {
		// setTranslations may store null; on the next read this check puts a new empty list in its
		// place.
		if (translations == null) {
			translations = new ArrayList<GeoPackDemographicTranslationExportBean>();
		}
		return translations;
	}

	/**
	 * Stores the reference as given, null included; getTranslations turns a null into a new empty
	 * list.
	 */
	public void setTranslations(List<GeoPackDemographicTranslationExportBean> translations) {
		this.translations = translations;
	}
}
