/*
 * Rebuilds AccessGroupFlat, the stored list of person ids for each access group, from
 * AccessGroupMembers. resolve walks a group's members that are current today and turns each one
 * into people. A PERSON row gives its id, a GROUP row gives the nested group's resolved people,
 * and a ROLE row gives the current holders of that role in the organisation passed as ipOrg;
 * excluded rows are subtracted at each level. flatten replaces a group's stored rows with that set
 * and, on request, redoes every group that holds it directly or through other groups. flattenAll
 * redoes each group of one organisation.
 */
package com.brinorix.adapter;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionErrors;

import com.brinorix.interfaces.GroupFlatten;
import com.brinorix.util.DBAction;
import com.brinorix.util.ResultSetUtil;

/**
 * Resolves access groups into people (AccessGroupFlat): members of type PERSON are the person,
 * ROLE the people holding the role in the group's organisation now, GROUP the people of that
 * group; members marked as excluded are taken out. Only members current today count.
 */
public class AccessGroupFlatten implements GroupFlatten {

	private static final Logger logger = Logger.getLogger(AccessGroupFlatten.class);

	/**
	 * Rows are deleted before inserting, so people who no longer resolve disappear; the set holds
	 * each person once, so no duplicate row is written. With withParents, the groups holding this
	 * one are visited in queue order. Each is flattened without its own parent walk and its
	 * parents are queued, while done stops a group being redone or a cycle looping.
	 */
	public ActionErrors flatten(DBAction action, Integer accessGroupId, Integer ipOrg, boolean withParents) throws Exception {
		Set<Integer> people = resolve(action, accessGroupId, ipOrg, new HashSet<Integer>());
		PreparedStatement del = action.prepareStatement("DELETE FROM AccessGroupFlat WHERE AccessGroupId = ?");
		del.setInt(1, accessGroupId.intValue());
		del.executeUpdate();
		PreparedStatement ins = action.prepareStatement("INSERT INTO AccessGroupFlat (AccessGroupId, IpPerson) VALUES (?, ?)");
		for (Integer p : people) {
			ins.setInt(1, accessGroupId.intValue());
			ins.setInt(2, p.intValue());
			ins.executeUpdate();
		}
		logger.debug("Access group " + accessGroupId + " holds " + people.size() + " people");
		if (withParents) {
			Set<Integer> done = new HashSet<Integer>();
			done.add(accessGroupId);
			List<Integer> todo = parents(action, accessGroupId);
			while (!todo.isEmpty()) {
				Integer parent = todo.remove(0);
				if (done.add(parent)) {
					flatten(action, parent, ipOrg, false);
					todo.addAll(parents(action, parent));
				}
			}
		}
		return null;
	}

	/**
	 * The ids are all read and the result set closed before any flatten call runs its own
	 * statements on the same DBAction.
	 */
	public void flattenAll(DBAction action, Integer ipOrg) throws Exception {
		PreparedStatement ps = action.prepareStatement("SELECT AccessGroupId FROM AccessGroup WHERE IpOrg = ?");
		ps.setInt(1, ipOrg.intValue());
		ResultSet rs = ps.executeQuery();
		List<Integer> groups = new ArrayList<Integer>();
		try {
			while (rs.next()) {
				groups.add(ResultSetUtil.getInteger(rs.getObject(1)));
			}
		} finally {
			action.closeResultSet(rs);
		}
		for (Integer g : groups) {
			flatten(action, g, ipOrg, false);
		}
	}

