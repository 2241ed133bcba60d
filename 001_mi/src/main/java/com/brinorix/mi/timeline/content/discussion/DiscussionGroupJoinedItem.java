/*
 * Wraps a person's DISCUSSIONMEMBER favourite as a timeline item about joining a discussion group:
 * the favourite supplies the id, start time, key and source person, and
 * DiscussionGroupTimelineItem supplies the title, link and activity object.
 * DiscussionGroupInviteItem extends it, taking the source person from the favourite's creator and
 * the verb from getVerb, so asASActivity serves both kinds.
 */
package com.brinorix.mi.timeline.content.discussion;

import com.brinorix.data.SessionBean;
import com.brinorix.ip.data.PersonFavouriteBean;
import com.brinorix.mi.timeline.ASActivity;
import com.brinorix.mi.timeline.ASContext;
import com.brinorix.mi.timeline.TimelineUtil;
import com.brinorix.mi.timeline.content.TimelineContentItemFilter;
import com.brinorix.mi.timeline.content.TimelineContentItemFilterImpl;
import com.brinorix.mi.timeline.content.TimelineSearchContext;
import com.brinorix.util.LanguageInfo;

import java.sql.Timestamp;

/**
 * Item recording that a person joined a discussion group (a DISCUSSIONMEMBER favourite), with their name.
 */
public class DiscussionGroupJoinedItem extends DiscussionGroupTimelineItem {

	private PersonFavouriteBean favourite = null;
	private String personFullName = null;

	public DiscussionGroupJoinedItem(DiscussionGroup group, SessionBean sessionBean, PersonFavouriteBean pfb, String fullName) {
		super(group, sessionBean);
		this.favourite = pfb;
		this.personFullName = fullName;
	}

	public PersonFavouriteBean getPfb() {
		return favourite;
	}

	public String getPersonFullName() {
		return personFullName;
	}

	public String toString() {
		return "[" + getTimestamp() + "] Discussion group joined: " + getGroup().getGroupId() + ", " +
				getGroup().getDgb().getGroupName() + ", " + personFullName;
	}

	// implement TimelineContentItem:
	public String getItemId() {
		// Same form as the dashboard tab id, e.g. person 42 with alternate key 7 gives
		// FAVOURITE|42|7.
		return "FAVOURITE|" + favourite.getIpPerson() + "|" + favourite.getAlternateKey();
	}

	public Timestamp getTimestamp() {
		return favourite.getStartTimestamp();
	}

	public String getItemKey() {
		// The class name starts the key, so an invitation and a joining for the same person and
		// group get different keys.
		return getClass().getName() + "|" + getGroup().getGroupId() + "|" + favourite.getIpPerson();
	}

	public Integer getSourceIpPerson() {
		return favourite.getIpPerson();
	}

	public TimelineContentItemFilter getSearchFilter(SessionBean sb) {
		return new TimelineContentItemFilterImpl(TimelineSearchContext.ItemType.POSTS, getTitle((LanguageInfo) sb));
	}

	/**
	 * The verb of the item's activity in the activity stream.
	 */
	protected String getVerb() {
		// The invite subclass overrides this to give "invite"; asASActivity reads it rather than a
		// fixed verb.
		return "join";
	}

	public ASActivity asASActivity(ASContext context) {
		return new ASActivity.Builder()
				.setVerb(getVerb())
				.setPublished(getTimestamp(), context.getTimeZone())
				.setActor(TimelineUtil.getActorForTimelineContentItem(context, this))
				.setObject(asASObject(context))
				.setId(getItemId())
				.build();
	}
}
