package com.brinorix.manager;

import com.brinorix.data.EventBean;
import com.brinorix.util.DBAction;
import com.brinorix.util.StatementUtil;
import com.brinorix.util.KeyValuePair;
import com.brinorix.util.i4DateTime;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.Map;
import java.util.TimeZone;

import org.apache.log4j.Category;

/**
 * Writes the Event table: the audit trail of what happened, by whom, to what and when. The details of
 * an event are kept in EventData as key=value pairs separated by commas (see EventBean).
 */
public class EventManager {

	/** Log4J instance for logging */
	static Category logger = Category.getInstance(EventManager.class.getName());

	/**
	 * Writes an event. A failure to write is logged and the caller's work goes on.
	 * 
	 * @param eventTypeCode the kind of event, e.g. REPORT or TASK
	 * @param eventCode the event, e.g. RPTPUBLISH or TASKCREATE
	 * @param details the details: text as it is, a Map of keys to values, a Collection of
	 *            KeyValuePairs, or a Collection of texts; null for none
	 * @param ipSource the party the event was caused by
	 * @param referenceId the item the event happened to
	 * @param unitId the organisation (or other unit) it happened in
	 * @param sessionId the session (client address) it happened in
	 * @param contentId the content it happened to
	 */
	public static void createEvent(DBAction action, String eventTypeCode, String eventCode, Object details, Integer ipSource, Integer referenceId, Integer unitId, String sessionId,
			Integer contentId) {
		EventBean event = new EventBean();
		event.setEventTypeCode(eventTypeCode);
		event.setEventCode(eventCode);
		event.setEventData(formatDetails(details));
		event.setIpSource(ipSource);
		event.setReferenceId(referenceId);
		event.setUnitId(unitId);
		event.setSessionId(sessionId);
		event.setContentId(contentId);
		boolean own = (action == null);
		DBAction dba = action;
		try {
			if (own) {
				dba = new DBAction();
			}
			insertEvent(dba, event);
			if (own) {
				dba.commit();
			}
		} catch (Exception e) {
			logger.error("Unable to write event " + eventTypeCode + "/" + eventCode + ": " + e, e);
		} finally {
			if (own && dba != null) {
				dba.disconnect();
			}
		}
	}

	/**
	 * @return the details as EventData text
	 */
	private static String formatDetails(Object details) {
		if (details == null) {
			return null;
		}
		if (details instanceof Map) {
			return EventBean.encodeEventData((Map<String, ?>) details);
		}
		if (details instanceof Collection) {
			StringBuffer sb = new StringBuffer();
			for (Object o : (Collection<?>) details) {
				if (o == null) {
					continue;
				}
				if (sb.length() > 0) {
					sb.append(',');
				}
				if (o instanceof KeyValuePair) {
					KeyValuePair<?> kvp = (KeyValuePair<?>) o;
					sb.append(kvp.getKey()).append('=').append(kvp.getValue());
				} else {
					sb.append(o);
				}
			}
			return (sb.length() == 0) ? null : sb.toString();
		}
		return details.toString();
	}

	/**
	 * Writes an event with a new id, stamped with the current time (GMTDateTime and GMTTimestamp
	 * in GMT, EventDate the date in GMT).
	 */
	public static void insertEvent(DBAction action, EventBean event) throws Exception {
		Calendar now = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
		if (event.getEventId() == null) {
			event.setEventId(SeqManager.getNextObjectiveId(action));
		}
		event.setGMTDateTime(i4DateTime.getAsYYMMDDhhmmss(now));
		event.setGMTTimestamp(new Timestamp(now.getTimeInMillis()));
		event.setEventDate(i4DateTime.getAsSQLDate(now));
		StatementUtil.execute(action, "INSERT INTO Event (EventId, EventTypeCode, EventCode, IpSource, ReferenceID, UnitId, SessionId, ContentId, EventData, GMTDateTime, GMTTimestamp, EventDate)"
				+ " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", event.getEventId(), event.getEventTypeCode(), event.getEventCode(), event.getIpSource(), event.getReferenceId(),
				event.getUnitId(), event.getSessionId(), event.getContentId(), event.getEventData(), event.getGMTDateTime(), event.getGMTTimestamp(), event.getEventDate());
	}
}
