package com.brinorix.mi.servlet;

import com.brinorix.data.EventBean;
import com.brinorix.data.TaskScheduleBean;
import com.brinorix.interfaces.EventCreation;
import com.brinorix.manager.TaskScheduleManager;
import com.brinorix.mi.data.ReportViewBean;
import com.brinorix.mi.data.ViewLevelFilterRefreshTaskSchedule;
import com.brinorix.mi.util.ViewCache;
import com.brinorix.servlet.ThirdPartyAutoRunTask;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.BOFinder;
import com.brinorix.util.Const;
import com.brinorix.util.DBAction;
import com.brinorix.util.DSTCache;
import com.brinorix.util.UtilString;
import com.brinorix.util.i4DateTime;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;
import java.util.TimerTask;

import org.apache.log4j.Logger;

public class TaskScheduler extends TimerTask
{
	private static final Logger	log						= Logger.getLogger(TaskScheduler.class);
	/**
	 * The minimum gap between database polls. For example, a timer firing every 10 seconds polls
	 * about every third call.
	 */
	private static final long	POLL_INTERVAL_MILLIS	= 30000;

	private static final String	RCS_ID					= "$Id: TaskScheduler.java,v 1.27 2014/03/31 04:40:58 devuser Exp $";

	public static final int		DEFAULT_MAXIMUM_THREADS	= 5;

	private static TaskScheduler instance = null;
	
	private int						maxThreads				= DEFAULT_MAXIMUM_THREADS;
	/**
	 * When true, the queue is null and the running list may be null, so every method that touches
	 * them must check this first.
	 */
	private boolean					disabled = false;
	
	/**
	 * A value of 0 makes the first run() poll immediately.
	 */
	private long	lastPollMillis			= 0;
	/**
	 * Nothing in this class ever clears this, so once set, every later runner returns before doing
	 * any work.
	 */
	private boolean	interrupted				= false;
	/**
	 * A schedule waits here until a thread is free. It then moves to runningTasks until its runner
	 * calls onTaskCompleted.
	 */
	private ArrayList<TaskScheduleBean>	queuedTasks				= null;
	private ArrayList<TaskScheduleBean>	runningTasks			= null;

	private TaskScheduler (int maxThreads, boolean disabled)
	{
		// A thread limit of zero or less falls back to the default of 5.
		if (maxThreads <= 0)
			maxThreads = DEFAULT_MAXIMUM_THREADS;
		
		this.maxThreads = maxThreads;
		this.disabled = disabled;
		
		if (disabled == false)
		{
			queuedTasks = new ArrayList<TaskScheduleBean>();
			runningTasks = new ArrayList<TaskScheduleBean>();
		}
	}
	
	/**
	 * Enable or disable the scheduler on this node.
	 * 
	 * @param	value
	 */
	public synchronized void setEnabled (boolean value)
	{
		// Enabling an enabled scheduler does nothing, which keeps its lists. Disabling always
		// replaces the queue with null, discarding queued schedules, but keeps the running list so
		// runners still executing can finish.
		if (value == true && disabled == false)
			return;
		
		if (value)
		{
			queuedTasks = new ArrayList<TaskScheduleBean>();
			if (runningTasks == null)
				runningTasks = new ArrayList<TaskScheduleBean>();
			disabled = false;
			log.debug("Task Schedule has been enabled");
		}
		else
		{
			queuedTasks = null;
			disabled = true;
			log.debug("Task Schedule has been disabled");
		}
	}
	
	
	/**
	 * Runs one schedule on its own thread and always hands it back through onTaskCompleted.
	 */
	private class TaskRunner implements Runnable
	{
		private TaskScheduleBean	scheduleBean	= null;

		public TaskRunner (TaskScheduleBean bean)
		{
			scheduleBean = bean;
		}

		private void execute () throws Exception
		{
			// Once the scheduler is interrupted, a runner returns without logging an event or
			// recording a last run.
			if (interrupted)
				return;

			log.debug("Running " + describeTask(scheduleBean) + ": " + scheduleBean.getIpOrg() + "," + scheduleBean.getScheduleSubjectCode() + "," + scheduleBean.getScheduleUnitCode() + "," + scheduleBean.getScheduleUnitId());

			long taskStartTime = System.currentTimeMillis();

			String taskName = null;
			
			// This first pass only picks the event name. A subject/unit pair not listed here
			// returns before any event or last run is recorded. The second chain below must list
			// the same pairs, or a task would be logged under one name and run as another.
			if ("COMPOSITEVIEW".equals(scheduleBean.getScheduleSubjectCode())
							&& "VIEWID".equals(scheduleBean.getScheduleUnitCode()))
				taskName = "CompositeViewRefreshTask";
			else if (isFilterCacheTask(scheduleBean))
				taskName = "FilterCacheTask";
			else if ("BROADCAST".equals(scheduleBean.getScheduleSubjectCode())
							&& "BROADCASTID".equals(scheduleBean.getScheduleUnitCode()))
				taskName = "ReportBroadcastTask.BroadcastTask";
			else if ("MIREPORT".equals(scheduleBean.getScheduleSubjectCode())
							&& "REPORTID".equals(scheduleBean.getScheduleUnitCode()))
				taskName = "ReportBroadcastTask.MIReportTask";
			else if ("SOURCEFILTER".equals(scheduleBean.getScheduleSubjectCode())
							&& "REPORTTASKID".equals(scheduleBean.getScheduleUnitCode()))
				taskName = "SourceFilterRefreshTask";
			else if ("SOURCEFILTER_UPDATE_REMINDER".equals(scheduleBean.getScheduleSubjectCode())
							&& "REPORTTASKID".equals(scheduleBean.getScheduleUnitCode()))
				taskName = "SourceFilterUpdateReminderTask";
			else if ("SOURCEAUTORUN".equals(scheduleBean.getScheduleSubjectCode())
							&& "SOURCEID".equals(scheduleBean.getScheduleUnitCode()))
				taskName = "ThirdPartyAutoRunTask";
			else
				return;

			// The SCHEDULED event is written before the task starts. If writing it throws,
			// execute() exits and neither the task nor updateLastRun runs.
			logScheduledEvent(scheduleBean, taskName, taskStartTime);

			// Only filter cache and broadcast tasks return a TaskResult. The others leave it null,
			// and that is treated below as success with no event data.
			TaskResult result = null;
			try
			{
				if ("COMPOSITEVIEW".equals(scheduleBean.getScheduleSubjectCode())
								&& "VIEWID".equals(scheduleBean.getScheduleUnitCode()))
					CompositeViewRefreshTask.runTask(scheduleBean);
				else if (isFilterCacheTask(scheduleBean))
					result = FilterCacheTask.runTask(scheduleBean);
				else if ("BROADCAST".equals(scheduleBean.getScheduleSubjectCode())
								&& "BROADCASTID".equals(scheduleBean.getScheduleUnitCode()))
					result = ReportBroadcastTask.runBroadcastTask(scheduleBean);
				else if ("MIREPORT".equals(scheduleBean.getScheduleSubjectCode())
								&& "REPORTID".equals(scheduleBean.getScheduleUnitCode()))
					ReportBroadcastTask.runMIReportTask(scheduleBean);
				else if ("SOURCEFILTER".equals(scheduleBean.getScheduleSubjectCode())
								&& "REPORTTASKID".equals(scheduleBean.getScheduleUnitCode()))
					SourceFilterRefreshTask.runTask(scheduleBean);
				else if ("SOURCEFILTER_UPDATE_REMINDER".equals(scheduleBean.getScheduleSubjectCode())
								&& "REPORTTASKID".equals(scheduleBean.getScheduleUnitCode()))
					SourceFilterUpdateReminderTask.runTask(scheduleBean);
				else if ("SOURCEAUTORUN".equals(scheduleBean.getScheduleSubjectCode())
								&& "SOURCEID".equals(scheduleBean.getScheduleUnitCode()))
					ThirdPartyAutoRunTask.runTask(scheduleBean);
				
				if (result == null)
					result = new TaskResult(null, true);
				
				// Create COMPLETE System Event.
				logCompleteEvent(scheduleBean, taskName, taskStartTime, System.currentTimeMillis(), result.eventData);
			}
			catch (ActionErrorsException e)
			{
				String errorDesc = null;
				// The raw list is cast twice so its entries can be read as strings.
				ArrayList<String> errorText = (ArrayList<String>)(ArrayList)(e.getErrorText());
				for (String error : errorText)
				{
					String errorUnencoded = UtilString.htmlToText(error);
					log.error(errorUnencoded);
					// Several error texts are joined with newlines into one description.
					if (errorDesc == null)
						errorDesc = errorUnencoded;
					else
						errorDesc = errorDesc + "\n" + errorUnencoded;
				}
				
				// If writing the FAILURE event throws, updateLastRun is skipped and the exception
				// reaches run().
				logFailureEvent(scheduleBean, taskName, e.toString());
				result = new TaskResult(null, false, errorDesc);
			}
			catch (Exception e)
			{
				log.error(e, e);
				logFailureEvent(scheduleBean, taskName, e.toString());
				result = new TaskResult(null, false, e.getMessage());
			}
			
			// The task's start time, not its finish time, becomes the last run. A MINUTES schedule
			// therefore repeats every FrequencyUnit minutes measured from start to start.
			updateLastRun(scheduleBean, result, taskStartTime);
			
			if (result.successful)
				log.debug("Task finished successfully");
			else
				log.debug("Task finished with errors");
		}

