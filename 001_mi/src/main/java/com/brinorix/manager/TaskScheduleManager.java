/*
 * Maps rows of the schedule table to TaskScheduleBean objects and back through plain SQL. Every
 * query runs through the private select, which binds values in order, reads the columns by
 * position and returns a list. Writes go through StatementUtil.execute and return its result. The
 * composite key of IpOrg, ScheduleSubjectCode, ScheduleUnitCode and ScheduleUnitId picks out one
 * row for the single-row read, update and delete. copyReportTasks chains select and
 * insertTaskSchedule to clone the schedules of one report onto another.
 */
package com.brinorix.manager;

import com.brinorix.data.TaskScheduleBean;
import com.brinorix.util.DBAction;
import com.brinorix.util.StatementUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Category;

/**
 * Reads and writes the TaskSchedule table: when background tasks run. A schedule is known by its
 * organisation and the task it runs: ScheduleSubjectCode and ScheduleUnitCode name the kind of task
 * (e.g. MIREPORT and REPORTID), ScheduleUnitId the item it works on.
 */
public class TaskScheduleManager {

	/** Log4J instance for logging */
	static Category logger = Category.getInstance(TaskScheduleManager.class.getName());

	/**
	 * select reads columns by position 1 to 17 and insertTaskSchedule binds its values in this
	 * same order, so reordering or adding a column here means changing both.
	 */
	private static final String COLUMNS = "IpOrg, ScheduleSubjectCode, ScheduleUnitCode, ScheduleUnitId, TaskScheduleDescription, FrequencyTypeCode, FrequencyCode, FrequencyUnit,"
			+ " LocalTimezoneCode, ScheduledLocalRunTime, ScheduleIsOn, LastRunDate, LastRunTime, LastRunGMTDateTime, LastRunStatus, LastRunErrorDesc, LastRunUUID";

	/**
	 * Has no WHERE or ORDER BY, so callers append their own conditions and sort.
	 */
	private static final String SELECT = "SELECT " + COLUMNS + " FROM TaskSchedule";

