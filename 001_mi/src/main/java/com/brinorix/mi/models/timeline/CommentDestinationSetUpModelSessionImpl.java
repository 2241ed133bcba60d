/*
 * Builds the move or copy destinations once, in the constructor, from the discussion groups loaded
 * on the timeline form. Groups are sorted by name, ignoring case; those the user cannot post in
 * are dropped, and each kept group carries its lists with their item counts. The getters only
 * return these stored results.
 */
package com.brinorix.mi.models.timeline;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.timeline.content.discussion.DiscussionGroup;
import com.brinorix.mi.web.form.TimelineForm;

/**
 * The destinations for moving or copying a discussion post, read from the discussion groups
 * loaded on the timeline form: those the user may post in.
 */
public class CommentDestinationSetUpModelSessionImpl implements CommentDestinationSetUpModel {

	private final List<DestinationGroupModel> destinations = new ArrayList<DestinationGroupModel>();
	private final Integer currentDiscussionGroupId;

	/**
	 * @param sess the current user
	 * @param form the timeline form, its discussion groups loaded
	 */
	public CommentDestinationSetUpModelSessionImpl(SessionBean sess, TimelineForm form) {
		// Null when the form has no discussion open.
		this.currentDiscussionGroupId = form.getDiscussion() == null ? null : form.getDiscussion().getGroupId();
		List<DiscussionGroup> groups = new ArrayList<DiscussionGroup>(form.getDiscussionMap().values());
		// A null group name sorts as an empty string, so unnamed groups come first.
		Collections.sort(groups, new Comparator<DiscussionGroup>() {
			@Override
			public int compare(DiscussionGroup a, DiscussionGroup b) {
				String na = a.getDgb().getGroupName() == null ? "" : a.getDgb().getGroupName();
				String nb = b.getDgb().getGroupName() == null ? "" : b.getDgb().getGroupName();
				return na.compareToIgnoreCase(nb);
			}
		});
		for (DiscussionGroup group : groups) {
			// A skipped group is left out whole, lists included.
			if (!group.userCanPost(sess)) {
				continue;
			}
			List<DestinationListModel> lists = new ArrayList<DestinationListModel>();
			if (group.getDiscussionLists() != null) {
				for (DiscussionGroup.DiscussionList list : group.getDiscussionLists()) {
					// A list with a null item list counts as 0 items; one holding three items
					// counts 3.
					int count = list.getItemList() == null ? 0 : list.getItemList().size();
					lists.add(new DestinationListModel(list.getDlb().getDiscussionListId(), list.getDlb().getName(), list.getDlb().getColour(), count));
				}
			}
			destinations.add(new DestinationGroupModel(group.getGroupId(), group.getDgb().getGroupName(), lists));
		}
	}

	@Override
	public List<DestinationGroupModel> getDestinations() {
		return destinations;
	}

	@Override
	public Integer getCurrentDiscussionGroupId() {
		return currentDiscussionGroupId;
	}
}
