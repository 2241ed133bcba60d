package com.brinorix.mi.geopack;

import com.brinorix.mi.xml.v4.geopack.GeoPackDemographicExportBean;
import com.brinorix.mi.xml.v4.geopack.GeoPackDemographicTranslationExportBean;
import com.brinorix.mi.xml.v4.geopack.GeoPackDemographicValueExportBean;
import com.brinorix.mi.xml.v4.geopack.GeoPackEntityAliasExportBean;
import com.brinorix.mi.xml.v4.geopack.GeoPackExportBean;
import com.brinorix.mi.xml.v4.geopack.GeoPackLevelEntityAliasCodeExportBean;
import com.brinorix.mi.xml.v4.geopack.GeoPackLevelEntityExportBean;
import com.brinorix.mi.xml.v4.geopack.GeoPackLevelEntityGeometryExportBean;
import com.brinorix.mi.xml.v4.geopack.GeoPackLevelExportBean;
import com.thoughtworks.xstream.XStream;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;

import org.apache.log4j.Logger;

/**
 * Reads an uploaded binary geo pack one entry at a time, so that a large pack need not be held
 * as one object tree.
 * <p>
 * The pack is a sequence of entries. Each entry is one byte naming its type (see
 * {@link ReadType}), four bytes (big-endian) giving the length of its content, and the content:
 * the entry in UTF-8 geo pack XML, with the element names the geo pack XML import uses
 * (GeoPack, Level, LevelEntity, EntityAlias, Demographic ...). A level entity carries its
 * geometry and alias codes, a demographic its values and translations.
 */
public class GeoPackBinaryReader implements Serializable {

	private static final Logger logger = Logger.getLogger(GeoPackBinaryReader.class);

	private static final int HEADER_LENGTH = 5;

	/**
	 * The kinds of entry in a binary pack, with the type byte each is written under.
	 */
	public enum ReadType {
		GEOPACK(1), GEOPACKLEVEL(2), GEOPACKLEVELENTITY(3), GEOPACKENTITYALIAS(4), GEOPACKDEMOGRAPHIC(5);

		private final int code;

		ReadType(int code) {
			this.code = code;
		}

		public int getCode() {
			return code;
		}

		public static ReadType fromCode(int code) {
			for (ReadType t : values()) {
				if (t.code == code) {
					return t;
				}
			}
			return null;
		}
	}

	/**
	 * One entry read from the pack: its type and the export bean read from it.
	 */
	public static class GeoPackLoadedEntry {
		private final ReadType readType;
		private final Object readEntity;

		public GeoPackLoadedEntry(ReadType readType, Object readEntity) {
			this.readType = readType;
			this.readEntity = readEntity;
		}

		public ReadType getReadType() {
			return readType;
		}

		public Object getReadEntity() {
			return readEntity;
		}
	}

	private final byte[] data;
	private int position = 0;
	private transient XStream xstream = null;

	public GeoPackBinaryReader(byte[] data) {
		this.data = data;
	}

	/**
	 * Returns the UUID of the pack (from its first GeoPack entry) without moving the reader, or
	 * null when the data holds no pack entry.
	 */
	public String lookAheadPackUUID() {
		int pos = 0;
		try {
			while (pos + HEADER_LENGTH <= data.length) {
				int code = data[pos] & 0xFF;
				int length = readLength(pos + 1);
				if (length < 0 || pos + HEADER_LENGTH + length > data.length) {
					break;
				}
				if (ReadType.fromCode(code) == ReadType.GEOPACK) {
					GeoPackExportBean pack = (GeoPackExportBean) readEntity(pos + HEADER_LENGTH, length);
					return pack.getPackUUID();
				}
				pos += HEADER_LENGTH + length;
			}
		} catch (Exception e) {
			logger.error("Error reading binary pack: " + e, e);
		}
		return null;
	}

	/**
	 * Returns the next entry of the pack, or null when all have been read. Entries of a type this
	 * reader does not know are skipped.
	 */
	public GeoPackLoadedEntry getNextEntry() throws Exception {
		while (position + HEADER_LENGTH <= data.length) {
			int code = data[position] & 0xFF;
			int length = readLength(position + 1);
			if (length < 0 || position + HEADER_LENGTH + length > data.length) {
				throw new Exception("Binary pack entry at offset " + position + " runs past the end of the data");
			}
			int start = position + HEADER_LENGTH;
			position = start + length;
			ReadType type = ReadType.fromCode(code);
			if (type == null) {
				logger.warn("Skipping binary pack entry of unknown type " + code);
				continue;
			}
			return new GeoPackLoadedEntry(type, readEntity(start, length));
		}
		return null;
	}

	private int readLength(int pos) {
		return ((data[pos] & 0xFF) << 24) | ((data[pos + 1] & 0xFF) << 16) | ((data[pos + 2] & 0xFF) << 8) | (data[pos + 3] & 0xFF);
	}

	private Object readEntity(int start, int length) throws UnsupportedEncodingException {
		return getXStream().fromXML(new String(data, start, length, "UTF-8"));
	}

	private XStream getXStream() {
		if (xstream == null) {
			XStream s = new XStream();
			Class<?>[] types = new Class<?>[] {
				GeoPackEntityAliasExportBean.class, GeoPackExportBean.class, GeoPackLevelEntityAliasCodeExportBean.class,
				GeoPackLevelEntityExportBean.class, GeoPackLevelEntityGeometryExportBean.class, GeoPackLevelExportBean.class,
				GeoPackDemographicExportBean.class, GeoPackDemographicValueExportBean.class, GeoPackDemographicTranslationExportBean.class };
			s.allowTypes(types);
			s.alias("EntityAlias", GeoPackEntityAliasExportBean.class);
			s.alias("GeoPack", GeoPackExportBean.class);
			s.alias("LevelEntityAliasCode", GeoPackLevelEntityAliasCodeExportBean.class);
			s.alias("LevelEntity", GeoPackLevelEntityExportBean.class);
			s.alias("LevelEntityGeometry", GeoPackLevelEntityGeometryExportBean.class);
			s.alias("Level", GeoPackLevelExportBean.class);
			s.alias("Demographic", GeoPackDemographicExportBean.class);
			s.alias("DemographicValue", GeoPackDemographicValueExportBean.class);
			s.alias("DemographicTranslation", GeoPackDemographicTranslationExportBean.class);
			xstream = s;
		}
		return xstream;
	}
}
