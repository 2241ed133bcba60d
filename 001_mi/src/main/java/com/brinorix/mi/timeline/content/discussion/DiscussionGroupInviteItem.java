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
 * Item recording that the timeline subject was invited to a discussion group (a PENDING DISCUSSIONMEMBER favourite). The name is that of the person who sent the invitation; the subject accepts or rejects it from this item.
 */
public class DiscussionGroupInviteItem extends DiscussionGroupTimelineItem {

	private PersonFavouriteBean favourite = null;
	private String personFullName = null;

	public DiscussionGroupInviteItem(DiscussionGroup group, SessionBean sessionBean, PersonFavouriteBean pfb, String fullName) {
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
		return "[" + getTimestamp() + "] Discussion group invitation: " + getGroup().getGroupId() + ", " +
				getGroup().getDgb().getGroupName() + ", " + personFullName;
	}

	// implement TimelineContentItem:
	public String getItemId() {
		return "FAVOURITE|" + favourite.getIpPerson() + "|" + favourite.getAlternateKey();
	}

	public Timestamp getTimestamp() {
		return favourite.getStartTimestamp();
	}

	public String getItemKey() {
		return getClass().getName() + "|" + getGroup().getGroupId() + "|" + favourite.getIpPerson();
	}

	public Integer getSourceIpPerson() {
		return favourite.getCreatorId();
	}

	public TimelineContentItemFilter getSearchFilter(SessionBean sb) {
		return new TimelineContentItemFilterImpl(TimelineSearchContext.ItemType.POSTS, getTitle((LanguageInfo) sb));
	}

	public ASActivity asASActivity(ASContext context) {
		return new ASActivity.Builder()
				.setVerb("invite")
				.setPublished(getTimestamp(), context.getTimeZone())
				.setActor(TimelineUtil.getActorForTimelineContentItem(context, this))
				.setObject(asASObject(context))
				.setId(getItemId())
				.build();
	}
}
