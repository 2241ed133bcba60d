package com.brinorix.servlet;

import org.apache.log4j.Logger;

import com.brinorix.util.OrgCache;

/**
 * Archiving of the event log: events older than the organisation's maximum number of days
 * leave the table Event for the table EventArchive.
 */
public class EventArchiveTask {

	private static final Logger logger = Logger.getLogger(EventArchiveTask.class);

	/** Organisation parameter: the number of days events are kept in the event log. */
	public static final String EVENT_MAX_DAYS_PARM = "EVENTMAXDAYS";

	/** Days kept when the organisation does not set it. */
	public static final int DEFAULT_EVENT_MAX_DAYS = 30;

	private EventArchiveTask() {
	}

	/**
	 * @return the number of days the organisation keeps events in the event log
	 * @throws NumberFormatException when the parameter is set but not a number
	 */
	public static int getEventMaxDays(OrgCache cache, Integer ipOrg) {
		String value = cache.getOrgParm(ipOrg, EVENT_MAX_DAYS_PARM);
		if (value == null || value.trim().length() == 0) {
			return DEFAULT_EVENT_MAX_DAYS;
		}
		int days = Integer.parseInt(value.trim());
		logger.debug("Events of organisation " + ipOrg + " are kept " + days + " days");
		return days;
	}
}
