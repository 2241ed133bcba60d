/*
 * Loads, adds and deletes the key/value parameter rows of report tasks, keyed by TaskId, with
 * plain JDBC through the caller's DBAction. The select maps each row to a ReportTaskParameterBean
 * inline. setInteger binds a null task id as SQL NULL. The class keeps no state beyond its logger.
 */
package com.brinorix.mi.manager;

import com.brinorix.mi.data.ReportTaskParameterBean;
import com.brinorix.util.DBAction;
import com.brinorix.util.ResultSetUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * Reads and writes ReportTaskParameter rows through the DBAction the caller passes in. Values are
 * bound as parameters. Failures are logged together with the SQL and rethrown unchanged.
 */
public class ReportTaskParameterManager {
	private static final String cvsId = "$Id$";
	private static final Logger logger = Logger.getLogger(ReportTaskParameterManager.class.getName());

	/**
	 * The parameters of one task in key order; an empty list when it has none.
	 */
	public ArrayList<ReportTaskParameterBean> selectReportTaskParametersForTask(DBAction dba, Integer taskId) throws Exception {
		StringBuffer sql = new StringBuffer(1024);
		ResultSet rs = null;

		logger.debug("Entering method selectReportTaskParametersForTask()");

		try {
			sql.append("SELECT TaskId, ParameterKey, ParameterValue\n");
			sql.append("FROM ReportTaskParameter\n");
			sql.append("WHERE TaskId = ?\n");
			// Without ORDER BY the database may return rows in any order; this makes the list come
			// back sorted by key.
			sql.append("ORDER BY ParameterKey");

			if (logger.isDebugEnabled()) {
				logger.debug("ReportTaskParameter SELECT SQL: \n" + sql.toString() + "\n");
			}

			PreparedStatement ps = dba.prepareStatement(sql.toString());
			// A null taskId binds as SQL NULL, which matches no row, so the result is then an
			// empty list.
			setInteger(ps, 1, taskId);
			rs = ps.executeQuery();

			ArrayList<ReportTaskParameterBean> parameters = new ArrayList<ReportTaskParameterBean>();
			while (rs.next()) {
				// Columns are read by position in the SELECT list above: TaskId 1, key 2, value 3.
				ReportTaskParameterBean parameter = new ReportTaskParameterBean(
					ResultSetUtil.getInteger(rs.getObject(1)),
					rs.getString(2),
					rs.getString(3));
				parameter.resetEBChangeStat();
				parameters.add(parameter);
			}
			logger.debug("Method selectReportTaskParametersForTask() completed successfully");
			logger.debug(parameters.size() + " rows returned");
			return parameters;
		} catch (Exception e) {
			logger.error("Errors occured obtaining ReportTaskParameterBeans: " + e.getMessage());
			logger.error("SQL Stmt: \n" + sql.toString());
			throw e;
		} finally {
			dba.closeResultSet(rs);
		}
	}

	/**
	 * Inserts one parameter row as given.
	 */
	public void insertReportTaskParameter(DBAction dba, ReportTaskParameterBean parameter) throws Exception {
		StringBuffer sql = new StringBuffer(1024);

		logger.debug("Entering method insertReportTaskParameter()");

		try {
			// Nothing here checks for an existing row with the same TaskId and key; whether a
			// duplicate is rejected depends on the table.
			sql.append("INSERT INTO ReportTaskParameter (TaskId, ParameterKey, ParameterValue)\n");
			sql.append("VALUES (?, ?, ?)");

			if (logger.isDebugEnabled()) {
				logger.debug("ReportTaskParameter INSERT SQL: \n" + sql.toString() + "\n");
			}

			PreparedStatement ps = dba.prepareStatement(sql.toString());
			setInteger(ps, 1, parameter.getTaskId());
			ps.setString(2, parameter.getParameterKey());
			ps.setString(3, parameter.getParameterValue());
			ps.executeUpdate();

			logger.debug("Method insertReportTaskParameter() completed successfully");
		} catch (Exception e) {
			logger.error("Errors occured inserting into ReportTaskParameter: " + e.getMessage());
			logger.error("SQL Stmt: \n" + sql.toString());
			throw e;
		}
	}

	/**
	 * Deletes every parameter of one task. Returns the number of rows deleted.
	 */
	public int deleteReportTaskParametersForTask(DBAction dba, Integer taskId) throws Exception {
		// A null key makes the three-argument form drop the key condition, so every parameter of
		// the task goes.
		return deleteReportTaskParametersForTask(dba, taskId, null);
	}

	/**
	 * Deletes the parameters of one task with the given key, or all of them when the key is null.
	 * Returns the number of rows deleted.
	 */
	public int deleteReportTaskParametersForTask(DBAction dba, Integer taskId, String parameterKey) throws Exception {
		StringBuffer sql = new StringBuffer(1024);
		int rows = 0;

		logger.debug("Entering method deleteReportTaskParametersForTask()");

		try {
			sql.append("DELETE FROM ReportTaskParameter\n");
			// The WHERE line has no trailing newline, so the optional key condition starts with
			// its own newline.
			sql.append("WHERE TaskId = ?");
			if (parameterKey != null) {
				sql.append("\nAND ParameterKey = ?");
			}

			if (logger.isDebugEnabled()) {
				logger.debug("ReportTaskParameter DELETE SQL: \n" + sql.toString() + "\n");
			}

			PreparedStatement ps = dba.prepareStatement(sql.toString());
			setInteger(ps, 1, taskId);
			// Index 2 is bound only when the key condition was appended; for example, key "X"
			// gives two placeholders, while a null key gives one.
			if (parameterKey != null) {
				ps.setString(2, parameterKey);
			}
			// Gives 0 when nothing matches, including a null taskId.
			rows = ps.executeUpdate();

			logger.debug("Method deleteReportTaskParametersForTask() completed successfully");
			logger.debug(rows + " rows deleted");
		} catch (Exception e) {
			logger.error("Errors occured deleting from ReportTaskParameter: " + e.getMessage());
			logger.error("SQL Stmt: \n" + sql.toString());
			throw e;
		}
		return rows;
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