	/**
	 * Binds values to the question marks in the order given and builds one bean per row, so the
	 * result is empty when nothing matches.
	 */
	private ArrayList<TaskScheduleBean> select(DBAction action, String sql, Object... values) throws Exception {
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			if (logger.isDebugEnabled()) logger.debug("TaskSchedule SELECT SQL: \n" + sql + "\n");
			ps = action.prepareStatement(sql);
			StatementUtil.bind(ps, values);
			rs = ps.executeQuery();
			ArrayList<TaskScheduleBean> result = new ArrayList<TaskScheduleBean>();
			while (rs.next()) {
				TaskScheduleBean bean = new TaskScheduleBean();
				bean.setIpOrg(StatementUtil.getInteger(rs, 1));
				bean.setScheduleSubjectCode(rs.getString(2));
				bean.setScheduleUnitCode(rs.getString(3));
				bean.setScheduleUnitId(StatementUtil.getInteger(rs, 4));
				bean.setTaskScheduleDescription(rs.getString(5));
				bean.setFrequencyTypeCode(rs.getString(6));
				bean.setFrequencyCode(rs.getString(7));
				bean.setFrequencyUnit(StatementUtil.getInteger(rs, 8));
				bean.setLocalTimezoneCode(rs.getString(9));
				bean.setScheduledLocalRunTime(StatementUtil.getInteger(rs, 10));
				bean.setScheduleIsOn(StatementUtil.getBoolean(rs, 11));
				bean.setLastRunDate(rs.getDate(12));
				bean.setLastRunTime(StatementUtil.getInteger(rs, 13));
				bean.setLastRunGMTDateTime(rs.getBigDecimal(14));
				bean.setLastRunStatus(rs.getString(15));
				bean.setLastRunErrorDesc(rs.getString(16));
				bean.setLastRunUUID(rs.getString(17));
				// Called only after every setter has run, on a fully loaded bean.
				bean.resetEBChangeStat();
				result.add(bean);
			}
			return result;
		} catch (Exception e) {
			// Logs the message with the SQL and rethrows the same exception, so callers still see
			// the failure.
			logger.error("Errors occured obtaining TaskScheduleBeans: " + e.getMessage());
			logger.error("SQL Stmt: \n" + sql);
			throw e;
		} finally {
			// Runs on both success and failure, so the result set and statement are closed either
			// way.
			StatementUtil.close(rs, ps);
		}
	}

	/**
	 * @return every schedule, ordered by organisation and task
	 */
	public ArrayList<TaskScheduleBean> selectTaskSchedules(DBAction action) throws Exception {
		return select(action, SELECT + " ORDER BY IpOrg, ScheduleSubjectCode, ScheduleUnitCode, ScheduleUnitId");
	}

	/**
	 * @return the schedules of the tasks with the given subject codes
	 */
	public ArrayList<TaskScheduleBean> selectTaskSchedules(DBAction action, String[] scheduleSubjectCodes) throws Exception {
		// A null or empty array returns an empty list without a query, since an empty IN () list
		// is not valid SQL.
		if (scheduleSubjectCodes == null || scheduleSubjectCodes.length == 0) {
			return new ArrayList<TaskScheduleBean>();
		}
		StringBuffer sql = new StringBuffer(SELECT + " WHERE ScheduleSubjectCode IN (");
		// Appends one mark per code, so three codes give three placeholders, bound in array order.
		StatementUtil.appendMarks(sql, scheduleSubjectCodes.length);
		sql.append(") ORDER BY IpOrg, ScheduleSubjectCode, ScheduleUnitCode, ScheduleUnitId");
		// The cast passes the array as the varargs list itself, one value per mark, rather than as
		// a single value.
		return select(action, sql.toString(), (Object[]) scheduleSubjectCodes);
	}

	/**
	 * @return the schedules of one task, of any organisation
	 */
	public ArrayList<TaskScheduleBean> selectTaskSchedules(DBAction action, String scheduleSubjectCode, String scheduleUnitCode, Integer scheduleUnitId) throws Exception {
		// A null argument is bound to "= ?", which matches no row in SQL, so every key part must
		// be given.
		return select(action, SELECT + " WHERE ScheduleSubjectCode = ? AND ScheduleUnitCode = ? AND ScheduleUnitId = ? ORDER BY IpOrg", scheduleSubjectCode, scheduleUnitCode,
				scheduleUnitId);
	}

	/**
	 * @return the stored schedule of the task and organisation of the bean, or null
	 */
	public TaskScheduleBean selectTaskSchedule(DBAction action, TaskScheduleBean criteria) throws Exception {
		ArrayList<TaskScheduleBean> list = select(action, SELECT + " WHERE IpOrg = ? AND ScheduleSubjectCode = ? AND ScheduleUnitCode = ? AND ScheduleUnitId = ?",
				criteria.getIpOrg(), criteria.getScheduleSubjectCode(), criteria.getScheduleUnitCode(), criteria.getScheduleUnitId());
		// The query has no ORDER BY, so if several rows match, which one is returned is
		// unspecified.
		return list.isEmpty() ? null : list.get(0);
	}

	public void insertTaskSchedule(DBAction action, TaskScheduleBean bean) throws Exception {
		// The 17 marks line up with COLUMNS, and the getters are listed in that same order.
		StatementUtil.execute(action, "INSERT INTO TaskSchedule (" + COLUMNS + ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", bean.getIpOrg(), bean.getScheduleSubjectCode(),
				bean.getScheduleUnitCode(), bean.getScheduleUnitId(), bean.getTaskScheduleDescription(), bean.getFrequencyTypeCode(), bean.getFrequencyCode(), bean.getFrequencyUnit(),
				bean.getLocalTimezoneCode(), bean.getScheduledLocalRunTime(), bean.getScheduleIsOn(), bean.getLastRunDate(), bean.getLastRunTime(), bean.getLastRunGMTDateTime(),
				bean.getLastRunStatus(), bean.getLastRunErrorDesc(), bean.getLastRunUUID());
	}

	/**
	 * Writes the schedule known by organisation and task.
	 */
	public int updateTaskSchedule(DBAction action, TaskScheduleBean bean) throws Exception {
		// The 13 SET values come first and the four key values last, following the marks in the
		// SQL; the returned count is 0 when no row has the key.
		return StatementUtil.execute(action, "UPDATE TaskSchedule SET TaskScheduleDescription = ?, FrequencyTypeCode = ?, FrequencyCode = ?, FrequencyUnit = ?, LocalTimezoneCode = ?,"
				+ " ScheduledLocalRunTime = ?, ScheduleIsOn = ?, LastRunDate = ?, LastRunTime = ?, LastRunGMTDateTime = ?, LastRunStatus = ?, LastRunErrorDesc = ?, LastRunUUID = ?"
				+ " WHERE IpOrg = ? AND ScheduleSubjectCode = ? AND ScheduleUnitCode = ? AND ScheduleUnitId = ?", bean.getTaskScheduleDescription(), bean.getFrequencyTypeCode(),
				bean.getFrequencyCode(), bean.getFrequencyUnit(), bean.getLocalTimezoneCode(), bean.getScheduledLocalRunTime(), bean.getScheduleIsOn(), bean.getLastRunDate(),
				bean.getLastRunTime(), bean.getLastRunGMTDateTime(), bean.getLastRunStatus(), bean.getLastRunErrorDesc(), bean.getLastRunUUID(), bean.getIpOrg(),
				bean.getScheduleSubjectCode(), bean.getScheduleUnitCode(), bean.getScheduleUnitId());
	}

	/**
	 * Removes the schedule known by organisation and task.
	 */
	public int deleteTaskSchedule(DBAction action, TaskScheduleBean bean) throws Exception {
		// The overload takes ipOrg last, though its SQL binds it first.
		return deleteTaskSchedule(action, bean.getScheduleSubjectCode(), bean.getScheduleUnitCode(), bean.getScheduleUnitId(), bean.getIpOrg());
	}

	/**
	 * Removes the schedule of a task of the organisation.
	 */
	public int deleteTaskSchedule(DBAction action, String scheduleSubjectCode, String scheduleUnitCode, Integer scheduleUnitId, Integer ipOrg) throws Exception {
		// Values are bound in the order IpOrg, subject, unit code, unit id, to match the WHERE
		// clause.
		return StatementUtil.execute(action, "DELETE FROM TaskSchedule WHERE IpOrg = ? AND ScheduleSubjectCode = ? AND ScheduleUnitCode = ? AND ScheduleUnitId = ?", ipOrg, scheduleSubjectCode,
				scheduleUnitCode, scheduleUnitId);
	}

	/**
	 * Removes every schedule of the organisations.
	 */
	public int deleteTaskSchedules(DBAction action, Set<Integer> ipOrgs) throws Exception {
		// A null or empty set deletes nothing and returns 0 without a query.
		if (ipOrgs == null || ipOrgs.isEmpty()) {
			return 0;
		}
		StringBuffer sql = new StringBuffer("DELETE FROM TaskSchedule WHERE IpOrg IN (");
		StatementUtil.appendMarks(sql, ipOrgs.size());
		sql.append(")");
		return StatementUtil.execute(action, sql.toString(), ipOrgs.toArray());
	}

	/**
	 * Gives a copied report the schedules of the report it was copied from (every task that works
	 * on a REPORTID), without their last run details.
	 */
	public int copyReportTasks(DBAction action, Integer fromReportId, Integer toReportId) throws Exception {
		int count = 0;
		// Copies every REPORTID row for the source report, whatever its subject code or
		// organisation; each bean keeps its IpOrg, codes and frequency settings.
		for (TaskScheduleBean bean : select(action, SELECT + " WHERE ScheduleUnitCode = 'REPORTID' AND ScheduleUnitId = ?", fromReportId)) {
			bean.setScheduleUnitId(toReportId);
			// Clears the six last-run fields so the copy is stored as never run.
			bean.setLastRunDate(null);
			bean.setLastRunTime(null);
			bean.setLastRunGMTDateTime(null);
			bean.setLastRunStatus(null);
			bean.setLastRunErrorDesc(null);
			bean.setLastRunUUID(null);
			insertTaskSchedule(action, bean);
			count++;
		}
		// Returns the number of rows inserted, 0 when the source report has no schedules.
		return count;
	}
}
