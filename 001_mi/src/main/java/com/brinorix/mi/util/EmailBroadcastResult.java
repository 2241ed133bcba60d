/*
 * Adds the emailed recipient to a broadcast outcome; both constructors end in the full one, and
 * the short form passes no run error and no message.
 */
package com.brinorix.mi.util;

import com.brinorix.data.PersonSearchBean;
import com.brinorix.mi.data.ReportWrapperBean;

/**
 * The outcome of emailing a broadcast to one recipient.
 */
public class EmailBroadcastResult extends BroadcastResult
{
	private static final long		serialVersionUID	= 1L;

	private final PersonSearchBean	psb;

	public EmailBroadcastResult(BroadcastResultType result, PersonSearchBean psb)
	{
		this(result, null, null, psb);
	}

	public EmailBroadcastResult(BroadcastResultType result, ReportWrapperBean.RunError runError, String message, PersonSearchBean psb)
	{
		super(result, runError, message);
		// Kept whatever the result type, failures included.
		this.psb = psb;
	}

	/** The recipient. */
	public PersonSearchBean getPsb()
	{
		return psb;
	}
}
