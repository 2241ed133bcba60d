package com.brinorix.mi.timeline.content.report;

import com.brinorix.data.SessionBean;
import com.brinorix.ip.data.PersonFavouriteBean;
import com.brinorix.mi.data.ReportGroupBean;
import com.brinorix.mi.data.ReportHeaderBean;
import com.brinorix.mi.timeline.ASActivity;
import com.brinorix.mi.timeline.ASBase;
import com.brinorix.mi.timeline.ASContext;
import com.brinorix.mi.timeline.ASObject;
import com.brinorix.mi.timeline.TimelineUtil;
import com.brinorix.mi.timeline.content.TimelineContentItemFilter;
import com.brinorix.mi.timeline.content.TimelineContentItemFilterImpl;
import com.brinorix.mi.timeline.content.TimelineSearchContext;

import java.sql.Timestamp;

/**
 * Item recording that the timeline subject was notified of a draft report (an INBOX favourite
 * created by NOTIFYDRAFT). The favourite's person is the person notified, its creator the
 * notifier, and its instance id the dashboard the draft belongs to. The name is that of the
 * notifier.
 */
public class ReportNotifyDraftItem extends ReportTimelineItem {

	private PersonFavouriteBean favourite = null;
	private String personFullName = null;
	private boolean reportFromStore = false;
	private ReportGroupBean reportGroup = null;

	/**
	 * @param reportFromStore True if the report is one of the reports the viewer can read, false if
	 *        it had to be loaded on its own; only a readable report is linked.
	 */
	public ReportNotifyDraftItem(ReportHeaderBean rhb, PersonFavouriteBean pfb, String fullName, boolean reportFromStore,
			ReportGroupBean rgb) {
		super(rhb);
		this.favourite = pfb;
		this.personFullName = fullName;
		this.reportFromStore = reportFromStore;
		this.reportGroup = rgb;
	}

	public PersonFavouriteBean getPfb() {
		return favourite;
	}

	public String getPersonFullName() {
		return personFullName;
	}

	public boolean isReportFromStore() {
		return reportFromStore;
	}

	public ReportGroupBean getRgb() {
		return reportGroup;
	}

	public String toString() {
		return "[" + getTimestamp() + "] Draft report notified: " + getRhb().getReportId() + ", " +
				getRhb().getReportName() + ", person " + favourite.getIpPerson() + " by " + favourite.getCreatorId();
	}

	// implement TimelineContentItem:
	public String getItemId() {
		return "FAVOURITE|" + favourite.getIpPerson() + "|" + favourite.getAlternateKey();
	}

	public Timestamp getTimestamp() {
		return favourite.getStartTimestamp();
	}

	public String getItemKey() {
		return getClass().getName() + "|" + getRhb().getReportId() + "|" + favourite.getIpPerson() + "|" +
				favourite.getCreatorId();
	}

	public Integer getSourceIpPerson() {
		return favourite.getCreatorId();
	}

	public String getLinkUrl() {
		if (!reportFromStore) {
			return null;
		}
		return super.getLinkUrl();
	}

	public String getLinkHtml(SessionBean sb) {
		if (!reportFromStore) {
			return null;
		}
		return super.getLinkHtml(sb);
	}

	public TimelineContentItemFilter getSearchFilter(SessionBean sb) {
		return new TimelineContentItemFilterImpl(TimelineSearchContext.ItemType.REPORTS, getTitle(sb));
	}

	public ASActivity asASActivity(ASContext context) {
		ASBase target = new ASObject.Builder()
				.setObjectType("user")
				.setId(favourite.getIpPerson())
				.build();
		return new ASActivity.Builder()
				.setVerb("notify")
				.setPublished(getTimestamp(), context.getTimeZone())
				.setActor(TimelineUtil.getActorForTimelineContentItem(context, this))
				.setObject(asASObject(context))
				.setTarget(target)
				.setId(getItemId())
				.build();
	}
}
