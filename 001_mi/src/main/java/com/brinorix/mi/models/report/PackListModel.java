/*
 * Builds the GeoPack list once, in the constructor, from a database connection opened only for
 * this load, turning each pack the manager returns into a map of its UUID, name and description.
 */
package com.brinorix.mi.models.report;

import com.brinorix.mi.data.GeoPackBean;
import com.brinorix.mi.manager.GeoPackManager;
import com.brinorix.util.DBAction;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * The GeoPacks loaded into the repository, which the chart builder offers for map layers.
 */
public class PackListModel {
	private static final Logger log = Logger.getLogger(PackListModel.class.getName());

	private final List<Map<String, Object>> packs = new ArrayList<Map<String, Object>>();

	/**
	 * Loads the packs: packUUID, name and description of each.
	 */
	public PackListModel() {
		DBAction dba = null;
		// A load failure is logged, not thrown, so the model keeps the packs read before the
		// error, possibly none.
		try {
			dba = new DBAction();
			for (GeoPackBean pack : new GeoPackManager().loadAllGeoPacks(dba)) {
				Map<String, Object> entry = new LinkedHashMap<String, Object>();
				entry.put("packUUID", pack.getPackUUID());
				entry.put("name", pack.getPackName());
				entry.put("description", pack.getPackDescription());
				packs.add(entry);
			}
		} catch (Exception e) {
			log.error("Error loading GeoPacks: " + e, e);
		} finally {
			// dba stays null when its constructor threw, leaving nothing to close.
			if (dba != null) {
				try {
					dba.disconnect();
				} catch (Exception e) {
					log.error(e, e);
				}
			}
		}
	}
}
