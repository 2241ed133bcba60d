/*
 * Builds the per-user view of one task from a text entity. The constructor copies the task's ids
 * and text, resolves a display name for its source stream, and asks ActivityStreamProcess for edit
 * and delete rights. It then classifies the due, created and last-activity dates into day ranges
 * and looks up the user's flag, the task's discussion list item, overdue state and whether the
 * user can post to its discussion group. generateBuckets must be called afterwards to fill the
 * grouping buckets, and every bucket getter returns null until then. The session person's id
 * captured by the constructor is shared with the overridden creator and assignee getters, which
 * the requestor and assigned buckets rely on.
 */
package com.brinorix.mi.models.activityStream;

import com.brinorix.data.SessionBean;
import com.brinorix.data.TextEntityBean;
import com.brinorix.ip.data.PersonFavouriteBean;
import com.brinorix.ip.manager.PersonFavouriteManager;
import com.brinorix.mi.data.DashboardDefinitionBean;
import com.brinorix.mi.data.DiscussionGroupBean;
import com.brinorix.mi.data.DiscussionListBean;
import com.brinorix.mi.data.DiscussionListItemBean;
import com.brinorix.mi.data.ReportHeaderBean;
import com.brinorix.mi.data.StoryboardBean;
import com.brinorix.mi.data.TextEntityParameterBean;
import com.brinorix.mi.manager.DiscussionListItemManager;
import com.brinorix.mi.manager.ReportGroupEntityManager;
import com.brinorix.mi.manager.SlideManager;
import com.brinorix.mi.models.report.RecipientModel;
import com.brinorix.mi.models.report.RecipientModelImpl;
import com.brinorix.mi.process.ActivityStreamProcess;
import com.brinorix.mi.timeline.content.discussion.DiscussionGroup;
import com.brinorix.mi.timeline.process.DiscussionGroupProcess;
import com.brinorix.mi.util.DashboardDefinitionCache;
import com.brinorix.mi.util.TranslationCache;
import com.brinorix.process.PersonProcess;
import com.brinorix.util.Const;
import com.brinorix.util.DBAction;
import com.brinorix.util.DSTCache;
import com.brinorix.util.OrgCache;
import com.brinorix.util.UtilString;
import com.brinorix.util.i4DateTime;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * The no-argument constructor leaves every field at its default, including ipPerson, which the
 * recipient getters compare against.
 */
public class TaskManagementIndividualModelImpl extends TaskModelImpl implements TaskModel {

	private String taskText = null;
	/**
	 * Source id of the stream. loadStreamName may replace it with a resolved dashboard group,
	 * report or storyboard id, and getStreamId turns null into 0.
	 */
	private Integer streamId = null;
	private String streamType = null;
	private String streamName = null;
	private Integer taskId = null;
	private Integer taskIdParent = null;
	/**
	 * Last activity time in epoch milliseconds, taken from the entity's timestamp.
	 */
	private Long taskActivityTime = null;
	/**
	 * Set only by generateStreamDiscussionListBucket, so it stays null until generateBuckets runs
	 * with a non-null list map.
	 */
	private String discussionListName = null;
	/**
	 * Id of the session person, compared against recipient ids so the current user is shown as
	 * "myself".
	 */
	private Integer ipPerson = null;
	
	/**
	 * Grouping buckets filled by generateBuckets. bucketDATE also stays null when the task has no
	 * due date.
	 */
	private TaskManagementBucket bucketDATE = null;
	private TaskManagementBucket bucketTYPE = null;
	private TaskManagementBucket bucketSTATUS = null;
	private TaskManagementBucket bucketASSIGNED = null;
	private TaskManagementBucket bucketSTREAM = null;
	private TaskManagementBucket bucketDISCUSSIONLIST = null;
	private TaskManagementBucket bucketREQUESTOR = null;
	private TaskManagementBucket bucketPRIORITY = null;

	/**
	 * Day-range classifications of the due, created and last-activity dates. dueFilter is null
	 * when there is no due date.
	 */
	private TaskManagementDateFilter dueFilter = null;
	private TaskManagementDateFilter newFilter = null;
	private TaskManagementDateFilter updatedFilter = null;
	private Boolean canDelete = null;
	private Boolean canEdit = null;

	private Boolean flagged = null;

	/**
	 * Discussion list item found for this task's thread, or null when the thread is in no list. It
	 * drives the discussion list bucket.
	 */
	private DiscussionListItemBean dlb = null;
	
	/**
	 * Set only by the constructor. It stays false for closed, approved or rejected tasks and for
	 * tasks without a due date.
	 */
	private Boolean taskOverdue = false;
	
	/**
	 * Starts true and is recomputed only for tasks whose source is a discussion group.
	 */
	private Boolean joinedDiscussion = true;
	
	public TaskManagementIndividualModelImpl() {
		super();
	}

