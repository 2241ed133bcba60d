package com.brinorix.mi.data;

import com.brinorix.data.EntityBean;

import java.io.Serializable;

import org.apache.log4j.Category;

/**
 * Persistent bean for one GeoPackDemographicTranslation row: the name of a demographic in one
 * language.
 * It tracks its own persistence state in GeoPackDemographicTranslationChangeStat.
 */
public class GeoPackDemographicTranslationBean implements Serializable, EntityBean {

	private static final String cvsId = "$Id$";

	// LOGGER variable for use in bean functions
	private static final Category log = Category.getInstance(GeoPackDemographicTranslationBean.class);

	public GeoPackDemographicTranslationBean() { /* Default Constructor */ }

	/**
	 * Assigns fields directly, bypassing the setters, so the state stays at its default of 2
	 * (insert) whatever values are passed. The order is that of the manager's SELECT.
	 */
	public GeoPackDemographicTranslationBean(
		String PackDemographicUUID,
		String LanguageCode,
		String TranslatedText) {

		this.PackDemographicUUID = PackDemographicUUID;
		this.LanguageCode = LanguageCode;
		this.TranslatedText = TranslatedText;
	} // End GeoPackDemographicTranslationBean

	// 0 = unchanged, 1 = update, 2 = insert, 3 = delete
	private byte GeoPackDemographicTranslationChangeStat = EBC_INSERT;

	public byte getEBChangeStat() { return GeoPackDemographicTranslationChangeStat; }
	public void setEBChangeStat(byte changeVal) { GeoPackDemographicTranslationChangeStat = changeVal; }
	/**
	 * Call after loading from or saving to the database, so later setter calls are compared
	 * against the stored values.
	 */
	public void resetEBChangeStat() { GeoPackDemographicTranslationChangeStat = EBC_UNCHANGED; }

	private String PackDemographicUUID = null;

	public String getPackDemographicUUID() { return PackDemographicUUID; }
	/**
	 * String setters add one rule to the others: on an unchanged bean, a blank or
	 * whitespace-only value over a null field is ignored, so a blank form field does not
	 * force an update.
	 */
	public void setPackDemographicUUID(String value) {
		if (GeoPackDemographicTranslationChangeStat != EBC_UNCHANGED) {
			PackDemographicUUID = value;
		} else if ((PackDemographicUUID != null || value != null) &&
			(PackDemographicUUID != null || value == null || !value.trim().equals("")) &&
			(PackDemographicUUID == null || value == null || !value.equals(PackDemographicUUID))) {
			PackDemographicUUID = value;
			GeoPackDemographicTranslationChangeStat = EBC_UPDATE;
		}
	}

	private String LanguageCode = null;

	public String getLanguageCode() { return LanguageCode; }
	public void setLanguageCode(String value) {
		if (GeoPackDemographicTranslationChangeStat != EBC_UNCHANGED) {
			LanguageCode = value;
		} else if ((LanguageCode != null || value != null) &&
			(LanguageCode != null || value == null || !value.trim().equals("")) &&
			(LanguageCode == null || value == null || !value.equals(LanguageCode))) {
			LanguageCode = value;
			GeoPackDemographicTranslationChangeStat = EBC_UPDATE;
		}
	}

	private String TranslatedText = null;

	public String getTranslatedText() { return TranslatedText; }
	public void setTranslatedText(String value) {
		if (GeoPackDemographicTranslationChangeStat != EBC_UNCHANGED) {
			TranslatedText = value;
		} else if ((TranslatedText != null || value != null) &&
			(TranslatedText != null || value == null || !value.trim().equals("")) &&
			(TranslatedText == null || value == null || !value.equals(TranslatedText))) {
			TranslatedText = value;
			GeoPackDemographicTranslationChangeStat = EBC_UPDATE;
		}
	}

	@Override
	public String toString() {

		StringBuffer sbuf = new StringBuffer(1024);

		sbuf.append("GeoPackDemographicTranslation Bean Contents:\n");

		switch (GeoPackDemographicTranslationChangeStat) {
			case EBC_UNCHANGED:
				sbuf.append("Change Stat: UNCHANGED");
				break;
			case EBC_UPDATE:
				sbuf.append("Change Stat: UPDATE");
				break;
			case EBC_INSERT:
				sbuf.append("Change Stat: INSERT");
				break;
			case EBC_DELETE:
				sbuf.append("Change Stat: DELETE");
				break;
		} // End Case statement to translate logical state

		sbuf.append("\nPackDemographicUUID: ");
		sbuf.append(PackDemographicUUID);
		sbuf.append("\nLanguageCode: ");
		sbuf.append(LanguageCode);
		sbuf.append("\nTranslatedText: ");
		sbuf.append(TranslatedText);

		return sbuf.toString();
	} // End toString()

}
