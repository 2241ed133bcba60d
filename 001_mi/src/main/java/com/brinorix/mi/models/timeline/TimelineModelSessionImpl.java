package com.brinorix.mi.models.timeline;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.timeline.ASActivity;
import com.brinorix.mi.timeline.ASContext;
import com.brinorix.mi.timeline.content.TimelineContentItem;
import com.brinorix.mi.timeline.content.TimelineContentItemComparator;
import com.brinorix.mi.timeline.content.TimelineSearchContext;
import com.brinorix.mi.web.form.TimelineForm;

/**
 * Timeline or discussion items as the timeline page receives them: each item as an activity (see
 * {@link TimelineContentItem#asASActivity(ASContext)}) with the details the page shows beside it,
 * and the loaded range of the timeline.
 */
public class TimelineModelSessionImpl {

	private static final Logger log = Logger.getLogger(TimelineModelSessionImpl.class);

	private final SessionBean sb;
	private final TimelineForm form;
	private final List<TimelineContentItem> items;

	/**
	 * Every item on the form that matches its current filters, newest first: the discussion's
	 * posts when a discussion group is open, else the timeline's items.
	 *
	 * @param sb the current user
	 * @param form the timeline form
	 */
	public TimelineModelSessionImpl(SessionBean sb, TimelineForm form) {
		this(sb, form, matchingItems(sb, form));
	}

	/**
	 * @param sb the current user
	 * @param form the timeline form
	 * @param items the items to send, in the order given; null entries are left out
	 */
	public TimelineModelSessionImpl(SessionBean sb, TimelineForm form, List<TimelineContentItem> items) {
		this.sb = sb;
		this.form = form;
		this.items = new ArrayList<TimelineContentItem>();
		if (items != null) {
			for (TimelineContentItem item : items) {
				if (item != null) {
					this.items.add(item);
				}
			}
		}
	}

	private static List<TimelineContentItem> matchingItems(SessionBean sb, TimelineForm form) {
		TimelineSearchContext search = new TimelineSearchContext(form);
		List<TimelineContentItem> result = new ArrayList<TimelineContentItem>();
		if (form.getDiscussion() != null) {
			for (TimelineContentItem item : form.getDiscussionThreadMap().values()) {
				if (search.itemMatches(item, sb)) {
					result.add(item);
				}
			}
		} else if (form.getItemMap() != null) {
			for (TimelineContentItem item : form.getItemMap().values()) {
				if (search.itemMatches(item, sb)) {
					result.add(item);
				}
			}
		}
		Collections.sort(result, new TimelineContentItemComparator());
		return result;
	}

	/**
	 * @return the items as activities, each with its {@code itemId}, {@code draft} flag,
	 *         {@code title} in the user's language and {@code linkUrl}
	 */
	public JSONArray getItems() {
		JSONArray result = new JSONArray();
		ASContext context = new ASContext(form);
		for (TimelineContentItem item : items) {
			JSONObject json;
			try {
				ASActivity activity = item.asASActivity(context);
				json = activity == null ? new JSONObject() : activity.toJSON();
			} catch (RuntimeException e) {
				log.error("Could not write timeline item " + item.getItemId(), e);
				continue;
			}
			json.put("itemId", item.getItemId());
			json.put("draft", item.isDraft());
			json.put("title", item.getTitle(sb));
			json.put("linkUrl", item.getLinkUrl());
			if (item.getTimestamp() != null) {
				json.put("timestamp", item.getTimestamp().getTime());
			}
			result.put(json);
		}
		return result;
	}

	/**
	 * @return the ids of the items, in order
	 */
	public List<String> getItemIds() {
		List<String> result = new ArrayList<String>();
		for (TimelineContentItem item : items) {
			result.add(item.getItemId());
		}
		return result;
	}

	public int getItemCount() {
		return items.size();
	}

	/**
	 * @return whose timeline is shown
	 */
	public Integer getSubjectIpPerson() {
		return form.getSubjectIpPerson();
	}

	/**
	 * @return the open discussion group, or null on a timeline
	 */
	public Integer getDiscussionGroupId() {
		return form.getDiscussion() == null ? null : form.getDiscussion().getGroupId();
	}

	/**
	 * @return the start of the loaded time range, in milliseconds
	 */
	public long getLoadedStartTime() {
		return form.getLoadedStartTime();
	}

	/**
	 * @return the time of the oldest record there is, in milliseconds
	 */
	public long getOldestRecordTime() {
		return form.getOldestRecordTime();
	}

	/**
	 * @return when the user last viewed the timeline, in milliseconds
	 */
	public long getLastViewedTime() {
		return form.getLastViewedTime();
	}
}