	public TaskManagementIndividualModelImpl(
			Map<TextEntityParameterBean.Property, TextEntityParameterBean> properties, 
			SessionBean sessionBean,
			TextEntityBean tb, 
			DBAction dba) throws Exception {
		super(properties, sessionBean, tb, dba);
		
		// The due date is shown as day, month and year joined by slashes using the session's
		// formatter, or as an empty string when no due date is set.
		SimpleDateFormat dateFormat = sessionBean.makeDateFormatter("d", "MM", "yyyy", "/");
		if(tb.getDecisionDueDate() != null)
			this.setTaskDueDateDisplay(dateFormat.format(tb.getDecisionDueDate()));
		else
			this.setTaskDueDateDisplay("");
		
		this.setTaskText(tb.getText());
		// streamId and streamType must be set before loadStreamName, which reads both fields and
		// may overwrite streamId.
		this.setStreamId(tb.getSourceId());
		this.setStreamType(tb.getSourceTypeCode());
		this.setStreamName(this.loadStreamName(dba, sessionBean));
		this.setTaskId(tb.getTextId());
		this.setTaskIdParent(tb.getParentTextId());
		this.setTaskActivityTime(tb.getLastActivityTimestamp().getTime());
		// The permission checks receive this partly built model. Ids, text and stream fields are
		// set, but ipPerson, flagged, the date filters and the discussion item are not set yet.
		this.canDelete = ActivityStreamProcess.canUserDeleteTask(sessionBean, tb, this);
		this.canEdit = ActivityStreamProcess.canUserEditTask(sessionBean, tb, this);
		
		this.setDueFilter(this.generateDateFilter(tb.getDecisionDueDate(), sessionBean, TaskManagementDateFilterType.DUE));
		// Created and last-activity times are read as GMT calendars before classification. Both
		// use backward-looking ranges, while the due date uses forward-looking ones.
		this.setNewFilter(this.generateDateFilter(i4DateTime.getAsCalendar(tb.getLastUpdateGMTDateTime(), "GMT").getTime(), sessionBean, TaskManagementDateFilterType.NEW));
		this.setUpdatedFilter(this.generateDateFilter(i4DateTime.getAsCalendar(tb.getLastActivityGMTDateTime(), "GMT").getTime(), sessionBean, TaskManagementDateFilterType.UPDATE));
		
		PersonFavouriteBean pfb = new PersonFavouriteBean();
		pfb.setIpPerson(sessionBean.getPrsnBean().getIpPerson());
		pfb.setFavouriteTypeCode("FLAGGED");
		pfb.setContentTypeCode("COMMENT");
		// Flags are looked up against the parent text when there is one, so a reply shows its
		// parent's flag. A null or zero parent id makes the task itself the target.
		if(this.taskIdParent == null || Const.ZERO.equals(this.taskIdParent))
			pfb.setContentId(this.taskId);
		else
			pfb.setContentId(this.taskIdParent);
		PersonFavouriteManager pfm = new PersonFavouriteManager();
		this.flagged = pfm.selectPersonFavourite(dba, pfb) != null;
		
		DiscussionListItemManager dlim = new DiscussionListItemManager();
		// The item type follows the task's text type: report and dashboard discussions use
		// REPORTCOMMENTTHREAD, slide discussions use TEXT, and anything else uses DISCUSSIONPOST.
		String itemTypeCode = "DISCUSSIONPOST";
		if("DISCUSSION_REPORT".equals(tb.getTextTypeCode()) 
				|| "DISCUSSION_DASHBOARD".equals(tb.getTextTypeCode())) 
			itemTypeCode = "REPORTCOMMENTTHREAD";
		else if ("DISCUSSION_SLIDE".equals(tb.getTextTypeCode())) 
			itemTypeCode = "TEXT";
		
		String discussionItemId;
		// The item id is the type, a pipe and the text id, preferring the parent id as for flags.
		// For example, a report discussion with id 42 and no parent gives REPORTCOMMENTTHREAD|42.
		if(this.taskIdParent == null || Const.ZERO.equals(this.taskIdParent)) 
			discussionItemId = itemTypeCode + "|" + this.taskId;
		else 
			discussionItemId = itemTypeCode + "|" + this.taskIdParent;

		dlb = dlim.selectDiscussionListItemByItemId(dba, discussionItemId);
		
		// The overridden recipient getters compare against this id, so it has to be set before
		// they are used.
		this.ipPerson = sessionBean.getPrsnBean().getIpPerson();
		
		// is overdue?
		if (tb.getDecisionDueDate() != null && 
				this.getTaskStatusEnum() != TaskModel.TaskStatus.CLOSED && 
				this.getTaskStatusEnum() != TaskModel.TaskStatus.APPROVED && 
				this.getTaskStatusEnum() != TaskModel.TaskStatus.REJECTED) {
			// The due date is compared with the current instant including time of day, so a task
			// due at an earlier time today already counts as overdue.
			Date currentDate = new Date();
			if (tb.getDecisionDueDate().before(currentDate)) {
				taskOverdue = true;
			}
		}
		
		// has joined discussion?
		if ("DISCUSSIONGROUP".equals(tb.getSourceTypeCode())) {
			
			// For discussion group streams the flag defaults to false and then takes the group's
			// userCanPost result. A group that cannot be loaded leaves it false.
			joinedDiscussion = false;
			DiscussionGroup discussionGroup = DiscussionGroupProcess.loadDiscussionGroup(null, tb.getSourceId(), sessionBean);
			if(discussionGroup != null)
				joinedDiscussion = discussionGroup.userCanPost(sessionBean);
		}
		
	}
	
	@Override
	public RecipientModel getTaskAssignedRecipient() {
		// Wraps the parent's assignee so the session person is reported with id 0 and the "myself"
		// resource text, while other recipients are copied unchanged. A new model is built on
		// every call.
		RecipientModel m = super.getTaskAssignedRecipient();
		String name = m.getName();
		Integer recipientId = m.getRecipientId();
		if(ipPerson.equals(m.getRecipientId())){
			recipientId = 0;
			name = UtilString.getResourceString("mi.text.task.myself");
		}
		return new RecipientModelImpl(recipientId, m.getSubjectType(),  name);
	}

