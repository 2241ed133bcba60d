package com.brinorix.mi.geopack;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A geographic level of a geo pack (e.g. country, region, district) with its entities. Entities
 * are found by id, or by the value one of their aliases has.
 */
public class GeoPackLevel implements Serializable {

	private String levelId = null;
	private String packId = null;
	private Integer level = null;
	private String levelName = null;
	private GeoPack pack = null;

	private Map<String, GeoPackEntity> entities = new LinkedHashMap<String, GeoPackEntity>();

	/** AliasUUID -> alias value -> the entities having that value */
	private Map<String, Map<String, List<GeoPackEntity>>> aliasIndex = new HashMap<String, Map<String, List<GeoPackEntity>>>();

	public GeoPackLevel(String levelId, String packId, Integer level, String levelName, GeoPack pack) {
		this.levelId = levelId;
		this.packId = packId;
		this.level = level;
		this.levelName = levelName;
		this.pack = pack;
	}

	public String getLevelId() {
		return levelId;
	}

	public String getPackId() {
		return packId;
	}

	/**
	 * Returns the number of this level in the pack's hierarchy (GeoLevel).
	 */
	public Integer getLevel() {
		return level;
	}

	public String getLevelName() {
		return levelName;
	}

	/**
	 * Adds an entity to this level. Its alias values must have been added before, as they are
	 * indexed here.
	 */
	public void addEntity(GeoPackEntity entity) {
		entities.put(entity.getEntityId(), entity);
		for (Map.Entry<String, String> alias : entity.getAliasValues().entrySet()) {
			Map<String, List<GeoPackEntity>> byValue = aliasIndex.get(alias.getKey());
			if (byValue == null) {
				byValue = new HashMap<String, List<GeoPackEntity>>();
				aliasIndex.put(alias.getKey(), byValue);
			}
			List<GeoPackEntity> list = byValue.get(alias.getValue());
			if (list == null) {
				list = new ArrayList<GeoPackEntity>();
				byValue.put(alias.getValue(), list);
			}
			list.add(entity);
		}
	}

	/**
	 * Returns the entity with the given PackLevelEntityUUID, or null.
	 */
	public GeoPackEntity getEntity(String entityId) {
		return entities.get(entityId);
	}

	/**
	 * Returns the entities whose alias aliasId has the given value (an empty list when none has).
	 */
	public List<GeoPackEntity> getEntitiesByAliasIdValue(String aliasId, String value) {
		Map<String, List<GeoPackEntity>> byValue = aliasIndex.get(aliasId);
		if (byValue == null || byValue.get(value) == null) {
			return new ArrayList<GeoPackEntity>();
		}
		return new ArrayList<GeoPackEntity>(byValue.get(value));
	}
}
