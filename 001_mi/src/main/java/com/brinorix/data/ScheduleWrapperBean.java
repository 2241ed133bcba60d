package com.brinorix.data;

import com.brinorix.util.TimeStr;

import java.io.Serializable;

/**
 * Holds a task schedule while it is edited on a screen. The screen works with a weekday, a
 * minute count, a start time and a time zone; consolidate() writes them into the wrapped
 * TaskScheduleBean in the form the schedule is stored in: the weekday of a weekly or fortnightly
 * schedule (0 Sunday to 6 Saturday) and the minutes of a MINUTES schedule go to FrequencyUnit, and
 * an advanced schedule runs at a fixed local time, stored as seconds after local midnight.
 */
public class ScheduleWrapperBean implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final String[] DAYS = { "SUNDAY", "MONDAY", "TUESDAY", "WEDNESDAY", "THURSDAY", "FRIDAY", "SATURDAY" };

	/** the schedule being edited */
	private TaskScheduleBean tsb = null;

	/** weekday of a weekly or fortnightly schedule, SUNDAY to SATURDAY */
	private String dayOfWeek = null;

	/** interval of a MINUTES schedule */
	private int minutes = 0;

	/** true when the schedule runs at a fixed local time */
	private boolean advanced = false;

	/** the fixed local run time of an advanced schedule */
	private TimeStr startTime = new TimeStr();

	/** time zone of the fixed run time */
	private String region = null;

	public ScheduleWrapperBean() {
		this.tsb = new TaskScheduleBean();
	}

	/**
	 * Wraps a stored schedule and takes the screen values from it.
	 */
	public ScheduleWrapperBean(TaskScheduleBean tsb) {
		this.tsb = (tsb == null) ? new TaskScheduleBean() : tsb;
		String type = this.tsb.getFrequencyTypeCode();
		Integer unit = this.tsb.getFrequencyUnit();
		if (("WEEKLY".equals(type) || "FORTNIGHTLY".equals(type)) && unit != null && unit.intValue() >= 0 && unit.intValue() < DAYS.length) {
			this.dayOfWeek = DAYS[unit.intValue()];
		} else if ("MINUTES".equals(type) && unit != null) {
			this.minutes = unit.intValue();
		}
		if (this.tsb.getScheduledLocalRunTime() != null) {
			this.advanced = true;
			this.startTime = new TimeStr(this.tsb.getScheduledLocalRunTime());
		}
		this.region = this.tsb.getLocalTimezoneCode();
	}

	/**
	 * @param timezoneCode the time zone the schedule runs in
	 * @return a new daily schedule that is switched on, with the screen defaults of Saturday, every
	 *         30 minutes and 17:30
	 */
	public static ScheduleWrapperBean createDefault(String timezoneCode) {
		TaskScheduleBean tsb = new TaskScheduleBean();
		tsb.setFrequencyTypeCode("DAILY");
		tsb.setLocalTimezoneCode(timezoneCode);
		tsb.setScheduleIsOn(Boolean.TRUE);
		ScheduleWrapperBean swb = new ScheduleWrapperBean(tsb);
		swb.setDayOfWeek("SATURDAY");
		swb.setMinutes(30);
		swb.getStartTime().setH(17);
		swb.getStartTime().setM(30);
		return swb;
	}

	/**
	 * Writes the screen values into the wrapped schedule.
	 */
	public void consolidate() {
		String type = tsb.getFrequencyTypeCode();
		if ("WEEKLY".equals(type) || "FORTNIGHTLY".equals(type)) {
			for (int i = 0; i < DAYS.length; i++) {
				if (DAYS[i].equals(dayOfWeek)) {
					tsb.setFrequencyUnit(Integer.valueOf(i));
					break;
				}
			}
		} else if ("MINUTES".equals(type)) {
			tsb.setFrequencyUnit(Integer.valueOf(minutes));
		}
		if (advanced && startTime != null) {
			tsb.setScheduledLocalRunTime(Integer.valueOf((startTime.getH() * 60 + startTime.getM()) * 60));
			if (region != null) {
				tsb.setLocalTimezoneCode(region);
			}
		} else {
			tsb.setScheduledLocalRunTime(null);
		}
	}

	public TaskScheduleBean getTsb() {
		return tsb;
	}

	public void setTsb(TaskScheduleBean tsb) {
		this.tsb = tsb;
	}

	public String getDayOfWeek() {
		return dayOfWeek;
	}

	public void setDayOfWeek(String dayOfWeek) {
		this.dayOfWeek = dayOfWeek;
	}

	public int getMinutes() {
		return minutes;
	}

	public void setMinutes(int minutes) {
		this.minutes = minutes;
	}

	public boolean isAdvanced() {
		return advanced;
	}

	public void setAdvanced(boolean advanced) {
		this.advanced = advanced;
	}

	public TimeStr getStartTime() {
		return startTime;
	}

	public void setStartTime(TimeStr startTime) {
		this.startTime = startTime;
	}

	public String getRegion() {
		return region;
	}

	public void setRegion(String region) {
		this.region = region;
	}
}
