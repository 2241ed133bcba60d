package com.brinorix.mi.timeline.content.discussion;

import com.brinorix.data.SessionBean;
import com.brinorix.ip.data.PersonFavouriteBean;

/**
 * Item recording that the timeline subject was invited to a discussion group (a PENDING DISCUSSIONMEMBER favourite). The name is that of the person who sent the invitation; the subject accepts or rejects it from this item.
 */
public class DiscussionGroupInviteItem extends DiscussionGroupJoinedItem {

	public DiscussionGroupInviteItem(DiscussionGroup group, SessionBean sessionBean, PersonFavouriteBean pfb, String fullName) {
		super(group, sessionBean, pfb, fullName);
	}

	public String toString() {
		return "[" + getTimestamp() + "] Discussion group invitation: " + getGroup().getGroupId() + ", " +
				getGroup().getDgb().getGroupName() + ", " + getPersonFullName();
	}

	public Integer getSourceIpPerson() {
		return getPfb().getCreatorId();
	}

	@Override
	protected String getVerb() {
		return "invite";
	}
}
