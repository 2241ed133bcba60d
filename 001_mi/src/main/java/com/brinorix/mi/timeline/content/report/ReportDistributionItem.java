/*
 * Wraps one report-distribution event as a timeline item that also carries the message sent and a
 * person's name. The event gives the timestamp and item id, and the text entity gives the message
 * for display and a second search keyword. The "distribute" activity adds that person as a target
 * user, using the event's unit id.
 */
package com.brinorix.mi.timeline.content.report;

import com.brinorix.data.EventBean;
import com.brinorix.data.SessionBean;
import com.brinorix.data.TextEntityBean;
import com.brinorix.mi.data.ReportHeaderBean;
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

/**
 * Event item recording that a report was distributed. The text entity holds the message sent
 * with it; the name is that of the other party of the distribution.
 */
public class ReportDistributionItem extends ReportEventItem {

	private TextEntityBean textEntity = null;
	private String personFullName = null;

	public ReportDistributionItem(ReportHeaderBean rhb, EventBean event, TextEntityBean teb, String fullName) {
		super(rhb, event);
		textEntity = teb;
		personFullName = fullName;
	}

	public TextEntityBean getTeb() {
		return textEntity;
	}

	public String getDistributionMessage() {
		// Reads the text entity on every call, so a null text entity from the constructor makes
		// this, toString and getSearchFilter throw NullPointerException.
		return textEntity.getText();
	}

	public String getPersonFullName() {
		return personFullName;
	}

	public String toString() {
		return "[" + getTimestamp() + "] Report distributed: " + getRhb().getReportId() + ", " +
				getRhb().getReportName() + ", from " + personFullName + ", message: " + getDistributionMessage();
	}

	// implement TimelineContentItem:
	public String getItemKey() {
		// The key includes the event's content id and source person, so the same content sent by
		// different people gets separate keys. For example, content 7 from person 3 ends in
		// "|7|3".
		return getClass().getName() + "|" + getEvent().getContentId() + "|" + getEvent().getIpSource();
	}

	public TimelineContentItemFilter getSearchFilter(SessionBean sb) {
		List<String> searchData = new ArrayList<String>();
		searchData.add(getTitle(sb));
		// Adding the message as a keyword lets the item be found by words in the message as well
		// as by the report name.
		searchData.add(getDistributionMessage());
		return new TimelineContentItemFilterImpl(TimelineSearchContext.ItemType.REPORTS, searchData);
	}

	public ASActivity asASActivity(ASContext context) {
		// The target user id comes from the event's unit id.
		ASBase target = new ASObject.Builder()
				.setObjectType("user")
				.setId(getEvent().getUnitId())
				.setDisplayName(personFullName)
				.build();

		return new ASActivity.Builder()
				.setVerb("distribute")
				.setPublished(getTimestamp(), context.getTimeZone())
				.setActor(TimelineUtil.getActorForTimelineContentItem(context, this))
				.setObject(asASObject(context))
				.setTarget(target)
				.setId(getItemId())
				.build();
	}
}
