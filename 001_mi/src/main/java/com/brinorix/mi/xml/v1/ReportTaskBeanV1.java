/*
 * Holds one report task record as a serializable bean whose fourteen private fields all start as
 * null. Each field is set and read only through its own get/set pair, with no checks or
 * conversions between them.
 */
package com.brinorix.mi.xml.v1;

import java.io.Serializable;
import java.sql.Date;

/**
 * A report task (for sources, a filter refresh task) in a version 1 export file.
 */
public class ReportTaskBeanV1 implements Serializable {

	private Integer allocateToId = null;
	/**
	 * Nothing here requires endDate to follow startDate or either of them to be set. Both keep the
	 * caller's mutable java.sql.Date object, so later changes to that object show here.
	 */
	private Date endDate = null;
	private String priorityCode = null;
	private String refreshCode = null;
	private Integer requestorId = null;
	/**
	 * runType and taskType are free strings like the code fields, and any value is accepted,
	 * including an empty one.
	 */
	private String runType = null;
	private String shortDescription = null;
	private Date startDate = null;
	private String statusCode = null;
	/**
	 * subjectId and subjectTypeCode are stored independently, and the bean does not check that one
	 * is set when the other is.
	 */
	private Integer subjectId = null;
	private String subjectTypeCode = null;
	/**
	 * Integer ids default to null. Compare them with equals, because == on boxed values matches
	 * reliably only in the small cached range.
	 */
	private Integer taskId = null;
	private String taskType = null;
	private Integer textId = null;

	public Integer getAllocateToId() {
		return allocateToId;
	}

	public void setAllocateToId(Integer allocateToId) {
		this.allocateToId = allocateToId;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	public String getPriorityCode() {
		return priorityCode;
	}

	public void setPriorityCode(String priorityCode) {
		this.priorityCode = priorityCode;
	}

	public String getRefreshCode() {
		return refreshCode;
	}

	public void setRefreshCode(String refreshCode) {
		this.refreshCode = refreshCode;
	}

	public Integer getRequestorId() {
		return requestorId;
	}

	public void setRequestorId(Integer requestorId) {
		this.requestorId = requestorId;
	}

	public String getRunType() {
		return runType;
	}

	public void setRunType(String runType) {
		this.runType = runType;
	}

	public String getShortDescription() {
		return shortDescription;
	}

	public void setShortDescription(String shortDescription) {
		this.shortDescription = shortDescription;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public String getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(String statusCode) {
		this.statusCode = statusCode;
	}

	public Integer getSubjectId() {
		return subjectId;
	}

	public void setSubjectId(Integer subjectId) {
		this.subjectId = subjectId;
	}

	public String getSubjectTypeCode() {
		return subjectTypeCode;
	}

	public void setSubjectTypeCode(String subjectTypeCode) {
		this.subjectTypeCode = subjectTypeCode;
	}

	public Integer getTaskId() {
		return taskId;
	}

	public void setTaskId(Integer taskId) {
		this.taskId = taskId;
	}

	public String getTaskType() {
		return taskType;
	}

	public void setTaskType(String taskType) {
		this.taskType = taskType;
	}

	public Integer getTextId() {
		return textId;
	}

	public void setTextId(Integer textId) {
		this.textId = textId;
	}

}