		@Override
		public void run ()
		{
			try
			{
				execute();
			}
			catch (Throwable e)
			{
				log.error("Error running task: " + e, e);
				e.printStackTrace();
			}
			
			// This call sits outside the try so the running slot is always released, even when
			// execute() throws.
			onTaskCompleted(scheduleBean);
		}
	}

	public static class TaskResult
	{
		private String	runUuid		= null;
		private boolean	successful;
		private String	errorDescription;
		private Map<String, String> eventData = null;
		
		
		public TaskResult (String runUuid, boolean successful)
		{
			this.runUuid = runUuid;
			this.successful = successful;
			this.errorDescription = null;
		}

		public TaskResult (String runUuid, boolean successful, String errorDescription)
		{
			this.runUuid = runUuid;
			this.successful = successful;
			this.errorDescription = errorDescription;
		}

		/**
		 * The cause is appended when present. For example, the message "Query failed" with a cause
		 * becomes "Query failed: " followed by the cause's toString().
		 */
		public TaskResult (String runUuid, boolean successful, Exception e)
		{
			this.runUuid = runUuid;
			this.successful = successful;
			this.errorDescription = e.getMessage();
			
			// Sometimes, the cause of the actual error.
			Throwable cause = e.getCause();
			if (cause != null && cause != e)
				this.errorDescription = this.errorDescription + ": " + cause;
		}
		
		public Map<String, String> getEventData ()
		{
			return this.eventData;
		}

		public void setEventData (Map<String, String> map)
		{
			this.eventData = map;
		}
	}

	/**
	 * Initialise the singleton instance of this object with the given
	 * parameters.
	 * 
	 * - maxThreads - the maximum number of threads that this VM will start to
	 * run system tasks.
	 * 
	 * - disabled - is this a disabled instance of the scheduler, ie. can it run
	 * any tasks itself?
	 * 
	 * @param maxThreads
	 * @param disabled
	 * @return
	 * @throws Exception
	 */
	public static synchronized TaskScheduler initialise (int maxThreads, boolean disabled) throws Exception
	{
		// A second call always throws, including after getInstance() has created a default
		// instance. This must be called before any getInstance().
		if (instance == null)
			instance = new TaskScheduler(maxThreads, disabled);
		else
			throw new Exception("TaskScheduler has already been initialised");

		return instance;
	}
	
	/**
	 * Get the singleton instance of this object, creating it if necessary with
	 * default parameters.
	 * 
	 * @see			#initialise(int, boolean)
	 * @see			#DEFAULT_MAXIMUM_THREADS
	 * 
	 * @return		the singleton instance
	 */
	public static synchronized TaskScheduler getInstance ()
	{
		// The default instance is disabled and runs no tasks itself.
		if (instance == null)
			instance = new TaskScheduler(DEFAULT_MAXIMUM_THREADS, true);
		
		return instance;
	}
	
	/**
	 * Polling holds the scheduler lock throughout, including the database query. A finishing
	 * runner's onTaskCompleted waits until the poll ends.
	 */
	private synchronized void pollSchedules () throws Exception
	{
		if (disabled)
		{
			log.debug("Task Scheduler is disabled on this node.");
			return;
		}
		
		DBAction act = null;
		try
		{
			log.debug("TaskScheduler polling TaskSchedule table");
			act = new DBAction("TaskScheduler polling TaskSchedule table");
			TaskScheduleManager mgr = new TaskScheduleManager();
			// These subject codes must cover every subject the TaskRunner can dispatch, or those
			// schedules are never picked up by polling.
			ArrayList<TaskScheduleBean> schedules = (ArrayList<TaskScheduleBean>)(ArrayList) mgr.selectTaskSchedules(act, new String[] {
							"COMPOSITEVIEW", "FILTERREFRESH",
							"BROADCAST", "MIREPORT",
							"SOURCEFILTER", "SOURCEFILTER_UPDATE_REMINDER",
							"SOURCEAUTORUN" });
			
			// Queued and running schedules are skipped first, so the same schedule never gets a
			// second entry from polling. Paused schedules, including a null on/off flag, are
			// skipped next.
			for (TaskScheduleBean sched : schedules)
			{
				if (isTaskInList(queuedTasks, sched))
				{
					log.debug("Task [" + describeTask(sched) + "] is already queued");
					continue;
				}
				else if (isTaskInList(runningTasks, sched))
				{
					log.debug("Task [" + describeTask(sched) + "] is already running");
					continue;
				}
				else if (sched.getScheduleIsOn() == null || sched.getScheduleIsOn() == false)
				{
					log.debug("Task [" + describeTask(sched) + "] is paused");
					continue;
				}
				else if (shouldRunAt(sched, System.currentTimeMillis()) == false)
				{
					log.debug("Task [" + describeTask(sched) + "] is not scheduled to run yet");
					continue;
				}

				
				if ("COMPOSITEVIEW".equals(sched.getScheduleSubjectCode()))
				{
					// Check that it is not a replaced view.
					ViewCache viewCache = ViewCache.getInstance();
					
					ReportViewBean view = viewCache.getReportView(null, sched.getScheduleUnitId());
					
					if (view == null)
					{
						log.debug("Task [" + describeTask(sched) + "]: view not found");
						continue;
					}
					
					// A parent id of zero means there is no parent view.
					if (null != view.getParentViewId() && !Const.ZERO.equals(view.getParentViewId()))
					{
						ReportViewBean parent = viewCache.getReportView(null, view.getParentViewId());
						
						if (null != parent && "REPLACED".equals(parent.getViewStatusCode()))
						{
							log.debug("Task [" + describeTask(sched) + "]: parent view is replaced");
							continue;
						}
					}
				}

				if (ViewLevelFilterRefreshTaskSchedule.isViewLevelFilterRefreshTaskSchedule(sched))
				{
					if (false == ViewLevelFilterRefreshTaskSchedule.isValid(act, sched))
					{
						continue;
					}
				}

				// Composite view and filter cache schedules need no further check. Broadcasts must
				// also pass broadcastTaskShouldRun. The other known pairs pass, and unknown pairs
				// are dropped.
				if (!("COMPOSITEVIEW".equals(sched.getScheduleSubjectCode())
								&& "VIEWID".equals(sched.getScheduleUnitCode()))
								&& !isFilterCacheTask(sched))
				{
					if ("BROADCAST".equals(sched.getScheduleSubjectCode())
									&& "BROADCASTID".equals(sched.getScheduleUnitCode()))
					{
						if (ReportBroadcastTask.broadcastTaskShouldRun(sched) == false)
						{
							log.debug("Broadcast Task [" + describeTask(sched) + "] is not scheduled to run at this time");
							continue;
						}
					}
					else if (!("MIREPORT".equals(sched.getScheduleSubjectCode())
									&& "REPORTID".equals(sched.getScheduleUnitCode()))
									&& !("SOURCEFILTER".equals(sched.getScheduleSubjectCode())
									&& "REPORTTASKID".equals(sched.getScheduleUnitCode()))
									&& !("SOURCEFILTER_UPDATE_REMINDER".equals(sched.getScheduleSubjectCode())
									&& "REPORTTASKID".equals(sched.getScheduleUnitCode()))
									&& !("SOURCEAUTORUN".equals(sched.getScheduleSubjectCode())
									&& "SOURCEID".equals(sched.getScheduleUnitCode())))
					{
						log.debug("Unknown task type: " + sched.getScheduleSubjectCode() + "/" + sched.getScheduleUnitCode());
						continue;
					}
				}

				queuedTasks.add(sched);
			}
			
			// This runs even when nothing new was queued, so leftover queued tasks get any free
			// slots.
			startQueuedTasks();
		}
		finally
		{
			try
			{
				// Disconnect errors are only logged so they do not mask an exception from the
				// body.
				if (act != null)
					act.disconnect();
			}
			catch (Exception e)
			{
				log.error(e, e);
			}
		}
	}
	
