/*
 * Wraps a broadcast event on a report for the timeline. The constructor stores the text entity,
 * broadcast bean and two images next to the header and event kept by ReportEventItem. The message
 * text feeds toString and the search filter, which files the item under REPORTS with the report
 * title and the message as keywords. asASActivity publishes the item as a "send" activity with the
 * report's activity stream object.
 */
package com.brinorix.mi.timeline.content.report;

import com.brinorix.data.EventBean;
import com.brinorix.data.SessionBean;
import com.brinorix.data.TextEntityBean;
import com.brinorix.mi.data.ReportBroadcastBean;
import com.brinorix.mi.data.ReportHeaderBean;
import com.brinorix.mi.data.ReportImageItemBean;
import com.brinorix.mi.timeline.ASActivity;
import com.brinorix.mi.timeline.ASContext;
import com.brinorix.mi.timeline.TimelineUtil;
import com.brinorix.mi.timeline.content.TimelineContentItemFilter;
import com.brinorix.mi.timeline.content.TimelineContentItemFilterImpl;
import com.brinorix.mi.timeline.content.TimelineSearchContext;

import java.util.ArrayList;
import java.util.List;

/**
 * Event item recording that the subject sent a report broadcast. The text entity holds the
 * broadcast message; the broadcast and the summary and chart images of the report sent may be
 * null.
 */
public class ReportBroadcastItem extends ReportEventItem {

	/**
	 * Must be non-null before getBroadcastMessage, toString or getSearchFilter runs, since each of
	 * them reads its text.
	 */
	private TextEntityBean textEntity = null;
	private ReportBroadcastBean broadcast = null;
	/**
	 * Summary and chart images of the report as sent; either may be null, and the getters return
	 * them unchanged.
	 */
	private ReportImageItemBean summaryImage = null;
	private ReportImageItemBean chartImage = null;

	public ReportBroadcastItem(ReportHeaderBean rhb, EventBean event, TextEntityBean teb, ReportBroadcastBean rbb,
			ReportImageItemBean summaryImage, ReportImageItemBean chartImage) {
		super(rhb, event);
		this.textEntity = teb;
		this.broadcast = rbb;
		this.summaryImage = summaryImage;
		this.chartImage = chartImage;
	}

	public TextEntityBean getTeb() {
		return textEntity;
	}

	public String getBroadcastMessage() {
		return textEntity.getText();
	}

	public ReportBroadcastBean getRbb() {
		return broadcast;
	}

	public ReportImageItemBean getSummaryImage() {
		return summaryImage;
	}

	public ReportImageItemBean getChartImage() {
		return chartImage;
	}

	public String toString() {
		return "[" + getTimestamp() + "] Report broadcast sent: " + getRhb().getReportId() + ", " +
				getRhb().getReportName() + ", message: " + getBroadcastMessage();
	}

	// implement TimelineContentItem:
	public String getItemKey() {
		// one key per broadcast (the event's unit id)
		return getClass().getName() + "|" + getRhb().getReportId() + "|" + getEvent().getUnitId();
	}

	public TimelineContentItemFilter getSearchFilter(SessionBean sb) {
		List<String> searchData = new ArrayList<String>();
		// The session bean serves as the language info for the title; the message follows it, so a
		// report titled "Sales" with message "See Q3" gives the keywords "Sales" and "See Q3".
		searchData.add(getTitle(sb));
		searchData.add(getBroadcastMessage());
		// Only an item type and keywords are given here, without the post type, priority or status
		// facets that comment items supply.
		return new TimelineContentItemFilterImpl(TimelineSearchContext.ItemType.REPORTS, searchData);
	}

	public ASActivity asASActivity(ASContext context) {
		// The verb is "send", where a created bookmark uses "create"; the published time comes
		// from getTimestamp in the context's time zone.
		return new ASActivity.Builder()
				.setVerb("send")
				.setPublished(getTimestamp(), context.getTimeZone())
				.setActor(TimelineUtil.getActorForTimelineContentItem(context, this))
				.setObject(asASObject(context))
				.setId(getItemId())
				.build();
	}
}
