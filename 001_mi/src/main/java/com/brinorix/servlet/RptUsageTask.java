package com.brinorix.servlet;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.apache.log4j.Logger;

import com.brinorix.mi.data.ReportHeaderBean;
import com.brinorix.util.DBAction;
import com.brinorix.util.i4DateTime;

/**
 * Report usage: the number of runs of each report (rows of ReportInstance) in the last
 * {@link #USAGE_DAYS} days. The counts of all reports are read together and kept for
 * {@link #REFRESH_MILLIS}; the next use after that reads them again.
 */
public class RptUsageTask {

	private static final Logger logger = Logger.getLogger(RptUsageTask.class);

	/** The period, in days, over which runs are counted. */
	public static final int USAGE_DAYS = 30;

	/** How long the counts are kept before they are read again. */
	public static final long REFRESH_MILLIS = 10 * 60 * 1000L;

	private static RptUsageTask instance = null;

	private Map<Integer, Long> usage = null;
	private long loadedAt = 0;

	private RptUsageTask() {
	}

	public static synchronized RptUsageTask getInstance() {
		if (instance == null) {
			instance = new RptUsageTask();
		}
		return instance;
	}

	/**
	 * @return the number of runs of the report in the last USAGE_DAYS days
	 */
	public long calculateReportUsage(ReportHeaderBean rhb) {
		if (rhb == null || rhb.getReportId() == null) {
			return 0;
		}
		Long count = getUsage().get(rhb.getReportId());
		return count == null ? 0 : count.longValue();
	}

	private synchronized Map<Integer, Long> getUsage() {
		if (usage == null || System.currentTimeMillis() - loadedAt > REFRESH_MILLIS) {
			Map<Integer, Long> loaded = loadUsage();
			if (loaded != null) {
				usage = loaded;
				loadedAt = System.currentTimeMillis();
			}
		}
		return usage != null ? usage : new HashMap<Integer, Long>();
	}

	/**
	 * Reads the run counts of all reports since USAGE_DAYS days ago.
	 */
	private Map<Integer, Long> loadUsage() {
		Map<Integer, Long> counts = new HashMap<Integer, Long>();
		Calendar from = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
		from.add(Calendar.DAY_OF_YEAR, -USAGE_DAYS);
		BigDecimal since = i4DateTime.getAsYYMMDDhhmmss(from);

		StringBuffer sql = new StringBuffer();
		sql.append("SELECT ReportId, COUNT(*)\n");
		sql.append("FROM ReportInstance\n");
		sql.append("WHERE ReportGMTDateTime >= ?\n");
		sql.append("GROUP BY ReportId");

		DBAction action = null;
		ResultSet rs = null;
		try {
			action = new DBAction("Report usage");
			PreparedStatement ps = action.prepareStatement(sql.toString());
			ps.setBigDecimal(1, since);
			rs = ps.executeQuery();
			while (rs.next()) {
				int reportId = rs.getInt(1);
				if (!rs.wasNull()) {
					counts.put(new Integer(reportId), new Long(rs.getLong(2)));
				}
			}
			logger.debug("Usage read for " + counts.size() + " reports");
		} catch (Exception e) {
			logger.error("Cannot read the report usage: " + e, e);
			return null;
		} finally {
			if (action != null) {
				action.closeResultSet(rs);
				action.disconnect();
			}
		}
		return counts;
	}
}
