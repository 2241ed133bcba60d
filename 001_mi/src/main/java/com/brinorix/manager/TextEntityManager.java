package com.brinorix.manager;

import com.brinorix.data.TextEntityBean;
import com.brinorix.mi.data.TextEntityParameterBean;
import com.brinorix.util.DBAction;
import com.brinorix.util.StatementUtil;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Category;

/**
 * Reads and writes the TextEntity table: comments, discussion posts, tasks, annotations and other
 * texts attached to a source item (SourceTypeCode, SourceId). Replies point to their parent text
 * (ParentTextId). The full text is held in TextData (see TextDataManager and TextProcess); the
 * properties of tasks are held in TextEntityParameter.
 */
public class TextEntityManager {

	/** Log4J instance for logging */
	static Category logger = Category.getInstance(TextEntityManager.class.getName());

	private static final String COLUMNS = "t.TextId, t.ParentTextId, t.IpOrg, t.IpPerson, t.TextTypeCode, t.SourceTypeCode, t.SourceId, t.StatusCode, t.AccessCode, t.SubjectLine,"
			+ " t.TruncatedText, t.TextCodexCode, t.StepCode, t.DecisionType, t.DecisionDueDate, t.CommenterRoleCode, t.ChannelCode, t.AnnotationKey, t.RelatedContentTypeCode,"
			+ " t.RelatedContentId, t.RelatedURL, t.RelatedURLTitle, t.RelatedURLThumbnailURL, t.RelatedURLThumbnailWidth, t.RelatedURLThumbnailHeight, t.LastUpdateGMTDateTime,"
			+ " t.LastUpdateDate, t.LastUpdateTime, t.LastUpdateTimestamp, t.LastActivityGMTDateTime, t.LastActivityTimestamp";

	private static final String SELECT = "SELECT " + COLUMNS + " FROM TextEntity t WHERE 1 = 1";

	private static final String ORDER = " ORDER BY t.LastUpdateGMTDateTime, t.TextId";

	private TextEntityBean read(ResultSet rs) throws SQLException {
		TextEntityBean bean = new TextEntityBean();
		int c = 0;
		bean.setTextId(StatementUtil.getInteger(rs, ++c));
		bean.setParentTextId(StatementUtil.getInteger(rs, ++c));
		bean.setIpOrg(StatementUtil.getInteger(rs, ++c));
		bean.setIpPerson(StatementUtil.getInteger(rs, ++c));
		bean.setTextTypeCode(rs.getString(++c));
		bean.setSourceTypeCode(rs.getString(++c));
		bean.setSourceId(StatementUtil.getInteger(rs, ++c));
		bean.setStatusCode(rs.getString(++c));
		bean.setAccessCode(rs.getString(++c));
		bean.setSubjectLine(rs.getString(++c));
		bean.setTruncatedText(rs.getString(++c));
		bean.setTextCodexCode(rs.getString(++c));
		bean.setStepCode(rs.getString(++c));
		bean.setDecisionType(rs.getString(++c));
		bean.setDecisionDueDate(rs.getDate(++c));
		bean.setCommenterRoleCode(rs.getString(++c));
		bean.setChannelCode(rs.getString(++c));
		bean.setAnnotationKey(rs.getString(++c));
		bean.setRelatedContentTypeCode(rs.getString(++c));
		bean.setRelatedContentId(StatementUtil.getInteger(rs, ++c));
		bean.setRelatedURL(rs.getString(++c));
		bean.setRelatedURLTitle(rs.getString(++c));
		bean.setRelatedURLThumbnailURL(rs.getString(++c));
		bean.setRelatedURLThumbnailWidth(StatementUtil.getInteger(rs, ++c));
		bean.setRelatedURLThumbnailHeight(StatementUtil.getInteger(rs, ++c));
		bean.setLastUpdateGMTDateTime(rs.getBigDecimal(++c));
		bean.setLastUpdateDate(rs.getDate(++c));
		bean.setLastUpdateTime(StatementUtil.getInteger(rs, ++c));
		bean.setLastUpdateTimestamp(rs.getTimestamp(++c));
		bean.setLastActivityGMTDateTime(rs.getBigDecimal(++c));
		bean.setLastActivityTimestamp(rs.getTimestamp(++c));
		bean.resetEBChangeStat();
		return bean;
	}

