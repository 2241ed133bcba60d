package com.brinorix.mi.models.activityStream;

import com.brinorix.data.PersonSearchBean;
import com.brinorix.data.SessionBean;
import com.brinorix.data.TextEntityBean;
import com.brinorix.mi.data.TextEntityParameterBean;
import com.brinorix.mi.models.report.RecipientModel;
import com.brinorix.mi.models.report.RecipientModelImpl;
import com.brinorix.mi.process.MIGroupProcess;
import com.brinorix.util.Const;
import com.brinorix.util.DBAction;
import com.brinorix.util.PersonCache;
import com.brinorix.util.UtilString;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Map;

/**
 * A task read from the task parameters stored against a comment, or set up by the program or read
 * from the posted comment JSON. Type, priority, status and content type are held as the codes
 * stored in the repository.
 */
public class TaskModelImpl implements TaskModel {

	private String taskType = null;
	private String taskContentType = null;
	private String taskPriority = null;
	private String taskStatus = null;
	private RecipientModel taskAssignedRecipient = null;
	private RecipientModel taskCreator = null;
	private Date taskDueDate = null;
	private String taskDueDateDisplay = null;
	private String taskCloseGMTDateTime = null;

	public TaskModelImpl() {
	}

	/**
	 * Task of the given comment.
	 * @param properties the TASK parameters stored against the comment
	 * @param sessionBean the current session
	 * @param tb the comment holding the task; its creator requested the task and its decision due
	 *        date is the task's due date
	 * @param dba connection used to look up people and groups
	 */
	public TaskModelImpl(Map<TextEntityParameterBean.Property, TextEntityParameterBean> properties, SessionBean sessionBean,
			TextEntityBean tb, DBAction dba) throws Exception {
		this.taskType = value(properties, TextEntityParameterBean.Property.TASKTYPE);
		if (this.taskType == null) {
			this.taskType = TaskType.GENERAL.toString();
		}
		this.taskContentType = value(properties, TextEntityParameterBean.Property.TASKCONTENTTYPE);
		this.taskPriority = value(properties, TextEntityParameterBean.Property.TASKPRIORITY);
		if (this.taskPriority == null) {
			this.taskPriority = TaskPriority.LOW.toString();
		}
		this.taskStatus = value(properties, TextEntityParameterBean.Property.TASKSTATUS);
		this.taskCloseGMTDateTime = value(properties, TextEntityParameterBean.Property.TASKCLOSEGMTDATETIME);

		Integer assignedId = Const.ZERO;
		String assigned = value(properties, TextEntityParameterBean.Property.TASKIPASSIGNED);
		if (!UtilString.isNullOrEmpty(assigned)) {
			assignedId = Integer.valueOf(assigned.trim());
		}
		this.taskAssignedRecipient = loadRecipient(dba, assignedId);
		if (this.taskStatus == null) {
			this.taskStatus = Const.ZERO.equals(assignedId) || "GROUP".equals(taskAssignedRecipient.getSubjectType())
					? TaskStatus.UNASSIGNED.toString() : TaskStatus.ASSIGNED.toString();
		}
		this.taskCreator = loadRecipient(dba, tb.getIpPerson());

		this.taskDueDate = tb.getDecisionDueDate();
		if (this.taskDueDate != null) {
			SimpleDateFormat dateFormat = sessionBean.makeDateFormatter("d", "MM", "yyyy", "/");
			this.taskDueDateDisplay = dateFormat.format(this.taskDueDate);
		} else {
			this.taskDueDateDisplay = "";
		}
	}

	private static String value(Map<TextEntityParameterBean.Property, TextEntityParameterBean> properties, TextEntityParameterBean.Property property) {
		if (properties == null) {
			return null;
		}
		TextEntityParameterBean bean = properties.get(property);
		if (bean == null || UtilString.isNullOrEmpty(bean.getValue())) {
			return null;
		}
		return bean.getValue();
	}

