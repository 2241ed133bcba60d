/*
 * Synchronises reference codes for the form's report field template after the MIREPORT logon
 * check, clears the form's reference-code editing fields and forwards back to the reference code
 * editor for the same type and org. Before the sync runs, the template gets the view id of the
 * form's view bean and the request's RefTypeCode, because syncronizeRefCodes receives only the
 * form. A failed sync saves its errors and takes the "failure" forward without clearing anything.
 */
package com.brinorix.mi.web.action;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.data.ReportFieldTemplateBean;
import com.brinorix.mi.process.MIReportProcess;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.util.AuthUtil;
import com.brinorix.util.SessionUtil;
import com.brinorix.util.UtilString;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Category;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public final class MISyncRefCodeAction extends Action {

    private static final String cvsRevisionId = "$Id: MISyncRefCodeAction.java,v 1.3 2013/05/30 06:28:49 devuser Exp $";

    static Category logger = Category.getInstance(MISyncRefCodeAction.class.getName());

    public ActionForward execute(ActionMapping     mapping,
			 ActionForm        form,
			 HttpServletRequest      request,
			 HttpServletResponse     response) 
	throws IOException, ServletException {

	SessionBean         sb;
	HttpSession         session = request.getSession();

	ActionErrors        errs;

	logger.info( "MISyncRefCodeAction entered");
	sb= (SessionBean) session.getAttribute("SessionData");
	if( sb == null) {
	    sb= new SessionBean();
	}

	String resendLink = null;
	// Unlike the storyboard actions, the alternative path here is followed as a redirect.
	if( (resendLink=AuthUtil.checkLogonFunction( sb, request, "MIREPORT")) != null) {
	    saveErrors( request, sb.getErrors());
	    return( new ActionForward( resendLink, true));
	}

	MIForm miForm = (MIForm) form;
	//Get the requested action
	String action = request.getParameter("action");
	logger.debug("==> Requested action: " + action);
	String ipOrg = request.getParameter("ipOrg");
	String refypeCode = request.getParameter("RefTypeCode");

	// The template object on the form is updated in place, which is how the sync sees the new view
	// id and type code.
	ReportFieldTemplateBean rftb = miForm.getRftb();
	rftb.setViewId(miForm.getRvb().getViewId());
	rftb.setRefTypeCode(refypeCode);

	//synchronise the reference codes:
	 errs = MIReportProcess.syncronizeRefCodes(miForm);
	 // On failure the editing fields keep their values, since the resets come after this check.
	 if (errs != null) {
	     saveErrors(request, errs);
	     return( mapping.findForward("failure"));
	 }
	 //reset all the fields
	 miForm.setRefShortDesc(null);
	 miForm.setReportChk(null);
	 miForm.setRcdb(null);
	 // The edit index is set to -1 along with the other resets, once the sync has succeeded.
	 miForm.setEdit(-1);

	//Forward back to the reference code editor
	 String targetString = SessionUtil.encodeURL( "/OrgRefCodesEdit.i4", response)+ "?ParentRefType=REPORTREFTYPE&RefTypeCode="+refypeCode+"&ipOrg="
	 				+ipOrg+"&typeDesc="
	 				+ UtilString.URLEncode("Reference Codes")
	 				+"&showCodes=true&showSort=true";
	 
	//back to the page
	logger.info( "MISyncRefCodeAction exiting with action: "+ action);

	// Only the path goes through encodeURL; RefTypeCode and ipOrg are appended exactly as
	// received, typeDesc is URL-encoded and the two flags are fixed. The single-argument
	// ActionForward is not marked as a redirect.
	return( new ActionForward(targetString));
    }
}
