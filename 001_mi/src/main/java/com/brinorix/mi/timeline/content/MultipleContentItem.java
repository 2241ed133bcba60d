package com.brinorix.mi.timeline.content;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.data.ReportImageItemBean;
import com.brinorix.mi.timeline.ASBase;
import com.brinorix.mi.timeline.ASContext;
import com.brinorix.mi.timeline.ASObject;
import com.brinorix.mi.timeline.process.ContentResourceProvider;
import com.brinorix.mi.util.AvatarCache;
import com.brinorix.util.LanguageInfo;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Several similar timeline items of one day shown as one item. Subclasses must have a public
 * constructor taking the list of items, and the timeline load calls init before using the item.
 */
public abstract class MultipleContentItem implements TimelineContentItem {

	private List<TimelineContentItem> itemList = null;
	private Map<Integer, ReportImageItemBean> avatarImages = new HashMap<Integer, ReportImageItemBean>();

	public MultipleContentItem(List<TimelineContentItem> items) {
		this.itemList = new ArrayList<TimelineContentItem>(items);
		// latest item first
		Collections.sort(this.itemList, new TimelineContentItemComparator());
	}

	/**
	 * Drops repeated items (the same item key) so each thing shows once, and loads the avatar
	 * images of the people in the items.
	 * 
	 * @param provider The timeline load, which holds the images.
	 */
	public void init(ContentResourceProvider provider) {
		Set<String> keys = new HashSet<String>();
		for (Iterator<TimelineContentItem> i = itemList.iterator(); i.hasNext();) {
			TimelineContentItem item = i.next();
			// the list is sorted latest first, so the latest of the repeated items stays
			if (!keys.add(item.getItemKey())) {
				i.remove();
			}
		}
		for (TimelineContentItem item : itemList) {
			Integer ipPerson = item.getSourceIpPerson();
			if (ipPerson != null && !avatarImages.containsKey(ipPerson)) {
				avatarImages.put(ipPerson, provider.getImage(AvatarCache.getInstance().getAvatarImageId(ipPerson)));
			}
		}
	}

	/**
	 * The combined items, latest first.
	 */
	public List<TimelineContentItem> getItemList() {
		return itemList;
	}

	/**
	 * The avatar image of a person in the items, or null if there is none.
	 */
	public ReportImageItemBean getAvatarImage(Integer ipPerson) {
		return avatarImages.get(ipPerson);
	}

	// implement TimelineContentItem:
	public String getItemId() {
		return "MULTIPLE|" + getClass().getSimpleName() + "|" + itemList.get(0).getItemId();
	}

	public Timestamp getTimestamp() {
		return itemList.get(0).getTimestamp();
	}

	public String getItemKey() {
		StringBuilder key = new StringBuilder(getClass().getName());
		for (TimelineContentItem item : itemList) {
			key.append("|").append(item.getItemKey());
		}
		return key.toString();
	}

	public Integer getSourceIpPerson() {
		return itemList.get(0).getSourceIpPerson();
	}

	public boolean isDraft() {
		return false;
	}

	public String getThumbnailUrl(int width, int height) {
		return itemList.get(0).getThumbnailUrl(width, height);
	}

	/**
	 * The combined item opens each of its items separately, so it has no link of its own.
	 */
	public String getLinkUrl() {
		return null;
	}

	public String getLinkHtml(SessionBean sb) {
		return null;
	}

	/**
	 * The titles of the items, separated by commas.
	 */
	public String getTitle(LanguageInfo li) {
		StringBuilder title = new StringBuilder();
		for (TimelineContentItem item : itemList) {
			if (title.length() > 0) {
				title.append(", ");
			}
			title.append(item.getTitle(li));
		}
		return title.toString();
	}

	public TimelineContentItemFilter getSearchFilter(SessionBean sb) {
		return new MultipleContentItemFilter(itemList, sb);
	}

	/**
	 * A collection object with the items' own objects attached.
	 */
	protected ASBase asASObject(ASContext context) {
		ASObject.Builder builder = new ASObject.Builder()
				.setObjectType("collection")
				.setId(getItemId());
		for (TimelineContentItem item : itemList) {
			if (item instanceof ASObject.Adaptable) {
				builder.addAttachment(((ASObject.Adaptable) item).asASObject(context));
			}
		}
		return builder.build();
	}
}
