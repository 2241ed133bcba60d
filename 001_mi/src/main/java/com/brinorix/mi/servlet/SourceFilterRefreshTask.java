/*
 * Runs a scheduled refresh of an access filter recorded as a ReportTask. runTask loads the task by
 * the schedule's unit id, requires it to be OPEN, and sends it to one of two paths by run type. A
 * SCHEDULE task re-runs its SQL source through MIAdminProcess, and a REPORT task runs its linked
 * report. Both paths write a SOURCEFILTERREFRESH event on the shared connection, and runTask
 * commits once at the end.
 */
package com.brinorix.mi.servlet;

import com.brinorix.data.EventBean;
import com.brinorix.data.TaskScheduleBean;
import com.brinorix.interfaces.EventCreation;
import com.brinorix.mi.data.ReportTaskBean;
import com.brinorix.mi.data.ReportTaskParameterBean;
import com.brinorix.mi.data.ReportViewSourceBean;
import com.brinorix.mi.manager.ReportTaskManager;
import com.brinorix.mi.manager.ReportTaskParameterManager;
import com.brinorix.mi.process.MIAdminProcess;
import com.brinorix.mi.util.ViewCache;
import com.brinorix.util.BOFinder;
import com.brinorix.util.Const;
import com.brinorix.util.DBAction;

import java.util.List;

import org.apache.log4j.Logger;

/**
 * A class for implementation of automatic scheduled source filter refresh.
 */
public class SourceFilterRefreshTask {    
	private static final String revisionId = "$Id: SourceFilterRefreshTask.java,v 1.12 2013/09/12 03:29:46 devuser Exp $"; 
	private static final Logger logger = Logger.getLogger(SourceFilterRefreshTask.class);

	
	private static void refreshScheduledSourceFilter(DBAction dba, TaskScheduleBean taskBean, ReportTaskBean rtb) throws Exception {

		// Each path checks the run type itself, so it fails clearly if it is called for the wrong
		// kind of task.
		if (!"SCHEDULE".equals(rtb.getRunType())) {
			throw new Exception("Invalid RunType for TaskSchedule: " + rtb.getRunType());
		}
		
    	ReportTaskParameterManager mgr = new ReportTaskParameterManager();
    	
    	// Check that the access filter data source still exists 
		ReportViewSourceBean rvsBean = ViewCache.getInstance().getSourceBean(dba, rtb.getSubjectId());
		if (rvsBean == null) {
			throw new Exception("Missing ReportViewSource record for ReportTask: " + rtb.getTaskId());
		}
		if ("DELETED".equals(rvsBean.getAccessCode())) {
			throw new Exception("ReportViewSource record is deleted");
		}
    	
        // Check that the SQL source still exists 
    	Integer ipSQLSource = null;		
		List<ReportTaskParameterBean> rtpbList = mgr.selectReportTaskParametersForTask(dba, rtb.getTaskId());
		// The first SOURCEFILTER_SQL_SOURCEID parameter wins; its value must be a decimal integer
		// or parseInt throws NumberFormatException.
		for (ReportTaskParameterBean rtpb : rtpbList) {
			if ("SOURCEFILTER_SQL_SOURCEID".equals(rtpb.getParameterKey())) {
				ipSQLSource = Integer.parseInt(rtpb.getParameterValue());
				break;
			}
		}
		ReportViewSourceBean sourceBean = null;
		if (ipSQLSource != null) {
			sourceBean = ViewCache.getInstance().getSourceBean(dba, ipSQLSource);
		}
		// A missing parameter leaves sourceBean null and ends up here with the same error as a
		// missing source record.
		if (sourceBean == null) {
			throw new Exception("Missing ReportViewSource record for ReportTask: " + rtb.getTaskId());
		}
		if ("DELETED".equals(sourceBean.getAccessCode())) {
			throw new Exception("ReportViewSource record is deleted");            	    
		}
    	
		// Run the refresh
		if (MIAdminProcess.refreshSqlAccessFilter(rtb, null, taskBean.getIpOrg(), sourceBean) != null) {
			throw new Exception("Source filter query failed for ReportTask: " + rtb.getTaskId());
		}
	    

		// Create Event
        createRefreshEvent(dba, taskBean, rtb, sourceBean);
	}
	
	
	private static void refreshReportSourceFilter(DBAction dba, TaskScheduleBean taskBean, ReportTaskBean rtb) throws Exception {

		if (!"REPORT".equals(rtb.getRunType())) {
			throw new Exception("Invalid RunType for TaskSchedule: " + rtb.getRunType());
		}
		
        // Run the report
		if (rtb.getTextId() == null || Const.ZERO.equals(rtb.getTextId())) {
			throw new Exception("Missing report for ReportTask: " + rtb.getTaskId());
		}
		
		MIAdminProcess.runSourceFilterReport(dba, rtb);

	    // Create Event
        createRefreshEvent(dba, taskBean, rtb, null);
	}	
	


	public static void runTask(TaskScheduleBean taskBean) throws Exception {

    	DBAction dba = null;
		
    	try {
    		dba = new DBAction(SourceFilterRefreshTask.class.getSimpleName());
        	
    		ReportTaskManager mgr = new ReportTaskManager();

        	ReportTaskBean searchBean = new ReportTaskBean();
        	searchBean.setTaskId(taskBean.getScheduleUnitId());
    		ReportTaskBean rtb = mgr.selectReportTask(dba, searchBean);
    		    
    		if (rtb == null) {
    			throw new Exception("ReportTask record not found for TaskSchedule");
    		}
    		// DELETED is checked first only to give a clearer message, since any status other than
    		// OPEN is rejected next.
    		if ("DELETED".equals(rtb.getStatusCode())) {
    			throw new Exception("ReportTask record is deleted");
    		}
    		if (!"OPEN".equals(rtb.getStatusCode())) {
    			throw new Exception("ReportTask record is not open");
    		}

    		if ("SCHEDULE".equals(rtb.getRunType())) {
    			refreshScheduledSourceFilter(dba, taskBean, rtb);
    			
    		} else if ("REPORT".equals(rtb.getRunType())) {
    			refreshReportSourceFilter(dba, taskBean, rtb);
    			
    		} else {
    			throw new Exception("Invalid RunType for TaskSchedule: " + rtb.getRunType());
    		}

        	// This single commit covers the refresh path's event; if anything throws before it,
        	// nothing is committed and the finally block just disconnects.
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


	private static void createRefreshEvent(DBAction dba, TaskScheduleBean taskBean, ReportTaskBean rtb,
			ReportViewSourceBean sourceBean) throws Exception {
		EventBean bean = new EventBean();
		bean.setIpSource(Const.ZERO);
		bean.setEventTypeCode("REPORTADMIN");
		bean.setEventCode("SOURCEFILTERREFRESH");            		
		// For a source named "Sales" and a filter "Monthly" the data is
		// "source=Sales,filter=Monthly"; without a source bean it begins with the comma, as in
		// ",filter=Monthly".
		StringBuffer sb = new StringBuffer();
		if (sourceBean != null) {
			sb.append("source="); 
			sb.append(sourceBean.getSourceName());
		}
		sb.append(",filter=");
		sb.append(rtb.getShortDescription());
		bean.setEventData(sb.toString());
		bean.setUnitId(Const.UNO);
		bean.setReferenceId(rtb.getTaskId());
		bean.setContentId(rtb.getTaskId());
		// The event writer is found at run time by the EventCreation interface name instead of
		// being created directly.
		EventCreation creation = (EventCreation) BOFinder.getInstance().find(EventCreation.class.getName());
		creation.createEvent(dba, bean);
	}
}
