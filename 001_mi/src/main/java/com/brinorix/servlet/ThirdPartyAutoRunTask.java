/*
 * Runs the scheduled auto-run of one third-party data source. The schedule's unit id is taken as
 * the source id, and the source and its parameters are loaded. The plug-in named by the source's
 * connection driver is then given those parameters as a key-value map, asked to auto-run, and
 * disconnected. Any failure reaches the caller as an exception.
 */
package com.brinorix.servlet;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;

import com.brinorix.data.TaskScheduleBean;
import com.brinorix.mi.data.ReportViewSourceBean;
import com.brinorix.mi.data.ReportViewSourceParameterBean;
import com.brinorix.mi.process.MIAdminProcess;
import com.brinorix.mi.thirdparty.interfaces.AbstractDataSource;
import com.brinorix.mi.util.ThirdPartySourceList;
import com.brinorix.util.ActionErrorsException;

/**
 * The scheduled auto-run of a third-party data source (schedule subject SOURCEAUTORUN, unit
 * SOURCEID): the source's plug-in is opened with the source's parameters and asked to run
 * its scheduled work.
 */
public class ThirdPartyAutoRunTask {

	private static final Logger logger = Logger.getLogger(ThirdPartyAutoRunTask.class);

	/**
	 * Only the static runTask is used, so no instances are made.
	 */
	private ThirdPartyAutoRunTask() {
	}

	/**
	 * Runs the auto-run of the source the schedule names.
	 */
	public static void runTask(TaskScheduleBean scheduleBean) throws Exception {
		Integer sourceId = scheduleBean.getScheduleUnitId();
		ReportViewSourceBean source = MIAdminProcess.getReportViewSourceAndParameters(null, sourceId);
		// A missing source and a source of another connection method both fail with the same
		// generic load error, so only the log line tells them apart.
		if (source == null || !"THIRDPARTY".equals(source.getConnectionMethodCode())) {
			logger.error("Source " + sourceId + " is not a third-party source");
			throw new ActionErrorsException(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.load"));
		}

		AbstractDataSource dataSource = ThirdPartySourceList.getInstance().getAbstractDataSource(source.getConnectionDriver(), null);
		if (dataSource == null) {
			logger.error("No plug-in " + source.getConnectionDriver() + " for source " + sourceId);
			throw new ActionErrorsException(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.load"));
		}

		Map<String, Object> values = new HashMap<String, Object>();
		if (source.getParameterList() != null) {
			// Keys are copied as stored; if two parameters share a key, the later one in the list
			// wins.
			for (ReportViewSourceParameterBean p : source.getParameterList()) {
				values.put(p.getParameterKey(), p.getParameterValue());
			}
		}

		logger.info("Auto-run of source " + sourceId + " (" + source.getSourceName() + ")");
		// disconnect runs even when setParameters or autoRun throws, and the exception still
		// propagates to the caller.
		try {
			dataSource.setParameters(values);
			dataSource.autoRun();
		} finally {
			dataSource.disconnect();
		}
	}
}
