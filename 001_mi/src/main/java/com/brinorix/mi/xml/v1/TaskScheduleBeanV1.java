/*
 * Holds one schedule as sixteen nullable fields covering frequency settings, a scheduled run time
 * and details of the last run, each kept by a plain getter and setter with no checks. Nothing here
 * works out a next run or updates the last-run fields; they change only when a caller sets them.
 */
package com.brinorix.mi.xml.v1;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Date;

/**
 * A task schedule in a version 1 export file.
 */
public class TaskScheduleBeanV1 implements Serializable {

	/**
	 * FrequencyCode, FrequencyTypeCode and FrequencyUnit are set independently; the bean does not
	 * check that the unit fits the chosen code, and a null unit stays null.
	 */
	private String FrequencyCode = null;
	private String FrequencyTypeCode = null;
	private Integer FrequencyUnit = null;
	private Integer IpOrg = null;
	/**
	 * The last run is recorded in three forms of different types (a java.sql.Date, a BigDecimal
	 * and an Integer), each set separately, and nothing keeps them consistent.
	 */
	private Date LastRunDate = null;
	/**
	 * LastRunErrorDesc and LastRunStatus are separate Strings, so an error text from an earlier
	 * run stays in place unless a caller clears it together with the status.
	 */
	private String LastRunErrorDesc = null;
	private BigDecimal LastRunGMTDateTime = null;
	private String LastRunStatus = null;
	private Integer LastRunTime = null;
	private String LocalTimezoneCode = null;
	/**
	 * ScheduleIsOn is a Boolean wrapper, so null is a third state beside true and false, and
	 * unboxing a null into a boolean condition throws NullPointerException.
	 */
	private Boolean ScheduleIsOn = null;
	private String ScheduleSubjectCode = null;
	private String ScheduleUnitCode = null;
	/**
	 * ScheduleUnitId is only an Integer reference; the unit it names is not held in this bean.
	 */
	private Integer ScheduleUnitId = null;
	private Integer ScheduledLocalRunTime = null;
	private String TaskScheduleDescription = null;

	public String getFrequencyCode() {
		return FrequencyCode;
	}

	public void setFrequencyCode(String frequencyCode) {
		this.FrequencyCode = frequencyCode;
	}

	public String getFrequencyTypeCode() {
		return FrequencyTypeCode;
	}

	public void setFrequencyTypeCode(String frequencyTypeCode) {
		this.FrequencyTypeCode = frequencyTypeCode;
	}

	public Integer getFrequencyUnit() {
		return FrequencyUnit;
	}

	public void setFrequencyUnit(Integer frequencyUnit) {
		this.FrequencyUnit = frequencyUnit;
	}

	public Integer getIpOrg() {
		return IpOrg;
	}

	public void setIpOrg(Integer ipOrg) {
		this.IpOrg = ipOrg;
	}

	public Date getLastRunDate() {
		return LastRunDate;
	}

	public void setLastRunDate(Date lastRunDate) {
		this.LastRunDate = lastRunDate;
	}

	public String getLastRunErrorDesc() {
		return LastRunErrorDesc;
	}

	public void setLastRunErrorDesc(String lastRunErrorDesc) {
		this.LastRunErrorDesc = lastRunErrorDesc;
	}

	public BigDecimal getLastRunGMTDateTime() {
		return LastRunGMTDateTime;
	}

	public void setLastRunGMTDateTime(BigDecimal lastRunGMTDateTime) {
		this.LastRunGMTDateTime = lastRunGMTDateTime;
	}

	public String getLastRunStatus() {
		return LastRunStatus;
	}

	public void setLastRunStatus(String lastRunStatus) {
		this.LastRunStatus = lastRunStatus;
	}

	public Integer getLastRunTime() {
		return LastRunTime;
	}

	public void setLastRunTime(Integer lastRunTime) {
		this.LastRunTime = lastRunTime;
	}

	public String getLocalTimezoneCode() {
		return LocalTimezoneCode;
	}

	public void setLocalTimezoneCode(String localTimezoneCode) {
		this.LocalTimezoneCode = localTimezoneCode;
	}

	public Boolean getScheduleIsOn() {
		return ScheduleIsOn;
	}

	public void setScheduleIsOn(Boolean scheduleIsOn) {
		this.ScheduleIsOn = scheduleIsOn;
	}

	public String getScheduleSubjectCode() {
		return ScheduleSubjectCode;
	}

	public void setScheduleSubjectCode(String scheduleSubjectCode) {
		this.ScheduleSubjectCode = scheduleSubjectCode;
	}

	public String getScheduleUnitCode() {
		return ScheduleUnitCode;
	}

	public void setScheduleUnitCode(String scheduleUnitCode) {
		this.ScheduleUnitCode = scheduleUnitCode;
	}

	public Integer getScheduleUnitId() {
		return ScheduleUnitId;
	}

	public void setScheduleUnitId(Integer scheduleUnitId) {
		this.ScheduleUnitId = scheduleUnitId;
	}

	public Integer getScheduledLocalRunTime() {
		return ScheduledLocalRunTime;
	}

	public void setScheduledLocalRunTime(Integer scheduledLocalRunTime) {
		this.ScheduledLocalRunTime = scheduledLocalRunTime;
	}

	public String getTaskScheduleDescription() {
		return TaskScheduleDescription;
	}

	public void setTaskScheduleDescription(String taskScheduleDescription) {
		this.TaskScheduleDescription = taskScheduleDescription;
	}

}
