package com.brinorix.mi.models.report;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

import com.brinorix.data.SessionBean;
import com.brinorix.data.TaskScheduleBean;
import com.brinorix.mi.data.BroadcastWrapperBean;
import com.brinorix.mi.data.ReportBroadcastBean;
import com.brinorix.mi.data.ReportBroadcastRecipientBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.models.FrequencyScheduleModel;
import com.brinorix.util.Const;

/**
 * A report broadcast read from its loaded details ({@link BroadcastWrapperBean}): the broadcast
 * itself, its schedule, recipients, delivery rules and bookmark.
 */
public class ReportBroadcastModelReportImpl implements ReportBroadcastModel {

	private static final Logger log = Logger.getLogger(ReportBroadcastModelReportImpl.class);

	private final SessionBean sb;
	private final ReportWrapperBean rwb;
	private final BroadcastWrapperBean bwb;
	private final ReportBroadcastBean rbb;

	/**
	 * @param sb the session of the current user
	 * @param rwb the broadcast report
	 * @param bwb the broadcast with its loaded details
	 */
	public ReportBroadcastModelReportImpl(SessionBean sb, ReportWrapperBean rwb, BroadcastWrapperBean bwb) {
		this.sb = sb;
		this.rwb = rwb;
		this.bwb = bwb;
		this.rbb = bwb.getRbb();
	}

	@Override
	public Integer getBroadcastId() {
		return rbb.getBroadcastId();
	}

	@Override
	public Integer getReportId() {
		return rbb.getReportId();
	}

	@Override
	public String getBroadcastTypeCode() {
		return rbb.getBroadcastTypeCode();
	}

	@Override
	public String getFormat() {
		return rbb.getBroadcastCode();
	}

	@Override
	public boolean isSubscription() {
		return "SUBSCRIBE".equals(rbb.getRequestTypeCode());
	}

	/**
	 * For FTP the stored subject line holds the append-date flag, so none is returned.
	 */
	@Override
	public String getSubjectLine() {
		if ("FTP".equals(rbb.getBroadcastTypeCode())) {
			return null;
		}
		return rbb.getSubjectLine();
	}

	@Override
	public String getModifierName() {
		return bwb.getModifierName();
	}

	@Override
	public String getLastModifiedDate() {
		return formatDate(rbb.getLastModifiedDate());
	}

	@Override
	public String getStartDate() {
		return formatDate(rbb.getStartDate());
	}

	@Override
	public String getEndDate() {
		if (rbb.getEndDate() == null || !rbb.getEndDate().before(Const.HIGH_DATE)) {
			return null;
		}
		return formatDate(rbb.getEndDate());
	}

	@Override
	public List<RecipientModel> getRecipients() {
		List<RecipientModel> result = new ArrayList<RecipientModel>();
		if (bwb.getRecipients() != null) {
			for (ReportBroadcastRecipientBean recipient : bwb.getRecipients()) {
				result.add(toRecipientModel(recipient));
			}
		}
		return result;
	}

	@Override
	public boolean isUserRecipient() {
		if (bwb.getRecipients() == null || sb == null || sb.getPrsnBean() == null) {
			return false;
		}
		Integer ipPerson = sb.getPrsnBean().getIpPerson();
		for (ReportBroadcastRecipientBean recipient : bwb.getRecipients()) {
			if ("PERSON".equals(recipient.getRecipientTypeCode()) && ipPerson != null && ipPerson.equals(recipient.getRecipientId())) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean isDeliveryRules() {
		return hasDeliveryRules(rbb);
	}

	@Override
	public String getDeliveryRuleTypeCode() {
		return rbb.getDeliveryRuleTypeCode() == null ? "NO" : rbb.getDeliveryRuleTypeCode();
	}

	@Override
	public String getFilterLogicHtml() {
		return filterLogicHtml(sb, rwb, bwb);
	}

	@Override
	public FrequencyScheduleModel getSchedule() {
		return bwb.getTsb() == null ? new FrequencyScheduleModel() : new FrequencyScheduleModel(bwb.getTsb());
	}

	@Override
	public boolean isScheduleOn() {
		TaskScheduleBean tsb = bwb.getTsb();
		return tsb != null && Boolean.TRUE.equals(tsb.getScheduleIsOn());
	}

	@Override
	public String getLastRunDate() {
		return bwb.getTsb() == null ? null : formatDate(bwb.getTsb().getLastRunDate());
	}

	@Override
	public String getLastRunStatus() {
		return bwb.getTsb() == null ? null : bwb.getTsb().getLastRunStatus();
	}

	@Override
	public String getNotificationGroupName() {
		return "YES".equals(rbb.getStatusNotificationCode()) ? bwb.getNotificationGroupName() : null;
	}

	@Override
	public String getBookmarkName() {
		return bwb.getBookmark() == null ? null : bwb.getBookmark().getInstanceName();
	}

	/**
	 * @param rbb a broadcast
	 * @return true when the broadcast has ANY or AGGREGATE delivery rules
	 */
	static boolean hasDeliveryRules(ReportBroadcastBean rbb) {
		return "ANY".equals(rbb.getDeliveryRuleTypeCode()) || "AGGREGATE".equals(rbb.getDeliveryRuleTypeCode());
	}

	/**
	 * @return the delivery rule filters as filter logic HTML, or null when there are none or they
	 *         cannot be rendered
	 */
	static String filterLogicHtml(SessionBean sb, ReportWrapperBean rwb, BroadcastWrapperBean bwb) {
		if (bwb.getDeliveryRuleFilters() == null || bwb.getDeliveryRuleFilters().isEmpty()) {
			return null;
		}
		try {
			return rwb.getFilterDisplayHtml(sb, bwb.getDeliveryRuleFilters());
		} catch (Exception e) {
			log.error("Could not render the delivery rules of broadcast " + bwb.getRbb().getBroadcastId(), e);
			return null;
		}
	}

	/**
	 * @param recipient a stored recipient, its name loaded as description
	 * @return the recipient as a model; email recipients carry their address
	 */
	static RecipientModel toRecipientModel(ReportBroadcastRecipientBean recipient) {
		RecipientModelImpl model = new RecipientModelImpl(recipient.getRecipientId(), recipient.getRecipientTypeCode(), recipient.getDescription());
		if ("EMAIL".equals(recipient.getRecipientTypeCode())) {
			model.setEmailAddress(recipient.getEmailAddress());
			if (model.getName() == null) {
				model.setName(recipient.getEmailAddress());
			}
		}
		return model;
	}

	/**
	 * @return the date as yyyy-MM-dd, or null
	 */
	static String formatDate(java.util.Date date) {
		if (date == null) {
			return null;
		}
		return new java.sql.Date(date.getTime()).toString();
	}
}
