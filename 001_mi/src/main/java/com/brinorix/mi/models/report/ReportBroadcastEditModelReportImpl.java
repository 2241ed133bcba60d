package com.brinorix.mi.models.report;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.data.BroadcastWrapperBean;
import com.brinorix.mi.data.ReportAssociateFieldBean;
import com.brinorix.mi.data.ReportBroadcastBean;
import com.brinorix.mi.data.ReportBroadcastRecipientBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.models.FrequencyScheduleModel;
import com.brinorix.util.Const;

/**
 * The broadcast editor settings read from a broadcast and its loaded details. The values are
 * those that ReportBroadcastProcess.saveBroadcast stores, read back the same way, so posting an
 * unchanged model saves an unchanged broadcast.
 */
public class ReportBroadcastEditModelReportImpl implements ReportBroadcastEditModel {

	private final SessionBean sb;
	private final ReportWrapperBean rwb;
	private final BroadcastWrapperBean bwb;
	private final ReportBroadcastBean rbb;

	/**
	 * @param sb the session of the current user
	 * @param rwb the broadcast report
	 * @param bwb the broadcast with its loaded details; a new broadcast has no id yet
	 */
	public ReportBroadcastEditModelReportImpl(SessionBean sb, ReportWrapperBean rwb, BroadcastWrapperBean bwb) {
		this.sb = sb;
		this.rwb = rwb;
		this.bwb = bwb;
		this.rbb = bwb.getRbb();
	}

	@Override
	public Integer getBroadcastId() {
		return rbb.getBroadcastId();
	}

	public Integer getReportId() {
		return rwb.getReportId();
	}

	@Override
	public boolean isSubscription() {
		return "SUBSCRIBE".equals(rbb.getRequestTypeCode());
	}

	@Override
	public String getBroadcastTypeCode() {
		return rbb.getBroadcastTypeCode();
	}

	@Override
	public String getFormat() {
		return rbb.getBroadcastCode();
	}

	private boolean isFtp() {
		return "FTP".equals(rbb.getBroadcastTypeCode());
	}

	/**
	 * FTP broadcasts keep the append-date flag in the subject line, so they have no subject.
	 */
	@Override
	public String getBroadcastSubjectLine() {
		return isFtp() ? null : rbb.getSubjectLine();
	}

	@Override
	public String getBodyText() {
		return rbb.getBodyText();
	}

	@Override
	public String getTaskPriorityCode() {
		return rbb.getPriorityCode();
	}

	@Override
	public String getServerHost() {
		return rbb.getServerAddress();
	}

	@Override
	public String getServerDirectory() {
		return rbb.getServerDirectory();
	}

	@Override
	public String getUsername() {
		return rbb.getUserName();
	}

	@Override
	public String getPassword() {
		return rbb.getPassword();
	}

	@Override
	public String getFilename() {
		return rbb.getFileName();
	}

	@Override
	public boolean isFilenameAppendDate() {
		return isFtp() && "YES".equals(rbb.getSubjectLine());
	}

	@Override
	public boolean isAdvancedReportSource() {
		return "REPORT".equals(rbb.getRecipientSourceCode());
	}

	/**
	 * Email recipients only: with a report source the REPORTFILTER recipient naming the recipient
	 * report, otherwise every list recipient except the people who subscribed themselves.
	 */
	@Override
	public List<RecipientModel> getRecipients() {
		List<RecipientModel> result = new ArrayList<RecipientModel>();
		if (!"EMAIL".equals(rbb.getBroadcastTypeCode()) || bwb.getRecipients() == null) {
			return result;
		}
		boolean reportSource = isAdvancedReportSource();
		for (ReportBroadcastRecipientBean recipient : bwb.getRecipients()) {
			boolean reportRecipient = "REPORTFILTER".equals(recipient.getRecipientTypeCode());
			if (reportSource ? reportRecipient : (!reportRecipient && !"SUBSCRIBED".equals(recipient.getSubscriptionCode()))) {
				result.add(ReportBroadcastModelReportImpl.toRecipientModel(recipient));
			}
		}
		return result;
	}

