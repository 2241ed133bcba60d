package com.brinorix.mi.models.report;

import java.util.List;

import com.brinorix.mi.models.FrequencyScheduleModel;

/**
 * A report broadcast or subscription as listed with its report: how and to whom the report is sent,
 * on which schedule, and under which delivery rules.
 */
public interface ReportBroadcastModel {

	public Integer getBroadcastId();

	public Integer getReportId();

	/**
	 * @return EMAIL, TASK or FTP
	 */
	public String getBroadcastTypeCode();

	/**
	 * @return the output format code of the sent report
	 */
	public String getFormat();

	/**
	 * @return true for a personal subscription, false for a broadcast
	 */
	public boolean isSubscription();

	/**
	 * @return the email or task subject; null for FTP delivery
	 */
	public String getSubjectLine();

	/**
	 * @return the full name of the person who last changed the broadcast
	 */
	public String getModifierName();

	/**
	 * @return the last change date as yyyy-MM-dd, or null
	 */
	public String getLastModifiedDate();

	/**
	 * @return the first day the broadcast runs, as yyyy-MM-dd
	 */
	public String getStartDate();

	/**
	 * @return the last day the broadcast runs, as yyyy-MM-dd; null when it runs without end
	 */
	public String getEndDate();

	public List<RecipientModel> getRecipients();

	/**
	 * @return true when the current user is a person recipient of the broadcast
	 */
	public boolean isUserRecipient();

	/**
	 * @return true when the broadcast is only sent when its delivery rules match
	 */
	public boolean isDeliveryRules();

	/**
	 * @return ANY or AGGREGATE with delivery rules, NO without
	 */
	public String getDeliveryRuleTypeCode();

	/**
	 * @return the delivery rules rendered as filter logic HTML, or null without rules
	 */
	public String getFilterLogicHtml();

	/**
	 * @return the broadcast schedule, never null
	 */
	public FrequencyScheduleModel getSchedule();

	/**
	 * @return true when the schedule is switched on
	 */
	public boolean isScheduleOn();

	/**
	 * @return the date of the last run as yyyy-MM-dd, or null if it never ran
	 */
	public String getLastRunDate();

	/**
	 * @return the status code of the last run, or null if it never ran
	 */
	public String getLastRunStatus();

	/**
	 * @return the name of the group told about failed runs, or null
	 */
	public String getNotificationGroupName();

	/**
	 * @return the name of the bookmark whose filter values the broadcast applies, or null
	 */
	public String getBookmarkName();
}
