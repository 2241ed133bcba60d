/*
 * Once the item it follows completes, delivers the report given at construction to the recipients'
 * inboxes through MIReportProcess.distributeReport and ignores the result object. Errors are
 * logged rather than rethrown.
 */
package com.brinorix.mi.util.background;

import com.brinorix.data.PersonSearchBean;
import com.brinorix.data.SessionBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.process.MIReportProcess;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Delivers a report run in the background to the inboxes of its recipients once it completes.
 */
public class InboxListener extends QueueListener
{
	private static final long				serialVersionUID	= 1L;
	private static final Logger				log					= Logger.getLogger(InboxListener.class);

	/**
	 * The report and session are transient, so they are null after serialization.
	 */
	private final transient ReportWrapperBean	report;
	private final transient SessionBean		sessionBean;
	private final List<PersonSearchBean>	recipients;
	private final String					viewType;

	public InboxListener(ReportWrapperBean report, SessionBean sessionBean, List<PersonSearchBean> recipients, String viewType)
	{
		this.report = report;
		this.sessionBean = sessionBean;
		// A copy of the list is kept; a null list throws NullPointerException here.
		this.recipients = new ArrayList<PersonSearchBean>(recipients);
		this.viewType = viewType;
	}

	@Override
	public void complete(Object result)
	{
		try
		{
			MIReportProcess.distributeReport(report, sessionBean, recipients, true, null, viewType);
		}
		catch (Exception e)
		{
			log.error("Report could not be delivered to the inbox: " + e, e);
		}
	}
}
