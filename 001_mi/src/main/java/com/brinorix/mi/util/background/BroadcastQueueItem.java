/*
 * Copies everything needed to send out of the form and model when the item is built: the
 * recipients, the subject and body, the email format and the reports of the tab. When the queue
 * runs the item, it emails each report in turn and merges the outcomes into one
 * BroadcastProcessResult, so the lists are fixed at construction.
 */
package com.brinorix.mi.util.background;

import com.brinorix.data.PersonSearchBean;
import com.brinorix.data.SessionBean;
import com.brinorix.mi.data.ReportBroadcastBean;
import com.brinorix.mi.data.ReportGroupEntityBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.models.DistributeContentModelImpl;
import com.brinorix.mi.process.ReportBroadcastProcess;
import com.brinorix.mi.util.BroadcastProcessResult;
import com.brinorix.mi.util.BroadcastResult;
import com.brinorix.mi.web.form.DashboardTabForm;
import com.brinorix.mi.web.form.MIForm;

import java.util.ArrayList;
import java.util.List;

/**
 * Emails the reports of the dashboard tab being viewed to the recipients of a distribution, in the
 * background.
 */
public class BroadcastQueueItem extends QueueItem
{
	private final SessionBean					sessionBean;
	private final ReportBroadcastBean			broadcast;
	private final List<PersonSearchBean>		recipients;
	private final List<ReportWrapperBean>		reports			= new ArrayList<ReportWrapperBean>();
	private final String						description;

	public BroadcastQueueItem(SessionBean sessionBean, MIForm form, DistributeContentModelImpl model)
	{
		this.sessionBean = sessionBean;
		// A copy, so later edits to the model's recipient list do not change who receives the
		// emails.
		this.recipients = new ArrayList<PersonSearchBean>(model.getRecipients());

		broadcast = new ReportBroadcastBean();
		// A null subject or body is sent as an empty string.
		broadcast.setSubjectLine(model.getSubjectText() != null ? model.getSubjectText() : "");
		broadcast.setBodyText(model.getBodyText() != null ? model.getBodyText() : "");
		broadcast.setBroadcastCode(model.getContentEmailFormat());

		DashboardTabForm tab = form.getCurrentTab();
		String name = null;
		if (tab != null)
		{
			// When the tab has subtabs, only the reports of the subtab currently selected are
			// sent; otherwise the tab's own entity list is used.
			List<ReportGroupEntityBean> entities = tab.isSubtabs() ? tab.getEntityList(tab.getCurrentSubtabId()) : tab.getEntityList();
			for (ReportGroupEntityBean entity : entities)
			{
				ReportWrapperBean rwb = tab.getReportForEntity(entity);
				if (rwb != null)
					reports.add(rwb);
			}
			if (tab.getRgb() != null)
				name = tab.getRgb().getShortDescription();
		}
		// With no tab, or a tab without an rgb, the description falls back to QueueItem's class
		// simple name, "BroadcastQueueItem".
		description = name != null ? name : super.getDescription();
	}

	@Override
	public String getDescription()
	{
		return description;
	}

	/**
	 * Emails each report of the tab.
	 *
	 * @return a {@link BroadcastProcessResult} holding the result of every email
	 */
	@Override
	protected Object execute() throws Exception
	{
		// The sender is the session's person, read when the item runs rather than when it was
		// queued.
		PersonSearchBean sender = new PersonSearchBean(sessionBean.getPrsnBean());
		List<BroadcastResult> results = new ArrayList<BroadcastResult>();
		// Success stays true only while every non-null result succeeds, and a null result is
		// skipped. For example, results true, null, false give false, with the lists of the first
		// and third merged. With no reports, success is true and the list is empty.
		boolean success = true;
		for (ReportWrapperBean rwb : reports)
		{
			BroadcastProcessResult result = new ReportBroadcastProcess().emailReportAdhoc(null, rwb, broadcast, recipients,
					false, null, sender, null, null, false, "DASHBOARD", null);
			if (result != null)
			{
				success = success && result.isSuccess();
				results.addAll(result.getResults());
			}
		}
		return new BroadcastProcessResult(success, results);
	}
}
