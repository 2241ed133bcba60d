package com.brinorix.mi.xml.v4.geopack;

import com.brinorix.mi.data.GeoPackLevelEntityBean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * An entity of a level of an exported geo pack with its geometry and its alias codes.
 * Read and written with XStream; the lists are created when first asked for, so an entry read
 * without them gives empty lists.
 */
public class GeoPackLevelEntityExportBean implements Serializable {

	private String packLevelEntityUUID = null;
	private String packLevelUUID = null;
	private String parentPackLevelEntityUUID = null;
	private List<GeoPackLevelEntityAliasCodeExportBean> aliases = new ArrayList<GeoPackLevelEntityAliasCodeExportBean>();
	private GeoPackLevelEntityGeometryExportBean geometry = null;

	public GeoPackLevelEntityExportBean() {
	}

	/**
	 * Takes the values of a GeoPackLevelEntity row.
	 */
	public GeoPackLevelEntityExportBean(GeoPackLevelEntityBean bean) {
		packLevelEntityUUID = bean.getPackLevelEntityUUID();
		packLevelUUID = bean.getPackLevelUUID();
		parentPackLevelEntityUUID = bean.getParentPackLevelEntityUUID();
	}

	/**
	 * Returns a new GeoPackLevelEntityBean (to be inserted) holding the values of this entry.
	 */
	public GeoPackLevelEntityBean createDataBean() {
		GeoPackLevelEntityBean bean = new GeoPackLevelEntityBean();
		bean.setPackLevelEntityUUID(packLevelEntityUUID);
		bean.setPackLevelUUID(packLevelUUID);
		bean.setParentPackLevelEntityUUID(parentPackLevelEntityUUID);
		return bean;
	}

	public String getPackLevelEntityUUID() {
		return packLevelEntityUUID;
	}

	public void setPackLevelEntityUUID(String packLevelEntityUUID) {
		this.packLevelEntityUUID = packLevelEntityUUID;
	}

	public String getPackLevelUUID() {
		return packLevelUUID;
	}

	public void setPackLevelUUID(String packLevelUUID) {
		this.packLevelUUID = packLevelUUID;
	}

	public String getParentPackLevelEntityUUID() {
		return parentPackLevelEntityUUID;
	}

	public void setParentPackLevelEntityUUID(String parentPackLevelEntityUUID) {
		this.parentPackLevelEntityUUID = parentPackLevelEntityUUID;
	}

	public List<GeoPackLevelEntityAliasCodeExportBean> getAliases() {
		if (aliases == null) {
			aliases = new ArrayList<GeoPackLevelEntityAliasCodeExportBean>();
		}
		return aliases;
	}

	public void setAliases(List<GeoPackLevelEntityAliasCodeExportBean> aliases) {
		this.aliases = aliases;
	}

	public GeoPackLevelEntityGeometryExportBean getGeometry() {
		return geometry;
	}

	public void setGeometry(GeoPackLevelEntityGeometryExportBean geometry) {
		this.geometry = geometry;
	}
}
