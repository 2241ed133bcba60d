package com.brinorix.mi.models.report;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.data.GeoPackDemographicBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.manager.GeoPackDemographicManager;
import com.brinorix.util.DBAction;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * The report definition shown by the chart builder for a GeoPack map layer: the report's
 * definition with the demographics of the pack, which can be added as fields.
 */
public class ReportDefinitionPackFieldsModel extends ReportDefinitionModelReportImpl {
	private static final Logger log = Logger.getLogger(ReportDefinitionPackFieldsModel.class.getName());

	private final String packUUID;

	/**
	 * @param rwb the report
	 * @param sb the current session
	 * @param packUUID the GeoPack of the layer
	 */
	public ReportDefinitionPackFieldsModel(ReportWrapperBean rwb, SessionBean sb, String packUUID) {
		super(rwb, sb);
		this.packUUID = packUUID;
	}

	public String getPackUUID() {
		return packUUID;
	}

	/**
	 * @return the pack's demographics: demographicId, name, type and aggregationType
	 */
	public List<Map<String, Object>> getPackFields() {
		List<Map<String, Object>> fields = new ArrayList<Map<String, Object>>();
		if (packUUID == null) {
			return fields;
		}
		DBAction dba = null;
		try {
			dba = new DBAction();
			for (GeoPackDemographicBean demographic : new GeoPackDemographicManager().selectDemographicsForPack(dba, packUUID)) {
				Map<String, Object> field = new LinkedHashMap<String, Object>();
				field.put("demographicId", demographic.getPackDemographicUUID());
				field.put("name", demographic.getDemographicDefaultName());
				field.put("type", demographic.getDemographicType());
				field.put("aggregationType", demographic.getAggregationType());
				fields.add(field);
			}
		} catch (Exception e) {
			log.error("Error loading the demographics of GeoPack " + packUUID + ": " + e, e);
		} finally {
			if (dba != null) {
				try {
					dba.disconnect();
				} catch (Exception e) {
					log.error(e, e);
				}
			}
		}
		return fields;
	}
}
