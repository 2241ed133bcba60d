/*
 * Handles the export summary page: it moves chosen prompt items onto the export list, runs the
 * export and hands the output on. Each request first does the same SessionBean lookup, MIREPORT
 * logon check and transaction token check as the other admin actions, then dispatches on the
 * "action" parameter. The export branch fills a buffer through V4ExportProcess, stores its UTF-8
 * bytes on the MIForm and forwards to MIAdminExportDownload. Those bytes are what
 * MIAdminExportDownloadAction's saveFile branch reads back through getData(). When the export
 * fails, the summary page is shown again through the success forward.
 */
package com.brinorix.mi.web.action;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.process.V4ExportProcess;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.util.AuthUtil;

import java.io.IOException;
import java.util.ArrayList;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Category;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public final class MIAdminExportSummaryAction extends Action
{
  private static final String cvsId = "$Id$";
		
	static Category log = Category.getInstance(MIAdminExportSummaryAction.class.getName());

	public ActionForward execute(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response) throws IOException, ServletException 
  {

		ActionForward forward = null;
		HttpSession session = request.getSession();
		log.info("MIAdminExportSummaryAction entered");
		ActionErrors errors = null;
		
		SessionBean sessionData = (SessionBean)session.getAttribute("SessionData");
		if(sessionData == null){
		  sessionData = new SessionBean();
		}
		
		// Check if a logon is required for this request
		String logonForward = AuthUtil.checkLogonFunction(sessionData,request,"MIREPORT");
		if(logonForward != null){
		  saveErrors(request, sessionData.getErrors());
		  return new ActionForward(logonForward,false);
		}

		if (! isTokenValid(request)) {
			errors = new ActionErrors();
			errors.add(ActionErrors.GLOBAL_MESSAGE,new ActionError("error.transaction.token"));
			saveErrors(request,errors);
			resetToken(request);
			saveToken(request);
			forward = new ActionForward(mapping.getInput());
			return forward;
		}
		
		MIForm actForm = (MIForm) form;
		
		String action = request.getParameter("action");
		
		log.debug("==> Requested action: "+action);
		
		if(action.equals("addItems")){
			// An unticked list submits no chk parameter, and Struts leaves absent properties
			// untouched, so the array is cleared here to stop an earlier selection being reused.
			if (request.getParameter("chk")==null){
				actForm.setChk(null);
			}
			
			String[] chk = actForm.getChk();
			
			if(chk == null || chk.length == 0){
				errors = new ActionErrors();
				errors.add(ActionErrors.GLOBAL_MESSAGE,new ActionError("error.noselection"));
				saveErrors(request,errors);
				saveToken(request);
				forward = mapping.findForward("success");
				return forward;
			}
			
			// Items are collected first and removed after the loop, so the checkbox indexes stay
			// valid. For example, chk {"0","2"} over prompts [A,B,C] adds A and C to the export
			// items and leaves [B].
			ArrayList itemList = new ArrayList();
			for (int i=0; i < chk.length ;i++)
			{
         		int id = Integer.parseInt(chk[i]);
         		itemList.add(actForm.getExportPromptList().get(id));
			}

			actForm.getExportItems().addAll(itemList);
			actForm.getExportPromptList().removeAll(itemList);
			
			action = "success";
			
		}else if(action.equals("back")){
			// forwards to "back" below
		}else if(action.equals("close")) {
			action = "MIAdminConsole";
		}else if(action.equals("export")){
			StringBuffer buffer= new StringBuffer();
			// A non-null result means the export failed; the errors are shown on the summary page
			// and nothing is stored on the form.
			errors = V4ExportProcess.exportAdminItems(null,actForm,buffer,sessionData);
  		if(errors != null){
				saveErrors(request,errors);
				saveToken(request);
				forward = mapping.findForward("success");
				return forward;
			}
			
			// The buffered text is encoded as UTF-8 before being stored as the form's byte data.
			actForm.setData(buffer.toString().getBytes("UTF-8"));
			action = "MIAdminExportDownload";
		}
		
		saveToken(request);
		
		log.info("MIAdminExportSummaryAction exiting with action: "+action);
		
		forward = mapping.findForward(action);
		return forward;
	}
}
