/*
 * Shared base for the report items. It holds the report header and derives from it the draft flag,
 * cached thumbnail URL, JavaScript link, translated title and description, and the ActivityStreams
 * report object. Subclasses add timestamps, ids and activities. Several override getTitle or
 * getLinkUrl, and getLinkHtml picks up those overrides because it calls them through normal
 * dispatch.
 */
package com.brinorix.mi.timeline.content.report;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.data.ReportHeaderBean;
import com.brinorix.mi.timeline.ASBase;
import com.brinorix.mi.timeline.ASContext;
import com.brinorix.mi.timeline.ASObject;
import com.brinorix.mi.timeline.content.TimelineContentItem;
import com.brinorix.mi.util.ReportThumbnailCache;
import com.brinorix.mi.util.TranslationCache;
import com.brinorix.util.LanguageInfo;
import com.brinorix.util.UtilString;

/**
 * Base of the timeline items about a report: thumbnail, link, translated title and draft state,
 * all taken from the report header. The report is also the item's ActivityStreams object.
 */
public abstract class ReportTimelineItem implements TimelineContentItem, ASObject.Adaptable {

	private ReportHeaderBean reportHeader = null;

	public ReportTimelineItem(ReportHeaderBean rhb) {
		this.reportHeader = rhb;
	}

	public ReportHeaderBean getRhb() {
		return reportHeader;
	}

	public boolean isDraft() {
		return reportHeader.isDraft();
	}

	public String getThumbnailUrl(int width, int height) {
		return ReportThumbnailCache.instance().getReportThumbnailURL(reportHeader.getReportId(), width, height);
	}

	public String getLinkUrl() {
		// opens the report through TimelineUtil.executeOpenContentAction
		return new StringBuilder("javascript:TimelineUI.openContent('REPORT', '").append(reportHeader.getReportId()).append("');").toString();
	}

	public String getLinkHtml(SessionBean sb) {
		StringBuilder sb2 = new StringBuilder("<a href=\"");
		// Both parts are XML-escaped before they go into the anchor: the URL with the flag set to
		// true, the title with false.
		sb2.append(UtilString.xmlEscape(getLinkUrl(), true)).append("\" class=\"timelineItemName\">");
		sb2.append(UtilString.xmlEscape(getTitle(sb), false)).append("</a>");
		return sb2.toString();
	}

	// the session bean serves as the LanguageInfo
	public String getTitle(SessionBean sb) {
		// The cast requires the session bean to implement LanguageInfo; any other session bean
		// makes it throw ClassCastException.
		return getTitle((LanguageInfo) sb);
	}

	public String getTitle(LanguageInfo li) {
		// The translation cache is looked up by the report's publish UUID, with the header's own
		// name passed alongside.
		return TranslationCache.getInstance(li).getReportName(reportHeader.getPublishUUID(), reportHeader.getReportName());
	}

	public String getDescription(LanguageInfo li) {
		return TranslationCache.getInstance(li).getReportDescription(reportHeader.getPublishUUID(), reportHeader.getReportDescription());
	}

	public ASBase asASObject(ASContext context) {
		return new ASObject.Builder()
				.setObjectType("report")
				.setId(reportHeader.getReportId())
				.setUrl(getLinkUrl())
				.setDisplayName(reportHeader.getReportName())
				.build();
	}
}
