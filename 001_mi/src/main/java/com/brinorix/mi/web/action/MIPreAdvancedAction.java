package com.brinorix.mi.web.action;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.data.ReportFieldBean;
import com.brinorix.mi.data.ReportFieldConverterBean;
import com.brinorix.mi.data.ReportFieldParameterBean;
import com.brinorix.mi.data.ReportFieldTemplateBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.interfaces.AnalyticalFunction;
import com.brinorix.mi.process.ReportFormatProcess;
import com.brinorix.mi.util.AnalyticalFunctionList;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.mi.web.viewmodels.ReportDataAdvancedAnalyticalFunctionViewModel;
import com.brinorix.util.AuthUtil;
import com.brinorix.util.UtilString;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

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

/**
 * Implementation of <strong>Action </strong> that prepares the form for the
 * advanced field options (analytical functions and converters).
 *
 */

public final class MIPreAdvancedAction extends Action 
{

	private static final String versionTag=
		"$Id$";
	
	/**
     * Logging instance to write logging statements to.
     */
    static Category logger = Category.getInstance(MIPreAdvancedAction.class.getName());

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

		logger.info("MIPreAdvancedAction entered");
    
		// The form is cast before the logon check and is used only after the check passes.
		theForm = (MIForm)form;
		SessionBean sb = (SessionBean)session.getAttribute("SessionData");
		if (sb==null) 
		{
			sb = new SessionBean(); 
		}
		
		String msg = AuthUtil.checkLogonFunction(sb,request,"MIREPORT");
		if (msg!=null)
		{
			saveErrors(request,sb.getErrors());
			return (new ActionForward(msg,true));		
		}

		// The report being edited must be set on the form, because it is used below without a null
		// check.
		ReportWrapperBean rwb = theForm.getEditRwb();
		
		//reset the analytical function selection
		theForm.setAfClassName(null);
		theForm.setAnalyticalParams(null);
		theForm.setAnalyticalGroup(null);
		theForm.setChk(null);
		theForm.setRfcb(null);
		
		String forwardName = null;
		//set up the tab type
		String ts = request.getParameter("tab");
		if (null!=ts)
		{
			theForm.setTabType(ts);
		}
		// CONVERTER forwards to "list". Any other value, including null, is reset to ANALYTIC and
		// forwards to "success", so forwardName is always set.
		if ("CONVERTER".equals(theForm.getTabType()))
		{
			forwardName = "list";
		}
		else
		{
			theForm.setTabType("ANALYTIC");
			// The analytical fields map is keyed by field id. An entry means this field already
			// has an analytical function chosen.
			ReportFieldConverterBean afb = theForm.getAnalyticalFields().get(theForm.getRfb().getFieldId()); 
			if (afb!=null)
			{				
				AnalyticalFunction af2=AnalyticalFunctionList.getInstance().getAnalyticalFunction(afb.getClassName());
				// If the stored class name is no longer found in AnalyticalFunctionList, both the
				// class name and the group stay null.
				theForm.setAfClassName((null!=af2)?af2.getClass().getName():null); 
				// The group is stored URL-encoded, not as the raw category.
				theForm.setAnalyticalGroup((null!=af2)?UtilString.URLEncode(af2.getCategory()):null);
				//load the parameters of the selected analytical function
				Map sm = rwb.getReportFieldParameters(rwb.getReportHeader().getViewId(),rwb.getReportHeader().getReportId(),"REPORTFIELD", theForm.getRfb().getFieldId(),afb.getClassName());
				// This step needs getAnalyticalParams() to return a map even after it was set to
				// null above. Each parameter is keyed "className|parameterKey".
				Iterator it = sm.values().iterator();
				while (it.hasNext())
				{
					ReportFieldParameterBean fb = (ReportFieldParameterBean)it.next();
					theForm.getAnalyticalParams().put(fb.getClassName()+"|"+fb.getParameterKey(), fb.getParameterValue());
				}
			}
			forwardName = "success";
		}

		// Format entries are built into fresh maps and merged with putAll. Entries for other
		// fields stay in the form, and entries with the same key are replaced.
		HashMap rfbList = new HashMap();
		HashMap rfpbList = new HashMap();
		ActionErrors errors = ReportFormatProcess.populateFieldFormatMap(rfbList,rfpbList,rwb,theForm.getRfb(),theForm.getRftb(),sb);
		// This failure applies on both tabs, even after the tab handling above has run.
		if (errors!=null)
		{
			saveErrors(request,errors);
			saveToken(request);
			return (mapping.findForward("failure"));
		}
		theForm.getFormatMap().putAll(rfbList);
		theForm.getFormatParameterMap().putAll(rfpbList);
		theForm.setFormatFieldId(theForm.getRfb().getFieldId());
		

		// Set up the view model for the advanced analytical function options
		try {
			ReportFieldBean rfb = theForm.getRfb();
			ReportFieldTemplateBean rftb = rwb.getTemplateForField(rfb.getFieldId());
			ReportDataAdvancedAnalyticalFunctionViewModel model =
				new ReportDataAdvancedAnalyticalFunctionViewModel(theForm,sb,rwb,rfb,rftb);
			theForm.setAdvAnalyticalFunctionViewModel(model);
		} catch (Exception e) {
			logger.error("Error: " + e, e);
			errors = new ActionErrors();
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process"));
			saveErrors(request, errors);
			saveToken(request);
			return (mapping.findForward("failure"));
		}
		
		logger.info("MIPreAdvancedAction exiting with action: " + forwardName);
		return (mapping.findForward(forwardName));
	}
}
