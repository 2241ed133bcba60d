package com.brinorix.mi.util;

import com.brinorix.mi.data.ReportWrapperBean;

import java.io.Serializable;

/**
 * The outcome of delivering a broadcast to one recipient: by email, to an FTP site or as a task.
 */
public abstract class BroadcastResult implements Serializable
{
	private static final long				serialVersionUID	= 1L;

	private final BroadcastResultType		result;
	private final ReportWrapperBean.RunError	runError;
	private final String					message;

	protected BroadcastResult(BroadcastResultType result, ReportWrapperBean.RunError runError, String message)
	{
		this.result = result;
		this.runError = runError;
		this.message = message;
	}

	public BroadcastResultType getResult()
	{
		return result;
	}


	public String getMessage()
	{
		return message;
	}

	public boolean isSuccess()
	{
		return result != null && result.isSuccess();
	}

	/**
	 * The message to show for this outcome: the error message when there is one, else the report's
	 * run error, else the outcome itself.
	 */
	public String getDisplayMessage()
	{
		if (message != null)
			return message;
		if (runError != null && runError != ReportWrapperBean.RunError.RUN_NOERROR)
			return runError.name();
		return result == null ? null : result.name();
	}
}
