package com.brinorix.mi.timeline.content.user;

import com.brinorix.data.EventBean;
import com.brinorix.mi.data.ReportImageItemBean;

/**
 * The timeline subject rejected the connection request of another person. The avatar image is the other person's.
 */
public class UserConnectionRejectedFromItem extends UserConnectionItem {

	public UserConnectionRejectedFromItem(String personFullName, EventBean event, ReportImageItemBean avatarImage) {
		super(personFullName, event, avatarImage);
	}

	public Integer getOtherIpPerson() {
		return getEvent().getReferenceId();
	}

	protected String getVerb() {
		return "reject";
	}
}
