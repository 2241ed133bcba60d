package com.brinorix.manager;

import com.brinorix.data.PersonBean;
import com.brinorix.data.PersonSearchBean;
import com.brinorix.util.DBAction;
import com.brinorix.util.StatementUtil;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Category;

/**
 * Reads and writes the Person table and lists the users of an organisation. A user of an organisation
 * is a person with a current STAFFMEMBER or MEMBER relationship (IpRltshp) to it; a relationship, role
 * or logon is current while its end date lies after today.
 */
public class PersonManager {

	/** Log4J instance for logging */
	static Category logger = Category.getInstance(PersonManager.class.getName());

	private static final String COLUMNS = "p.IpPerson, p.FirstName, p.MiddleInitial, p.LastName, p.FullName, p.PreferredName, p.SalutationCode, p.Soundex, p.Status, "
			+ "p.LocalTimeZoneCode, p.PreferredLanguageCode, p.PreferredContactMethodCode, p.PrivacyLevelCode, p.ExposureLevelCode, p.PrivateKeyId";

	/** largest number of ids put in one IN list */
	private static final int BATCH = 500;

	private static Date today() {
		return new Date(System.currentTimeMillis());
	}

	private PersonBean read(ResultSet rs) throws SQLException {
		PersonBean bean = new PersonBean();
		bean.setIpPerson(StatementUtil.getInteger(rs, 1));
		bean.setFirstName(rs.getString(2));
		bean.setMiddleInitial(rs.getString(3));
		bean.setLastName(rs.getString(4));
		bean.setFullName(rs.getString(5));
		bean.setPreferredName(rs.getString(6));
		bean.setSalutationCode(rs.getString(7));
		bean.setSoundex(rs.getString(8));
		bean.setStatus(rs.getString(9));
		bean.setLocalTimeZoneCode(rs.getString(10));
		bean.setPreferredLanguageCode(rs.getString(11));
		bean.setPreferredContactMethodCode(rs.getString(12));
		bean.setPrivacyLevelCode(rs.getString(13));
		bean.setExposureLevelCode(rs.getString(14));
		bean.setPrivateKeyId(rs.getString(15));
		bean.resetEBChangeStat();
		return bean;
	}

