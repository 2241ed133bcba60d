package com.brinorix.mi.timeline.content.user;

import com.brinorix.data.EventBean;
import com.brinorix.mi.data.ReportImageItemBean;

/**
 * The timeline subject ended the connection with another person. The avatar image is the other person's.
 */
public class UserConnectionDeletedToItem extends UserConnectionItem {

	public UserConnectionDeletedToItem(String personFullName, EventBean event, ReportImageItemBean avatarImage) {
		super(personFullName, event, avatarImage);
	}

	public Integer getOtherIpPerson() {
		return getEvent().getReferenceId();
	}

	protected String getVerb() {
		return "remove-friend";
	}
}
