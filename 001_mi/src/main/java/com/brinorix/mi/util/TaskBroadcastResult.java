/*
 * Holds the outcome of one broadcast sent as a task, adding to the base result the recipient it
 * went to, as a type code and an id, both set once by the constructors.
 */
package com.brinorix.mi.util;

import com.brinorix.mi.data.ReportWrapperBean;

/**
 * The outcome of sending a broadcast as a task to a person or group.
 */
public class TaskBroadcastResult extends BroadcastResult
{
	private static final long	serialVersionUID	= 1L;

	private final String		recipientTypeCode;
	private final Integer		recipientId;

	public TaskBroadcastResult(BroadcastResultType result, String recipientTypeCode, Integer recipientId)
	{
		// Used when there is no run error or message; both are passed on to the base result as
		// null.
		this(result, null, recipientTypeCode, recipientId, null);
	}

	public TaskBroadcastResult(BroadcastResultType result, ReportWrapperBean.RunError runError, String recipientTypeCode,
			Integer recipientId, String message)
	{
		super(result, runError, message);
		this.recipientTypeCode = recipientTypeCode;
		this.recipientId = recipientId;
	}

	public String getRecipientTypeCode()
	{
		return recipientTypeCode;
	}

	public Integer getRecipientId()
	{
		return recipientId;
	}
}
