package com.brinorix.manager;

import com.brinorix.data.IpRltshpBean;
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

import org.apache.log4j.Category;

/**
 * Reads and writes the IpRltshp table: the dated relationships between parties, such as a person being
 * a STAFFMEMBER or MEMBER of an organisation or an organisation being a CUSTOMER (client) of the
 * primary organisation. A relationship is current while it has no end date or its end date lies after
 * today; ending one sets the end date (today unless another date is given) and the end reason.
 */
public class IpRltshpManager {

	/** Log4J instance for logging */
	static Category logger = Category.getInstance(IpRltshpManager.class.getName());

	private static final String SELECT = "SELECT r.IpRltshpId, r.IpParent, r.IpChild, r.RltshpTypeCode, r.RltshpLevelCode, r.StartDate, r.EndDate, r.EndReasonCode, r.PrivacyLevelCode, r.InternalReferenceId FROM IpRltshp r";

	private static final String CURRENT = "(r.EndDate IS NULL OR r.EndDate > ?)";

	private static Date today() {
		return new Date(System.currentTimeMillis());
	}

	private IpRltshpBean read(ResultSet rs) throws SQLException {
		IpRltshpBean bean = new IpRltshpBean();
		bean.setIpRltshpId(StatementUtil.getInteger(rs, 1));
		bean.setIpParent(StatementUtil.getInteger(rs, 2));
		bean.setIpChild(StatementUtil.getInteger(rs, 3));
		bean.setRltshpTypeCode(rs.getString(4));
		bean.setRltshpLevelCode(rs.getString(5));
		bean.setStartDate(rs.getDate(6));
		bean.setEndDate(rs.getDate(7));
		bean.setEndReasonCode(rs.getString(8));
		bean.setPrivacyLevelCode(rs.getString(9));
		bean.setInternalReferenceId(rs.getString(10));
		bean.resetEBChangeStat();
		return bean;
	}

