package com.brinorix.mi.models.filter;

import com.brinorix.data.SessionBean;
import com.brinorix.util.DSTCache;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * What every filter panel model shares: the user's session and the user's calendar, by which
 * relative dates are worked out.
 */
public abstract class AbstractFilterOutputModel {

	/**
	 * @return the session of the user the filter is shown to
	 */
	public abstract SessionBean getSessionBean();

	/**
	 * @return a calendar set to now in the user's local time zone
	 */
	protected Calendar getUserCalander() {
		SessionBean sb = getSessionBean();
		String timeZone = sb == null ? null : DSTCache.getJavaTimeZoneID(sb.getUserLocalTimeZoneCode());
		if (timeZone == null) {
			return Calendar.getInstance();
		}
		return Calendar.getInstance(TimeZone.getTimeZone(timeZone));
	}
}