	/**
	 * Tasks start in FIFO order until maxThreads are running. For example, with 5 threads allowed,
	 * 3 running and 4 queued, 2 start and 2 stay queued.
	 */
	private synchronized void startQueuedTasks ()
	{
		if (queuedTasks.size() == 0)
		{
			log.debug("No tasks currently queued");
		}
		else if (runningTasks.size() >= maxThreads)
		{
			log.debug(runningTasks.size() + " tasks are already running");
		}
		else
		{
			TaskScheduleBean schedule = null;
			Thread thread = null;
			while (runningTasks.size() < maxThreads && queuedTasks.size() > 0)
			{
				schedule = queuedTasks.remove(0);

				log.debug("Moving task to run queue: " + describeTask(schedule));
		        runningTasks.add(schedule);
		        // The schedule is added to runningTasks before its thread starts. The runner's
		        // onTaskCompleted needs the lock held here, so it cannot remove the entry until
		        // this method returns.
		        thread = new Thread(new TaskRunner(schedule), "TaskScheduler.TaskRunner[" + describeTask(schedule) + "]");
		        thread.start();
			}
		}
	}
	
	/**
	 * The slot is freed on the runner's own thread, which then starts the next queued task.
	 */
	private synchronized void onTaskCompleted (TaskScheduleBean task)
	{
		log.debug("Task completed: " + describeTask(task));
		runningTasks.remove(task);
		if (!disabled)
			startQueuedTasks();
	}
	
	@Override
	public void run ()
	{
		// A java.util.Timer may call this more often than the poll interval. Calls within 30
		// seconds of the last poll return at once.
		if ((System.currentTimeMillis() - lastPollMillis) < POLL_INTERVAL_MILLIS)
			return;
		
		try
		{
			pollSchedules();
		}
		catch (Exception e)
		{
			log.error("Error checking system schedules: " + e, e);
			e.printStackTrace();
		}

		// The time is set after the attempt, even a failed one, so a failing database is retried
		// no sooner than 30 seconds later.
		lastPollMillis = System.currentTimeMillis();
	}
	
	private void logScheduledEvent (TaskScheduleBean tb, String taskName, long taskStartTime) throws Exception
	{
		StringBuffer sb = new StringBuffer();
		// The time is formatted in the JVM's default zone.
		sb.append("StartTime=").append(new SimpleDateFormat("yyyy-MM-dd H:mm:ss (z)").format(new Date(taskStartTime)));
		sb.append(",TaskName=").append(taskName);

		createSystemEvent("SCHEDULED", tb, sb.toString());
	}

	private void logCompleteEvent (TaskScheduleBean tb, String taskName, long taskStartTime, long taskCompleteTime, Map<String,String> additionalData) throws Exception
	{
		StringBuffer sb = new StringBuffer();
		sb.append("StartTime=").append(new SimpleDateFormat("yyyy-MM-dd H:mm:ss (z)").format(new Date(taskStartTime)));
		sb.append(",CompleteTime=").append(new SimpleDateFormat("yyyy-MM-dd H:mm:ss (z)").format(new Date(taskCompleteTime)));
		// The duration is given in milliseconds.
		sb.append(",Duration=").append(taskCompleteTime - taskStartTime);
		sb.append(",TaskName=").append(taskName);
		
		if (additionalData != null)
		{
			// Extra key=value pairs follow in the map's iteration order.
			for (String key : additionalData.keySet())
			{
				sb.append(",").append(key).append("=").append(additionalData.get(key));
			}
		}

		createSystemEvent("COMPLETE", tb, sb.toString());
	}

	private void logFailureEvent (TaskScheduleBean tb, String taskName, String errorMsg) throws Exception
	{
		StringBuffer sb = new StringBuffer();
		sb.append("TaskName=").append(taskName);
		sb.append(",Error=").append(errorMsg);

		createSystemEvent("FAILURE", tb, sb.toString());
	}

	/**
	 * Each event uses its own connection and commit, separate from the task's work.
	 */
	private void createSystemEvent (String eventCode, TaskScheduleBean tb, String details) throws Exception
	{
		DBAction act = null;
		try
		{
			act = new DBAction();
			
			EventBean eb = new EventBean();
			eb.setIpSource(Const.ZERO);
			eb.setEventTypeCode("SYSTEMTASK");
			eb.setEventCode(eventCode);
			StringBuffer sb = new StringBuffer();
			sb.append(details);
			sb.append(",ScheduleSubjectCode=").append(tb.getScheduleSubjectCode());
			sb.append(",ScheduleUnitCode=").append(tb.getScheduleUnitCode());
			sb.append(",ScheduleUnitId=").append(tb.getScheduleUnitId());
			eb.setEventData(sb.toString());
			eb.setUnitId(Const.UNO);

			EventCreation ec = (EventCreation)BOFinder.getInstance().find(EventCreation.class);
			ec.createEvent(act, eb);
			
			act.commit();
		}
		finally
		{
			try
			{
				if (act != null)
					act.disconnect();
			}
			catch (Exception e)
			{
				log.error(e, e);
			}
		}
	}
	
	/**
	 * Use this instead of the #shouldRunAt(TaskScheduleBean, long) method when
	 * not testing. - does the given task schedule need to run now, ie. at the
	 * current system time.
	 * 
	 * @param tb
	 * @return
	 */
	public boolean isTimeToRun (TaskScheduleBean tb)
	{
		return shouldRunAt(tb, System.currentTimeMillis());
	}
	
	/**
	 * Callers must check isDisabled() first, because the lists can be null on a disabled scheduler.
	 */
	public synchronized int getCountTasksRunning ()
	{
		return runningTasks.size();
	}

	public synchronized int getCountTasksQueued ()
	{
		return queuedTasks.size();
	}

	/**
	 * Should the task represented by the given TaskScheduleBean
	 * run at the given system time?
	 * 
	 * @param tb
	 * @param timeInMillis
	 * @return
	 */
	private boolean shouldRunAt (TaskScheduleBean tb, long timeInMillis)
	{
		// Check that the schedule has all the required details for running, and that they are correct.
		if (isScheduleValid(tb) == false)
		{
			log.debug("Schedule not valid for task: " + describeTask(tb));
			return false;
		}
		
		TimeZone	javaZone = TimeZone.getTimeZone(DSTCache.getJavaTimeZoneID(tb.getLocalTimezoneCode()));
		Calendar lastRun = null;
		
		// A null or zero last run means the schedule has never run.
		if (tb.getLastRunGMTDateTime() == null || tb.getLastRunGMTDateTime().compareTo(Const.BDZERO) == 0)
		{
			// No last run recorded, so it will run the first time in its scheduled time.
		}
		else
		{
			lastRun = i4DateTime.getAsCalendar(tb.getLastRunGMTDateTime(), "GMT");
		}

		TimeZone	gmtZone = TimeZone.getTimeZone("GMT");


		// MINUTES are special, because the schedule is not tied to Daily/weekly/monthly style boundaries.
		if ("MINUTES".equals(tb.getFrequencyTypeCode()))
		{
			// Time to run is calculated differently when the frequency is based on minutes.
			if (tb.getFrequencyUnit() == null || tb.getFrequencyUnit() <= 0)
			{
				log.warn("TaskSchedule record has FrequencyTypeCode = MINUTES, but no FrequencyUnit");
				return false;
			}
			else
			{
				if (lastRun == null)
				{
					// The schedule has no lastRun date, so run it the first chance we get.
					log.debug("Running TaskSchedule with FrequencyTypeCode = MINUTES for the first time");
					return true;
				}
				else
				{
					// See when the next run is scheduled for.
					lastRun.add(Calendar.MINUTE, tb.getFrequencyUnit());
					Calendar now = new GregorianCalendar(gmtZone);
					now.setTimeInMillis(timeInMillis);
					// after() compares instants, so the GMT zone here does not shift the result.
					return now.after(lastRun);
				}
			}
		}

		
		
		// Is today a calendar day where we need to run?
		if (isDueOnFrequency(tb, timeInMillis) == false)
		{
			return false;
		}

		// Has it already run today?
		if (hasRunThisPeriod(tb, timeInMillis))
		{
			return false;
		}

		// Has it been created for a time in the future?
		Calendar currentDate = new GregorianCalendar(javaZone);
		int	currentTime = i4DateTime.getCalTimeInSeconds(currentDate);

		if (tb.getScheduledLocalRunTime() != null && tb.getScheduledLocalRunTime() > currentTime)
		{
			return false;
		}

		return true;
	}
	
