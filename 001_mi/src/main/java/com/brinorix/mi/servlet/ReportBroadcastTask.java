/*
 * Runs scheduled report work for a task scheduler and reports the outcome. broadcastTaskShouldRun
 * checks whether today's date, in the task's own time zone, falls within the broadcast's start and
 * end dates. runBroadcastTask sends the broadcast through ReportBroadcastProcess, stores one
 * result row per recipient outcome under a shared run UUID, records an event, commits, and then
 * may create a failure task for a notification group. runMIReportTask regenerates an open report
 * in the background for its owner and logs an auto-refresh event. The static servlet context set
 * by initialise is shared by every broadcast run.
 */
package com.brinorix.mi.servlet;

import com.brinorix.data.PersonSearchBean;
import com.brinorix.data.TaskScheduleBean;
import com.brinorix.data.TextEntityBean;
import com.brinorix.manager.EventManager;
import com.brinorix.manager.OrganisationManager;
import com.brinorix.manager.PersonManager;
import com.brinorix.mi.data.ReportBroadcastBean;
import com.brinorix.mi.data.ReportBroadcastRecipientBean;
import com.brinorix.mi.data.ReportBroadcastResultBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.manager.ReportBroadcastManager;
import com.brinorix.mi.manager.ReportBroadcastResultManager;
import com.brinorix.mi.models.activityStream.TaskModel;
import com.brinorix.mi.process.ActivityStreamProcess;
import com.brinorix.mi.process.BookmarkProcess;
import com.brinorix.mi.process.ContentProcess;
import com.brinorix.mi.process.MIGroupProcess;
import com.brinorix.mi.process.MIReportGeneratorProcess;
import com.brinorix.mi.process.MIReportProcess;
import com.brinorix.mi.process.ReportBroadcastProcess;
import com.brinorix.mi.process.ReportRunner;
import com.brinorix.mi.process.TranslationProcess;
import com.brinorix.mi.util.BroadcastProcessResult;
import com.brinorix.mi.util.BroadcastResult;
import com.brinorix.mi.util.EmailBroadcastResult;
import com.brinorix.mi.util.FtpBroadcastResult;
import com.brinorix.mi.util.TaskBroadcastResult;
import com.brinorix.pool.context.adapter.BackgroundContext;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.Const;
import com.brinorix.util.DBAction;
import com.brinorix.util.DSTCache;
import com.brinorix.util.LanguageInfoImpl;
import com.brinorix.util.UtilString;

import java.sql.Date;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import javax.servlet.ServletContext;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionErrors;

/**
 * <p>
 * This class collaborates with the {@link TaskScheduler} to provide scheduled report broadcasting.
 * </p>
 */
public class ReportBroadcastTask {

	private static final Logger logger = Logger.getLogger(ReportBroadcastTask.class);
	
	/**
	 * Stays null until initialise is called; runBroadcastTask passes it unchanged to
	 * broadcastReport.
	 */
	private static ServletContext servletContext = null;

	
	// Note: There is no special initialisation in broadcast tasks
	public static synchronized void initialise(ServletContext context) {
		servletContext = context;		
	}		
	
	
	/**
	 * Determines if a broadcast task should run
	 * 
	 * @param taskBean
	 * @return
	 */
	public static boolean broadcastTaskShouldRun(TaskScheduleBean taskBean) {

		DBAction dba = null;
		
		try {			
			dba = new DBAction("ReportBroadcastTask.broadcastTaskShouldRun"); 
			ReportBroadcastManager rbManager = new ReportBroadcastManager();

			ReportBroadcastBean broadcastBean = rbManager.selectReportBroadcast(dba, taskBean.getScheduleUnitId());
			if (broadcastBean == null) {
				logger.warn("ReportBroadcast record missing for TaskSchedule");
				return false;
			}

			// Broadcast has not started yet?
			TimeZone taskTz = TimeZone.getTimeZone( DSTCache.getJavaTimeZoneID(taskBean.getLocalTimezoneCode()) ); 

			// The calendar, the formatter and the parse below all use the task's time zone, so
			// "today" is the date where the task lives, not on the server.
			GregorianCalendar localCal = new GregorianCalendar(taskTz);		
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
			formatter.setTimeZone(taskTz);
			
			// Formatting to yyyy-MM-dd and parsing back drops the time of day, so the date
			// comparisons below ignore hours.
			Date today = Date.valueOf( formatter.format(localCal.getTime()) );
			
			// Both bounds are inclusive: a broadcast whose start date or end date equals today
			// still runs, because only a date strictly after or before today is rejected.
			if (broadcastBean.getStartDate().after(today)) {
				logger.debug("Broadcast task has not started yet");
				return false;				
			}

			// Broadcast has ended?
			if (broadcastBean.getEndDate().before(today)) {
				logger.debug("Broadcast task has ended");
				return false;				
			}
		
			return true;
			
		} catch (Exception e) {
			logger.error("Error: " + e);
			e.printStackTrace();
			return false;
		} finally {
			try {
				if (dba != null) {
					dba.disconnect();
				}
			} catch (Exception e) {
				logger.error(e);
			}
		}
		
	}
	
	
	
