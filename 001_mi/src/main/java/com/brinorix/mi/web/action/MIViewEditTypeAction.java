package com.brinorix.mi.web.action;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.data.ReportViewBean;
import com.brinorix.mi.process.MIReportExportImportProcess;
import com.brinorix.mi.process.MIViewProcess;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.process.PersonProcess;
import com.brinorix.servlet.SysSessionListener;
import com.brinorix.util.AuthUtil;
import com.brinorix.util.Const;
import com.brinorix.util.StringHolder;
import com.brinorix.util.UtilString;

import java.io.IOException;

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
 * Struts action behind the view edit-type page. "cancel" leaves the page, and "edit" does one of
 * three things chosen by the form's edit type: clone the view, roll it back to its parent view, or
 * reopen it as a draft.
 */
public final class MIViewEditTypeAction extends Action {

	private static final String revisionId = "$Id: MIViewEditTypeAction.java,v 1.6 2011/08/25 00:51:52 devuser Exp $";
	static Category log = Category.getInstance(MIViewEditTypeAction.class.getName());

	public ActionForward execute(ActionMapping mapping,
								 ActionForm form,
								 HttpServletRequest request,
								 HttpServletResponse response)
			throws IOException, ServletException {

		ActionErrors errors;


		// Extract attributes we will need
		//-----------------------------------------------------------------------------
		HttpSession session = request.getSession();

		log.info("MIViewEditTypeAction entered");

		//This section is your generic action header and should be
		//used for all actions.  It checks that the user is
		//authorised, as well as acquiring the SessionBean
		//-----------------------------------------------------------------------------

		SessionBean sess = (SessionBean) session.getAttribute("SessionData");
		// A missing session bean is replaced with an empty one so the logon check always receives
		// a bean.
		if (sess == null) {
			sess = new SessionBean();
		}

		// Verify the logon and function access. If this fails, return the ActionForward object
		// which will forward control to the error page.  Session will contain the
		// the proper  error messages.
		String forw = AuthUtil.checkLogonFunction(sess, request, "DATAVIEW");
		if (forw != null) {
			saveErrors(request, sess.getErrors());
			return (new ActionForward(forw, false));
		}


		//check the struts transaction token
		//-----------------------------------------------------------------------------
		if (!isTokenValid(request)) {
			errors = new ActionErrors();
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.transaction.token"));
			saveErrors(request, errors);
			resetToken(request);
			saveToken(request);
			return (new ActionForward(mapping.getInput()));
		}

		//-----------------------------------------------------------------------------



		// Standard Struts parameter aquisition is limited to the default use for the structs
		// so we need to get the Parameter from the request ourselves
		//-----------------------------------------------------------------------------
		MIForm mif = (MIForm) form;

		String btnPushed = request.getParameter("action");
		log.debug("==> Requested action: " + btnPushed);
		//-----------------------------------------------------------------------------

		if (btnPushed.equals("cancel")) {
			// Exit page without any verification
			forw = mif.getEntryPoint();
			if ("MIViewSummary".equals(forw)) {
				// The check reloads the view into the form. If another user holds a clone or draft
				// of it, the summary page is skipped.
				if (validateViewEditable(mif) != null) {
					forw = "MIAdminConsole";
				}
			}

		} else if (btnPushed.equals("edit")) {

			// Editability is checked again here because another user may have cloned or drafted
			// the view since this page was shown.
			if ("CLONE".equals(mif.getEditType())) {
				// Check that once again the view is still editable
				errors = validateViewEditable(mif);
				if (errors != null) {
					saveErrors(request, errors);
					// A view that is not editable has not been changed, so the page is shown again
					// under "success" with the message and a fresh token.
					saveToken(request);
					return (mapping.findForward("success"));
				}
				// The clone is named with a space and the localized clone suffix appended.
				errors = MIReportExportImportProcess.cloneView(null, mif.getRvb().getViewId(), mif, sess, true, " "+ UtilString.getResourceString("mi.text.view.clone.suffix"));
				if (errors != null) {
					saveErrors(request, errors);
					saveToken(request);
					return (mapping.findForward("failure"));
				} else {
					// reload
					forw = "MIViewEdit";
				}
			} else if ("ROLLBACK".equals(mif.getEditType())) {

				// Check that the parent id is valid
				if (mif.getRvb().getParentViewId() == null || Const.ZERO.equals(mif.getRvb().getParentViewId())) {
					// A rollback needs a parent view, and null or Const.ZERO means there is none.
					errors = new ActionErrors();
					errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process"));
					saveErrors(request, errors);
					saveToken(request);
					return (mapping.findForward("success"));
				}
				
				// After the rollback, the parent view is loaded into the form. The dashboard is
				// flagged for reload and the tab list is cleared so they are not carried over from
				// the rolled-back view.
				errors = MIViewProcess.rollbackView(mif.getRvb(), sess, mif);
				if (errors != null) {
					saveErrors(request, errors);
					saveToken(request);
					return (mapping.findForward("failure"));
				}
				mif.setReloadDashboard(true);
				mif.setTabList(null);
				errors = MIViewProcess.loadView(null, null, mif, mif.getRvb().getParentViewId());
				if (errors != null) {
					saveErrors(request, errors);
					saveToken(request);
					return (mapping.findForward("failure"));
				} else {
					forw = "MIViewSummary";
				}
			} else {
				// Set status to draft
				errors = validateViewEditable(mif);
				if (errors != null) {
					saveErrors(request, errors);
					saveToken(request);
					return (mapping.findForward("success"));
				}
				// The reload done by validateViewEditable has already refreshed the form's view
				// bean. Only the status and the parent link change before the save.
				mif.getRvb().setViewStatusCode("DRAFT");
				mif.getRvb().setParentViewId(null);
				errors = MIViewProcess.saveView(null, mif, sess);
				if (errors != null) {
					saveErrors(request, errors);
					saveToken(request);
					return (mapping.findForward("failure"));
				} else {
					// reload
					forw = "MIViewEdit";
				}
			}
		}


		//to avoid forward back issues, if there is not an error the token should be saved
		//-----------------------------------------------------------------------------
		saveToken(request);
		//-----------------------------------------------------------------------------

		//finally return the forward
		//-----------------------------------------------------------------------------
		log.info("MIViewEditTypeAction exiting with action: " + forw);

		return (mapping.findForward(forw));
	}

