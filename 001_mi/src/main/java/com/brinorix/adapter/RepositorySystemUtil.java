package com.brinorix.adapter;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.apache.log4j.Logger;

import com.brinorix.data.AccessClassListBean;
import com.brinorix.interfaces.SystemUtil;
import com.brinorix.util.Const;
import com.brinorix.util.DBAction;
import com.brinorix.util.OrgCache;
import com.brinorix.util.ResultSetUtil;

/**
 * Facts about the installation read from the repository.
 */
public class RepositorySystemUtil implements SystemUtil {

	private static final Logger logger = Logger.getLogger(RepositorySystemUtil.class);

	/**
	 * The first person (lowest id) holding a current role of the primary organisation that
	 * administers roles (function ROLEADMIN); without one, the first person holding any current
	 * role there.
	 */
	public Integer getSysAdminId(DBAction action) throws Exception {
		boolean own = (action == null);
		DBAction dba = own ? new DBAction("System administrator") : action;
		try {
			StringBuffer sql = new StringBuffer();
			sql.append("SELECT IpEmployee, RoleCode FROM StaffMemberRole\n");
			sql.append("WHERE IpAccessOrg = ? AND (EndDate IS NULL OR EndDate > ?)\n");
			sql.append("ORDER BY IpEmployee");
			PreparedStatement ps = dba.prepareStatement(sql.toString());
			ps.setInt(1, Const.UNO.intValue());
			ps.setDate(2, new java.sql.Date(System.currentTimeMillis()));
			ResultSet rs = ps.executeQuery();
			Integer first = null;
			try {
				OrgCache oc = OrgCache.getInstance();
				while (rs.next()) {
					Integer person = ResultSetUtil.getInteger(rs.getObject(1));
					if (first == null) first = person;
					for (Object o : oc.getOrgRoleFunctions(Const.UNO, rs.getString(2))) {
						if ("ROLEADMIN".equals(((AccessClassListBean) o).getFunctionName())) return person;
					}
				}
			} finally {
				dba.closeResultSet(rs);
			}
			if (first == null) logger.warn("No person holds a role of the primary organisation");
			return first;
		} finally {
			if (own) DBAction.safeDisconnect(dba, logger);
		}
	}
}
