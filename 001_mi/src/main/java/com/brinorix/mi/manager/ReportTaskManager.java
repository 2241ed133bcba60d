/*
 * Maps ReportTask table rows to ReportTaskBean objects and back with plain JDBC, through the
 * DBAction the caller supplies. Both selects share one column list, and readTask reads each row by
 * position in that list, so the list, readTask and the bean constructor must stay in step. Insert
 * and update bind every column from the bean, and setInteger turns null Integer fields into SQL
 * NULL. The class keeps no state beyond its logger, so each call stands alone.
 */
package com.brinorix.mi.manager;

import com.brinorix.mi.data.ReportTaskBean;
import com.brinorix.util.DBAction;
import com.brinorix.util.ResultSetUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * Reads and writes ReportTask rows through the DBAction the caller passes in. Values are bound as
 * parameters. Failures are logged together with the SQL and rethrown unchanged.
 */
public class ReportTaskManager {
	private static final String cvsId = "$Id$";
	private static final Logger logger = Logger.getLogger(ReportTaskManager.class.getName());

	// The column list every SELECT uses; the order is that of the ReportTaskBean constructor.
	private static final String SELECT_COLUMNS =
		"SELECT TaskId, TaskType, RunType, RefreshCode, SubjectTypeCode, SubjectId, TextId,\n" +
		"   RequestorId, StartDate, EndDate, StatusCode, PriorityCode, ShortDescription, AllocateToId\n" +
		"FROM ReportTask\n";

	/**
	 * The task with the TaskId of the given bean, or null when there is none.
	 */
	public ReportTaskBean selectReportTask(DBAction dba, ReportTaskBean criteria) throws Exception {
		StringBuffer sql = new StringBuffer(1024);
		ResultSet rs = null;

		logger.debug("Entering method selectReportTask()");

		try {
			sql.append(SELECT_COLUMNS);
			sql.append("WHERE TaskId = ?");

			// The guard keeps the SQL string from being built for a message that would be dropped
			// when debug logging is off.
			if (logger.isDebugEnabled()) {
				logger.debug("ReportTask SELECT SQL: \n" + sql.toString() + "\n");
			}

			PreparedStatement ps = dba.prepareStatement(sql.toString());
			// A null TaskId is bound as SQL NULL, and TaskId = NULL matches no row, so the method
			// then returns null instead of throwing.
			setInteger(ps, 1, criteria.getTaskId());
			rs = ps.executeQuery();

			ReportTaskBean task = null;
			// Only the first matching row is read; any further rows are ignored.
			if (rs.next()) {
				task = readTask(rs);
			}
			logger.debug("Method selectReportTask() completed successfully");
			return task;
		} catch (Exception e) {
			logger.error("Errors occured obtaining ReportTaskBean: " + e.getMessage());
			logger.error("SQL Stmt: \n" + sql.toString());
			throw e;
		} finally {
			dba.closeResultSet(rs);
		}
	}

	/**
	 * The tasks of a type on a kind of subject, in TaskId order. A null subject id matches every
	 * subject.
	 */
	public ArrayList<ReportTaskBean> selectReportTasks(DBAction dba, String taskType, String subjectTypeCode,
			Integer subjectId) throws Exception {
		return selectReportTasks(dba, taskType, subjectTypeCode, subjectId, null);
	}

	/**
	 * As above; a report id, when given, keeps only the tasks that run from that report (RunType
	 * REPORT, the report id held in TextId).
	 */
	public ArrayList<ReportTaskBean> selectReportTasks(DBAction dba, String taskType, String subjectTypeCode,
			Integer subjectId, Integer reportId) throws Exception {
		StringBuffer sql = new StringBuffer(1024);
		ResultSet rs = null;

		logger.debug("Entering method selectReportTasks()");

		try {
			sql.append(SELECT_COLUMNS);
			sql.append("WHERE TaskType = ?\n");
			sql.append("AND SubjectTypeCode = ?\n");
			// Placeholders appended here and the bindings below must follow the same conditions in
			// the same order; for example, with subjectId null and reportId 7 the SQL has three
			// placeholders, and 7 is bound at index 3.
			if (subjectId != null) {
				sql.append("AND SubjectId = ?\n");
			}
			if (reportId != null) {
				// RunType is fixed in the SQL text rather than bound, so only TextId takes a
				// parameter for the report filter.
				sql.append("AND RunType = 'REPORT'\n");
				sql.append("AND TextId = ?\n");
			}
			// Without ORDER BY the database may return rows in any order, so callers that rely on
			// TaskId order depend on this line.
			sql.append("ORDER BY TaskId");

			if (logger.isDebugEnabled()) {
				logger.debug("ReportTask SELECT SQL: \n" + sql.toString() + "\n");
			}

			PreparedStatement ps = dba.prepareStatement(sql.toString());
			// The index counter advances only for the placeholders actually appended, which keeps
			// positions right for all four combinations of null and non-null subjectId and
			// reportId.
			int index = 1;
			ps.setString(index++, taskType);
			ps.setString(index++, subjectTypeCode);
			if (subjectId != null) {
				setInteger(ps, index++, subjectId);
			}
			if (reportId != null) {
				setInteger(ps, index++, reportId);
			}
			rs = ps.executeQuery();

			// No match gives an empty list, never null.
			ArrayList<ReportTaskBean> tasks = new ArrayList<ReportTaskBean>();
			while (rs.next()) {
				tasks.add(readTask(rs));
			}
			logger.debug("Method selectReportTasks() completed successfully");
			logger.debug(tasks.size() + " rows returned");
			return tasks;
		} catch (Exception e) {
			logger.error("Errors occured obtaining ReportTaskBeans: " + e.getMessage());
			logger.error("SQL Stmt: \n" + sql.toString());
			throw e;
		} finally {
			dba.closeResultSet(rs);
		}
	}

