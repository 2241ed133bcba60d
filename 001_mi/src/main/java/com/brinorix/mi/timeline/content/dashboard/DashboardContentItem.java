/*
 * Holds a ReportGroupBean and provides the dashboard presentation shared by dashboard items. This
 * covers a thumbnail URL at the best-fitting size, a JavaScript link, an HTML anchor, a translated
 * title and description, and a draft check. getLinkHtml combines getLinkUrl and getTitle into one
 * anchor.
 */
package com.brinorix.mi.timeline.content.dashboard;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.data.ReportGroupBean;
import com.brinorix.mi.util.DashThumbnailId;
import com.brinorix.mi.util.TranslationCache;
import com.brinorix.mi.web.form.DashboardTabForm;
import com.brinorix.util.LanguageInfo;
import com.brinorix.util.UtilString;

import java.io.Serializable;

public class DashboardContentItem implements Serializable {
	
	private ReportGroupBean					reportGroup				= null;

	public DashboardContentItem (ReportGroupBean rgb) {
		this.reportGroup = rgb;
	}
	
	public ReportGroupBean getRgb() {
		return reportGroup;
	}
	public String getThumbnailUrl(int width, int height) {
		// DashThumbnailId maps the requested width and height to one of its fixed thumbnail sizes.
		DashThumbnailId.DashThumbSize size = DashThumbnailId.getBestSize(width, height);
		return DashboardTabForm.getThumbnailURL(getRgb().getGroupId(),size);
	}
	public String getLinkHtml(SessionBean sb) {
		StringBuilder sb2 = new StringBuilder("<a href=\"");
		// Both the link and the title pass through UtilString.xmlEscape before they are inserted
		// into the anchor markup.
		sb2.append(UtilString.xmlEscape(getLinkUrl(), true)).append("\" class=\"timelineItemName\">");
		sb2.append(UtilString.xmlEscape(getTitle(sb), false)).append("</a>");
		return sb2.toString();
	}
	
	public String getLinkUrl() {
		// For example, group id 42 gives "javascript:TimelineUI.openContent('DASHBOARD', '42');".
		return new StringBuilder("javascript:TimelineUI.openContent('DASHBOARD', '").append(reportGroup.getGroupId()).append("');").toString();
	}
	
	// the session bean serves as the LanguageInfo
	public String getTitle(SessionBean sb) {
		return getTitle((LanguageInfo)sb);
	}
	public String getTitle(LanguageInfo li) {
		// The tab name is looked up by publish UUID, with the short description passed alongside;
		// getDescription does the same with the long description.
		return TranslationCache.getInstance(li).getDashboardTabName(reportGroup.getPublishUUID(), reportGroup.getShortDescription());
	}
	public String getDescription(LanguageInfo li) {
		return TranslationCache.getInstance(li).getDashboardTabDescription(reportGroup.getPublishUUID(), reportGroup.getLongDescription());
	}
	public boolean isDraft() {
		// The dashboard is a draft only when the status code is exactly "DRAFT".
		return "DRAFT".equals(getRgb().getStatusCode());
	}
}
