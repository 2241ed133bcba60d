/*
 * Loads, exports, imports and deletes geographic packs (levels, entities, geometry, aliases and
 * demographics), along with the field-relationship and hierarchy records tied to packs, through
 * one manager object per table. Nearly every method takes an optional DBAction. When it is null,
 * the method opens its own connection, commits where it writes, and disconnects in finally. When
 * one is passed in, the caller keeps ownership of commit and disconnect. A pack is imported either
 * from XML that XStream turns into export beans or from a binary reader read entry by entry, and a
 * pack already stored under the same UUID is first deleted in import mode. Most failures are
 * logged and surface as null results or Struts ActionErrors rather than exceptions.
 */
package com.brinorix.mi.process;

import com.brinorix.data.EntityBean;
import com.brinorix.mi.data.GeoPackBean;
import com.brinorix.mi.data.GeoPackDemographicBean;
import com.brinorix.mi.data.GeoPackDemographicTranslationBean;
import com.brinorix.mi.data.GeoPackDemographicValueBean;
import com.brinorix.mi.data.GeoPackEntityAliasBean;
import com.brinorix.mi.data.GeoPackFieldHierarchyBean;
import com.brinorix.mi.data.GeoPackFieldRelationshipBean;
import com.brinorix.mi.data.GeoPackLevelBean;
import com.brinorix.mi.data.GeoPackLevelEntityAliasCodeBean;
import com.brinorix.mi.data.GeoPackLevelEntityBean;
import com.brinorix.mi.data.GeoPackLevelEntityGeometryBean;
import com.brinorix.mi.data.ReportFieldBean;
import com.brinorix.mi.data.ReportFieldTemplateBean;
import com.brinorix.mi.data.ReportHeaderBean;
import com.brinorix.mi.geopack.GeoPack;
import com.brinorix.mi.geopack.GeoPackBinaryReader;
import com.brinorix.mi.geopack.GeoPackCache;
import com.brinorix.mi.geopack.GeoPackDemographic;
import com.brinorix.mi.geopack.GeoPackEntity;
import com.brinorix.mi.geopack.GeoPackLevel;
import com.brinorix.mi.gis.util.WKTUtil;
import com.brinorix.mi.manager.ChartFieldManager;
import com.brinorix.mi.manager.GeoPackDemographicManager;
import com.brinorix.mi.manager.GeoPackDemographicTranslationManager;
import com.brinorix.mi.manager.GeoPackDemographicValueManager;
import com.brinorix.mi.manager.GeoPackEntityAliasManager;
import com.brinorix.mi.manager.GeoPackFieldHierarchyManager;
import com.brinorix.mi.manager.GeoPackFieldRelationshipManager;
import com.brinorix.mi.manager.GeoPackLevelEntityAliasCodeManager;
import com.brinorix.mi.manager.GeoPackLevelEntityGeometryManager;
import com.brinorix.mi.manager.GeoPackLevelEntityManager;
import com.brinorix.mi.manager.GeoPackLevelManager;
import com.brinorix.mi.manager.GeoPackManager;
import com.brinorix.mi.manager.ReportFieldManager;
import com.brinorix.mi.manager.ReportFieldTemplateManager;
import com.brinorix.mi.manager.ReportHeaderManager;
import com.brinorix.mi.util.MultiKeyMap;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.mi.xml.v4.geopack.GeoPackDemographicExportBean;
import com.brinorix.mi.xml.v4.geopack.GeoPackDemographicTranslationExportBean;
import com.brinorix.mi.xml.v4.geopack.GeoPackDemographicValueExportBean;
import com.brinorix.mi.xml.v4.geopack.GeoPackEntityAliasExportBean;
import com.brinorix.mi.xml.v4.geopack.GeoPackExportBean;
import com.brinorix.mi.xml.v4.geopack.GeoPackLevelEntityAliasCodeExportBean;
import com.brinorix.mi.xml.v4.geopack.GeoPackLevelEntityExportBean;
import com.brinorix.mi.xml.v4.geopack.GeoPackLevelEntityGeometryExportBean;
import com.brinorix.mi.xml.v4.geopack.GeoPackLevelExportBean;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.DBAction;
import com.brinorix.util.KeyValuePair;
import com.brinorix.util.UtilString;
import com.thoughtworks.xstream.XStream;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.upload.FormFile;

/**
 * Holds only static methods; the logger is the sole shared state, so calls share nothing but the
 * DBAction a caller chooses to pass.
 */
public class GeoPackProcess {

	private static final Logger logger = Logger.getLogger(GeoPackProcess.class);

	/**
	 * Get Ordered map of GeoPackHierachyLevels for a pack by relationship id
	 * 
	 */
	public static Map<Integer, GeoPackFieldHierarchyBean> GetGeoPackHierarchyLevels(DBAction dba, String geoPackFieldRelationshipUUID) {
		// A TreeMap keeps the result ordered by ascending hierarchy level; if two rows share a
		// level, the later one from the query replaces the earlier.
		Map<Integer, GeoPackFieldHierarchyBean> hierarchs = new TreeMap<Integer, GeoPackFieldHierarchyBean>();
		// The flag is true when the caller supplied a connection; only when it is false does this
		// method create a DBAction and disconnect it in finally.
		boolean weOpenedConnection = (dba != null);
		logger.debug("Entering GetGeoPackRelationshipLevels()");
		try {
			if (!weOpenedConnection) {
				dba = new DBAction();
			}
			GeoPackFieldHierarchyManager sm = new GeoPackFieldHierarchyManager();
			for (GeoPackFieldHierarchyBean hl : sm.selectGeoPackFieldHierarchys(dba, geoPackFieldRelationshipUUID)) {
				hierarchs.put(hl.getHierarchyLevel(), hl);
			}

		} catch (Exception e) {
			// Any failure is logged and not rethrown, so the caller gets whatever the map held at
			// that point, possibly empty.
			logger.error("Error: " + e, e);
		} finally {
			try {
				if (!weOpenedConnection && dba != null) {
					dba.disconnect();
				}
			} catch (Exception e) {
				logger.error(e, e);
			}
		}
		logger.debug("GetGeoPackRelationshipLevels() completed successfully");
		return hierarchs;
	}

	/**
	 * Get geomerty of Entity by entityUUID
	 * 
	 */

	public static GeoPackLevelEntityGeometryBean GetGeometryForEntity(DBAction dba, String packEntityUUID) {
		boolean weOpenedConnection = (dba != null);
		logger.debug("Entering GetGeometryForEntity()");
		GeoPackLevelEntityGeometryBean bean = null;
		try {
			if (!weOpenedConnection) {
				dba = new DBAction();
			}
			GeoPackLevelEntityGeometryManager sm = new GeoPackLevelEntityGeometryManager();
			// Stays null if the lookup throws, since the exception is only logged.
			bean = sm.selectGeometryByEntityId(dba, packEntityUUID);
		} catch (Exception e) {
			logger.error("Error: " + e, e);
		} finally {
			try {
				if (!weOpenedConnection && dba != null) {
					dba.disconnect();
				}
			} catch (Exception e) {
				logger.error(e, e);
			}
		}
		logger.debug("GetGeometryForEntity() completed successfully");
		return bean;
	}

	public static GeoPackFieldRelationshipBean GetGeoPackRelationship(DBAction dba, String packRealtionshipUUID) {
		boolean weOpenedConnection = (dba != null);
		logger.debug("Entering GetGeoPackRelationship()");
		GeoPackFieldRelationshipBean bean = null;
		try {
			if (!weOpenedConnection) {
				dba = new DBAction();
			}
			GeoPackFieldRelationshipManager sm = new GeoPackFieldRelationshipManager();
			GeoPackFieldRelationshipBean bk = new GeoPackFieldRelationshipBean();
			bk.setGeoPackFieldRelationshipUUID(packRealtionshipUUID);
			bean = sm.selectGeoPackFieldRelationship(dba, bk);
		} catch (Exception e) {
			logger.error("Error: " + e, e);
		} finally {
			try {
				if (!weOpenedConnection && dba != null) {
					dba.disconnect();
				}
			} catch (Exception e) {
				logger.error(e, e);
			}
		}
		logger.debug("GetGeoPackRelationship() completed successfully");
		return bean;
	}

