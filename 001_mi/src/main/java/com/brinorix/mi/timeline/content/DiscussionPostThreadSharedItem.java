/*
 * Turns a person's flag on another person's post into a timeline entry and its ActivityStreams
 * form. The favourite bean supplies the item id, the key, the time and the person. When the thread
 * bean is present, it adds its text to the search words and a comment_thread attachment to the
 * object. asASActivity wraps asASObject in a flag activity published in the viewer's time zone.
 */
package com.brinorix.mi.timeline.content;

import com.brinorix.data.SessionBean;
import com.brinorix.data.TextEntityBean;
import com.brinorix.ip.data.PersonFavouriteBean;
import com.brinorix.mi.timeline.ASActivity;
import com.brinorix.mi.timeline.ASBase;
import com.brinorix.mi.timeline.ASContext;
import com.brinorix.mi.timeline.ASObject;
import com.brinorix.mi.timeline.TimelineUtil;
import com.brinorix.util.LanguageInfo;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

/**
 * Item recording that the subject flagged a post of another person (a FLAGGED favourite on a
 * comment). The thread is the root comment of the post's thread and may be null; the name is that
 * of the post's author.
 */
public class DiscussionPostThreadSharedItem implements TimelineContentItem, ASObject.Adaptable {

	private SessionBean sessionBean = null;
	private TextEntityBean thread = null;
	private PersonFavouriteBean favourite = null;
	private String personFullName = null;

	public DiscussionPostThreadSharedItem(SessionBean sessionBean, TextEntityBean thread, PersonFavouriteBean pfb,
			String fullName) {
		this.sessionBean = sessionBean;
		this.thread = thread;
		this.favourite = pfb;
		this.personFullName = fullName;
	}

	public TextEntityBean getThread() {
		return thread;
	}

	public PersonFavouriteBean getPfb() {
		return favourite;
	}

	public String getPersonFullName() {
		return personFullName;
	}

	public String toString() {
		// Uses the favourite's content id, the id of the flagged post, not the thread's text id.
		return "[" + getTimestamp() + "] Post flagged: " + favourite.getContentId() + ", by " + personFullName;
	}

	// implement TimelineContentItem:
	public String getItemId() {
		// The alternate key of the favourite keeps each flag apart in the id, even when one person
		// flags the same post twice.
		return "FAVOURITE|" + favourite.getIpPerson() + "|" + favourite.getAlternateKey();
	}

	public Timestamp getTimestamp() {
		return favourite.getStartTimestamp();
	}

	public String getItemKey() {
		// Keyed by person and post, so a repeated flag of the same post by the same person on one
		// day leaves only the latest one.
		return getClass().getName() + "|" + favourite.getIpPerson() + "|" + favourite.getContentId();
	}

	public Integer getSourceIpPerson() {
		return favourite.getIpPerson();
	}

	public boolean isDraft() {
		return false;
	}

	public String getThumbnailUrl(int width, int height) {
		return null;
	}

	public String getLinkUrl() {
		return null;
	}

	public String getLinkHtml(SessionBean sb) {
		return null;
	}

	/**
	 * The name of the author of the flagged post.
	 */
	public String getTitle(LanguageInfo li) {
		return personFullName;
	}

	public TimelineContentItemFilter getSearchFilter(SessionBean sb) {
		List<String> keywords = new ArrayList<String>();
		keywords.add(personFullName);
		// The thread may be null, so only the author's name is searched then.
		if (thread != null) {
			keywords.add(thread.getText());
		}
		// The favourite is passed as the flag, so itemMatchesFlagged is true. Post type, priority
		// and status are null, so those searches match only their ALL value.
		return new TimelineContentItemFilterImpl(TimelineSearchContext.ItemType.POSTS, keywords, null, null, null, favourite);
	}

	public ASBase asASObject(ASContext context) {
		ASObject.Builder builder = new ASObject.Builder()
				.setObjectType("comment")
				.setId(favourite.getContentId());
		// With no thread the object is just the comment id, with no attachment.
		if (thread != null) {
			builder.addAttachment(new ASObject.Builder()
					.setObjectType("comment_thread")
					.setId(thread.getTextId()).build());
		}
		return builder.build();
	}

	public ASActivity asASActivity(ASContext context) {
		// The actor comes from TimelineUtil using this item, and the object is the comment built
		// by asASObject.
		return new ASActivity.Builder()
				.setVerb("flag")
				.setPublished(getTimestamp(), context.getTimeZone())
				.setActor(TimelineUtil.getActorForTimelineContentItem(context, this))
				.setObject(asASObject(context))
				.setId(getItemId())
				.build();
	}
}
