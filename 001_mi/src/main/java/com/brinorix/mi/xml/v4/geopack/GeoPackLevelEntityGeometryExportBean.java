package com.brinorix.mi.xml.v4.geopack;

import com.brinorix.mi.data.GeoPackLevelEntityGeometryBean;

import java.io.Serializable;

/**
 * The geometry (polygon and centroid) of an entity of an exported geo pack.
 * Read and written with XStream; holds the columns of its GeoPackLevelEntityGeometryBean.
 */
public class GeoPackLevelEntityGeometryExportBean implements Serializable {

	private String geoPackLevelGeometryUUID = null;
	private String packLevelEntityUUID = null;
	private String packLevelUUID = null;
	private byte[] polygon = null;
	private String centroid = null;

	public GeoPackLevelEntityGeometryExportBean() {
	}

	/**
	 * Takes the values of a GeoPackLevelEntityGeometry row.
	 */
	public GeoPackLevelEntityGeometryExportBean(GeoPackLevelEntityGeometryBean bean) {
		geoPackLevelGeometryUUID = bean.getGeoPackLevelGeometryUUID();
		packLevelEntityUUID = bean.getPackLevelEntityUUID();
		packLevelUUID = bean.getPackLevelUUID();
		polygon = bean.getPolygon();
		centroid = bean.getCentroid();
	}

	/**
	 * Returns a new GeoPackLevelEntityGeometryBean (to be inserted) holding the values of this entry.
	 */
	public GeoPackLevelEntityGeometryBean createDataBean() {
		GeoPackLevelEntityGeometryBean bean = new GeoPackLevelEntityGeometryBean();
		bean.setGeoPackLevelGeometryUUID(geoPackLevelGeometryUUID);
		bean.setPackLevelEntityUUID(packLevelEntityUUID);
		bean.setPackLevelUUID(packLevelUUID);
		bean.setPolygon(polygon);
		bean.setCentroid(centroid);
		return bean;
	}

	public String getGeoPackLevelGeometryUUID() {
		return geoPackLevelGeometryUUID;
	}

	public void setGeoPackLevelGeometryUUID(String geoPackLevelGeometryUUID) {
		this.geoPackLevelGeometryUUID = geoPackLevelGeometryUUID;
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

	public byte[] getPolygon() {
		return polygon;
	}

	public void setPolygon(byte[] polygon) {
		this.polygon = polygon;
	}

	public String getCentroid() {
		return centroid;
	}

	public void setCentroid(String centroid) {
		this.centroid = centroid;
	}
}
