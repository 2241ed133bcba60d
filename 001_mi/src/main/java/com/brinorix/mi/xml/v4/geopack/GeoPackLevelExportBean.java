package com.brinorix.mi.xml.v4.geopack;

import com.brinorix.mi.data.GeoPackLevelBean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A level of an exported geo pack with its entities and entity aliases.
 * Read and written with XStream; the lists are created when first asked for, so an entry read
 * without them gives empty lists.
 */
public class GeoPackLevelExportBean implements Serializable {

	private String packLevelUUID = null;
	private String packUUID = null;
	private Integer geoLevel = null;
	private String levelName = null;
	private Boolean mandatory = null;
	private List<GeoPackLevelEntityExportBean> entities = new ArrayList<GeoPackLevelEntityExportBean>();
	private List<GeoPackEntityAliasExportBean> aliases = new ArrayList<GeoPackEntityAliasExportBean>();

	public GeoPackLevelExportBean() {
	}

	/**
	 * Takes the values of a GeoPackLevel row.
	 */
	public GeoPackLevelExportBean(GeoPackLevelBean bean) {
		packLevelUUID = bean.getPackLevelUUID();
		packUUID = bean.getPackUUID();
		geoLevel = bean.getGeoLevel();
		levelName = bean.getLevelName();
		mandatory = bean.getMandatory();
	}

	/**
	 * Returns a new GeoPackLevelBean (to be inserted) holding the values of this entry.
	 */
	public GeoPackLevelBean createDataBean() {
		GeoPackLevelBean bean = new GeoPackLevelBean();
		bean.setPackLevelUUID(packLevelUUID);
		bean.setPackUUID(packUUID);
		bean.setGeoLevel(geoLevel);
		bean.setLevelName(levelName);
		bean.setMandatory(mandatory);
		return bean;
	}

	public String getPackLevelUUID() {
		return packLevelUUID;
	}

	public void setPackLevelUUID(String packLevelUUID) {
		this.packLevelUUID = packLevelUUID;
	}

	public String getPackUUID() {
		return packUUID;
	}

	public void setPackUUID(String packUUID) {
		this.packUUID = packUUID;
	}

	public Integer getGeoLevel() {
		return geoLevel;
	}

	public void setGeoLevel(Integer geoLevel) {
		this.geoLevel = geoLevel;
	}

	public String getLevelName() {
		return levelName;
	}

	public void setLevelName(String levelName) {
		this.levelName = levelName;
	}

	public Boolean getMandatory() {
		return mandatory;
	}

	public void setMandatory(Boolean mandatory) {
		this.mandatory = mandatory;
	}

	public List<GeoPackLevelEntityExportBean> getEntities() {
		if (entities == null) {
			entities = new ArrayList<GeoPackLevelEntityExportBean>();
		}
		return entities;
	}

	public void setEntities(List<GeoPackLevelEntityExportBean> entities) {
		this.entities = entities;
	}

	public List<GeoPackEntityAliasExportBean> getAliases() {
		if (aliases == null) {
			aliases = new ArrayList<GeoPackEntityAliasExportBean>();
		}
		return aliases;
	}

	public void setAliases(List<GeoPackEntityAliasExportBean> aliases) {
		this.aliases = aliases;
	}
}