	@Override
	public RecipientModel getTaskCreator() {
		// Applies the same substitution as getTaskAssignedRecipient to the creator, so the
		// requestor bucket groups the current user under id 0.
		RecipientModel m = super.getTaskCreator();
		String name = m.getName();
		Integer recipientId = m.getRecipientId();
		if(ipPerson.equals(m.getRecipientId())){
			recipientId = 0;
			name = UtilString.getResourceString("mi.text.task.myself");
		}
		return new RecipientModelImpl(recipientId, m.getSubjectType(),  name);
	}

	/**
	 * Classifies a date into TODAY, SEVENDAYS, THIRTYDAYS or ALL by whole days, and returns null
	 * for a null date. DUE looks forward from today, while NEW and UPDATE look backward.
	 */
	private TaskManagementDateFilter generateDateFilter(Date date, SessionBean sessionBean, TaskManagementDateFilterType filterType) {
		if(date == null)
			return null;

    // Days are cut in the user's local zone, except for due dates, which are cut in the server's
    // default zone.
    TimeZone tz = TimeZone.getTimeZone(DSTCache.getJavaTimeZoneID(sessionBean.getUserLocalTimeZoneCode()));
    if (TaskManagementDateFilterType.DUE == filterType)
      tz = TimeZone.getDefault();

		// The date and today are both truncated to midnight, so equals, before and after compare
		// calendar days. All calendars share tz, so equals is not upset by differing zones.
		Calendar _current_calendar = new GregorianCalendar(tz);
		_current_calendar.setTimeInMillis(date.getTime());
		_current_calendar.set(Calendar.HOUR_OF_DAY, 0);
		_current_calendar.set(Calendar.MINUTE, 0);
		_current_calendar.set(Calendar.SECOND, 0);
		_current_calendar.set(Calendar.MILLISECOND, 0);
		
		Calendar _today = new GregorianCalendar(tz);
		_today.set(Calendar.HOUR_OF_DAY, 0);
		_today.set(Calendar.MINUTE, 0);
		_today.set(Calendar.SECOND, 0);
		_today.set(Calendar.MILLISECOND, 0);

		// The boundaries sit 7 and 30 days after today for DUE, and 7 and 30 days before today for
		// the others.
		int daysToAdd = -7;
    if (TaskManagementDateFilterType.DUE == filterType)
      daysToAdd = 7;
		Calendar _seven = new GregorianCalendar(tz);
		_seven.add(Calendar.DATE, daysToAdd);
		_seven.set(Calendar.HOUR_OF_DAY, 0);
		_seven.set(Calendar.MINUTE, 0);
		_seven.set(Calendar.SECOND, 0);
		_seven.set(Calendar.MILLISECOND, 0);

		daysToAdd = -30;
    if (TaskManagementDateFilterType.DUE == filterType)
      daysToAdd = 30;
		Calendar _thirty = new GregorianCalendar(tz);
		_thirty.add(Calendar.DATE, daysToAdd);
		_thirty.set(Calendar.HOUR_OF_DAY, 0);
		_thirty.set(Calendar.MINUTE, 0);
		_thirty.set(Calendar.SECOND, 0);
		_thirty.set(Calendar.MILLISECOND, 0);

    if (TaskManagementDateFilterType.DUE == filterType) {
      // Forward ranges are today, then strictly between today and today+7, then from today+7 up to
      // but excluding today+30. For example, a due date 10 days ahead is not before today+7 but is
      // before today+30, so it gives THIRTYDAYS. Past due dates fall through to ALL.
      if(_current_calendar.equals(_today)) {
        return TaskManagementDateFilter.TODAY;
      } else if(_current_calendar.after(_today) && _current_calendar.before(_seven)) {
        return TaskManagementDateFilter.SEVENDAYS;
      } else if((_current_calendar.after(_seven) || _current_calendar.equals(_seven)) && _current_calendar.before(_thirty)) {
        return TaskManagementDateFilter.THIRTYDAYS;
      }
    } else {
      // Backward ranges mirror the forward ones. Strictly between today-7 and today gives
      // SEVENDAYS, from today-7 down to but excluding today-30 gives THIRTYDAYS, and today-30 or
      // earlier, like any future date, gives ALL.
      if(_current_calendar.equals(_today)) {
        return TaskManagementDateFilter.TODAY;
      } else if(_current_calendar.before(_today) && _current_calendar.after(_seven)) {
        return TaskManagementDateFilter.SEVENDAYS;
      } else if((_current_calendar.before(_seven) || _current_calendar.equals(_seven)) && _current_calendar.after(_thirty)) {
        return TaskManagementDateFilter.THIRTYDAYS;
      }
    }

		return TaskManagementDateFilter.ALL;
	}
	
	/**
	 * Must run after construction to fill the bucket fields. The discussion list bucket is built
	 * only when a list map is given, so otherwise it and discussionListName stay null. The name
	 * lists give each requestor, assignee and stream bucket its order by position.
	 */
	public void generateBuckets(SessionBean sessionBean, List<String> allRequestors, List<String> allAssigneds, List<String> allStreams, Map<Integer, DiscussionListBean> allDiscussionLists) {
		
		bucketDATE = this.generateDateBucket(sessionBean);
		bucketTYPE = this.generateTypeBucket(sessionBean);
		bucketSTATUS = this.generateStatusBucket(sessionBean);
		bucketREQUESTOR = this.generateRequestorBucket(sessionBean, allRequestors);
		bucketASSIGNED = this.generateAssignedBucket(sessionBean, allAssigneds);
		bucketSTREAM = this.generateStreamBucket(sessionBean, allStreams);
		bucketPRIORITY = this.generatePriorityBucket(sessionBean);
		
		if(allDiscussionLists != null)
			bucketDISCUSSIONLIST = this.generateStreamDiscussionListBucket(sessionBean, allDiscussionLists);
			
	}

