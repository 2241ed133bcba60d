package com.brinorix.manager;

import com.brinorix.data.AccessClassListBean;
import com.brinorix.data.PersonBean;
import com.brinorix.data.PersonSearchBean;
import com.brinorix.data.StaffMemberRoleBean;
import com.brinorix.util.DBAction;
import com.brinorix.util.StatementUtil;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Category;

/**
 * Reads and writes the StaffMemberRole table: the roles people hold. A role is held by a person
 * (IpEmployee) of an organisation (IpEmployer) and belongs to the organisation that defines it
 * (IpAccessOrg); it is current while its end date lies after the day asked about and its start date
 * does not. Roles are loaded with the description (the ROLE reference code), guest flag (OrgRole) and
 * functions (AccessClassList) of the role; a role without description is described as "(Unknown
 * Role)".
 */
public class StaffMemberRoleManager {

	/** Log4J instance for logging */
	static Category logger = Category.getInstance(StaffMemberRoleManager.class.getName());

	private static final String SELECT = "SELECT s.IpEmployee, s.IpEmployer, s.IpAccessOrg, s.RoleCode, s.StartDate, s.EndDate, d.ShortDescription, o.GuestFlag"
			+ " FROM StaffMemberRole s LEFT OUTER JOIN OrgRole o ON o.IpOrg = s.IpAccessOrg AND o.RoleCode = s.RoleCode"
			+ " LEFT OUTER JOIN OrgReferenceCodeDesc d ON d.IpOrg = s.IpAccessOrg AND d.RefTypeCode = 'ROLE' AND d.RefCode = s.RoleCode AND d.LanguageCode = 'EN'";

	private static final String CURRENT = "s.EndDate > ? AND (s.StartDate IS NULL OR s.StartDate <= ?)";

	private static Date today() {
		return new Date(System.currentTimeMillis());
	}

	private StaffMemberRoleBean read(ResultSet rs) throws SQLException {
		StaffMemberRoleBean bean = new StaffMemberRoleBean();
		bean.setIpEmployee(StatementUtil.getInteger(rs, 1));
		bean.setIpEmployer(StatementUtil.getInteger(rs, 2));
		bean.setIpAccessOrg(StatementUtil.getInteger(rs, 3));
		bean.setRoleCode(rs.getString(4));
		bean.setStartDate(rs.getDate(5));
		bean.setEndDate(rs.getDate(6));
		String description = rs.getString(7);
		bean.setRoleDescription((description == null) ? "(Unknown Role)" : description);
		bean.setGuest(Boolean.TRUE.equals(StatementUtil.getBoolean(rs, 8)));
		bean.resetEBChangeStat();
		return bean;
	}

	/**
	 * Selects roles and gives each its functions.
	 */
	private ArrayList<StaffMemberRoleBean> select(DBAction action, String sql, Object... values) throws Exception {
		PreparedStatement ps = null;
		ResultSet rs = null;
		ArrayList<StaffMemberRoleBean> result = new ArrayList<StaffMemberRoleBean>();
		try {
			if (logger.isDebugEnabled()) logger.debug("StaffMemberRole SELECT SQL: \n" + sql + "\n");
			ps = action.prepareStatement(sql);
			StatementUtil.bind(ps, values);
			rs = ps.executeQuery();
			while (rs.next()) {
				result.add(read(rs));
			}
		} catch (Exception e) {
			logger.error("Errors occured obtaining StaffMemberRoleBeans: " + e.getMessage());
			logger.error("SQL Stmt: \n" + sql);
			throw e;
		} finally {
			StatementUtil.close(rs, ps);
		}
		AccessClassListManager aclManager = new AccessClassListManager();
		Map<String, ArrayList<AccessClassListBean>> functions = new HashMap<String, ArrayList<AccessClassListBean>>();
		for (StaffMemberRoleBean bean : result) {
			String key = bean.getIpAccessOrg() + "|" + bean.getRoleCode();
			ArrayList<AccessClassListBean> list = functions.get(key);
			if (list == null) {
				AccessClassListBean criteria = new AccessClassListBean();
				criteria.setIpOrg(bean.getIpAccessOrg());
				criteria.setRoleCode(bean.getRoleCode());
				list = aclManager.selectAccessClassLists(action, criteria);
				functions.put(key, list);
			}
			bean.setFunctions(list);
			bean.resetEBChangeStat();
		}
		return result;
	}

