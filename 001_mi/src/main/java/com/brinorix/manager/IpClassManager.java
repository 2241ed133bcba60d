package com.brinorix.manager;

import com.brinorix.data.IpClassBean;
import com.brinorix.util.DBAction;
import com.brinorix.util.StatementUtil;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Category;

/**
 * Reads and writes the IpClass table: the logons of people. The user id is kept split at the at sign
 * into EmailLeft and EmailRight, and is matched without regard to case. A logon is current while its
 * end date lies after today; ending a logon sets its end date to today.
 */
public class IpClassManager {

	/** Log4J instance for logging */
	static Category logger = Category.getInstance(IpClassManager.class.getName());

	private static final String SELECT = "SELECT IpClassId, IpId, EmailLeft, EmailRight, Password, CRC, StartDate, EndDate, PasswordAccessAttempts, PasswordExpired FROM IpClass";

	private static Date today() {
		return new Date(System.currentTimeMillis());
	}

	private IpClassBean read(ResultSet rs) throws SQLException {
		IpClassBean bean = new IpClassBean();
		bean.setIpClassId(StatementUtil.getInteger(rs, 1));
		bean.setIpId(StatementUtil.getInteger(rs, 2));
		bean.setEmailLeft(rs.getString(3));
		bean.setEmailRight(rs.getString(4));
		bean.setPassword(rs.getString(5));
		bean.setCRC(rs.getString(6));
		bean.setStartDate(rs.getDate(7));
		bean.setEndDate(rs.getDate(8));
		bean.setPasswordAccessAttempts(StatementUtil.getInteger(rs, 9));
		bean.setPasswordExpired(StatementUtil.getBoolean(rs, 10));
		bean.resetEBChangeStat();
		return bean;
	}

