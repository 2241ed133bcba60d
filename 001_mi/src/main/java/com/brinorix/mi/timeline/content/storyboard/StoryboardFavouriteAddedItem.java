/*
 * Builds the timeline entry for a person adding a storyboard to their favourites, driven by the
 * favourite bean instead of an event. The id, timestamp, key and acting person all come from that
 * bean. The storyboard supplies the title for the search filter and the object of a "favorite"
 * activity.
 */
package com.brinorix.mi.timeline.content.storyboard;

import com.brinorix.data.SessionBean;
import com.brinorix.ip.data.PersonFavouriteBean;
import com.brinorix.mi.data.StoryboardBean;
import com.brinorix.mi.timeline.ASActivity;
import com.brinorix.mi.timeline.ASContext;
import com.brinorix.mi.timeline.TimelineUtil;
import com.brinorix.mi.timeline.content.TimelineContentItemFilter;
import com.brinorix.mi.timeline.content.TimelineContentItemFilterImpl;
import com.brinorix.mi.timeline.content.TimelineSearchContext;

import java.sql.Timestamp;

/**
 * Item recording that a person added a storyboard to their favourites.
 */
public class StoryboardFavouriteAddedItem extends StoryboardTimelineItem {

	private PersonFavouriteBean favourite = null;
	private String personFullName = null;

	public StoryboardFavouriteAddedItem(StoryboardBean sb, PersonFavouriteBean pfb, String fullName) {
		super(sb);
		favourite = pfb;
		personFullName = fullName;
	}

	public PersonFavouriteBean getPfb() {
		return favourite;
	}

	public String getPersonFullName() {
		return personFullName;
	}

	public String toString() {
		return "[" + getTimestamp() + "] Storyboard favourite added: " + getSb().getStoryboardId() + ", " +
				getSb().getTitle() + ", by " + personFullName;
	}

	// implement TimelineContentItem:
	public String getItemId() {
		// Uses the favourite's person and alternate key, since there is no event id to build on;
		// person 5 with alternate key 9 gives "FAVOURITE|5|9".
		return "FAVOURITE|" + favourite.getIpPerson() + "|" + favourite.getAlternateKey();
	}

	public Timestamp getTimestamp() {
		// Dates the item from when the favourite started.
		return favourite.getStartTimestamp();
	}

	public String getItemKey() {
		// Combines storyboard and person, so two favourite beans of one person for one storyboard
		// share a key.
		return getClass().getName() + "|" + getSb().getStoryboardId() + "|" + favourite.getIpPerson();
	}

	public Integer getSourceIpPerson() {
		return favourite.getIpPerson();
	}

	public TimelineContentItemFilter getSearchFilter(SessionBean sb) {
		return new TimelineContentItemFilterImpl(TimelineSearchContext.ItemType.STORYBOARDS, getTitle(sb));
	}

	public ASActivity asASActivity(ASContext context) {
		return new ASActivity.Builder()
				.setVerb("favorite")
				.setPublished(getTimestamp(), context.getTimeZone())
				.setActor(TimelineUtil.getActorForTimelineContentItem(context, this))
				.setObject(asASObject(context))
				.setId(getItemId())
				.build();
	}
}
