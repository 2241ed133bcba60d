package com.brinorix.mi.xml.v4.geopack;

import com.brinorix.mi.data.GeoPackDemographicTranslationBean;

import java.io.Serializable;

/**
 * A translated name of a demographic of an exported geo pack.
 * Read and written with XStream; holds the columns of its GeoPackDemographicTranslationBean.
 */
public class GeoPackDemographicTranslationExportBean implements Serializable {

	private String packDemographicUUID = null;
	private String languageCode = null;
	private String translatedText = null;

	public GeoPackDemographicTranslationExportBean() {
	}

	/**
	 * Takes the values of a GeoPackDemographicTranslation row.
	 */
	public GeoPackDemographicTranslationExportBean(GeoPackDemographicTranslationBean bean) {
		packDemographicUUID = bean.getPackDemographicUUID();
		languageCode = bean.getLanguageCode();
		translatedText = bean.getTranslatedText();
	}

	/**
	 * Returns a new GeoPackDemographicTranslationBean (to be inserted) holding the values of this entry.
	 */
	public GeoPackDemographicTranslationBean createDataBean() {
		GeoPackDemographicTranslationBean bean = new GeoPackDemographicTranslationBean();
		bean.setPackDemographicUUID(packDemographicUUID);
		bean.setLanguageCode(languageCode);
		bean.setTranslatedText(translatedText);
		return bean;
	}

	public String getPackDemographicUUID() {
		return packDemographicUUID;
	}

	public void setPackDemographicUUID(String packDemographicUUID) {
		this.packDemographicUUID = packDemographicUUID;
	}

	public String getLanguageCode() {
		return languageCode;
	}

	public void setLanguageCode(String languageCode) {
		this.languageCode = languageCode;
	}

	public String getTranslatedText() {
		return translatedText;
	}

	public void setTranslatedText(String translatedText) {
		this.translatedText = translatedText;
	}
}
