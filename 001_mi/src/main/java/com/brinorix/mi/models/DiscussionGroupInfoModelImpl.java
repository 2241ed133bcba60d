package com.brinorix.mi.models;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.data.DiscussionGroupBean;
import com.brinorix.mi.timeline.content.discussion.DiscussionGroup;
import com.brinorix.util.PersonCache;

/**
 * Summary of a discussion group for its information panel: name, description, creator, last change and how often it was viewed.
 */
public class DiscussionGroupInfoModelImpl {

	private Integer contentId = null;
	private String contentType = null;
	private String name = null;
	private String description = null;
	private String categoryCode = null;
	private String subCategoryCode = null;
	private Integer ownerId = null;
	private String ownerName = null;
	private Integer lastModifierId = null;
	private String lastModifierName = null;
	private String lastModifiedDate = null;
	private Integer hitCount = null;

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

	private static String personName(Integer ipPerson) {
		if (ipPerson == null) {
			return null;
		}
		return PersonCache.getFullName(null, ipPerson);
	}

	public Integer getContentId() {
		return contentId;
	}

	public String getContentType() {
		return contentType;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public String getCategoryCode() {
		return categoryCode;
	}

	public String getSubCategoryCode() {
		return subCategoryCode;
	}

	public Integer getOwnerId() {
		return ownerId;
	}

	public String getOwnerName() {
		return ownerName;
	}

	public Integer getLastModifierId() {
		return lastModifierId;
	}

	public String getLastModifierName() {
		return lastModifierName;
	}

	/**
	 * @return when the content was last changed, in the user's date format
	 */
	public String getLastModifiedDate() {
		return lastModifiedDate;
	}

	public Integer getHitCount() {
		return hitCount;
	}
}
