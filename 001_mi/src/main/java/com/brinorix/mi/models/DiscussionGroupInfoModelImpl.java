package com.brinorix.mi.models;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.data.DiscussionGroupBean;
import com.brinorix.mi.timeline.content.discussion.DiscussionGroup;

/**
 * Summary of a discussion group for its information panel: name, description, creator, last change and how often it was viewed.
 */
public class DiscussionGroupInfoModelImpl extends AbstractContentInfoModel {

	/**
	 * @param group the discussion group
	 * @param sb the current session
	 */
	public DiscussionGroupInfoModelImpl(DiscussionGroup group, SessionBean sb) {
		DiscussionGroupBean dgb = group.getDgb();
		contentId = dgb.getGroupId();
		contentType = "DISCUSSIONGROUP";
		name = dgb.getGroupName();
		description = dgb.getGroupDescription();
		ownerId = dgb.getIpCreator();
		ownerName = personName(ownerId);
		lastModifierId = dgb.getIpLastModifier();
		lastModifierName = personName(lastModifierId);
		if (dgb.getLastModifiedTimestamp() != null) {
			lastModifiedDate = sb.makeDateFormatter().format(dgb.getLastModifiedTimestamp());
		}
		hitCount = dgb.getHitCount();
	}
}
