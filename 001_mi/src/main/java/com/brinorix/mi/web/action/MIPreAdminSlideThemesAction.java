package com.brinorix.mi.web.action;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.process.MIStoryboardThemeProcess;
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
import org.apache.struts.action.ActionMessages;

/**
 * Action class to load themes for an organisation
 * 
 *
 */
public class MIPreAdminSlideThemesAction extends Action 
{
	/**
     * Logging instance.
     */
    static Category logger = Category.getInstance(MIPreAdminSlideThemesAction.class.getName());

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

		logger.info("MIPreAdminSlideThemesAction entered");
	    
		SessionBean sb = (SessionBean)session.getAttribute("SessionData");
		if (sb==null) { sb = new SessionBean(); }

		String msg = AuthUtil.checkLogonFunction(sb,request,"MIREPORT");
		if (msg!=null)
		{
			saveErrors(request,sb.getErrors());
			return (new ActionForward(msg,false));		
		}

		// MIREPORT alone is not enough. The role also needs either the THEMES function or update
		// rights on THEMES.
		if ((!sb.getCurrRole().hasFunction("THEMES"))&&(!sb.getCurrRole().isCRUD("THEMES","U")))
		{
			ActionErrors errors = new ActionErrors();
			// A denied user is sent to the MIREPORT forward with a no-access message, not to
			// failure, and the theme state in the form is left untouched.
			errors.add(ActionMessages.GLOBAL_MESSAGE,new ActionError("error.theme.noaccess"));
			saveErrors(request,errors);
			saveToken(request);
			return (mapping.findForward("MIREPORT"));
		}

		theForm = (MIForm)form;
		// The edited theme, its section and all property and setting maps are cleared so the list
		// page carries nothing over from an earlier edit.
		theForm.setEditingTheme(null);
		theForm.setEditingThemeSection(null);
		theForm.setThemePropertyMap(null);
		theForm.setThemeSectionPropertyMap(null);
		theForm.setThemeSettingMap(null);
		//load the themes for this organisation
		ArrayList availThemes = new ArrayList();
		// getThemesForOrg fills availThemes in place and returns null on success. On errors the
		// form keeps its earlier available-themes list, because line 362 is never reached.
		ActionErrors errors = MIStoryboardThemeProcess.getThemesForOrg(null,theForm.getIpOrg(),availThemes);
		if (errors!=null)
		{
			saveErrors(request,errors);
			saveToken(request);
			return (mapping.findForward("failure"));
		}
		// The list is stored only after a successful load.
		theForm.setAvailableThemes(availThemes);

		saveToken(request);
		logger.info("MIPreAdminSlideThemesAction exiting");
		return (mapping.findForward("success"));

	}
}
