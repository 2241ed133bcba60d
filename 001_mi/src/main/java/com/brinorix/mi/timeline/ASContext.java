package com.brinorix.mi.timeline;

import com.brinorix.mi.web.form.TimelineForm;
import com.brinorix.util.DSTCache;

import java.io.Serializable;
import java.util.TimeZone;

/**
 * What the ActivityStreams conversion of timeline items needs to know about the viewer: the time
 * zone to publish in, and the names and timeline links of the people on the timeline.
 */
public class ASContext implements Serializable {

	private TimelineForm form = null;
	private TimeZone timeZone = null;

	public ASContext(TimelineForm form) {
		this.form = form;
		this.timeZone = TimeZone.getTimeZone(DSTCache.getJavaTimeZoneID(form.getUserLocalTimeZoneCode()));
	}

	public TimeZone getTimeZone() {
		return timeZone;
	}

	public String getUserFullName(Integer ipPerson) {
		return form.getNameMap().get(ipPerson);
	}

	/**
	 * The timeline url of the person, or null when the viewer may not see that timeline.
	 */
	public String getUserUrl(Integer ipPerson) {
		return TimelineUtil.getUserUrl(ipPerson, form);
	}
}