	/**
	 * Boolean method that checks whether the frequency of the schedule (e.g.
	 * First Tuesday of the month) means that the schedule can run at the given
	 * time. e.g. if the frequency is Friday, but the time is in the middle of
	 * the week, the this method would return false.
	 * 
	 * This method does not check if the schedule with the given frequency has
	 * already run in the period.
	 * 
	 * @param tb
	 * @param timeInMillis
	 * @return
	 */
	private boolean isDueOnFrequency (TaskScheduleBean tb, long timeInMillis)
	{
		if ("MINUTES".equals(tb.getFrequencyTypeCode()))
		{
			// Frequency fields below are read from the current clock in the schedule's local zone.
			return true; //hasRunThisPeriod() is also checked by shouldRunAt
		}
		else if ("DAILY".equals(tb.getFrequencyTypeCode()))
		{
			return true; //hasRunThisPeriod() is also checked by shouldRunAt
		}

		
		TimeZone javaZone = TimeZone.getTimeZone(DSTCache.getJavaTimeZoneID(tb.getLocalTimezoneCode()));
		Calendar currentDate = new GregorianCalendar(javaZone);
	
		if ("WEEKLY".equals(tb.getFrequencyTypeCode()))
		{
			// DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so getCalDayOfWeek must use the
			// same numbering.
			if (currentDate.get(Calendar.DAY_OF_WEEK) != tb.getCalDayOfWeek())
				return false;
		}
		else if ("FORTNIGHTLY".equals(tb.getFrequencyTypeCode()))
		{
			int targetWeek = 0;
			// FORTNIGHTLY uses WEEK_OF_YEAR parity. ONE matches odd weeks, such as week 13, and
			// TWO matches even weeks. Any other code behaves like TWO.
			if ("ONE".equals(tb.getFrequencyCode()))
				targetWeek = 1;
			else if ("TWO".equals(tb.getFrequencyCode()))
				targetWeek = 0;
			
			if ((currentDate.get(Calendar.WEEK_OF_YEAR) % 2) != targetWeek)
				return false;

			if (currentDate.get(Calendar.DAY_OF_WEEK) != tb.getCalDayOfWeek())
				return false;
		}
		else if ("MONTHLY".equals(tb.getFrequencyTypeCode()))
		{
			// A MONTHLY day of 31 only matches months with 31 days. There is no fallback to the
			// last day of shorter months.
			if (currentDate.get(Calendar.DAY_OF_MONTH) != tb.getFrequencyUnit())
				return false;
		}
		else if ("ENDOFMONTH".equals(tb.getFrequencyTypeCode()))
		{
			if (currentDate.get(Calendar.DAY_OF_MONTH) != currentDate.getActualMaximum(Calendar.DAY_OF_MONTH))
				return false;
		}
		else if ("QUARTERLY".equals(tb.getFrequencyTypeCode()))
		{
			// MONTH is zero-based. ONE matches January, April, July and October; TWO matches
			// February, May, August and November; THREE matches March, June, September and
			// December.
			int targetQuarter = 0;
			if ("ONE".equals(tb.getFrequencyCode()))
				targetQuarter = 0;
			else if ("TWO".equals(tb.getFrequencyCode()))
				targetQuarter = 1;
			else if ("THREE".equals(tb.getFrequencyCode()))
				targetQuarter = 2;
			
			if ((currentDate.get(Calendar.MONTH) % 3) != targetQuarter)
				return false;

			if (currentDate.get(Calendar.DAY_OF_MONTH) != tb.getFrequencyUnit())
				return false;
		}
		else if ("BIANNUAL".equals(tb.getFrequencyTypeCode()))
		{
			// ONE matches January and July, and so on up to SIX, which matches June and December.
			int targetBiannual = 0;
			if ("ONE".equals(tb.getFrequencyCode()))
				targetBiannual = 0;
			else if ("TWO".equals(tb.getFrequencyCode()))
				targetBiannual = 1;
			else if ("THREE".equals(tb.getFrequencyCode()))
				targetBiannual = 2;
			else if ("FOUR".equals(tb.getFrequencyCode()))
				targetBiannual = 3;
			else if ("FIVE".equals(tb.getFrequencyCode()))
				targetBiannual = 4;
			else if ("SIX".equals(tb.getFrequencyCode()))
				targetBiannual = 5;
			
			if ((currentDate.get(Calendar.MONTH) % 6) != targetBiannual)
				return false;

			if (currentDate.get(Calendar.DAY_OF_MONTH) != tb.getFrequencyUnit())
				return false;
		}
		else if ("ANNUAL".equals(tb.getFrequencyTypeCode()))
		{
			// An unrecognised month code stays at January. isScheduleValid rejects such codes
			// before this is reached from shouldRunAt.
			int targetMonth = 0;
			if ("JANUARY".equals(tb.getFrequencyCode()))
				targetMonth = 0;
			else if ("FEBRUARY".equals(tb.getFrequencyCode()))
				targetMonth = 1;
			else if ("MARCH".equals(tb.getFrequencyCode()))
				targetMonth = 2;
			else if ("APRIL".equals(tb.getFrequencyCode()))
				targetMonth = 3;
			else if ("MAY".equals(tb.getFrequencyCode()))
				targetMonth = 4;
			else if ("JUNE".equals(tb.getFrequencyCode()))
				targetMonth = 5;
			else if ("JULY".equals(tb.getFrequencyCode()))
				targetMonth = 6;
			else if ("AUGUST".equals(tb.getFrequencyCode()))
				targetMonth = 7;
			else if ("SEPTEMBER".equals(tb.getFrequencyCode()))
				targetMonth = 8;
			else if ("OCTOBER".equals(tb.getFrequencyCode()))
				targetMonth = 9;
			else if ("NOVEMBER".equals(tb.getFrequencyCode()))
				targetMonth = 10;
			else if ("DECEMBER".equals(tb.getFrequencyCode()))
				targetMonth = 11;
			
			if (currentDate.get(Calendar.MONTH) != targetMonth)
				return false;

			if (currentDate.get(Calendar.DAY_OF_MONTH) != tb.getFrequencyUnit())
				return false;
		}
		else
		{
			// An unknown frequency type is never due.
			return false;
		}
		
		return true;
	}

