/*
 * Holds one task-schedule row in a mutable bean that also tracks whether the row must be inserted,
 * updated or left alone when it is saved. A new bean starts as EBC_INSERT. Once loading is done,
 * resetEBChangeStat switches it to EBC_UNCHANGED, and from then on the first setter given a
 * different value switches it to EBC_UPDATE. While the status is anything but EBC_UNCHANGED, every
 * setter just stores its value and leaves the status alone. getCalDayOfWeek turns the weekday
 * number in FrequencyUnit into a Calendar constant, duplicate copies all fields together with the
 * status, and toString lists them for logs.
 */
package com.brinorix.data;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Date;
import java.util.Calendar;

/**
 * One row of TaskSchedule: when a background task (ScheduleSubjectCode and ScheduleUnitCode name the
 * kind of task, ScheduleUnitId the item it works on) runs and how its last run went. FrequencyTypeCode
 * is MINUTES, HOURLY, DAILY, WEEKLY, FORTNIGHTLY, MONTHLY, QUARTERLY, BIANNUAL or ANNUAL;
 * FrequencyUnit holds the minutes, the weekday (0 Sunday to 6 Saturday) or the day of the month,
 * FrequencyCode the week or month. ScheduledLocalRunTime is the run time in seconds after local
 * midnight in LocalTimezoneCode, null when the task runs at no fixed time.
 */
public class TaskScheduleBean implements Serializable, EntityBean {

	/**
	 * Fixed rather than left for Java serialization to compute from the class shape, so instances
	 * written before a compatible field change can still be read back.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * No setter exists, so within this class the id is only assigned by duplicate copying it from
	 * another bean; a bean built with the constructor keeps it null.
	 */
	private Integer ScheduleId;
	private Integer IpOrg;
	private String ScheduleSubjectCode;
	private String ScheduleUnitCode;
	private Integer ScheduleUnitId;
	private String TaskScheduleDescription;
	private String FrequencyTypeCode;
	private String FrequencyCode;
	private Integer FrequencyUnit;
	private String LocalTimezoneCode;
	/**
	 * For example, a run at 14:15 local time is 14*3600 + 15*60 = 51300; a day has 86400 seconds,
	 * though nothing here checks the range.
	 */
	private Integer ScheduledLocalRunTime;
	private Boolean ScheduleIsOn;
	private Date LastRunDate;
	private Integer LastRunTime;
	private BigDecimal LastRunGMTDateTime;
	private String LastRunStatus;
	private String LastRunErrorDesc;
	private String LastRunUUID;

	/** change status of this bean, one of the EBC_ values of EntityBean */
	private byte TaskScheduleChangeStat = EBC_INSERT;

	/**
	 * Leaves every field null and the status EBC_INSERT, so a bean filled through setters right
	 * after construction is still treated as new.
	 */
	public TaskScheduleBean() {
	}

	/**
	 * @return the change status of this bean as defined by the EBC_ values of EntityBean
	 */
	public byte getEBChangeStat() {
		return TaskScheduleChangeStat;
	}

	/**
	 * Forces the change status, e.g. to EBC_DELETE before a save, or back to EBC_INSERT for a copy.
	 */
	public void setEBChangeStat(byte changeStat) {
		// Any byte is stored without checking; whatever is not EBC_UNCHANGED makes the setters
		// assign without comparing or touching the status, so after EBC_DELETE later setter calls
		// keep it EBC_DELETE.
		this.TaskScheduleChangeStat = changeStat;
	}

	/**
	 * Marks the bean as unchanged, normally right after it was loaded. From then on a setter that
	 * really changes a value marks it EBC_UPDATE.
	 */
	public void resetEBChangeStat() {
		// If setters are called after this while the bean is still being filled, each one that
		// differs from the field's current value marks the bean EBC_UPDATE even though nothing was
		// edited.
		this.TaskScheduleChangeStat = EBC_UNCHANGED;
	}

	public Integer getScheduleId() {
		return ScheduleId;
	}

