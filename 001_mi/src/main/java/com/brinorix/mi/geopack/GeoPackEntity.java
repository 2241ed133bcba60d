package com.brinorix.mi.geopack;

import com.brinorix.mi.data.GeoPackLevelEntityGeometryBean;
import com.brinorix.mi.process.GeoPackProcess;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An entity of a geo pack level (e.g. one region) with its parent entity in the level above, the
 * values of its aliases (names and codes) and of the pack's demographics.
 * <p>
 * A demographic value given to an entity is also aggregated, by the demographic's aggregation
 * type (SUM, AVG, MIN, MAX or COUNT), into every ancestor that has no value of its own for that
 * demographic.
 */
public class GeoPackEntity implements Serializable {

	private String entityId = null;
	private GeoPackLevel owner = null;
	private GeoPackEntity parent = null;
	private String defaultAliasUUID = null;

	private Map<String, String> aliasValues = new LinkedHashMap<String, String>();
	private Map<String, String> demographicValues = new HashMap<String, String>();
	private Map<String, Aggregate> aggregatedValues = new HashMap<String, Aggregate>();

	private transient GeoPackLevelEntityGeometryBean geometry = null;

	public GeoPackEntity(String entityId, GeoPackLevel owner) {
		this.entityId = entityId;
		this.owner = owner;
	}

	public String getEntityId() {
		return entityId;
	}

	/**
	 * Returns the level this entity belongs to.
	 */
	public GeoPackLevel getOwner() {
		return owner;
	}

	public GeoPackEntity getParent() {
		return parent;
	}

	public void setParent(GeoPackEntity parent) {
		this.parent = parent;
	}

	/**
	 * Sets the alias whose value names this entity (see toString).
	 */
	public void setDefaultAliasUUID(String defaultAliasUUID) {
		this.defaultAliasUUID = defaultAliasUUID;
	}

	public void addAliasValue(String aliasUUID, String value) {
		aliasValues.put(aliasUUID, value);
	}

	/**
	 * Returns the value of the alias with the given AliasUUID for this entity, or null.
	 */
	public String getAliasValue(String aliasUUID) {
		return aliasValues.get(aliasUUID);
	}

	/**
	 * Returns the alias values of this entity keyed by AliasUUID.
	 */
	public Map<String, String> getAliasValues() {
		return aliasValues;
	}

	/**
	 * Sets the value of a demographic for this entity and aggregates it into the ancestors that
	 * have no value of their own.
	 */
	public void addDemographicValue(String demographicUUID, String value, String aggregationType) {
		demographicValues.put(demographicUUID, value);
		aggregatedValues.remove(demographicUUID);
		for (GeoPackEntity ancestor = parent; ancestor != null; ancestor = ancestor.parent) {
			Aggregate previous = ancestor.aggregatedValues.get(demographicUUID);
			if (previous != null) {
				previous.remove(this);
			}
		}
		if (value == null || aggregationType == null) {
			return;
		}
		double number;
		try {
			number = Double.parseDouble(value);
		} catch (NumberFormatException e) {
			return;
		}
		for (GeoPackEntity ancestor = parent; ancestor != null; ancestor = ancestor.parent) {
			if (ancestor.demographicValues.containsKey(demographicUUID)) {
				continue;
			}
			Aggregate agg = ancestor.aggregatedValues.get(demographicUUID);
			if (agg == null) {
				agg = new Aggregate(aggregationType.toUpperCase());
				ancestor.aggregatedValues.put(demographicUUID, agg);
			}
			agg.put(this, number);
		}
	}

	/**
	 * Returns the value of the demographic for this entity: its own value (a String), else the
	 * value aggregated from its descendants (a Double), else null.
	 */
	public Object getDemographicValue(String demographicUUID) {
		String value = demographicValues.get(demographicUUID);
		if (value != null) {
			return value;
		}
		Aggregate agg = aggregatedValues.get(demographicUUID);
		return (agg == null) ? null : agg.getValue();
	}

	/**
	 * Returns the geometry (polygon and centroid) of this entity, read when first asked for.
	 */
	public GeoPackLevelEntityGeometryBean getGeometry() {
		if (geometry == null) {
			geometry = GeoPackProcess.GetGeometryForEntity(null, entityId);
		}
		return geometry;
	}

	/**
	 * The value of the default alias, or the entity id when there is none.
	 */
	public String toString() {
		String name = (defaultAliasUUID == null) ? null : aliasValues.get(defaultAliasUUID);
		return (name != null) ? name : entityId;
	}

	/**
	 * A demographic value aggregated from several descendants.
	 */
	private static class Aggregate implements Serializable {
		private final String type;
		private double sum = 0;
		private double min = Double.MAX_VALUE;
		private double max = -Double.MAX_VALUE;
		private int count = 0;
		private final Map<GeoPackEntity, Double> values = new HashMap<GeoPackEntity, Double>();

		Aggregate(String type) {
			this.type = type;
		}

		void put(GeoPackEntity source, double value) {
			Double old = values.put(source, Double.valueOf(value));
			if (old == null) {
				add(value);
			} else {
				recompute();
			}
		}

		void remove(GeoPackEntity source) {
			if (values.remove(source) != null) {
				recompute();
			}
		}

		private void recompute() {
			sum = 0;
			min = Double.MAX_VALUE;
			max = -Double.MAX_VALUE;
			count = 0;
			for (Double v : values.values()) {
				add(v.doubleValue());
			}
		}

		void add(double value) {
			sum += value;
			min = Math.min(min, value);
			max = Math.max(max, value);
			count++;
		}

		Double getValue() {
			if (count == 0) {
				return null;
			}
			if ("SUM".equals(type)) {
				return Double.valueOf(sum);
			} else if ("AVG".equals(type) || "AVERAGE".equals(type)) {
				return Double.valueOf(sum / count);
			} else if ("MIN".equals(type)) {
				return Double.valueOf(min);
			} else if ("MAX".equals(type)) {
				return Double.valueOf(max);
			} else if ("COUNT".equals(type)) {
				return Double.valueOf(count);
			}
			return null;
		}
	}
}
