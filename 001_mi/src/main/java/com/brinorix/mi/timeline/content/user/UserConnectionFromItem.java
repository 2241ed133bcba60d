package com.brinorix.mi.timeline.content.user;

import com.brinorix.data.EventBean;
import com.brinorix.mi.data.ReportImageItemBean;

/**
 * Another person connected to the timeline subject. The avatar images are the subject's and the other person's.
 */
public class UserConnectionFromItem extends UserConnectionItem {

	private ReportImageItemBean otherAvatarImage = null;
	private boolean canConnect = false;

	public UserConnectionFromItem(String personFullName, EventBean event, ReportImageItemBean avatarImage,
			ReportImageItemBean otherAvatarImage, boolean canConnect) {
		super(personFullName, event, avatarImage);
		this.otherAvatarImage = otherAvatarImage;
		this.canConnect = canConnect;
	}

	public ReportImageItemBean getOtherAvatarImage() {
		return otherAvatarImage;
	}

	/**
	 * Whether the viewer may connect back to the other person from this item.
	 */
	public boolean isCanConnect() {
		return canConnect;
	}

	public Integer getOtherIpPerson() {
		return getEvent().getIpSource();
	}

	protected String getVerb() {
		return "make-friend";
	}
}