	/**
	 * Builds a serializable tree for one pack: pack, then each level with its entities (each
	 * carrying geometry and alias codes) and its level aliases, then demographics with their
	 * values and translations. Each child list is fetched with a query per parent, so the number
	 * of queries grows with the entity count.
	 */
	public static GeoPackExportBean constructPackExport(DBAction dba, String packUUID) {
		boolean weOpenedConnection = (dba != null);
		logger.debug("Entering constructPackExport()");
		GeoPackExportBean pack = null;
		try {
			if (!weOpenedConnection) {
				dba = new DBAction();
			}
			GeoPackManager packManager = new GeoPackManager();
			GeoPackLevelManager packLevelManager = new GeoPackLevelManager();
			GeoPackLevelEntityManager packLevelEntityManager = new GeoPackLevelEntityManager();
			GeoPackEntityAliasManager entityAliasManager = new GeoPackEntityAliasManager();
			GeoPackLevelEntityGeometryManager entityGeometryManager = new GeoPackLevelEntityGeometryManager();
			GeoPackLevelEntityAliasCodeManager entityAliasCodeManager = new GeoPackLevelEntityAliasCodeManager();

			GeoPackDemographicManager packDemographicManager = new GeoPackDemographicManager();
			GeoPackDemographicValueManager packDemographicValueManager = new GeoPackDemographicValueManager();
			GeoPackDemographicTranslationManager packDemographicTranslationManager = new GeoPackDemographicTranslationManager();

			GeoPackBean packBean = packManager.selectGeoPack(dba, packUUID);
			// The export bean is created from the pack row before any level is read; if this
			// lookup throws, pack stays null and null is returned.
			pack = new GeoPackExportBean(packBean);

			List<GeoPackLevelBean> packLevelBeans = packLevelManager.selectGeoPackLevels(dba, packUUID);

			for (GeoPackLevelBean packLevel : packLevelBeans) {
				GeoPackLevelExportBean packLevelExportBean = new GeoPackLevelExportBean(packLevel);
				pack.getLevels().add(packLevelExportBean);

				List<GeoPackLevelEntityBean> levelEntityBeans = packLevelEntityManager.selectGeoPackLevelEntitiesForLevel(dba, packLevel.getPackLevelUUID());
				for (GeoPackLevelEntityBean levelEntity : levelEntityBeans) {
					GeoPackLevelEntityExportBean levelEntityExportBean = new GeoPackLevelEntityExportBean(levelEntity);
					packLevelExportBean.getEntities().add(levelEntityExportBean);

					GeoPackLevelEntityGeometryBean entityGeometry = entityGeometryManager.selectGeometryByEntityId(dba, levelEntity.getPackLevelEntityUUID());

					// The stored centroid text is replaced by the string form of the point that
					// WKTUtil parses from it, before the geometry is copied into the export bean.
					entityGeometry.setCentroid(WKTUtil.parseWKTPoint(entityGeometry.getCentroid(), 2, null).toString());

					levelEntityExportBean.setGeometry(new GeoPackLevelEntityGeometryExportBean(entityGeometry));
					List<GeoPackLevelEntityAliasCodeBean> packLevelEntityAliasCodesBeans = entityAliasCodeManager.selectGeoPackLevelEntityAliasCodesForPackLevelEntity(dba, levelEntity.getPackLevelEntityUUID());
					for (GeoPackLevelEntityAliasCodeBean alias : packLevelEntityAliasCodesBeans) {
						GeoPackLevelEntityAliasCodeExportBean aliasCodeExportBean = new GeoPackLevelEntityAliasCodeExportBean(alias);
						levelEntityExportBean.getAliases().add(aliasCodeExportBean);
					}
				}

				// Level-wide alias definitions are read after all entities of the level and
				// attached to the level, not to an entity.
				List<GeoPackEntityAliasBean> entityAliasBeans = entityAliasManager.selectGeoPackEntityAlias(dba, packLevel.getPackLevelUUID());
				for (GeoPackEntityAliasBean alias : entityAliasBeans) {
					GeoPackEntityAliasExportBean entityAliasExportBean = new GeoPackEntityAliasExportBean(alias);
					packLevelExportBean.getAliases().add(entityAliasExportBean);
				}
			}

			List<GeoPackDemographicBean> packDemographicBeans = packDemographicManager.selectDemographicsForPack(dba, packUUID);
			for (GeoPackDemographicBean packDemographic : packDemographicBeans) {
				GeoPackDemographicExportBean packDemographicExportBean = new GeoPackDemographicExportBean(packDemographic);
				pack.getDemographics().add(packDemographicExportBean);

				// A bean with only the demographic UUID set serves as the filter passed to the
				// select.
				GeoPackDemographicValueBean keyDemographicValueBean = new GeoPackDemographicValueBean();
				keyDemographicValueBean.setPackDemographicUUID(packDemographic.getPackDemographicUUID());
				List<GeoPackDemographicValueBean> demographicValueBeans = packDemographicValueManager.selectGeoPackDemographicValues(dba, keyDemographicValueBean);
				for (GeoPackDemographicValueBean value : demographicValueBeans) {
					GeoPackDemographicValueExportBean packDemographicValueExportBean = new GeoPackDemographicValueExportBean(value);
					packDemographicExportBean.getValueList().add(packDemographicValueExportBean);
				}

				GeoPackDemographicTranslationBean keyTranslation = new GeoPackDemographicTranslationBean();
				keyTranslation.setPackDemographicUUID(packDemographic.getPackDemographicUUID());
				List<GeoPackDemographicTranslationBean> demographicTranslationBeans = packDemographicTranslationManager.selectGeoPackDemographicTranslations(dba, keyTranslation);
				for (GeoPackDemographicTranslationBean translation : demographicTranslationBeans) {
					GeoPackDemographicTranslationExportBean packDemographicTranslationExportBean = new GeoPackDemographicTranslationExportBean(translation);
					packDemographicExportBean.getTranslations().add(packDemographicTranslationExportBean);
				}
			}
		} catch (Exception e) {
			logger.error("Error: " + e, e);
		} finally {
			try {
				if (!weOpenedConnection && dba != null) {
					dba.disconnect();
				}
			} catch (Exception e) {
				logger.error(e, e);
			}
		}
		// A failure part way is only logged, so the returned export may hold only the levels and
		// demographics read before it.
		return pack;
	}

	/**
	 * Builds the in-memory GeoPack model. Demographics and their translations are loaded first,
	 * and every value is indexed in a two-key map. Levels are then sorted and walked so that each
	 * level's entities can link to parents in the level before it and pick up alias values and
	 * demographic values without a query per entity.
	 */
	public static GeoPack constructPack(DBAction dba, String packUUID) {
		boolean weOpenedConnection = (dba != null);
		logger.debug("Entering ConstructPack()");
		GeoPack pack = null;
		try {
			if (!weOpenedConnection) {
				dba = new DBAction();
			}
			GeoPackManager packManager = new GeoPackManager();
			GeoPackLevelManager packLevelManager = new GeoPackLevelManager();
			GeoPackLevelEntityManager packLevelEntityManager = new GeoPackLevelEntityManager();
			GeoPackLevelEntityAliasCodeManager entityAliasCodeManager = new GeoPackLevelEntityAliasCodeManager();
			GeoPackEntityAliasManager entityAliasManager = new GeoPackEntityAliasManager();
			GeoPackDemographicManager packDemographicManager = new GeoPackDemographicManager();
			GeoPackDemographicValueManager packDemographicValueManager = new GeoPackDemographicValueManager();
			GeoPackDemographicTranslationManager packDemographicTranslationManager = new GeoPackDemographicTranslationManager();
			GeoPackBean packBean = packManager.selectGeoPack(dba, packUUID);
			pack = new GeoPack(packUUID, packBean.getPackName(), packBean.getReleaseTimestamp(), packBean.getLoadTimestamp());

			List<GeoPackDemographicBean> packDemographicBeans = packDemographicManager.selectDemographicsForPack(dba, pack.getPackID());
			// The map uses two keys, demographic UUID and entity id, so a value is fetched later
			// with both keys at once.
			MultiKeyMap<GeoPackDemographicValueBean> valueMap = new MultiKeyMap<GeoPackDemographicValueBean>(2);
			for (GeoPackDemographicBean packDemographic : packDemographicBeans) {
				GeoPackDemographic demographic = new GeoPackDemographic(packDemographic.getPackDemographicUUID(), packDemographic.getDemographicDefaultName(), packDemographic.getDemographicType());

				GeoPackDemographicTranslationBean keyTranslation = new GeoPackDemographicTranslationBean();
				keyTranslation.setPackDemographicUUID(packDemographic.getPackDemographicUUID());
				List<GeoPackDemographicTranslationBean> demographicTranslationBeans = packDemographicTranslationManager.selectGeoPackDemographicTranslations(dba, keyTranslation);
				for (GeoPackDemographicTranslationBean translation : demographicTranslationBeans) {
					demographic.addTranslation(translation.getLanguageCode(), translation.getTranslatedText());
				}

				pack.addDemographic(demographic);

				GeoPackDemographicValueBean keyDemographicValueBean = new GeoPackDemographicValueBean();
				keyDemographicValueBean.setPackDemographicUUID(packDemographic.getPackDemographicUUID());
				List<GeoPackDemographicValueBean> packDemographicValueBeans = packDemographicValueManager.selectGeoPackDemographicValues(dba, keyDemographicValueBean);

				for (GeoPackDemographicValueBean value : packDemographicValueBeans) {
					valueMap.addVal(value, value.getPackDemographicUUID(), value.getPackLevelEntityId());
				}

			}

			List<GeoPackLevelBean> packLevelBeans = packLevelManager.selectLevelsForPack(dba, packUUID);
			// Sorts levels by ascending geo level, for example levels 3, 1, 2 become 1, 2, 3, so
			// that a parent level is always processed before its child.
			Collections.sort(packLevelBeans, new Comparator<GeoPackLevelBean>() {
				@Override
				public int compare(final GeoPackLevelBean object1, final GeoPackLevelBean object2) {
					return object1.getGeoLevel().intValue() - object2.getGeoLevel().intValue();
				}
			});
			// Holds the previously processed level; it is null while the first (lowest) level is
			// built, so entities of that level get a null parent.
			GeoPackLevel parentLevel = null;
			GeoPackLevel level;

			GeoPackEntityAliasManager packEntityAliasManager = new GeoPackEntityAliasManager();
			// Alias names are loaded once for the whole pack before any level is built.
			pack.setAliasNames(packEntityAliasManager.getEntityAliasNames(dba, pack.getPackID()));

			for (GeoPackLevelBean packLevel : packLevelBeans) {
				level = new GeoPackLevel(packLevel.getPackLevelUUID(), packLevel.getPackUUID(), packLevel.getGeoLevel(), packLevel.getLevelName(), pack);
				pack.addLevel(level);

				List<GeoPackLevelEntityBean> levelEntityBeans = packLevelEntityManager.selectGeoPackLevelEntitiesForLevel(dba, packLevel.getPackLevelUUID());

				List<GeoPackEntityAliasBean> entityAliasBeans = entityAliasManager.selectGeoPackEntityAlias(dba, packLevel.getPackLevelUUID());
				String defaultDisplayAliasUUID = null;

				// the first alias flagged as display default is used for the level
				for (GeoPackEntityAliasBean alias : entityAliasBeans) {
					if (alias.getDisplayDefault()) {
						defaultDisplayAliasUUID = alias.getAliasUUID();
						break;
					}
				}
				// Alias codes for all entities of the level are loaded in one call, keyed by
				// entity id, and looked up per entity below.
				Map<String, ArrayList<KeyValuePair<String>>> entityAliasMap = entityAliasCodeManager.loadGeoPackLevelEntityAliasByPackLevel(dba, packLevel.getPackLevelUUID());
				ArrayList<KeyValuePair<String>> entityAliases = null;
				for (GeoPackLevelEntityBean levelEntity : levelEntityBeans) {
					GeoPackEntity entity = null;
					GeoPackEntity ent = new GeoPackEntity(levelEntity.getPackLevelEntityUUID(), level);

					if (parentLevel != null) {
						entity = parentLevel.getEntity(levelEntity.getParentPackLevelEntityUUID());
					}
					ent.setParent(entity);

					entityAliases = entityAliasMap.get(ent.getEntityId());
					// An entity with no alias codes gets an empty list so the loop below simply
					// does nothing.
					if (entityAliases == null) {
						entityAliases = new ArrayList<KeyValuePair<String>>();
					}
					for (KeyValuePair<String> aliasValue : entityAliases) {
						ent.addAliasValue(aliasValue.getKey(), aliasValue.getValue());
						// The default alias UUID is only set inside this loop, so an entity with
						// no alias values never receives it even when the level has one.
						if (defaultDisplayAliasUUID != null) {
							ent.setDefaultAliasUUID(defaultDisplayAliasUUID);
						}
					}

					// For each demographic of the pack, the entity gets a value only if the map
					// holds one under that demographic and entity; otherwise nothing is added for
					// it.
					for (GeoPackDemographicBean packDemographic : packDemographicBeans) {
						GeoPackDemographicValueBean demographicValue = valueMap.getVal(packDemographic.getPackDemographicUUID(), levelEntity.getPackLevelEntityUUID());
						if (demographicValue != null) {
							ent.addDemographicValue(packDemographic.getPackDemographicUUID(), demographicValue.getValue(), packDemographic.getAggregationType());
						}
					}

					level.addEntity(ent);
				}
				// The finished level becomes the parent level for the next one in sorted order.
				parentLevel = level;
			}
		} catch (Exception e) {
			logger.error("Error: " + e, e);
		} finally {
			try {
				if (!weOpenedConnection && dba != null) {
					dba.disconnect();
				}
			} catch (Exception e) {
				logger.error(e, e);
			}
		}
		logger.debug("ConstructPack() completed successfully");
		return pack;
	}

