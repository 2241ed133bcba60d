package com.brinorix.mi.timeline.content.user;

import com.brinorix.data.EventBean;
import com.brinorix.mi.data.ReportImageItemBean;

/**
 * Another person asked the timeline subject for a connection, which is still pending; the subject
 * accepts or rejects it from this item. The avatar images are those of the person asking and of
 * the subject.
 */
public class UserConnectionRequestFromItem extends UserConnectionItem {

	private ReportImageItemBean toAvatarImage = null;

	public UserConnectionRequestFromItem(String personFullName, EventBean event, ReportImageItemBean fromAvatarImage,
			ReportImageItemBean toAvatarImage) {
		super(personFullName, event, fromAvatarImage);
		this.toAvatarImage = toAvatarImage;
	}

	public ReportImageItemBean getFromAvatarImage() {
		return getAvatarImage();
	}

	public ReportImageItemBean getToAvatarImage() {
		return toAvatarImage;
	}

	public Integer getOtherIpPerson() {
		return getEvent().getIpSource();
	}

	protected String getVerb() {
		return "request-friend";
	}
}
