/*
 * Base for activity stream entries that stores the values common to every entry in plain fields,
 * with public setters so subclasses and callers can fill them and the interface getters can read
 * them back. It also gives subclasses a formatter that renders a timestamp in the user's own date
 * style and time zone. Raw and formatted dates are separate fields and nothing here derives one
 * from the other, so whoever sets a date also sets its text.
 */
package com.brinorix.mi.models.activityStream;

import com.brinorix.data.PersonSearchBean;
import com.brinorix.data.SessionBean;
import com.brinorix.util.DSTCache;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import java.util.Map;

/**
 * Values every activity stream entry holds: the person, the text, the type, the dates shown and
 * the people tagged.
 */
public abstract class ActivityAbstractModel implements ActivitySingleModel {

	/**
	 * The type is held as the enum but exposed as text by getActivityType, so an unset type stays
	 * null instead of turning into a string.
	 */
	private ActivityType activityType = null;
	private Integer ipPerson = null;
	private String personFullName = null;
	private String activityText = null;
	private Timestamp date = null;
	private String formattedDate = null;
	private Timestamp lastActivityDate = null;
	private String formattedLastActivityDate = null;
	private Map<Integer, PersonSearchBean> associatedIpPeople = null;

	/**
	 * Date and time format of the user: the user's date format followed by the hour and minute,
	 * in the user's local time zone.
	 * @param sb the user's session
	 * @return the formatter
	 */
	protected SimpleDateFormat getSimpleDateFormat(SessionBean sb) {
		// A new formatter is built on each call because SimpleDateFormat keeps internal state and
		// is not thread-safe. Only its pattern is taken from the session's date formatter, and
		// h:mm a is appended, so a time of 14:05 shows as 2:05 with an AM/PM marker.
		SimpleDateFormat dateFormat = sb.makeDateFormatter("d", "MMM", "yyyy", "", " ");
		SimpleDateFormat sdf = new SimpleDateFormat(dateFormat.toPattern() + " h:mm a");
		String timeZone = DSTCache.getJavaTimeZoneID(sb.getUserLocalTimeZoneCode());
		// A time zone code with no Java id leaves the formatter in the JVM default zone.
		if (timeZone != null) {
			sdf.setTimeZone(TimeZone.getTimeZone(timeZone));
		}
		return sdf;
	}

	@Override
	public String getActivityType() {
		if (activityType == null) {
			return null;
		}
		return activityType.toString();
	}

	public void setActivityType(ActivityType activityType) {
		this.activityType = activityType;
	}

	@Override
	public Integer getIpPerson() {
		return ipPerson;
	}

	public void setIpPerson(Integer ipPerson) {
		this.ipPerson = ipPerson;
	}

	@Override
	public String getPersonFullName() {
		return personFullName;
	}

	public void setPersonFullName(String personFullName) {
		this.personFullName = personFullName;
	}

	@Override
	public String getActivityText() {
		return activityText;
	}

	public void setActivityText(String activityText) {
		this.activityText = activityText;
	}

	@Override
	public Timestamp getDate() {
		return date;
	}

	public void setDate(Timestamp date) {
		this.date = date;
	}

	@Override
	public String getFormattedDate() {
		return formattedDate;
	}

	public void setFormattedDate(String formattedDate) {
		this.formattedDate = formattedDate;
	}

	@Override
	public Timestamp getLastActivityDate() {
		return lastActivityDate;
	}

	public void setLastActivityDate(Timestamp lastActivityDate) {
		this.lastActivityDate = lastActivityDate;
	}

	@Override
	public String getFormattedLastActivityDate() {
		return formattedLastActivityDate;
	}

	public void setFormattedLastActivityDate(String formattedLastActivityDate) {
		this.formattedLastActivityDate = formattedLastActivityDate;
	}

	@Override
	public Map<Integer, PersonSearchBean> getAssociatedIpPeople() {
		return associatedIpPeople;
	}

	/**
	 * The map is stored by reference, so later changes to the passed map show through
	 * getAssociatedIpPeople.
	 */
	public void setAssociatedIpPeople(Map<Integer, PersonSearchBean> associatedIpPeople) {
		this.associatedIpPeople = associatedIpPeople;
	}
}
