package com.brinorix.mi.util;

import com.brinorix.data.PersonSearchBean;
import com.brinorix.mi.data.ReportBroadcastBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.process.MIReportGeneratorProcess;
import com.brinorix.mi.process.ReportBroadcastProcess;
import com.brinorix.mi.process.ReportRunner;
import com.brinorix.mi.process.TranslationProcess;
import com.brinorix.pool.context.adapter.BroadcastContext;
import com.brinorix.report.ReportContext;
import com.brinorix.util.Const;
import com.brinorix.util.DBAction;
import com.brinorix.util.Email;
import com.brinorix.util.LanguageInfoImpl;

import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionErrors;

/**
 * Prepares the email of a report broadcast for one recipient: runs the recipient's copy of the
 * report (as the recipient when the report has source filters, else as the sender) and builds the
 * email from it. The email goes into the shared map of emails; a failure goes into the shared
 * list of results.
 */
public class ReportBroadcastThread extends Thread
{
	private static final Logger logger = Logger.getLogger(ReportBroadcastThread.class);

	private final ReportBroadcastThreadCallback callback;
	private final ReportBroadcastBean broadcast;
	private final PersonSearchBean recipient;
	private final ReportWrapperBean report;
	private final boolean hasSourceFilter;
	private final List results;
	private final Map<PersonSearchBean, Email> emails;
	private final Integer contextIpOrg;
	private final PersonSearchBean fromPerson;
	private final boolean includeSummaryAndChart;
	private final String localeCode;
	private final String subjectTag;
	private final ServletContext servletContext;
	private final boolean sendURL;
	private final String externalRunURL;
	private final BroadcastContext connectionContext;

	/**
	 * @param callback told when the work starts and ends
	 * @param broadcast the broadcast (subject line, body, output)
	 * @param recipient the recipient
	 * @param report the recipient's copy of the report
	 * @param hasSourceFilter true when the report (or a sub query) has source filters, so it is run
	 *            as the recipient
	 * @param results where failures are added (BroadcastResult)
	 * @param emails where the email is put, by recipient
	 * @param contextIpOrg the organisation the broadcast is run in
	 * @param fromPerson the sender
	 * @param includeSummaryAndChart true to run the reports shown with the report as well
	 * @param localeCode the language to run the report in
	 * @param subjectTag text put before the subject line, may be null
	 * @param servletContext the web application
	 * @param sendURL true to put the report's URL in the email
	 * @param externalRunURL the report's URL
	 * @param connectionContext the connection context of the run
	 */
	public ReportBroadcastThread(ReportBroadcastThreadCallback callback, ReportBroadcastBean broadcast, PersonSearchBean recipient,
		ReportWrapperBean report, boolean hasSourceFilter, List results, Map<PersonSearchBean, Email> emails, Integer contextIpOrg,
		PersonSearchBean fromPerson, boolean includeSummaryAndChart, String localeCode, String subjectTag, ServletContext servletContext,
		boolean sendURL, String externalRunURL, BroadcastContext connectionContext)
	{
		this.callback = callback;
		this.broadcast = broadcast;
		this.recipient = recipient;
		this.report = report;
		this.hasSourceFilter = hasSourceFilter;
		this.results = results;
		this.emails = emails;
		this.contextIpOrg = contextIpOrg;
		this.fromPerson = fromPerson;
		this.includeSummaryAndChart = includeSummaryAndChart;
		this.localeCode = localeCode;
		this.subjectTag = subjectTag;
		this.servletContext = servletContext;
		this.sendURL = sendURL;
		this.externalRunURL = externalRunURL;
		this.connectionContext = connectionContext;
	}

	private void addResult(BroadcastResult result)
	{
		synchronized (results)
		{
			results.add(result);
		}
	}

	@Override
	public void run()
	{
		if (callback != null)
			callback.threadStarted(this);
		DBAction action = null;
		try
		{
			String subjectType = "PERSON";
			Integer ipSubject;
			if (hasSourceFilter && "PERSON".equals(recipient.getSubjectType()) && recipient.getIpPerson() != null)
				ipSubject = recipient.getIpPerson();
			else
				ipSubject = fromPerson.getIpPerson();

			LanguageInfoImpl languageInfo = new LanguageInfoImpl(localeCode, TranslationProcess.getMultiLanguage(contextIpOrg));
			report.setImagePrefix("cid:");

			ActionErrors runErrors = MIReportGeneratorProcess.runReport(report, ipSubject, subjectType, true, true, false, Const.UNO, contextIpOrg,
				false, null, true, ReportRunner.RunMode.Broadcast, languageInfo, connectionContext, null);
			if (runErrors != null || ReportWrapperBean.RunError.RUN_NOERROR != report.getRunError())
			{
				addResult(new EmailBroadcastResult(BroadcastResultType.REPORT_RUN_ERROR, report.getRunError(), null, recipient));
				return;
			}
			if (includeSummaryAndChart)
			{
				ActionErrors codisplayErrors = MIReportGeneratorProcess.runCodisplayReports(report, ipSubject, subjectType, true, true, Const.UNO,
					contextIpOrg, false, null, null, true, languageInfo, connectionContext, null);
				if (codisplayErrors != null)
				{
					addResult(new EmailBroadcastResult(BroadcastResultType.REPORT_RUN_ERROR, report.getRunError(), null, recipient));
					return;
				}
			}

			ReportContext reportContext = MIReportGeneratorProcess.buildReportContextForRun(report, ipSubject, subjectType, true, true, false,
				Const.UNO, contextIpOrg, false, null, true, ReportRunner.RunMode.Broadcast, languageInfo, connectionContext, null);

			action = new DBAction();
			Email email = ReportBroadcastProcess.createBroadcastEmail(action, broadcast, contextIpOrg, reportContext, recipient, null,
				fromPerson, servletContext, contextIpOrg, sendURL ? externalRunURL : null, null);
			action.commit();
			if (email == null)
			{
				addResult(new EmailBroadcastResult(BroadcastResultType.OTHER_ERROR, null, "No email for broadcast code "
					+ broadcast.getBroadcastCode(), recipient));
				return;
			}
			if (subjectTag != null && subjectTag.trim().length() > 0)
				email.setSubject(subjectTag.trim() + " " + (broadcast.getSubjectLine() == null ? "" : broadcast.getSubjectLine()));
			synchronized (emails)
			{
				emails.put(recipient, email);
			}
		}
		catch (Exception e)
		{
			logger.error("Error preparing the broadcast email for " + recipient.getEmailAddress() + ": " + e, e);
			addResult(new EmailBroadcastResult(BroadcastResultType.OTHER_ERROR, null, e.getMessage(), recipient));
		}
		finally
		{
			if (action != null)
			{
				try
				{
					action.disconnect();
				}
				catch (Exception e)
				{
					logger.error(e, e);
				}
			}
			if (callback != null)
				callback.threadFinished(this);
		}
	}
}