	/**
	 * Runs a scheduled report broadcast. 
	 * 
	 * @param taskBean
	 * @return
	 * @throws Exception : If run-time data on the task and broadcast cannot be loaded or stored.
	 */
	public static TaskScheduler.TaskResult runBroadcastTask(TaskScheduleBean taskBean) throws Exception {

		DBAction dba = null;
		
		logger.debug("runBroadcastTask() starting");

		try {			
			dba = new DBAction("ReportBroadcastTask.runBroadcastTask"); 
			ReportBroadcastManager rbManager = new ReportBroadcastManager();

			ReportBroadcastBean broadcastBean = rbManager.selectReportBroadcast(dba, taskBean.getScheduleUnitId());
			if (broadcastBean == null) {
				throw new Exception("ReportBroadcast record missing for TaskSchedule");
			}

			// Associated data must be loaded onto the bean before broadcastReport uses it.
			ReportBroadcastProcess.loadReportAssociates(dba, broadcastBean);
			
			// Broadcast
			ReportBroadcastProcess broadcastProc = new ReportBroadcastProcess();
			BroadcastProcessResult broadcastProcessRes = broadcastProc.broadcastReport(dba, taskBean, broadcastBean, servletContext);
			
			int successfulCount = 0;
			int failedCount = 0;
			
			// Outcomes are counted only when the overall process failed; after a full success both
			// counts stay zero.
			if (!broadcastProcessRes.isSuccess()) {
		 
				if (broadcastProcessRes.getResults() != null) {
					
					PersonSearchBean personSearchBean = null;
					
					for (BroadcastResult broadcastRes : broadcastProcessRes.getResults() ) {

						if (broadcastRes.isSuccess()) {
							successfulCount++;
							continue;
						}
						
						failedCount++;

						// Only email results are logged here; a recipient of type PERSON or GROUP
						// is logged by name, and one of type EMAIL by address.
						if (broadcastRes instanceof EmailBroadcastResult) {
							personSearchBean = ((EmailBroadcastResult)broadcastRes).getPsb();
							if ("PERSON".equals(personSearchBean.getSubjectType())) {
								logger.warn("Error broadcasting report to person " + personSearchBean.getFullName() + ": " + broadcastRes.getDisplayMessage()); 
								
							} else if ("GROUP".equals(personSearchBean.getSubjectType())) {							
								logger.warn("Error broadcasting report to group " + personSearchBean.getFullName() + ": " + broadcastRes.getDisplayMessage()); 
						
							} else if ("EMAIL".equals(personSearchBean.getSubjectType())) {							
								logger.warn("Error broadcasting report to address " + personSearchBean.getEmailAddress() + ": " + broadcastRes.getDisplayMessage()); 						
							}
						}
					}
				}
			}
			
			// Write results to DB
			ReportBroadcastResultBean resultBean = null;			

			// Every row written for this run shares this UUID and timestamp, and the same UUID
			// becomes the event key and the returned run id.
			String broadcastRunUUID = UUID.randomUUID().toString();
			Timestamp broadcastTimestamp = new Timestamp( System.currentTimeMillis() );
			
			List<ReportBroadcastResultBean> results = new ArrayList<ReportBroadcastResultBean>();
			
			// With no per-recipient results, a single summary row keeps the process's overall
			// success flag and description, so each run leaves at least one row.
			if (broadcastProcessRes.getResults() == null || broadcastProcessRes.getResults().isEmpty()) {

				resultBean = new ReportBroadcastResultBean();				
				resultBean.setBroadcastId(broadcastBean.getBroadcastId());
				resultBean.setBroadcastRunUUID(broadcastRunUUID);
				resultBean.setBroadcastTimestamp(broadcastTimestamp);
				resultBean.setBroadcastSuccess(broadcastProcessRes.isSuccess());
				resultBean.setDescription(broadcastProcessRes.getDescription());				
				
				results.add(resultBean);
				
			} else {
				
				for (BroadcastResult broadcastRes : broadcastProcessRes.getResults() ) {
					
					// The generic bean
					resultBean = new ReportBroadcastResultBean();				
					
					resultBean.setBroadcastId(broadcastBean.getBroadcastId());			
					resultBean.setBroadcastRunUUID(broadcastRunUUID);
					resultBean.setBroadcastTimestamp(broadcastTimestamp);
					resultBean.setBroadcastSuccess(broadcastRes.isSuccess());
					
					resultBean.setResultCode(broadcastRes.getResult().name());					
					resultBean.setDescription(broadcastRes.getDisplayMessage());
					
					// The result subtype decides the recipient columns: email results copy the
					// person search fields, FTP results record the URL with type "FTP", and task
					// results copy their own type code and id.
					if (broadcastRes instanceof EmailBroadcastResult){
						PersonSearchBean personSearchBean = ((EmailBroadcastResult)broadcastRes).getPsb();
						resultBean.setRecipientTypeCode(personSearchBean.getSubjectType());
						resultBean.setRecipientId(personSearchBean.getIpPerson());
						resultBean.setEmailAddress(personSearchBean.getEmailAddress());
						
					} else if (broadcastRes instanceof FtpBroadcastResult){						
						resultBean.setRecipientTypeCode("FTP");
						FtpBroadcastResult ftpResult = (FtpBroadcastResult) broadcastRes;
						resultBean.setRecipientURL(ftpResult.getFtpUrl());
						
					} else if (broadcastRes instanceof TaskBroadcastResult) {
						resultBean.setRecipientTypeCode(((TaskBroadcastResult)broadcastRes).getRecipientTypeCode());
						resultBean.setRecipientId(((TaskBroadcastResult)broadcastRes).getRecipientId());
					}
					
					results.add(resultBean);
				}
			}

			ReportBroadcastResultManager rrManager = new ReportBroadcastResultManager();
			for (ReportBroadcastResultBean resBean : results) {
				rrManager.insertReportBroadcastResult(dba, resBean);				
			}
			
			// Create Event
	    	EventManager.createEvent(dba, "REPORT", "RPTBROADCAST",
	    			broadcastRunUUID, null,
	    			broadcastBean.getReportId(),
	    			broadcastBean.getBroadcastId(),
	    			null,
	    			broadcastBean.getReportId());	    	  		
			
			// The results and the event are committed before the failure task is attempted, and
			// the connection is set to null so the finally block does not disconnect it again.
			dba.commit();
			dba.disconnect();
			dba = null;

			// Create Failure Notification task if required
			try {
				createFailureNotificationTask(null, broadcastBean, broadcastProcessRes);
			} catch (Exception caughtException) {
				logger.error("Error occurred creating broadcast failure notification task: " + caughtException, caughtException);
			}			
			
			// Completed
			logger.debug("runBroadcastTask() completed");

			
			// Return run result
			String taskRunDescription = null;			
			
			// For example, 0 successes and 1 failure returns the process description, 0 and 3
			// gives "error.broadcast.all", and 2 and 1 gives "error.broadcast.some"; with at least
			// one success and no failures the description stays null.
			if (failedCount == 0 && successfulCount == 0) {
				// Not likely to have specific broadcast result information
				taskRunDescription = broadcastProcessRes.getDescription();
				
			} else {
				if (successfulCount == 0) {
					if (failedCount == 1) {
						taskRunDescription = broadcastProcessRes.getDescription();						
					} else {
						taskRunDescription = UtilString.getResourceString("error.broadcast.all");						
					}
					
				} else if (failedCount != 0) {
					taskRunDescription = UtilString.getResourceString("error.broadcast.some");			
				}
			}
				
			return new TaskScheduler.TaskResult(broadcastRunUUID, broadcastProcessRes.isSuccess(), taskRunDescription);
			
		} finally {
			try {
				if (dba != null) {
					dba.disconnect();
				}
			} catch (Exception e) {
				logger.error(e);
			}
		}
		
	}
	
	
	/**
	 * Refreshes an MI report.
	 * 
	 * @param taskBean
	 * @throws Exception 
	 */
	public static void runMIReportTask(TaskScheduleBean taskBean) throws Exception {

		DBAction dba = null;
		
		logger.debug("runMIReportTask() starting");

		try {			
			dba = new DBAction("ReportBroadcastTask.runMIReportTask"); 

			// Load the report
			ReportWrapperBean rwb = new ReportWrapperBean(taskBean.getIpOrg());

			// A non-null error set means the report could not be loaded, and it is raised as an
			// exception.
			ActionErrors errors = MIReportProcess.loadReport(dba, taskBean.getScheduleUnitId(), rwb);
			if (errors != null) {
				throw new ActionErrorsException(errors);
			}

			// Check that the report is open
			if (! "OPEN".equals(rwb.getReportHeader().getReportStatusCode())) {
				throw new Exception("Report is not open");
			}
			
			// Refresh the document
		    Integer ipOwner = rwb.getReportHeader().getIpOwner();
		    // If the owner id matches neither a person nor an organisation, the report's
		    // organisation becomes the owner and the owner type is "ORGANISATION".
		    String ownerType = resolveOwnerType(dba, ipOwner); // Owner may be a person or an organisation; fall back to the report's organisation
			if (ownerType == null) {
				ownerType = "ORGANISATION";
				ipOwner = rwb.getReportHeader().getIpOrg();
			}
			 		
		    Integer requestorId = Const.UNO;
		    Integer ipOrgActive = rwb.getReportHeader().getIpOrg();
		    String requestorFont = null;
		    
		    // The connection is released before the report is generated, and a new one is opened
		    // only for the event afterwards.
		    dba.disconnect();
		    dba = null;
		    
		    boolean multiLanguage = TranslationProcess.getMultiLanguage(ipOrgActive);
		    String destinationLanguage = TranslationProcess.getPreferredLanguage(ipOwner);
		    LanguageInfoImpl destinationLangInfo = new LanguageInfoImpl(destinationLanguage, multiLanguage);

		    BackgroundContext backgroundContext = new BackgroundContext();
		    backgroundContext.setRhb(rwb.getReportHeader());
		    backgroundContext.setTsb(taskBean);
		    
    		// Load saved history
    		BookmarkProcess.loadReportHistory(null, rwb, rwb.getReportHeader().getIpOwner(), ipOrgActive, backgroundContext);
		   		    
		    ActionErrors errs = MIReportGeneratorProcess.runReport(rwb, ipOwner, ownerType, 
		        true, true, true, requestorId, ipOrgActive, false, "127.0.0.1", true, ReportRunner.RunMode.Background, destinationLangInfo, backgroundContext, requestorFont);
		    // A report that fails to generate throws before the event connection is opened, so no
		    // AUTOREFRESH event is written for it.
		    if (errs != null) {
		        throw new ActionErrorsException(errs);
		    }
		        
		    // Create Event
			dba = new DBAction("ReportBroadcastTask.runMIReportTask - event creation");			
			Map<String, Object> eventParams = new HashMap<String, Object>();
			eventParams.put("report", taskBean.getScheduleUnitId());
		    MIReportProcess.createEvent(dba, "REPORT", "AUTOREFRESH",
	    			eventParams, null, taskBean.getScheduleUnitId(),
	    			rwb.getReportHeader().getIpOrg(),
	    			taskBean.getScheduleUnitId()
		    );	    	  		
			dba.commit();
			
		} finally {
			try {
				if (dba != null) {
					dba.disconnect();
				}
			} catch (Exception e) {
				logger.error(e);
			}
		}
		
		logger.debug("runMIReportTask() completed");

	}
	
	
	/**
	 * A person match is tried first, so an id found as both a person and an organisation resolves
	 * to "PERSON"; null means neither was found.
	 */
	private static String resolveOwnerType(DBAction dba, Integer id) throws Exception {
		PersonManager ptManager = new PersonManager();
		OrganisationManager organisationMgr = new OrganisationManager();
		
		if (ptManager.selectPerson(dba, id) != null) {
			return "PERSON";
		}
		
		if (organisationMgr.selectOrganisation(dba, id) != null) {
			return "ORGANISATION";
		}
		
		return null;  
	}

	
	
	
	/**
	 * Does nothing unless three checks all pass: the process failed, the status notification code
	 * is "YES", and the notify id is neither null nor zero. It then creates an assigned task for
	 * that notify group and flags it to the NOTIFY recipients.
	 */
	private static void createFailureNotificationTask(DBAction dba, ReportBroadcastBean broadcastBean,
			BroadcastProcessResult broadcastProcessRes) throws ActionErrorsException {
		
		// Create Failure Notification task if required
		if (broadcastProcessRes.isSuccess()) {
			return;
		}
		
		if (! "YES".equals(broadcastBean.getStatusNotificationCode())) {
			return;
		}
		
		if (broadcastBean.getIpStatusNotify() == null || Const.ZERO.equals(broadcastBean.getIpStatusNotify())) {
			return;
		}

		// Create a Task for the notification group
		ReportWrapperBean rwb = MIReportProcess.loadReport(null, broadcastBean.getReportId());

		TextEntityBean taskBean = ActivityStreamProcess.createNewTaskForReport(dba, null, TaskModel.TaskType.GENERAL, TaskModel.TaskPriority.MEDIUM,
				"Broadcast failed", null, broadcastBean.getIpStatusNotify(), "GROUP",
				rwb, rwb.getReportHeader().getIpOrg(), TaskModel.TaskStatus.ASSIGNED);
		
		// A set, so a person listed directly and also reached through a group is flagged once.
		Set<Integer> taskRecipients = new HashSet<Integer>();
		
		// Only recipients with subscription "NOTIFY" count; PERSON ids are added directly, GROUP
		// ids are expanded to their members, and any other recipient type is ignored.
		for (ReportBroadcastRecipientBean recipient : ReportBroadcastProcess.loadBroadcastRecipients(dba, broadcastBean.getBroadcastId())) {
			if (! "NOTIFY".equals(recipient.getSubscriptionCode())) {
				continue;
			}

			if ("PERSON".equals(recipient.getRecipientTypeCode())) {
				taskRecipients.add(recipient.getRecipientId());
				continue;
			}
			
			if ("GROUP".equals(recipient.getRecipientTypeCode())) {
				taskRecipients.addAll(MIGroupProcess.getAccessGroupPeople(dba, recipient.getRecipientId()));
			}
		}
		
		// With no notify recipients the task still exists but nobody is flagged.
		if (! taskRecipients.isEmpty()) {
			ContentProcess.flagContent(dba, "COMMENT", taskBean.getTextId(), taskRecipients, taskBean.getIpOrg(), null, null);			
		}
		
	}
	
}