	/**
	 * Non-GET method used to check whether the given View has run in the period
	 * for the given schedule, which is the minute/day/week/month as set up in
	 * the schedule. This method does not take into account the local time of
	 * day, which must be checked separately.
	 * 
	 * @param tb
	 * @param timeInMillis
	 * @return
	 */
	private boolean hasRunThisPeriod (TaskScheduleBean tb, long timeInMillis)
	{
		if (tb.getLastRunGMTDateTime() == null)
			return false;
		
		if (tb.getLastRunGMTDateTime().compareTo(Const.BDZERO) == 0)
			return false;
		
		Calendar lastRun = i4DateTime.getAsCalendar(tb.getLastRunGMTDateTime(), "GMT");
		
		
		TimeZone	zone = TimeZone.getTimeZone(DSTCache.getJavaTimeZoneID(tb.getLocalTimezoneCode()));

		// The stored GMT instant is re-read in the schedule's zone before its day fields are
		// taken.
		Calendar lastRunDate = new GregorianCalendar(zone);
		lastRunDate.setTimeInMillis(lastRun.getTimeInMillis());
		
		Calendar currentDate = new GregorianCalendar(zone);

		int lastRunYear = lastRunDate.get(Calendar.YEAR);
		int lastRunMonth = lastRunDate.get(Calendar.MONTH);
		// Only the calendar date in the schedule's zone is compared, whatever the frequency. For
		// example, a run at 23:30 GMT on the 4th falls on the 5th in a zone two hours ahead, so it
		// counts as having run on the 5th.
		int lastRunDay = lastRunDate.get(Calendar.DAY_OF_MONTH);
		
		int currentYear = currentDate.get(Calendar.YEAR);
		int currentMonth = currentDate.get(Calendar.MONTH);
		int currentDay = currentDate.get(Calendar.DAY_OF_MONTH);


		// If the last run was in a previous year, then we need to make a run.
		if (lastRunYear < currentYear)
			return false;

		// If the last run was in a previous month, then we need to make a run.
		if (lastRunYear == currentYear && lastRunMonth < currentMonth)
			return false;

		//If the last run was in a previous day, then we need to make a run.
		if (lastRunYear == currentYear && lastRunMonth == currentMonth && lastRunDay < currentDay)
			return false;
		
		// A last run dated today or later, in local time, counts as already run.
		return true;
	}

