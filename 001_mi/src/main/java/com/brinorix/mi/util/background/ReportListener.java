package com.brinorix.mi.util.background;

import com.brinorix.report.result.ReportExecutionResult;

/**
 * Follows a report run in the background and keeps its result.
 */
public class ReportListener extends QueueListener
{
	private static final long				serialVersionUID	= 1L;

	private transient ReportExecutionResult	result				= null;

	@Override
	public void complete(Object result)
	{
		if (result instanceof ReportExecutionResult)
			this.result = (ReportExecutionResult) result;
	}

	/** The result of the report, once it has completed. */
	public ReportExecutionResult getResult()
	{
		return result;
	}
}
