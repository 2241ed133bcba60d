/*
 * Reads and writes rows of the Chart table through a DBAction that the caller supplies, mapping
 * each row to a ChartBean. Every method builds its SQL text in a StringBuffer, passes it to
 * setStmtString, and then runs it with doSelect, doUpdate or doInsert on the same DBAction, so the
 * statement has to be set before each run. The select methods turn columns 1 to 4 into a ChartBean
 * and close the result set in a finally block. On failure, every method logs the message and the
 * SQL built so far, then rethrows the same exception. deleteAllChartsForReport reuses deleteCharts
 * with a bean that carries only a report id.
 */
package com.brinorix.mi.manager;

import com.brinorix.mi.data.ChartBean;
import com.brinorix.util.DBAction;
import com.brinorix.util.ResultSetUtil;
import com.brinorix.util.UtilString;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Category;

public class ChartManager {

	/** Logger*/
	static Category logger = Category.getInstance(ChartManager.class.getName());

	/** 
	 * Returns list of ChartBeans for a particular report
	 * @param action  DBAction object
	 * @param reportId  Report Id to fetch chart for
	 */
	public List<ChartBean> selectChartsForReport(DBAction action, Integer reportId)
			throws Exception {
		// Declared outside the try so the catch block can log whatever SQL text had been built
		// when the failure happened.
		StringBuffer sb = new StringBuffer(1024);
		ResultSet rs = null;
		
		logger.debug("Entering method selectChartsForReport()");
		try {
			sb.append("SELECT ReportId, ChartId, ChartType, ChartOrder\n");
			sb.append("FROM Chart \n");			
			sb.append("WHERE ReportId = ");
			// The Integer is appended directly rather than through UtilString.toSQL, so
			// append(Object) writes String.valueOf(reportId); a null id becomes the literal text
			// null.
			sb.append(reportId);

			// The guard avoids building the concatenated log string when debug logging is off.
			if (logger.isDebugEnabled()) {
				logger.debug("Chart SELECT SQL: \n" + sb.toString() + "\n");
			}
			action.setStmtString(sb.toString());
			rs = action.doSelect();
			List<ChartBean> alChartFieldBean = new ArrayList<ChartBean>();
			// Each row becomes one bean in row order, and no ORDER BY is given; if nothing
			// matches, an empty list is returned, not null.
			while (rs.next()) {
				// Columns 1 and 2 are read with getObject, while ChartOrder in column 4 is read as
				// a string; all three go through ResultSetUtil.getInteger.
				ChartBean docBean = new ChartBean(
					ResultSetUtil.getInteger(rs.getObject(1)),
					ResultSetUtil.getInteger(rs.getObject(2)),
					rs.getString(3), 
					ResultSetUtil.getInteger(rs.getString(4)));	
				docBean.resetEBChangeStat();
				alChartFieldBean.add(docBean);
			}
			logger.debug("Method selectChartsForReport() completed successfully");
			return alChartFieldBean;
		} catch (Exception e) {
			logger.error(
				"Errors occured obtaining ChartFieldBean: " + e.getMessage());
			logger.error("SQL Stmt: \n" + sb.toString());
			throw e;
		} finally {
			// Runs on success and on failure alike; rs is still null here if doSelect threw before
			// returning.
			action.closeResultSet(rs);
		}
	}

	/** 
	 * Returns a ChartBean for a particular parameterset, or null if none matches
	 * @param action  DBAction object
	 * @param parmBean  ChartBean with parameter set
	 */
	public ChartBean selectChart(DBAction action, ChartBean parmBean)
			throws Exception {
		StringBuffer sb = new StringBuffer(1024);
		ResultSet rs = null;
		
		logger.debug("Entering method selectChart()");
		try {
			sb.append("SELECT ReportId, ChartId, ChartType, ChartOrder,\n");
			sb.append("   LocationOrder\n");
			sb.append("FROM Chart\n");
			// All four fields of parmBean are always added as equality conditions, whatever their
			// values, so the caller must set each one it cares about.
			sb.append("WHERE ReportId = ");
			sb.append(UtilString.toSQL(parmBean.getReportId()));
			sb.append("   AND ChartId = ");
			sb.append(UtilString.toSQL(parmBean.getChartId()));
			sb.append("   AND ChartType = ");
			sb.append(UtilString.toSQL(parmBean.getChartType()));
			sb.append("   AND ChartOrder = ");
			sb.append(UtilString.toSQL(parmBean.getChartOrder()));
			if (logger.isDebugEnabled()) {
				logger.debug("Chart SELECT SQL: \n" + sb.toString() + "\n");
			}
			action.setStmtString(sb.toString());
			rs = action.doSelect();
			ChartBean chartFieldBean = null;
			// Only the first row is mapped; any further rows are ignored, and the method returns
			// null when no row matches.
			if (rs.next()) {
				chartFieldBean = new ChartBean(
					ResultSetUtil.getInteger(rs.getObject(1)),
					ResultSetUtil.getInteger(rs.getObject(2)),
					rs.getString(3), 
					ResultSetUtil.getInteger(rs.getString(4)));
				// Called on every bean built from the database here, just as in the other select
				// methods, before the bean is handed back.
				chartFieldBean.resetEBChangeStat();
			}
			logger.debug("Method selectChart() completed successfully");
			return chartFieldBean;
		} catch (Exception e) {
			logger.error(
				"Errors occured obtaining ChartBean: " + e.getMessage());
			logger.error("SQL Stmt: \n" + sb.toString());
			throw e;
		} finally {
			action.closeResultSet(rs);
		}
	}

