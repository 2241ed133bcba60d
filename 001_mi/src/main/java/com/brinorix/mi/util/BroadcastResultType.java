package com.brinorix.mi.util;

/**
 * The outcome of delivering a broadcast to one recipient.
 */
public enum BroadcastResultType
{
	SENT, DELIVERY_RULES_NOT_MATCHED, USER_NO_ACCESS, INACTIVE_USER, REPORT_RUN_ERROR, SMTP_ERROR, SMTP_UNKNOWN_HOST_ERROR, OTHER_ERROR;

	/**
	 * Whether the outcome is not an error: the broadcast was sent, or its delivery rules left the
	 * recipient out.
	 */
	public boolean isSuccess()
	{
		return this == SENT || this == DELIVERY_RULES_NOT_MATCHED;
	}
}