	/**
	 * Validate that this view is still editable
	 * @param mif
	 * @return ActionErrors or null
	 */
	private ActionErrors validateViewEditable(MIForm mif) {
		ActionErrors errors;
		// Get the current view data and make sure it has not changed as well
		errors = MIViewProcess.loadView(null, null, mif, mif.getRvb().getViewId());
		if (errors != null) {
			return errors;
		}

		if ("OPEN".equals(mif.getRvb().getViewStatusCode())){
			boolean cloned = false;
			Integer lastModifier = null;
			
			// Check if there is a view that is cloning this one
			ReportViewBean cloningBean = MIViewProcess.getViewCloningLock(null, mif.getRvb().getViewId());
			if (cloningBean != null) {
				cloned = true;
				lastModifier = cloningBean.getIpLastModifier();
			}
			
			// The edit clone is looked up only when there is no cloning lock, so the lock's last
			// modifier takes precedence.
			if (!cloned) {
				// Check if there is an edit clone for this view
				cloningBean = MIViewProcess.getViewEditClone(null, mif.getRvb());
				if (cloningBean != null) {
					cloned = true;
					lastModifier = cloningBean.getIpLastModifier();
				}
			}
			
			if (cloned) {
				errors = new ActionErrors();
				if (mif.getIpPerson().equals(lastModifier)) {
					errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("mi.text.view.cloned.self"));
				} else {
					errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("mi.text.view.cloned.other",mif.getNameMap().get(lastModifier)));
				}
				return errors;
			}
		}
		
		if ("DRAFT".equals(mif.getRvb().getViewStatusCode())) {
			// A draft whose last modifier is no longer logged in can be taken over.
			if (!mif.getIpPerson().equals(mif.getRvb().getIpLastModifier())
					&& SysSessionListener.isUserLoggedIn(mif.getRvb().getIpLastModifier())) {
				// The name map may lack this person, so the full name is loaded instead.
				String username = mif.getNameMap().get(mif.getRvb().getIpLastModifier());
				if (username == null) {
					StringHolder sh = new StringHolder();
					PersonProcess.loadFullName(null, mif.getRvb().getIpLastModifier(), sh);
					username = sh.toString();
				}
				errors = new ActionErrors();
				errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.view.editedited.userloggedin", username));
				return errors;
			}
		} 
		return null;
	}
}
