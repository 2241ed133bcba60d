/*
 * Reads the functions each role holds, with their access letters, and writes them back row by row.
 * A read filters by organisation and role, takes the function type from OrgFunction, then adds
 * short and long descriptions from the SECFN reference codes. Writing adds one row, and removing
 * drops every row of a role.
 */
package com.brinorix.manager;

import com.brinorix.data.AccessClassListBean;
import com.brinorix.data.ReferenceCodeDescBean;
import com.brinorix.util.DBAction;
import com.brinorix.util.StatementUtil;
import com.brinorix.util.LanguageInfoImpl;
import com.brinorix.util.RefCodeList;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Category;

/**
 * Reads and writes the AccessClassList table: the functions each role holds and the access letters
 * granted on each. Functions are listed with the type of the function (OrgFunction) and its
 * descriptions (the SECFN reference codes).
 */
public class AccessClassListManager {

	/** Log4J instance for logging */
	static Category logger = Category.getInstance(AccessClassListManager.class.getName());

	/**
	 * The outer join keeps functions with no OrgFunction row, whose type then reads as null; the
	 * column order is the one the reads below use.
	 */
	private static final String SELECT = "SELECT a.IpOrg, a.RoleCode, a.ACLSeqNbr, a.FunctionName, a.AccessLevelCode, a.SortOrder, f.FunctionTypeCode"
			+ " FROM AccessClassList a LEFT OUTER JOIN OrgFunction f ON f.IpOrg = a.IpOrg AND f.FunctionCode = a.FunctionName";

	/**
	 * @param criteria the organisation and role (null values match any)
	 * @return the functions of the role in the order of ACLSeqNbr
	 */
	public ArrayList<AccessClassListBean> selectAccessClassLists(DBAction action, AccessClassListBean criteria) throws Exception {
		StringBuffer sql = new StringBuffer(SELECT);
		List<Object> values = new ArrayList<Object>();
		// The glue turns to AND once a condition is written; organisation 5 and role ADM give "
		// WHERE a.IpOrg = ? AND a.RoleCode = ?" with values [5, ADM], and with both null every row
		// is read.
		String glue = " WHERE ";
		// criteria itself must not be null, as it is read here.
		if (criteria.getIpOrg() != null) {
			sql.append(glue).append("a.IpOrg = ?");
			values.add(criteria.getIpOrg());
			glue = " AND ";
		}
		if (criteria.getRoleCode() != null) {
			sql.append(glue).append("a.RoleCode = ?");
			values.add(criteria.getRoleCode());
		}
		// Rows group by organisation and role before ACLSeqNbr, so several roles come out one
		// after another.
		sql.append(" ORDER BY a.IpOrg, a.RoleCode, a.ACLSeqNbr");
		PreparedStatement ps = null;
		ResultSet rs = null;
		ArrayList<AccessClassListBean> result = new ArrayList<AccessClassListBean>();
		try {
			ps = action.prepareStatement(sql.toString());
			StatementUtil.bind(ps, values.toArray());
			rs = ps.executeQuery();
			while (rs.next()) {
				AccessClassListBean bean = new AccessClassListBean();
				bean.setIpOrg(StatementUtil.getInteger(rs, 1));
				bean.setRoleCode(rs.getString(2));
				bean.setACLSeqNbr(StatementUtil.getInteger(rs, 3));
				bean.setFunctionName(rs.getString(4));
				bean.setAccessLevelCode(rs.getString(5));
				bean.setSortOrder(StatementUtil.getInteger(rs, 6));
				bean.setFunctionTypeCode(rs.getString(7));
				result.add(bean);
			}
		} catch (Exception e) {
			logger.error("Errors occured obtaining AccessClassListBeans: " + e.getMessage());
			logger.error("SQL Stmt: \n" + sql);
			// The error is logged with the statement and thrown again; the finally block still
			// closes the result set and statement.
			throw e;
		} finally {
			StatementUtil.close(rs, ps);
		}
		// The reference codes are read only when a function was found.
		if (!result.isEmpty()) {
			Map<String, ReferenceCodeDescBean> descriptions = new HashMap<String, ReferenceCodeDescBean>();
			List<ReferenceCodeDescBean> functionCodes = RefCodeList.getInstance(new LanguageInfoImpl(null, false)).getLongDescriptions(action, "SECFN");
			if (functionCodes != null) {
				for (ReferenceCodeDescBean rcdb : functionCodes) {
					if (rcdb.getRefCode() != null) {
						// Codes and function names are both upper-cased, so UserAdmin matches a
						// code USERADMIN; codes with no value are skipped.
						descriptions.put(rcdb.getRefCode().toUpperCase(), rcdb);
					}
				}
			}
			for (AccessClassListBean bean : result) {
				ReferenceCodeDescBean rcdb = (bean.getFunctionName() == null) ? null : descriptions.get(bean.getFunctionName().toUpperCase());
				// A function with no SECFN code keeps its descriptions unset.
				if (rcdb != null) {
					bean.setFunctionDescription(rcdb.getShortDescription());
					bean.setLongDescription(rcdb.getLongDescription());
				}
				bean.resetEBChangeStat();
			}
		}
		return result;
	}

	/**
	 * Only table columns are written; the function type and descriptions come from the join and
	 * the reference codes on reading.
	 */
	public void insertAccessClassList(DBAction action, AccessClassListBean bean) throws Exception {
		StatementUtil.execute(action, "INSERT INTO AccessClassList (IpOrg, RoleCode, ACLSeqNbr, FunctionName, AccessLevelCode, SortOrder) VALUES (?, ?, ?, ?, ?, ?)",
				bean.getIpOrg(), bean.getRoleCode(), bean.getACLSeqNbr(), bean.getFunctionName(), bean.getAccessLevelCode(), bean.getSortOrder());
	}

	/**
	 * Removes every function of the role of the organisation named by the bean.
	 */
	public int deleteAccessClassLists(DBAction action, AccessClassListBean bean) throws Exception {
		// Returns the number of rows removed, 0 when the role held none.
		return StatementUtil.execute(action, "DELETE FROM AccessClassList WHERE IpOrg = ? AND RoleCode = ?", bean.getIpOrg(), bean.getRoleCode());
	}
}
