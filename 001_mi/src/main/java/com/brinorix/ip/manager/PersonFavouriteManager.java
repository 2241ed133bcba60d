package com.brinorix.ip.manager;

import com.brinorix.ip.data.PersonFavouriteBean;
import com.brinorix.util.DBAction;
import com.brinorix.util.StatementUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Category;

/**
 * Reads and writes the PersonFavourite table: the items people keep. A row links a person to an item
 * (ContentTypeCode, ContentId; TextEntityId for a comment on the item, InstanceId for a bookmark of
 * it) in a role given by FavouriteTypeCode: FAVOURITE, REPORTDASHBOARD (a dashboard tab),
 * DISCUSSIONMEMBER, COMMENTSUBSCRIBE, INSIGHTFUL, USERCONNECTION, INBOX, PROFILE and so on.
 */
public class PersonFavouriteManager {

	/** Log4J instance for logging */
	static Category logger = Category.getInstance(PersonFavouriteManager.class.getName());

	private static final String COLUMNS = "f.IpPerson, f.ContentTypeCode, f.ContentId, f.FavouriteTypeCode, f.SequenceNumber, f.CreateByCode, f.CreatorId, f.InstanceId, f.TextEntityId,"
			+ " f.PortletStatusCode, f.WidthCode, f.StartDate, f.StartTimestamp, f.LastAccessDate";

	private static final String SELECT = "SELECT " + COLUMNS + " FROM PersonFavourite f WHERE 1 = 1";

	private static final String ORDER = " ORDER BY f.IpPerson, f.SequenceNumber, f.StartTimestamp";

