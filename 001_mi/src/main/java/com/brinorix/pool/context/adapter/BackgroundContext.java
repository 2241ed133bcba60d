package com.brinorix.pool.context.adapter;

import java.io.Serializable;

import com.brinorix.data.TaskScheduleBean;
import com.brinorix.mi.data.ReportHeaderBean;
import com.brinorix.pool.context.interfaces.ConnectionContext;

/**
 * Context of connections used by a background run of a report: the report and its schedule.
 */
public class BackgroundContext implements ConnectionContext, Serializable {

	private static final long serialVersionUID = 1L;

	private ReportHeaderBean rhb;
	private TaskScheduleBean tsb;

	public ReportHeaderBean getRhb() {
		return rhb;
	}

	public void setRhb(ReportHeaderBean rhb) {
		this.rhb = rhb;
	}

	public TaskScheduleBean getTsb() {
		return tsb;
	}

	public void setTsb(TaskScheduleBean tsb) {
		this.tsb = tsb;
	}
}
