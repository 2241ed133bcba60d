/*
 * Completes an event's missing id and time stamps and inserts it through EventManager.
 */
package com.brinorix.adapter;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import com.brinorix.data.EventBean;
import com.brinorix.interfaces.EventCreation;
import com.brinorix.manager.EventManager;
import com.brinorix.manager.SeqManager;
import com.brinorix.util.DBAction;
import com.brinorix.util.i4DateTime;

/**
 * Writes events to the Event table of the repository, stamped with the time they happened.
 */
public class RepositoryEventCreation implements EventCreation {

	/**
	 * Only fields that are still null are filled, so values set by the caller are kept. The
	 * date-time and timestamp are taken in GMT while the event date uses the default time zone, so
	 * near midnight the two can fall on different days.
	 */
	public void createEvent(DBAction action, EventBean event) throws Exception {
		GregorianCalendar gmt = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
		if (event.getEventId() == null) event.setEventId(SeqManager.getNextObjectiveId(action));
		if (event.getGMTDateTime() == null) event.setGMTDateTime(i4DateTime.getAsYYMMDDhhmmss(gmt));
		if (event.getGMTTimestamp() == null) event.setGMTTimestamp(i4DateTime.getCurrentTimestamp("GMT"));
		if (event.getEventDate() == null) event.setEventDate(i4DateTime.getAsSQLDate(Calendar.getInstance()));
		EventManager.insertEvent(action, event);
	}
}
