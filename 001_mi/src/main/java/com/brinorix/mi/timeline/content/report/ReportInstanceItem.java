/*
 * Base for items tied to one saved instance of a report; a subclass supplies only the type code,
 * which drives both the link and the ActivityStreams object type. The timestamp, item id, key,
 * thumbnail and source person come from the instance bean. The title and search keywords combine
 * the report's translated name with the instance name. The activity object is the instance, with
 * the report object from ReportTimelineItem attached.
 */
package com.brinorix.mi.timeline.content.report;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.data.ReportHeaderBean;
import com.brinorix.mi.data.ReportInstanceBean;
import com.brinorix.mi.timeline.ASBase;
import com.brinorix.mi.timeline.ASContext;
import com.brinorix.mi.timeline.ASObject;
import com.brinorix.mi.timeline.content.TimelineContentItemFilter;
import com.brinorix.mi.timeline.content.TimelineContentItemFilterImpl;
import com.brinorix.mi.timeline.content.TimelineSearchContext;
import com.brinorix.util.LanguageInfo;
import com.brinorix.util.i4DateTime;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

/**
 * Base for report items about a report instance (bookmark or snapshot) created by the subject.
 * The item is placed at the instance's GMT date time and opens the instance.
 */
public abstract class ReportInstanceItem extends ReportTimelineItem {

	private ReportInstanceBean reportInstance = null;
	private Timestamp timestamp = null;

	public ReportInstanceItem(ReportHeaderBean rhb, ReportInstanceBean rib) {
		super(rhb);
		reportInstance = rib;
		// A missing GMT date time leaves the timestamp null instead of failing. Otherwise the
		// value is read as a calendar in the GMT zone and converted to epoch milliseconds.
		if (rib.getReportGMTDateTime() != null) {
			timestamp = new Timestamp(i4DateTime.getAsCalendar(rib.getReportGMTDateTime(), "GMT").getTimeInMillis());
		}
	}

	public ReportInstanceBean getRib() {
		return reportInstance;
	}

	/**
	 * BOOKMARK or SNAPSHOT: the content type the instance is opened as.
	 */
	protected abstract String getInstanceTypeCode();

	public Timestamp getTimestamp() {
		return timestamp;
	}

	public Integer getSourceIpPerson() {
		return reportInstance.getIpCreator();
	}

	public String getItemId() {
		return "REPORTINSTANCE|" + reportInstance.getReportInstanceId();
	}

	public String getItemKey() {
		return getClass().getName() + "|" + reportInstance.getReportInstanceId();
	}

	public String getThumbnailUrl(int width, int height) {
		return reportInstance.getThumbnailURL(width, height);
	}

	public String getLinkUrl() {
		// For report 42 and instance 7 this gives javascript:TimelineUI.openContent('SNAPSHOT',
		// '42|7'). The ids are not escaped here; getLinkHtml escapes the whole URL.
		return new StringBuilder("javascript:TimelineUI.openContent('").append(getInstanceTypeCode()).append("', '")
				.append(getRhb().getReportId()).append("|").append(reportInstance.getReportInstanceId()).append("');").toString();
	}

	/**
	 * The report name followed by the instance name.
	 */
	public String getTitle(LanguageInfo li) {
		return super.getTitle(li) + " - " + reportInstance.getInstanceName();
	}

	public TimelineContentItemFilter getSearchFilter(SessionBean sb) {
		List<String> keywords = new ArrayList<String>();
		// Calls the parent's getTitle, not this class's override, so the report name and the
		// instance name go in as two separate keywords rather than one joined title.
		keywords.add(super.getTitle((LanguageInfo) sb));
		keywords.add(reportInstance.getInstanceName());
		return new TimelineContentItemFilterImpl(TimelineSearchContext.ItemType.REPORTS, keywords);
	}

	public ASBase asASObject(ASContext context) {
		return new ASObject.Builder()
				.setObjectType(getInstanceTypeCode().toLowerCase())
				.setId(reportInstance.getReportInstanceId())
				.setUrl(getLinkUrl())
				.setDisplayName(reportInstance.getInstanceName())
				.addAttachment(super.asASObject(context))
				.build();
	}
}