	/**
	 * Get the next time in the future that the given task schedule will run.
	 * 
	 * NOTE: this method DOES NOT take the reporting system enabled/disabled
	 * state into account. To work that out, you should use the
	 * #shouldRunAt(TaskScheduleBean, long) method passing it Long.MAX_VALUE.
	 * 
	 * @param tb
	 * @return
	 */
	public Calendar getNextRunTime (TaskScheduleBean tb)
	{
		if (isScheduleValid(tb) == false)
			return null;

		TimeZone zone = TimeZone.getTimeZone(DSTCache.getJavaTimeZoneID(tb.getLocalTimezoneCode()));
		boolean isToday = isDueOnFrequency(tb, System.currentTimeMillis());
		Calendar targetTime = new GregorianCalendar(zone);
		
		// MINUTES are special, because the schedule is not tied to Daily/weekly/monthly style boundaries.
		if ("MINUTES".equals(tb.getFrequencyTypeCode()))
		{
			if (tb.getLastRunGMTDateTime() == null || tb.getLastRunGMTDateTime().compareTo(Const.BDZERO) == 0)
			{
				// No lastRun, which means that the first run of the task will be in a minute's time.
				targetTime.add(Calendar.MINUTE, 1);
			}
			else
			{
				// Time to run it again later so that it runs every X minutes.
				Calendar lastRunTarget = i4DateTime.getAsCalendar(tb.getLastRunGMTDateTime(), "GMT");
				// This changes only how the fields are read; the instant stays the same.
				lastRunTarget.setTimeZone(zone);
				lastRunTarget.add(Calendar.MINUTE, tb.getFrequencyUnit());
				
				// A computed time already in the past is shown as one minute from now. For
				// example, a last run at 10:00 with unit 15, checked at 10:40, shows 10:41.
				if (lastRunTarget.before(targetTime))
				{
					// It's in the past, so don't show "<date> <past_time>!".  Round it to a minute into the future.
					targetTime.add(Calendar.MINUTE, 1);
				}
				else
				{
					targetTime = lastRunTarget;
				}
			}
		}
		else
		{
			// This is captured before the fields are reset to midnight so it still reflects the
			// current local time of day.
			int currentTimeInSeconds = i4DateTime.getCalTimeInSeconds(targetTime);
			int runTime = (tb.getScheduledLocalRunTime() == null) ? 0 : tb.getScheduledLocalRunTime();
			
			// For all non-MINUTES types, the schedule will run at midnight + the target time.
			targetTime.set(Calendar.HOUR_OF_DAY, 0);
			targetTime.set(Calendar.MINUTE, 0);
			targetTime.set(Calendar.SECOND, 0);
			targetTime.set(Calendar.MILLISECOND, 0);
			targetTime.add(Calendar.SECOND, runTime);
			
			if (isToday)
			{
				// It's for today and we're due on the current frequency boundary.
				if (currentTimeInSeconds > runTime)
				{
					// We are past the target run time, so now we need to run on the next frequency boundary.
					if ("DAILY".equals(tb.getFrequencyTypeCode()))
					{
						targetTime.add(Calendar.DAY_OF_YEAR, 1);
					}
					else if ("WEEKLY".equals(tb.getFrequencyTypeCode()))
					{
						targetTime.add(Calendar.DAY_OF_YEAR, 7);
					}
					else if ("FORTNIGHTLY".equals(tb.getFrequencyTypeCode()))
					{
						targetTime.add(Calendar.DAY_OF_YEAR, 7*2);
					}
					else if ("MONTHLY".equals(tb.getFrequencyTypeCode()))
					{
						// Calendar.add clamps to the month's length, so 31 January plus one month
						// gives the last day of February.
						targetTime.add(Calendar.MONTH, 1);
					}
					else if ("QUARTERLY".equals(tb.getFrequencyTypeCode()))
					{
						targetTime.add(Calendar.MONTH, 3);
					}
					else if ("BIANNUAL".equals(tb.getFrequencyTypeCode()))
					{
						targetTime.add(Calendar.MONTH, 6);
					}
					else if ("ANNUAL".equals(tb.getFrequencyTypeCode()))
					{
						targetTime.add(Calendar.YEAR, 1);
					}
					else if ("ENDOFMONTH".equals(tb.getFrequencyTypeCode()))
					{
						// Moving to the 1st before adding a month avoids day clamping. The day is
						// then set to that month's last day, which is 28 to 31.
						targetTime.set(Calendar.DATE, 1);
						targetTime.add(Calendar.MONTH, 1);
						targetTime.set(Calendar.DATE, targetTime.getActualMaximum(Calendar.DAY_OF_MONTH));
					}
				}
			}
			else
			{
				// It's not for today (frequency boundary), so we need to figure out when the next frequency boundary is.
				if ("DAILY".equals(tb.getFrequencyTypeCode()))
				{
					// Daily schedules are due every day, so there is no boundary to find.
				}
				else if ("WEEKLY".equals(tb.getFrequencyTypeCode()))
				{
					// Find the next due date.
					for (int i=0; i<7; i++)
					{
						if (targetTime.get(Calendar.DAY_OF_WEEK) == tb.getCalDayOfWeek())
							break;
						else
							targetTime.add(Calendar.DAY_OF_YEAR, 1);
					}
				}
				else if ("FORTNIGHTLY".equals(tb.getFrequencyTypeCode()))
				{
					// Find the next due date.
					for (int i=0; i<7; i++)
					{
						if (targetTime.get(Calendar.DAY_OF_WEEK) == tb.getCalDayOfWeek())
							break;
						else
							targetTime.add(Calendar.DAY_OF_YEAR, 1);
					}
					

					// Does the week match?
					int weekParity = 0;
					if ("ONE".equals(tb.getFrequencyCode()))
						weekParity = 1;
					else if ("TWO".equals(tb.getFrequencyCode()))
						weekParity = 0;
					
					if ((targetTime.get(Calendar.WEEK_OF_YEAR) % 2) != weekParity)
					{
						// Next week.
						targetTime.add(Calendar.DAY_OF_YEAR, 7);
					}

					// A second check is needed because week parity does not always flip after 7
					// days. Going from week 53 to week 1 keeps it odd, so up to two extra weeks
					// may be added.
					if ((targetTime.get(Calendar.WEEK_OF_YEAR) % 2) != weekParity)
					{
						// Two weeks from now.
						targetTime.add(Calendar.DAY_OF_YEAR, 7);
					}
				}
				else if ("MONTHLY".equals(tb.getFrequencyTypeCode()))
				{
					// The range is rechecked here because getNextRunTime can be reached on paths
					// other than shouldRunAt.
					int targetDayOfMonth = tb.getFrequencyUnit().intValue();
					if (targetDayOfMonth < 1 || targetDayOfMonth > 31)
						return null;

					boolean found = false;
					// The scan moves month by month from the current one. Sixty months is enough
					// to reach a 29th of February target.
					for (int i=0; i<60; i++) // 5 years, to allow for 29 Feb.
					{
						// Check the target day of month won't create an invalid day of month for this month.
						if (targetDayOfMonth <= targetTime.getActualMaximum(Calendar.DAY_OF_MONTH))
						{
							// The target day can land earlier today or earlier this month, so only
							// a time strictly in the future is accepted.
							targetTime.set(Calendar.DATE, targetDayOfMonth);
							
							// Is this target time in the future?  Important for 29 Feb, which sometimes is in the past.
							if (targetTime.getTimeInMillis() > System.currentTimeMillis())
							{
								found = true;
								break;
							}
						}

						// Next month.
						targetTime.set(Calendar.DATE, 1);
						targetTime.add(Calendar.MONTH, 1);
					}
					if (found == false)
						return null;
				}
				else if ("QUARTERLY".equals(tb.getFrequencyTypeCode()))
				{
					int targetDayOfMonth = tb.getFrequencyUnit().intValue();
					if (targetDayOfMonth < 1 || targetDayOfMonth > 31)
						return null;

					
					int targetQuarter = 0;
					if ("ONE".equals(tb.getFrequencyCode()))
						targetQuarter = 0;
					else if ("TWO".equals(tb.getFrequencyCode()))
						targetQuarter = 1;
					else if ("THREE".equals(tb.getFrequencyCode()))
						targetQuarter = 2;
					
					
					boolean found = false;
					for (int i=0; i<60; i++) // 5 years, to allow for 29 Feb.
					{
						// Check the target quarter, and that the target day of month won't create an invalid day of month for this month.
						if ((targetTime.get(Calendar.MONTH) % 3) == targetQuarter
										&& targetDayOfMonth <= targetTime.getActualMaximum(Calendar.DAY_OF_MONTH))
						{
							targetTime.set(Calendar.DATE, targetDayOfMonth);
							
							// Is this target time in the future?  Important for 29 Feb, which sometimes is in the past.
							if (targetTime.getTimeInMillis() > System.currentTimeMillis())
							{
								found = true;
								break;
							}
						}

						// Next month.
						targetTime.set(Calendar.DATE, 1);
						targetTime.add(Calendar.MONTH, 1);
					}
					if (found == false)
						return null;
				}
				else if ("BIANNUAL".equals(tb.getFrequencyTypeCode()))
				{
					int targetDayOfMonth = tb.getFrequencyUnit().intValue();
					if (targetDayOfMonth < 1 || targetDayOfMonth > 31)
						return null;

					
					int targetBiannual = 0;
					if ("ONE".equals(tb.getFrequencyCode()))
						targetBiannual = 0;
					else if ("TWO".equals(tb.getFrequencyCode()))
						targetBiannual = 1;
					else if ("THREE".equals(tb.getFrequencyCode()))
						targetBiannual = 2;
					else if ("FOUR".equals(tb.getFrequencyCode()))
						targetBiannual = 3;
					else if ("FIVE".equals(tb.getFrequencyCode()))
						targetBiannual = 4;
					else if ("SIX".equals(tb.getFrequencyCode()))
						targetBiannual = 5;
					
					
					boolean found = false;
					for (int i=0; i<60; i++) // 5 years, to allow for 29 Feb.
					{
						// Check the target biannual month, and that the target day of month won't create an invalid day of month for this month.
						if ((targetTime.get(Calendar.MONTH) % 6) == targetBiannual
										&& targetDayOfMonth <= targetTime.getActualMaximum(Calendar.DAY_OF_MONTH))
						{
							targetTime.set(Calendar.DATE, targetDayOfMonth);
							
							// Is this target time in the future?  Important for 29 Feb, which sometimes is in the past.
							if (targetTime.getTimeInMillis() > System.currentTimeMillis())
							{
								found = true;
								break;
							}
						}

						// Next month.
						targetTime.set(Calendar.DATE, 1);
						targetTime.add(Calendar.MONTH, 1);
					}
					if (found == false)
						return null;
				}
				else if ("ANNUAL".equals(tb.getFrequencyTypeCode()))
				{
					int targetDayOfMonth = tb.getFrequencyUnit().intValue();
					if (targetDayOfMonth < 1 || targetDayOfMonth > 31)
						return null;

					int targetMonth = 0;
					if ("JANUARY".equals(tb.getFrequencyCode()))
						targetMonth = 0;
					else if ("FEBRUARY".equals(tb.getFrequencyCode()))
						targetMonth = 1;
					else if ("MARCH".equals(tb.getFrequencyCode()))
						targetMonth = 2;
					else if ("APRIL".equals(tb.getFrequencyCode()))
						targetMonth = 3;
					else if ("MAY".equals(tb.getFrequencyCode()))
						targetMonth = 4;
					else if ("JUNE".equals(tb.getFrequencyCode()))
						targetMonth = 5;
					else if ("JULY".equals(tb.getFrequencyCode()))
						targetMonth = 6;
					else if ("AUGUST".equals(tb.getFrequencyCode()))
						targetMonth = 7;
					else if ("SEPTEMBER".equals(tb.getFrequencyCode()))
						targetMonth = 8;
					else if ("OCTOBER".equals(tb.getFrequencyCode()))
						targetMonth = 9;
					else if ("NOVEMBER".equals(tb.getFrequencyCode()))
						targetMonth = 10;
					else if ("DECEMBER".equals(tb.getFrequencyCode()))
						targetMonth = 11;

					
					// Go to the target month.
					targetTime.set(Calendar.DAY_OF_MONTH, 1);
					// The target month is set in the current year and may already be past. The
					// loop then steps a year at a time, and five steps are enough to reach the
					// next 29 February.
					targetTime.set(Calendar.MONTH, targetMonth);

					boolean found = false;
					for (int i=0; i<5; i++) // 5 years, to allow for 29 Feb.
					{
						// Check the target day of month won't create an invalid day of month for this month.
						if (targetDayOfMonth <= targetTime.getActualMaximum(Calendar.DAY_OF_MONTH))
						{
							targetTime.set(Calendar.DATE, targetDayOfMonth);
							
							// Is this target time in the future?  Important for 29 Feb, which sometimes is in the past.
							if (targetTime.getTimeInMillis() > System.currentTimeMillis())
							{
								found = true;
								break;
							}
						}

						// Next year.
						targetTime.set(Calendar.DATE, 1);
						targetTime.add(Calendar.YEAR, 1);
					}
					if (found == false)
						return null;
				}
				else if ("ENDOFMONTH".equals(tb.getFrequencyTypeCode()))
				{
					// Go to next end of month on the boundary.
					targetTime.set(Calendar.DATE, targetTime.getActualMaximum(Calendar.DAY_OF_MONTH));

					// A time at or before now moves on to the last day of the following month.
					if (targetTime.getTimeInMillis() <= System.currentTimeMillis())
					{
						// It's in the past, so move along to the next month.
						targetTime.set(Calendar.DATE, 1);
						targetTime.add(Calendar.MONTH, 1);
						targetTime.set(Calendar.DATE, targetTime.getActualMaximum(Calendar.DAY_OF_MONTH));
					}
				}
			}
		}

		return targetTime;
	}
	
