package com.brinorix.ip.manager;

import com.brinorix.data.PersonBean;
import com.brinorix.ip.data.AccessGroupFlatBean;
import com.brinorix.util.DBAction;
import com.brinorix.util.StatementUtil;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Category;

/**
 * Reads and writes the AccessGroupFlat table: the people each user group resolves to once its member
 * groups, roles and so on are flattened.
 */
public class AccessGroupFlatManager {

	/** Log4J instance for logging */
	static Category logger = Category.getInstance(AccessGroupFlatManager.class.getName());

	private ArrayList<AccessGroupFlatBean> select(DBAction action, String sql, boolean withUserName, Object... values) throws Exception {
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			if (logger.isDebugEnabled()) logger.debug("AccessGroupFlat SELECT SQL: \n" + sql + "\n");
			ps = action.prepareStatement(sql);
			StatementUtil.bind(ps, values);
			rs = ps.executeQuery();
			ArrayList<AccessGroupFlatBean> result = new ArrayList<AccessGroupFlatBean>();
			while (rs.next()) {
				AccessGroupFlatBean bean = new AccessGroupFlatBean(StatementUtil.getInteger(rs, 1), StatementUtil.getInteger(rs, 2));
				if (withUserName) {
					String userName = rs.getString(3);
					if (userName != null && rs.getString(4) != null) {
						userName = userName + "@" + rs.getString(4);
					}
					bean.setUserName(userName);
				}
				bean.resetEBChangeStat();
				result.add(bean);
			}
			return result;
		} catch (Exception e) {
			logger.error("Errors occured obtaining AccessGroupFlatBeans: " + e.getMessage());
			logger.error("SQL Stmt: \n" + sql);
			throw e;
		} finally {
			StatementUtil.close(rs, ps);
		}
	}

	/**
	 * @return the row of the person in the group, or null when the group does not resolve to the
	 *         person
	 */
	public AccessGroupFlatBean selectAccessGroupFlat(DBAction action, AccessGroupFlatBean criteria) throws Exception {
		ArrayList<AccessGroupFlatBean> list = select(action, "SELECT AccessGroupId, IpPerson FROM AccessGroupFlat WHERE AccessGroupId = ? AND IpPerson = ?", false,
				criteria.getAccessGroupId(), criteria.getIpPerson());
		return list.isEmpty() ? null : list.get(0);
	}

	/**
	 * @return the people the group resolves to
	 */
	public ArrayList<AccessGroupFlatBean> selectAccessGroupPeople(DBAction action, Integer accessGroupId) throws Exception {
		return select(action, "SELECT AccessGroupId, IpPerson FROM AccessGroupFlat WHERE AccessGroupId = ? ORDER BY IpPerson", false, accessGroupId);
	}

	/**
	 * @param activeOnly true for the people whose status is ACTIVE only
	 * @param withLoginOnly true for the people with a current logon only
	 * @return the people the group resolves to
	 */
	public ArrayList<AccessGroupFlatBean> selectAccessGroupPeople(DBAction action, Integer accessGroupId, boolean activeOnly, boolean withLoginOnly) throws Exception {
		StringBuffer sql = new StringBuffer("SELECT f.AccessGroupId, f.IpPerson FROM AccessGroupFlat f WHERE f.AccessGroupId = ?");
		List<Object> values = new ArrayList<Object>();
		values.add(accessGroupId);
		if (activeOnly) {
			sql.append(" AND f.IpPerson IN (SELECT p.IpPerson FROM Person p WHERE p.Status = ?)");
			values.add(PersonBean.USER_STATUS.ACTIVE.getKey());
		}
		if (withLoginOnly) {
			sql.append(" AND f.IpPerson IN (SELECT c.IpId FROM IpClass c WHERE c.EndDate > ?)");
			values.add(new Date(System.currentTimeMillis()));
		}
		sql.append(" ORDER BY f.IpPerson");
		return select(action, sql.toString(), false, values.toArray());
	}

	/**
	 * @param activeOnly true for the people whose status is ACTIVE only
	 * @return person id to row, with the user id (current logon) as UserName, for the people of
	 *         the group that have a current logon
	 */
	public Map<Integer, AccessGroupFlatBean> selectAccessGroupPeopleWithLogins(DBAction action, Integer accessGroupId, boolean activeOnly) throws Exception {
		StringBuffer sql = new StringBuffer("SELECT f.AccessGroupId, f.IpPerson, c.EmailLeft, c.EmailRight FROM AccessGroupFlat f, IpClass c WHERE f.AccessGroupId = ? AND c.IpId = f.IpPerson"
				+ " AND c.EndDate > ?");
		List<Object> values = new ArrayList<Object>();
		values.add(accessGroupId);
		values.add(new Date(System.currentTimeMillis()));
		if (activeOnly) {
			sql.append(" AND f.IpPerson IN (SELECT p.IpPerson FROM Person p WHERE p.Status = ?)");
			values.add(PersonBean.USER_STATUS.ACTIVE.getKey());
		}
		sql.append(" ORDER BY f.IpPerson");
		Map<Integer, AccessGroupFlatBean> result = new LinkedHashMap<Integer, AccessGroupFlatBean>();
		for (AccessGroupFlatBean bean : select(action, sql.toString(), true, values.toArray())) {
			if (!result.containsKey(bean.getIpPerson())) {
				result.put(bean.getIpPerson(), bean);
			}
		}
		return result;
	}

	/**
	 * @return the groups the person belongs to, as group id to group id
	 */
	public Map<Integer, Integer> selectAccessGroupGroups(DBAction action, Integer ipPerson) throws Exception {
		Map<Integer, Integer> result = new HashMap<Integer, Integer>();
		for (AccessGroupFlatBean bean : select(action, "SELECT AccessGroupId, IpPerson FROM AccessGroupFlat WHERE IpPerson = ?", false, ipPerson)) {
			result.put(bean.getAccessGroupId(), bean.getAccessGroupId());
		}
		return result;
	}

	/**
	 * Removes every person of the group.
	 */
	public int deleteAccessGroupFlat(DBAction action, Integer accessGroupId) throws Exception {
		return StatementUtil.execute(action, "DELETE FROM AccessGroupFlat WHERE AccessGroupId = ?", accessGroupId);
	}

	/**
	 * Removes a person (or, with a null person, every person) from the groups of the organisation.
	 */
	public int deletePersonFromAccessGroupFlat(DBAction action, Integer ipOrg, Integer ipPerson) throws Exception {
		if (ipPerson == null) {
			return StatementUtil.execute(action, "DELETE FROM AccessGroupFlat WHERE AccessGroupId IN (SELECT g.AccessGroupId FROM AccessGroup g WHERE g.IpOrg = ?)", ipOrg);
		}
		return StatementUtil.execute(action, "DELETE FROM AccessGroupFlat WHERE IpPerson = ? AND AccessGroupId IN (SELECT g.AccessGroupId FROM AccessGroup g WHERE g.IpOrg = ?)", ipPerson, ipOrg);
	}
}
