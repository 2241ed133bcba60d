package com.brinorix.mi.models.activityStream;

import com.brinorix.data.PersonSearchBean;

import java.sql.Timestamp;
import java.util.Map;

/**
 * One entry of an activity stream: an event or a comment, with the person who made it, its text
 * and its dates.
 */
public interface ActivitySingleModel {

	/**
	 * What kind of entry this is.
	 */
	public enum ActivityType {
		COMMENT,
		EVENT
	}

	/**
	 * The filter an entry falls under on the activity stream page.
	 */
	public enum ActivityFilterType {
		COMMENT,
		EVENT
	}

	public String getActivityType();

	public String getActivityFilterType();

	public Integer getIpPerson();

	public String getPersonFullName();

	public String getActivityText();

	public Timestamp getDate();

	public String getFormattedDate();

	public Timestamp getLastActivityDate();

	public String getFormattedLastActivityDate();

	/**
	 * @return the people and groups tagged on this entry, keyed by their id
	 */
	public Map<Integer, PersonSearchBean> getAssociatedIpPeople();
}