	/**
	 * @param ipEmployer the organisation the person belongs to
	 * @param ipEmployee the person
	 * @param ipAccessOrg the organisation the roles belong to
	 * @return the roles the person holds today
	 */
	public ArrayList<StaffMemberRoleBean> selectStaffMemberRoles(DBAction action, Integer ipEmployer, Integer ipEmployee, Integer ipAccessOrg) throws Exception {
		return selectStaffMemberRoles(action, ipEmployer, ipEmployee, today(), ipAccessOrg);
	}

	/**
	 * @return the roles the person holds on the given day
	 */
	public ArrayList<StaffMemberRoleBean> selectStaffMemberRoles(DBAction action, Integer ipEmployer, Integer ipEmployee, Date date, Integer ipAccessOrg) throws Exception {
		Date day = (date == null) ? today() : date;
		return select(action, SELECT + " WHERE s.IpEmployer = ? AND s.IpEmployee = ? AND s.IpAccessOrg = ? AND " + CURRENT + " ORDER BY s.StartDate",
				ipEmployer, ipEmployee, ipAccessOrg, day, day);
	}

	/**
	 * @param criteria employer, person, role organisation and/or role code to match; null values
	 *            match any
	 * @return the current roles that match
	 */
	public ArrayList<StaffMemberRoleBean> selectStaffMemberRoles(DBAction action, StaffMemberRoleBean criteria) throws Exception {
		Date today = today();
		StringBuffer sql = new StringBuffer(SELECT);
		List<Object> values = new ArrayList<Object>();
		sql.append(" WHERE ").append(CURRENT);
		values.add(today);
		values.add(today);
		appendCriteria(sql, values, criteria);
		sql.append(" ORDER BY s.IpEmployee, s.StartDate");
		return select(action, sql.toString(), values.toArray());
	}

	private static void appendCriteria(StringBuffer sql, List<Object> values, StaffMemberRoleBean criteria) {
		if (criteria.getIpEmployer() != null) {
			sql.append(" AND s.IpEmployer = ?");
			values.add(criteria.getIpEmployer());
		}
		if (criteria.getIpEmployee() != null) {
			sql.append(" AND s.IpEmployee = ?");
			values.add(criteria.getIpEmployee());
		}
		if (criteria.getIpAccessOrg() != null) {
			sql.append(" AND s.IpAccessOrg = ?");
			values.add(criteria.getIpAccessOrg());
		}
		if (criteria.getRoleCode() != null) {
			sql.append(" AND s.RoleCode = ?");
			values.add(criteria.getRoleCode());
		}
	}

	/**
	 * @return the roles the person holds today as a person of ipEmployer in ipAccessOrg
	 */
	public ArrayList<StaffMemberRoleBean> selectCurrentRoles(DBAction action, Integer ipEmployer, Integer ipAccessOrg, Integer ipEmployee) throws Exception {
		return selectStaffMemberRoles(action, ipEmployer, ipEmployee, ipAccessOrg);
	}

	/**
	 * @return the current holders of the role of the organisation whose status is ACTIVE
	 */
	public ArrayList<StaffMemberRoleBean> selectActiveCurrentStaffMemberRoles(DBAction action, Integer ipAccessOrg, String roleCode) throws Exception {
		Date today = today();
		return select(action, SELECT + " WHERE s.IpAccessOrg = ? AND s.RoleCode = ? AND " + CURRENT
				+ " AND s.IpEmployee IN (SELECT p.IpPerson FROM Person p WHERE p.Status = ?) ORDER BY s.IpEmployee",
				ipAccessOrg, roleCode, today, today, PersonBean.USER_STATUS.ACTIVE.getKey());
	}

