package com.brinorix.manager;

import com.brinorix.data.AccessLevelBean;
import com.brinorix.mi.models.AccessLevelModel;
import com.brinorix.mi.models.AccessLevelModelImpl;
import com.brinorix.util.DBAction;
import com.brinorix.util.StatementUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Category;

/**
 * Reads and writes the AccessLevel table: who may do what with an entity. A row grants an access level
 * (READ, UPDATE, DELETE, DEFAULT, ...) on an entity (EntityTypeCode, EntityId: REPORTGROUP,
 * REPORTVIEW, REPORTVIEWSOURCE, CONTENT, COMMENT, ...) to a subject: to a person when
 * AccessSubjectCode is PERSON (AccessGroupId then holds the person id) or to a user group when it is
 * GROUP. The people a group resolves to are read from AccessGroupFlat.
 */
public class AccessLevelManager {

	/** Log4J instance for logging */
	static Category logger = Category.getInstance(AccessLevelManager.class.getName());

	private static final String COLUMNS = "l.EntityTypeCode, l.EntityId, l.AccessSubjectCode, l.AccessGroupId, l.AccessLevelCode";

	private ArrayList<AccessLevelBean> select(DBAction action, String sql, Object... values) throws Exception {
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			if (logger.isDebugEnabled()) logger.debug("AccessLevel SELECT SQL: \n" + sql + "\n");
			ps = action.prepareStatement(sql);
			StatementUtil.bind(ps, values);
			rs = ps.executeQuery();
			ArrayList<AccessLevelBean> result = new ArrayList<AccessLevelBean>();
			while (rs.next()) {
				AccessLevelBean bean = new AccessLevelBean(StatementUtil.getInteger(rs, 2), rs.getString(1), rs.getString(5), rs.getString(3), StatementUtil.getInteger(rs, 4));
				bean.resetEBChangeStat();
				result.add(bean);
			}
			return result;
		} catch (Exception e) {
			logger.error("Errors occured obtaining AccessLevelBeans: " + e.getMessage());
			logger.error("SQL Stmt: \n" + sql);
			throw e;
		} finally {
			StatementUtil.close(rs, ps);
		}
	}

	/**
	 * @return the access granted on one entity, ordered by subject
	 */
	public ArrayList<AccessLevelBean> selectAccessLevels(DBAction action, Integer entityId, String entityTypeCode) throws Exception {
		return select(action, "SELECT " + COLUMNS + " FROM AccessLevel l WHERE l.EntityId = ? AND l.EntityTypeCode = ? ORDER BY l.AccessSubjectCode, l.AccessGroupId", entityId, entityTypeCode);
	}

	/**
	 * @return the rows on entities of the type that grant the person access, directly or through
	 *         the user groups the person belongs to
	 */
	public ArrayList<AccessLevelBean> selectAccessLevels(DBAction action, String entityTypeCode, Integer ipPerson) throws Exception {
		return select(action, "SELECT " + COLUMNS + " FROM AccessLevel l WHERE l.EntityTypeCode = ? AND l.AccessSubjectCode = 'PERSON' AND l.AccessGroupId = ?"
				+ " UNION SELECT " + COLUMNS + " FROM AccessLevel l, AccessGroupFlat f WHERE l.EntityTypeCode = ? AND l.AccessSubjectCode = 'GROUP' AND l.AccessGroupId = f.AccessGroupId AND f.IpPerson = ?",
				entityTypeCode, ipPerson, entityTypeCode, ipPerson);
	}

	/**
	 * @return the rows that match every non-null value of the criteria
	 */
	public ArrayList<AccessLevelBean> selectAccessLevels(DBAction action, AccessLevelBean criteria) throws Exception {
		StringBuffer sql = new StringBuffer("SELECT " + COLUMNS + " FROM AccessLevel l WHERE 1 = 1");
		List<Object> values = new ArrayList<Object>();
		appendCriteria(sql, values, criteria);
		return select(action, sql.toString(), values.toArray());
	}

	/**
	 * @return the row of the subject on the entity (the access level of the criteria is not
	 *         matched), or null
	 */
	public AccessLevelBean selectAccessLevel(DBAction action, AccessLevelBean criteria) throws Exception {
		ArrayList<AccessLevelBean> list = select(action, "SELECT " + COLUMNS + " FROM AccessLevel l WHERE l.EntityTypeCode = ? AND l.EntityId = ? AND l.AccessSubjectCode = ? AND l.AccessGroupId = ?",
				criteria.getEntityTypeCode(), criteria.getEntityId(), criteria.getAccessSubjectCode(), criteria.getAccessGroupId());
		return list.isEmpty() ? null : list.get(0);
	}

	/**
	 * @param subjectId a user group or person id
	 * @return the rows on entities of the type whose subject is the group or person
	 */
	public ArrayList<AccessLevelBean> selectAccessLevelsByGroups(DBAction action, String entityTypeCode, Integer subjectId) throws Exception {
		return select(action, "SELECT " + COLUMNS + " FROM AccessLevel l WHERE l.EntityTypeCode = ? AND l.AccessGroupId = ? ORDER BY l.EntityId", entityTypeCode, subjectId);
	}

	/**
	 * @return the PRIVATESTORYBOARD rows that grant the person access, directly or through a group
	 */
	public ArrayList<AccessLevelBean> selectPrivateStoryboardAccess(DBAction action, Integer ipPerson) throws Exception {
		return selectAccessLevels(action, "PRIVATESTORYBOARD", ipPerson);
	}

	/**
	 * @return "organisation|category|subcategory" of each content category (ContentManagement)
	 *         the user group is granted access to, to the access level
	 */
	public Map<String, String> selectGroupContentAccessMap(DBAction action, Integer accessGroupId) throws Exception {
		String sql = "SELECT c.IpOrg, c.ContentTypeCode, c.ContentCode, l.AccessLevelCode FROM AccessLevel l, ContentManagement c"
				+ " WHERE l.EntityTypeCode = 'CONTENT' AND l.AccessSubjectCode = 'GROUP' AND l.AccessGroupId = ? AND c.ContentManagementId = l.EntityId";
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = action.prepareStatement(sql);
			StatementUtil.bind(ps, accessGroupId);
			rs = ps.executeQuery();
			Map<String, String> result = new HashMap<String, String>();
			while (rs.next()) {
				result.put(StatementUtil.getInteger(rs, 1) + "|" + rs.getString(2) + "|" + rs.getString(3), rs.getString(4));
			}
			return result;
		} catch (Exception e) {
			logger.error("Errors occured obtaining group content access: " + e.getMessage());
			logger.error("SQL Stmt: \n" + sql);
			throw e;
		} finally {
			StatementUtil.close(rs, ps);
		}
	}

	/**
	 * @return view id to access level, for the views (REPORTVIEW) the user group is granted access
	 *         to
	 */
	public Map<Integer, String> selectGroupViewAccessMap(DBAction action, Integer accessGroupId) throws Exception {
		Map<Integer, String> result = new HashMap<Integer, String>();
		for (AccessLevelBean bean : select(action, "SELECT " + COLUMNS + " FROM AccessLevel l WHERE l.EntityTypeCode = 'REPORTVIEW' AND l.AccessSubjectCode = 'GROUP' AND l.AccessGroupId = ?",
				accessGroupId)) {
			result.put(bean.getEntityId(), bean.getAccessLevelCode());
		}
		return result;
	}

	/**
	 * @return the access granted on one entity as access level models, named after the person or
	 *         group they are granted to
	 */
	public List<AccessLevelModel> selectAccessLevelModels(DBAction action, Integer entityId, String entityTypeCode) throws Exception {
		ArrayList<AccessLevelBean> levels = selectAccessLevels(action, entityId, entityTypeCode);
		List<Integer> personIds = new ArrayList<Integer>();
		List<Integer> groupIds = new ArrayList<Integer>();
		for (AccessLevelBean bean : levels) {
			if ("GROUP".equals(bean.getAccessSubjectCode())) {
				groupIds.add(bean.getAccessGroupId());
			} else {
				personIds.add(bean.getAccessGroupId());
			}
		}
		Map<Integer, String> personNames = new PersonManager().selectFullNames(action, personIds);
		Map<Integer, String> groupNames = new HashMap<Integer, String>();
		if (!groupIds.isEmpty()) {
			StringBuffer sql = new StringBuffer("SELECT AccessGroupId, ShortDescription FROM AccessGroup WHERE AccessGroupId IN (");
			StatementUtil.appendMarks(sql, groupIds.size());
			sql.append(")");
			PreparedStatement ps = null;
			ResultSet rs = null;
			try {
				ps = action.prepareStatement(sql.toString());
				StatementUtil.bind(ps, groupIds.toArray());
				rs = ps.executeQuery();
				while (rs.next()) {
					groupNames.put(StatementUtil.getInteger(rs, 1), rs.getString(2));
				}
			} finally {
				StatementUtil.close(rs, ps);
			}
		}
		List<AccessLevelModel> result = new ArrayList<AccessLevelModel>();
		for (AccessLevelBean bean : levels) {
			String name = "GROUP".equals(bean.getAccessSubjectCode()) ? groupNames.get(bean.getAccessGroupId()) : personNames.get(bean.getAccessGroupId());
			result.add(new AccessLevelModelImpl(bean.getAccessLevelCode(), null, bean.getAccessGroupId(), bean.getAccessSubjectCode(), name));
		}
		return result;
	}

	private static void appendCriteria(StringBuffer sql, List<Object> values, AccessLevelBean criteria) {
		if (criteria.getEntityTypeCode() != null) {
			sql.append(" AND EntityTypeCode = ?");
			values.add(criteria.getEntityTypeCode());
		}
		if (criteria.getEntityId() != null) {
			sql.append(" AND EntityId = ?");
			values.add(criteria.getEntityId());
		}
		if (criteria.getAccessSubjectCode() != null) {
			sql.append(" AND AccessSubjectCode = ?");
			values.add(criteria.getAccessSubjectCode());
		}
		if (criteria.getAccessGroupId() != null) {
			sql.append(" AND AccessGroupId = ?");
			values.add(criteria.getAccessGroupId());
		}
		if (criteria.getAccessLevelCode() != null) {
			sql.append(" AND AccessLevelCode = ?");
			values.add(criteria.getAccessLevelCode());
		}
	}

	public void insertAccessLevel(DBAction action, AccessLevelBean bean) throws Exception {
		StatementUtil.execute(action, "INSERT INTO AccessLevel (EntityTypeCode, EntityId, AccessSubjectCode, AccessGroupId, AccessLevelCode) VALUES (?, ?, ?, ?, ?)",
				bean.getEntityTypeCode(), bean.getEntityId(), bean.getAccessSubjectCode(), bean.getAccessGroupId(), bean.getAccessLevelCode());
	}

	/**
	 * Writes the access level of the subject on the entity.
	 */
	public int updateAccessLevel(DBAction action, AccessLevelBean bean) throws Exception {
		return StatementUtil.execute(action, "UPDATE AccessLevel SET AccessLevelCode = ? WHERE EntityTypeCode = ? AND EntityId = ? AND AccessSubjectCode = ? AND AccessGroupId = ?",
				bean.getAccessLevelCode(), bean.getEntityTypeCode(), bean.getEntityId(), bean.getAccessSubjectCode(), bean.getAccessGroupId());
	}

	/**
	 * Removes the row of the subject on the entity.
	 */
	public int deleteAccessLevel(DBAction action, AccessLevelBean bean) throws Exception {
		return StatementUtil.execute(action, "DELETE FROM AccessLevel WHERE EntityTypeCode = ? AND EntityId = ? AND AccessSubjectCode = ? AND AccessGroupId = ?",
				bean.getEntityTypeCode(), bean.getEntityId(), bean.getAccessSubjectCode(), bean.getAccessGroupId());
	}

	/**
	 * Removes every row on the entity.
	 */
	public int deleteAccessLevels(DBAction action, Integer entityId, String entityTypeCode) throws Exception {
		return StatementUtil.execute(action, "DELETE FROM AccessLevel WHERE EntityId = ? AND EntityTypeCode = ?", entityId, entityTypeCode);
	}

	/**
	 * Removes the rows on the entity.
	 * 
	 * @param includeDefault false to keep the DEFAULT rows (the assignment of a dashboard to its
	 *            subjects) and remove the others
	 */
	public int deleteAccessLevels(DBAction action, Integer entityId, String entityTypeCode, boolean includeDefault) throws Exception {
		if (includeDefault) {
			return deleteAccessLevels(action, entityId, entityTypeCode);
		}
		return StatementUtil.execute(action, "DELETE FROM AccessLevel WHERE EntityId = ? AND EntityTypeCode = ? AND (AccessLevelCode IS NULL OR AccessLevelCode <> 'DEFAULT')", entityId, entityTypeCode);
	}

	/**
	 * Removes the rows of one subject on the entity.
	 */
	public int deleteAccessLevels(DBAction action, String entityTypeCode, Integer entityId, String accessSubjectCode, Integer subjectId) throws Exception {
		return StatementUtil.execute(action, "DELETE FROM AccessLevel WHERE EntityTypeCode = ? AND EntityId = ? AND AccessSubjectCode = ? AND AccessGroupId = ?", entityTypeCode, entityId, accessSubjectCode,
				subjectId);
	}

	/**
	 * Removes the rows that match every non-null value of the bean.
	 */
	public int deleteAccessLevelsGeneric(DBAction action, AccessLevelBean bean) throws Exception {
		StringBuffer sql = new StringBuffer("DELETE FROM AccessLevel WHERE 1 = 1");
		List<Object> values = new ArrayList<Object>();
		appendCriteria(sql, values, bean);
		return StatementUtil.execute(action, sql.toString(), values.toArray());
	}

	/**
	 * Copies the rows on one entity to another.
	 */
	public int cloneAccessLevels(DBAction action, String fromEntityTypeCode, Integer fromEntityId, String toEntityTypeCode, Integer toEntityId) throws Exception {
		return StatementUtil.execute(action, "INSERT INTO AccessLevel (EntityTypeCode, EntityId, AccessSubjectCode, AccessGroupId, AccessLevelCode)"
				+ " SELECT CAST(? AS VARCHAR(50)), CAST(? AS INTEGER), AccessSubjectCode, AccessGroupId, AccessLevelCode FROM AccessLevel WHERE EntityTypeCode = ? AND EntityId = ?",
				toEntityTypeCode, toEntityId, fromEntityTypeCode, fromEntityId);
	}
}
