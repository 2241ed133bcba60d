package com.brinorix.mi.xml.v4;

import java.io.Serializable;

/**
 * A geo pack carried by a version 4 export file in its binary form: the entries of the binary pack
 * format (see GeoPackBinaryReader), base64 encoded, with the UUID and name of the pack.
 */
public class BinaryGeoPackExportBean implements Serializable {

	private String packUUID = null;
	private String packName = null;
	private String data = null;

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

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

}
