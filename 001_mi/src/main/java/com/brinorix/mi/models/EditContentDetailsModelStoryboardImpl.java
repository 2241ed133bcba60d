package com.brinorix.mi.models;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.content.StoryboardItem;

/**
 * Details of a storyboard as the browse page edits them.
 */
public class EditContentDetailsModelStoryboardImpl extends AbstractEditContentDetailsModel {

	/**
	 * @param item the storyboard's browse item
	 * @param session the current session
	 */
	public EditContentDetailsModelStoryboardImpl(StoryboardItem item, SessionBean session) {
		super(item.getSb().getStoryboardId(), "STORYBOARD", item.getSb().getTitle(), item.getSb().getDescription(),
				item.getSb().getCategoryCode(), item.getSb().getSubCategoryCode(), session);
	}
}