	/**
	 * Returns the people of groupId as of today. visited holds the groups on the current nesting
	 * path: a group already on it yields an empty set, which stops cycles. Each group is removed
	 * on the way out, so the same group can still be reached through another branch. Example:
	 * group 10 holds PERSON 1, GROUP 20 and excluded PERSON 2, and group 20 holds PERSON 2 and 3;
	 * included is {1,2,3}, excluded is {2}, so the result is {1,3}.
	 */
	private Set<Integer> resolve(DBAction action, Integer groupId, Integer ipOrg, Set<Integer> visited) throws Exception {
		Set<Integer> included = new HashSet<Integer>();
		Set<Integer> excluded = new HashSet<Integer>();
		if (!visited.add(groupId)) return included;
		java.sql.Date today = new java.sql.Date(System.currentTimeMillis());
		StringBuffer sql = new StringBuffer();
		sql.append("SELECT SubjectTypeCode, SubjectId, SubjectCode, ExcludeFlag\n");
		sql.append("FROM AccessGroupMembers\n");
		sql.append("WHERE AccessGroupId = ?\n");
		// A member counts from its StartDate inclusive up to but not including its EndDate; a null
		// date leaves that side open.
		sql.append("AND (StartDate IS NULL OR StartDate <= ?)\n");
		sql.append("AND (EndDate IS NULL OR EndDate > ?)");
		PreparedStatement ps = action.prepareStatement(sql.toString());
		ps.setInt(1, groupId.intValue());
		ps.setDate(2, today);
		ps.setDate(3, today);
		ResultSet rs = ps.executeQuery();
		// Rows are copied into memory and the result set is closed before the loop recurses, so no
		// cursor is open while nested calls query.
		List<Object[]> members = new ArrayList<Object[]>();
		try {
			while (rs.next()) {
				members.add(new Object[] { rs.getString(1), ResultSetUtil.getInteger(rs.getObject(2)), rs.getString(3),
						ResultSetUtil.getBoolean(rs.getObject(4)) });
			}
		} finally {
			action.closeResultSet(rs);
		}
		for (Object[] m : members) {
			String type = (String) m[0];
			Set<Integer> people = new HashSet<Integer>();
			// A row of any other type, or with a null id or code, adds nobody.
			if ("PERSON".equals(type) && m[1] != null) {
				people.add((Integer) m[1]);
			} else if ("GROUP".equals(type) && m[1] != null) {
				people.addAll(resolve(action, (Integer) m[1], ipOrg, visited));
			} else if ("ROLE".equals(type) && m[2] != null) {
				people.addAll(roleHolders(action, ipOrg, (String) m[2]));
			}
			// Exclusion works only within this group: an excluded GROUP row removes all of that
			// group's resolved people here.
			if (Boolean.TRUE.equals(m[3])) excluded.addAll(people);
			else included.addAll(people);
		}
		included.removeAll(excluded);
		visited.remove(groupId);
		return included;
	}

	/**
	 * Only the role's EndDate is checked against today; the role is looked up in ipOrg for nested
	 * groups too.
	 */
	private List<Integer> roleHolders(DBAction action, Integer ipOrg, String roleCode) throws Exception {
		PreparedStatement ps = action.prepareStatement("SELECT DISTINCT IpEmployee FROM StaffMemberRole "
				+ "WHERE IpAccessOrg = ? AND RoleCode = ? AND (EndDate IS NULL OR EndDate > ?)");
		ps.setInt(1, ipOrg.intValue());
		ps.setString(2, roleCode);
		ps.setDate(3, new java.sql.Date(System.currentTimeMillis()));
		ResultSet rs = ps.executeQuery();
		List<Integer> list = new ArrayList<Integer>();
		try {
			while (rs.next()) {
				list.add(ResultSetUtil.getInteger(rs.getObject(1)));
			}
		} finally {
			action.closeResultSet(rs);
		}
		return list;
	}

	/**
	 * Lists every group holding groupId as a GROUP member, whatever the row's dates or exclusion
	 * flag; a group naming itself is skipped.
	 */
	private List<Integer> parents(DBAction action, Integer groupId) throws Exception {
		PreparedStatement ps = action.prepareStatement("SELECT DISTINCT AccessGroupId FROM AccessGroupMembers "
				+ "WHERE SubjectTypeCode = ? AND SubjectId = ?");
		ps.setString(1, "GROUP");
		ps.setInt(2, groupId.intValue());
		ResultSet rs = ps.executeQuery();
		List<Integer> list = new ArrayList<Integer>();
		try {
			while (rs.next()) {
				Integer g = ResultSetUtil.getInteger(rs.getObject(1));
				if (!groupId.equals(g)) list.add(g);
			}
		} finally {
			action.closeResultSet(rs);
		}
		return list;
	}
}