	/** 
	 * Returns list of ChartBeans for a particular chart type
	 * @param action  DBAction object
	 * @param chartType  Chart type to fetch
	 */
	public List<ChartBean> selectCharts(DBAction action, String chartType)
			throws Exception {
		StringBuffer sb = new StringBuffer(1024);
		ResultSet rs = null;
		
		logger.debug("Entering method selectCharts()");
		try {
			sb.append("SELECT ReportId, ChartId, ChartType, ChartOrder\n");
			sb.append("FROM Chart\n");
			// Matches on chart type alone, so the list can hold charts from many reports.
			sb.append("WHERE ChartType = ");
			sb.append(UtilString.toSQL(chartType));
			if (logger.isDebugEnabled()) {
				logger.debug("Chart SELECT SQL: \n" + sb.toString() + "\n");
			}
			action.setStmtString(sb.toString());
			rs = action.doSelect();
			List<ChartBean> alChartBean = new ArrayList<ChartBean>();
			ChartBean chartBean = null;
			while (rs.next()) {
				chartBean = new ChartBean(
					ResultSetUtil.getInteger(rs.getObject(1)),
					ResultSetUtil.getInteger(rs.getObject(2)),
					rs.getString(3), 
					ResultSetUtil.getInteger(rs.getString(4)));
				chartBean.resetEBChangeStat();
				alChartBean.add(chartBean);
			}
			logger.debug("Method selectCharts() completed successfully");
			logger.debug(alChartBean.size() + " rows returned");
			return alChartBean;
		} catch (Exception e) {
			logger.error(
				"Errors occured obtaining selectCharts: " + e.getMessage());
			logger.error("SQL Stmt: \n" + sb.toString());
			throw e;
		} finally {
			action.closeResultSet(rs);
		}
	}

	/** 
	 * Returns list of ChartBeans matching a parameter set
	 * @param action  DBAction object
	 * @param parmBean  ChartBean with parameter set
	 */
	public List<ChartBean> selectCharts(DBAction action, ChartBean parmBean)
			throws Exception {
		StringBuffer sb = new StringBuffer(1024);
		ResultSet rs = null;
		
		logger.debug("Entering method selectCharts()");
		try {
			sb.append("SELECT ReportId, ChartId, ChartType, ChartOrder\n");
			sb.append("FROM Chart\n");
			// Uses the same four-field condition as selectChart, but returns every matching row as
			// a list instead of only the first.
			sb.append("WHERE ReportId = ");
			sb.append(UtilString.toSQL(parmBean.getReportId()));
			sb.append("   AND ChartId = ");
			sb.append(UtilString.toSQL(parmBean.getChartId()));
			sb.append("   AND ChartType = ");
			sb.append(UtilString.toSQL(parmBean.getChartType()));
			sb.append("   AND ChartOrder = ");
			sb.append(UtilString.toSQL(parmBean.getChartOrder()));
			if (logger.isDebugEnabled()) {
				logger.debug("Chart SELECT SQL: \n" + sb.toString() + "\n");
			}
			action.setStmtString(sb.toString());
			rs = action.doSelect();
			List alChartBean = new ArrayList();
			ChartBean chartBean = null;
			while (rs.next()) {
				chartBean = new ChartBean(
					ResultSetUtil.getInteger(rs.getObject(1)),
					ResultSetUtil.getInteger(rs.getObject(2)),
					rs.getString(3), 
					ResultSetUtil.getInteger(rs.getString(4)));
				chartBean.resetEBChangeStat();
				alChartBean.add(chartBean);
			}
			logger.debug("Method selectCharts() completed successfully");
			logger.debug(alChartBean.size() + " rows returned");
			return alChartBean;
		} catch (Exception e) {
			logger.error(
				"Errors occured obtaining selectCharts: " + e.getMessage());
			logger.error("SQL Stmt: \n" + sb.toString());
			throw e;
		} finally {
			action.closeResultSet(rs);
		}
	}