	public Integer getIpOrg() {
		return IpOrg;
	}

	public void setIpOrg(Integer IpOrg) {
		// Same pattern in every tracked setter: outside EBC_UNCHANGED the value is taken and the
		// status kept, so an inserted bean stays EBC_INSERT however often it is edited.
		if (this.TaskScheduleChangeStat != EBC_UNCHANGED) {
			this.IpOrg = IpOrg;
		} else if ((this.IpOrg == null) ? (IpOrg != null) : !this.IpOrg.equals(IpOrg)) {
			// Reached only when the null-safe comparison finds a difference: null to null is no
			// change, null to 5 or 5 to null is one, otherwise Integer.equals decides, so setting
			// IpOrg 7 on a loaded bean holding 7 leaves it EBC_UNCHANGED.
			this.IpOrg = IpOrg;
			// Only the first real change moves the status; later setters see EBC_UPDATE and take
			// the first branch without comparing.
			this.TaskScheduleChangeStat = EBC_UPDATE;
		}
	}

	public String getScheduleSubjectCode() {
		return ScheduleSubjectCode;
	}

	public void setScheduleSubjectCode(String ScheduleSubjectCode) {
		if (this.TaskScheduleChangeStat != EBC_UNCHANGED) {
			this.ScheduleSubjectCode = ScheduleSubjectCode;
		} else if ((this.ScheduleSubjectCode == null) ? (ScheduleSubjectCode != null) : !this.ScheduleSubjectCode.equals(ScheduleSubjectCode)) {
			this.ScheduleSubjectCode = ScheduleSubjectCode;
			this.TaskScheduleChangeStat = EBC_UPDATE;
		}
	}

	public String getScheduleUnitCode() {
		return ScheduleUnitCode;
	}

	public void setScheduleUnitCode(String ScheduleUnitCode) {
		if (this.TaskScheduleChangeStat != EBC_UNCHANGED) {
			this.ScheduleUnitCode = ScheduleUnitCode;
		} else if ((this.ScheduleUnitCode == null) ? (ScheduleUnitCode != null) : !this.ScheduleUnitCode.equals(ScheduleUnitCode)) {
			this.ScheduleUnitCode = ScheduleUnitCode;
			this.TaskScheduleChangeStat = EBC_UPDATE;
		}
	}

	public Integer getScheduleUnitId() {
		return ScheduleUnitId;
	}

	public void setScheduleUnitId(Integer ScheduleUnitId) {
		if (this.TaskScheduleChangeStat != EBC_UNCHANGED) {
			this.ScheduleUnitId = ScheduleUnitId;
		} else if ((this.ScheduleUnitId == null) ? (ScheduleUnitId != null) : !this.ScheduleUnitId.equals(ScheduleUnitId)) {
			this.ScheduleUnitId = ScheduleUnitId;
			this.TaskScheduleChangeStat = EBC_UPDATE;
		}
	}

	public String getTaskScheduleDescription() {
		return TaskScheduleDescription;
	}

	public void setTaskScheduleDescription(String TaskScheduleDescription) {
		if (this.TaskScheduleChangeStat != EBC_UNCHANGED) {
			this.TaskScheduleDescription = TaskScheduleDescription;
		} else if ((this.TaskScheduleDescription == null) ? (TaskScheduleDescription != null) : !this.TaskScheduleDescription.equals(TaskScheduleDescription)) {
			this.TaskScheduleDescription = TaskScheduleDescription;
			this.TaskScheduleChangeStat = EBC_UPDATE;
		}
	}

	public String getFrequencyTypeCode() {
		return FrequencyTypeCode;
	}

