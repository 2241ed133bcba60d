package com.brinorix.mi.timeline.content.user;

import com.brinorix.data.EventBean;
import com.brinorix.mi.data.ReportImageItemBean;

/**
 * The timeline subject accepted the connection request of another person. The avatar images are the subject's and the other person's.
 */
public class UserConnectionAcceptedFromItem extends UserConnectionItem {

	private ReportImageItemBean otherAvatarImage = null;
	private boolean canConnect = false;

	public UserConnectionAcceptedFromItem(String personFullName, EventBean event, ReportImageItemBean avatarImage,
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
		return getEvent().getReferenceId();
	}

	protected String getVerb() {
		return "accept";
	}
}
