package com.brinorix.mi.timeline.content.user;

import com.brinorix.data.EventBean;
import com.brinorix.mi.data.ReportImageItemBean;

/**
 * Another person accepted the connection request of the timeline subject. The avatar images are the subject's and the other person's.
 */
public class UserConnectionAcceptedToItem extends UserConnectionItem {

	private ReportImageItemBean otherAvatarImage = null;

	public UserConnectionAcceptedToItem(String personFullName, EventBean event, ReportImageItemBean avatarImage,
			ReportImageItemBean otherAvatarImage) {
		super(personFullName, event, avatarImage);
		this.otherAvatarImage = otherAvatarImage;
	}

	public ReportImageItemBean getOtherAvatarImage() {
		return otherAvatarImage;
	}

	public Integer getOtherIpPerson() {
		return getEvent().getIpSource();
	}

	protected String getVerb() {
		return "accept";
	}
}