	public static GeoPackExportBean makeGeoPackExportBean(final String xmlpayload) {
		XStream s = new XStream();
		// XStream deserializes only the listed export bean types, so XML naming any other class is
		// refused.
		s.allowTypes(new Class<?>[] { GeoPackEntityAliasExportBean.class, GeoPackExportBean.class, GeoPackLevelEntityAliasCodeExportBean.class, GeoPackLevelEntityExportBean.class, GeoPackLevelEntityGeometryExportBean.class, GeoPackLevelExportBean.class, GeoPackDemographicExportBean.class, GeoPackDemographicValueExportBean.class, GeoPackDemographicTranslationExportBean.class });
		// The aliases map the XML element names to the export bean classes; the InputStream
		// overload below repeats this setup and both must list the same types and names.
		s.alias("EntityAlias", GeoPackEntityAliasExportBean.class);
		s.alias("GeoPack", GeoPackExportBean.class);
		s.alias("LevelEntityAliasCode", GeoPackLevelEntityAliasCodeExportBean.class);
		s.alias("LevelEntity", GeoPackLevelEntityExportBean.class);
		s.alias("LevelEntityGeometry", GeoPackLevelEntityGeometryExportBean.class);
		s.alias("Level", GeoPackLevelExportBean.class);
		s.alias("Demographic", GeoPackDemographicExportBean.class);
		s.alias("DemographicValue", GeoPackDemographicValueExportBean.class);
		s.alias("DemographicTranslation", GeoPackDemographicTranslationExportBean.class);
		GeoPackExportBean pack = (GeoPackExportBean) s.fromXML(xmlpayload);
		return pack;
	}

	/**
	 * Same configuration as the String overload, but reads the XML from a stream; the stream is
	 * not closed here.
	 */
	public static GeoPackExportBean makeGeoPackExportBean(final InputStream xmlStream) {
		XStream s = new XStream();
		s.allowTypes(new Class<?>[] { GeoPackEntityAliasExportBean.class, GeoPackExportBean.class, GeoPackLevelEntityAliasCodeExportBean.class, GeoPackLevelEntityExportBean.class, GeoPackLevelEntityGeometryExportBean.class, GeoPackLevelExportBean.class, GeoPackDemographicExportBean.class, GeoPackDemographicValueExportBean.class, GeoPackDemographicTranslationExportBean.class });
		s.alias("EntityAlias", GeoPackEntityAliasExportBean.class);
		s.alias("GeoPack", GeoPackExportBean.class);
		s.alias("LevelEntityAliasCode", GeoPackLevelEntityAliasCodeExportBean.class);
		s.alias("LevelEntity", GeoPackLevelEntityExportBean.class);
		s.alias("LevelEntityGeometry", GeoPackLevelEntityGeometryExportBean.class);
		s.alias("Level", GeoPackLevelExportBean.class);
		s.alias("Demographic", GeoPackDemographicExportBean.class);
		s.alias("DemographicValue", GeoPackDemographicValueExportBean.class);
		s.alias("DemographicTranslation", GeoPackDemographicTranslationExportBean.class);
		GeoPackExportBean pack = (GeoPackExportBean) s.fromXML(xmlStream);
		return pack;
	}

	/**
	 * Reads the whole stream into memory before handing the bytes to the reader. On an IOException
	 * it logs and returns null; closing the stream is left to the caller.
	 */
	public static GeoPackBinaryReader createBinaryConverter(final InputStream binaryStream) {
		GeoPackBinaryReader converter = null;
		try {
			byte[] b = IOUtils.toByteArray(binaryStream);
			converter = new GeoPackBinaryReader(b);
		} catch (IOException e) {
			logger.error("Error reading binary pack stream.");
			logger.error(e.getMessage());
		}
		return converter;
	}

	/**
	 * Parses the XML and inserts it on a connection opened for this call; a null result means
	 * success.
	 */
	public static ActionErrors ImportPack(final String xml) {
		GeoPackExportBean pack = makeGeoPackExportBean(xml);
		ActionErrors errors = insertPackHierarchy(null, pack);
		return errors;
	}

	public static ActionErrors ImportPack(final GeoPackExportBean pack) {
		ActionErrors errors = insertPackHierarchy(null, pack);
		return errors;
	}

