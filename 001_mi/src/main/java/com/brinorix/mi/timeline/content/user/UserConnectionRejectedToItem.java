package com.brinorix.mi.timeline.content.user;

import com.brinorix.data.EventBean;
import com.brinorix.mi.data.ReportImageItemBean;

/**
 * Another person rejected the connection request of the timeline subject. The avatar image is the other person's.
 */
public class UserConnectionRejectedToItem extends UserConnectionItem {

	public UserConnectionRejectedToItem(String personFullName, EventBean event, ReportImageItemBean avatarImage) {
		super(personFullName, event, avatarImage);
	}

	public Integer getOtherIpPerson() {
		return getEvent().getIpSource();
	}

	protected String getVerb() {
		return "reject";
	}
}
