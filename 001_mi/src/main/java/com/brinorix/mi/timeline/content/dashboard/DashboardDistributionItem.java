/*
 * Represents a timeline entry for a dashboard that was distributed with a message. The text entity
 * holds the message, and the event supplies the id, timestamp, source person and the unit id of
 * the target. The key includes the event's source person, so distributions of the same dashboard
 * by different sources stay apart. Search matches the title or the message, and the activity is a
 * "distribute" aimed at a user target.
 */
package com.brinorix.mi.timeline.content.dashboard;

import com.brinorix.data.EventBean;
import com.brinorix.data.SessionBean;
import com.brinorix.data.TextEntityBean;
import com.brinorix.mi.data.ReportGroupBean;
import com.brinorix.mi.timeline.ASActivity;
import com.brinorix.mi.timeline.ASBase;
import com.brinorix.mi.timeline.ASContext;
import com.brinorix.mi.timeline.ASObject;
import com.brinorix.mi.timeline.TimelineUtil;
import com.brinorix.mi.timeline.content.TimelineContentItemFilter;
import com.brinorix.mi.timeline.content.TimelineContentItemFilterImpl;
import com.brinorix.mi.timeline.content.TimelineSearchContext;

import java.util.ArrayList;
import java.util.List;

public class DashboardDistributionItem extends DashboardEventItem {
	
	private TextEntityBean				textEntity				= null;
	@SuppressWarnings("unused")
	private String						personFullName			= null;

	public DashboardDistributionItem(ReportGroupBean rgb, EventBean event, TextEntityBean par,
			String fullName) {
		super(rgb, event);
		textEntity = par;
    	personFullName = fullName;
	}
	
	public TextEntityBean getTeb() {
		return textEntity;
	}
	public String getDistributionMessage() {
		// textEntity must be non-null, because toString and getSearchFilter both read the message
		// through this method.
		return textEntity.getText();
	}
	public String getPersonFullName() {
		return personFullName;
	}
	public String toString() {
		return "[" + getTimestamp() + "] Dashboard distributed: " + getRgb().getGroupId() + ", " + 
				getRgb().getShortDescription() + ", from " + personFullName + ", message: " + getDistributionMessage();
	}
	
	// implement TimelineContentItem:
	public String getItemKey() {
		// For example, group 42 with source person 7 gives "…DashboardDistributionItem|42|7".
		return getClass().getName() + "|" + getRgb().getGroupId() + "|" + getEvent().getIpSource();
	}
	
	public TimelineContentItemFilter getSearchFilter(SessionBean sb) {
		List<String> searchData = new ArrayList<String>();
		searchData.add(getTitle(sb));
		// The message is added even when its text is null.
		searchData.add(getDistributionMessage());
		
		return new TimelineContentItemFilterImpl(TimelineSearchContext.ItemType.DASHBOARDS, searchData);
	}
	
	public ASActivity asASActivity(ASContext context) {
		ASBase actor = TimelineUtil.getActorForTimelineContentItem(context, this);
		ASBase object = asASObject(context);
		
		// The target's id is the event's unit id, and its display name is the full name passed to
		// the constructor.
		ASBase target = new ASObject.Builder()
				.setObjectType("user")
				.setId(getEvent().getUnitId())
				.setDisplayName(personFullName)
				.build();
		
		ASActivity.Builder builder = new ASActivity.Builder()
				.setVerb("distribute")
				.setPublished(getTimestamp(), context.getTimeZone())
				.setActor(actor)
				.setObject(object)
				.setTarget(target)
				.setId(getItemId());
		return builder.build();
	}
}