	/**
	 * Inserts a whole export tree in order: pack, each level with its entities and their geometry,
	 * the level aliases and their codes, the codes attached to entities, then demographics with
	 * values and translations. All rows go through one connection and a single commit at the end.
	 * Any exception yields ActionErrors with error.process.load, and success returns null.
	 */
	private static ActionErrors insertPackHierarchy(DBAction dba, final GeoPackExportBean pack) {
		ActionErrors errors = null;
		boolean weOpenedConnection = (dba != null);
		logger.debug("Entering InsertPackHierarchy()");
		try {
			if (!weOpenedConnection) {
				dba = new DBAction();
			}

			GeoPackManager packManager = new GeoPackManager();
			GeoPackLevelManager packLevelManager = new GeoPackLevelManager();
			GeoPackLevelEntityManager packLevelEntityManager = new GeoPackLevelEntityManager();
			GeoPackEntityAliasManager entityAliasManager = new GeoPackEntityAliasManager();
			GeoPackLevelEntityAliasCodeManager entityAliasCodeManager = new GeoPackLevelEntityAliasCodeManager();
			GeoPackLevelEntityGeometryManager entityGeometryManager = new GeoPackLevelEntityGeometryManager();
			GeoPackDemographicManager packDemographicManager = new GeoPackDemographicManager();
			GeoPackDemographicValueManager packDemographicValueManager = new GeoPackDemographicValueManager();
			GeoPackDemographicTranslationManager packDemographicTranslationManager = new GeoPackDemographicTranslationManager();
			packManager.insertGeoPack(dba, pack.createDataBean());
			for (GeoPackLevelExportBean level : pack.getLevels()) {
				packLevelManager.insertGeoPackLevel(dba, level.createDataBean());
				for (GeoPackLevelEntityExportBean levelEntity : level.getEntities()) {
					packLevelEntityManager.insertGeoPackLevelEntity(dba, levelEntity.createDataBean());
					// Each entity's geometry row is inserted right after the entity row it belongs
					// to.
					entityGeometryManager.insertGeoPackLevelEntityGeometry(dba, levelEntity.getGeometry().createDataBean());

				}
				for (GeoPackEntityAliasExportBean entityAlias : level.getAliases()) {
					entityAliasManager.insertGeoPackEntityAlias(dba, entityAlias.createDataBean());
					for (GeoPackLevelEntityAliasCodeExportBean entityAliasCode : entityAlias.getAliasCodes()) {
						entityAliasCodeManager.insertGeoPackLevelEntityAliasCode(dba, entityAliasCode.createDataBean());
					}
				}
				// A second pass over the entities inserts the alias codes attached to each entity,
				// after every level alias of this level has been inserted.
				for (GeoPackLevelEntityExportBean levelEntity : level.getEntities()) {
					for (GeoPackLevelEntityAliasCodeExportBean entityAliasCode : levelEntity.getAliases()) {
						entityAliasCodeManager.insertGeoPackLevelEntityAliasCode(dba, entityAliasCode.createDataBean());
					}
				}
			}

			for (GeoPackDemographicExportBean demographic : pack.getDemographics()) {
				packDemographicManager.insertGeoPackDemographic(dba, demographic.createDataBean());

				for (GeoPackDemographicValueExportBean value : demographic.getValueList()) {
					packDemographicValueManager.insertGeoPackDemographicValue(dba, value.createDataBean());
				}

				for (GeoPackDemographicTranslationExportBean translation : demographic.getTranslations()) {
					packDemographicTranslationManager.insertGeoPackDemographicTranslation(dba, translation.createDataBean());
				}

			}
			// Committed once, after every row of the pack has been inserted.
			dba.commit();

		} catch (Exception e) {
			logger.error("Error: " + e, e);
			errors = new ActionErrors();
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.load"));
			return errors;
		} finally {
			try {
				if (!weOpenedConnection && dba != null) {
					dba.disconnect();
				}
			} catch (Exception e) {
				logger.error(e, e);
			}
		}
		logger.debug("InsertPackHierarchy() completed successfully");

		return errors;

	}



	/**
	 * Removes a pack and everything under it. The cache entry goes first, then (outside import
	 * mode) report headers using the pack, field relationships and template links, then levels,
	 * then demographics with their values and translations, then the pack row. With isImport true,
	 * reports, relationships and report-field links are left in place so that a re-imported pack
	 * with the same UUID can keep them. Failures are returned as ActionErrors with
	 * error.process.delete.
	 */
	public static ActionErrors deleteGeoPack(DBAction dba, final GeoPackBean pack, boolean isImport) {
		ActionErrors errors = null;
		boolean weOpenedConnection = (dba != null);
		try {
			if (!weOpenedConnection) {
				dba = new DBAction();

			}
			// The cached pack is dropped before any row is deleted, so later readers cannot be
			// served the pack being removed.
			GeoPackCache.RemovePack(pack.getPackUUID(), true);

			if (!isImport) {
				// Delete report headers linked to the pack
				ArrayList<ReportHeaderBean> reportHeaders = getReportsUsingPack(dba, pack,false);
				ArrayList<Integer> reportIds = new ArrayList<Integer>();
				for (ReportHeaderBean rh : reportHeaders) {
					reportIds.add(rh.getReportId());
				}
				ReportHeaderManager rhm = new ReportHeaderManager();
				rhm.deleteReportHeaders(dba, reportIds);
			}

			// Delete records associated to packUUID
			GeoPackFieldRelationshipManager fieldRelationshipManager = new GeoPackFieldRelationshipManager();
			ArrayList<GeoPackFieldRelationshipBean> fieldRelations= fieldRelationshipManager.selectGeoPackFieldRelationshipsByPack(dba, pack.getPackUUID());

			ReportFieldTemplateManager reportTemplateManager= new ReportFieldTemplateManager();
			GeoPackFieldHierarchyManager fieldHierachyManager = new GeoPackFieldHierarchyManager();
			if (!isImport) {
				for (GeoPackFieldRelationshipBean rel:fieldRelations) {
					//Set status to delete
					rel.setEBChangeStat(EntityBean.EBC_DELETE);
					reportTemplateManager.clearReportFieldTemplatePackId(dba,rel.getGeoPackFieldRelationshipUUID());
					fieldHierachyManager.deleteGeoPackFieldHierarchyByRelationshipUUID(dba,rel.getGeoPackFieldRelationshipUUID());
					saveGeoPackRelationship(dba,rel);
				}
			}
			// Levels go through a helper that deletes each level's dependent rows before the level
			// rows.
			deletePackLevels2(dba,pack.getPackUUID());

			GeoPackDemographicManager packDemographicManager = new GeoPackDemographicManager();
			ArrayList<GeoPackDemographicBean> demographics = packDemographicManager.selectDemographicsForPack(dba,  pack.getPackUUID());
			GeoPackDemographicValueManager valueManager = new GeoPackDemographicValueManager();
			GeoPackDemographicTranslationManager translationManager = new GeoPackDemographicTranslationManager();
			ReportFieldManager reportFieldManager = new ReportFieldManager();
			for (GeoPackDemographicBean dem : demographics) {
				// Values and translations of each demographic are removed before the demographic
				// row itself.
				valueManager.deleteGeoPackDemographicValuesByPackDemographicUUID(dba, dem.getPackDemographicUUID());
				translationManager.deleteGeoPackDemographicTranslationsByPackDemographicUUID(dba, dem.getPackDemographicUUID());
				if (!isImport) {
					reportFieldManager.clearReportFieldDemogrpahic(dba, dem.getPackDemographicUUID());
				}
				packDemographicManager.deleteGeoPackDemographic(dba, dem);
			}

			GeoPackManager packManager = new GeoPackManager();
			packManager.deleteGeoPack(dba, pack);
			// Commits only a connection opened here; with a caller's connection, as during binary
			// import, the caller decides when to commit.
			if (!weOpenedConnection) {
				dba.commit();
			}

		} catch (Exception e) {
			logger.error("Error: " + e, e);
			errors = new ActionErrors();
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.delete"));
			return errors;
		} finally {
			try {
				if (!weOpenedConnection && dba != null) {
					dba.disconnect();
				}
			} catch (Exception e) {
				logger.error(e, e);
			}
		}
		logger.debug("deleteGeoPack() completed successfully");
		return errors;
	}

	public static ActionErrors deleteGeoPack(DBAction dba, final GeoPackBean pack) {
		return deleteGeoPack(dba,pack,false);
	}

	/**
	 * Deletes each level of the pack with deletePackLevel on the same connection, then removes
	 * every remaining level row of the pack in one bulk call.
	 */
	private static ActionErrors deletePackLevels2(DBAction dba, String packUUID) {
		ActionErrors errors = null;
		boolean weOpenedConnection = (dba != null);
		try {
			if (!weOpenedConnection) {
				dba = new DBAction();
			}
			GeoPackLevelManager packLevelManager = new GeoPackLevelManager();
			ArrayList<GeoPackLevelBean> levels = loadGeoLevels(dba, packUUID);
			for (GeoPackLevelBean lvl : levels) {
				deletePackLevel(dba, lvl);
			}
			packLevelManager.deleteAllGeoPackLevelsByPackId(dba,packUUID);

			if (!weOpenedConnection) {
				dba.commit();
			}

		} catch (Exception e) {
			logger.error("Error: " + e, e);
			errors = new ActionErrors();
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.delete"));
			return errors;
		} finally {
			try {
				if (!weOpenedConnection && dba != null) {
					dba.disconnect();
				}
			} catch (Exception e) {
				logger.error(e, e);
			}
		}
		logger.debug("deletePackLevels() completed successfully");
		return errors;
	}