	private ArrayList<PersonBean> select(DBAction action, String sql, Object... values) throws Exception {
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			if (logger.isDebugEnabled()) logger.debug("Person SELECT SQL: \n" + sql + "\n");
			ps = action.prepareStatement(sql);
			StatementUtil.bind(ps, values);
			rs = ps.executeQuery();
			ArrayList<PersonBean> result = new ArrayList<PersonBean>();
			while (rs.next()) {
				result.add(read(rs));
			}
			return result;
		} catch (Exception e) {
			logger.error("Errors occured obtaining PersonBeans: " + e.getMessage());
			logger.error("SQL Stmt: \n" + sql);
			throw e;
		} finally {
			StatementUtil.close(rs, ps);
		}
	}

	/**
	 * @return the person, or null when there is none with the id
	 */
	public PersonBean selectPerson(DBAction action, Integer ipPerson) throws Exception {
		ArrayList<PersonBean> list = select(action, "SELECT " + COLUMNS + " FROM Person p WHERE p.IpPerson = ?", ipPerson);
		return list.isEmpty() ? null : list.get(0);
	}

	/**
	 * @return the person a recipient or search entry stands for, or null when there is none
	 */
	public PersonBean selectPersonPS(DBAction action, Integer ipPerson) throws Exception {
		return selectPerson(action, ipPerson);
	}

	/**
	 * @return person id to person, for the ids that exist
	 */
	public Map<Integer, PersonBean> selectPersons(DBAction action, Collection<?> ipPersons) throws Exception {
		Map<Integer, PersonBean> result = new HashMap<Integer, PersonBean>();
		List<Integer> ids = new ArrayList<Integer>();
		if (ipPersons != null) {
			for (Object id : ipPersons) {
				if (id != null) ids.add((Integer) id);
			}
		}
		for (int i = 0; i < ids.size(); i += BATCH) {
			List<Integer> batch = ids.subList(i, Math.min(i + BATCH, ids.size()));
			StringBuffer sql = new StringBuffer("SELECT " + COLUMNS + " FROM Person p WHERE p.IpPerson IN (");
			StatementUtil.appendMarks(sql, batch.size());
			sql.append(")");
			for (PersonBean bean : select(action, sql.toString(), batch.toArray())) {
				result.put(bean.getIpPerson(), bean);
			}
		}
		return result;
	}

	/**
	 * @return the formatted full name of the person, or null when there is none with the id
	 */
	public String loadName(DBAction action, Integer ipPerson) throws Exception {
		if (ipPerson == null) {
			return null;
		}
		PersonBean bean = selectPerson(action, ipPerson);
		return (bean == null) ? null : bean.getFormattedFullName();
	}

	/**
	 * @param ipPersons person ids (Integer)
	 * @return person id to full name (the stored full name, else first and last name)
	 */
	public Map<Integer, String> selectFullNames(DBAction action, Collection ipPersons) throws Exception {
		Map<Integer, String> result = new HashMap<Integer, String>();
		for (PersonBean bean : selectPersons(action, (Collection<?>) ipPersons).values()) {
			result.put(bean.getIpPerson(), bean.getFormattedFullName());
		}
		return result;
	}

	/**
	 * @return person id to the name formatted for display
	 */
	public Map<Integer, String> selectFormattedFullNames(DBAction action, Collection<Integer> ipPersons) throws Exception {
		return selectFullNames(action, ipPersons);
	}

	/**
	 * @param ipPersons person ids (Integer)
	 * @return person id to a map of FIRST, LAST and EMAIL (the preferred email address)
	 */
	public Map<Integer, HashMap<String, String>> selectNamesAndEmails(DBAction action, Collection ipPersons) throws Exception {
		Map<Integer, HashMap<String, String>> result = new HashMap<Integer, HashMap<String, String>>();
		for (PersonBean bean : selectPersons(action, (Collection<?>) ipPersons).values()) {
			HashMap<String, String> details = new HashMap<String, String>();
			details.put("FIRST", bean.getFirstName());
			details.put("LAST", bean.getLastName());
			result.put(bean.getIpPerson(), details);
		}
		List<Integer> ids = new ArrayList<Integer>(result.keySet());
		for (int i = 0; i < ids.size(); i += BATCH) {
			List<Integer> batch = ids.subList(i, Math.min(i + BATCH, ids.size()));
			StringBuffer sql = new StringBuffer("SELECT IpId, EmailAddress FROM IpContact WHERE ContactTypeCode = 'EMAIL' AND IpId IN (");
			StatementUtil.appendMarks(sql, batch.size());
			sql.append(") ORDER BY PreferredContact DESC");
			PreparedStatement ps = null;
			ResultSet rs = null;
			try {
				ps = action.prepareStatement(sql.toString());
				StatementUtil.bind(ps, batch.toArray());
				rs = ps.executeQuery();
				while (rs.next()) {
					HashMap<String, String> details = result.get(StatementUtil.getInteger(rs, 1));
					if (details != null && !details.containsKey("EMAIL")) {
						details.put("EMAIL", rs.getString(2));
					}
				}
			} finally {
				StatementUtil.close(rs, ps);
			}
		}
		return result;
	}

	/**
	 * Sets first, middle, last and full name of each person listed, and the name of each group
	 * (subject type GROUP) from its short description.
	 */
	public void loadNames(DBAction action, Collection<PersonSearchBean> subjects) throws Exception {
		if (subjects == null || subjects.isEmpty()) {
			return;
		}
		List<Integer> personIds = new ArrayList<Integer>();
		List<Integer> groupIds = new ArrayList<Integer>();
		for (PersonSearchBean psb : subjects) {
			if (psb.getIpPerson() == null) continue;
			if ("GROUP".equals(psb.getSubjectType())) {
				groupIds.add(psb.getIpPerson());
			} else {
				personIds.add(psb.getIpPerson());
			}
		}
		Map<Integer, PersonBean> people = selectPersons(action, personIds);
		Map<Integer, String> groups = new HashMap<Integer, String>();
		for (int i = 0; i < groupIds.size(); i += BATCH) {
			List<Integer> batch = groupIds.subList(i, Math.min(i + BATCH, groupIds.size()));
			StringBuffer sql = new StringBuffer("SELECT AccessGroupId, ShortDescription FROM AccessGroup WHERE AccessGroupId IN (");
			StatementUtil.appendMarks(sql, batch.size());
			sql.append(")");
			PreparedStatement ps = null;
			ResultSet rs = null;
			try {
				ps = action.prepareStatement(sql.toString());
				StatementUtil.bind(ps, batch.toArray());
				rs = ps.executeQuery();
				while (rs.next()) {
					groups.put(StatementUtil.getInteger(rs, 1), rs.getString(2));
				}
			} finally {
				StatementUtil.close(rs, ps);
			}
		}
		for (PersonSearchBean psb : subjects) {
			if (psb.getIpPerson() == null) continue;
			if ("GROUP".equals(psb.getSubjectType())) {
				if (groups.containsKey(psb.getIpPerson())) {
					psb.setFullName(groups.get(psb.getIpPerson()));
				}
			} else {
				PersonBean person = people.get(psb.getIpPerson());
				if (person != null) {
					psb.setFirstName(person.getFirstName());
					psb.setMiddleInitial(person.getMiddleInitial());
					psb.setLastName(person.getLastName());
					psb.setFullName(person.getFormattedFullName());
					psb.setUserStatus(person.getStatus());
				}
			}
		}
	}

	/**
	 * Sets the full name of each person listed.
	 */
	public void loadFullNames(DBAction action, List<PersonSearchBean> people) throws Exception {
		loadNames(action, people);
	}

	public void insertPerson(DBAction action, PersonBean bean) throws Exception {
		StatementUtil.execute(action, "INSERT INTO Person (IpPerson, FirstName, MiddleInitial, LastName, FullName, PreferredName, SalutationCode, Soundex, Status, LocalTimeZoneCode, "
				+ "PreferredLanguageCode, PreferredContactMethodCode, PrivacyLevelCode, ExposureLevelCode, PrivateKeyId) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
				bean.getIpPerson(), bean.getFirstName(), bean.getMiddleInitial(), bean.getLastName(), bean.getFullName(), bean.getPreferredName(), bean.getSalutationCode(),
				bean.getSoundex(), bean.getStatus(), bean.getLocalTimeZoneCode(), bean.getPreferredLanguageCode(), bean.getPreferredContactMethodCode(),
				bean.getPrivacyLevelCode(), bean.getExposureLevelCode(), bean.getPrivateKeyId());
	}

	public int updatePerson(DBAction action, PersonBean bean) throws Exception {
		return StatementUtil.execute(action, "UPDATE Person SET FirstName = ?, MiddleInitial = ?, LastName = ?, FullName = ?, PreferredName = ?, SalutationCode = ?, Soundex = ?, Status = ?, "
				+ "LocalTimeZoneCode = ?, PreferredLanguageCode = ?, PreferredContactMethodCode = ?, PrivacyLevelCode = ?, ExposureLevelCode = ?, PrivateKeyId = ? WHERE IpPerson = ?",
				bean.getFirstName(), bean.getMiddleInitial(), bean.getLastName(), bean.getFullName(), bean.getPreferredName(), bean.getSalutationCode(), bean.getSoundex(),
				bean.getStatus(), bean.getLocalTimeZoneCode(), bean.getPreferredLanguageCode(), bean.getPreferredContactMethodCode(), bean.getPrivacyLevelCode(),
				bean.getExposureLevelCode(), bean.getPrivateKeyId(), bean.getIpPerson());
	}

	/* ------------------------------------------------------------------ user lists */

	/**
	 * Lists users as PersonSearchBeans with names, status, user id (the current logon) and the
	 * preferred email address, ordered by last and first name.
	 * 
	 * @param where conditions on Person p (and the relationship r), starting with " AND"
	 * @param withLogin true to list only people with a current logon
	 * @param maxRows largest number of users returned, 0 for all
	 */
	private ArrayList<PersonSearchBean> selectUsers(DBAction action, Integer ipOrg, String where, List<Object> whereValues, boolean withLogin, int maxRows) throws Exception {
		Date today = today();
		StringBuffer sql = new StringBuffer("SELECT DISTINCT " + COLUMNS + " FROM Person p");
		List<Object> values = new ArrayList<Object>();
		String glue = " WHERE";
		if (ipOrg != null) {
			sql.append(", IpRltshp r WHERE r.IpChild = p.IpPerson AND r.IpParent = ? AND r.RltshpTypeCode IN ('STAFFMEMBER', 'MEMBER') AND (r.EndDate IS NULL OR r.EndDate > ?)");
			values.add(ipOrg);
			values.add(today);
			glue = " AND";
		}
		if (withLogin) {
			sql.append(glue).append(" p.IpPerson IN (SELECT c.IpId FROM IpClass c WHERE c.EndDate > ? AND (c.StartDate IS NULL OR c.StartDate <= ?))");
			values.add(today);
			values.add(today);
			glue = " AND";
		}
		if (where != null && where.length() > 0) {
			if (" WHERE".equals(glue)) {
				sql.append(" WHERE 1 = 1");
			}
			sql.append(where);
			values.addAll(whereValues);
		}
		sql.append(" ORDER BY p.LastName, p.FirstName");
		ArrayList<PersonBean> people = select(action, sql.toString(), values.toArray());
		ArrayList<PersonSearchBean> result = new ArrayList<PersonSearchBean>();
		for (PersonBean person : people) {
			if (maxRows > 0 && result.size() >= maxRows) {
				break;
			}
			PersonSearchBean psb = new PersonSearchBean(person);
			psb.setIpOrg(ipOrg);
			result.add(psb);
		}
		loadUserIds(action, result);
		return result;
	}

	/**
	 * Sets the user id (current logon, left@right) and email address of each person listed.
	 */
	private void loadUserIds(DBAction action, List<PersonSearchBean> people) throws Exception {
		Map<Integer, PersonSearchBean> byId = new HashMap<Integer, PersonSearchBean>();
		for (PersonSearchBean psb : people) {
			byId.put(psb.getIpPerson(), psb);
		}
		List<Integer> ids = new ArrayList<Integer>(byId.keySet());
		Date today = today();
		for (int i = 0; i < ids.size(); i += BATCH) {
			List<Integer> batch = ids.subList(i, Math.min(i + BATCH, ids.size()));
			StringBuffer sql = new StringBuffer("SELECT IpId, EmailLeft, EmailRight FROM IpClass WHERE EndDate > ? AND IpId IN (");
			StatementUtil.appendMarks(sql, batch.size());
			sql.append(")");
			Object[] values = new Object[batch.size() + 1];
			values[0] = today;
			for (int j = 0; j < batch.size(); j++) {
				values[j + 1] = batch.get(j);
			}
			PreparedStatement ps = null;
			ResultSet rs = null;
			try {
				ps = action.prepareStatement(sql.toString());
				StatementUtil.bind(ps, values);
				rs = ps.executeQuery();
				while (rs.next()) {
					PersonSearchBean psb = byId.get(StatementUtil.getInteger(rs, 1));
					if (psb != null && psb.getUsername() == null) {
						String userId = rs.getString(2);
						if (rs.getString(3) != null) {
							userId = userId + "@" + rs.getString(3);
						}
						psb.setUsername(userId);
					}
				}
			} finally {
				StatementUtil.close(rs, ps);
			}
			sql = new StringBuffer("SELECT IpId, EmailAddress FROM IpContact WHERE ContactTypeCode = 'EMAIL' AND IpId IN (");
			StatementUtil.appendMarks(sql, batch.size());
			sql.append(") ORDER BY PreferredContact DESC");
			try {
				ps = action.prepareStatement(sql.toString());
				StatementUtil.bind(ps, batch.toArray());
				rs = ps.executeQuery();
				while (rs.next()) {
					PersonSearchBean psb = byId.get(StatementUtil.getInteger(rs, 1));
					if (psb != null && psb.getEmailAddress() == null) {
						psb.setEmailAddress(rs.getString(2));
					}
				}
			} finally {
				StatementUtil.close(rs, ps);
			}
		}
	}

	/**
	 * @param ipOrgSearch the organisation whose users are listed (a client organisation or the
	 *            primary one); null lists the users of ipOrg
	 * @param ipOrg the primary organisation, used when ipOrgSearch is null
	 * @param maxRows largest number of users returned, 0 for all
	 * @param includeInactive false to list only ACTIVE users
	 * @return the users, ordered by last and first name
	 */
	public ArrayList<PersonSearchBean> yfListUsers(DBAction action, Integer ipOrgSearch, Integer ipOrg, int maxRows, boolean includeInactive) throws Exception {
		List<Object> values = new ArrayList<Object>();
		String where = "";
		if (!includeInactive) {
			where = " AND p.Status = ?";
			values.add(PersonBean.USER_STATUS.ACTIVE.getKey());
		}
		return selectUsers(action, (ipOrgSearch != null) ? ipOrgSearch : ipOrg, where, values, false, maxRows);
	}

	/**
	 * Lists the users that have a current logon.
	 * 
	 * @param ipOrg the primary organisation
	 * @param ipOrgSearch the organisation whose users are listed; null for ipOrg
	 * @param maxRows largest number of users returned, 0 for all
	 * @param filterText text the name or user id must contain (case ignored); null for all
	 * @param filterCode "EXCLUDED" to list the users that do not match filterText instead
	 */
	public ArrayList<PersonSearchBean> yfListUsersWithLogin(DBAction action, Integer ipOrg, Integer ipOrgSearch, int maxRows, String filterText, String filterCode) throws Exception {
		ArrayList<PersonSearchBean> users = selectUsers(action, (ipOrgSearch != null) ? ipOrgSearch : ipOrg, "", new ArrayList<Object>(), true, 0);
		if (filterText == null || filterText.trim().length() == 0) {
			return trim(users, maxRows);
		}
		String text = filterText.trim().toLowerCase();
		boolean exclude = "EXCLUDED".equalsIgnoreCase(filterCode);
		ArrayList<PersonSearchBean> result = new ArrayList<PersonSearchBean>();
		for (PersonSearchBean psb : users) {
			boolean match = contains(psb.getFullName(), text) || contains(psb.getUsername(), text) || contains(psb.getEmailAddress(), text);
			if (match != exclude) {
				result.add(psb);
			}
		}
		return trim(result, maxRows);
	}

	/**
	 * As yfListUsersWithLogin(action, ipOrg, ipOrgSearch, maxRows, filterText, filterCode).
	 * 
	 * @param includeInactive false to list only ACTIVE users
	 * @param withRoles true to set the role code each user holds in ipOrg
	 */
	public ArrayList<PersonSearchBean> yfListUsersWithLogin(DBAction action, Integer ipOrg, Integer ipOrgSearch, int maxRows, String filterText, String filterCode,
			boolean includeInactive, boolean withRoles) throws Exception {
		ArrayList<PersonSearchBean> users = yfListUsersWithLogin(action, ipOrg, ipOrgSearch, 0, filterText, filterCode);
		if (!includeInactive) {
			for (Iterator<PersonSearchBean> it = users.iterator(); it.hasNext();) {
				if (!PersonBean.USER_STATUS.ACTIVE.getKey().equals(it.next().getUserStatus())) {
					it.remove();
				}
			}
		}
		users = trim(users, maxRows);
		if (withRoles) {
			new StaffMemberRoleManager().loadUserRoles(action, ipOrg, users);
		}
		return users;
	}

	private static boolean contains(String value, String lowerText) {
		return value != null && value.toLowerCase().indexOf(lowerText) >= 0;
	}

	private static ArrayList<PersonSearchBean> trim(ArrayList<PersonSearchBean> list, int maxRows) {
		if (maxRows <= 0 || list.size() <= maxRows) {
			return list;
		}
		return new ArrayList<PersonSearchBean>(list.subList(0, maxRows));
	}

	/**
	 * @param ipPrimaryOrg the primary organisation, whose users are listed when ipOrg is null
	 * @param ipOrg the organisation whose users are listed; with both null the users of every
	 *            organisation are listed
	 * @return the users with a current logon, with names, user id and email address
	 */
	public ArrayList<PersonSearchBean> loadPersonSearchBeansForOrg(DBAction action, Integer ipPrimaryOrg, Integer ipOrg) throws Exception {
		return selectUsers(action, (ipOrg != null) ? ipOrg : ipPrimaryOrg, "", new ArrayList<Object>(), true, 0);
	}

	/**
	 * @param ipOrg the organisation whose users are listed
	 * @param ipPerson the user asking, who is listed like any other
	 * @return the users of the organisation whose current role holds the TIMELINE function, marked
	 *         as viewable on the timeline
	 */
	public List listUsersWithTimelinePermissions(DBAction action, Integer ipOrg, Integer ipPerson) throws Exception {
		Date today = today();
		List<Object> values = new ArrayList<Object>();
		values.add(today);
		values.add(today);
		String where = " AND p.IpPerson IN (SELECT s.IpEmployee FROM StaffMemberRole s, AccessClassList a WHERE a.IpOrg = s.IpAccessOrg AND a.RoleCode = s.RoleCode"
				+ " AND a.FunctionName = 'TIMELINE' AND s.EndDate > ? AND (s.StartDate IS NULL OR s.StartDate <= ?)";
		if (ipOrg != null) {
			where += " AND s.IpAccessOrg = ?";
			values.add(ipOrg);
		}
		where += ")";
		ArrayList<PersonSearchBean> users = selectUsers(action, ipOrg, where, values, true, 0);
		for (PersonSearchBean psb : users) {
			psb.setCanViewTimeline(true);
		}
		return users;
	}
}
