package com.brinorix.ip.manager;

import com.brinorix.ip.data.AccessGroupBean;
import com.brinorix.util.DBAction;
import com.brinorix.util.StatementUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Category;

/**
 * Reads and writes the AccessGroup table: the user groups of each organisation. The people a group
 * resolves to are held in AccessGroupFlat.
 */
public class AccessGroupManager {

	/** Log4J instance for logging */
	static Category logger = Category.getInstance(AccessGroupManager.class.getName());

	private static final String SELECT = "SELECT g.AccessGroupId, g.IpOrg, g.ShortDescription, g.LongDescription, g.GroupTypeCode, g.StatusCode, g.IpManager, g.PublicGroupFlag, g.SubscribeFlag,"
			+ " g.InternalReferenceId FROM AccessGroup g";

	private ArrayList<AccessGroupBean> select(DBAction action, String sql, Object... values) throws Exception {
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			if (logger.isDebugEnabled()) logger.debug("AccessGroup SELECT SQL: \n" + sql + "\n");
			ps = action.prepareStatement(sql);
			StatementUtil.bind(ps, values);
			rs = ps.executeQuery();
			ArrayList<AccessGroupBean> result = new ArrayList<AccessGroupBean>();
			while (rs.next()) {
				AccessGroupBean bean = new AccessGroupBean();
				bean.setAccessGroupId(StatementUtil.getInteger(rs, 1));
				bean.setIpOrg(StatementUtil.getInteger(rs, 2));
				bean.setShortDescription(rs.getString(3));
				bean.setLongDescription(rs.getString(4));
				bean.setGroupTypeCode(rs.getString(5));
				bean.setStatusCode(rs.getString(6));
				bean.setIpManager(StatementUtil.getInteger(rs, 7));
				bean.setPublicGroupFlag(StatementUtil.getBoolean(rs, 8));
				bean.setSubscribeFlag(StatementUtil.getBoolean(rs, 9));
				bean.setInternalReferenceId(rs.getString(10));
				bean.resetEBChangeStat();
				result.add(bean);
			}
			return result;
		} catch (Exception e) {
			logger.error("Errors occured obtaining AccessGroupBeans: " + e.getMessage());
			logger.error("SQL Stmt: \n" + sql);
			throw e;
		} finally {
			StatementUtil.close(rs, ps);
		}
	}

	/**
	 * @return the group, or null when there is none with the id
	 */
	public AccessGroupBean selectAccessGroup(DBAction action, Integer accessGroupId) throws Exception {
		ArrayList<AccessGroupBean> list = select(action, SELECT + " WHERE g.AccessGroupId = ?", accessGroupId);
		return list.isEmpty() ? null : list.get(0);
	}

	/**
	 * @param criteria id, organisation, type, status, reference id and/or short description to
	 *            match; null values match any
	 * @return the first group that matches, or null
	 */
	public AccessGroupBean selectAccessGroup(DBAction action, AccessGroupBean criteria) throws Exception {
		StringBuffer sql = new StringBuffer(SELECT + " WHERE 1 = 1");
		List<Object> values = new ArrayList<Object>();
		StatementUtil.appendMatch(sql, values, "g.AccessGroupId", criteria.getAccessGroupId());
		StatementUtil.appendMatch(sql, values, "g.IpOrg", criteria.getIpOrg());
		StatementUtil.appendMatch(sql, values, "g.GroupTypeCode", criteria.getGroupTypeCode());
		StatementUtil.appendMatch(sql, values, "g.StatusCode", criteria.getStatusCode());
		StatementUtil.appendMatch(sql, values, "g.InternalReferenceId", criteria.getInternalReferenceId());
		StatementUtil.appendMatch(sql, values, "g.ShortDescription", criteria.getShortDescription());
		sql.append(" ORDER BY g.AccessGroupId");
		ArrayList<AccessGroupBean> list = select(action, sql.toString(), values.toArray());
		return list.isEmpty() ? null : list.get(0);
	}

	/**
	 * @param ipOrg the organisation
	 * @param groupTypeCode the type of group, or null for any
	 * @param shortDescription the name of the group, or null for any
	 * @param statusCode the status (OPEN, ...), or null for any
	 * @return the groups of the organisation ordered by name
	 */
	public ArrayList<AccessGroupBean> selectAccessGroups(DBAction action, Integer ipOrg, String groupTypeCode, String shortDescription, String statusCode) throws Exception {
		StringBuffer sql = new StringBuffer(SELECT + " WHERE g.IpOrg = ?");
		List<Object> values = new ArrayList<Object>();
		values.add(ipOrg);
		StatementUtil.appendMatch(sql, values, "g.GroupTypeCode", groupTypeCode);
		StatementUtil.appendMatch(sql, values, "g.ShortDescription", shortDescription);
		StatementUtil.appendMatch(sql, values, "g.StatusCode", statusCode);
		sql.append(" ORDER BY g.ShortDescription");
		return select(action, sql.toString(), values.toArray());
	}

	/**
	 * @return the groups of the organisation the person belongs to (resolved through
	 *         AccessGroupFlat)
	 */
	public ArrayList<AccessGroupBean> selectUserGroups(DBAction action, Integer ipOrg, Integer ipPerson) throws Exception {
		return select(action, SELECT + " WHERE g.IpOrg = ? AND g.AccessGroupId IN (SELECT f.AccessGroupId FROM AccessGroupFlat f WHERE f.IpPerson = ?) ORDER BY g.ShortDescription",
				ipOrg, ipPerson);
	}

	/**
	 * @param accessGroupIds group ids (Integer)
	 * @return group id to name, for the groups that exist
	 */
	public Map<Integer, String> selectGroupNames(DBAction action, Collection accessGroupIds) throws Exception {
		Map<Integer, String> result = new HashMap<Integer, String>();
		if (accessGroupIds == null || accessGroupIds.isEmpty()) {
			return result;
		}
		StringBuffer sql = new StringBuffer(SELECT + " WHERE g.AccessGroupId IN (");
		StatementUtil.appendMarks(sql, accessGroupIds.size());
		sql.append(")");
		for (AccessGroupBean bean : select(action, sql.toString(), accessGroupIds.toArray())) {
			result.put(bean.getAccessGroupId(), bean.getShortDescription());
		}
		return result;
	}

	public void insertAccessGroup(DBAction action, AccessGroupBean bean) throws Exception {
		StatementUtil.execute(action, "INSERT INTO AccessGroup (AccessGroupId, IpOrg, ShortDescription, LongDescription, GroupTypeCode, StatusCode, IpManager, PublicGroupFlag, SubscribeFlag, InternalReferenceId)"
				+ " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", bean.getAccessGroupId(), bean.getIpOrg(), bean.getShortDescription(), bean.getLongDescription(), bean.getGroupTypeCode(),
				bean.getStatusCode(), bean.getIpManager(), bean.getPublicGroupFlag(), bean.getSubscribeFlag(), bean.getInternalReferenceId());
	}

	public int updateAccessGroup(DBAction action, AccessGroupBean bean) throws Exception {
		return StatementUtil.execute(action, "UPDATE AccessGroup SET IpOrg = ?, ShortDescription = ?, LongDescription = ?, GroupTypeCode = ?, StatusCode = ?, IpManager = ?, PublicGroupFlag = ?, SubscribeFlag = ?,"
				+ " InternalReferenceId = ? WHERE AccessGroupId = ?", bean.getIpOrg(), bean.getShortDescription(), bean.getLongDescription(), bean.getGroupTypeCode(), bean.getStatusCode(),
				bean.getIpManager(), bean.getPublicGroupFlag(), bean.getSubscribeFlag(), bean.getInternalReferenceId(), bean.getAccessGroupId());
	}
}