	/**
	 * Removes one level from the most dependent rows upward: alias codes of the level's aliases,
	 * entity geometry, entities, aliases, and finally the level row. Every step uses the same
	 * connection, and the commit happens only when this method opened it.
	 */
	public static ActionErrors deletePackLevel(DBAction dba, final GeoPackLevelBean level) {
		ActionErrors errors = null;
		boolean weOpenedConnection = (dba != null);
		try {
			if (!weOpenedConnection) {
				dba = new DBAction();
			}
			//AliasCodes
			GeoPackEntityAliasManager entityAliasManager = new GeoPackEntityAliasManager();
			// Alias UUIDs are collected first because alias codes are deleted per alias, not per
			// level.
			ArrayList<String> aliasUUIDs=entityAliasManager.selectGeoPackEntityAliasUUIDs(dba,level.getPackLevelUUID());
			GeoPackLevelEntityAliasCodeManager entityAliasCodeManager = new GeoPackLevelEntityAliasCodeManager();
			for (String aliasUUID:aliasUUIDs) {
				entityAliasCodeManager.deleteAllGeoPackLevelEntityAliasCodeByAliasUUID(dba,aliasUUID);
			}

			//Geometry
			GeoPackLevelEntityGeometryManager geometryManager = new GeoPackLevelEntityGeometryManager();
			geometryManager.deleteAllGeoPackLevelEntityGeometryByPackLevelUUID(dba,level.getPackLevelUUID());

			//Entity
			GeoPackLevelEntityManager entityManager = new GeoPackLevelEntityManager();
			entityManager.deleteGeoPackLevelEntitiesByPackLevelUUID(dba,level.getPackLevelUUID());

			//Alias
			entityAliasManager.deleteAllGeoPackEntityAliasByPackLevel(dba, level.getPackLevelUUID());
			GeoPackLevelManager packLevelManager = new GeoPackLevelManager();
			packLevelManager.deleteGeoPackLevel(dba, level);

			if (!weOpenedConnection) {
				dba.commit();
			}

		} catch (Exception e) {
			logger.error("Error: " + e, e);
			errors = new ActionErrors();
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.delete"));
			return errors;
		} finally {
			try {
				if (!weOpenedConnection && dba != null) {
					dba.disconnect();
				}
			} catch (Exception e) {
				logger.error(e, e);
			}
		}
		logger.debug("deletePackLevel() completed successfully");
		return errors;
	}

	/**
	 * Collects reports that use the pack, first through report fields on field templates linked to
	 * the pack, then through chart fields. Reports already seen, missing headers and headers with
	 * status DELETED are skipped. When uniqueByPubReportName is true, a report whose publish UUID
	 * was already taken is also skipped. The list is sorted by report name, ignoring case. Unlike
	 * most methods here, errors are rethrown.
	 */
	public static ArrayList<ReportHeaderBean> getReportsUsingPack(DBAction dba, GeoPackBean pack,boolean uniqueByPubReportName) throws Exception {
		boolean weOpenedConnection = (dba != null);

		try {
			if (!weOpenedConnection) {
				dba = new DBAction();
			}
			ReportFieldTemplateManager rftManager = new ReportFieldTemplateManager();
			ReportFieldManager rfManager = new ReportFieldManager();
			ArrayList<ReportFieldTemplateBean> templates = rftManager.selectReportFieldTemplatesUsingPackId(dba,pack.getPackUUID());
			ArrayList<Integer> templateIds = new ArrayList<Integer>();
			for (ReportFieldTemplateBean tmp:templates) {
				templateIds.add(tmp.getFieldTemplateId());
			}
			ArrayList<ReportFieldBean> fields= rfManager.selectReportFieldsByTemplateIds(dba, templateIds);

			ArrayList<ReportHeaderBean> reports = new ArrayList<ReportHeaderBean>();
			ArrayList<Integer> reportIds = new ArrayList<Integer>();
			ArrayList<String> reportNames= new ArrayList<String>();
			ReportHeaderBean rh = null;
			for (ReportFieldBean field:fields) {
				// Several fields can belong to the same report, so ids already added are skipped.
				if (reportIds.contains(field.getReportId())) 
					continue;

				rh = MIReportProcess.loadReportHeader(dba, field.getReportId());
				if (rh == null) 
					continue;
				if ("DELETED".equals(rh.getReportStatusCode())) 
					continue;

				// The list named reportNames holds publish UUIDs; with the flag set, only the
				// first report seen for each publish UUID is kept.
				if (uniqueByPubReportName && reportNames.contains(rh.getPublishUUID())) 
					continue;
				reports.add(rh);
				reportIds.add(field.getReportId());
				reportNames.add(rh.getPublishUUID());
			}

			ArrayList<Integer> chartRpts = new ArrayList<Integer>();
			ChartFieldManager cfm= new ChartFieldManager();
			// Chart reports found through the pack are merged with the same skip rules, so a
			// report found both ways appears once.
			chartRpts.addAll(cfm.selectChartReportsUsingDemographic(dba,pack.getPackUUID()));
			for (Integer id:chartRpts) {
				if (reportIds.contains(id)) 
					continue;

				rh = MIReportProcess.loadReportHeader(dba, id);
				if (rh == null) 
					continue;

				if ("DELETED".equals(rh.getReportStatusCode())) 
					continue;
				if (uniqueByPubReportName && reportNames.contains(rh.getPublishUUID())) 
					continue;

				reports.add(rh);
				reportIds.add(id);
				reportNames.add(rh.getPublishUUID());
			}
			
			// Sorted case-insensitively by report name, for example "beta" sorts before "Gamma".
			Collections.sort(reports, new Comparator<ReportHeaderBean>() {
				@Override
				public int compare(final ReportHeaderBean object1, final ReportHeaderBean object2) {
					return  object1.getReportName().compareToIgnoreCase(object2.getReportName());
				}});

			return reports;

		} catch (Exception e) {
			logger.error("Error: " + e, e);
			e.printStackTrace();
			throw e;
		} finally {
			try {
				if (!weOpenedConnection && dba != null) {
					dba.disconnect();
				}
			} catch (Exception e) {
				logger.error(e, e);
			}
		}
	}

	/**
	 * Wraps the uploaded file in a binary reader, closing the upload stream even if reading fails.
	 * Returns null on any failure, which is only logged.
	 */
	public static GeoPackBinaryReader uploadGeoPack(FormFile upload) {
		GeoPackBinaryReader pack = null;
		try {
			InputStream in = upload.getInputStream();
			try {
				pack = GeoPackProcess.createBinaryConverter(in);
			} finally {
				in.close();
			}
			return pack;
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(e);
		}
		return pack;
	}

	/**
	 * Reads only the first entry of an uploaded zip archive into memory as the binary pack; any
	 * further entries are ignored.
	 */
	public static GeoPackBinaryReader uploadZippedGeoPack(FormFile upload) {
		GeoPackBinaryReader pack = null;
		try {
			ZipInputStream zipin = new ZipInputStream(upload.getInputStream());
			try {
	        ZipEntry entry = zipin.getNextEntry();
	        if(entry == null) {
	           // An archive with no entries yields null, the same result as a failed read.
	           return null;

	        }else {
	        	// read the whole first entry; its declared size may be unknown
	        	byte[] bytes = IOUtils.toByteArray(zipin);
	        	pack = GeoPackProcess.createBinaryConverter(new ByteArrayInputStream(bytes));
	        	return pack;
	        }
			} finally {
				zipin.close();
			}

		} catch (Exception e) {
			e.printStackTrace();
			logger.error(e);
		}
		return pack;
	}	


	/**
	 * Returns the pack row for the UUID; unlike most lookups here, errors are rethrown after
	 * logging.
	 */
	public static GeoPackBean getGeoPack(DBAction dba, String packUUID) throws Exception {
		boolean weOpenedConnection = (dba != null);

		try {
			if (weOpenedConnection == false) {
				dba = new DBAction();
			}
			GeoPackManager manager = new GeoPackManager();
			GeoPackBean pk = manager.selectGeoPack(dba, packUUID);
			return pk;
		} catch (Exception e) {
			logger.error("Error: " + e, e);
			e.printStackTrace();
			throw e;
		} finally {
			try {
				if (dba != null && weOpenedConnection == false) {
					dba.disconnect();
				}
			} catch (Exception e) {
				logger.error("Error: " + e, e);
			}
		}
	}

