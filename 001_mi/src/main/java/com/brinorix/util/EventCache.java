package com.brinorix.util;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

import com.brinorix.data.EventBean;

/**
 * Reads the event log (table Event) by time (GMT date-time numbers yyyyMMddHHmmss).
 */
public class EventCache {

	private static final Logger logger = Logger.getLogger(EventCache.class);

	private static EventCache instance = null;

	private EventCache() {
	}

	public static synchronized EventCache getInstance() {
		if (instance == null) instance = new EventCache();
		return instance;
	}

	/**
	 * The events from one time to another (either may be null: open), oldest first.
	 */
	public List<EventBean> getEvents(BigDecimal from, BigDecimal to) {
		return getEvents(from, to, null);
	}

	/**
	 * The events from one time to another (either may be null: open) that the filter accepts,
	 * oldest first.
	 */
	public List<EventBean> getEvents(BigDecimal from, BigDecimal to, EventFilter filter) {
		StringBuffer sql = new StringBuffer();
		sql.append("SELECT EventId, EventTypeCode, EventCode, IpSource, ReferenceID, UnitId, SessionId, ContentId,\n");
		sql.append("   EventData, GMTDateTime, GMTTimestamp, EventDate\n");
		sql.append("FROM Event\n");
		sql.append("WHERE 1 = 1\n");
		if (from != null) sql.append("AND GMTDateTime >= ?\n");
		if (to != null) sql.append("AND GMTDateTime <= ?\n");
		sql.append("ORDER BY GMTDateTime, EventId");
		List<EventBean> events = new ArrayList<EventBean>();
		DBAction action = null;
		ResultSet rs = null;
		try {
			action = new DBAction("EventCache");
			PreparedStatement ps = action.prepareStatement(sql.toString());
			int i = 1;
			if (from != null) ps.setBigDecimal(i++, from);
			if (to != null) ps.setBigDecimal(i++, to);
			rs = ps.executeQuery();
			while (rs.next()) {
				EventBean e = new EventBean();
				e.setEventId(ResultSetUtil.getInteger(rs.getObject(1)));
				e.setEventTypeCode(rs.getString(2));
				e.setEventCode(rs.getString(3));
				e.setIpSource(ResultSetUtil.getInteger(rs.getObject(4)));
				e.setReferenceId(ResultSetUtil.getInteger(rs.getObject(5)));
				e.setUnitId(ResultSetUtil.getInteger(rs.getObject(6)));
				e.setSessionId(rs.getString(7));
				e.setContentId(ResultSetUtil.getInteger(rs.getObject(8)));
				e.setEventData(rs.getString(9));
				e.setGMTDateTime(ResultSetUtil.getBigDecimal(rs.getObject(10)));
				e.setGMTTimestamp(rs.getTimestamp(11));
				e.setEventDate(rs.getDate(12));
				if (filter == null || filter.accept(e)) events.add(e);
			}
		} catch (Exception e) {
			logger.error("Cannot read the event log: " + e, e);
			throw new IllegalStateException("Cannot read the event log: " + e.getMessage(), e);
		} finally {
			if (action != null) {
				action.closeResultSet(rs);
				action.disconnect();
			}
		}
		return events;
	}

	/** The time of the oldest event in the log; null when it is empty. */
	public BigDecimal getMinEventDate() {
		return min("Event");
	}

	/** The time of the oldest archived event (table EventArchive); null when there is none. */
	public BigDecimal getMinEventArchiveDate() {
		return min("EventArchive");
	}

	private BigDecimal min(String table) {
		DBAction action = null;
		ResultSet rs = null;
		try {
			action = new DBAction("EventCache");
			action.setStmtString("SELECT MIN(GMTDateTime) FROM " + table);
			rs = action.doSelect();
			return rs.next() ? ResultSetUtil.getBigDecimal(rs.getObject(1)) : null;
		} catch (Exception e) {
			logger.error("Cannot read the oldest time of " + table + ": " + e, e);
			throw new IllegalStateException("Cannot read the oldest time of " + table + ": " + e.getMessage(), e);
		} finally {
			if (action != null) {
				action.closeResultSet(rs);
				action.disconnect();
			}
		}
	}
}
