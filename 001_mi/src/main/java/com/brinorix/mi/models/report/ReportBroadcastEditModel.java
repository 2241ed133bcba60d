package com.brinorix.mi.models.report;

import java.sql.Date;
import java.util.List;

import org.json.JSONObject;

import com.brinorix.mi.models.FrequencyScheduleModel;

/**
 * The editable settings of a report broadcast or subscription, as shown in and posted back from
 * the broadcast editor.
 */
public interface ReportBroadcastEditModel {

	/**
	 * @return the broadcast id, null for a broadcast not saved yet
	 */
	public Integer getBroadcastId();

	/**
	 * @return true for a personal subscription, false for a broadcast
	 */
	public boolean isSubscription();

	/**
	 * @return EMAIL, TASK or FTP
	 */
	public String getBroadcastTypeCode();

	/**
	 * @return the output format code of the sent report
	 */
	public String getFormat();

	/**
	 * @return the email or task subject
	 */
	public String getBroadcastSubjectLine();

	/**
	 * @return the email or task body
	 */
	public String getBodyText();

	/**
	 * @return the priority code of a task broadcast
	 */
	public String getTaskPriorityCode();

	public String getServerHost();

	public String getServerDirectory();

	public String getUsername();

	public String getPassword();

	public String getFilename();

	/**
	 * @return true when FTP file names get the run date appended
	 */
	public boolean isFilenameAppendDate();

	/**
	 * @return true when the email recipients come from a report rather than a list
	 */
	public boolean isAdvancedReportSource();

	/**
	 * @return the list recipients; with a report source, a single entry for the recipient report
	 */
	public List<RecipientModel> getRecipients();

	/**
	 * @return for a report source, one object per mapped filter, holding {@code filterId} and the
	 *         chosen {@code selection}
	 */
	public List<JSONObject> getReportFilters();

	/**
	 * @return CURRENT to take the report's current filter values, BOOKMARK|id for a saved
	 *         bookmark, or null for none
	 */
	public String getFilterValueOption();

	public RecipientModel getTaskRequestor();

	public RecipientModel getTaskAssignee();

	public List<RecipientModel> getTaskSubscribers();

	public boolean isDeliveryRules();

	/**
	 * @return ANY or AGGREGATE
	 */
	public String getDeliveryRuleTypeCode();

	public boolean isDeliveryRuleDateBased();

	/**
	 * @return the date field the delivery rules are based on
	 */
	public Integer getDeliveryRuleDateField();

	public FrequencyScheduleModel getSchedule();

	/**
	 * @return true when the broadcast only runs between the schedule start and end dates
	 */
	public boolean isSchedulePeriodLimited();

	public Date getScheduleStartDate();

	public Date getScheduleEndDate();

	/**
	 * @return true when a group is told about failed runs
	 */
	public boolean isFailureNotification();

	public Integer getFailureNotificationGroupId();
}