	/**
	 * Imports a pack from a binary reader on one connection. An existing pack with the same UUID
	 * is deleted in import mode and committed first. Then entries are read one at a time and
	 * dispatched by type. Geometry rows and demographic value rows, the bulk of the data, go
	 * through two reused prepared statements that are batched when the driver supports it. All
	 * inserts end in one commit.
	 */
	public static ActionErrors saveGeoPackFromBinaryConverter(GeoPackBinaryReader geoPack) throws Exception {
		ActionErrors errors = null;
		DBAction dba = null;
		PreparedStatement geometryIns = null;
		PreparedStatement demoIns = null;
		try {
			dba = new DBAction();
			// The reader exposes the pack UUID before any entry is consumed, so a stored pack can
			// be found and removed ahead of the inserts.
			GeoPackBean gpb = getGeoPack(dba, geoPack.lookAheadPackUUID());
			if (gpb != null) {
				errors = deleteGeoPack(dba, gpb, true);
				if (errors != null) {
					return errors;
				}
				gpb = null;
				// The deletion is committed on its own, before the new pack's rows are written on
				// the same connection.
				dba.commit();
			}
			GeoPackManager packManager = new GeoPackManager();
			GeoPackLevelManager packLevelManager = new GeoPackLevelManager();
			GeoPackLevelEntityManager packLevelEntityManager = new GeoPackLevelEntityManager();
			GeoPackEntityAliasManager entityAliasManager = new GeoPackEntityAliasManager();
			GeoPackLevelEntityAliasCodeManager entityAliasCodeManager = new GeoPackLevelEntityAliasCodeManager();
			GeoPackLevelEntityGeometryManager entityGeometryManager = new GeoPackLevelEntityGeometryManager();
			GeoPackDemographicManager packDemographicManager = new GeoPackDemographicManager();
			GeoPackDemographicValueManager packDemographicValueManager = new GeoPackDemographicValueManager();
			GeoPackDemographicTranslationManager packDemographicTranslationManager = new GeoPackDemographicTranslationManager();

			GeoPackEntityAliasExportBean entityAliasXML = null;
			GeoPackLevelEntityGeometryExportBean geometryXML = null;

			int geometryCount = 0;
			int demoCOunt = 0;
			// Rows per batch flush, also used as the logging interval when batching is off.
			int batchSize = 1000;

			GeoPackBinaryReader.GeoPackLoadedEntry entry = geoPack.getNextEntry();
			// Batching is chosen once per import from the driver's capabilities.
			boolean batch = dba.getDBInfo().supportsBatchUpdates();
			boolean geomBatchAnswer = false;
			boolean demoBachAnswer = false;
			// Both insert statements are prepared once and reused for every row, then closed in
			// finally.
			geometryIns = entityGeometryManager.prepareInsertStatement(dba);
			demoIns = packDemographicValueManager.prepareInsertStatement(dba);

			while (entry != null) {
				switch (entry.getReadType()) {
					case GEOPACK:
						gpb = ((GeoPackExportBean) entry.getReadEntity()).createDataBean();
						packManager.insertGeoPack(dba, gpb);
						break;
					case GEOPACKLEVEL:
						GeoPackLevelBean lev = ((GeoPackLevelExportBean) entry.getReadEntity()).createDataBean();
						packLevelManager.insertGeoPackLevel(dba, lev);
						break;
					case GEOPACKLEVELENTITY:
						GeoPackLevelEntityExportBean entityXML = (GeoPackLevelEntityExportBean) entry.getReadEntity();
						GeoPackLevelEntityBean ent = entityXML.createDataBean();
						packLevelEntityManager.insertGeoPackLevelEntity(dba, ent);

						geometryXML = entityXML.getGeometry();
						GeoPackLevelEntityGeometryBean geoBean = geometryXML.createDataBean();

						entityGeometryManager.setInsertParameters(geometryIns, geoBean);

						// A flush happens when the counter, checked before it is incremented, is a
						// positive multiple of 1000. The first flush therefore sends 1001 rows
						// (counts 0 to 1000) and later ones 1000 each. The pending flag records
						// that rows are waiting for the final flush.
						if (batch) {
							geometryIns.addBatch();
							geomBatchAnswer = true;
							if ((geometryCount > 0) && (geometryCount % batchSize == 0)) {
								geometryIns.executeBatch();
								geomBatchAnswer = false;
								logger.info(geometryCount + " rows inserted into GeoPackLevelEntityGeometry via batch");
							}
						} else {
							// Without batching, each geometry row is written at once and the
							// counter only drives the progress log.
							geometryIns.executeUpdate();
							if ((geometryCount > 0) && (geometryCount % batchSize == 0)) {

								logger.info(geometryCount + " rows inserted into GeoPackLevelEntityGeometry");
							}
						}
						geometryCount++;



						// Alias codes of an entity are inserted one by one through the manager,
						// not through a batch.
						for (GeoPackLevelEntityAliasCodeExportBean alias : entityXML.getAliases()) {
							entityAliasCodeManager.insertGeoPackLevelEntityAliasCode(dba, alias.createDataBean());
						}
						break;
					case GEOPACKENTITYALIAS:
						entityAliasXML = (GeoPackEntityAliasExportBean) entry.getReadEntity();
						entityAliasManager.insertGeoPackEntityAlias(dba, entityAliasXML.createDataBean());
						break;
					case GEOPACKDEMOGRAPHIC:
						GeoPackDemographicExportBean demoXML = (GeoPackDemographicExportBean) entry.getReadEntity();
						packDemographicManager.insertGeoPackDemographic(dba, demoXML.createDataBean());
						for (GeoPackDemographicValueExportBean value : demoXML.getValueList()) {
							// Every value of the demographic is bound to the shared statement and
							// follows the same batch and flush rule as geometry, using its own
							// counter.
							packDemographicValueManager.setInsertParameters(demoIns,value.createDataBean());
							if (batch) {
								demoIns.addBatch();
								demoBachAnswer = true;
								if ((demoCOunt > 0) && (demoCOunt % batchSize == 0)) {
									demoIns.executeBatch();
									demoBachAnswer = false;
									logger.info(demoCOunt + " rows inserted into GeoPackDemographicValue via batch");
								}
							} else {
								demoIns.executeUpdate();
								if ((demoCOunt > 0) && (demoCOunt % batchSize == 0)) {

									logger.info(demoCOunt + " rows inserted into GeoPackDemographicValue");
								}
							}
							demoCOunt++;
						}

						for (GeoPackDemographicTranslationExportBean trans : demoXML.getTranslations()) {
							packDemographicTranslationManager.insertGeoPackDemographicTranslation(dba, trans.createDataBean());
						}
						break;

					default:
						break;
				}
				entry = geoPack.getNextEntry();
			}
			// Rows added since the last flush are sent here. For example, 1500 geometry rows give
			// a flush of 1001 inside the loop and 499 here.
			if (geomBatchAnswer) {
				geometryIns.executeBatch();
				geomBatchAnswer = false;
			}
			if (demoBachAnswer) {
				demoIns.executeBatch();
				demoBachAnswer = false;
			}
			dba.commit();

		} catch (Exception e) {
			logger.error("Error: " + e, e);
			// A timed-out connection is reported as an ActionErrorsException carrying
			// error.geopack.timeout, which uploadGeoPackFile turns back into form errors.
			if (dba != null && dba.isTimedOut()) {
				errors = new ActionErrors();
				errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.geopack.timeout"));
				throw new ActionErrorsException(errors);
			} else {
				logger.error("Error: " + e, e);
				e.printStackTrace();
			}
			// Any other failure is rethrown to the caller after logging.
			throw e;

		} finally {
			try {
				// The prepared statements are closed before the connection is disconnected, each
				// in its own try so one failure does not skip the other.
				if (geometryIns != null) {
					geometryIns.close();
				}
				if (demoIns != null) {
					demoIns.close();
				}
			} catch (Exception e) {
				logger.error("Error: " + e, e);
			}
			try {
				if (dba != null ) {
					dba.disconnect();
				}
			} catch (Exception e) {
				logger.error("Error: " + e, e);
			}
		}
		return errors;
	}

	/**
	 * Replaces a pack from an export bean. A pack stored under the same UUID is deleted in import
	 * mode and committed, then ImportPack inserts the new tree. Errors from the insert are
	 * returned, while other exceptions are rethrown.
	 */
	public static ActionErrors saveGeoPack(GeoPackExportBean geoPack) throws Exception {
		ActionErrors errors = null;
		DBAction dba = null;
		try {
			dba = new DBAction();
			GeoPackBean gpb = getGeoPack(dba, geoPack.getPackUUID());
			if (gpb != null) {
				deleteGeoPack(dba, gpb, true);
				gpb = null;
				dba.commit();
			}
			// insert new pack
			errors = ImportPack(geoPack);
			dba.commit();
		} catch (Exception e) {
			logger.error("Error: " + e, e);
			e.printStackTrace();
			throw e;
		} finally {
			try {
				if (dba != null) {
					dba.disconnect();
				}
			} catch (Exception e) {
				logger.error("Error: " + e, e);
			}
		}
		return errors;
	}

	/**
	 * Returns the manager's map of geometry for one level, or null if the lookup throws, since the
	 * error is only logged.
	 */
	public static Map<String, GeoPackLevelEntityGeometryBean> getAllGeometryForLevel(DBAction dba, String packLevelId) {
		Map<String, GeoPackLevelEntityGeometryBean> geoMap = null;
		boolean weOpenedConnection = (dba != null);
		logger.debug("Entering getAllGeometryForLevel()");
		try {
			if (!weOpenedConnection) {
				dba = new DBAction();
			}
			GeoPackLevelEntityGeometryManager entityGeometryManager = new GeoPackLevelEntityGeometryManager();
			geoMap = entityGeometryManager.selectAllGeometryForLevel(dba, packLevelId);
			return geoMap;
		} catch (Exception e) {
			logger.error("Error: " + e, e);
		} finally {
			try {
				if (!weOpenedConnection && dba != null) {
					dba.disconnect();
				}
			} catch (Exception e) {
				logger.error(e, e);
			}
		}
		logger.debug("getAllGeometryForLevel() completed successfully");
		return geoMap;
	}

	/**
	 * Resolves an entity UUID to its level UUID. If no entity is found, the null bean makes the
	 * dereference throw, and that exception is logged, so null is returned.
	 */
	public static String getPackLevelId(DBAction dba, String packEntityId) {
		String packLevelId = null;
		boolean weOpenedConnection = (dba != null);
		logger.debug("Entering getPackLevelId()");
		GeoPackLevelEntityBean bean = null;
		try {
			if (!weOpenedConnection) {
				dba = new DBAction();
			}
			GeoPackLevelEntityManager sm = new GeoPackLevelEntityManager();
			GeoPackLevelEntityBean ent = new GeoPackLevelEntityBean();
			ent.setPackLevelEntityUUID(packEntityId);
			bean = sm.selectGeoPackLevelEntity(dba, ent);
			packLevelId = bean.getPackLevelUUID();
			return packLevelId;
		} catch (Exception e) {
			logger.error("Error: " + e, e);
		} finally {
			try {
				if (!weOpenedConnection && dba != null) {
					dba.disconnect();
				}
			} catch (Exception e) {
				logger.error(e, e);
			}
		}
		logger.debug("getPackLevelId() completed successfully");
		return packLevelId;
	}

