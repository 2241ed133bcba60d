/*
 * Refreshes one composite view for a scheduled task: it looks up the view whose id is the task's
 * ScheduleUnitId, repopulates its table through MIViewProcess, and writes a REPORTADMIN event for
 * the refresh. A missing view or returned errors end the task with an exception before any event
 * is written.
 */
package com.brinorix.mi.servlet;

import com.brinorix.data.EventBean;
import com.brinorix.data.TaskScheduleBean;
import com.brinorix.interfaces.EventCreation;
import com.brinorix.mi.data.ReportViewBean;
import com.brinorix.mi.manager.ReportViewManager;
import com.brinorix.mi.process.MIViewProcess;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.BOFinder;
import com.brinorix.util.Const;
import com.brinorix.util.DBAction;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionErrors;

/**
 * task to refresh data in a composite view
 * The target view is taken from the ScheduleUnitId in the TaskScheduleBean
 */
public class CompositeViewRefreshTask {

	private static final String versionId = "$Id: CompositeViewRefreshTask.java,v 1.5 2009/06/23 00:52:25 asmith Exp $";

	private static final Logger logger = Logger.getLogger(CompositeViewRefreshTask.class);

	public static void runTask(TaskScheduleBean bean) throws Exception {
		logger.debug("Entering runTask()");
		DBAction db = null;
		try {
			// The connection is needed only for the lookup, so it is closed and nulled straight
			// after; the finally block then disconnects only if the lookup itself threw.
			db = new DBAction();
			ReportViewBean composite =
				new ReportViewManager().selectReportView(db, bean.getScheduleUnitId());
			db.disconnect();
			db = null;
			// A schedule that points at a view that no longer exists fails here, with the id in
			// the message.
			if (composite == null)
				throw new Exception(
					"ReportView "
						+ bean.getScheduleUnitId()
						+ " missing for TaskSchedule record");

			logger.debug("Refreshing View " + composite.getViewId());
			ActionErrors errors = MIViewProcess.populateCompositeTable(composite);
			// Non-null errors are wrapped in ActionErrorsException, so the event below is written
			// only after a refresh that returned no errors.
			if (errors != null)
				throw new ActionErrorsException(errors);
			logger.debug("Refreshing View " +composite.getViewId() +" completed");
			recordRefreshEvent(bean, composite, errors);
		}
		finally {
			try {
				if (db != null)
					db.disconnect();
			}
			catch (Exception e) {
				// A failed disconnect is logged but not thrown, so it cannot replace the task's
				// own exception.
				logger.error(e);
				e.printStackTrace();
			}
		}
		logger.debug("runTask() completed");
	}

	/**
	 * Create a success/error event for the composite view refresh
	 * 
	 * @param bean TaskSchedule being processed/executed
	 * @param composite composite view that was refreshed
	 * @param errors any errors from running the composite view refresh
	 */
	private static void recordRefreshEvent(
		TaskScheduleBean bean,
		ReportViewBean composite,
		ActionErrors errors) {
		DBAction db = null;
		try {
			// Uses its own connection and commits it, and any failure is only logged, so a problem
			// writing the event never fails a refresh that has already succeeded.
			db = new DBAction();
			EventBean event = new EventBean();
			event.setIpSource(Const.ZERO);
			event.setEventTypeCode("REPORTADMIN");
			event.setEventCode("COMPOSITEVIEWREFRESH");
			StringBuffer evData = new StringBuffer();
			// Event data takes the form view=<description>, for example view=Monthly Sales.
			evData.append("view=");
			evData.append(composite.getViewDescription());
			if (errors != null)
				evData.append("error=Error running composite view refresh task");
			event.setEventData(evData.toString());
			event.setUnitId(Const.UNO);
			// Reference and content ids both carry the view id, while the unit id is fixed at
			// Const.UNO and the source IP at Const.ZERO.
			event.setReferenceId(composite.getViewId());
			event.setContentId(composite.getViewId());
			((EventCreation)BOFinder.getInstance().find(EventCreation.class)).createEvent(db,event);
			db.commit();
		}
		catch (Exception e) {
			logger.error(e);
			e.printStackTrace();
		}
		finally {
			try {
				if (db != null)
					db.disconnect();
			}
			catch (Exception e) {
				logger.error(e);
			}
		}
	}
}
