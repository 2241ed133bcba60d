package com.brinorix.mi.timeline.content.user;

import com.brinorix.data.EventBean;
import com.brinorix.mi.data.ReportImageItemBean;

/**
 * The timeline subject asked another person for a connection, which is still pending. The avatar image is the other person's.
 */
public class UserConnectionRequestToItem extends UserConnectionItem {

	public UserConnectionRequestToItem(String personFullName, EventBean event, ReportImageItemBean avatarImage) {
		super(personFullName, event, avatarImage);
	}

	public Integer getOtherIpPerson() {
		return getEvent().getReferenceId();
	}

	protected String getVerb() {
		return "request-friend";
	}
}
