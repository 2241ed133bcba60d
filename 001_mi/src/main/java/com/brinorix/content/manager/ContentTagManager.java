package com.brinorix.content.manager;

import com.brinorix.content.data.ContentTagBean;
import com.brinorix.util.DBAction;
import com.brinorix.util.StatementUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Category;

/**
 * Reads and writes the ContentTag table: the tags (TAG reference codes of an organisation) attached to
 * content entities such as reports, dashboards, storyboards, data sources and people.
 */
public class ContentTagManager {

	/** Log4J instance for logging */
	static Category logger = Category.getInstance(ContentTagManager.class.getName());

	private static final String SELECT = "SELECT IpOrg, EntityTypeCode, EntityId, TagCode FROM ContentTag WHERE 1 = 1";

	private ContentTagManager() {
	}

	private static ArrayList<ContentTagBean> select(DBAction action, String sql, Object... values) throws Exception {
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			if (logger.isDebugEnabled()) logger.debug("ContentTag SELECT SQL: \n" + sql + "\n");
			ps = action.prepareStatement(sql);
			StatementUtil.bind(ps, values);
			rs = ps.executeQuery();
			ArrayList<ContentTagBean> result = new ArrayList<ContentTagBean>();
			while (rs.next()) {
				ContentTagBean bean = new ContentTagBean();
				bean.setIpOrg(StatementUtil.getInteger(rs, 1));
				bean.setEntityTypeCode(rs.getString(2));
				bean.setEntityId(StatementUtil.getInteger(rs, 3));
				bean.setTagCode(rs.getString(4));
				bean.resetEBChangeStat();
				result.add(bean);
			}
			return result;
		} catch (Exception e) {
			logger.error("Errors occured obtaining ContentTagBeans: " + e.getMessage());
			logger.error("SQL Stmt: \n" + sql);
			throw e;
		} finally {
			StatementUtil.close(rs, ps);
		}
	}

	/**
	 * @param ipOrg the organisation, or null for any
	 * @return the tags of one entity
	 */
	public static ArrayList<ContentTagBean> selectContentTags(DBAction action, Integer ipOrg, Integer entityId, String entityTypeCode) throws Exception {
		if (ipOrg == null) {
			return select(action, SELECT + " AND EntityId = ? AND EntityTypeCode = ? ORDER BY TagCode", entityId, entityTypeCode);
		}
		return select(action, SELECT + " AND IpOrg = ? AND EntityId = ? AND EntityTypeCode = ? ORDER BY TagCode", ipOrg, entityId, entityTypeCode);
	}

	/**
	 * @param ipOrg the organisation, or null for any
	 * @param entityIds the entities (Integer ids)
	 * @return the tags of the entities
	 */
	public static ArrayList<ContentTagBean> selectContentTags(DBAction action, Integer ipOrg, String entityTypeCode, List<Integer> entityIds) throws Exception {
		if (entityIds == null || entityIds.isEmpty()) {
			return new ArrayList<ContentTagBean>();
		}
		StringBuffer sql = new StringBuffer(SELECT + " AND EntityTypeCode = ? AND EntityId IN (");
		StatementUtil.appendMarks(sql, entityIds.size());
		sql.append(")");
		List<Object> values = new ArrayList<Object>();
		values.add(entityTypeCode);
		values.addAll(entityIds);
		if (ipOrg != null) {
			sql.append(" AND IpOrg = ?");
			values.add(ipOrg);
		}
		sql.append(" ORDER BY EntityId, TagCode");
		return select(action, sql.toString(), values.toArray());
	}

	/**
	 * @param ipOrg the organisation, or null for any
	 * @return the tags of the organisation in use, with the entity they are attached to
	 */
	public static ArrayList<ContentTagBean> selectAllContentTags(DBAction action, Integer ipOrg) throws Exception {
		if (ipOrg == null) {
			return select(action, SELECT + " ORDER BY TagCode, EntityTypeCode, EntityId");
		}
		return select(action, SELECT + " AND IpOrg = ? ORDER BY TagCode, EntityTypeCode, EntityId", ipOrg);
	}

	public static void insertContentTag(DBAction action, ContentTagBean bean) throws Exception {
		StatementUtil.execute(action, "INSERT INTO ContentTag (IpOrg, EntityTypeCode, EntityId, TagCode) VALUES (?, ?, ?, ?)", bean.getIpOrg(), bean.getEntityTypeCode(), bean.getEntityId(),
				bean.getTagCode());
	}

	/**
	 * Removes the tags of one entity of the organisation.
	 */
	public static int deleteContentTags(DBAction action, Integer ipOrg, String entityTypeCode, Integer entityId) throws Exception {
		return StatementUtil.execute(action, "DELETE FROM ContentTag WHERE IpOrg = ? AND EntityTypeCode = ? AND EntityId = ?", ipOrg, entityTypeCode, entityId);
	}

	/**
	 * Removes a tag from every entity of the organisation.
	 */
	public static int deleteTagCode(DBAction action, Integer ipOrg, String tagCode) throws Exception {
		return StatementUtil.execute(action, "DELETE FROM ContentTag WHERE IpOrg = ? AND TagCode = ?", ipOrg, tagCode);
	}

	/**
	 * Gives a copied entity the tags of the entity it was copied from.
	 */
	public static int cloneContentTags(DBAction action, Integer ipOrg, String entityTypeCode, Integer fromEntityId, Integer toEntityId) throws Exception {
		return StatementUtil.execute(action, "INSERT INTO ContentTag (IpOrg, EntityTypeCode, EntityId, TagCode) SELECT IpOrg, EntityTypeCode, CAST(? AS INTEGER), TagCode FROM ContentTag"
				+ " WHERE IpOrg = ? AND EntityTypeCode = ? AND EntityId = ?", toEntityId, ipOrg, entityTypeCode, fromEntityId);
	}
}
