package com.brinorix.mi.models;

import com.brinorix.data.TaskScheduleBean;

import java.io.Serializable;

/**
 * When a scheduled task runs: its frequency and, depending on it, the minutes between runs, the
 * day of the week, the week, the day of the month and the month, and for an advanced schedule the
 * local time and time zone of the run.
 */
public class FrequencyScheduleModel implements Serializable {
	private static final long serialVersionUID = 1L;

	private static final String[] DAYS = { "SUNDAY", "MONDAY", "TUESDAY", "WEDNESDAY", "THURSDAY", "FRIDAY", "SATURDAY" };

	private String frequencyType = null;
	private Integer minutes = null;
	private String dayOfWeek = null;
	private String week = null;
	private Integer dayOfMonth = null;
	private String month = null;
	private boolean advanced = false;
	private int runHour = 0;
	private int runMinute = 0;
	private String timezone = null;

	public FrequencyScheduleModel() {
	}

	/**
	 * Schedule of the given task schedule record; the reverse of
	 * ReportBroadcastProcess.applyFrequencyScheduleModel. A null record gives an empty schedule.
	 */
	public FrequencyScheduleModel(TaskScheduleBean task) {
		if (task == null) {
			return;
		}
		frequencyType = task.getFrequencyTypeCode();
		Integer unit = task.getFrequencyUnit();
		if ("MINUTES".equals(frequencyType)) {
			minutes = unit;
		}
		if (("WEEKLY".equals(frequencyType) || "FORTNIGHTLY".equals(frequencyType)) && unit != null && unit.intValue() >= 0
				&& unit.intValue() < DAYS.length) {
			dayOfWeek = DAYS[unit.intValue()];
		}
		if ("FORTNIGHTLY".equals(frequencyType)) {
			week = task.getFrequencyCode();
		}
		if ("MONTHLY".equals(frequencyType) || "QUARTERLY".equals(frequencyType) || "BIANNUAL".equals(frequencyType)
				|| "ANNUAL".equals(frequencyType)) {
			dayOfMonth = unit;
		}
		if ("QUARTERLY".equals(frequencyType) || "BIANNUAL".equals(frequencyType) || "ANNUAL".equals(frequencyType)) {
			month = task.getFrequencyCode();
		}
		Integer runTime = task.getScheduledLocalRunTime();
		if (runTime != null) {
			advanced = true;
			int runMinutes = runTime.intValue() / 60;
			runHour = runMinutes / 60;
			runMinute = runMinutes % 60;
			timezone = task.getLocalTimezoneCode();
		}
	}

	public String getFrequencyType() {
		return frequencyType;
	}

	public Integer getMinutes() {
		return minutes;
	}

	public String getDayOfWeek() {
		return dayOfWeek;
	}

	public String getWeek() {
		return week;
	}

	public Integer getDayOfMonth() {
		return dayOfMonth;
	}

	public String getMonth() {
		return month;
	}

	public boolean isAdvanced() {
		return advanced;
	}

	public int getRunHour() {
		return runHour;
	}

	public int getRunMinute() {
		return runMinute;
	}

	public String getTimezone() {
		return timezone;
	}
}
