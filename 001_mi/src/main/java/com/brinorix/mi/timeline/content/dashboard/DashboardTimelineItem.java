package com.brinorix.mi.timeline.content.dashboard;

import com.brinorix.mi.data.ReportGroupBean;
import com.brinorix.mi.timeline.ASBase;
import com.brinorix.mi.timeline.ASContext;
import com.brinorix.mi.timeline.ASObject;
import com.brinorix.mi.timeline.content.TimelineContentItem;

/**
 * Base of the timeline items about a dashboard. The dashboard is also the item's ActivityStreams
 * object.
 */
public abstract class DashboardTimelineItem extends DashboardContentItem implements TimelineContentItem, ASObject.Adaptable {

	public DashboardTimelineItem(ReportGroupBean rgb) {
		super(rgb);
	}

	public ASBase asASObject(ASContext context) {
		return new ASObject.Builder()
				.setObjectType("dashboard")
				.setId(getRgb().getGroupId())
				.setUrl(getLinkUrl())
				.setDisplayName(getRgb().getShortDescription())
				.build();
	}
}
