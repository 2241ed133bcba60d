package com.brinorix.mi.web.action;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.process.CSVParseProcess;
import com.brinorix.mi.process.CSVViewProcess;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.AuthUtil;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Action defining entry to the CSV data view/edit functionality.
 * 
 *
 */
public final class MIPreCSVDataAction extends Action 
{

	private static final String versionTag=
		"$Id: MIPreCSVDataAction.java,v 1.1 2014/04/10 05:26:45 jdoe Exp $";
	
	/**
     * Logging instance to write logging statements to.
     */
    private static Logger logger = Logger.getLogger(MIPreCSVDataAction.class.getName());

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
		logger.info("MIPreCSVDataAction entered");

		SessionBean sb = (SessionBean)session.getAttribute("SessionData");
		if (sb==null) 
		{
			sb = new SessionBean(); 
		}
		
		//check logon and report access
		String msg = AuthUtil.checkLogonFunction(sb,request,"MIREPORT");
		if (msg!=null)
		{
			saveErrors(request,sb.getErrors());
			return (new ActionForward(msg,false));		
		}

		theForm = (MIForm)form;
		// The CSV fields are cleared and the update type set to EXISTING, so this page works on
		// data already loaded rather than a new upload.
		theForm.setCsvRawData(null);
		theForm.setCsvData(null);
		theForm.setCsvPreviewData(null);
		theForm.setCsvTemplates(null);
		theForm.setCsvSubTemplates(null);
		theForm.setCsvUpdateType(MIForm.CSVUpdateType.EXISTING);
		
		try
		{
			// Order matters here. The view is loaded first, then the row count is clamped, then
			// the data is loaded, and the preview is rebuilt last from that data.
			CSVViewProcess.loadExistingCSVView(theForm);

			int rows = theForm.getCsvDisplayRows();
			// Rows are clamped to between 20 and 1000. For example, 5 loads 20 rows and 1500 loads
			// 1000.
			rows = rows<20?20:rows;
			// Only the upper clamp is written back to the form. A value below 20 is used as 20 for
			// this load, but the form keeps its own value.
			if (rows>1000)
			{
				rows = 1000;
				theForm.setCsvDisplayRows(rows);
			}
			CSVViewProcess.loadExistingCSVData(theForm,rows);
			CSVParseProcess.recreatePreviewData(theForm);
		}
		catch (ActionErrorsException ae)
		{
			saveErrors(request,ae.getErrors());
			saveToken(request);
			return (mapping.findForward("failure"));
		}
		
		saveToken(request);
		logger.info("MIPreCSVDataAction exiting");
        return (mapping.findForward("success"));

	}
}
