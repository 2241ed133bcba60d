package com.brinorix.ip.manager;

import com.brinorix.ip.data.AccessGroupMembersBean;
import com.brinorix.util.DBAction;
import com.brinorix.util.StatementUtil;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Category;

/**
 * Reads and writes the AccessGroupMembers table: the members of the user groups. A member is a person,
 * group, role, LDAP group, ... (SubjectTypeCode) named by SubjectId or SubjectCode; an ExcludeFlag
 * member is taken out of the group. A membership is current while its end date lies after today.
 */
public class AccessGroupMembersManager {

	/** Log4J instance for logging */
	static Category logger = Category.getInstance(AccessGroupMembersManager.class.getName());

	private static final String SELECT = "SELECT m.AccessGroupId, m.SubjectTypeCode, m.SubjectId, m.SubjectCode, m.ExcludeFlag, m.StartDate, m.EndDate, m.InternalReferenceId FROM AccessGroupMembers m";

	private static final String CURRENT = "(m.EndDate IS NULL OR m.EndDate > ?)";

	private static Date today() {
		return new Date(System.currentTimeMillis());
	}

	private ArrayList<AccessGroupMembersBean> select(DBAction action, String sql, Object... values) throws Exception {
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			if (logger.isDebugEnabled()) logger.debug("AccessGroupMembers SELECT SQL: \n" + sql + "\n");
			ps = action.prepareStatement(sql);
			StatementUtil.bind(ps, values);
			rs = ps.executeQuery();
			ArrayList<AccessGroupMembersBean> result = new ArrayList<AccessGroupMembersBean>();
			while (rs.next()) {
				AccessGroupMembersBean bean = new AccessGroupMembersBean(StatementUtil.getInteger(rs, 1), rs.getString(2), StatementUtil.getInteger(rs, 3), rs.getDate(6), rs.getDate(7), StatementUtil.getBoolean(rs, 5),
						rs.getString(4), rs.getString(8));
				bean.resetEBChangeStat();
				result.add(bean);
			}
			return result;
		} catch (Exception e) {
			logger.error("Errors occured obtaining AccessGroupMembersBeans: " + e.getMessage());
			logger.error("SQL Stmt: \n" + sql);
			throw e;
		} finally {
			StatementUtil.close(rs, ps);
		}
	}

	/**
	 * @param criteria group, subject type, subject id and/or subject code to match; null values
	 *            match any
	 * @return the current memberships that match
	 */
	public ArrayList<AccessGroupMembersBean> selectCurrentAccessGroupMemberss(DBAction action, AccessGroupMembersBean criteria) throws Exception {
		StringBuffer sql = new StringBuffer(SELECT + " WHERE " + CURRENT);
		List<Object> values = new ArrayList<Object>();
		values.add(today());
		if (criteria.getAccessGroupId() != null) {
			sql.append(" AND m.AccessGroupId = ?");
			values.add(criteria.getAccessGroupId());
		}
		if (criteria.getSubjectTypeCode() != null) {
			sql.append(" AND m.SubjectTypeCode = ?");
			values.add(criteria.getSubjectTypeCode());
		}
		if (criteria.getSubjectId() != null) {
			sql.append(" AND m.SubjectId = ?");
			values.add(criteria.getSubjectId());
		}
		if (criteria.getSubjectCode() != null) {
			sql.append(" AND m.SubjectCode = ?");
			values.add(criteria.getSubjectCode());
		}
		return select(action, sql.toString(), values.toArray());
	}

	/**
	 * @return the current members of one type of the group
	 */
	public ArrayList<AccessGroupMembersBean> selectAccessGroupMembersByType(DBAction action, Integer accessGroupId, String subjectTypeCode) throws Exception {
		return select(action, SELECT + " WHERE m.AccessGroupId = ? AND m.SubjectTypeCode = ? AND " + CURRENT + " ORDER BY m.SubjectId, m.SubjectCode", accessGroupId, subjectTypeCode,
				today());
	}

	/**
	 * @return the current memberships of the group in other groups of the organisation
	 */
	public ArrayList<AccessGroupMembersBean> selectMemberOfBySubjectId(DBAction action, Integer ipOrg, Integer accessGroupId) throws Exception {
		return select(action, SELECT + " WHERE m.SubjectTypeCode = 'GROUP' AND m.SubjectId = ? AND " + CURRENT
				+ " AND m.AccessGroupId IN (SELECT g.AccessGroupId FROM AccessGroup g WHERE g.IpOrg = ?)", accessGroupId, today(), ipOrg);
	}

	/**
	 * @param ipOrg the organisation whose groups are searched
	 * @param accessGroupId one group, or null for every group of the organisation
	 * @param subjectTypeCode the type of member (PERSON, ROLE, ...)
	 * @param subjectIds the members (Integer ids), or null for all
	 * @param currentOnly true for current memberships only
	 */
	public ArrayList<AccessGroupMembersBean> selectMembersBySubjectType(DBAction action, Integer ipOrg, Integer accessGroupId, String subjectTypeCode, List<Integer> subjectIds,
			boolean currentOnly) throws Exception {
		StringBuffer sql = new StringBuffer(SELECT + " WHERE m.SubjectTypeCode = ? AND m.AccessGroupId IN (SELECT g.AccessGroupId FROM AccessGroup g WHERE g.IpOrg = ?)");
		List<Object> values = new ArrayList<Object>();
		values.add(subjectTypeCode);
		values.add(ipOrg);
		if (accessGroupId != null) {
			sql.append(" AND m.AccessGroupId = ?");
			values.add(accessGroupId);
		}
		if (subjectIds != null) {
			if (subjectIds.isEmpty()) {
				return new ArrayList<AccessGroupMembersBean>();
			}
			sql.append(" AND m.SubjectId IN (");
			StatementUtil.appendMarks(sql, subjectIds.size());
			sql.append(")");
			values.addAll(subjectIds);
		}
		if (currentOnly) {
			sql.append(" AND ").append(CURRENT);
			values.add(today());
		}
		return select(action, sql.toString(), values.toArray());
	}

	public void insertAccessGroupMembers(DBAction action, AccessGroupMembersBean bean) throws Exception {
		StatementUtil.execute(action, "INSERT INTO AccessGroupMembers (AccessGroupId, SubjectTypeCode, SubjectId, SubjectCode, ExcludeFlag, StartDate, EndDate, InternalReferenceId) VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
				bean.getAccessGroupId(), bean.getSubjectTypeCode(), bean.getSubjectId(), bean.getSubjectCode(), bean.getExcludeFlag(), bean.getStartDate(), bean.getEndDate(),
				bean.getInternalReferenceId());
	}

	/**
	 * Appends the match on the member named by the bean (group, type, id and code; a null id or
	 * code matches NULL).
	 */
	private static void appendMember(StringBuffer sql, List<Object> values, AccessGroupMembersBean bean) {
		sql.append(" WHERE AccessGroupId = ? AND SubjectTypeCode = ?");
		values.add(bean.getAccessGroupId());
		values.add(bean.getSubjectTypeCode());
		if (bean.getSubjectId() == null) {
			sql.append(" AND SubjectId IS NULL");
		} else {
			sql.append(" AND SubjectId = ?");
			values.add(bean.getSubjectId());
		}
		if (bean.getSubjectCode() == null) {
			sql.append(" AND SubjectCode IS NULL");
		} else {
			sql.append(" AND SubjectCode = ?");
			values.add(bean.getSubjectCode());
		}
	}

	/**
	 * Writes the exclude flag, dates and reference id of the member named by the bean.
	 */
	public int updateAccessGroupMembers(DBAction action, AccessGroupMembersBean bean) throws Exception {
		StringBuffer sql = new StringBuffer("UPDATE AccessGroupMembers SET ExcludeFlag = ?, StartDate = ?, EndDate = ?, InternalReferenceId = ?");
		List<Object> values = new ArrayList<Object>();
		values.add(bean.getExcludeFlag());
		values.add(bean.getStartDate());
		values.add(bean.getEndDate());
		values.add(bean.getInternalReferenceId());
		appendMember(sql, values, bean);
		return StatementUtil.execute(action, sql.toString(), values.toArray());
	}

	/**
	 * Removes the member named by the bean.
	 */
	public int deleteAccessGroupMembers(DBAction action, AccessGroupMembersBean bean) throws Exception {
		StringBuffer sql = new StringBuffer("DELETE FROM AccessGroupMembers");
		List<Object> values = new ArrayList<Object>();
		appendMember(sql, values, bean);
		return StatementUtil.execute(action, sql.toString(), values.toArray());
	}

	/**
	 * Removes every member of the group.
	 */
	public int deleteAccessGroupMembers(DBAction action, Integer accessGroupId) throws Exception {
		return StatementUtil.execute(action, "DELETE FROM AccessGroupMembers WHERE AccessGroupId = ?", accessGroupId);
	}

	/**
	 * Removes the memberships of the group in other groups.
	 */
	public int deleteAccessGroupMembersBySubject(DBAction action, Integer accessGroupId) throws Exception {
		return StatementUtil.execute(action, "DELETE FROM AccessGroupMembers WHERE SubjectTypeCode = 'GROUP' AND SubjectId = ?", accessGroupId);
	}

	/**
	 * Ends the current person memberships in the groups of the organisation.
	 * 
	 * @param ipPerson the person, or null for every person
	 * @param endDate the end date
	 */
	public int endDateUserAccessGroupMember(DBAction action, Integer ipOrg, Integer ipPerson, Date endDate) throws Exception {
		Date today = today();
		StringBuffer sql = new StringBuffer("UPDATE AccessGroupMembers m SET EndDate = ? WHERE m.SubjectTypeCode = 'PERSON' AND " + CURRENT
				+ " AND m.AccessGroupId IN (SELECT g.AccessGroupId FROM AccessGroup g WHERE g.IpOrg = ?)");
		List<Object> values = new ArrayList<Object>();
		values.add((endDate == null) ? today : endDate);
		values.add(today);
		values.add(ipOrg);
		if (ipPerson != null) {
			sql.append(" AND m.SubjectId = ?");
			values.add(ipPerson);
		}
		return StatementUtil.execute(action, sql.toString(), values.toArray());
	}
}