	/**
	 * With a discussion item, the bucket takes its id, sort order, name and colour from the
	 * matching list, so the map must contain that list's id. Without one, the task goes into a
	 * Const.ZERO bucket with order -1 and the "not in any list" text. Both paths set
	 * discussionListName.
	 */
	private TaskManagementBucket generateStreamDiscussionListBucket(SessionBean sessionBean, Map<Integer, DiscussionListBean> allDiscussionLists) {
		if(dlb != null) {
			discussionListName = allDiscussionLists.get(dlb.getDiscussionListId()).getName();
			return new TaskManagementBucket(dlb.getDiscussionListId().toString(), null, sessionBean, allDiscussionLists.get(dlb.getDiscussionListId()).getSortOrder(), discussionListName, allDiscussionLists.get(dlb.getDiscussionListId()).getColour());
		}
		discussionListName = UtilString.getResourceString("mi.text.discussionlist.notinanylist.title");
		return new TaskManagementBucket(Const.ZERO.toString(), null, sessionBean, -1, discussionListName);
	}

	/**
	 * Low, medium and high map to orders 1 to 3, and any other priority gets order 0 and a null
	 * name. The bucket id is the raw priority string.
	 */
	private TaskManagementBucket generatePriorityBucket(SessionBean sessionBean) {
		int bucketOrder = 0;
		String bucketName = null;
		
		if(this.getTaskPriorityEnum() == TaskPriority.LOW) {
			bucketOrder = 1;
			bucketName = UtilString.getResourceString("mi.text.low");
		} else if(this.getTaskPriorityEnum() == TaskPriority.MEDIUM) {
			bucketOrder = 2;
			bucketName = UtilString.getResourceString("mi.text.medium");
		} else if(this.getTaskPriorityEnum() == TaskPriority.HIGH) {
			bucketOrder = 3;
			bucketName = UtilString.getResourceString("mi.text.high");
		}
		return new TaskManagementBucket(this.getTaskPriority(), null, sessionBean, bucketOrder, bucketName);
	}

	private TaskManagementBucket generateStreamBucket(SessionBean sessionBean, List<String> allStreams) {
		// The order is the stream name's position in allStreams, or -1 when it is absent. The id
		// uses getStreamId, so it reflects any id replaced by loadStreamName.
		String streamName = this.getStreamName();
		return new TaskManagementBucket(this.getStreamId().toString(), null, sessionBean, allStreams.indexOf(streamName), streamName); 
	}

	private TaskManagementBucket generateAssignedBucket(SessionBean sessionBean, List<String> allAssigneds) {
		// Uses the overridden getter, so the current user appears with id 0 and the "myself" name.
		// allAssigneds must hold names in that same form for indexOf to find the position,
		// otherwise the order is -1.
		String assignedName = this.getTaskAssignedRecipient().getName();
		return new TaskManagementBucket(this.getTaskAssignedRecipient().getRecipientId().toString(), null, sessionBean, allAssigneds.indexOf(assignedName), assignedName); 
	}

	private TaskManagementBucket generateRequestorBucket(SessionBean sessionBean, List<String> allRequestorNames) {
		String requestorName = this.getTaskCreator().getName();
		// A creator without an id gets an empty bucket id. The order is the name's index in the
		// list, or -1 when it is absent.
		String requestorId = this.getTaskCreator().getRecipientId() != null ? this.getTaskCreator().getRecipientId().toString() : "";
		return new TaskManagementBucket(requestorId, null, sessionBean, allRequestorNames.indexOf(requestorName), requestorName); 
	}

	private TaskManagementBucket generateTypeBucket(SessionBean sessionBean) {
		// Type orders run from 1 to 6 in the branch order below, and any other type gets 0. The
		// display name comes from getTaskTypeDisplay.
		int typeOrder = 0;
		if(TaskModel.TaskType.GENERAL == this.getTaskTypeEnum())
			typeOrder = 1;
		else if(TaskModel.TaskType.NEWCONTENT == this.getTaskTypeEnum())
			typeOrder = 2;
		else if(TaskModel.TaskType.DELETECONTENT == this.getTaskTypeEnum())
			typeOrder = 3;
		else if(TaskModel.TaskType.NEWUSER == this.getTaskTypeEnum())
			typeOrder = 4;
		else if(TaskModel.TaskType.DATAQUALITY == this.getTaskTypeEnum())
			typeOrder = 5;
		else if(TaskModel.TaskType.REPORTAPPROVAL == this.getTaskTypeEnum())
			typeOrder = 6;
		
		return new TaskManagementBucket(this.getTaskTypeEnum().toString(), null, sessionBean, typeOrder, this.getTaskTypeDisplay());
	}