	public void setFrequencyTypeCode(String FrequencyTypeCode) {
		if (this.TaskScheduleChangeStat != EBC_UNCHANGED) {
			this.FrequencyTypeCode = FrequencyTypeCode;
		} else if ((this.FrequencyTypeCode == null) ? (FrequencyTypeCode != null) : !this.FrequencyTypeCode.equals(FrequencyTypeCode)) {
			// String.equals is case-sensitive, so replacing DAILY by daily counts as a change and
			// marks the bean EBC_UPDATE.
			this.FrequencyTypeCode = FrequencyTypeCode;
			this.TaskScheduleChangeStat = EBC_UPDATE;
		}
	}

	public String getFrequencyCode() {
		return FrequencyCode;
	}

	public void setFrequencyCode(String FrequencyCode) {
		if (this.TaskScheduleChangeStat != EBC_UNCHANGED) {
			this.FrequencyCode = FrequencyCode;
		} else if ((this.FrequencyCode == null) ? (FrequencyCode != null) : !this.FrequencyCode.equals(FrequencyCode)) {
			this.FrequencyCode = FrequencyCode;
			this.TaskScheduleChangeStat = EBC_UPDATE;
		}
	}

	public Integer getFrequencyUnit() {
		return FrequencyUnit;
	}

	public void setFrequencyUnit(Integer FrequencyUnit) {
		if (this.TaskScheduleChangeStat != EBC_UNCHANGED) {
			this.FrequencyUnit = FrequencyUnit;
		} else if ((this.FrequencyUnit == null) ? (FrequencyUnit != null) : !this.FrequencyUnit.equals(FrequencyUnit)) {
			this.FrequencyUnit = FrequencyUnit;
			this.TaskScheduleChangeStat = EBC_UPDATE;
		}
	}

	public String getLocalTimezoneCode() {
		return LocalTimezoneCode;
	}

	public void setLocalTimezoneCode(String LocalTimezoneCode) {
		if (this.TaskScheduleChangeStat != EBC_UNCHANGED) {
			this.LocalTimezoneCode = LocalTimezoneCode;
		} else if ((this.LocalTimezoneCode == null) ? (LocalTimezoneCode != null) : !this.LocalTimezoneCode.equals(LocalTimezoneCode)) {
			this.LocalTimezoneCode = LocalTimezoneCode;
			this.TaskScheduleChangeStat = EBC_UPDATE;
		}
	}

	public Integer getScheduledLocalRunTime() {
		return ScheduledLocalRunTime;
	}

	public void setScheduledLocalRunTime(Integer ScheduledLocalRunTime) {
		if (this.TaskScheduleChangeStat != EBC_UNCHANGED) {
			this.ScheduledLocalRunTime = ScheduledLocalRunTime;
		} else if ((this.ScheduledLocalRunTime == null) ? (ScheduledLocalRunTime != null) : !this.ScheduledLocalRunTime.equals(ScheduledLocalRunTime)) {
			this.ScheduledLocalRunTime = ScheduledLocalRunTime;
			this.TaskScheduleChangeStat = EBC_UPDATE;
		}
	}

	public Boolean getScheduleIsOn() {
		return ScheduleIsOn;
	}

	public void setScheduleIsOn(Boolean ScheduleIsOn) {
		if (this.TaskScheduleChangeStat != EBC_UNCHANGED) {
			this.ScheduleIsOn = ScheduleIsOn;
		} else if ((this.ScheduleIsOn == null) ? (ScheduleIsOn != null) : !this.ScheduleIsOn.equals(ScheduleIsOn)) {
			// Boolean.equals compares the wrapped value, so a different Boolean object holding
			// true is no change, while null to FALSE is one.
			this.ScheduleIsOn = ScheduleIsOn;
			this.TaskScheduleChangeStat = EBC_UPDATE;
		}
	}

	public Date getLastRunDate() {
		return LastRunDate;
	}

	/**
	 * Keeps the caller's Date object itself, not a copy, so mutating it afterwards changes this
	 * field without any status change.
	 */
	public void setLastRunDate(Date LastRunDate) {
		if (this.TaskScheduleChangeStat != EBC_UNCHANGED) {
			this.LastRunDate = LastRunDate;
		} else if ((this.LastRunDate == null) ? (LastRunDate != null) : !this.LastRunDate.equals(LastRunDate)) {
			// java.sql.Date inherits equals from java.util.Date and compares milliseconds, so two
			// values for the same day with different time parts count as a change.
			this.LastRunDate = LastRunDate;
			this.TaskScheduleChangeStat = EBC_UPDATE;
		}
	}

