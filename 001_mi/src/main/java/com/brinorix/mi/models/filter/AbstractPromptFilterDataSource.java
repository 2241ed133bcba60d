/*
 * Fills in the report filter data source contract for subclasses that look up a PromptFilter by
 * id. Every filter sits in one group with id 0, and filter ids double as field ids. Display name,
 * omit flags, tooltip and the between operator are read from the PromptFilter, with a null filter
 * giving null or false. The date format follows the session, the time format is fixed, and
 * exclusions collect in a set held per instance.
 */
package com.brinorix.mi.models.filter;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.models.DateModel;
import com.brinorix.mi.models.TimeModel;
import com.brinorix.mi.util.PromptFilter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The filters of a report or a storyboard as prompt filters in one group: what is read from the
 * prompt filter itself, the user's date and time display and the filters left out.
 */
public abstract class AbstractPromptFilterDataSource extends AbstractFilterDataSource {

	/** The one group the filters are in. */
	protected static final Integer GROUP_ID = Integer.valueOf(0);

	/**
	 * A set stores the same excluded id only once, however often it is added.
	 */
	protected Set<Integer> exclusions = new HashSet<Integer>();

	protected AbstractPromptFilterDataSource(SessionBean sb) {
		super(sb);
	}

	@Override
	protected Integer getFieldId(Integer id) {
		// Because the field id equals the filter id, the inherited MIN and MAX helpers pass the
		// filter id to the filter context unchanged.
		return id;
	}

	@Override
	public Collection<Integer> getFilterGroups() {
		// A new list is built on each call, so a caller may change it without affecting other
		// callers.
		List<Integer> groups = new ArrayList<Integer>();
		groups.add(GROUP_ID);
		return groups;
	}

	@Override
	public Collection<Integer> getAllFilterIds(Integer groupId) {
		return getFilterIdsForGroup(groupId);
	}

	@Override
	public String getFilterGroupName(Integer groupId) {
		// The single group has no name.
		return null;
	}

	@Override
	public String getFilterDisplayName(Integer id) {
		PromptFilter pf = getPromptFilter(id);
		return pf == null ? null : pf.getDescription();
	}

	@Override
	public Boolean getIsAllowPrompt(Integer id) {
		return Boolean.TRUE;
	}

	@Override
	public Boolean getIsAllowOmit(Integer id) {
		PromptFilter pf = getPromptFilter(id);
		// A missing prompt filter cannot be omitted.
		return pf == null ? Boolean.FALSE : pf.canOmit();
	}

	@Override
	public Boolean getIsOmitted(Integer id) {
		PromptFilter pf = getPromptFilter(id);
		return pf == null ? Boolean.FALSE : pf.isOmitted();
	}

	@Override
	public String getFilterTooltip(Integer id) {
		PromptFilter pf = getPromptFilter(id);
		return pf == null ? null : pf.getDecoratedOperator();
	}

	@Override
	public Boolean isBetweenOperator(Integer id) {
		PromptFilter pf = getPromptFilter(id);
		return pf == null ? Boolean.FALSE : pf.isBetween();
	}

	@Override
	public DateModel.DateDisplayFormat getDateDisplayFormat(Integer id) {
		// Any exception while reading the session's format falls back to DMY. "MDY" gives
		// MonthDayYear, "YMD" gives YearMonthDay, and anything else, null included, gives
		// DayMonthYear.
		String value = null;
		try {
			value = sb.getDateFormat();
		} catch (Exception e) {
			value = "DMY";
		}
		if ("MDY".equals(value)) {
			return DateModel.DateDisplayFormat.MonthDayYear;
		} else if ("YMD".equals(value)) {
			return DateModel.DateDisplayFormat.YearMonthDay;
		}
		return DateModel.DateDisplayFormat.DayMonthYear;
	}

	@Override
	public TimeModel.TimeDisplayFormat getTimeDisplayFormat(Integer id) {
		// The time format is fixed for every filter and user, whatever the id.
		return TimeModel.TimeDisplayFormat.HourMinutesSeconds12Hour;
	}

	@Override
	public Collection<Integer> getExcludedList() {
		// Returns the live set rather than a copy, so later exclusions show up in it.
		return exclusions;
	}

	@Override
	public void addExclusion(Integer id) {
		exclusions.add(id);
	}

	@Override
	public Calendar getUserTimezoneCalendar() {
		// Falls back to the JVM's default time zone when the user's zone code has no Java time
		// zone id.
		return getUserCalander();
	}
}