	private TaskManagementBucket generateStatusBucket(SessionBean sessionBean) {
		
		TaskModel.TaskStatus bucketId = null;
		int bucketOrder = 0;
		// Unassigned tasks share the ASSIGNED bucket and approved tasks share the CLOSED bucket.
		// Each task still uses its own status display as the name, so one bucket id may carry two
		// different names. The status must be one of the seven handled here.
		if(TaskModel.TaskStatus.UNASSIGNED == this.getTaskStatusEnum() || TaskModel.TaskStatus.ASSIGNED == this.getTaskStatusEnum()) {
			bucketId = TaskModel.TaskStatus.ASSIGNED;
			bucketOrder = 1;
		} else if(TaskModel.TaskStatus.INPROGRESS == this.getTaskStatusEnum()) {
			bucketId = TaskModel.TaskStatus.INPROGRESS;
			bucketOrder = 2;
		} else if(TaskModel.TaskStatus.REVIEW == this.getTaskStatusEnum()) {
			bucketId = TaskModel.TaskStatus.REVIEW;
			bucketOrder = 3;
		} else if(TaskModel.TaskStatus.CLOSED == this.getTaskStatusEnum() || TaskModel.TaskStatus.APPROVED == this.getTaskStatusEnum()) {
			bucketId = TaskModel.TaskStatus.CLOSED;
			bucketOrder = 4;
		} else if(TaskModel.TaskStatus.REJECTED == this.getTaskStatusEnum()) {
			bucketId = TaskModel.TaskStatus.REJECTED;
			bucketOrder = 5;
		}
		
		return new TaskManagementBucket(bucketId.toString(), null, sessionBean, bucketOrder, this.getTaskStatusDisplay());
	}

	private TaskManagementBucket generateDateBucket(SessionBean sessionBean) {
		// Only the due date is bucketed, so a task without one has no date bucket.
		Date date = this.getTaskDueDate();
		if(date == null) 
			return null;

		// The due date is read in the server's default zone, while every reference date is built
		// in the user's zone from the current time. The comparator reads each calendar's fields in
		// its own zone.
		String timezone = DSTCache.getJavaTimeZoneID(sessionBean.getUserLocalTimeZoneCode());

		Calendar _current_calendar = new GregorianCalendar(TimeZone.getDefault());
		_current_calendar.setTimeInMillis(date.getTime());

		Calendar _endOfMonth = new GregorianCalendar(TimeZone.getTimeZone(timezone));
		// The last day of the current month is found with getActualMaximum, so it is 28 to 31 as
		// the month requires.
		_endOfMonth.set(Calendar.DATE, _endOfMonth.getActualMaximum(Calendar.DATE));
		
		Calendar _endOfNextMonth = new GregorianCalendar(TimeZone.getTimeZone(timezone));
		// Adding a month clamps the day, for example 31 January becomes the last day of February,
		// and the day is then set to that month's maximum.
		_endOfNextMonth.add(Calendar.MONTH, 1);
		_endOfNextMonth.set(Calendar.DATE, _endOfNextMonth.getActualMaximum(Calendar.DATE));
		
		Calendar _endOfThisWeek = new GregorianCalendar(TimeZone.getTimeZone(timezone));
		try{
			// The week start comes from the FIRSTDAYOFWEEK org parameter as a Calendar day number.
			// A missing or unparsable value falls back to Sunday.
			_endOfThisWeek.setFirstDayOfWeek(Integer.parseInt(OrgCache.getInstance().getOrgParm(Const.UNO,"FIRSTDAYOFWEEK")));
		}catch(Exception oops){
			_endOfThisWeek.setFirstDayOfWeek(Calendar.SUNDAY);
		}
		// Moves to the first day of the current week and adds 6 to reach its last day. Next week's
		// end is 7 days after that.
		_endOfThisWeek.set(Calendar.DAY_OF_WEEK, _endOfThisWeek.getFirstDayOfWeek());
		_endOfThisWeek.add(Calendar.DATE, 6);
		
		Calendar _endOfNextWeek = new GregorianCalendar(TimeZone.getTimeZone(timezone));
		_endOfNextWeek.setTime(_endOfThisWeek.getTime());
		_endOfNextWeek.add(Calendar.DATE, 7);

		Calendar _yesterday = new GregorianCalendar(TimeZone.getTimeZone(timezone));
		_yesterday.add(Calendar.DATE, -1);

		Calendar _thirtyDaysPrior = new GregorianCalendar(TimeZone.getTimeZone(timezone));
		_thirtyDaysPrior.add(Calendar.DATE, -30);
		
		// English full weekday names, upper-cased, must match the weekday constants of
		// TaskManagementDateIds for valueOf to succeed.
		SimpleDateFormat sdf = new SimpleDateFormat("EEEE", Locale.ENGLISH);
		
		Calendar _today = new GregorianCalendar(TimeZone.getTimeZone(timezone));
		Calendar _tomorrow = new GregorianCalendar(TimeZone.getTimeZone(timezone));
		TimeIgnoringComparator comparator = new TimeIgnoringComparator();
		// Checks run in a fixed order: yesterday first, so it is not swallowed by the 30-day
		// range, then past dates within 30 days, then older past dates, then today. Orders rise
		// from 1 for OLDER to 15 for FUTURE.
		if(comparator.compare(_current_calendar, _yesterday) == 0) {
			return new TaskManagementBucket(TaskManagementDateIds.YESTERDAY.toString(), null, sessionBean, 3, this.generateBucketNameForDate(TaskManagementDateIds.YESTERDAY));
		} else if(comparator.compare(_current_calendar, _today) < 0 && comparator.compare(_current_calendar, _thirtyDaysPrior) >= 0) {
			return new TaskManagementBucket(TaskManagementDateIds.LAST30DAYS.toString(), null, sessionBean, 2, this.generateBucketNameForDate(TaskManagementDateIds.LAST30DAYS));
		} else if(comparator.compare(_current_calendar, _today) < 0) {
			return new TaskManagementBucket(TaskManagementDateIds.OLDER.toString(), null, sessionBean, 1, this.generateBucketNameForDate(TaskManagementDateIds.OLDER));
		} else if(comparator.compare(_current_calendar, _today) == 0) {
			return new TaskManagementBucket(TaskManagementDateIds.TODAY.toString(), _today.getTime(), sessionBean, 5, this.generateBucketNameForDate(TaskManagementDateIds.TODAY));
		}
		// Tomorrow gets order 6 and carries its date. The loop then steps through today+2 to
		// today+6, naming each day by weekday with orders 7 to 11. For example, on a Wednesday a
		// Saturday due date matches at i = 1 and gets SATURDAY with order 8.
		_tomorrow.add(Calendar.DATE, 1);
		if(comparator.compare(_current_calendar, _tomorrow) == 0){
			return new TaskManagementBucket(TaskManagementDateIds.TOMORROW.toString(), _tomorrow.getTime(), sessionBean, 6, this.generateBucketNameForDate(TaskManagementDateIds.TOMORROW));
		} else {
			for(int i = 0; i < 5; i++) {
				_tomorrow.add(Calendar.DATE, 1);
				if(comparator.compare(_current_calendar, _tomorrow) == 0) {
					TaskManagementDateIds dateId = TaskManagementDateIds.valueOf(sdf.format(_tomorrow.getTime()).toUpperCase());
					return new TaskManagementBucket(dateId.toString(), _tomorrow.getTime(), sessionBean, 7 + i, this.generateBucketNameForDate(dateId));
				}
			}
			// Later dates go to next week when they fall after this week's end and within the next
			// week. Otherwise they go to this month, next month or future according to the
			// end-of-month boundaries.
			if(comparator.compare(_current_calendar, _endOfThisWeek) > 0 && comparator.compare(_current_calendar, _endOfNextWeek) <= 0) {
				return new TaskManagementBucket(TaskManagementDateIds.NEXTWEEK.toString(), null, sessionBean, 12, this.generateBucketNameForDate(TaskManagementDateIds.NEXTWEEK));
			} else if(comparator.compare(_current_calendar, _endOfMonth) <= 0) {
				return new TaskManagementBucket(TaskManagementDateIds.THISMONTH.toString(), null, sessionBean, 13, this.generateBucketNameForDate(TaskManagementDateIds.THISMONTH));
			} else if(comparator.compare(_current_calendar, _endOfNextMonth) <= 0) {
				return new TaskManagementBucket(TaskManagementDateIds.NEXTMONTH.toString(), null, sessionBean, 14, this.generateBucketNameForDate(TaskManagementDateIds.NEXTMONTH));
			} else {
				return new TaskManagementBucket(TaskManagementDateIds.FUTURE.toString(), null, sessionBean, 15, this.generateBucketNameForDate(TaskManagementDateIds.FUTURE));
			}
			
		}
	}