	/**
	 * Inserts one task row as given.
	 */
	public void insertReportTask(DBAction dba, ReportTaskBean task) throws Exception {
		StringBuffer sql = new StringBuffer(1024);

		logger.debug("Entering method insertReportTask()");

		try {
			sql.append("INSERT INTO ReportTask (\n");
			sql.append("   TaskId, TaskType, RunType, RefreshCode, SubjectTypeCode, SubjectId, TextId,\n");
			sql.append("   RequestorId, StartDate, EndDate, StatusCode, PriorityCode, ShortDescription, AllocateToId)\n");
			sql.append("VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");

			if (logger.isDebugEnabled()) {
				logger.debug("ReportTask INSERT SQL: \n" + sql.toString() + "\n");
			}

			PreparedStatement ps = dba.prepareStatement(sql.toString());
			// Bind positions follow the INSERT column list one to one; a column added there needs
			// a matching bind at the same position.
			setInteger(ps, 1, task.getTaskId());
			ps.setString(2, task.getTaskType());
			ps.setString(3, task.getRunType());
			ps.setString(4, task.getRefreshCode());
			ps.setString(5, task.getSubjectTypeCode());
			setInteger(ps, 6, task.getSubjectId());
			setInteger(ps, 7, task.getTextId());
			setInteger(ps, 8, task.getRequestorId());
			ps.setDate(9, task.getStartDate());
			ps.setDate(10, task.getEndDate());
			ps.setString(11, task.getStatusCode());
			ps.setString(12, task.getPriorityCode());
			ps.setString(13, task.getShortDescription());
			setInteger(ps, 14, task.getAllocateToId());
			// TaskId is written from the bean and not generated here, so the caller must set it
			// before inserting.
			ps.executeUpdate();

			logger.debug("Method insertReportTask() completed successfully");
		} catch (Exception e) {
			logger.error("Errors occured inserting into ReportTask: " + e.getMessage());
			logger.error("SQL Stmt: \n" + sql.toString());
			throw e;
		}
	}

	/**
	 * Writes every column of one task, found by TaskId. Returns the number of rows updated.
	 */
	public int updateReportTask(DBAction dba, ReportTaskBean task) throws Exception {
		StringBuffer sql = new StringBuffer(1024);
		int rows = 0;

		logger.debug("Entering method updateReportTask()");

		try {
			sql.append("UPDATE ReportTask SET\n");
			sql.append("   TaskType = ?, RunType = ?, RefreshCode = ?, SubjectTypeCode = ?, SubjectId = ?,\n");
			sql.append("   TextId = ?, RequestorId = ?, StartDate = ?, EndDate = ?, StatusCode = ?,\n");
			sql.append("   PriorityCode = ?, ShortDescription = ?, AllocateToId = ?\n");
			sql.append("WHERE TaskId = ?");

			if (logger.isDebugEnabled()) {
				logger.debug("ReportTask UPDATE SQL: \n" + sql.toString() + "\n");
			}

			PreparedStatement ps = dba.prepareStatement(sql.toString());
			ps.setString(1, task.getTaskType());
			ps.setString(2, task.getRunType());
			ps.setString(3, task.getRefreshCode());
			ps.setString(4, task.getSubjectTypeCode());
			setInteger(ps, 5, task.getSubjectId());
			setInteger(ps, 6, task.getTextId());
			setInteger(ps, 7, task.getRequestorId());
			ps.setDate(8, task.getStartDate());
			ps.setDate(9, task.getEndDate());
			ps.setString(10, task.getStatusCode());
			ps.setString(11, task.getPriorityCode());
			ps.setString(12, task.getShortDescription());
			setInteger(ps, 13, task.getAllocateToId());
			// TaskId is bound last, at 14, because its placeholder sits in the WHERE clause after
			// the 13 SET placeholders.
			setInteger(ps, 14, task.getTaskId());
			// Gives 0 when no row has that TaskId, including a null TaskId; no row is inserted in
			// that case.
			rows = ps.executeUpdate();

			logger.debug("Method updateReportTask() completed successfully");
			logger.debug(rows + " rows updated");
		} catch (Exception e) {
			logger.error("Errors occured updating ReportTask: " + e.getMessage());
			logger.error("SQL Stmt: \n" + sql.toString());
			throw e;
		}
		return rows;
	}

	/**
	 * One bean from the current row of a SELECT_COLUMNS query, reset to unchanged.
	 */
	private ReportTaskBean readTask(ResultSet rs) throws Exception {
		// Integer columns go through getObject, since getInt would report a NULL column as 0;
		// positions 1 to 14 follow SELECT_COLUMNS.
		ReportTaskBean task = new ReportTaskBean(
			ResultSetUtil.getInteger(rs.getObject(1)),
			rs.getString(2),
			rs.getString(3),
			rs.getString(4),
			rs.getString(5),
			ResultSetUtil.getInteger(rs.getObject(6)),
			ResultSetUtil.getInteger(rs.getObject(7)),
			ResultSetUtil.getInteger(rs.getObject(8)),
			rs.getDate(9),
			rs.getDate(10),
			rs.getString(11),
			rs.getString(12),
			rs.getString(13),
			ResultSetUtil.getInteger(rs.getObject(14)));
		task.resetEBChangeStat();
		return task;
	}

	private static void setInteger(PreparedStatement ps, int index, Integer value) throws Exception {
		// Calling intValue on a null Integer would throw NullPointerException, so null is sent as
		// a typed SQL NULL instead.
		if (value == null) {
			ps.setNull(index, Types.INTEGER);
		} else {
			ps.setInt(index, value.intValue());
		}
	}
}