	/**
	 * A person, or a group when no person has the id; id 0 is nobody.
	 */
	private static RecipientModel loadRecipient(DBAction dba, Integer id) throws Exception {
		if (id == null || Const.ZERO.equals(id)) {
			return new RecipientModelImpl(Const.ZERO, "PERSON", UtilString.getResourceString("mi.text.unassigned"));
		}
		PersonSearchBean psb = PersonCache.getInstance().getPerson(dba, id);
		if (psb != null) {
			return new RecipientModelImpl(psb.getIpPerson(), "PERSON", psb.getFullName());
		}
		return new RecipientModelImpl(id, "GROUP", MIGroupProcess.loadGroupName(dba, id));
	}

	@Override
	public String getTaskType() {
		return taskType;
	}

	public void setTaskType(TaskType taskType) {
		this.taskType = taskType == null ? null : taskType.toString();
	}

	public TaskType getTaskTypeEnum() {
		return taskType == null ? null : TaskType.valueOf(taskType);
	}

	/**
	 * @return the task type as shown to the user
	 */
	public String getTaskTypeDisplay() {
		TaskType type = getTaskTypeEnum();
		if (type == null) {
			return null;
		}
		switch (type) {
		case GENERAL:
			return UtilString.getResourceString("mi.text.task.general");
		case NEWCONTENT:
			return UtilString.getResourceString("mi.text.task.new.content.request");
		case CHANGEREQUEST:
			return UtilString.getResourceString("mi.text.task.change.request");
		case DELETECONTENT:
			return UtilString.getResourceString("mi.text.task.delete.content");
		case NEWUSER:
			return UtilString.getResourceString("mi.text.task.new.user");
		case DATAQUALITY:
			return UtilString.getResourceString("mi.text.task.data.quality");
		default:
			return UtilString.getResourceString("mi.text.task.report.approval");
		}
	}

	@Override
	public String getTaskContentType() {
		return taskContentType;
	}

	@Override
	public String getTaskPriority() {
		return taskPriority;
	}

	public void setTaskPriority(TaskPriority taskPriority) {
		this.taskPriority = taskPriority == null ? null : taskPriority.toString();
	}

	public TaskPriority getTaskPriorityEnum() {
		return taskPriority == null ? null : TaskPriority.valueOf(taskPriority);
	}

	@Override
	public String getTaskStatus() {
		return taskStatus;
	}

	public void setTaskStatus(TaskStatus taskStatus) {
		this.taskStatus = taskStatus == null ? null : taskStatus.toString();
	}

	public TaskStatus getTaskStatusEnum() {
		return taskStatus == null ? null : TaskStatus.valueOf(taskStatus);
	}

	/**
	 * @return the task status as shown to the user
	 */
	public String getTaskStatusDisplay() {
		if (taskStatus == null) {
			return null;
		}
		return UtilString.getResourceString("mi.text.task.status." + taskStatus.toLowerCase());
	}

	@Override
	public RecipientModel getTaskAssignedRecipient() {
		return taskAssignedRecipient;
	}

	@Override
	public void setTaskAssignedRecipient(RecipientModel taskAssignedRecipient) {
		this.taskAssignedRecipient = taskAssignedRecipient;
	}

	@Override
	public RecipientModel getTaskCreator() {
		return taskCreator;
	}

	public Date getTaskDueDate() {
		return taskDueDate;
	}

	public void setTaskDueDate(Date taskDueDate) {
		this.taskDueDate = taskDueDate;
	}

	public String getTaskDueDateDisplay() {
		return taskDueDateDisplay;
	}

	public void setTaskDueDateDisplay(String taskDueDateDisplay) {
		this.taskDueDateDisplay = taskDueDateDisplay;
	}

	/**
	 * @return when the task was closed (GMT, as stored), or null while it is open
	 */
	public String getTaskCloseGMTDateTime() {
		return taskCloseGMTDateTime;
	}
}