	public Integer getLastRunTime() {
		return LastRunTime;
	}

	public void setLastRunTime(Integer LastRunTime) {
		if (this.TaskScheduleChangeStat != EBC_UNCHANGED) {
			this.LastRunTime = LastRunTime;
		} else if ((this.LastRunTime == null) ? (LastRunTime != null) : !this.LastRunTime.equals(LastRunTime)) {
			this.LastRunTime = LastRunTime;
			this.TaskScheduleChangeStat = EBC_UPDATE;
		}
	}

	public BigDecimal getLastRunGMTDateTime() {
		return LastRunGMTDateTime;
	}

	public void setLastRunGMTDateTime(BigDecimal LastRunGMTDateTime) {
		if (this.TaskScheduleChangeStat != EBC_UNCHANGED) {
			this.LastRunGMTDateTime = LastRunGMTDateTime;
		} else if ((this.LastRunGMTDateTime == null) ? (LastRunGMTDateTime != null) : !this.LastRunGMTDateTime.equals(LastRunGMTDateTime)) {
			// BigDecimal.equals also compares scale, so 1.50 replacing 1.5 counts as a change even
			// though compareTo would call them equal.
			this.LastRunGMTDateTime = LastRunGMTDateTime;
			this.TaskScheduleChangeStat = EBC_UPDATE;
		}
	}

	public String getLastRunStatus() {
		return LastRunStatus;
	}

	public void setLastRunStatus(String LastRunStatus) {
		if (this.TaskScheduleChangeStat != EBC_UNCHANGED) {
			this.LastRunStatus = LastRunStatus;
		} else if ((this.LastRunStatus == null) ? (LastRunStatus != null) : !this.LastRunStatus.equals(LastRunStatus)) {
			this.LastRunStatus = LastRunStatus;
			this.TaskScheduleChangeStat = EBC_UPDATE;
		}
	}

	public String getLastRunErrorDesc() {
		return LastRunErrorDesc;
	}

	public void setLastRunErrorDesc(String LastRunErrorDesc) {
		if (this.TaskScheduleChangeStat != EBC_UNCHANGED) {
			this.LastRunErrorDesc = LastRunErrorDesc;
		} else if ((this.LastRunErrorDesc == null) ? (LastRunErrorDesc != null) : !this.LastRunErrorDesc.equals(LastRunErrorDesc)) {
			this.LastRunErrorDesc = LastRunErrorDesc;
			this.TaskScheduleChangeStat = EBC_UPDATE;
		}
	}

	public String getLastRunUUID() {
		return LastRunUUID;
	}

	public void setLastRunUUID(String LastRunUUID) {
		if (this.TaskScheduleChangeStat != EBC_UNCHANGED) {
			this.LastRunUUID = LastRunUUID;
		} else if ((this.LastRunUUID == null) ? (LastRunUUID != null) : !this.LastRunUUID.equals(LastRunUUID)) {
			this.LastRunUUID = LastRunUUID;
			this.TaskScheduleChangeStat = EBC_UPDATE;
		}
	}

	/**
	 * @return the Calendar.DAY_OF_WEEK of a weekly or fortnightly schedule (FrequencyUnit 0 is
	 *         Sunday), or -1 when the schedule names no weekday
	 */
	public int getCalDayOfWeek() {
		// Null and values outside 0..6 give -1; FrequencyTypeCode is not consulted, so a monthly
		// schedule whose FrequencyUnit is 5 also yields a weekday.
		if (FrequencyUnit == null || FrequencyUnit.intValue() < 0 || FrequencyUnit.intValue() > 6) {
			return -1;
		}
		// Calendar.SUNDAY is 1 and the weekday constants follow in order, so FrequencyUnit 3 gives
		// 1 + 3 = 4, Calendar.WEDNESDAY, and 6 gives 7, Calendar.SATURDAY.
		return Calendar.SUNDAY + FrequencyUnit.intValue();
	}

