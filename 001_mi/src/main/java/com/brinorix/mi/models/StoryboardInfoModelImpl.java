package com.brinorix.mi.models;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.data.StoryboardBean;
import com.brinorix.util.PersonCache;

/**
 * Summary of a storyboard for its information panel: title, folder, author and last change.
 */
public class StoryboardInfoModelImpl {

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
	 * @param storyboard the storyboard
	 * @param sb the current session
	 */
	public StoryboardInfoModelImpl(StoryboardBean storyboard, SessionBean sb) {
		contentId = storyboard.getStoryboardId();
		contentType = "STORYBOARD";
		name = storyboard.getTitle();
		categoryCode = storyboard.getCategoryCode();
		subCategoryCode = storyboard.getSubCategoryCode();
		ownerId = storyboard.getIpOwner() != null ? storyboard.getIpOwner() : storyboard.getIpAuthor();
		ownerName = personName(ownerId);
		lastModifierId = storyboard.getIpLastModifier();
		lastModifierName = personName(lastModifierId);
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