	/**
	 * The previous time before now that the task should have run.  If it has
	 * run since then, then hopefully it was successful.
	 *
	 * @param tb
	 * @return
	 */
    public Calendar getPreviousRunTime (TaskScheduleBean tb)
    {
		// The previous run is found by stepping back one period from getNextRunTime, so it is null
		// whenever that is null.
		if (isScheduleValid(tb) == false)
			return null;

		// Step back one period from the next run time.
		Calendar c = getNextRunTime(tb);
		if (c == null)
			return null;

		if ("MINUTES".equals(tb.getFrequencyTypeCode()))
		{
			// Each branch steps back one period from the next run time. Month steps clamp the same
			// way, so 31 March minus one month gives the last day of February.
			c.add(Calendar.MINUTE, -tb.getFrequencyUnit());
		}
		else if ("DAILY".equals(tb.getFrequencyTypeCode()))
		{
			c.add(Calendar.DAY_OF_YEAR, -1);
		}
		else if ("WEEKLY".equals(tb.getFrequencyTypeCode()))
		{
			c.add(Calendar.DAY_OF_YEAR, -7);
		}
		else if ("FORTNIGHTLY".equals(tb.getFrequencyTypeCode()))
		{
			c.add(Calendar.DAY_OF_YEAR, -7*2);
		}
		else if ("MONTHLY".equals(tb.getFrequencyTypeCode()))
		{
			c.add(Calendar.MONTH, -1);
		}
		else if ("QUARTERLY".equals(tb.getFrequencyTypeCode()))
		{
			c.add(Calendar.MONTH, -3);
		}
		else if ("BIANNUAL".equals(tb.getFrequencyTypeCode()))
		{
			c.add(Calendar.MONTH, -6);
		}
		else if ("ANNUAL".equals(tb.getFrequencyTypeCode()))
		{
			c.add(Calendar.YEAR, -1);
		}
		else if ("ENDOFMONTH".equals(tb.getFrequencyTypeCode()))
		{
			// Get back to the 1st of this month.
			c.set(Calendar.DATE, 1);

			// Set it to be the 1st of last month.
			c.add(Calendar.MONTH, -1);

			// Set to the last day of last month.
			c.set(Calendar.DATE, c.getActualMaximum(Calendar.DAY_OF_MONTH));
		}
        
        return c;
    }
    
    /**
     * Checks that all the fields required to determine the next run time of
     * this bean are populated with sensible values. Returns true if
     * FrequencyCodeType, FrequencyCode and FrequencyUnit indicate that its
     * valid.
     * 
     * These are the bits required to calculate the exact day and time that the
     * schedule will run:
     * 
     *  - LocalTimezoneCode
     *  - FrequencyType (e.g. "DAILY" / "WEEKLY" / "MONTHLY")
     *  - FrequencyUnit (e.g. a number where the meaning is defined by the frequency type)
     *  - ScheduledLocalRunTime (e.g. 12345 where that's the number of seconds since midnight that it should run when the local time equals it)
     * 
     * @return	whether the value of this bean is valid.
     */
    public boolean isScheduleValid (TaskScheduleBean tb)
    {
	    // Needed if we have a standard weekly/monthly schedule listed for a specific time.
	    boolean requiresScheduledTime = false;
	    
		if ("MINUTES".equals(tb.getFrequencyTypeCode()))
		{
			if (tb.getFrequencyUnit() == null)
				return false;
			
			if (tb.getFrequencyUnit() <= 0)
				return false;
			
			// MINUTES must be between 1 and 1439, so at least one run is due per day.
			if (tb.getFrequencyUnit() >= (24*60)) // Days in minutes.
				return false;
		}
		else if ("DAILY".equals(tb.getFrequencyTypeCode()))
		{
			requiresScheduledTime = true;
		}
		else if ("WEEKLY".equals(tb.getFrequencyTypeCode()))
		{
			if (tb.getFrequencyUnit() == null)
				return false;
			
			// WEEKLY and FORTNIGHTLY accept FrequencyUnit 0 to 6. The due check itself compares
			// getCalDayOfWeek.
			if (tb.getFrequencyUnit() < 0 ||  tb.getFrequencyUnit() > 6)
				return false;
			
			requiresScheduledTime = true;
		}
		else if ("FORTNIGHTLY".equals(tb.getFrequencyTypeCode()))
		{
			if (!"ONE".equals(tb.getFrequencyCode()) && !"TWO".equals(tb.getFrequencyCode()))
				return false;
			
			if (tb.getFrequencyUnit() == null)
				return false;
			
			if (tb.getFrequencyUnit() < 0 ||  tb.getFrequencyUnit() > 6)
				return false;
			
			requiresScheduledTime = true;
		}
		else if ("MONTHLY".equals(tb.getFrequencyTypeCode()))
		{
			if (tb.getFrequencyUnit() == null)
				return false;
			
			if (tb.getFrequencyUnit() < 1 ||  tb.getFrequencyUnit() > 31)
				return false;
			
			requiresScheduledTime = true;
		}
		else if ("QUARTERLY".equals(tb.getFrequencyTypeCode()))
		{
			if (!"ONE".equals(tb.getFrequencyCode()) && !"TWO".equals(tb.getFrequencyCode())  && !"THREE".equals(tb.getFrequencyCode()))
				return false;

			if (tb.getFrequencyUnit() == null)
				return false;
			
			if (tb.getFrequencyUnit() < 1 ||  tb.getFrequencyUnit() > 31)
				return false;
			
			requiresScheduledTime = true;
		}
		else if ("BIANNUAL".equals(tb.getFrequencyTypeCode()))
		{
			if (!"ONE".equals(tb.getFrequencyCode()) && !"TWO".equals(tb.getFrequencyCode())
				&& !"THREE".equals(tb.getFrequencyCode()) && !"FOUR".equals(tb.getFrequencyCode())
				&& !"FIVE".equals(tb.getFrequencyCode()) && !"SIX".equals(tb.getFrequencyCode()))
			{
				return false;
			}

			if (tb.getFrequencyUnit() == null)
				return false;
			
			if (tb.getFrequencyUnit() < 1 ||  tb.getFrequencyUnit() > 31)
				return false;
			
			requiresScheduledTime = true;
		}
		else if ("ANNUAL".equals(tb.getFrequencyTypeCode()))
		{
			if (!"JANUARY".equals(tb.getFrequencyCode()) && !"FEBRUARY".equals(tb.getFrequencyCode())
				&& !"MARCH".equals(tb.getFrequencyCode()) && !"APRIL".equals(tb.getFrequencyCode())
				&& !"MAY".equals(tb.getFrequencyCode()) && !"JUNE".equals(tb.getFrequencyCode())
				&& !"JULY".equals(tb.getFrequencyCode()) && !"AUGUST".equals(tb.getFrequencyCode())
				&& !"SEPTEMBER".equals(tb.getFrequencyCode()) && !"OCTOBER".equals(tb.getFrequencyCode())
				&& !"NOVEMBER".equals(tb.getFrequencyCode()) && !"DECEMBER".equals(tb.getFrequencyCode()))
			{
				return false;
			}

			if (tb.getFrequencyUnit() == null)
				return false;
			
			if (tb.getFrequencyUnit() < 1 ||  tb.getFrequencyUnit() > 31)
				return false;
			
			requiresScheduledTime = true;
		}
		else if ("ENDOFMONTH".equals(tb.getFrequencyTypeCode()))
		{
			requiresScheduledTime = true;
		}
		else
		{
			// An unknown frequency type is invalid, so shouldRunAt and getNextRunTime both give up
			// on it.
			return false;
		}

		
		// A null ScheduledLocalRunTime passes validation. A non-null one must be a second of the
		// day, from 0 to 86399.
		if (  (requiresScheduledTime) && (tb.getScheduledLocalRunTime() != null) )
		{
			if (tb.getScheduledLocalRunTime() < 0)
				return false;
			
			if (tb.getScheduledLocalRunTime() >= (60*60*24)) // Days in seconds.
				return false;

		}
		

        return true;
    }
    
    
    /**
     * Records to the database the lastRunTime details for the given schedule.
     * 
     * @param 		tb
     * @param		result
     * @param		timeInMillis
     * @throws 		Exception
     */
    private void updateLastRun (TaskScheduleBean tb, TaskResult result, long timeInMillis) throws Exception
    {
		DBAction act = null;
		try
		{
			act = new DBAction();
			TaskScheduleManager mgr = new TaskScheduleManager();
			
			// Update the result details.
			GregorianCalendar lastRunGMT = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
			lastRunGMT.setTimeInMillis(timeInMillis);
			// The bean itself is updated, so callers holding this same object see the new last-run
			// values.
			tb.setLastRunGMTDateTime(i4DateTime.getAsYYMMDDhhmmss(lastRunGMT));
			
			tb.setLastRunDate(i4DateTime.getAsSQLDate(lastRunGMT));
			tb.setLastRunTime(i4DateTime.getTimeInSeconds(lastRunGMT));
			tb.setLastRunStatus(result.successful ? "SUCCESS" : "FAILURE");
			tb.setLastRunErrorDesc(result.errorDescription);
			tb.setLastRunUUID(result.runUuid);

			// The stored error text is cut to its first 120 characters.
			if (tb.getLastRunErrorDesc() != null && tb.getLastRunErrorDesc().length() > 120)
				tb.setLastRunErrorDesc(tb.getLastRunErrorDesc().substring(0, 120));
			
			mgr.updateTaskSchedule(act, tb);
			act.commit();
		}
		finally
		{
			try
			{
				if (act != null)
					act.disconnect();
			}
			catch (Exception e)
			{
				log.error(e, e);
			}
		}
    }
    