	/**
	 * Deletes the relationship row and then its hierarchy rows on the same connection, committing
	 * only when it opened that connection. The returned errors are null in every path, and
	 * failures are only logged.
	 */
	public static ActionErrors deleteFieldRelationship(DBAction dba, String geoPackFieldRelationshipUUID) {
		ActionErrors errors = null;

		boolean weOpenedConnection = (dba != null);
		logger.debug("Entering GetGeometryForEntity()");
		try {
			if (!weOpenedConnection) {
				dba = new DBAction();
			}
			GeoPackFieldRelationshipManager gfrm = new GeoPackFieldRelationshipManager();
			GeoPackFieldRelationshipBean bk = new GeoPackFieldRelationshipBean();
			bk.setGeoPackFieldRelationshipUUID(geoPackFieldRelationshipUUID);
			gfrm.deleteGeoPackFieldRelationship(dba,bk);
			GeoPackFieldHierarchyManager gfhm = new GeoPackFieldHierarchyManager();
			gfhm.deleteGeoPackFieldHierarchyByRelationshipUUID(dba,geoPackFieldRelationshipUUID);
			if (!weOpenedConnection) {
				dba.commit();
			}
			return errors;

		} catch (Exception e) {
			logger.error("Error: " + e, e);
		} finally {
			try {
				if (!weOpenedConnection && dba != null) {
					dba.disconnect();
				}
			} catch (Exception e) {
				logger.error(e, e);
			}
		}
		logger.debug("GetGeometryForEntity() completed successfully");
		return errors;
	}

	/**
	 * Returns the hierarchy rows for a field code, rethrowing any error.
	 */
	public static ArrayList<GeoPackFieldHierarchyBean> getGeoPackFieldHierarchysByField(DBAction dba, String fieldCode) throws Exception {
		ArrayList<GeoPackFieldHierarchyBean> geoFieldHierachies = new ArrayList<GeoPackFieldHierarchyBean>();

		boolean weOpenedConnection = (dba != null);

		try {
			if (weOpenedConnection == false) {
				dba = new DBAction();
			}

			GeoPackFieldHierarchyManager manager = new GeoPackFieldHierarchyManager();
			geoFieldHierachies = manager.selectGeoPackFieldHierarchysByCode(dba, fieldCode);
			return geoFieldHierachies;

		} catch (Exception e) {
			logger.error("Error: " + e);
			e.printStackTrace();
			throw e;
		} finally {
			try {
				if (weOpenedConnection == false) {
					dba.disconnect();
				}

			} catch (Exception e) {
				logger.error("Error: " + e);
				e.printStackTrace();
			}
		}

	}

	/**
	 * Handles a pack upload from the form. If no pack with the uploaded UUID exists, it imports at
	 * once and records the new UUID. If one exists, it only sets packSubmitted and keeps the
	 * reader on the form for a later step. The upload is cleared from the form in every case.
	 */
	public static ActionErrors uploadGeoPackFile(MIForm rptForm) {
		ActionErrors errors = null;
		rptForm.setPackBinaryConverter(GeoPackProcess.uploadGeoPack(rptForm.getUpload()));
		if (rptForm.getPackBinaryConverter() != null) {
			try {
				// Passing null makes getGeoPack open and close its own connection just for this
				// check.
				GeoPackBean gpb = getGeoPack(null, rptForm.getPackBinaryConverter().lookAheadPackUUID());
				if (gpb == null) {
					errors = GeoPackProcess.saveGeoPackFromBinaryConverter(rptForm.getPackBinaryConverter());
					rptForm.setNewPackUUID(rptForm.getPackBinaryConverter().lookAheadPackUUID());
					// The reader is dropped from the form once its pack has been stored.
					rptForm.setPackBinaryConverter(null);
					rptForm.setPackSubmitted(false);
				} else {
					rptForm.setPackSubmitted(true);
				}

			} catch (ActionErrorsException e) {
				errors = e.getErrors();
			} catch (Exception e) {
				logger.error(e);
				e.printStackTrace();
				errors = new ActionErrors();
				errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.internal"));
			}

		}
		rptForm.setUpload(null);
		return errors;
	}

	/**
	 * Returns the given hierarchy followed by its ancestors, found by following parent ids until a
	 * lookup returns null. For example, C with parent B whose parent is A gives [C, B, A]. Errors
	 * are rethrown.
	 */
	public static ArrayList<GeoPackFieldHierarchyBean> getHierachy(DBAction dba, GeoPackFieldHierarchyBean hierachy) throws Exception {
		ArrayList<GeoPackFieldHierarchyBean> hierachies = new ArrayList<GeoPackFieldHierarchyBean>();
		hierachies.add(hierachy);

		boolean weOpenedConnection = (dba != null);
		try {
			if (weOpenedConnection == false) {
				dba = new DBAction();
			}

			GeoPackFieldHierarchyManager manager = new GeoPackFieldHierarchyManager();
			GeoPackFieldHierarchyBean bk = new GeoPackFieldHierarchyBean();
			while (true) {
				// One key bean is reused for each lookup, with only its UUID changed to the
				// current node's parent id.
				bk.setGeoPackFieldHierarchyUUID(hierachy.getGeoPackFieldHierarchyParentId());
				hierachy = manager.selectGeoPackFieldHierarchy(dba, bk);
				if (hierachy == null) {
					return hierachies;
				} else {
					hierachies.add(hierachy);
				}
			}

		} catch (Exception e) {
			logger.error("Error: " + e);
			e.printStackTrace();
			throw e;
		} finally {
			try {
				if (weOpenedConnection == false) {
					dba.disconnect();
				}
			} catch (Exception e) {
				logger.error("Error: " + e);
				e.printStackTrace();
			}
		}
	}

	public static GeoPackFieldRelationshipBean loadGeoPackRelationship(DBAction dba, String fieldCode) throws Exception {
		GeoPackFieldRelationshipBean geoPackRelationship = new GeoPackFieldRelationshipBean();
		boolean weOpenedConnection = (dba != null);

		try {
			if (weOpenedConnection == false) {
				dba = new DBAction();
			}

			GeoPackFieldRelationshipManager manager = new GeoPackFieldRelationshipManager();
			geoPackRelationship = manager.selectGeoPackFieldRelationshipByField(dba, fieldCode);
			return geoPackRelationship;

		} catch (Exception e) {
			logger.error("Error: " + e);
			e.printStackTrace();
			throw e;
		} finally {
			try {
				if (weOpenedConnection == false) {
					dba.disconnect();
				}

			} catch (Exception e) {
				logger.error("Error: " + e);
				e.printStackTrace();
			}
		}
	}

	/**
	 * Applies the pending change of one relationship bean by its change status. The update and
	 * insert branches reset the status afterwards, while the delete branch leaves it set. Commits
	 * only when it opened the connection, and errors are rethrown.
	 */
	public static void saveGeoPackRelationship(DBAction dba,GeoPackFieldRelationshipBean fieldRelationship) throws Exception {
		boolean weOpenedConnection = (dba != null);
		try {

			if (weOpenedConnection == false) {
				dba = new DBAction();
			}
			GeoPackFieldRelationshipManager manager = new GeoPackFieldRelationshipManager();
			int eba = fieldRelationship.getEBChangeStat();
			// 1 = update, 2 = insert, 3 = delete
			switch (eba) {
				case 1:
					manager.updateGeoPackFieldRelationship(dba, fieldRelationship);
					fieldRelationship.resetEBChangeStat();
					break;
				case 2:
					// An insert without a UUID gets a random one, which stays on the bean for the
					// caller to read.
					if (UtilString.isNullOrEmpty(fieldRelationship.getGeoPackFieldRelationshipUUID()))
						fieldRelationship.setGeoPackFieldRelationshipUUID(UUID.randomUUID().toString());
					manager.insertGeoPackFieldRelationship(dba, fieldRelationship);
					fieldRelationship.resetEBChangeStat();
					break;
				case 3:
					manager.deleteGeoPackFieldRelationship(dba, fieldRelationship);
					break;

				default:
					break;
			}
			if (!weOpenedConnection) {
				dba.commit();
			}
		} catch (Exception e) {
			logger.error("Error: " + e);
			e.printStackTrace();
			throw e;
		} finally {
			try {
				if (weOpenedConnection == false) {
					dba.disconnect();
				}

			} catch (Exception e) {
				logger.error("Error: " + e);
				e.printStackTrace();
			}
		}

	}

