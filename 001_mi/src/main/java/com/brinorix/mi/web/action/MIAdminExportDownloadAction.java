/*
 * Serves the export bytes held on the shared MIForm as a downloadable XML file, or routes the
 * download page's other buttons. Each request first resolves the session's SessionBean, then runs
 * the logon check for the EXPORTVIEW function, then validates the Struts transaction token. It
 * then dispatches on the "action" request parameter. For saveFile it looks up an organisation
 * parameter for the file name, wraps the form's data in a PDFBean typed text/xml and forwards to
 * PDFoutput. Any other action value becomes the forward name itself.
 */
package com.brinorix.mi.web.action;

import com.brinorix.data.PDFBean;
import com.brinorix.data.SessionBean;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.util.AuthUtil;
import com.brinorix.util.OrgCache;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public final class MIAdminExportDownloadAction extends Action
{
  private static final String cvsId = "$Id: MIAdminExportDownloadAction.java,v 1.3 2013/12/13 01:27:51 devuser Exp $";
	
	private static Logger log = Logger.getLogger(MIAdminExportDownloadAction.class.getName());

	public ActionForward execute(
		ActionMapping mapping,
		ActionForm form,
		HttpServletRequest request,
		HttpServletResponse response)
		throws IOException, ServletException {

		ActionForward forward = null;
		HttpSession session = request.getSession();
		log.info("MIAdminExportDownloadAction entered");
		ActionErrors errors = null;
		
		// A missing session bean is replaced by an empty one, so the logon check below always has
		// an object to inspect.
		SessionBean sessionData = (SessionBean)session.getAttribute("SessionData");

		if (sessionData == null)
		{
		  sessionData = new SessionBean();
		}
		
		// Check if a logon is required for this request
		String logonForward = AuthUtil.checkLogonFunction(sessionData,request,"EXPORTVIEW");
		// A non-null result is the path to send the user to, with the errors gathered in the
		// session bean saved for display.
		if(logonForward != null){
		  saveErrors(request, sessionData.getErrors());
		  return new ActionForward(logonForward,false);
		}

		// An invalid or reused token produces an error, replaces the old token with a fresh one
		// and returns to the input page, so a repeated submit does not run any branch.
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
		
		if(action.equals("saveFile")){
			String fileName = null;
			try{
				// Any failure in the organisation lookup is reported as error.process through the
				// failure forward, with a new token saved.
				fileName = OrgCache.getInstance().getOrgParm(actForm.getIpPrimaryOrg(),"EXPORTFILENAME");
			}catch(Exception e){
				log.error("Error: "+e);
				e.printStackTrace();
				
				errors = new ActionErrors();
				errors.add(ActionErrors.GLOBAL_MESSAGE,new ActionError("error.process"));
				saveErrors(request,errors);
				saveToken(request);
				return mapping.findForward("failure");
			}
			// A null or blank parameter falls back to the fixed default file name.
			if(fileName == null || fileName.trim().length() == 0)fileName="YellowfinExport.xml";
			
			PDFBean pBean = new PDFBean(fileName,actForm.getData());
			pBean.setContentType("text/xml");
			// The bean reaches the PDFoutput forward only through this request attribute.
			request.setAttribute("PDFBean",pBean);
			forward = mapping.findForward("PDFoutput");
			return forward;
		}else if (action.equals("close")) {
			action = "MIAdminConsole";
		} else if(action.startsWith("topNav")){
		  // Drops the session-held form stored under this mapping's form name when leaving through
		  // the top navigation.
		  session.removeAttribute(mapping.getName());
		}
		
		saveToken(request);
		
		log.info("MIAdminExportDownloadAction exiting with action: "+action);
		
		// Any other action value is looked up directly as a forward name.
		forward = mapping.findForward(action);
		return forward;
	}
}
