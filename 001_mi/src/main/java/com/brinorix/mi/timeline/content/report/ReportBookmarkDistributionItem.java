package com.brinorix.mi.timeline.content.report;

import com.brinorix.data.EventBean;
import com.brinorix.data.TextEntityBean;
import com.brinorix.mi.data.ReportHeaderBean;
import com.brinorix.mi.data.ReportInstanceBean;
import com.brinorix.mi.timeline.ASBase;
import com.brinorix.mi.timeline.ASContext;
import com.brinorix.mi.timeline.ASObject;
import com.brinorix.util.LanguageInfo;

/**
 * Event item recording that a report bookmark was distributed. It opens the bookmark rather than the report.
 */
public class ReportBookmarkDistributionItem extends ReportDistributionItem {

	private ReportInstanceBean reportInstance = null;

	public ReportBookmarkDistributionItem(ReportHeaderBean rhb, ReportInstanceBean rib, EventBean event, TextEntityBean teb,
			String fullName) {
		super(rhb, event, teb, fullName);
		reportInstance = rib;
	}

	/**
	 * BOOKMARK: the kind of report instance the link opens, also sent (in lower case) as the
	 * activity stream object type.
	 */
	protected String getInstanceType() {
		return "BOOKMARK";
	}

	public ReportInstanceBean getRib() {
		return reportInstance;
	}

	public String getThumbnailUrl(int width, int height) {
		return reportInstance.getThumbnailURL(width, height);
	}

	public String getLinkUrl() {
		return new StringBuilder("javascript:TimelineUI.openContent('").append(getInstanceType()).append("', '").append(getRhb().getReportId())
				.append("|").append(reportInstance.getReportInstanceId()).append("');").toString();
	}

	/**
	 * The report name followed by the name of the bookmark (or snapshot).
	 */
	public String getTitle(LanguageInfo li) {
		return super.getTitle(li) + " - " + reportInstance.getInstanceName();
	}

	public ASBase asASObject(ASContext context) {
		return new ASObject.Builder()
				.setObjectType(getInstanceType().toLowerCase())
				.setId(reportInstance.getReportInstanceId())
				.setUrl(getLinkUrl())
				.setDisplayName(reportInstance.getInstanceName())
				.addAttachment(super.asASObject(context))
				.build();
	}
}
