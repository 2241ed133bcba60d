package com.brinorix.mi.xml.v4.geopack;

import com.brinorix.mi.data.GeoPackBean;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

/**
 * A geo pack in an export file: the pack with its levels and demographics.
 * Read and written with XStream; the lists are created when first asked for, so an entry read
 * without them gives empty lists.
 */
public class GeoPackExportBean implements Serializable {

	private String packUUID = null;
	private String packName = null;
	private String packDescription = null;
	private Timestamp releaseTimestamp = null;
	private List<GeoPackLevelExportBean> levels = new ArrayList<GeoPackLevelExportBean>();
	private List<GeoPackDemographicExportBean> demographics = new ArrayList<GeoPackDemographicExportBean>();

	public GeoPackExportBean() {
	}

	/**
	 * Takes the values of a GeoPack row.
	 */
	public GeoPackExportBean(GeoPackBean bean) {
		packUUID = bean.getPackUUID();
		packName = bean.getPackName();
		packDescription = bean.getPackDescription();
		releaseTimestamp = bean.getReleaseTimestamp();
	}

	/**
	 * Returns a new GeoPackBean (to be inserted) holding the values of this entry.
	 * The load time is the time of this call.
	 */
	public GeoPackBean createDataBean() {
		GeoPackBean bean = new GeoPackBean();
		bean.setPackUUID(packUUID);
		bean.setPackName(packName);
		bean.setPackDescription(packDescription);
		bean.setReleaseTimestamp(releaseTimestamp);
		bean.setLoadTimestamp(new Timestamp(System.currentTimeMillis()));
		return bean;
	}

	public String getPackUUID() {
		return packUUID;
	}

	public void setPackUUID(String packUUID) {
		this.packUUID = packUUID;
	}

	public String getPackName() {
		return packName;
	}

	public void setPackName(String packName) {
		this.packName = packName;
	}

	public String getPackDescription() {
		return packDescription;
	}

	public void setPackDescription(String packDescription) {
		this.packDescription = packDescription;
	}

	public Timestamp getReleaseTimestamp() {
		return releaseTimestamp;
	}

	public void setReleaseTimestamp(Timestamp releaseTimestamp) {
		this.releaseTimestamp = releaseTimestamp;
	}

	public List<GeoPackLevelExportBean> getLevels() {
		if (levels == null) {
			levels = new ArrayList<GeoPackLevelExportBean>();
		}
		return levels;
	}

	public void setLevels(List<GeoPackLevelExportBean> levels) {
		this.levels = levels;
	}

	public List<GeoPackDemographicExportBean> getDemographics() {
		if (demographics == null) {
			demographics = new ArrayList<GeoPackDemographicExportBean>();
		}
		return demographics;
	}

	public void setDemographics(List<GeoPackDemographicExportBean> demographics) {
		this.demographics = demographics;
	}
}
