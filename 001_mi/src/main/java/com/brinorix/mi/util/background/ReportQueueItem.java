package com.brinorix.mi.util.background;

import com.brinorix.report.ReportContext;

import java.util.concurrent.Callable;

/**
 * Runs a report in the background. The work is handed in by whoever runs the report; its result
 * goes to the listeners.
 */
public class ReportQueueItem extends QueueItem
{
	private final ReportContext		context;
	private final Callable<Object>	work;

	public ReportQueueItem(ReportContext context, Callable<Object> work)
	{
		this.context = context;
		this.work = work;
	}

	@Override
	protected Object execute() throws Exception
	{
		return work.call();
	}

	/** The context of the report being run. */
	public ReportContext getContext()
	{
		return context;
	}

	/** The id of the report being run. */
	public Integer getReportId()
	{
		if (context == null || context.getReport() == null)
			return null;
		return context.getReport().getReportId();
	}

	@Override
	public String getDescription()
	{
		if (context != null && context.getReport() != null && context.getReport().getReportHeader() != null)
			return context.getReport().getReportHeader().getReportName();
		return super.getDescription();
	}
}