	private ArrayList<IpRltshpBean> select(DBAction action, String sql, Object... values) throws Exception {
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			if (logger.isDebugEnabled()) logger.debug("IpRltshp SELECT SQL: \n" + sql + "\n");
			ps = action.prepareStatement(sql);
			StatementUtil.bind(ps, values);
			rs = ps.executeQuery();
			ArrayList<IpRltshpBean> result = new ArrayList<IpRltshpBean>();
			while (rs.next()) {
				result.add(read(rs));
			}
			return result;
		} catch (Exception e) {
			logger.error("Errors occured obtaining IpRltshpBeans: " + e.getMessage());
			logger.error("SQL Stmt: \n" + sql);
			throw e;
		} finally {
			StatementUtil.close(rs, ps);
		}
	}

	/**
	 * Appends the match on the parties, type and (when allCriteria) reference id of the bean;
	 * null values match any.
	 */
	private static void appendCriteria(StringBuffer sql, List<Object> values, IpRltshpBean criteria, boolean allCriteria) {
		if (criteria.getIpParent() != null) {
			sql.append(" AND r.IpParent = ?");
			values.add(criteria.getIpParent());
		}
		if (criteria.getIpChild() != null) {
			sql.append(" AND r.IpChild = ?");
			values.add(criteria.getIpChild());
		}
		if (allCriteria && criteria.getRltshpTypeCode() != null) {
			sql.append(" AND r.RltshpTypeCode = ?");
			values.add(criteria.getRltshpTypeCode());
		}
		if (allCriteria && criteria.getInternalReferenceId() != null) {
			sql.append(" AND r.InternalReferenceId = ?");
			values.add(criteria.getInternalReferenceId());
		}
	}

	/**
	 * @param criteria parent, child, type and reference id to match; null values match any
	 * @param allCriteria false to match on parent and child only
	 * @return the current relationships that match
	 */
	public ArrayList<IpRltshpBean> selectCurrentIpRltshps(DBAction action, IpRltshpBean criteria, boolean allCriteria) throws Exception {
		StringBuffer sql = new StringBuffer(SELECT);
		List<Object> values = new ArrayList<Object>();
		sql.append(" WHERE ").append(CURRENT);
		values.add(today());
		appendCriteria(sql, values, criteria, allCriteria);
		sql.append(" ORDER BY r.IpParent, r.IpChild, r.StartDate");
		return select(action, sql.toString(), values.toArray());
	}

	/**
	 * @return the current relationships that match every non-null value of the criteria
	 */
	public ArrayList<IpRltshpBean> selectCurrentIpRltshps(DBAction action, IpRltshpBean criteria) throws Exception {
		return selectCurrentIpRltshps(action, criteria, true);
	}

	/**
	 * @param ipParties the parties (Integer ids)
	 * @param asChild true for the relationships in which the parties are the child (e.g. the
	 *            members of organisations), false for those in which they are the parent
	 * @return the current relationships of the parties
	 */
	public ArrayList<IpRltshpBean> selectCurrentIpRltshps(DBAction action, List ipParties, boolean asChild) throws Exception {
		if (ipParties == null || ipParties.isEmpty()) {
			return new ArrayList<IpRltshpBean>();
		}
		StringBuffer sql = new StringBuffer(SELECT);
		List<Object> values = new ArrayList<Object>();
		sql.append(" WHERE ").append(CURRENT);
		values.add(today());
		sql.append(asChild ? " AND r.IpChild IN (" : " AND r.IpParent IN (");
		StatementUtil.appendMarks(sql, ipParties.size());
		sql.append(")");
		values.addAll(ipParties);
		sql.append(" ORDER BY r.IpParent, r.IpChild, r.StartDate");
		return select(action, sql.toString(), values.toArray());
	}

	/**
	 * @return the first current relationship that matches every non-null value of the criteria,
	 *         or null
	 */
	public IpRltshpBean selectCurrentIpRltshp(DBAction action, IpRltshpBean criteria) throws Exception {
		ArrayList<IpRltshpBean> list = selectCurrentIpRltshps(action, criteria, true);
		return list.isEmpty() ? null : list.get(0);
	}

	/**
	 * @param ipParent the organisation
	 * @param rltshpTypeCode the type of relationship to load, or null for every type
	 * @return child (person) id to its current relationships with the organisation
	 */
	public Map<Integer, ArrayList<IpRltshpBean>> selectChildPersonRltshpMapFull(DBAction action, Integer ipParent, String rltshpTypeCode) throws Exception {
		IpRltshpBean criteria = new IpRltshpBean();
		criteria.setIpParent(ipParent);
		criteria.setRltshpTypeCode(rltshpTypeCode);
		StringBuffer sql = new StringBuffer(SELECT);
		List<Object> values = new ArrayList<Object>();
		sql.append(" WHERE ").append(CURRENT);
		values.add(today());
		appendCriteria(sql, values, criteria, true);
		sql.append(" AND r.IpChild IN (SELECT IpPerson FROM Person)");
		Map<Integer, ArrayList<IpRltshpBean>> result = new HashMap<Integer, ArrayList<IpRltshpBean>>();
		for (IpRltshpBean bean : select(action, sql.toString(), values.toArray())) {
			ArrayList<IpRltshpBean> list = result.get(bean.getIpChild());
			if (list == null) {
				list = new ArrayList<IpRltshpBean>();
				result.put(bean.getIpChild(), list);
			}
			list.add(bean);
		}
		return result;
	}

	/**
	 * @param ipPrimaryOrg the primary organisation
	 * @param ipPerson the person
	 * @param rltshpTypeCode the type of relationship, e.g. STAFFMEMBER
	 * @return the current relationships of the type between the person and the primary organisation
	 *         or one of its current client (CUSTOMER) organisations
	 */
	public ArrayList<IpRltshpBean> selectCurrentOrgs(DBAction action, Integer ipPrimaryOrg, Integer ipPerson, String rltshpTypeCode) throws Exception {
		Date today = today();
		String sql = SELECT + " WHERE " + CURRENT + " AND r.IpChild = ? AND r.RltshpTypeCode = ? AND (r.IpParent = ? OR r.IpParent IN"
				+ " (SELECT c.IpChild FROM IpRltshp c WHERE c.IpParent = ? AND c.RltshpTypeCode = 'CUSTOMER' AND (c.EndDate IS NULL OR c.EndDate > ?))) ORDER BY r.IpParent";
		return select(action, sql, today, ipPerson, rltshpTypeCode, ipPrimaryOrg, ipPrimaryOrg, today);
	}

	/**
	 * @return the current STAFFMEMBER relationships between the person and the client
	 *         organisations of the primary organisation, that is the client organisations the
	 *         person may log on to
	 */
	public ArrayList<IpRltshpBean> selectUserLoginOrgs(DBAction action, Integer ipPrimaryOrg, Integer ipPerson) throws Exception {
		Date today = today();
		String sql = SELECT + " WHERE " + CURRENT + " AND r.IpChild = ? AND r.RltshpTypeCode = 'STAFFMEMBER' AND r.IpParent <> ? AND r.IpParent IN"
				+ " (SELECT c.IpChild FROM IpRltshp c WHERE c.IpParent = ? AND c.RltshpTypeCode = 'CUSTOMER' AND (c.EndDate IS NULL OR c.EndDate > ?)) ORDER BY r.IpParent";
		return select(action, sql, today, ipPerson, ipPrimaryOrg, ipPrimaryOrg, today);
	}

	/**
	 * Inserts the relationship; one without an id is given the next objective id first.
	 */
	public void insertIpRltshp(DBAction action, IpRltshpBean bean) throws Exception {
		if (bean.getIpRltshpId() == null) {
			bean.setIpRltshpId(SeqManager.getNextObjectiveId(action));
		}
		StatementUtil.execute(action, "INSERT INTO IpRltshp (IpRltshpId, IpParent, IpChild, RltshpTypeCode, RltshpLevelCode, StartDate, EndDate, EndReasonCode, PrivacyLevelCode, InternalReferenceId) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
				bean.getIpRltshpId(), bean.getIpParent(), bean.getIpChild(), bean.getRltshpTypeCode(), bean.getRltshpLevelCode(), bean.getStartDate(), bean.getEndDate(),
				bean.getEndReasonCode(), bean.getPrivacyLevelCode(), bean.getInternalReferenceId());
	}

	public int updateIpRltshp(DBAction action, IpRltshpBean bean) throws Exception {
		return StatementUtil.execute(action, "UPDATE IpRltshp SET IpParent = ?, IpChild = ?, RltshpTypeCode = ?, RltshpLevelCode = ?, StartDate = ?, EndDate = ?, EndReasonCode = ?, PrivacyLevelCode = ?, InternalReferenceId = ? WHERE IpRltshpId = ?",
				bean.getIpParent(), bean.getIpChild(), bean.getRltshpTypeCode(), bean.getRltshpLevelCode(), bean.getStartDate(), bean.getEndDate(), bean.getEndReasonCode(),
				bean.getPrivacyLevelCode(), bean.getInternalReferenceId(), bean.getIpRltshpId());
	}

	public int deleteIpRltshp(DBAction action, IpRltshpBean bean) throws Exception {
		return StatementUtil.execute(action, "DELETE FROM IpRltshp WHERE IpRltshpId = ?", bean.getIpRltshpId());
	}

	/**
	 * Ends the current relationships that match every non-null parent, child, type and reference
	 * id of the criteria, with the end reason of the criteria.
	 * 
	 * @param endDate the end date, or null for today
	 */
	public int endDateIpRltshpExt(DBAction action, IpRltshpBean criteria, Date endDate) throws Exception {
		Date today = today();
		StringBuffer sql = new StringBuffer("UPDATE IpRltshp r SET EndDate = ?, EndReasonCode = ? WHERE ");
		List<Object> values = new ArrayList<Object>();
		values.add((endDate == null) ? today : endDate);
		values.add(criteria.getEndReasonCode());
		sql.append(CURRENT);
		values.add(today);
		appendCriteria(sql, values, criteria, true);
		return StatementUtil.execute(action, sql.toString(), values.toArray());
	}

	/**
	 * Ends today the current relationships of the given children that match the criteria (type
	 * and, when set, parent), with the end reason of the criteria.
	 * 
	 * @param ipChildren the children (Integer ids)
	 */
	public int endDateIpRltshps(DBAction action, IpRltshpBean criteria, List ipChildren) throws Exception {
		if (ipChildren == null || ipChildren.isEmpty()) {
			return 0;
		}
		Date today = today();
		StringBuffer sql = new StringBuffer("UPDATE IpRltshp r SET EndDate = ?, EndReasonCode = ? WHERE ");
		List<Object> values = new ArrayList<Object>();
		values.add(today);
		values.add(criteria.getEndReasonCode());
		sql.append(CURRENT);
		values.add(today);
		IpRltshpBean noChild = new IpRltshpBean();
		noChild.setIpParent(criteria.getIpParent());
		noChild.setRltshpTypeCode(criteria.getRltshpTypeCode());
		noChild.setInternalReferenceId(criteria.getInternalReferenceId());
		appendCriteria(sql, values, noChild, true);
		sql.append(" AND r.IpChild IN (");
		StatementUtil.appendMarks(sql, ipChildren.size());
		sql.append(")");
		values.addAll(ipChildren);
		return StatementUtil.execute(action, sql.toString(), values.toArray());
	}

	/**
	 * Ends today the current relationships of one type between parent and child.
	 */
	public int endDateRltshps(DBAction action, Integer ipParent, Integer ipChild, String rltshpTypeCode, String endReasonCode) throws Exception {
		Date today = today();
		return StatementUtil.execute(action, "UPDATE IpRltshp r SET EndDate = ?, EndReasonCode = ? WHERE " + CURRENT + " AND r.IpParent = ? AND r.IpChild = ? AND r.RltshpTypeCode = ?",
				today, endReasonCode, today, ipParent, ipChild, rltshpTypeCode);
	}
}
