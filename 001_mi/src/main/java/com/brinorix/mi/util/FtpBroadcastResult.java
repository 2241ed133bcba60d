package com.brinorix.mi.util;

import com.brinorix.mi.data.ReportWrapperBean;

/**
 * The outcome of sending a broadcast to an FTP site.
 */
public class FtpBroadcastResult extends BroadcastResult
{
	private static final long	serialVersionUID	= 1L;

	private final String		ftpUrl;

	public FtpBroadcastResult(BroadcastResultType result, String ftpUrl)
	{
		this(result, null, ftpUrl, null);
	}

	public FtpBroadcastResult(BroadcastResultType result, ReportWrapperBean.RunError runError, String ftpUrl, String message)
	{
		super(result, runError, message);
		this.ftpUrl = ftpUrl;
	}

	/** Where the file was put. */
	public String getFtpUrl()
	{
		return ftpUrl;
	}
}
