package com.brinorix.mi.timeline.content.user;

import com.brinorix.data.EventBean;
import com.brinorix.mi.data.ReportImageItemBean;

/**
 * Another person ended their connection with the timeline subject. The avatar image is the other person's.
 */
public class UserConnectionDeletedFromItem extends UserConnectionItem {

	public UserConnectionDeletedFromItem(String personFullName, EventBean event, ReportImageItemBean avatarImage) {
		super(personFullName, event, avatarImage);
	}

	public Integer getOtherIpPerson() {
		return getEvent().getIpSource();
	}

	protected String getVerb() {
		return "remove-friend";
	}
}