	public class TimeIgnoringComparator implements Comparator<Calendar> {
		/**
		 * Compares calendar days only, by year, then month, then day of month. Only the sign of
		 * the result matters.
		 */
		public int compare(Calendar c1, Calendar c2) {
			if (c1.get(Calendar.YEAR) != c2.get(Calendar.YEAR))
				return c1.get(Calendar.YEAR) - c2.get(Calendar.YEAR);
			
			if (c1.get(Calendar.MONTH) != c2.get(Calendar.MONTH))
				return c1.get(Calendar.MONTH) - c2.get(Calendar.MONTH);
			
			return c1.get(Calendar.DAY_OF_MONTH) - c2.get(Calendar.DAY_OF_MONTH);
		}
	}

	/**
	 * Every TaskManagementDateIds constant has a branch, so null is returned only for a null
	 * argument.
	 */
	public String generateBucketNameForDate(TaskManagementDateIds date) {
		if(TaskManagementDateIds.OLDER == date)
			return UtilString.getResourceString("mi.text.timeline.activity.older");
		if(TaskManagementDateIds.LAST30DAYS == date)
			return UtilString.getResourceString("mi.text.task.management.thirty.prev");
		if(TaskManagementDateIds.YESTERDAY == date)
			return UtilString.getResourceString("mi.text.timeline.time.yesterday"); 
		if(TaskManagementDateIds.TODAY == date)
			return UtilString.getResourceString("mi.text.timeline.time.today");
		if(TaskManagementDateIds.TOMORROW == date)
			return UtilString.getResourceString("mi.text.calendar.tomorrow");
		if(TaskManagementDateIds.MONDAY == date)
			return UtilString.getResourceString("mi.text.calendar.monday");
		if(TaskManagementDateIds.TUESDAY == date)
			return UtilString.getResourceString("mi.text.calendar.tuesday");
		if(TaskManagementDateIds.WEDNESDAY == date)
			return UtilString.getResourceString("mi.text.calendar.wednesday");
		if(TaskManagementDateIds.THURSDAY == date)
			return UtilString.getResourceString("mi.text.calendar.thursday");
		if(TaskManagementDateIds.FRIDAY == date)
			return UtilString.getResourceString("mi.text.calendar.friday");
		if(TaskManagementDateIds.SATURDAY == date)
			return UtilString.getResourceString("mi.text.calendar.saturday");
		if(TaskManagementDateIds.SUNDAY == date)
			return UtilString.getResourceString("mi.text.calendar.sunday");
		if(TaskManagementDateIds.NEXTWEEK == date)
			return UtilString.getResourceString("mi.text.week.next");
		if(TaskManagementDateIds.THISMONTH == date)
			return UtilString.getResourceString("mi.text.month.this");
		if(TaskManagementDateIds.NEXTMONTH == date)
			return UtilString.getResourceString("mi.text.month.next");
		if(TaskManagementDateIds.FUTURE == date)
			return UtilString.getResourceString("mi.text.task.management.future");
		return null;
	}

