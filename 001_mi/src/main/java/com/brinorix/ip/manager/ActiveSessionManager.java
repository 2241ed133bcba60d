/*
 * Maps rows of the ActiveSession table to ActiveSessionBean objects and writes beans back, running
 * every statement on the DBAction the caller passes in. Every read goes through the private select
 * helper, which prepares and binds the query through StatementUtil, copies the twelve columns of
 * SELECT into a bean by position, and closes the result set and statement. Writes go through
 * StatementUtil.execute. The update and delete methods return the count it gives back; they match
 * on SessionId, except the host-wide delete.
 */
package com.brinorix.ip.manager;

import com.brinorix.ip.data.ActiveSessionBean;
import com.brinorix.util.DBAction;
import com.brinorix.util.StatementUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import org.apache.log4j.Category;

/**
 * Reads and writes the ActiveSession table: sessions (web service sessions and the front-end sessions
 * of the nodes of a cluster) kept in the repository so that other nodes and restarts find them.
 */
public class ActiveSessionManager {

	/** Log4J instance for logging */
	static Category logger = Category.getInstance(ActiveSessionManager.class.getName());

	/**
	 * select reads these columns by position from 1 to 12, so adding or reordering a column here
	 * means changing the getters in select as well.
	 */
	private static final String SELECT = "SELECT s.SessionId, s.SessionTypeCode, s.SessionCode, s.SessionData, s.CheckSum, s.EntityTypeCode, s.EntityId, s.OrganisationId, s.Host, s.CreationTime,"
			+ " s.DeletionTime, s.DeletionCode FROM ActiveSession s";

	/**
	 * The values bind in order to the ? marks of sql, so callers must pass exactly one value per
	 * mark.
	 */
	private ArrayList<ActiveSessionBean> select(DBAction action, String sql, Object... values) throws Exception {
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			// The level check avoids building the logged string when debug output is off.
			if (logger.isDebugEnabled()) logger.debug("ActiveSession SELECT SQL: \n" + sql + "\n");
			ps = action.prepareStatement(sql);
			StatementUtil.bind(ps, values);
			rs = ps.executeQuery();
			ArrayList<ActiveSessionBean> result = new ArrayList<ActiveSessionBean>();
			while (rs.next()) {
				ActiveSessionBean bean = new ActiveSessionBean();
				bean.setSessionId(rs.getString(1));
				bean.setSessionTypeCode(rs.getString(2));
				bean.setSessionCode(rs.getString(3));
				bean.setSessionData(rs.getString(4));
				bean.setCheckSum(rs.getString(5));
				bean.setEntityTypeCode(rs.getString(6));
				bean.setEntityId(StatementUtil.getInteger(rs, 7));
				bean.setOrganisationId(StatementUtil.getInteger(rs, 8));
				bean.setHost(rs.getString(9));
				bean.setCreationTime(rs.getTimestamp(10));
				bean.setDeletionTime(rs.getTimestamp(11));
				bean.setDeletionCode(rs.getString(12));
				bean.resetEBChangeStat();
				result.add(bean);
			}
			return result;
		} catch (Exception e) {
			logger.error("Errors occured obtaining ActiveSessionBeans: " + e.getMessage());
			logger.error("SQL Stmt: \n" + sql);
			throw e;
		} finally {
			// Runs on success and failure alike, so the statement is never left open after an
			// error.
			StatementUtil.close(rs, ps);
		}
	}

	/**
	 * @return the session with the id of the bean, or null
	 */
	public ActiveSessionBean selectActiveSession(DBAction action, ActiveSessionBean criteria) throws Exception {
		// Only the first row is used if several share the SessionId.
		ArrayList<ActiveSessionBean> list = select(action, SELECT + " WHERE s.SessionId = ?", criteria.getSessionId());
		return list.isEmpty() ? null : list.get(0);
	}

	/**
	 * @return the sessions of the type and code (e.g. SESSION, FRONTEND), ordered by the name of the
	 *         person they belong to
	 */
	public ArrayList<ActiveSessionBean> selectActiveSessionsWithNames(DBAction action, String sessionTypeCode, String sessionCode) throws Exception {
		// The outer join keeps sessions whose EntityId has no Person row, so they are still
		// listed. The join sits between FROM and WHERE, which is why it is appended straight after
		// SELECT.
		return select(action, SELECT + " LEFT OUTER JOIN Person p ON p.IpPerson = s.EntityId WHERE s.SessionTypeCode = ? AND s.SessionCode = ? ORDER BY p.LastName, p.FirstName, s.CreationTime",
				sessionTypeCode, sessionCode);
	}

	public void insertActiveSession(DBAction action, ActiveSessionBean bean) throws Exception {
		// The value order must follow the column list, with SessionId first.
		StatementUtil.execute(action, "INSERT INTO ActiveSession (SessionId, SessionTypeCode, SessionCode, SessionData, CheckSum, EntityTypeCode, EntityId, OrganisationId, Host, CreationTime, DeletionTime,"
				+ " DeletionCode) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", bean.getSessionId(), bean.getSessionTypeCode(), bean.getSessionCode(), bean.getSessionData(),
				bean.getCheckSum(), bean.getEntityTypeCode(), bean.getEntityId(), bean.getOrganisationId(), bean.getHost(), bean.getCreationTime(), bean.getDeletionTime(),
				bean.getDeletionCode());
	}

	public int updateActiveSession(DBAction action, ActiveSessionBean bean) throws Exception {
		// SessionId is bound last because it fills the WHERE mark. Every other column is
		// overwritten, including with nulls taken from the bean.
		return StatementUtil.execute(action, "UPDATE ActiveSession SET SessionTypeCode = ?, SessionCode = ?, SessionData = ?, CheckSum = ?, EntityTypeCode = ?, EntityId = ?, OrganisationId = ?, Host = ?,"
				+ " CreationTime = ?, DeletionTime = ?, DeletionCode = ? WHERE SessionId = ?", bean.getSessionTypeCode(), bean.getSessionCode(), bean.getSessionData(), bean.getCheckSum(),
				bean.getEntityTypeCode(), bean.getEntityId(), bean.getOrganisationId(), bean.getHost(), bean.getCreationTime(), bean.getDeletionTime(), bean.getDeletionCode(),
				bean.getSessionId());
	}

	public int deleteActiveSession(DBAction action, ActiveSessionBean bean) throws Exception {
		// Returns 0 when no row has that SessionId.
		return StatementUtil.execute(action, "DELETE FROM ActiveSession WHERE SessionId = ?", bean.getSessionId());
	}

	/**
	 * Removes the sessions of a type and code that were held by the host (e.g. when the node
	 * starts again).
	 */
	public int deleteActiveSessionByHost(DBAction action, String host, String sessionTypeCode, String sessionCode) throws Exception {
		// A row is removed only when host, type and code all match.
		return StatementUtil.execute(action, "DELETE FROM ActiveSession WHERE Host = ? AND SessionTypeCode = ? AND SessionCode = ?", host, sessionTypeCode, sessionCode);
	}
}