	private ArrayList<PersonFavouriteBean> select(DBAction action, String sql, Object... values) throws Exception {
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			if (logger.isDebugEnabled()) logger.debug("PersonFavourite SELECT SQL: \n" + sql + "\n");
			ps = action.prepareStatement(sql);
			StatementUtil.bind(ps, values);
			rs = ps.executeQuery();
			ArrayList<PersonFavouriteBean> result = new ArrayList<PersonFavouriteBean>();
			while (rs.next()) {
				PersonFavouriteBean bean = new PersonFavouriteBean();
				bean.setIpPerson(StatementUtil.getInteger(rs, 1));
				bean.setContentTypeCode(rs.getString(2));
				bean.setContentId(StatementUtil.getInteger(rs, 3));
				bean.setFavouriteTypeCode(rs.getString(4));
				bean.setSequenceNumber(StatementUtil.getInteger(rs, 5));
				bean.setCreateByCode(rs.getString(6));
				bean.setCreatorId(StatementUtil.getInteger(rs, 7));
				bean.setInstanceId(StatementUtil.getInteger(rs, 8));
				bean.setTextEntityId(StatementUtil.getInteger(rs, 9));
				bean.setPortletStatusCode(rs.getString(10));
				bean.setWidthCode(rs.getString(11));
				bean.setStartDate(rs.getDate(12));
				bean.setStartTimestamp(rs.getTimestamp(13));
				bean.setLastAccessDate(rs.getDate(14));
				bean.resetEBChangeStat();
				result.add(bean);
			}
			return result;
		} catch (Exception e) {
			logger.error("Errors occured obtaining PersonFavouriteBeans: " + e.getMessage());
			logger.error("SQL Stmt: \n" + sql);
			throw e;
		} finally {
			StatementUtil.close(rs, ps);
		}
	}

	/**
	 * Appends the match on the row named by the bean: person, item, favourite type, comment and
	 * bookmark.
	 */
	private static void appendRow(StringBuffer sql, List<Object> values, PersonFavouriteBean bean) {
		StatementUtil.appendKey(sql, values, "IpPerson", bean.getIpPerson());
		StatementUtil.appendKey(sql, values, "ContentTypeCode", bean.getContentTypeCode());
		StatementUtil.appendKey(sql, values, "ContentId", bean.getContentId());
		StatementUtil.appendKey(sql, values, "FavouriteTypeCode", bean.getFavouriteTypeCode());
		StatementUtil.appendKey(sql, values, "TextEntityId", bean.getTextEntityId());
		StatementUtil.appendKey(sql, values, "InstanceId", bean.getInstanceId());
	}

	/**
	 * @param criteria person, item, favourite type, comment, bookmark and/or portlet status to
	 *            match; null values match any
	 */
	public ArrayList<PersonFavouriteBean> selectPersonFavourites(DBAction action, PersonFavouriteBean criteria) throws Exception {
		StringBuffer sql = new StringBuffer(SELECT);
		List<Object> values = new ArrayList<Object>();
		StatementUtil.appendMatch(sql, values, "f.IpPerson", criteria.getIpPerson());
		StatementUtil.appendMatch(sql, values, "f.ContentTypeCode", criteria.getContentTypeCode());
		StatementUtil.appendMatch(sql, values, "f.ContentId", criteria.getContentId());
		StatementUtil.appendMatch(sql, values, "f.FavouriteTypeCode", criteria.getFavouriteTypeCode());
		StatementUtil.appendMatch(sql, values, "f.TextEntityId", criteria.getTextEntityId());
		StatementUtil.appendMatch(sql, values, "f.InstanceId", criteria.getInstanceId());
		StatementUtil.appendMatch(sql, values, "f.PortletStatusCode", criteria.getPortletStatusCode());
		sql.append(ORDER);
		return select(action, sql.toString(), values.toArray());
	}

	/**
	 * @return the first row that matches every non-null value of the criteria, or null
	 */
	public PersonFavouriteBean selectPersonFavourite(DBAction action, PersonFavouriteBean criteria) throws Exception {
		ArrayList<PersonFavouriteBean> list = selectPersonFavourites(action, criteria);
		return list.isEmpty() ? null : list.get(0);
	}

	/**
	 * @return the person's first row of the item type and favourite type (e.g. IMAGE, PROFILE), or
	 *         null
	 */
	public PersonFavouriteBean selectPersonFavourite(DBAction action, Integer ipPerson, String contentTypeCode, String favouriteTypeCode) throws Exception {
		PersonFavouriteBean criteria = new PersonFavouriteBean();
		criteria.setIpPerson(ipPerson);
		criteria.setContentTypeCode(contentTypeCode);
		criteria.setFavouriteTypeCode(favouriteTypeCode);
		return selectPersonFavourite(action, criteria);
	}

	/**
	 * Null values match any.
	 */
	public ArrayList<PersonFavouriteBean> selectPersonFavourites(DBAction action, String contentTypeCode, Integer contentId, String favouriteTypeCode, String portletStatusCode,
			Integer ipPerson) throws Exception {
		return selectPersonFavourites(action, contentTypeCode, contentId, favouriteTypeCode, portletStatusCode, ipPerson, null);
	}

	/**
	 * Null values match any.
	 * 
	 * @param textEntityId the comment the row is about
	 */
	public ArrayList<PersonFavouriteBean> selectPersonFavourites(DBAction action, String contentTypeCode, Integer contentId, String favouriteTypeCode, String portletStatusCode,
			Integer ipPerson, Integer textEntityId) throws Exception {
		PersonFavouriteBean criteria = new PersonFavouriteBean();
		criteria.setContentTypeCode(contentTypeCode);
		criteria.setContentId(contentId);
		criteria.setFavouriteTypeCode(favouriteTypeCode);
		criteria.setPortletStatusCode(portletStatusCode);
		criteria.setIpPerson(ipPerson);
		criteria.setTextEntityId(textEntityId);
		return selectPersonFavourites(action, criteria);
	}

	/**
	 * @param ipPerson the person, or null for everyone
	 * @param from rows started at or after this time, or null
	 * @param to rows started before this time, or null
	 * @param latestFirst true for the latest started first, false in the person's order
	 */
	public ArrayList<PersonFavouriteBean> selectPersonFavourites(DBAction action, Integer ipPerson, Timestamp from, Timestamp to, boolean latestFirst) throws Exception {
		StringBuffer sql = new StringBuffer(SELECT);
		List<Object> values = new ArrayList<Object>();
		StatementUtil.appendMatch(sql, values, "f.IpPerson", ipPerson);
		if (from != null) {
			sql.append(" AND f.StartTimestamp >= ?");
			values.add(from);
		}
		if (to != null) {
			sql.append(" AND f.StartTimestamp < ?");
			values.add(to);
		}
		sql.append(latestFirst ? " ORDER BY f.StartTimestamp DESC" : ORDER);
		return select(action, sql.toString(), values.toArray());
	}

	/**
	 * @param textEntityIds the comments (Integer ids)
	 * @return the rows of the type about the comments
	 */
	public ArrayList<PersonFavouriteBean> selectPersonFavourites(DBAction action, String contentTypeCode, String favouriteTypeCode, List textEntityIds) throws Exception {
		if (textEntityIds == null || textEntityIds.isEmpty()) {
			return new ArrayList<PersonFavouriteBean>();
		}
		StringBuffer sql = new StringBuffer(SELECT + " AND f.ContentTypeCode = ? AND f.FavouriteTypeCode = ? AND f.TextEntityId IN (");
		StatementUtil.appendMarks(sql, textEntityIds.size());
		sql.append(")").append(ORDER);
		List<Object> values = new ArrayList<Object>();
		values.add(contentTypeCode);
		values.add(favouriteTypeCode);
		values.addAll(textEntityIds);
		return select(action, sql.toString(), values.toArray());
	}

	/**
	 * @return the ids of the items of the type the person keeps as the favourite type, in the
	 *         person's order
	 */
	public List<Integer> selectPersonFavouriteIds(DBAction action, Integer ipPerson, String contentTypeCode, String favouriteTypeCode) throws Exception {
		List<Integer> result = new ArrayList<Integer>();
		for (PersonFavouriteBean bean : selectPersonFavourites(action, contentTypeCode, null, favouriteTypeCode, null, ipPerson)) {
			result.add(bean.getContentId());
		}
		return result;
	}

	/**
	 * @return the rows of everyone on the item
	 */
	public ArrayList<PersonFavouriteBean> selectContentFavourites(DBAction action, Integer contentId, String contentTypeCode) throws Exception {
		return select(action, SELECT + " AND f.ContentId = ? AND f.ContentTypeCode = ?" + ORDER, contentId, contentTypeCode);
	}

	/**
	 * @return the rows on the item of the people with a current relationship to the organisation
	 */
	public ArrayList<PersonFavouriteBean> selectContentFavourites(DBAction action, Integer contentId, String contentTypeCode, Integer ipOrg) throws Exception {
		return select(action, SELECT + " AND f.ContentId = ? AND f.ContentTypeCode = ? AND f.IpPerson IN (SELECT r.IpChild FROM IpRltshp r WHERE r.IpParent = ?"
				+ " AND (r.EndDate IS NULL OR r.EndDate > ?))" + ORDER, contentId, contentTypeCode, ipOrg, new java.sql.Date(System.currentTimeMillis()));
	}

	/**
	 * @return the rows of one favourite type on the item of the people with a current relationship
	 *         to the organisation
	 */
	public ArrayList<PersonFavouriteBean> selectContentFavourites(DBAction action, Integer contentId, String contentTypeCode, Integer ipOrg, String favouriteTypeCode) throws Exception {
		ArrayList<PersonFavouriteBean> result = new ArrayList<PersonFavouriteBean>();
		for (PersonFavouriteBean bean : selectContentFavourites(action, contentId, contentTypeCode, ipOrg)) {
			if (favouriteTypeCode == null || favouriteTypeCode.equals(bean.getFavouriteTypeCode())) {
				result.add(bean);
			}
		}
		return result;
	}

	/**
	 * @param portletStatusCodes the portlet statuses to list, or null for every row
	 * @return the rows on the item, whatever their favourite type
	 */
	public List<PersonFavouriteBean> selectContentFavouritesWithIgnorePortletStatus(DBAction action, Integer contentId, String contentTypeCode, List<String> portletStatusCodes)
			throws Exception {
		if (portletStatusCodes == null) {
			return selectContentFavourites(action, contentId, contentTypeCode);
		}
		if (portletStatusCodes.isEmpty()) {
			return new ArrayList<PersonFavouriteBean>();
		}
		StringBuffer sql = new StringBuffer(SELECT + " AND f.ContentId = ? AND f.ContentTypeCode = ? AND f.PortletStatusCode IN (");
		StatementUtil.appendMarks(sql, portletStatusCodes.size());
		sql.append(")").append(ORDER);
		List<Object> values = new ArrayList<Object>();
		values.add(contentId);
		values.add(contentTypeCode);
		values.addAll(portletStatusCodes);
		return select(action, sql.toString(), values.toArray());
	}

	/**
	 * @return the rows of the person on reports of the organisation
	 */
	public ArrayList<PersonFavouriteBean> selectFavouriteReports(DBAction action, Integer ipPerson, Integer ipOrg) throws Exception {
		return select(action, SELECT + " AND f.IpPerson = ? AND f.ContentTypeCode = 'REPORT' AND f.ContentId IN (SELECT h.ReportId FROM ReportHeader h WHERE h.IpOrg = ?)" + ORDER,
				ipPerson, ipOrg);
	}

	/**
	 * @param ipPersons the people (Integer ids)
	 * @return the rows of the people on reports of the organisation
	 */
	public ArrayList<PersonFavouriteBean> selectFavouriteReports(DBAction action, List ipPersons, Integer ipOrg) throws Exception {
		if (ipPersons == null || ipPersons.isEmpty()) {
			return new ArrayList<PersonFavouriteBean>();
		}
		StringBuffer sql = new StringBuffer(SELECT + " AND f.IpPerson IN (");
		StatementUtil.appendMarks(sql, ipPersons.size());
		sql.append(") AND f.ContentTypeCode = 'REPORT' AND f.ContentId IN (SELECT h.ReportId FROM ReportHeader h WHERE h.IpOrg = ?)" + ORDER);
		List<Object> values = new ArrayList<Object>(ipPersons);
		values.add(ipOrg);
		return select(action, sql.toString(), values.toArray());
	}

	/**
	 * @return item id to the number of people holding it as the favourite type, for the items
	 *         that have any
	 */
	private Map<Integer, Integer> count(DBAction action, String contentTypeCode, String favouriteTypeCode, List<Integer> contentIds) throws Exception {
		Map<Integer, Integer> result = new HashMap<Integer, Integer>();
		if (contentIds == null || contentIds.isEmpty()) {
			return result;
		}
		StringBuffer sql = new StringBuffer("SELECT ContentId, COUNT(DISTINCT IpPerson) FROM PersonFavourite WHERE ContentTypeCode = ? AND FavouriteTypeCode = ? AND ContentId IN (");
		StatementUtil.appendMarks(sql, contentIds.size());
		sql.append(") GROUP BY ContentId");
		List<Object> values = new ArrayList<Object>();
		values.add(contentTypeCode);
		values.add(favouriteTypeCode);
		values.addAll(contentIds);
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = action.prepareStatement(sql.toString());
			StatementUtil.bind(ps, values.toArray());
			rs = ps.executeQuery();
			while (rs.next()) {
				result.put(StatementUtil.getInteger(rs, 1), Integer.valueOf(rs.getInt(2)));
			}
			return result;
		} catch (Exception e) {
			logger.error("Errors occured counting PersonFavourites: " + e.getMessage());
			logger.error("SQL Stmt: \n" + sql);
			throw e;
		} finally {
			StatementUtil.close(rs, ps);
		}
	}

	/**
	 * @return report id to the number of people with the report as a favourite
	 */
	public Map<Integer, Integer> selectFavouriteReportCounts(DBAction action, List<Integer> reportIds) throws Exception {
		return count(action, "REPORT", "FAVOURITE", reportIds);
	}

	/**
	 * @return dashboard tab id to the number of people that have the tab
	 */
	public Map<Integer, Integer> selectFavouriteDashboardCounts(DBAction action, List<Integer> groupIds) throws Exception {
		return count(action, "REPORTGROUP", "REPORTDASHBOARD", groupIds);
	}

	/**
	 * @return storyboard id to the number of people with the storyboard as a favourite
	 */
	public Map<Integer, Integer> selectFavouriteStoryboardCounts(DBAction action, List<Integer> storyboardIds) throws Exception {
		return count(action, "STORYBOARD", "FAVOURITE", storyboardIds);
	}

	/**
	 * @return discussion group id to the number of its members
	 */
	public Map<Integer, Integer> selectDiscussionGroupSubscriptionCounts(DBAction action, List<Integer> groupIds) throws Exception {
		return count(action, "DISCUSSIONGROUP", "DISCUSSIONMEMBER", groupIds);
	}

	/**
	 * @return the earliest start time of any row, or null when there are none
	 */
	public Timestamp selectMinStartTimestamp(DBAction action) throws Exception {
		PreparedStatement ps = null;
		ResultSet rs = null;
		String sql = "SELECT MIN(StartTimestamp) FROM PersonFavourite";
		try {
			ps = action.prepareStatement(sql);
			rs = ps.executeQuery();
			return rs.next() ? rs.getTimestamp(1) : null;
		} catch (Exception e) {
			logger.error("Errors occured obtaining the earliest PersonFavourite: " + e.getMessage());
			throw e;
		} finally {
			StatementUtil.close(rs, ps);
		}
	}

	public void insertPersonFavourite(DBAction action, PersonFavouriteBean bean) throws Exception {
		StatementUtil.execute(action, "INSERT INTO PersonFavourite (IpPerson, ContentTypeCode, ContentId, FavouriteTypeCode, SequenceNumber, CreateByCode, CreatorId, InstanceId, TextEntityId,"
				+ " PortletStatusCode, WidthCode, StartDate, StartTimestamp, LastAccessDate) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", bean.getIpPerson(),
				bean.getContentTypeCode(), bean.getContentId(), bean.getFavouriteTypeCode(), bean.getSequenceNumber(), bean.getCreateByCode(), bean.getCreatorId(),
				bean.getInstanceId(), bean.getTextEntityId(), bean.getPortletStatusCode(), bean.getWidthCode(), bean.getStartDate(), bean.getStartTimestamp(),
				bean.getLastAccessDate());
	}

	/**
	 * Writes the order, creator, status, width, dates of the row named by the bean.
	 */
	public int updatePersonFavourite(DBAction action, PersonFavouriteBean bean) throws Exception {
		StringBuffer sql = new StringBuffer("UPDATE PersonFavourite SET SequenceNumber = ?, CreateByCode = ?, CreatorId = ?, PortletStatusCode = ?, WidthCode = ?, StartDate = ?,"
				+ " StartTimestamp = ?, LastAccessDate = ? WHERE 1 = 1");
		List<Object> values = new ArrayList<Object>();
		values.add(bean.getSequenceNumber());
		values.add(bean.getCreateByCode());
		values.add(bean.getCreatorId());
		values.add(bean.getPortletStatusCode());
		values.add(bean.getWidthCode());
		values.add(bean.getStartDate());
		values.add(bean.getStartTimestamp());
		values.add(bean.getLastAccessDate());
		appendRow(sql, values, bean);
		return StatementUtil.execute(action, sql.toString(), values.toArray());
	}

	/**
	 * Moves the rows on an item to another item (e.g. when a dashboard tab is replaced by a new
	 * version).
	 * 
	 * @param newContentId the item the rows move to; null moves nothing
	 * @param allTypes false to move only the FAVOURITE and REPORTDASHBOARD rows
	 */
	public int updatePersonFavourites(DBAction action, String contentTypeCode, Integer contentId, Integer newContentId, boolean allTypes) throws Exception {
		if (newContentId == null) {
			return 0;
		}
		String sql = "UPDATE PersonFavourite SET ContentId = ? WHERE ContentTypeCode = ? AND ContentId = ?";
		if (!allTypes) {
			sql += " AND FavouriteTypeCode IN ('FAVOURITE', 'REPORTDASHBOARD')";
		}
		return StatementUtil.execute(action, sql, newContentId, contentTypeCode, contentId);
	}

	/**
	 * As updatePersonFavourites(DBAction, String, Integer, Integer, boolean), and first closes the
	 * gap a removed row at sequenceNumber left in the order of the rows of the same type of every
	 * person that holds the item.
	 */
	public int updatePersonFavourites(DBAction action, String contentTypeCode, Integer contentId, Integer newContentId, boolean allTypes, Integer sequenceNumber) throws Exception {
		int count = 0;
		if (sequenceNumber != null) {
			count += StatementUtil.execute(action, "UPDATE PersonFavourite SET SequenceNumber = SequenceNumber - 1 WHERE ContentTypeCode = ? AND SequenceNumber > ?"
					+ " AND IpPerson IN (SELECT h.IpPerson FROM PersonFavourite h WHERE h.ContentTypeCode = ? AND h.ContentId = ?)", contentTypeCode, sequenceNumber, contentTypeCode,
					contentId);
		}
		return count + updatePersonFavourites(action, contentTypeCode, contentId, newContentId, allTypes);
	}

	/**
	 * Removes the row named by the bean.
	 */
	public int deletePersonFavourite(DBAction action, PersonFavouriteBean bean) throws Exception {
		StringBuffer sql = new StringBuffer("DELETE FROM PersonFavourite WHERE 1 = 1");
		List<Object> values = new ArrayList<Object>();
		appendRow(sql, values, bean);
		return StatementUtil.execute(action, sql.toString(), values.toArray());
	}

	/**
	 * Removes the person's rows on the item.
	 * 
	 * @param favouriteTypeCode the favourite type, or null for every type
	 */
	public int deletePersonFavourite(DBAction action, Integer ipPerson, String contentTypeCode, Integer contentId, String favouriteTypeCode) throws Exception {
		StringBuffer sql = new StringBuffer("DELETE FROM PersonFavourite WHERE IpPerson = ? AND ContentTypeCode = ? AND ContentId = ?");
		List<Object> values = new ArrayList<Object>();
		values.add(ipPerson);
		values.add(contentTypeCode);
		values.add(contentId);
		StatementUtil.appendMatch(sql, values, "FavouriteTypeCode", favouriteTypeCode);
		return StatementUtil.execute(action, sql.toString(), values.toArray());
	}

	/**
	 * Removes everyone's rows on the item.
	 */
	public int deletePersonFavourites(DBAction action, String contentTypeCode, Integer contentId) throws Exception {
		return StatementUtil.execute(action, "DELETE FROM PersonFavourite WHERE ContentTypeCode = ? AND ContentId = ?", contentTypeCode, contentId);
	}

	/**
	 * Removes everyone's rows of one favourite type on the item.
	 */
	public int deletePersonFavourites(DBAction action, String favouriteTypeCode, String contentTypeCode, Integer contentId) throws Exception {
		return StatementUtil.execute(action, "DELETE FROM PersonFavourite WHERE FavouriteTypeCode = ? AND ContentTypeCode = ? AND ContentId = ?", favouriteTypeCode, contentTypeCode, contentId);
	}
}
