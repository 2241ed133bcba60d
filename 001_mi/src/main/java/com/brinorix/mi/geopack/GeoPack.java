package com.brinorix.mi.geopack;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A geo pack as held in memory: its levels (with their entities), its demographics and the names
 * of its entity aliases. Built by GeoPackProcess.constructPack and kept by GeoPackCache.
 */
public class GeoPack implements Serializable {

	private String packID = null;
	private String packName = null;
	private Timestamp releaseTimestamp = null;
	private Timestamp loadTimestamp = null;

	private Map<String, GeoPackLevel> levels = new LinkedHashMap<String, GeoPackLevel>();
	private Map<String, GeoPackDemographic> demographics = new LinkedHashMap<String, GeoPackDemographic>();
	private Map<String, String> aliasNames = new HashMap<String, String>();

	public GeoPack(String packID, String packName, Timestamp releaseTimestamp, Timestamp loadTimestamp) {
		this.packID = packID;
		this.packName = packName;
		this.releaseTimestamp = releaseTimestamp;
		this.loadTimestamp = loadTimestamp;
	}

	public String getPackID() {
		return packID;
	}

	public String getPackName() {
		return packName;
	}

	public Timestamp getReleaseTimestamp() {
		return releaseTimestamp;
	}

	public Timestamp getLoadTimestamp() {
		return loadTimestamp;
	}

	public void addLevel(GeoPackLevel level) {
		levels.put(level.getLevelId(), level);
	}

	/**
	 * Returns the level with the given PackLevelUUID, or null.
	 */
	public GeoPackLevel getLevel(String packLevelId) {
		return levels.get(packLevelId);
	}

	/**
	 * Returns the levels in the order they were added (top level first).
	 */
	public List<GeoPackLevel> getLevels() {
		return new ArrayList<GeoPackLevel>(levels.values());
	}

	public void addDemographic(GeoPackDemographic demographic) {
		demographics.put(demographic.getDemographicId(), demographic);
	}

	/**
	 * Returns the demographic with the given PackDemographicUUID, or null.
	 */
	public GeoPackDemographic getDemographic(String demographicId) {
		return demographics.get(demographicId);
	}

	/**
	 * Sets the names of the entity aliases of this pack, keyed by AliasUUID.
	 */
	public void setAliasNames(Map<String, String> aliasNames) {
		this.aliasNames = (aliasNames == null) ? new HashMap<String, String>() : aliasNames;
	}

	/**
	 * Returns the name of the entity alias with the given AliasUUID, or null when the alias is not
	 * one of this pack.
	 */
	public String getAliasName(String aliasUUID) {
		return aliasNames.get(aliasUUID);
	}
}