	private ArrayList<TextEntityBean> select(DBAction action, String sql, Object... values) throws Exception {
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			if (logger.isDebugEnabled()) logger.debug("TextEntity SELECT SQL: \n" + sql + "\n");
			ps = action.prepareStatement(sql);
			StatementUtil.bind(ps, values);
			rs = ps.executeQuery();
			ArrayList<TextEntityBean> result = new ArrayList<TextEntityBean>();
			while (rs.next()) {
				result.add(read(rs));
			}
			return result;
		} catch (Exception e) {
			logger.error("Errors occured obtaining TextEntityBeans: " + e.getMessage());
			logger.error("SQL Stmt: \n" + sql);
			throw e;
		} finally {
			StatementUtil.close(rs, ps);
		}
	}

	/**
	 * @return the text, or null when there is none with the id
	 */
	public TextEntityBean selectTextEntityById(DBAction action, Integer textId) throws Exception {
		ArrayList<TextEntityBean> list = select(action, SELECT + " AND t.TextId = ?", textId);
		return list.isEmpty() ? null : list.get(0);
	}

	/**
	 * Null values match any.
	 * 
	 * @param sourceId the item the texts are attached to
	 * @param sourceTypeCode the kind of item
	 * @param ipOrg the organisation
	 * @param textTypeCode the kind of text
	 * @param parentTextId the text the texts reply to
	 * @param statusCode the status of the texts
	 * @param ipPerson the author
	 */
	public ArrayList<TextEntityBean> selectTextEntities(DBAction action, Integer sourceId, String sourceTypeCode, Integer ipOrg, String textTypeCode, Integer parentTextId, String statusCode,
			Integer ipPerson) throws Exception {
		StringBuffer sql = new StringBuffer(SELECT);
		List<Object> values = new ArrayList<Object>();
		StatementUtil.appendMatch(sql, values, "t.SourceId", sourceId);
		StatementUtil.appendMatch(sql, values, "t.SourceTypeCode", sourceTypeCode);
		StatementUtil.appendMatch(sql, values, "t.IpOrg", ipOrg);
		StatementUtil.appendMatch(sql, values, "t.TextTypeCode", textTypeCode);
		StatementUtil.appendMatch(sql, values, "t.ParentTextId", parentTextId);
		StatementUtil.appendMatch(sql, values, "t.StatusCode", statusCode);
		StatementUtil.appendMatch(sql, values, "t.IpPerson", ipPerson);
		sql.append(ORDER);
		return select(action, sql.toString(), values.toArray());
	}

	/**
	 * @return the texts of one kind attached to an item of the organisation; null values match any
	 */
	public ArrayList<TextEntityBean> selectTextEntities(DBAction action, Integer sourceId, String sourceTypeCode, Integer ipOrg, String textTypeCode) throws Exception {
		return selectTextEntities(action, sourceId, sourceTypeCode, ipOrg, textTypeCode, null, null, null);
	}

	/**
	 * @return the first text that matches (null values match any), or null
	 */
	public TextEntityBean selectTextEntity(DBAction action, Integer ipOrg, Integer sourceId, String sourceTypeCode, String textTypeCode, Integer parentTextId) throws Exception {
		ArrayList<TextEntityBean> list = selectTextEntities(action, sourceId, sourceTypeCode, ipOrg, textTypeCode, parentTextId, null, null);
		return list.isEmpty() ? null : list.get(0);
	}

	/**
	 * @return the first text that matches (null values match any), or null
	 */
	public TextEntityBean selectTextEntity(DBAction action, Integer ipOrg, Integer sourceId, String sourceTypeCode, String textTypeCode, Integer ipPerson, Integer parentTextId)
			throws Exception {
		ArrayList<TextEntityBean> list = selectTextEntities(action, sourceId, sourceTypeCode, ipOrg, textTypeCode, parentTextId, null, ipPerson);
		return list.isEmpty() ? null : list.get(0);
	}

	/**
	 * @return the texts last updated at or after start and before end (GMT yyyyMMddhhmmss)
	 */
	public ArrayList<TextEntityBean> selectTextEntitiesBetweenDates(DBAction action, BigDecimal start, BigDecimal end) throws Exception {
		return select(action, SELECT + " AND t.LastUpdateGMTDateTime >= ? AND t.LastUpdateGMTDateTime < ?" + ORDER, start, end);
	}

	/**
	 * @return the texts of an item (null values match any) last updated at or after start and
	 *         before end
	 */
	public ArrayList<TextEntityBean> selectTextEntitiesBetweenDates(DBAction action, BigDecimal start, BigDecimal end, Integer sourceId, String sourceTypeCode, Integer ipOrg)
			throws Exception {
		StringBuffer sql = new StringBuffer(SELECT + " AND t.LastUpdateGMTDateTime >= ? AND t.LastUpdateGMTDateTime < ?");
		List<Object> values = new ArrayList<Object>();
		values.add(start);
		values.add(end);
		StatementUtil.appendMatch(sql, values, "t.SourceId", sourceId);
		StatementUtil.appendMatch(sql, values, "t.SourceTypeCode", sourceTypeCode);
		StatementUtil.appendMatch(sql, values, "t.IpOrg", ipOrg);
		sql.append(ORDER);
		return select(action, sql.toString(), values.toArray());
	}

	/**
	 * @param sourceIds the items (Integer ids)
	 * @param ipOrg the organisation, or null for any
	 * @return the texts attached to the items
	 */
	public ArrayList<TextEntityBean> selectTextEntitiesBySourceIds(DBAction action, Collection<Integer> sourceIds, String sourceTypeCode, Integer ipOrg) throws Exception {
		if (sourceIds == null || sourceIds.isEmpty()) {
			return new ArrayList<TextEntityBean>();
		}
		StringBuffer sql = new StringBuffer(SELECT + " AND t.SourceTypeCode = ? AND t.SourceId IN (");
		StatementUtil.appendMarks(sql, sourceIds.size());
		sql.append(")");
		List<Object> values = new ArrayList<Object>();
		values.add(sourceTypeCode);
		values.addAll(sourceIds);
		StatementUtil.appendMatch(sql, values, "t.IpOrg", ipOrg);
		sql.append(ORDER);
		return select(action, sql.toString(), values.toArray());
	}

	/**
	 * @return the discussion texts of a report
	 */
	public ArrayList<TextEntityBean> selectDiscussionTextByReport(DBAction action, Integer reportId) throws Exception {
		return select(action, SELECT + " AND t.SourceTypeCode = 'DISCUSSION_REPORT' AND t.SourceId = ?" + ORDER, reportId);
	}

	/**
	 * Lists the tasks (texts of type TASK) of an item.
	 * 
	 * @param sourceId the item, or null for any
	 * @param sourceTypeCode the kind of item, or null for any
	 * @param ipOrg the organisation
	 * @param assignedProperty the property naming the assignee (with assignedId)
	 * @param assignedId the assignee (a person or group), or null for any
	 * @param ipPersonCreated the author, or null for any
	 * @param ipPersonCreatedAssigned a person who either wrote the task or is its assignee, or null
	 * @return text id to task, in the order of the tasks
	 */
	public Map<Integer, TextEntityBean> selectTextEntitiesForTasks(DBAction action, Integer sourceId, String sourceTypeCode, Integer ipOrg, TextEntityParameterBean.Property assignedProperty,
			Integer assignedId, Integer ipPersonCreated, Integer ipPersonCreatedAssigned) throws Exception {
		StringBuffer sql = new StringBuffer(SELECT + " AND t.TextTypeCode = 'TASK'");
		List<Object> values = new ArrayList<Object>();
		StatementUtil.appendMatch(sql, values, "t.SourceId", sourceId);
		StatementUtil.appendMatch(sql, values, "t.SourceTypeCode", sourceTypeCode);
		StatementUtil.appendMatch(sql, values, "t.IpOrg", ipOrg);
		StatementUtil.appendMatch(sql, values, "t.IpPerson", ipPersonCreated);
		String assigneeProperty = (assignedProperty == null) ? "TASKIPASSIGNED" : assignedProperty.toString();
		if (assignedId != null) {
			sql.append(" AND t.TextId IN (SELECT p.TextId FROM TextEntityParameter p WHERE p.Property = ? AND p.Value = ?)");
			values.add(assigneeProperty);
			values.add(assignedId.toString());
		}
		if (ipPersonCreatedAssigned != null) {
			sql.append(" AND (t.IpPerson = ? OR t.TextId IN (SELECT p.TextId FROM TextEntityParameter p WHERE p.Property = ? AND p.Value = ?))");
			values.add(ipPersonCreatedAssigned);
			values.add(assigneeProperty);
			values.add(ipPersonCreatedAssigned.toString());
		}
		sql.append(ORDER);
		Map<Integer, TextEntityBean> result = new LinkedHashMap<Integer, TextEntityBean>();
		for (TextEntityBean bean : select(action, sql.toString(), values.toArray())) {
			result.put(bean.getTextId(), bean);
		}
		return result;
	}

	/**
	 * @return the number of tasks of the organisation, assigned to the person or one of the groups,
	 *         whose status is ASSIGNED or INPROGRESS
	 */
	public Integer selectCountOfAssignedAndInprogressTasks(DBAction action, Integer ipOrg, Integer ipPerson, Collection<Integer> accessGroupIds) throws Exception {
		List<String> assignees = new ArrayList<String>();
		if (ipPerson != null) {
			assignees.add(ipPerson.toString());
		}
		if (accessGroupIds != null) {
			for (Integer id : accessGroupIds) {
				assignees.add(id.toString());
			}
		}
		if (assignees.isEmpty()) {
			return Integer.valueOf(0);
		}
		StringBuffer sql = new StringBuffer("SELECT COUNT(*) FROM TextEntity t WHERE t.TextTypeCode = 'TASK' AND t.IpOrg = ? AND (t.StatusCode IS NULL OR t.StatusCode <> 'DELETED')"
				+ " AND t.TextId IN (SELECT a.TextId FROM TextEntityParameter a WHERE a.Property = 'TASKIPASSIGNED' AND a.Value IN (");
		StatementUtil.appendMarks(sql, assignees.size());
		sql.append(")) AND t.TextId IN (SELECT s.TextId FROM TextEntityParameter s WHERE s.Property = 'TASKSTATUS' AND s.Value IN ('ASSIGNED', 'INPROGRESS'))");
		List<Object> values = new ArrayList<Object>();
		values.add(ipOrg);
		values.addAll(assignees);
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = action.prepareStatement(sql.toString());
			StatementUtil.bind(ps, values.toArray());
			rs = ps.executeQuery();
			return Integer.valueOf(rs.next() ? rs.getInt(1) : 0);
		} catch (Exception e) {
			logger.error("Errors occured counting tasks: " + e.getMessage());
			logger.error("SQL Stmt: \n" + sql);
			throw e;
		} finally {
			StatementUtil.close(rs, ps);
		}
	}

	/**
	 * @return source id to the number of texts (not DELETED) attached to it, for the items that
	 *         have any
	 */
	private Map<Integer, Integer> count(DBAction action, String sourceTypeCode, Collection<Integer> sourceIds, Integer ipOrg) throws Exception {
		Map<Integer, Integer> result = new HashMap<Integer, Integer>();
		if (sourceIds == null || sourceIds.isEmpty()) {
			return result;
		}
		StringBuffer sql = new StringBuffer("SELECT t.SourceId, COUNT(*) FROM TextEntity t WHERE t.SourceTypeCode = ? AND (t.StatusCode IS NULL OR t.StatusCode <> 'DELETED')"
				+ " AND t.TextTypeCode <> 'STREAMPOINTER' AND t.SourceId IN (");
		StatementUtil.appendMarks(sql, sourceIds.size());
		sql.append(")");
		List<Object> values = new ArrayList<Object>();
		values.add(sourceTypeCode);
		values.addAll(sourceIds);
		StatementUtil.appendMatch(sql, values, "t.IpOrg", ipOrg);
		sql.append(" GROUP BY t.SourceId");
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
			logger.error("Errors occured counting TextEntities: " + e.getMessage());
			logger.error("SQL Stmt: \n" + sql);
			throw e;
		} finally {
			StatementUtil.close(rs, ps);
		}
	}

	/**
	 * @return report id to the number of discussion texts on it
	 */
	public Map<Integer, Integer> countReportComments(DBAction action, Collection<Integer> reportIds, Integer ipOrg) throws Exception {
		return count(action, "DISCUSSION_REPORT", reportIds, ipOrg);
	}

	/**
	 * @return storyboard id to the number of discussion texts on it
	 */
	public Map<Integer, Integer> countStoryboardComments(DBAction action, Collection<Integer> storyboardIds, Integer ipOrg) throws Exception {
		return count(action, "DISCUSSION_STORYBOARD", storyboardIds, ipOrg);
	}

	/**
	 * @return discussion group id to the number of posts in it
	 */
	public Map<Integer, Integer> countDiscussionGroupPosts(DBAction action, List<Integer> groupIds, Integer ipOrg) throws Exception {
		return count(action, "DISCUSSIONGROUP", groupIds, ipOrg);
	}

	/**
	 * @return the earliest update time (GMT yyyyMMddhhmmss) of any text, or null
	 */
	public BigDecimal selectMinLastUpdateGMTDateTime(DBAction action) throws Exception {
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = action.prepareStatement("SELECT MIN(LastUpdateGMTDateTime) FROM TextEntity");
			rs = ps.executeQuery();
			return rs.next() ? rs.getBigDecimal(1) : null;
		} finally {
			StatementUtil.close(rs, ps);
		}
	}

	public void insertTextEntity(DBAction action, TextEntityBean bean) throws Exception {
		StatementUtil.execute(action, "INSERT INTO TextEntity (" + COLUMNS.replace("t.", "") + ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
				values(bean, false));
	}

	/**
	 * Writes every value of the text known by its id.
	 */
	public int updateTextEntity(DBAction action, TextEntityBean bean) throws Exception {
		return StatementUtil.execute(action, "UPDATE TextEntity SET ParentTextId = ?, IpOrg = ?, IpPerson = ?, TextTypeCode = ?, SourceTypeCode = ?, SourceId = ?, StatusCode = ?, AccessCode = ?,"
				+ " SubjectLine = ?, TruncatedText = ?, TextCodexCode = ?, StepCode = ?, DecisionType = ?, DecisionDueDate = ?, CommenterRoleCode = ?, ChannelCode = ?, AnnotationKey = ?,"
				+ " RelatedContentTypeCode = ?, RelatedContentId = ?, RelatedURL = ?, RelatedURLTitle = ?, RelatedURLThumbnailURL = ?, RelatedURLThumbnailWidth = ?,"
				+ " RelatedURLThumbnailHeight = ?, LastUpdateGMTDateTime = ?, LastUpdateDate = ?, LastUpdateTime = ?, LastUpdateTimestamp = ?, LastActivityGMTDateTime = ?,"
				+ " LastActivityTimestamp = ? WHERE TextId = ?", values(bean, true));
	}

	/**
	 * @param idLast true to put the text id last (for an update) rather than first
	 */
	private static Object[] values(TextEntityBean b, boolean idLast) {
		Object[] v = new Object[] { b.getTextId(), b.getParentTextId(), b.getIpOrg(), b.getIpPerson(), b.getTextTypeCode(), b.getSourceTypeCode(), b.getSourceId(), b.getStatusCode(),
				b.getAccessCode(), b.getSubjectLine(), b.getTruncatedText(), b.getTextCodexCode(), b.getStepCode(), b.getDecisionType(), b.getDecisionDueDate(),
				b.getCommenterRoleCode(), b.getChannelCode(), b.getAnnotationKey(), b.getRelatedContentTypeCode(), b.getRelatedContentId(), b.getRelatedURL(),
				b.getRelatedURLTitle(), b.getRelatedURLThumbnailURL(), b.getRelatedURLThumbnailWidth(), b.getRelatedURLThumbnailHeight(), b.getLastUpdateGMTDateTime(),
				b.getLastUpdateDate(), b.getLastUpdateTime(), b.getLastUpdateTimestamp(), b.getLastActivityGMTDateTime(), b.getLastActivityTimestamp() };
		if (!idLast) {
			return v;
		}
		Object[] r = new Object[v.length];
		System.arraycopy(v, 1, r, 0, v.length - 1);
		r[v.length - 1] = v[0];
		return r;
	}

	/**
	 * Removes the text (its TextData and parameters are left to their managers).
	 */
	public int deleteTextEntityById(DBAction action, Integer textId) throws Exception {
		return StatementUtil.execute(action, "DELETE FROM TextEntity WHERE TextId = ?", textId);
	}

	/**
	 * Moves the texts of one kind of item from one item to another (e.g. from a replaced dashboard
	 * tab to its new version).
	 */
	public int updateCommentSourceId(DBAction action, Integer oldSourceId, Integer newSourceId, String sourceTypeCode) throws Exception {
		return StatementUtil.execute(action, "UPDATE TextEntity SET SourceId = ? WHERE SourceId = ? AND SourceTypeCode = ?", newSourceId, oldSourceId, sourceTypeCode);
	}
}
