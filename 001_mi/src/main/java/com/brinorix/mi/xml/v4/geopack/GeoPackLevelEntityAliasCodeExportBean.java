package com.brinorix.mi.xml.v4.geopack;

import com.brinorix.mi.data.GeoPackLevelEntityAliasCodeBean;

import java.io.Serializable;

/**
 * The value of an entity alias for one entity of an exported geo pack.
 * Read and written with XStream; holds the columns of its GeoPackLevelEntityAliasCodeBean.
 */
public class GeoPackLevelEntityAliasCodeExportBean implements Serializable {

	private String aliasCodeUUID = null;
	private String aliasUUID = null;
	private String packLevelEntityUUID = null;
	private String aliasCode = null;

	public GeoPackLevelEntityAliasCodeExportBean() {
	}

	/**
	 * Takes the values of a GeoPackLevelEntityAliasCode row.
	 */
	public GeoPackLevelEntityAliasCodeExportBean(GeoPackLevelEntityAliasCodeBean bean) {
		aliasCodeUUID = bean.getAliasCodeUUID();
		aliasUUID = bean.getAliasUUID();
		packLevelEntityUUID = bean.getPackLevelEntityUUID();
		aliasCode = bean.getAliasCode();
	}

	/**
	 * Returns a new GeoPackLevelEntityAliasCodeBean (to be inserted) holding the values of this entry.
	 */
	public GeoPackLevelEntityAliasCodeBean createDataBean() {
		GeoPackLevelEntityAliasCodeBean bean = new GeoPackLevelEntityAliasCodeBean();
		bean.setAliasCodeUUID(aliasCodeUUID);
		bean.setAliasUUID(aliasUUID);
		bean.setPackLevelEntityUUID(packLevelEntityUUID);
		bean.setAliasCode(aliasCode);
		return bean;
	}

	public String getAliasCodeUUID() {
		return aliasCodeUUID;
	}

	public void setAliasCodeUUID(String aliasCodeUUID) {
		this.aliasCodeUUID = aliasCodeUUID;
	}

	public String getAliasUUID() {
		return aliasUUID;
	}

	public void setAliasUUID(String aliasUUID) {
		this.aliasUUID = aliasUUID;
	}

	public String getPackLevelEntityUUID() {
		return packLevelEntityUUID;
	}

	public void setPackLevelEntityUUID(String packLevelEntityUUID) {
		this.packLevelEntityUUID = packLevelEntityUUID;
	}

	public String getAliasCode() {
		return aliasCode;
	}

	public void setAliasCode(String aliasCode) {
		this.aliasCode = aliasCode;
	}
}
