package com.brinorix.mi.xml.v4.geopack;

import com.brinorix.mi.data.GeoPackEntityAliasBean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * An entity alias (a kind of name or code for the entities) of a level of an exported geo pack.
 * Read and written with XStream; the lists are created when first asked for, so an entry read
 * without them gives empty lists.
 */
public class GeoPackEntityAliasExportBean implements Serializable {

	private String aliasUUID = null;
	private String packLevelUUID = null;
	private String aliasName = null;
	private boolean displayDefault;
	private List<GeoPackLevelEntityAliasCodeExportBean> aliasCodes = new ArrayList<GeoPackLevelEntityAliasCodeExportBean>();

	public GeoPackEntityAliasExportBean() {
	}

	/**
	 * Takes the values of a GeoPackEntityAlias row.
	 */
	public GeoPackEntityAliasExportBean(GeoPackEntityAliasBean bean) {
		aliasUUID = bean.getAliasUUID();
		packLevelUUID = bean.getPackLevelUUID();
		aliasName = bean.getAliasName();
		displayDefault = bean.getDisplayDefault();
	}

	/**
	 * Returns a new GeoPackEntityAliasBean (to be inserted) holding the values of this entry.
	 */
	public GeoPackEntityAliasBean createDataBean() {
		GeoPackEntityAliasBean bean = new GeoPackEntityAliasBean();
		bean.setAliasUUID(aliasUUID);
		bean.setPackLevelUUID(packLevelUUID);
		bean.setAliasName(aliasName);
		bean.setDisplayDefault(displayDefault);
		return bean;
	}

	public String getAliasUUID() {
		return aliasUUID;
	}

	public void setAliasUUID(String aliasUUID) {
		this.aliasUUID = aliasUUID;
	}

	public String getPackLevelUUID() {
		return packLevelUUID;
	}

	public void setPackLevelUUID(String packLevelUUID) {
		this.packLevelUUID = packLevelUUID;
	}

	public String getAliasName() {
		return aliasName;
	}

	public void setAliasName(String aliasName) {
		this.aliasName = aliasName;
	}

	public void setDisplayDefault(boolean displayDefault) {
		this.displayDefault = displayDefault;
	}

	public List<GeoPackLevelEntityAliasCodeExportBean> getAliasCodes() {
		if (aliasCodes == null) {
			aliasCodes = new ArrayList<GeoPackLevelEntityAliasCodeExportBean>();
		}
		return aliasCodes;
	}
}
