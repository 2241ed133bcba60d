/*
 * Holds a report broadcast as plain mutable values: it is built empty, filled through the setters,
 * and read back through the ReportBroadcastModel getters. Unlike the version read from loaded
 * broadcast details, nothing here is derived. Each getter returns the stored value as is. Only
 * getRecipients and getSchedule add logic: getRecipients copies into a list of the interface type,
 * and getSchedule creates a default schedule on first read.
 */
package com.brinorix.mi.models.report;

import com.brinorix.mi.models.FrequencyScheduleModel;

import java.util.ArrayList;
import java.util.List;

/**
 * A report broadcast as read back from JSON, e.g. inside a posted report definition.
 * Recipients are read as {@link RecipientModelImpl}.
 */
public class ReportBroadcastModelImpl implements ReportBroadcastModel {
	private Integer broadcastId;
	private Integer reportId;
	private String broadcastTypeCode;
	private String format;
	/**
	 * Primitive flags default to false. A broadcast given no value therefore reads as a broadcast
	 * rather than a subscription, and as having no delivery rules.
	 */
	private boolean subscription;
	private String subjectLine;
	private String modifierName;
	private String lastModifiedDate;
	private String startDate;
	private String endDate;
	/**
	 * Starts as an empty list, so a broadcast with no recipients yields an empty list rather than
	 * null.
	 */
	private List<RecipientModelImpl> recipients = new ArrayList<RecipientModelImpl>();
	private boolean userRecipient;
	private boolean deliveryRules;
	private String deliveryRuleTypeCode;
	private String filterLogicHtml;
	/**
	 * Left null until setSchedule is called or getSchedule fills it with a default.
	 */
	private FrequencyScheduleModel schedule;
	private boolean scheduleOn;
	private String lastRunDate;
	private String lastRunStatus;
	private String notificationGroupName;
	private String bookmarkName;

	public ReportBroadcastModelImpl() {
	}

	@Override
	public Integer getBroadcastId() {
		return broadcastId;
	}

	public void setBroadcastId(Integer broadcastId) {
		this.broadcastId = broadcastId;
	}

	@Override
	public Integer getReportId() {
		return reportId;
	}

	public void setReportId(Integer reportId) {
		this.reportId = reportId;
	}

	@Override
	public String getBroadcastTypeCode() {
		return broadcastTypeCode;
	}

	public void setBroadcastTypeCode(String broadcastTypeCode) {
		this.broadcastTypeCode = broadcastTypeCode;
	}

	@Override
	public String getFormat() {
		return format;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	@Override
	public boolean isSubscription() {
		return subscription;
	}

	public void setSubscription(boolean subscription) {
		this.subscription = subscription;
	}

	@Override
	public String getSubjectLine() {
		return subjectLine;
	}

	public void setSubjectLine(String subjectLine) {
		this.subjectLine = subjectLine;
	}

	@Override
	public String getModifierName() {
		return modifierName;
	}

	public void setModifierName(String modifierName) {
		this.modifierName = modifierName;
	}

	@Override
	public String getLastModifiedDate() {
		return lastModifiedDate;
	}

	public void setLastModifiedDate(String lastModifiedDate) {
		this.lastModifiedDate = lastModifiedDate;
	}

	@Override
	public String getStartDate() {
		return startDate;
	}

	public void setStartDate(String startDate) {
		this.startDate = startDate;
	}

	@Override
	public String getEndDate() {
		return endDate;
	}

	public void setEndDate(String endDate) {
		this.endDate = endDate;
	}

	@Override
	public List<RecipientModel> getRecipients() {
		// A new list is needed because a List<RecipientModelImpl> cannot be returned as a
		// List<RecipientModel>. The copy also means that callers adding to or removing from the
		// result leave the stored recipients unchanged. A null stored list yields an empty result.
		List<RecipientModel> result = new ArrayList<RecipientModel>();
		if (recipients != null) {
			result.addAll(recipients);
		}
		return result;
	}

	/**
	 * Stores the caller's list itself, not a copy, so later changes to that list show through
	 * getRecipients. Null is accepted and read back as an empty list.
	 */
	public void setRecipients(List<RecipientModelImpl> recipients) {
		this.recipients = recipients;
	}

	@Override
	public boolean isUserRecipient() {
		return userRecipient;
	}

	@Override
	public boolean isDeliveryRules() {
		return deliveryRules;
	}

	public void setDeliveryRules(boolean deliveryRules) {
		this.deliveryRules = deliveryRules;
	}

	@Override
	public String getDeliveryRuleTypeCode() {
		return deliveryRuleTypeCode;
	}

	public void setDeliveryRuleTypeCode(String deliveryRuleTypeCode) {
		this.deliveryRuleTypeCode = deliveryRuleTypeCode;
	}

	@Override
	public String getFilterLogicHtml() {
		return filterLogicHtml;
	}

	@Override
	public FrequencyScheduleModel getSchedule() {
		// Creates the default once and keeps it, so repeated calls return the same object and
		// edits made to it persist. This keeps the interface's never-null promise when no schedule
		// was given.
		if (schedule == null) {
			schedule = new FrequencyScheduleModel();
		}
		return schedule;
	}

	/**
	 * Null is accepted; the next getSchedule call then replaces it with a fresh default.
	 */
	public void setSchedule(FrequencyScheduleModel schedule) {
		this.schedule = schedule;
	}

	@Override
	public boolean isScheduleOn() {
		return scheduleOn;
	}

	@Override
	public String getLastRunDate() {
		return lastRunDate;
	}

	public void setLastRunDate(String lastRunDate) {
		this.lastRunDate = lastRunDate;
	}

	@Override
	public String getLastRunStatus() {
		return lastRunStatus;
	}

	public void setLastRunStatus(String lastRunStatus) {
		this.lastRunStatus = lastRunStatus;
	}

	@Override
	public String getNotificationGroupName() {
		return notificationGroupName;
	}

	public void setNotificationGroupName(String notificationGroupName) {
		this.notificationGroupName = notificationGroupName;
	}

	@Override
	public String getBookmarkName() {
		return bookmarkName;
	}
}
