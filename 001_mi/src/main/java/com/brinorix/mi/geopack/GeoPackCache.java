package com.brinorix.mi.geopack;

import com.brinorix.mi.data.GeoPackDemographicBean;
import com.brinorix.mi.data.GeoPackEntityAliasBean;
import com.brinorix.mi.manager.GeoPackDemographicManager;
import com.brinorix.mi.manager.GeoPackEntityAliasManager;
import com.brinorix.mi.process.GeoPackProcess;
import com.brinorix.mi.servlet.ClusterManagement;
import com.brinorix.util.DBAction;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Holds the geo packs in use, each built once from the repository (GeoPackProcess.constructPack)
 * and kept until it is removed.
 */
public class GeoPackCache {

	private static final Logger logger = Logger.getLogger(GeoPackCache.class);

	private static final Map<String, GeoPack> packs = new HashMap<String, GeoPack>();

	private GeoPackCache() {
	}

	/**
	 * Returns the pack with the given PackUUID, building it when it is not held yet; null when
	 * there is no such pack.
	 */
	public static GeoPack GetGeoPack(String packUUID) {
		if (packUUID == null) {
			return null;
		}
		synchronized (packs) {
			GeoPack pack = packs.get(packUUID);
			if (pack == null) {
				pack = GeoPackProcess.constructPack(null, packUUID);
				if (pack != null) {
					packs.put(packUUID, pack);
				}
			}
			return pack;
		}
	}

	/**
	 * Returns the demographic with the given PackDemographicUUID from the pack it belongs to, or
	 * null when there is none.
	 */
	public static GeoPackDemographic GetDemographic(String demographicUUID) {
		if (demographicUUID == null) {
			return null;
		}
		synchronized (packs) {
			for (GeoPack pack : packs.values()) {
				GeoPackDemographic demographic = pack.getDemographic(demographicUUID);
				if (demographic != null) {
					return demographic;
				}
			}
		}
		DBAction dba = null;
		try {
			dba = new DBAction();
			GeoPackDemographicBean key = new GeoPackDemographicBean();
			key.setPackDemographicUUID(demographicUUID);
			GeoPackDemographicBean bean = new GeoPackDemographicManager().selectGeoPackDemographic(dba, key);
			if (bean == null) {
				return null;
			}
			dba.disconnect();
			dba = null;
			GeoPack pack = GetGeoPack(bean.getGeoPackId());
			return (pack == null) ? null : pack.getDemographic(demographicUUID);
		} catch (Exception e) {
			logger.error("Error: " + e, e);
			return null;
		} finally {
			try {
				if (dba != null) {
					dba.disconnect();
				}
			} catch (Exception e) {
				logger.error(e, e);
			}
		}
	}

	/**
	 * Returns the name of the entity alias with the given AliasUUID, or null when there is none.
	 */
	public static String getAliasName(String aliasUUID) {
		if (aliasUUID == null) {
			return null;
		}
		synchronized (packs) {
			for (GeoPack pack : packs.values()) {
				String name = pack.getAliasName(aliasUUID);
				if (name != null) {
					return name;
				}
			}
		}
		DBAction dba = null;
		try {
			dba = new DBAction();
			GeoPackEntityAliasBean key = new GeoPackEntityAliasBean();
			key.setAliasUUID(aliasUUID);
			GeoPackEntityAliasBean bean = new GeoPackEntityAliasManager().selectGeoPackEntityAlias(dba, key);
			return (bean == null) ? null : bean.getAliasName();
		} catch (Exception e) {
			logger.error("Error: " + e, e);
			return null;
		} finally {
			try {
				if (dba != null) {
					dba.disconnect();
				}
			} catch (Exception e) {
				logger.error(e, e);
			}
		}
	}

	/**
	 * Forgets the pack with the given PackUUID, so that it is built again when next asked for.
	 * 
	 * @param notifyCluster whether the other servers of a cluster forget it too
	 */
	public static void RemovePack(String packUUID, boolean notifyCluster) {
		synchronized (packs) {
			packs.remove(packUUID);
		}
		if (notifyCluster) {
			ClusterManagement cm = ClusterManagement.getInstance();
			if (cm != null) {
				cm.notifyGeoPackRemoved(packUUID);
			}
		}
	}
}