	/**
	 * Returns every level of the pack as the manager selects them, rethrowing errors.
	 */
	public static ArrayList<GeoPackLevelBean> loadGeoLevels(DBAction dba, String packUUID) throws Exception {
		boolean weOpenedConnection = (dba != null);

		try {
			if (weOpenedConnection == false) {
				dba = new DBAction();
			}

			GeoPackLevelManager manager = new GeoPackLevelManager();
			GeoPackLevelBean geoLevel = new GeoPackLevelBean();
			geoLevel.setPackUUID(packUUID);

			ArrayList<GeoPackLevelBean> geoLevelsList = null;
			geoLevelsList = manager.selectGeoPackLevels(dba, packUUID);
			return geoLevelsList;
		} catch (Exception e) {
			logger.error("Error: " + e);
			e.printStackTrace();
			throw e;
		} finally {
			try {
				if (weOpenedConnection == false) {
					dba.disconnect();
				}
			} catch (Exception e) {
				logger.error("Error: " + e);
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns every stored pack, rethrowing errors.
	 */
	public static ArrayList<GeoPackBean> loadGeoPacks(DBAction dba) throws Exception {
		ArrayList<GeoPackBean> packs = new ArrayList<GeoPackBean>();
		boolean weOpenedConnection = (dba != null);
		try {
			if (weOpenedConnection == false) {
				dba = new DBAction();
			}
			GeoPackManager manager = new GeoPackManager();
			packs = manager.loadAllGeoPacks(dba);
			return packs;
		} catch (Exception e) {
			logger.error("Error: " + e);
			e.printStackTrace();
			throw e;
		} finally {
			try {
				if (weOpenedConnection == false) {
					dba.disconnect();
				}
			} catch (Exception e) {
				logger.error("Error: " + e);
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns the alias definitions of one level, or null if the lookup fails.
	 */
	public static ArrayList<GeoPackEntityAliasBean> loadLevelAlias(DBAction dba, String packLevelUUID) {

		boolean weOpenedConnection = (dba != null);
		ArrayList<GeoPackEntityAliasBean> aliases = null;
		try {
			if (weOpenedConnection == false) {
				dba = new DBAction();
			}
			GeoPackEntityAliasManager geoPackEntityAliasManager = new GeoPackEntityAliasManager();
			aliases = geoPackEntityAliasManager.selectGeoPackEntityAlias(dba, packLevelUUID);
		} catch (Exception e) {
			logger.error("Error: " + e);
			e.printStackTrace();

		} finally {
			try {
				if (weOpenedConnection == false) {
					dba.disconnect();
				}
			} catch (Exception e) {
				logger.error("Error: " + e);
				e.printStackTrace();
			}
		}

		return aliases;
	}

	/**
	 * Returns the level row for a level UUID, or null when the lookup throws.
	 */
	public static GeoPackLevelBean loadPackLevelBean(DBAction dba, String level) {
		boolean weOpenedConnection = (dba != null);

		try {
			if (weOpenedConnection == false) {
				dba = new DBAction();
			}
			GeoPackLevelManager manager = new GeoPackLevelManager();
			GeoPackLevelBean geoPackLevel = new GeoPackLevelBean();
			geoPackLevel.setPackLevelUUID(level);
			geoPackLevel = manager.selectGeoPackLevel(dba, geoPackLevel);
			return geoPackLevel;

		} catch (Exception e) {
			logger.error("Error: " + e);
			e.printStackTrace();
		} finally {
			try {
				if (weOpenedConnection == false) {
					dba.disconnect();
				}
			} catch (Exception e) {
				logger.error("Error: " + e);
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Saves each bean of the list on one connection and commits once when it opened that
	 * connection. Deleted beans are taken out of the caller's list. A null list returns at once.
	 */
	public static void saveGeoPackFieldHierarchy(DBAction dba, ArrayList<GeoPackFieldHierarchyBean> hierachies) {
		boolean weOpenedConnection = (dba != null);
		if (hierachies == null) {
			return;
		}

		try {
			if (weOpenedConnection == false) {
				dba = new DBAction();
			}
			GeoPackFieldHierarchyBean hr = null;
			// Walking from the end means remove(i) shifts only entries already visited. For
			// example, in a list of three, removing index 2 and then 0 leaves the middle bean in
			// place.
			for (int i = hierachies.size() - 1; i >= 0; i--) {
				hr = hierachies.get(i);
				saveGeoPackFieldHierarchyBean(dba, hr);
				// remove deleted entries from the list
				if (hr.getEBChangeStat() == EntityBean.EBC_DELETE)
					hierachies.remove(i);
			}

			if (weOpenedConnection == false) {
				dba.commit();
			}

		} catch (Exception e) {
			logger.error("Error: " + e);
			e.printStackTrace();

		} finally {
			try {
				if (weOpenedConnection == false) {
					dba.disconnect();
				}
			} catch (Exception e) {
				logger.error("Error: " + e);
				e.printStackTrace();
			}
		}

	}

	/**
	 * Applies one hierarchy bean's pending change by its change status, in the same way as
	 * saveGeoPackRelationship, but logs failures instead of throwing. A failing bean therefore
	 * does not stop the loop in saveGeoPackFieldHierarchy.
	 */
	public static void saveGeoPackFieldHierarchyBean(DBAction dba, GeoPackFieldHierarchyBean h) {
		boolean weOpenedConnection = (dba != null);
		try {
			if (weOpenedConnection == false) {
				dba = new DBAction();
			}
			GeoPackFieldHierarchyManager manager = new GeoPackFieldHierarchyManager();
			int eba = h.getEBChangeStat();
			// 1 = update, 2 = insert, 3 = delete
			switch (eba) {
				case 1:
					manager.updateGeoPackFieldHierarchy(dba, h);
					h.resetEBChangeStat();
					break;
				case 2:
					if (UtilString.isNullOrEmpty(h.getGeoPackFieldHierarchyUUID()))
						h.setGeoPackFieldHierarchyUUID(UUID.randomUUID().toString());
					manager.insertGeoPackFieldHierarchy(dba, h);
					h.resetEBChangeStat();
					break;
				case 3:
					manager.deleteGeoPackFieldHierarchy(dba, h);
					break;

				default:
					break;

			}
			// When saveGeoPackFieldHierarchy passes its connection, this commit is skipped and the
			// whole list is committed there at once.
			if (!weOpenedConnection) {
				dba.commit();
			}

		} catch (Exception e) {
			logger.error("Error: " + e);
			e.printStackTrace();

		} finally {
			try {
				if (weOpenedConnection == false) {
					dba.disconnect();
				}
			} catch (Exception e) {
				logger.error("Error: " + e);
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns the hierarchy rows selected by the given UUID: an empty list when there are none,
	 * but null when the lookup fails.
	 */
	public static ArrayList<GeoPackFieldHierarchyBean> loadGeoPackFieldHierarchies(DBAction dba, String packLevelUUID) {
		boolean weOpenedConnection = (dba != null);

		ArrayList<GeoPackFieldHierarchyBean> geoFieldHierachies = new ArrayList<GeoPackFieldHierarchyBean>();
		try {
			if (weOpenedConnection == false) {
				dba = new DBAction();
			}

			GeoPackFieldHierarchyManager manager = new GeoPackFieldHierarchyManager();
			geoFieldHierachies = manager.selectGeoPackFieldHierarchys(dba, packLevelUUID);
		} catch (Exception e) {
			logger.error("Error: " + e);
			e.printStackTrace();
			return null;
		} finally {
			try {
				if (weOpenedConnection == false) {
					dba.disconnect();
				}

			} catch (Exception e) {
				logger.error("Error: " + e);
				e.printStackTrace();
			}
		}
		return geoFieldHierachies;
	}

	/**
	 * Deletes each given hierarchy bean on one connection and commits once when it opened it; a
	 * failure is logged and stops the remaining deletes.
	 */
	public static void deleteGeoPackFieldHierachies(DBAction dba, ArrayList<GeoPackFieldHierarchyBean> beans) {

		boolean weOpenedConnection = (dba != null);
		try {
			if (weOpenedConnection == false) {
				dba = new DBAction();
			}

			GeoPackFieldHierarchyManager manager = new GeoPackFieldHierarchyManager();

			for (GeoPackFieldHierarchyBean level : beans) {
				manager.deleteGeoPackFieldHierarchy(dba, level);
			}

			if (weOpenedConnection == false) {
				dba.commit();
			}

		} catch (Exception e) {
			logger.error("Error: " + e);
			e.printStackTrace();
		} finally {
			try {
				if (weOpenedConnection == false) {
					dba.disconnect();
				}

			} catch (Exception e) {
				logger.error("Error: " + e);
				e.printStackTrace();
			}
		}

	}

	/**
	 * Returns alias codes filtered by pack, level, alias type and alias. Note that the manager
	 * takes the alias as its last argument and receives null in the fourth position. Errors are
	 * rethrown.
	 */
	public static ArrayList<GeoPackLevelEntityAliasCodeBean> loadGeoPackLevelEntityCodes(DBAction dba, String geoPackUUID, String levelUUID, String alias, Integer aliasType) throws Exception {
		boolean weOpenedConnection = (dba != null);
		try {

			if (weOpenedConnection == false) {
				dba = new DBAction();
			}
			GeoPackLevelEntityAliasCodeManager manger = new GeoPackLevelEntityAliasCodeManager();
			return manger.selectEntityCodesByPack(dba,geoPackUUID, levelUUID, null, aliasType, alias);

		} catch (Exception e) {
			logger.error("Error: " + e);
			e.printStackTrace();
			throw e;
		} finally {
			try {

				if (weOpenedConnection == false) {
					dba.disconnect();
				}

			} catch (Exception e) {
				logger.error("Error: " + e);
				e.printStackTrace();
			}
		}
	}


}
