package com.brinorix.mi.timeline.content.user;

import com.brinorix.data.EventBean;
import com.brinorix.mi.data.ReportImageItemBean;

/**
 * The timeline subject connected to another person. The avatar images are the subject's and the other person's.
 */
public class UserConnectionToItem extends UserConnectionItem {

	private ReportImageItemBean otherAvatarImage = null;

	public UserConnectionToItem(String personFullName, EventBean event, ReportImageItemBean avatarImage,
			ReportImageItemBean otherAvatarImage) {
		super(personFullName, event, avatarImage);
		this.otherAvatarImage = otherAvatarImage;
	}

	public ReportImageItemBean getOtherAvatarImage() {
		return otherAvatarImage;
	}

	public Integer getOtherIpPerson() {
		return getEvent().getReferenceId();
	}

	protected String getVerb() {
		return "make-friend";
	}
}
