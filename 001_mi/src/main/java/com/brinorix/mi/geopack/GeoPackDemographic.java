package com.brinorix.mi.geopack;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * A demographic of a geo pack (a value known for each entity, e.g. population), with its default
 * name, its type (MEASURE for numbers) and its names in other languages.
 */
public class GeoPackDemographic implements Serializable {

	private String demographicId = null;
	private String defaultName = null;
	private String demographicType = null;
	private Map<String, String> translations = new HashMap<String, String>();

	public GeoPackDemographic(String demographicId, String defaultName, String demographicType) {
		this.demographicId = demographicId;
		this.defaultName = defaultName;
		this.demographicType = demographicType;
	}

	public String getDemographicId() {
		return demographicId;
	}

	public String getDefaultName() {
		return defaultName;
	}

	public String getDemographicType() {
		return demographicType;
	}

	public void addTranslation(String languageCode, String translatedText) {
		translations.put(languageCode, translatedText);
	}

	/**
	 * Returns the name in the given language, or the default name when there is no translation.
	 */
	public String getName(String languageCode) {
		String name = translations.get(languageCode);
		return (name != null) ? name : defaultName;
	}
}
