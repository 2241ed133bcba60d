/*
 * Turns a person's dashboard favourite into a timeline item: the favourite supplies the id, time
 * and source person, and the dashboard bean held by the superclass supplies the title and the
 * activity object. getSearchFilter lets TimelineSearchContext match it as a DASHBOARDS item by its
 * title, and asASActivity reports it as an "add" activity whose actor comes from TimelineUtil.
 */
package com.brinorix.mi.timeline.content.dashboard;

import com.brinorix.data.SessionBean;
import com.brinorix.ip.data.PersonFavouriteBean;
import com.brinorix.mi.data.ReportGroupBean;
import com.brinorix.mi.timeline.ASActivity;
import com.brinorix.mi.timeline.ASContext;
import com.brinorix.mi.timeline.TimelineUtil;
import com.brinorix.mi.timeline.content.TimelineContentItemFilter;
import com.brinorix.mi.timeline.content.TimelineContentItemFilterImpl;
import com.brinorix.mi.timeline.content.TimelineSearchContext;

import java.sql.Timestamp;

/**
 * Item recording that a person added a dashboard to their dashboard tabs (a REPORTDASHBOARD
 * favourite).
 */
public class DashboardTabAddedItem extends DashboardTimelineItem {

	/**
	 * Supplies the person, start time and alternate key; the constructor stores it as given, so a
	 * null favourite makes the id, time, key and source methods throw NullPointerException.
	 */
	private PersonFavouriteBean favourite = null;
	private String personFullName = null;

	public DashboardTabAddedItem(ReportGroupBean rgb, PersonFavouriteBean pfb, String fullName) {
		super(rgb);
		favourite = pfb;
		personFullName = fullName;
	}

	public PersonFavouriteBean getPfb() {
		return favourite;
	}

	public String getPersonFullName() {
		return personFullName;
	}

	public String toString() {
		return "[" + getTimestamp() + "] Dashboard tab added: " + getRgb().getGroupId() + ", " +
				getRgb().getShortDescription() + ", by " + personFullName;
	}

	// implement TimelineContentItem:
	public String getItemId() {
		// Built from the favourite alone, e.g. person 42 with alternate key 7 gives
		// FAVOURITE|42|7.
		return "FAVOURITE|" + favourite.getIpPerson() + "|" + favourite.getAlternateKey();
	}

	public Timestamp getTimestamp() {
		return favourite.getStartTimestamp();
	}

	public String getItemKey() {
		// One key per dashboard and person: two people adding the same dashboard get two keys,
		// while the same person adding it again gets the same key.
		return getClass().getName() + "|" + getRgb().getGroupId() + "|" + favourite.getIpPerson();
	}

	public Integer getSourceIpPerson() {
		return favourite.getIpPerson();
	}

	public TimelineContentItemFilter getSearchFilter(SessionBean sb) {
		return new TimelineContentItemFilterImpl(TimelineSearchContext.ItemType.DASHBOARDS, getTitle(sb));
	}

	public ASActivity asASActivity(ASContext context) {
		return new ASActivity.Builder()
				.setVerb("add")
				.setPublished(getTimestamp(), context.getTimeZone())
				.setActor(TimelineUtil.getActorForTimelineContentItem(context, this))
				.setObject(asASObject(context))
				.setId(getItemId())
				.build();
	}
}