	private ArrayList<IpClassBean> select(DBAction action, String sql, Object... values) throws Exception {
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			if (logger.isDebugEnabled()) logger.debug("IpClass SELECT SQL: \n" + sql + "\n");
			ps = action.prepareStatement(sql);
			StatementUtil.bind(ps, values);
			rs = ps.executeQuery();
			ArrayList<IpClassBean> result = new ArrayList<IpClassBean>();
			while (rs.next()) {
				result.add(read(rs));
			}
			return result;
		} catch (Exception e) {
			logger.error("Errors occured obtaining IpClassBeans: " + e.getMessage());
			logger.error("SQL Stmt: \n" + sql);
			throw e;
		} finally {
			StatementUtil.close(rs, ps);
		}
	}

	/**
	 * Appends the match on the user id of the bean (EmailLeft and EmailRight, case ignored).
	 */
	private static void appendUserId(StringBuffer sql, List<Object> values, IpClassBean bean) {
		sql.append(" UPPER(EmailLeft) = ?");
		values.add(bean.getEmailLeft() == null ? null : bean.getEmailLeft().toUpperCase());
		if (bean.getEmailRight() == null) {
			sql.append(" AND EmailRight IS NULL");
		} else {
			sql.append(" AND UPPER(EmailRight) = ?");
			values.add(bean.getEmailRight().toUpperCase());
		}
	}

	/**
	 * @param criteria holds the user id (EmailLeft, EmailRight) to look for
	 * @param current true for the current logon with the user id, false for one that has ended
	 * @return the logon, or null when there is none
	 */
	public IpClassBean selectIpClass(DBAction action, IpClassBean criteria, boolean current) throws Exception {
		StringBuffer sql = new StringBuffer(SELECT);
		List<Object> values = new ArrayList<Object>();
		sql.append(" WHERE");
		appendUserId(sql, values, criteria);
		sql.append(current ? " AND EndDate > ?" : " AND EndDate <= ?");
		values.add(today());
		sql.append(" ORDER BY EndDate DESC");
		ArrayList<IpClassBean> list = select(action, sql.toString(), values.toArray());
		return list.isEmpty() ? null : list.get(0);
	}

	/**
	 * @param userId the user id, e.g. "jo@example.com" or "admin"
	 * @param current true to look at current logons only
	 * @return the logon with the user id, or null when there is none
	 */
	public IpClassBean findIpClass(DBAction action, String userId, boolean current) throws Exception {
		if (userId == null) {
			return null;
		}
		IpClassBean criteria = new IpClassBean();
		String id = userId.trim();
		int at = id.indexOf('@');
		if (at >= 0) {
			criteria.setEmailLeft(id.substring(0, at));
			criteria.setEmailRight(id.substring(at + 1));
		} else {
			criteria.setEmailLeft(id);
		}
		StringBuffer sql = new StringBuffer(SELECT);
		List<Object> values = new ArrayList<Object>();
		sql.append(" WHERE");
		appendUserId(sql, values, criteria);
		if (current) {
			sql.append(" AND EndDate > ?");
			values.add(today());
		}
		sql.append(" ORDER BY EndDate DESC");
		ArrayList<IpClassBean> list = select(action, sql.toString(), values.toArray());
		return list.isEmpty() ? null : list.get(0);
	}

	/**
	 * @param criteria the person (IpId) and/or user id to match; null values match any
	 * @return every logon that matches, current or not, latest first
	 */
	public ArrayList<IpClassBean> selectIpClasss(DBAction action, IpClassBean criteria) throws Exception {
		return selectMatching(action, criteria, false);
	}

	/**
	 * @param criteria the person (IpId) and/or user id to match; null values match any
	 * @return the current logons that match
	 */
	public ArrayList<IpClassBean> selectCurrentIpClasss(DBAction action, IpClassBean criteria) throws Exception {
		return selectMatching(action, criteria, true);
	}

	private ArrayList<IpClassBean> selectMatching(DBAction action, IpClassBean criteria, boolean current) throws Exception {
		StringBuffer sql = new StringBuffer(SELECT);
		List<Object> values = new ArrayList<Object>();
		String glue = " WHERE";
		if (criteria.getIpId() != null) {
			sql.append(glue).append(" IpId = ?");
			values.add(criteria.getIpId());
			glue = " AND";
		}
		if (criteria.getEmailLeft() != null) {
			sql.append(glue);
			appendUserId(sql, values, criteria);
			glue = " AND";
		}
		if (current) {
			sql.append(glue).append(" EndDate > ?");
			values.add(today());
		}
		sql.append(" ORDER BY EndDate DESC, StartDate DESC");
		return select(action, sql.toString(), values.toArray());
	}

	/**
	 * @param current true for the current logons only
	 * @return the logons of the person, latest first
	 */
	public ArrayList<IpClassBean> selectIpClasss(DBAction action, Integer ipId, boolean current) throws Exception {
		IpClassBean criteria = new IpClassBean();
		criteria.setIpId(ipId);
		return selectMatching(action, criteria, current);
	}

	/**
	 * @param userIds user ids (Strings, "left@right" or "left"; case ignored)
	 * @param current true for the current logons only
	 * @return the logons with any of the user ids
	 */
	public ArrayList<IpClassBean> selectIpClasses(DBAction action, List userIds, boolean current) throws Exception {
		if (userIds == null || userIds.isEmpty()) {
			return new ArrayList<IpClassBean>();
		}
		StringBuffer sql = new StringBuffer(SELECT);
		List<Object> values = new ArrayList<Object>();
		sql.append(" WHERE (");
		String glue = "";
		for (Object userId : userIds) {
			IpClassBean criteria = new IpClassBean();
			String id = String.valueOf(userId).trim();
			int at = id.indexOf('@');
			criteria.setEmailLeft(at >= 0 ? id.substring(0, at) : id);
			criteria.setEmailRight(at >= 0 ? id.substring(at + 1) : null);
			sql.append(glue).append("(");
			appendUserId(sql, values, criteria);
			sql.append(")");
			glue = " OR ";
		}
		sql.append(")");
		if (current) {
			sql.append(" AND EndDate > ?");
			values.add(today());
		}
		sql.append(" ORDER BY EndDate DESC");
		return select(action, sql.toString(), values.toArray());
	}

	/**
	 * @return the failed logon attempts counted on the current logon of the person, or null when
	 *         the person has no current logon
	 */
	public Integer selectIpClassAccessAttempts(DBAction action, Integer ipId) throws Exception {
		ArrayList<IpClassBean> list = selectIpClasss(action, ipId, true);
		if (list.isEmpty()) {
			return null;
		}
		Integer attempts = list.get(0).getPasswordAccessAttempts();
		return (attempts == null) ? Integer.valueOf(0) : attempts;
	}

	/**
	 * Inserts the logon; a logon without an id is given the next objective id first.
	 */
	public void insertIpClass(DBAction action, IpClassBean bean) throws Exception {
		if (bean.getIpClassId() == null) {
			bean.setIpClassId(SeqManager.getNextObjectiveId(action));
		}
		StatementUtil.execute(action, "INSERT INTO IpClass (IpClassId, IpId, EmailLeft, EmailRight, Password, CRC, StartDate, EndDate, PasswordAccessAttempts, PasswordExpired) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
				bean.getIpClassId(), bean.getIpId(), bean.getEmailLeft(), bean.getEmailRight(), bean.getPassword(), bean.getCRC(), bean.getStartDate(), bean.getEndDate(),
				bean.getPasswordAccessAttempts(), bean.getPasswordExpired());
	}

	/**
	 * Writes the user id, password, check sum and dates of the logon.
	 */
	public int updateIpClass(DBAction action, IpClassBean bean) throws Exception {
		return StatementUtil.execute(action, "UPDATE IpClass SET IpId = ?, EmailLeft = ?, EmailRight = ?, Password = ?, CRC = ?, StartDate = ?, EndDate = ? WHERE IpClassId = ?",
				bean.getIpId(), bean.getEmailLeft(), bean.getEmailRight(), bean.getPassword(), bean.getCRC(), bean.getStartDate(), bean.getEndDate(), bean.getIpClassId());
	}

	/**
	 * Writes a new password (and the check sum over it) of the logon.
	 */
	public int updateIpClassPassword(DBAction action, IpClassBean bean) throws Exception {
		return StatementUtil.execute(action, "UPDATE IpClass SET Password = ?, CRC = ? WHERE IpClassId = ?", bean.getPassword(), bean.getCRC(), bean.getIpClassId());
	}

	/**
	 * Sets the count of failed logon attempts on the current logons of the person.
	 */
	public int updateIpClassAccessAttempts(DBAction action, Integer ipId, Integer attempts) throws Exception {
		return StatementUtil.execute(action, "UPDATE IpClass SET PasswordAccessAttempts = ? WHERE IpId = ? AND EndDate > ?", attempts, ipId, today());
	}

	/**
	 * Marks the password of the current logons of the person as expired (the person must change it
	 * at the next logon) or not.
	 */
	public int updateIpClassPasswordExpired(DBAction action, Integer ipId, boolean expired) throws Exception {
		return StatementUtil.execute(action, "UPDATE IpClass SET PasswordExpired = ? WHERE IpId = ? AND EndDate > ?", Boolean.valueOf(expired), ipId, today());
	}

	/**
	 * Ends the current logons of the person today.
	 */
	public int updateIpClassEndDate(DBAction action, Integer ipId) throws Exception {
		Date today = today();
		return StatementUtil.execute(action, "UPDATE IpClass SET EndDate = ? WHERE IpId = ? AND EndDate > ?", today, ipId, today);
	}

	/**
	 * Ends the current logons of the people.
	 * 
	 * @param ipIds the people (Integer ids)
	 * @param endDate the end date, or null for today
	 */
	public int updateIpClassEndDate(DBAction action, List ipIds, Date endDate) throws Exception {
		if (ipIds == null || ipIds.isEmpty()) {
			return 0;
		}
		Date today = today();
		StringBuffer sql = new StringBuffer("UPDATE IpClass SET EndDate = ? WHERE EndDate > ? AND IpId IN (");
		StatementUtil.appendMarks(sql, ipIds.size());
		sql.append(")");
		Object[] values = new Object[ipIds.size() + 2];
		values[0] = (endDate == null) ? today : endDate;
		values[1] = today;
		for (int i = 0; i < ipIds.size(); i++) {
			values[i + 2] = ipIds.get(i);
		}
		return StatementUtil.execute(action, sql.toString(), values);
	}

	/**
	 * Removes the logon.
	 */
	public int deleteIpClass(DBAction action, IpClassBean bean) throws Exception {
		if (bean.getIpClassId() != null) {
			return StatementUtil.execute(action, "DELETE FROM IpClass WHERE IpClassId = ?", bean.getIpClassId());
		}
		StringBuffer sql = new StringBuffer("DELETE FROM IpClass WHERE IpId = ? AND");
		List<Object> values = new ArrayList<Object>();
		values.add(bean.getIpId());
		appendUserId(sql, values, bean);
		return StatementUtil.execute(action, sql.toString(), values.toArray());
	}
}
