/*
 * Follows a ReportQueueItem and, when it completes, emails the report held in the item's context
 * to one person, who is also the sender, using the broadcast settings given at construction. The
 * report is read from the queue item, not from the result passed in. A send failure is logged and
 * not rethrown.
 */
package com.brinorix.mi.util.background;

import com.brinorix.data.PersonSearchBean;
import com.brinorix.mi.data.ReportBroadcastBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.process.ReportBroadcastProcess;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletContext;

import org.apache.log4j.Logger;

/**
 * Emails a report run in the background to a person once it completes.
 */
public class EmailListener extends QueueListener
{
	private static final long					serialVersionUID	= 1L;
	private static final Logger					log					= Logger.getLogger(EmailListener.class);

	private final PersonSearchBean				person;
	private final ReportBroadcastBean			broadcast;
	private final String						language;
	private final boolean						multiLanguage;
	private final String						timezoneCode;
	/**
	 * Transient, so a listener that has been serialized and read back holds null here.
	 */
	private final transient ServletContext		servletContext;
	private final String						remoteHost;
	private final String						viewType;
	private final Integer						ipOrg;

	public EmailListener(PersonSearchBean person, ReportBroadcastBean broadcast, String language, boolean multiLanguage,
			String timezoneCode, ServletContext servletContext, String remoteHost, String viewType, Integer ipOrg)
	{
		this.person = person;
		this.broadcast = broadcast;
		this.language = language;
		this.multiLanguage = multiLanguage;
		this.timezoneCode = timezoneCode;
		this.servletContext = servletContext;
		this.remoteHost = remoteHost;
		this.viewType = viewType;
		this.ipOrg = ipOrg;
	}

	@Override
	public void complete(Object result)
	{
		// getQueueItem is the transient reference set by attach, so a listener that was never
		// attached or was deserialized gets null here. The instanceof test covers that case, and
		// the method then only logs a warning.
		QueueItem item = getQueueItem();
		if (!(item instanceof ReportQueueItem) || ((ReportQueueItem) item).getContext() == null)
		{
			log.warn("No report to email for listener " + getUUID());
			return;
		}
		ReportWrapperBean rwb = ((ReportQueueItem) item).getContext().getReport();
		// A list with only this person, because emailReportAdhoc takes a recipient list.
		List<PersonSearchBean> recipients = new ArrayList<PersonSearchBean>();
		recipients.add(person);
		try
		{
			new ReportBroadcastProcess().emailReportAdhoc(null, rwb, broadcast, recipients, false, null, person,
					servletContext, null, false, viewType, null);
		}
		catch (Exception e)
		{
			// The remote host is included so that a failed send can be traced to the request that
			// asked for it.
			log.error("Report could not be emailed to " + person.getEmailAddress() + " (" + remoteHost + "): " + e, e);
		}
	}




}
