/*
 * Loads the functions of one organisation from the OrgFunction table into beans in function code
 * order, and logs then rethrows any failure of the query.
 */
package com.brinorix.manager;

import com.brinorix.data.OrgFunctionBean;
import com.brinorix.util.DBAction;
import com.brinorix.util.StatementUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import org.apache.log4j.Category;

/**
 * Reads the OrgFunction table: the functions an organisation offers to its roles.
 */
public class OrgFunctionManager {

	/** Log4J instance for logging */
	static Category logger = Category.getInstance(OrgFunctionManager.class.getName());

	/**
	 * @return the functions of the organisation ordered by code, without descriptions
	 */
	public ArrayList<OrgFunctionBean> selectOrgFunctions(DBAction action, Integer ipOrg) throws Exception {
		// The row loop reads columns by position, so this select list must keep the order IpOrg,
		// FunctionCode, FunctionTypeCode, MenuFlag.
		String sql = "SELECT IpOrg, FunctionCode, FunctionTypeCode, MenuFlag FROM OrgFunction WHERE IpOrg = ? ORDER BY FunctionCode";
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = action.prepareStatement(sql);
			StatementUtil.bind(ps, ipOrg);
			rs = ps.executeQuery();
			ArrayList<OrgFunctionBean> result = new ArrayList<OrgFunctionBean>();
			while (rs.next()) {
				OrgFunctionBean bean = new OrgFunctionBean();
				bean.setIpOrg(StatementUtil.getInteger(rs, 1));
				bean.setFunctionCode(rs.getString(2));
				bean.setFunctionTypeCode(rs.getString(3));
				bean.setMenuFlag(StatementUtil.getBoolean(rs, 4));
				bean.resetEBChangeStat();
				result.add(bean);
			}
			// An organisation with no functions yields an empty list, not null.
			return result;
		} catch (Exception e) {
			// The exception is rethrown unchanged after logging, so the caller still sees the
			// original failure.
			logger.error("Errors occured obtaining OrgFunctionBeans: " + e.getMessage());
			logger.error("SQL Stmt: \n" + sql);
			throw e;
		} finally {
			// Runs on success and on failure alike, so the result set and statement are released
			// either way.
			StatementUtil.close(rs, ps);
		}
	}
}
