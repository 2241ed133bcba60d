package com.brinorix.mi.models;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.brinorix.data.SessionBean;
import com.brinorix.data.TaskScheduleBean;
import com.brinorix.mi.data.ReportBroadcastBean;
import com.brinorix.mi.data.ReportBroadcastRecipientBean;
import com.brinorix.mi.models.report.RecipientModel;
import com.brinorix.mi.models.report.RecipientModelImpl;
import com.brinorix.mi.web.form.MIForm;

/**
 * The scheduled tasks of the administrator's schedule management tab, read from what
 * MIAdminProcess.loadSchedules put on the form: the schedules in their listed order, and for
 * broadcast schedules the broadcast and its recipients. A schedule's task id is its position in
 * the form's schedule list, the id the run, pause and resume actions take.
 */
public class ScheduleManagementModelSessionImpl {

	/**
	 * One scheduled task.
	 */
	public static class ScheduleModel {

		private final int taskId;
		private final TaskScheduleBean tsb;
		private final ReportBroadcastBean broadcast;
		private final List<RecipientModel> recipients = new ArrayList<RecipientModel>();
		private final String modifierName;
		private final boolean userModified;

		ScheduleModel(int taskId, TaskScheduleBean tsb, ReportBroadcastBean broadcast, List<ReportBroadcastRecipientBean> recipientBeans,
				MIForm form, Integer ipPerson) {
			this.taskId = taskId;
			this.tsb = tsb;
			this.broadcast = broadcast;
			if (recipientBeans != null) {
				for (ReportBroadcastRecipientBean recipient : recipientBeans) {
					String name = "EMAIL".equals(recipient.getRecipientTypeCode()) ? recipient.getEmailAddress() : groupOrName(form, recipient);
					RecipientModelImpl model = new RecipientModelImpl(recipient.getRecipientId(), recipient.getRecipientTypeCode(), name);
					model.setEmailAddress(recipient.getEmailAddress());
					recipients.add(model);
				}
			}
			this.modifierName = broadcast == null ? null : form.getName(broadcast.getIpLastModifier());
			this.userModified = broadcast != null && ipPerson != null && ipPerson.equals(broadcast.getIpLastModifier());
		}

		private static String groupOrName(MIForm form, ReportBroadcastRecipientBean recipient) {
			if (recipient.getDescription() != null) {
				return recipient.getDescription();
			}
			return form.getName(recipient.getRecipientId());
		}

		/**
		 * @return the schedule's position in the list, used by the run, pause and resume actions
		 */
		public int getTaskId() {
			return taskId;
		}

		public Integer getScheduleId() {
			return tsb.getScheduleId();
		}

		/**
		 * @return what is scheduled, e.g. BROADCAST
		 */
		public String getScheduleSubjectCode() {
			return tsb.getScheduleSubjectCode();
		}

		public String getScheduleUnitCode() {
			return tsb.getScheduleUnitCode();
		}

		public Integer getScheduleUnitId() {
			return tsb.getScheduleUnitId();
		}

		public String getDescription() {
			return tsb.getTaskScheduleDescription();
		}

		public FrequencyScheduleModel getFrequency() {
			return new FrequencyScheduleModel(tsb);
		}

		public boolean isScheduleOn() {
			return Boolean.TRUE.equals(tsb.getScheduleIsOn());
		}

		/**
		 * @return the last run as yyyyMMddHHmmss GMT, or null if it never ran
		 */
		public BigDecimal getLastRunGMTDateTime() {
			return tsb.getLastRunGMTDateTime();
		}

		public String getLastRunStatus() {
			return tsb.getLastRunStatus();
		}

		public String getLastRunErrorDesc() {
			return tsb.getLastRunErrorDesc();
		}

		public String getTimezone() {
			return tsb.getLocalTimezoneCode();
		}

		/**
		 * @return EMAIL, TASK or FTP for a broadcast schedule, else null
		 */
		public String getBroadcastTypeCode() {
			return broadcast == null ? null : broadcast.getBroadcastTypeCode();
		}

		/**
		 * @return the recipients of a broadcast schedule, else empty
		 */
		public List<RecipientModel> getRecipients() {
			return recipients;
		}

		/**
		 * @return who last changed a broadcast schedule's broadcast, else null
		 */
		public String getModifierName() {
			return modifierName;
		}

		/**
		 * @return true when the current user last changed the broadcast
		 */
		public boolean isUserModified() {
			return userModified;
		}
	}

	private final List<ScheduleModel> schedules = new ArrayList<ScheduleModel>();

	/**
	 * @param sb the administrator's session
	 * @param form the form MIAdminProcess.loadSchedules filled
	 */
	@SuppressWarnings("unchecked")
	public ScheduleManagementModelSessionImpl(SessionBean sb, MIForm form) {
		Integer ipPerson = sb.getPrsnBean() == null ? null : sb.getPrsnBean().getIpPerson();
		Map<Integer, ReportBroadcastBean> broadcasts = form.getBcMap();
		Map<?, ?> recipients = form.getBrMap();
		List<TaskScheduleBean> list = form.getReportViewSchedules();
		for (int i = 0; i < list.size(); i++) {
			TaskScheduleBean tsb = list.get(i);
			ReportBroadcastBean broadcast = null;
			List<ReportBroadcastRecipientBean> broadcastRecipients = null;
			if ("BROADCAST".equals(tsb.getScheduleSubjectCode()) && "BROADCASTID".equals(tsb.getScheduleUnitCode())) {
				broadcast = broadcasts.get(tsb.getScheduleUnitId());
				broadcastRecipients = recipients == null ? null : (List<ReportBroadcastRecipientBean>) recipients.get(tsb.getScheduleUnitId());
			}
			schedules.add(new ScheduleModel(i, tsb, broadcast, broadcastRecipients, form, ipPerson));
		}
	}

	/**
	 * @return the schedules, sorted by subject and description
	 */
	public List<ScheduleModel> getSchedules() {
		return schedules;
	}
}