	/** 
	 * Updates a Chart record
	 * @param action  DBAction object
	 * @param chartBean  ChartBean
	 */
	public int updateChart(DBAction action, ChartBean chartBean)
			throws Exception {
		StringBuffer sb = new StringBuffer(1024);
		
		logger.debug("Entering method updateChart()");
		try {
			sb.append("UPDATE Chart \n");
			// Every column, ChartId included, is rewritten from the bean, and the row is found by
			// ChartId alone, so ChartId cannot be changed through this method and ReportId does
			// not narrow the match.
			sb.append("SET ReportId = ");
			sb.append(UtilString.toSQL(chartBean.getReportId()));
			sb.append(", ChartId = ");
			sb.append(UtilString.toSQL(chartBean.getChartId()));
			sb.append(", ChartType = ");
			sb.append(UtilString.toSQL(chartBean.getChartType()));
			sb.append(", ChartOrder = ");
			sb.append(UtilString.toSQL(chartBean.getChartOrder()));
			sb.append("\n WHERE ChartId = ");
			sb.append(UtilString.toSQL(chartBean.getChartId()));
			sb.append("\n");

			if (logger.isDebugEnabled()) {
				logger.debug("Chart update SQL: \n" + sb.toString() + "\n");
			}
			action.setStmtString(sb.toString());
			// The returned count shows how many rows had that ChartId; zero means nothing was
			// updated, and the state reset below still runs.
			int iRows = action.doUpdate();
			// Runs only after doUpdate returns; if the update throws, the catch block rethrows
			// before this line is reached.
			chartBean.resetEBChangeStat();
			logger.debug("Method updateChart() completed successfully");
			logger.debug(iRows + " rows updated");
			return iRows;
		} catch (Exception e) {
			logger.error(
				"Errors occured inserting into Chart: " + e.getMessage());
			logger.error("SQL Stmt: \n" + sb.toString());
			throw e;
		}
	}

	/** 
	 * Inserts a Chart record
	 * @param action  DBAction object
	 * @param chartBean  ChartBean to insert
	 */
	public void insertChart(DBAction action, ChartBean chartBean)
			throws Exception {
		StringBuffer sb = new StringBuffer(1024);
		logger.debug("Entering method insertChart()");
		try {
			// The column list and the values appended below have the same order, so a new column
			// needs an entry in both places.
			sb.append("INSERT INTO Chart (");
			sb.append("   ReportId, ChartId, ChartType, ChartOrder\n");
			sb.append(" ) VALUES (\n");
			sb.append(UtilString.toSQL(chartBean.getReportId()));
			sb.append(",");
			sb.append(UtilString.toSQL(chartBean.getChartId()));
			sb.append(",");
			sb.append(UtilString.toSQL(chartBean.getChartType()));
			sb.append(",");
			sb.append(UtilString.toSQL(chartBean.getChartOrder()));
			sb.append(")");

			if (logger.isDebugEnabled()) {
				logger.debug("Chart INSERT SQL: \n" + sb.toString() + "\n");
			}
			action.setStmtString(sb.toString());
			action.doInsert();
			logger.debug("Method insertChart() completed successfully");
		} catch (Exception e) {
			logger.error(
				"Errors occured inserting into Chart: " + e.getMessage());
			logger.error("SQL Stmt: \n" + sb.toString());
			throw e;
		}
	}

	/**
	 * Removes Chart records from the database
	 * @param action  DBAction object
	 * @param chartBean  ChartBean with the fields to match; null fields are ignored
	 */
	public int deleteCharts(DBAction action, ChartBean chartBean)
			throws Exception {
		StringBuffer sb = new StringBuffer(1024);
		logger.debug("Entering method deleteChart()");
		try {
			sb.append("DELETE FROM Chart\n");
			// ReportId is always a condition; each of the three later fields is added only when it
			// is non-null. For example, a bean with a report id and a ChartType set, and the other
			// two fields null, gives WHERE ReportId = ... AND ChartType = ..., which deletes every
			// chart of that type in the report.
			sb.append("WHERE ReportId = ");
			sb.append(UtilString.toSQL(chartBean.getReportId()));
			if (chartBean.getChartId() != null)  {
				sb.append("   AND ChartId = ");
				sb.append(UtilString.toSQL(chartBean.getChartId()));
			}
			
			if (chartBean.getChartType() != null)  {
				sb.append("   AND ChartType = ");
				sb.append(UtilString.toSQL(chartBean.getChartType()));
			}
			
			if (chartBean.getChartOrder() != null)  {
				sb.append("   AND ChartOrder = ");
				sb.append(UtilString.toSQL(chartBean.getChartOrder()));
			}
			if (logger.isDebugEnabled()) {
				logger.debug("Chart DELETE SQL: \n" + sb.toString() + "\n");
			}
			action.setStmtString(sb.toString());
			// A DELETE is run through doUpdate; the count it returns is passed back unchanged as
			// the number of rows deleted.
			int iRows = action.doUpdate();
			logger.debug("Method deleteChart() completed successfully");
			logger.debug(iRows + " rows deleted");
			return iRows;
		} catch (Exception e) {
			logger.error(
				"Errors occured deleting from Chart: " + e.getMessage());
			logger.error("SQL Stmt: \n" + sb.toString());
			throw e;
		}
	}

	/**
	 * Removes all Chart records for a report from the database
	 * @param action  DBAction object
	 * @param ReportId  Report Id to delete
	 */
	public int deleteAllChartsForReport(DBAction action, Integer ReportId)
			throws Exception {
		logger.debug("Entering method deleteAllCharts()");
		// Works only if the no-argument bean leaves ChartId, ChartType and ChartOrder null;
		// deleteCharts then adds just the ReportId condition and removes every chart of the
		// report.
		ChartBean chartBean = new ChartBean();
		chartBean.setReportId(ReportId);
		return deleteCharts(action, chartBean);
	}

}