	/**
	 * @return a copy of this bean with the same values and the same change status
	 */
	public TaskScheduleBean duplicate() {
		// Fields are copied directly rather than through setters, so the copying itself cannot
		// alter either bean's status.
		TaskScheduleBean copy = new TaskScheduleBean();
		copy.ScheduleId = this.ScheduleId;
		copy.IpOrg = this.IpOrg;
		copy.ScheduleSubjectCode = this.ScheduleSubjectCode;
		copy.ScheduleUnitCode = this.ScheduleUnitCode;
		copy.ScheduleUnitId = this.ScheduleUnitId;
		copy.TaskScheduleDescription = this.TaskScheduleDescription;
		copy.FrequencyTypeCode = this.FrequencyTypeCode;
		copy.FrequencyCode = this.FrequencyCode;
		copy.FrequencyUnit = this.FrequencyUnit;
		copy.LocalTimezoneCode = this.LocalTimezoneCode;
		copy.ScheduledLocalRunTime = this.ScheduledLocalRunTime;
		copy.ScheduleIsOn = this.ScheduleIsOn;
		// java.sql.Date is mutable, so it is cloned to keep later changes on one bean out of the
		// other; the Integer, String, Boolean and BigDecimal fields are immutable and can be
		// shared.
		copy.LastRunDate = (this.LastRunDate == null) ? null : (Date) this.LastRunDate.clone();
		copy.LastRunTime = this.LastRunTime;
		copy.LastRunGMTDateTime = this.LastRunGMTDateTime;
		copy.LastRunStatus = this.LastRunStatus;
		copy.LastRunErrorDesc = this.LastRunErrorDesc;
		copy.LastRunUUID = this.LastRunUUID;
		// Overwrites the constructor's EBC_INSERT, so a copy of a loaded, untouched bean is
		// EBC_UNCHANGED as well.
		copy.TaskScheduleChangeStat = this.TaskScheduleChangeStat;
		return copy;
	}

	@Override
	public String toString() {
		// 256 is only the starting capacity; the buffer grows for long descriptions or error
		// texts, and null fields print as null.
		StringBuffer s = new StringBuffer(256);
		s.append("TaskScheduleBean[");
		s.append("ScheduleId=").append(ScheduleId);
		s.append(", IpOrg=").append(IpOrg);
		s.append(", ScheduleSubjectCode=").append(ScheduleSubjectCode);
		s.append(", ScheduleUnitCode=").append(ScheduleUnitCode);
		s.append(", ScheduleUnitId=").append(ScheduleUnitId);
		s.append(", TaskScheduleDescription=").append(TaskScheduleDescription);
		s.append(", FrequencyTypeCode=").append(FrequencyTypeCode);
		s.append(", FrequencyCode=").append(FrequencyCode);
		s.append(", FrequencyUnit=").append(FrequencyUnit);
		s.append(", LocalTimezoneCode=").append(LocalTimezoneCode);
		s.append(", ScheduledLocalRunTime=").append(ScheduledLocalRunTime);
		s.append(", ScheduleIsOn=").append(ScheduleIsOn);
		s.append(", LastRunDate=").append(LastRunDate);
		s.append(", LastRunTime=").append(LastRunTime);
		s.append(", LastRunGMTDateTime=").append(LastRunGMTDateTime);
		s.append(", LastRunStatus=").append(LastRunStatus);
		s.append(", LastRunErrorDesc=").append(LastRunErrorDesc);
		s.append(", LastRunUUID=").append(LastRunUUID);
		// The status prints as its numeric byte value, not as a constant name.
		s.append(", changeStat=").append(TaskScheduleChangeStat);
		s.append("]");
		return s.toString();
	}
}
