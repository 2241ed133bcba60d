package com.brinorix.mi.web.action;

import com.brinorix.data.SessionBean;
import com.brinorix.data.TaskScheduleBean;
import com.brinorix.mi.data.ReportBroadcastBean;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.util.AuthUtil;
import com.brinorix.util.DateStr;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Category;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Implementation of <strong>Action </strong> 
 *
 */

public final class MIPreAdminScheduleEditAction extends Action 
{

	private static final String versionTag=
		"$Id: MIPreAdminScheduleEditAction.java,v 1.2 2009/11/04 00:21:45 jdoe Exp $";
	
	/**
     * Logging instance to write logging statements to.
     */
    static Category logger = Category.getInstance(MIPreAdminScheduleEditAction.class.getName());

	/**
	 * Perform the logic required by this Action.
	 *
	 * @param mapping The <code>ActionMapping</code> used to select this instance
	 * @param form The <code>ActionForm</code> (optional) bean for this request 
	 * @param request The HTTP request we are processing
	 * @param response The HTTP response we are creating
	 * 
	 * @exception IOException if an input/output error occurs
	 * @exception ServletException if a servlet exception occurs
	 */
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws IOException, ServletException 
	{
		MIForm theForm = null;
		HttpSession session = request.getSession();
		logger.info("MIPreAdminScheduleEditAction entered");

		SessionBean sb = (SessionBean)session.getAttribute("SessionData");
		if (sb==null) 
		{
			sb = new SessionBean(); 
		}
		// This edit page checks MIREPORT, not the ORGCONFIG function checked by the schedule list
		// action.
		String msg = AuthUtil.checkLogonFunction(sb,request,"MIREPORT");
		if (msg!=null)
		{
			saveErrors(request,sb.getErrors());
			return (new ActionForward(msg,false));		
		}

		theForm = (MIForm)form;
		// This action loads nothing itself. The form must already hold the schedule being edited,
		// so getSwb() and its task schedule bean must be set.
		TaskScheduleBean tsb = theForm.getSwb().getTsb();
		//set the start and end dates
		if ("BROADCAST".equals(tsb.getScheduleSubjectCode()) 
				&& "BROADCASTID".equals(tsb.getScheduleUnitCode()))
		{
			// Only a schedule whose subject is BROADCAST and whose unit is BROADCASTID takes its
			// dates from a broadcast. The form's broadcast map must hold an entry for the schedule
			// unit id, because the bean is read without a null check.
			ReportBroadcastBean rbb = (ReportBroadcastBean)theForm.getBcMap().get(tsb.getScheduleUnitId());
			// Other schedule types leave start and end as the form already holds them.
			theForm.setStart(new DateStr(rbb.getStartDate()));
			theForm.setEnd(new DateStr(rbb.getEndDate()));
		}
		
		saveToken(request);
		logger.info("MIPreAdminScheduleEditAction exiting");
		return (mapping.findForward("success"));

	}
}