	/**
	 * @return with a report source, the stored filter mappings as {@code filterId} (the parent
	 *         field) and {@code selection} (the recipient report's filter)
	 */
	@Override
	public List<JSONObject> getReportFilters() {
		List<JSONObject> result = new ArrayList<JSONObject>();
		if (!isAdvancedReportSource() || rbb.getReportAssociateFields() == null) {
			return result;
		}
		for (ReportAssociateFieldBean field : rbb.getReportAssociateFields()) {
			JSONObject filter = new JSONObject();
			filter.put("filterId", field.getParentFieldId());
			filter.put("selection", field.getChildFilterId());
			result.add(filter);
		}
		return result;
	}

	/**
	 * A list broadcast with a data filter applies that bookmark; the CURRENT option is stored as a
	 * new bookmark, so it reads back as a bookmark too.
	 */
	@Override
	public String getFilterValueOption() {
		if (!isAdvancedReportSource() && rbb.getDataFilterId() != null && !Const.ZERO.equals(rbb.getDataFilterId())) {
			return "BOOKMARK|" + rbb.getDataFilterId();
		}
		return null;
	}

	/**
	 * @return the name of the bookmark applied by {@link #getFilterValueOption()}, or null
	 */
	public String getBookmarkName() {
		return bwb.getBookmark() == null ? null : bwb.getBookmark().getInstanceName();
	}

	/**
	 * @return true when the report has prompt filters whose values a broadcast can fix
	 */
	public boolean isPromptFilters() {
		return rwb.hasPromptFilters();
	}

	@Override
	public RecipientModel getTaskRequestor() {
		List<RecipientModel> found = taskRecipients("REQUESTOR");
		return found.isEmpty() ? null : found.get(0);
	}

	@Override
	public RecipientModel getTaskAssignee() {
		List<RecipientModel> found = taskRecipients("ASSIGNEE");
		return found.isEmpty() ? null : found.get(0);
	}

	@Override
	public List<RecipientModel> getTaskSubscribers() {
		return taskRecipients("NOTIFY");
	}

	private List<RecipientModel> taskRecipients(String subscriptionCode) {
		List<RecipientModel> result = new ArrayList<RecipientModel>();
		if (!"TASK".equals(rbb.getBroadcastTypeCode()) || bwb.getRecipients() == null) {
			return result;
		}
		for (ReportBroadcastRecipientBean recipient : bwb.getRecipients()) {
			if (subscriptionCode.equals(recipient.getSubscriptionCode())) {
				result.add(ReportBroadcastModelReportImpl.toRecipientModel(recipient));
			}
		}
		return result;
	}

	@Override
	public boolean isDeliveryRules() {
		return ReportBroadcastModelReportImpl.hasDeliveryRules(rbb);
	}

	@Override
	public String getDeliveryRuleTypeCode() {
		return isDeliveryRules() ? rbb.getDeliveryRuleTypeCode() : null;
	}

	@Override
	public boolean isDeliveryRuleDateBased() {
		return rbb.getDateFieldId() != null;
	}

	@Override
	public Integer getDeliveryRuleDateField() {
		return rbb.getDateFieldId();
	}

	/**
	 * @return the delivery rules rendered as filter logic HTML, or null without rules
	 */
	public String getFilterLogicHtml() {
		return ReportBroadcastModelReportImpl.filterLogicHtml(sb, rwb, bwb);
	}

	@Override
	public FrequencyScheduleModel getSchedule() {
		return bwb.getTsb() == null ? new FrequencyScheduleModel() : new FrequencyScheduleModel(bwb.getTsb());
	}

	@Override
	public boolean isSchedulePeriodLimited() {
		return rbb.getEndDate() != null && rbb.getEndDate().before(Const.HIGH_DATE);
	}

	@Override
	public Date getScheduleStartDate() {
		return rbb.getStartDate();
	}

	/**
	 * @return the end date, or null when the broadcast runs without end
	 */
	@Override
	public Date getScheduleEndDate() {
		return isSchedulePeriodLimited() ? rbb.getEndDate() : null;
	}

	@Override
	public boolean isFailureNotification() {
		return "YES".equals(rbb.getStatusNotificationCode()) && rbb.getIpStatusNotify() != null;
	}

	@Override
	public Integer getFailureNotificationGroupId() {
		return isFailureNotification() ? rbb.getIpStatusNotify() : null;
	}

}
