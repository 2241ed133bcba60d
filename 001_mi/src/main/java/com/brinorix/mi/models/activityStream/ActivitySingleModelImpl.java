package com.brinorix.mi.models.activityStream;

import com.brinorix.data.EventBean;
import com.brinorix.data.SessionBean;
import com.brinorix.util.UtilString;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Activity stream entry for one recorded event, such as a report run or a broadcast. The text is
 * the event's message (resource key mi.text.activity.event. followed by the event code in lower
 * case) with the name of the person who caused it and the names of the people it concerned.
 */
public class ActivitySingleModelImpl extends ActivityAbstractModel {

	private String eventCode = null;
	private String eventTypeCode = null;
	private Integer contentId = null;
	private Integer referenceId = null;
	private List<String> names = null;

	/**
	 * @param eb the event
	 * @param sourceName name of the person who caused the event
	 * @param names names of the people the event concerned (recipients, for example) keyed by
	 *        their id, or null
	 * @param session the current session, for the user's date format and time zone
	 */
	public ActivitySingleModelImpl(EventBean eb, String sourceName, Map<Integer, String> names, SessionBean session) {
		setActivityType(ActivityType.EVENT);
		setIpPerson(eb.getIpSource());
		setPersonFullName(sourceName);
		this.eventCode = eb.getEventCode();
		this.eventTypeCode = eb.getEventTypeCode();
		this.contentId = eb.getContentId();
		this.referenceId = eb.getReferenceId();

		this.names = new ArrayList<String>();
		if (names != null) {
			for (String name : names.values()) {
				if (!UtilString.isNullOrEmpty(name)) {
					this.names.add(name);
				}
			}
			Collections.sort(this.names);
		}

		Timestamp ts = eb.getGMTTimestamp();
		if (ts == null && eb.getEventDate() != null) {
			ts = new Timestamp(eb.getEventDate().getTime());
		}
		if (ts != null) {
			SimpleDateFormat sdf = getSimpleDateFormat(session);
			setDate(ts);
			setFormattedDate(sdf.format(ts));
			setLastActivityDate(ts);
			setFormattedLastActivityDate(sdf.format(ts));
		}

		if (eventCode != null) {
			StringBuffer joined = new StringBuffer();
			for (String name : this.names) {
				if (joined.length() > 0) {
					joined.append(", ");
				}
				joined.append(name);
			}
			setActivityText(UtilString.getResourceString("mi.text.activity.event." + eventCode.toLowerCase(),
					new Object[] { sourceName, joined.toString(), Integer.valueOf(this.names.size()) }));
		}
	}

	@Override
	public String getActivityFilterType() {
		return ActivityFilterType.EVENT.toString();
	}

	public String getEventCode() {
		return eventCode;
	}

	public String getEventTypeCode() {
		return eventTypeCode;
	}

	public Integer getContentId() {
		return contentId;
	}

	public Integer getReferenceId() {
		return referenceId;
	}

	/**
	 * @return the names of the people the event concerned, in alphabetical order
	 */
	public List<String> getNames() {
		return names;
	}
}
