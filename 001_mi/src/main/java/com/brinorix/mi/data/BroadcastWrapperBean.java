package com.brinorix.mi.data;

import com.brinorix.data.TaskScheduleBean;

import java.io.Serializable;
import java.util.List;

/**
 * One broadcast of a report with what its display needs: the broadcast row (Rbb), its schedule
 * (Tsb), the name of its last modifier, its recipients, the bookmark it sends, its delivery rule
 * filters and the name of the group notified of its status.
 */
public class BroadcastWrapperBean implements Serializable {

	private static final long serialVersionUID = 1L;

	private ReportBroadcastBean rbb;
	private TaskScheduleBean tsb;
	private String modifierName;
	private List<ReportBroadcastRecipientBean> recipients;
	private ReportInstanceBean bookmark;
	private List<ReportFilterBean> deliveryRuleFilters;
	private String notificationGroupName;

	public BroadcastWrapperBean() {
	}

	public ReportBroadcastBean getRbb() {
		return rbb;
	}

	public void setRbb(ReportBroadcastBean rbb) {
		this.rbb = rbb;
	}

	public TaskScheduleBean getTsb() {
		return tsb;
	}

	public void setTsb(TaskScheduleBean tsb) {
		this.tsb = tsb;
	}

	public String getModifierName() {
		return modifierName;
	}

	public void setModifierName(String modifierName) {
		this.modifierName = modifierName;
	}

	public List<ReportBroadcastRecipientBean> getRecipients() {
		return recipients;
	}

	public void setRecipients(List<ReportBroadcastRecipientBean> recipients) {
		this.recipients = recipients;
	}

	public ReportInstanceBean getBookmark() {
		return bookmark;
	}

	public void setBookmark(ReportInstanceBean bookmark) {
		this.bookmark = bookmark;
	}

	public List<ReportFilterBean> getDeliveryRuleFilters() {
		return deliveryRuleFilters;
	}

	public void setDeliveryRuleFilters(List<ReportFilterBean> deliveryRuleFilters) {
		this.deliveryRuleFilters = deliveryRuleFilters;
	}

	public String getNotificationGroupName() {
		return notificationGroupName;
	}

	public void setNotificationGroupName(String notificationGroupName) {
		this.notificationGroupName = notificationGroupName;
	}

}
