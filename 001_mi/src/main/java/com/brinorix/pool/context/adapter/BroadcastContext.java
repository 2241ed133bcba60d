/*
 * Carries the report header, broadcast and schedule of a broadcast run as the ConnectionContext of
 * the connections it uses. It is a plain mutable bean: each field stays null until its setter is
 * called, and getRhb is the one member the interface declares.
 */
package com.brinorix.pool.context.adapter;

import java.io.Serializable;

import com.brinorix.mi.data.ReportBroadcastBean;
import com.brinorix.data.TaskScheduleBean;
import com.brinorix.mi.data.ReportHeaderBean;
import com.brinorix.pool.context.interfaces.ConnectionContext;

/**
 * Context of connections used by a broadcast: the report, the broadcast and its schedule.
 */
public class BroadcastContext implements ConnectionContext, Serializable {

	private static final long serialVersionUID = 1L;

	private ReportHeaderBean rhb;
	private ReportBroadcastBean rbb;
	private TaskScheduleBean tsb;

	public ReportHeaderBean getRhb() {
		return rhb;
	}

	public void setRhb(ReportHeaderBean rhb) {
		this.rhb = rhb;
	}

	public ReportBroadcastBean getRbb() {
		return rbb;
	}

	public void setRbb(ReportBroadcastBean rbb) {
		this.rbb = rbb;
	}

	public TaskScheduleBean getTsb() {
		return tsb;
	}

	public void setTsb(TaskScheduleBean tsb) {
		this.tsb = tsb;
	}
}