	/**
	 * Interrupt the TaskScheduler, so that task runners which have not yet
	 * started their work return without running.
	 */
	public synchronized void interrupt ()
	{
		if (disabled)
			return;
		
		log.debug("TaskScheduler interrupted");
		interrupted = true;
	}
	
	/**
	 * Check if the given task is currently running.
	 * 
	 * @param	bean
	 * @return	
	 */
	public synchronized boolean isTaskRunning (TaskScheduleBean bean)
	{
		if (disabled)
			return false;
		
		if (runningTasks.size() == 0)
			return false;

		return isTaskInList(runningTasks, bean);
	}

	/**
	 * Check if the given task is currently in the queue.
	 * 
	 * @param	bean
	 * @return	
	 */
	public synchronized boolean isTaskQueued (TaskScheduleBean bean)
	{
		if (disabled)
			return false;
		return isTaskInList(queuedTasks, bean);
	}
	
	/**
	 * Boolean toggle to indicate whether the Task Scheduler has been disabled
	 * on this node.
	 * 
	 * @return	value
	 */
	public boolean isDisabled ()
	{
		return disabled;
	}

	/**
	 * Boolean method to indicate whether the given Task is in the List provided.
	 * 
	 * @param	list
	 * @param	schedule
	 * @return	whether the Task (TaskScheduleBean) is in the list.
	 */
	private synchronized boolean isTaskInList (ArrayList<TaskScheduleBean> list, TaskScheduleBean schedule)
	{
		if (list == null)
			return false;
		

		TaskScheduleBean tb = null;
		for (Iterator<TaskScheduleBean> i=list.iterator(); i.hasNext(); )
		{
			tb = i.next();
			// Duplicates are matched on unit id, subject code, unit code and org, not on object
			// identity. Each of these four fields on the given schedule must be non-null because
			// equals() is called on them.
			if (schedule.getScheduleUnitId().equals(tb.getScheduleUnitId())
				&& schedule.getScheduleSubjectCode().equals(tb.getScheduleSubjectCode())
				&& schedule.getScheduleUnitCode().equals(tb.getScheduleUnitCode())
				&& schedule.getIpOrg().equals(tb.getIpOrg()))
			{
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Add the given task to the Task Queue for execution (as soon as possible)
	 * 
	 * @param	schedule
	 * @throws	Exception
	 */
	public synchronized void addTaskToQueue (TaskScheduleBean schedule) throws Exception
	{
		// When disabled, the schedule is handed to the cluster only if dynamic delegation is on;
		// otherwise this throws.
		if (disabled)
		{
			if (ClusterManagement.isDynamicTaskDelegation())
			{
				ClusterManagement.getInstance().queueTaskSchedule(schedule);
				return;
			}
			else
			{
				throw new Exception("TaskScheduler is disabled");
			}
		}
		
		// Only the queue is checked here, so a schedule that is currently running can still be
		// queued for another run. The on/off and due-time checks used by polling are not applied,
		// so the task runs on demand.
		if (isTaskInList(queuedTasks, schedule))
		{
			log.debug("Task [" + describeTask(schedule) + "] is already queued");
			return;
		}

		// && binds tighter than ||, so each subject/unit pair is tested as a unit. This list must
		// match the pairs the TaskRunner dispatches.
		if ("COMPOSITEVIEW".equals(schedule.getScheduleSubjectCode())
						&& "VIEWID".equals(schedule.getScheduleUnitCode())
						|| isFilterCacheTask(schedule)
						|| "BROADCAST".equals(schedule.getScheduleSubjectCode())
						&& "BROADCASTID".equals(schedule.getScheduleUnitCode())
						|| "MIREPORT".equals(schedule.getScheduleSubjectCode())
						&& "REPORTID".equals(schedule.getScheduleUnitCode())
						|| "SOURCEFILTER".equals(schedule.getScheduleSubjectCode())
						&& "REPORTTASKID".equals(schedule.getScheduleUnitCode())
						|| "SOURCEFILTER_UPDATE_REMINDER".equals(schedule.getScheduleSubjectCode())
						&& "REPORTTASKID".equals(schedule.getScheduleUnitCode())
						|| "SOURCEAUTORUN".equals(schedule.getScheduleSubjectCode())
						&& "SOURCEID".equals(schedule.getScheduleUnitCode()))
		{
			queuedTasks.add(schedule);
			startQueuedTasks();
		}
		else
		{
			log.debug("Unknown task type: " + schedule.getScheduleSubjectCode() + "/" + schedule.getScheduleUnitCode());
		}
	}

	/**
	 * Make a pretty description of the given TaskScheduleBean.
	 * 
	 * @param	schedule
	 * @return	description
	 */
	private String describeTask (TaskScheduleBean schedule)
	{
		// A null schedule is described as "null" instead of throwing.
		if (schedule == null)
			return "null";
		
		if ("COMPOSITEVIEW".equals(schedule.getScheduleSubjectCode())
						&& "VIEWID".equals(schedule.getScheduleUnitCode()))
			return "Composite View Refresh Task for View " + schedule.getScheduleUnitId();
		else if ("FILTERREFRESH".equals(schedule.getScheduleSubjectCode())
						&& "REPORTID".equals(schedule.getScheduleUnitCode()))
			return "Filter Cache Task for Report " + schedule.getScheduleUnitId();
		else if ("FILTERREFRESH".equals(schedule.getScheduleSubjectCode())
						&& "FILTERGROUPID".equals(schedule.getScheduleUnitCode()))
			return "Filter Cache Task for Filter Group " + schedule.getScheduleUnitId();
		else if ("BROADCAST".equals(schedule.getScheduleSubjectCode())
						&& "BROADCASTID".equals(schedule.getScheduleUnitCode()))
			return "Report Broadcast Task for Broadcast " + schedule.getScheduleUnitId();
		else if ("MIREPORT".equals(schedule.getScheduleSubjectCode())
						&& "REPORTID".equals(schedule.getScheduleUnitCode()))
			return "Report Refresh Task for Report " + schedule.getScheduleUnitId();
		else if ("SOURCEFILTER".equals(schedule.getScheduleSubjectCode())
						&& "REPORTTASKID".equals(schedule.getScheduleUnitCode()))
			return "Source Filter Refresh Task for Report Task " + schedule.getScheduleUnitId();
		else if ("SOURCEFILTER_UPDATE_REMINDER".equals(schedule.getScheduleSubjectCode())
						&& "REPORTTASKID".equals(schedule.getScheduleUnitCode()))
			return "Source Filter Update Reminder Task for Report Task " + schedule.getScheduleUnitId();
		else if ("SOURCEAUTORUN".equals(schedule.getScheduleSubjectCode())
						&& "SOURCEID".equals(schedule.getScheduleUnitCode()))
			return "Third party source autoRun() " + schedule.getScheduleUnitId();
		else
			return "Unknown Task: " + schedule.getScheduleSubjectCode() + "/" + schedule.getScheduleUnitCode();
	}
	
	/**
	 * FILTERREFRESH schedules count as filter cache tasks only for the REPORTID and FILTERGROUPID
	 * unit codes.
	 */
	private final boolean isFilterCacheTask (TaskScheduleBean sched)
	{
		return "FILTERREFRESH".equals(sched.getScheduleSubjectCode())
		&& ("REPORTID".equals(sched.getScheduleUnitCode())
						|| "FILTERGROUPID".equals(sched.getScheduleUnitCode()));
	}
}
