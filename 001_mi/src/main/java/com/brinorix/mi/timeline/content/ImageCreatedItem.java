/*
 * Presents an uploaded image, paired with the event that recorded it, as a timeline entry. The
 * event gives the item id, the time and the source person; the image gives the key, the title and
 * the MIImage.i4 links. asASActivity wraps the image object built by asASObject in a post activity
 * published in the viewer's time zone.
 */
package com.brinorix.mi.timeline.content;

import com.brinorix.data.EventBean;
import com.brinorix.data.SessionBean;
import com.brinorix.mi.data.ReportImageItemBean;
import com.brinorix.mi.process.MIImageProcess;
import com.brinorix.mi.timeline.ASActivity;
import com.brinorix.mi.timeline.ASBase;
import com.brinorix.mi.timeline.ASContext;
import com.brinorix.mi.timeline.ASObject;
import com.brinorix.mi.timeline.TimelineUtil;
import com.brinorix.util.LanguageInfo;

import java.sql.Timestamp;

/**
 * Timeline item recording that the subject uploaded an image.
 */
public class ImageCreatedItem implements TimelineContentItem, ASObject.Adaptable {

	private ReportImageItemBean image = null;
	private EventBean event = null;
	private Timestamp timestamp = null;

	public ImageCreatedItem(ReportImageItemBean image, EventBean event) {
		this.image = image;
		this.event = event;
		// The GMT time is read once here, so the event must not be null, and later changes to the
		// event do not move the item.
		this.timestamp = event.getGMTTimestamp();
	}

	public ReportImageItemBean getImage() {
		return image;
	}

	public EventBean getEvent() {
		return event;
	}

	public String toString() {
		return "[" + getTimestamp() + "] Image uploaded: " + image.getImageId() + ", " + image.getImageName();
	}

	// implement TimelineContentItem:
	public String getItemId() {
		return "EVENT|" + event.getEventId();
	}

	public Timestamp getTimestamp() {
		return timestamp;
	}

	public String getItemKey() {
		// Keyed by image id, so two upload events for the same image on one day leave only the
		// later item.
		return getClass().getName() + "|" + image.getImageId();
	}

	public Integer getSourceIpPerson() {
		return event.getIpSource();
	}

	public boolean isDraft() {
		return false;
	}

	public String getThumbnailUrl(int width, int height) {
		// The width and height are not used: the thumbnail always asks for the default thumbnail
		// size.
		return "MIImage.i4?imageId=" + image.getImageId() + "&thumbSize=" + MIImageProcess.DEFAULT_THUMBNAIL_SIZE;
	}

	public String getLinkUrl() {
		return "MIImage.i4?imageId=" + image.getImageId();
	}

	public String getLinkHtml(SessionBean sb) {
		// The item has no HTML link; callers use getLinkUrl instead.
		return null;
	}

	public String getTitle(LanguageInfo li) {
		return image.getImageName();
	}

	public TimelineContentItemFilter getSearchFilter(SessionBean sb) {
		// Images are searched by their name only.
		return new TimelineContentItemFilterImpl(TimelineSearchContext.ItemType.IMAGES, getTitle(sb));
	}

	public ASBase asASObject(ASContext context) {
		// The object's url is the same full image link that getLinkUrl returns.
		return new ASObject.Builder()
				.setObjectType("image")
				.setId(image.getImageId())
				.setUrl(getLinkUrl())
				.setDisplayName(image.getImageName())
				.build();
	}

	public ASActivity asASActivity(ASContext context) {
		return new ASActivity.Builder()
				.setVerb("post")
				.setPublished(getTimestamp(), context.getTimeZone())
				.setActor(TimelineUtil.getActorForTimelineContentItem(context, this))
				.setObject(asASObject(context))
				.setId(getItemId())
				.build();
	}
}
