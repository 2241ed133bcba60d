/*
 * Creates a reminder task asking an assignee to update an access filter's data source. runTask
 * loads the ReportTask by the schedule's unit id, requires it to be OPEN, and requires its data
 * source to exist and not be DELETED. It reads the assignee from a "type|id" task parameter, gets
 * the source's translated name, and creates an assigned system task whose text names the requester
 * and the source, committing at the end.
 */
package com.brinorix.mi.servlet;

import com.brinorix.data.PersonBean;
import com.brinorix.data.TaskScheduleBean;
import com.brinorix.mi.data.ReportTaskBean;
import com.brinorix.mi.data.ReportTaskParameterBean;
import com.brinorix.mi.data.ReportViewSourceBean;
import com.brinorix.mi.manager.ReportTaskManager;
import com.brinorix.mi.manager.ReportTaskParameterManager;
import com.brinorix.mi.manager.ReportViewSourceManager;
import com.brinorix.mi.models.activityStream.TaskModel;
import com.brinorix.mi.process.ActivityStreamProcess;
import com.brinorix.mi.process.TranslationProcess;
import com.brinorix.mi.util.TranslationCache;
import com.brinorix.process.PersonProcess;
import com.brinorix.util.DBAction;
import com.brinorix.util.LanguageInfoImpl;
import com.brinorix.util.UtilString;

import java.util.List;

import org.apache.log4j.Logger;

/**
 * This task creates a reminder task to update the access filter source.
 */
public class SourceFilterUpdateReminderTask {
	private static final Logger logger = Logger.getLogger(SourceFilterUpdateReminderTask.class);
	
	/**
	 * Runs the task
	 * 
	 * @param taskBean
	 * @throws Exception
	 */
	public static void runTask(TaskScheduleBean taskBean) throws Exception {

    	DBAction dba = null;
		
    	try {
    		dba = new DBAction(SourceFilterUpdateReminderTask.class.getSimpleName());
        	
    		ReportTaskManager mgr = new ReportTaskManager();

        	ReportTaskBean searchBean = new ReportTaskBean();
        	searchBean.setTaskId(taskBean.getScheduleUnitId());
    		ReportTaskBean rtb = mgr.selectReportTask(dba, searchBean);
    		    
    		if (rtb == null) {
    			throw new Exception("ReportTask record not found for TaskSchedule");
    		}
    		if ("DELETED".equals(rtb.getStatusCode())) {
    			throw new Exception("ReportTask record is deleted");
    		}
    		if (!"OPEN".equals(rtb.getStatusCode())) {
    			throw new Exception("ReportTask record is not open");
    		}
			
    		// Retrieve associated report view source
    		Integer reportViewSourceId = rtb.getSubjectId();
    		ReportViewSourceManager rvsManager = new ReportViewSourceManager();
    		ReportViewSourceBean viewSourceBean = rvsManager.selectReportViewSource(dba, reportViewSourceId);
    		if (viewSourceBean == null || "DELETED".equals(viewSourceBean.getAccessCode())) {
    			throw new Exception("This access filter's data source could not be loaded");
    		}
    		
    		// Load the user that requested the reminder
			PersonBean requestor = PersonProcess.loadPerson(dba, rtb.getRequestorId());
			// A requester who cannot be loaded still yields a reminder, with an empty name in the
			// text.
			String requestorName = requestor != null ? requestor.getFormattedFullName() : "";

    		// Find the assigned reminder task assignee
			ReportTaskParameterManager parameterManager = new ReportTaskParameterManager();
			List<ReportTaskParameterBean> parameters = parameterManager.selectReportTaskParametersForTask(dba, rtb.getTaskId());
			
			String assigneeType = null;
			Integer assigneeId = null;
			// The loop does not break, so if several assignee parameters exist the last one wins.
			for (ReportTaskParameterBean parameter : parameters) {
				if (parameter.getParameterKey().equals("SOURCEFILTER_REMINDER_TASK_ASSIGNEE")) {
					// The value must have the form "type|id": "GROUP|42" gives type "GROUP" and id
					// 42, while a value with no "|" or a non-numeric id throws.
					String valueSplit[] = parameter.getParameterValue().split("\\|");
					assigneeType = valueSplit[0];
					assigneeId = Integer.parseInt(valueSplit[1], 10);
				}
			}

			if (assigneeType == null || assigneeId == null) {
				throw new Exception("This access filter's update reminder task's assignee could not be loaded");				
			} 		
	        
	        // Load translated name for data source
			String destinationFont = TranslationProcess.getPreferredFont(assigneeId, dba);
			boolean multiLanguage = TranslationProcess.getMultiLanguage(viewSourceBean.getIpOrg());

			LanguageInfoImpl languageInfo = new LanguageInfoImpl(destinationFont, multiLanguage);
			TranslationCache translationCache = TranslationCache.getInstance(languageInfo);
			
			// The stored source name is passed in, presumably as the fallback when no translation
			// exists.
			String viewSourceName = translationCache.getDatasourceName(reportViewSourceId, viewSourceBean.getSourceName());
			
	        // Create a task for the reminder assignee
			String taskDescription = UtilString.getResourceString("mi.text.accessfilter.remindertask.text", new String[]{ requestorName, viewSourceName });
			// The new task is linked to the ReportTask id, is ASSIGNED to the parsed assignee, and
			// belongs to the data source's organisation.
			ActivityStreamProcess.createNewTaskForSystem(dba, null, TaskModel.TaskType.GENERAL, TaskModel.TaskPriority.MEDIUM, taskDescription, viewSourceBean.getIpOrg(), TaskModel.TaskStatus.ASSIGNED, assigneeType, assigneeId, rtb.getTaskId());
			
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

	}
}
