package com.brinorix.mi.models;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.data.StoryboardBean;

/**
 * Summary of a storyboard for its information panel: title, folder, author and last change.
 */
public class StoryboardInfoModelImpl extends AbstractContentInfoModel {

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
}