	/**
	 * @return role code to the number of ACTIVE people holding it today, for the roles of the
	 *         organisation
	 */
	public Map<String, Integer> selectCurrentRoleCount(DBAction action, Integer ipAccessOrg) throws Exception {
		Date today = today();
		return count(action, "SELECT s.RoleCode, COUNT(DISTINCT s.IpEmployee) FROM StaffMemberRole s WHERE s.IpAccessOrg = ? AND " + CURRENT
				+ " AND s.IpEmployee IN (SELECT p.IpPerson FROM Person p WHERE p.Status = ?) GROUP BY s.RoleCode",
				ipAccessOrg, today, today, PersonBean.USER_STATUS.ACTIVE.getKey());
	}

	/**
	 * @return role code to the number of ACTIVE people of the client organisation (its current
	 *         STAFFMEMBERs) holding it today
	 */
	public Map<String, Integer> selectCurrentRoleCountPerClient(DBAction action, Integer ipClientOrg) throws Exception {
		Date today = today();
		return count(action, "SELECT s.RoleCode, COUNT(DISTINCT s.IpEmployee) FROM StaffMemberRole s WHERE " + CURRENT
				+ " AND s.IpEmployee IN (SELECT p.IpPerson FROM Person p WHERE p.Status = ?)"
				+ " AND s.IpEmployee IN (SELECT r.IpChild FROM IpRltshp r WHERE r.IpParent = ? AND r.RltshpTypeCode = 'STAFFMEMBER' AND (r.EndDate IS NULL OR r.EndDate > ?))"
				+ " GROUP BY s.RoleCode",
				today, today, PersonBean.USER_STATUS.ACTIVE.getKey(), ipClientOrg, today);
	}