	/**
	 * Date bucket ids. The seven weekday names double as valueOf targets for formatted weekday
	 * names.
	 */
	public enum TaskManagementDateIds {
		OLDER, 
		LAST30DAYS,
		YESTERDAY,
		TODAY,
		TOMORROW, 
		MONDAY,
		TUESDAY,
		WEDNESDAY,
		THURSDAY,
		FRIDAY,
		SATURDAY,
		SUNDAY,
		NEXTWEEK, 
		NEXTMONTH,
		THISMONTH,
		FUTURE,
	}

	/**
	 * Selects the timezone and direction used by generateDateFilter: DUE looks forward in the
	 * server zone, while NEW and UPDATE look backward in the user zone.
	 */
	public enum TaskManagementDateFilterType {
    DUE,
		NEW, 
		UPDATE;
	}
	
	public enum TaskManagementDateFilter {
		TODAY, 
		SEVENDAYS,
		THIRTYDAYS,
		ALL;
	}
	
	/**
	 * One grouping value for a task, made of an id, a display name and a sort order, plus an
	 * optional formatted date and colour. It is an inner class, so each instance belongs to an
	 * enclosing model.
	 */
	public class TaskManagementBucket {

		private String bucketName = null;
		private String bucketId = null;
		private String bucketDateDisplay = null;
		private Integer bucketOrder = null;
		private String bucketColour = null;
		
		public TaskManagementBucket(String bucketId, Date date, SessionBean sessionBean, Integer bucketOrder, String bucketName) {
			this.bucketName = bucketName;
			// A date is formatted with the session's default formatter only when one is given, so
			// the display stays null for buckets without a date.
			if(date != null)
				this.bucketDateDisplay = sessionBean.makeDateFormatter().format(date);
			this.bucketId = bucketId;
			this.bucketOrder = bucketOrder;
		}
		
		/**
		 * Adds a colour. Within this class only the discussion list bucket uses this constructor.
		 */
		public TaskManagementBucket(String bucketId, Date date, SessionBean sessionBean, Integer bucketOrder, String bucketName, String bucketColour) {
			this(bucketId, date, sessionBean, bucketOrder, bucketName);
			this.bucketColour = bucketColour;
		}
		
		public String getBucketName() {
			return bucketName;
		}
		
		public String getBucketId() {
			return bucketId.toString();
		}
		
		public String getBucketDateDisplay() {
			return bucketDateDisplay;
		}

		public Integer getBucketOrder() {
			return bucketOrder;
		}

		public String getBucketColour() {
			return bucketColour;
		}
	}

	public String getTaskText() {
		return taskText;
	}

	public void setTaskText(String taskText) {
		this.taskText = taskText;
	}

	/**
	 * A null id is replaced by 0 and stored, so later reads and the stream bucket id never see
	 * null.
	 */
	public Integer getStreamId() {
		if(streamId == null)
			streamId = 0;
		return streamId;
	}

	public void setStreamId(Integer streamId) {
		this.streamId = streamId;
	}

	public String getStreamType() {
		return streamType;
	}

	public void setStreamType(String streamType) {
		this.streamType = streamType;
	}

	public String getStreamName() {
		return streamName;
	}

	public void setStreamName(String streamName) {
		this.streamName = streamName;
	}

	public Integer getTaskId() {
		return taskId;
	}

	public void setTaskId(Integer taskId) {
		this.taskId = taskId;
	}

	public Boolean getCanDelete() {
		return canDelete;
	}

	public void setCanDelete(Boolean canDelete) {
		this.canDelete = canDelete;
	}

	public Boolean getCanEdit() {
		return canEdit;
	}

	public void setCanEdit(Boolean canEdit) {
		this.canEdit = canEdit;
	}

	public Integer getTaskIdParent() {
		return taskIdParent;
	}

	public void setTaskIdParent(Integer taskIdParent) {
		this.taskIdParent = taskIdParent;
	}

	/**
	 * Unlike getDueFilter there is no null check here, so this relies on the constructor having
	 * set the filter.
	 */
	public String getNewFilter() {
		return newFilter.toString();
	}

	public void setNewFilter(TaskManagementDateFilter newFilter) {
		this.newFilter = newFilter;
	}

	public String getDueFilter() {
		return dueFilter == null ? "" : dueFilter.toString();
	}

	public void setDueFilter(TaskManagementDateFilter dueFilter) {
		this.dueFilter = dueFilter;
	}

	public String getUpdatedFilter() {
		// Relies on the constructor having set the filter, as getNewFilter does.
		return updatedFilter.toString();
	}

	public void setUpdatedFilter(TaskManagementDateFilter updatedFilter) {
		this.updatedFilter = updatedFilter;
	}

	public Boolean getFlagged() {
		return flagged;
	}

	public Long getTaskActivityTime() {
		return taskActivityTime;
	}

	public void setTaskActivityTime(Long taskActivityTime) {
		this.taskActivityTime = taskActivityTime;
	}

	public TaskManagementBucket getBucketDATE() {
		return bucketDATE;
	}

	public TaskManagementBucket getBucketTYPE() {
		return bucketTYPE;
	}

	public TaskManagementBucket getBucketSTATUS() {
		return bucketSTATUS;
	}

	public TaskManagementBucket getBucketASSIGNED() {
		return bucketASSIGNED;
	}

	public TaskManagementBucket getBucketSTREAM() {
		return bucketSTREAM;
	}

	public TaskManagementBucket getBucketDISCUSSIONLIST() {
		return bucketDISCUSSIONLIST;
	}

	public TaskManagementBucket getBucketREQUESTOR() {
		return bucketREQUESTOR;
	}

	public TaskManagementBucket getBucketPRIORITY() {
		return bucketPRIORITY;
	}

	public String getDiscussionListName() {
		return discussionListName;
	}

	public Boolean getTaskOverdue() {
		return taskOverdue;
	}
	
	public Boolean getJoinedDiscussion() {
		return joinedDiscussion;
	}

	/**
	 * Resolves a display name from the streamType and streamId fields. For dashboard, report and
	 * slide streams it reassigns streamId to the resolved group, report or storyboard id. Any
	 * unresolved case falls back to the "unknown" resource text.
	 */
	private String loadStreamName(DBAction dba, SessionBean sessionBean) throws Exception {
		
		String streamName = null;
		
		if(ActivityCommentModel.SourceTypeCode.DISCUSSIONGROUP.toString().equals(streamType)) {
			DiscussionGroupBean discussionGroupBean = DiscussionGroupProcess.loadDiscussionGroupBean(dba, streamId);
			if(discussionGroupBean != null) 
				streamName = discussionGroupBean.getGroupName();
		} else if(ActivityCommentModel.SourceTypeCode.DISCUSSION_DASHBOARD.toString().equals(streamType)) {
			ReportGroupEntityManager rgem = new ReportGroupEntityManager();
			// The source id is a SUBTAB entity id, mapped to its report group id before the
			// dashboard definition is looked up. When a definition is found, the id is replaced by
			// the tab's group id.
			streamId = rgem.selectReportGroupIdByEntityId(dba, "SUBTAB", streamId);
			DashboardDefinitionBean dashboardDefinitionBean = DashboardDefinitionCache.getInstance().getDashboardDefinition(dba, streamId, null);
			if(dashboardDefinitionBean != null) {
				streamName = TranslationCache.getInstance(sessionBean).getDashboardTabName(dashboardDefinitionBean.getDashboardTab().getPublishUUID(), dashboardDefinitionBean.getDashboardTab().getShortDescription());
				streamId = dashboardDefinitionBean.getDashboardTab().getGroupId(); 
			}
		} else if(ActivityCommentModel.SourceTypeCode.DISCUSSION_REPORT.toString().equals(streamType)) {
			ReportHeaderBean reportHeaderBean = ActivityStreamProcess.getLatestReportHeader(dba, streamId);
			if(reportHeaderBean != null) {
				streamName = TranslationCache.getInstance(sessionBean).getReportName(reportHeaderBean.getPublishUUID(), reportHeaderBean.getReportName());
				streamId = reportHeaderBean.getReportId();
			}
		} else if(ActivityCommentModel.SourceTypeCode.DISCUSSION_SLIDE.toString().equals(streamType)) {
			SlideManager sm = new SlideManager();
			// The slide is loaded to find its storyboard, whose latest version gives both the
			// title and the new stream id.
			StoryboardBean storyboardBean = ActivityStreamProcess.getLatestStoryboardBean(dba, sm.selectSlide(dba, streamId, true).getStoryboardId());
			streamName  = storyboardBean.getTitle();
			streamId = storyboardBean.getStoryboardId();
		} else if(ActivityCommentModel.SourceTypeCode.PERSON.toString().equals(streamType)) {
			// A person stream owned by the session user shows "myself", and any other person shows
			// the full name.
			if(!streamId.equals(sessionBean.getPrsnBean().getIpPerson()))
				streamName = PersonProcess.loadFullName(dba, streamId); 
			else
				streamName = UtilString.getResourceString("mi.text.task.myself");
		} else if(ActivityCommentModel.SourceTypeCode.SYSTEM.toString().equals(streamType)) {
			streamName = UtilString.getResourceString("mi.text.system");
		}
	
		if(streamName == null)
			streamName = UtilString.getResourceString("mi.text.unknown");
		
		return streamName;
	}

	@Override
	public String toString() {
		// Dumps every field on its own line. Buckets print with Object's default toString, since
		// TaskManagementBucket does not override it.
		return "taskText: " + taskText + "\n" + 
				"streamId: " + streamId + "\n" + 
				"streamType: " + streamType + "\n" + 
				"streamName: " + streamName + "\n" + 
				"taskId: " + taskId + "\n" + 
				"taskIdParent: " + taskIdParent + "\n" + 
				"taskActivityTime: " + taskActivityTime + "\n" + 
				"discussionListName: " + discussionListName + "\n" + 
				"ipPerson: " + ipPerson + "\n" + 
				"bucketDATE: " + bucketDATE + "\n" + 
				"bucketTYPE: " + bucketTYPE + "\n" + 
				"bucketSTATUS: " + bucketSTATUS + "\n" + 
				"bucketASSIGNED: " + bucketASSIGNED + "\n" + 
				"bucketSTREAM: " + bucketSTREAM + "\n" + 
				"bucketDISCUSSIONLIST: " + bucketDISCUSSIONLIST + "\n" + 
				"bucketREQUESTOR: " + bucketREQUESTOR + "\n" + 
				"bucketPRIORITY: " + bucketPRIORITY + "\n" + 
				"dueFilter: " + dueFilter + "\n" + 
				"newFilter: " + newFilter + "\n" + 
				"updatedFilter: " + updatedFilter + "\n" + 
				"canDelete: " + canDelete + "\n" + 
				"canEdit: " + canEdit + "\n" + 
				"flagged: " + flagged + "\n" + 
				"dlb: " + dlb + "\n" + 
				"taskOverdue: " + taskOverdue + "\n" + 
				"joinedDiscussion: " + joinedDiscussion;
	}

}