	private Map<String, Integer> count(DBAction action, String sql, Object... values) throws Exception {
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = action.prepareStatement(sql);
			StatementUtil.bind(ps, values);
			rs = ps.executeQuery();
			Map<String, Integer> result = new TreeMap<String, Integer>();
			while (rs.next()) {
				result.put(rs.getString(1), Integer.valueOf(rs.getInt(2)));
			}
			return result;
		} catch (Exception e) {
			logger.error("Errors occured counting StaffMemberRoles: " + e.getMessage());
			logger.error("SQL Stmt: \n" + sql);
			throw e;
		} finally {
			StatementUtil.close(rs, ps);
		}
	}

	/**
	 * @return the organisations (Integer ids) that people hold current roles of
	 */
	public ArrayList<Integer> selectLoginOrgs(DBAction action) throws Exception {
		Date today = today();
		PreparedStatement ps = null;
		ResultSet rs = null;
		String sql = "SELECT DISTINCT s.IpAccessOrg FROM StaffMemberRole s WHERE " + CURRENT + " ORDER BY s.IpAccessOrg";
		try {
			ps = action.prepareStatement(sql);
			StatementUtil.bind(ps, today, today);
			rs = ps.executeQuery();
			ArrayList<Integer> result = new ArrayList<Integer>();
			while (rs.next()) {
				result.add(StatementUtil.getInteger(rs, 1));
			}
			return result;
		} catch (Exception e) {
			logger.error("Errors occured obtaining login organisations: " + e.getMessage());
			logger.error("SQL Stmt: \n" + sql);
			throw e;
		} finally {
			StatementUtil.close(rs, ps);
		}
	}

	/**
	 * Sets the role code (the role held today in the organisation) of each person listed.
	 * 
	 * @param people PersonSearchBeans
	 */
	public void loadUserRoles(DBAction action, Integer ipAccessOrg, List people) throws Exception {
		if (people == null || people.isEmpty()) {
			return;
		}
		Map<Integer, PersonSearchBean> byId = new HashMap<Integer, PersonSearchBean>();
		for (Object o : people) {
			PersonSearchBean psb = (PersonSearchBean) o;
			if (psb.getIpPerson() != null) {
				byId.put(psb.getIpPerson(), psb);
			}
		}
		if (byId.isEmpty()) {
			return;
		}
		Date today = today();
		StringBuffer sql = new StringBuffer("SELECT s.IpEmployee, s.RoleCode FROM StaffMemberRole s WHERE s.IpAccessOrg = ? AND ");
		sql.append(CURRENT).append(" AND s.IpEmployee IN (");
		StatementUtil.appendMarks(sql, byId.size());
		sql.append(") ORDER BY s.StartDate");
		List<Object> values = new ArrayList<Object>();
		values.add(ipAccessOrg);
		values.add(today);
		values.add(today);
		values.addAll(byId.keySet());
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = action.prepareStatement(sql.toString());
			StatementUtil.bind(ps, values.toArray());
			rs = ps.executeQuery();
			while (rs.next()) {
				PersonSearchBean psb = byId.get(StatementUtil.getInteger(rs, 1));
				if (psb != null) {
					psb.setRoleCode(rs.getString(2));
				}
			}
		} catch (Exception e) {
			logger.error("Errors occured loading user roles: " + e.getMessage());
			logger.error("SQL Stmt: \n" + sql);
			throw e;
		} finally {
			StatementUtil.close(rs, ps);
		}
	}

	public void insertStaffMemberRole(DBAction action, StaffMemberRoleBean bean) throws Exception {
		StatementUtil.execute(action, "INSERT INTO StaffMemberRole (IpEmployee, IpEmployer, IpAccessOrg, RoleCode, StartDate, EndDate) VALUES (?, ?, ?, ?, ?, ?)",
				bean.getIpEmployee(), bean.getIpEmployer(), bean.getIpAccessOrg(), bean.getRoleCode(), bean.getStartDate(), bean.getEndDate());
	}

	/**
	 * Ends today the current holding of the role by the person.
	 */
	public int endDateStaffMemberRole(DBAction action, StaffMemberRoleBean bean) throws Exception {
		Date today = today();
		return StatementUtil.execute(action, "UPDATE StaffMemberRole s SET EndDate = ? WHERE s.IpEmployee = ? AND s.IpEmployer = ? AND s.IpAccessOrg = ? AND s.RoleCode = ? AND s.EndDate > ?",
				today, bean.getIpEmployee(), bean.getIpEmployer(), bean.getIpAccessOrg(), bean.getRoleCode(), today);
	}

	/**
	 * Ends the current roles that match every non-null value of the criteria.
	 * 
	 * @param endDate the end date, or null for today
	 */
	public int endDateAllStaffMemberRoles(DBAction action, StaffMemberRoleBean criteria, Date endDate) throws Exception {
		Date today = today();
		StringBuffer sql = new StringBuffer("UPDATE StaffMemberRole s SET EndDate = ? WHERE s.EndDate > ?");
		List<Object> values = new ArrayList<Object>();
		values.add((endDate == null) ? today : endDate);
		values.add(today);
		appendCriteria(sql, values, criteria);
		return StatementUtil.execute(action, sql.toString(), values.toArray());
	}

	/**
	 * Ends the current roles of the people listed that match every non-null value of the
	 * criteria.
	 * 
	 * @param ipEmployees the people (Integer ids)
	 * @param endDate the end date, or null for today
	 */
	public int endDateAllStaffMemberRoles(DBAction action, List ipEmployees, StaffMemberRoleBean criteria, Date endDate) throws Exception {
		if (ipEmployees == null || ipEmployees.isEmpty()) {
			return 0;
		}
		Date today = today();
		StringBuffer sql = new StringBuffer("UPDATE StaffMemberRole s SET EndDate = ? WHERE s.EndDate > ?");
		List<Object> values = new ArrayList<Object>();
		values.add((endDate == null) ? today : endDate);
		values.add(today);
		appendCriteria(sql, values, criteria);
		sql.append(" AND s.IpEmployee IN (");
		StatementUtil.appendMarks(sql, ipEmployees.size());
		sql.append(")");
		values.addAll(ipEmployees);
		return StatementUtil.execute(action, sql.toString(), values.toArray());
	}
}
