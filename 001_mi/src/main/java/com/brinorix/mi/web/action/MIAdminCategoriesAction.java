/*
 * Struts action for the report category admin pages. It first checks the user's logon for the
 * "CONTENTACCESS" function, then checks the transaction token. After that it uses the "action"
 * request parameter to add, edit or delete categories, or to leave through top navigation. Each
 * branch either returns early with saved errors or rewrites action into the name of the forward
 * used at the end. Edit copies the chosen category into the form, records a "CATEDIT" report event
 * and loads the category's details. After the token check, every return saves a new token, so the
 * next submit of the page passes.
 */
package com.brinorix.mi.web.action;

import com.brinorix.content.data.ContentManagementBean;
import com.brinorix.data.SessionBean;
import com.brinorix.mi.process.MIAdminProcess;
import com.brinorix.mi.process.MIReportProcess;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.util.AuthUtil;
import com.brinorix.util.OrgCache;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Category;
import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Provides functionalities for management of report categories (addition/edition/deletion).
 *
 */
public final class MIAdminCategoriesAction extends Action
    {
        static Category logger = Logger.getLogger(MIAdminCategoriesAction.class);

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
        throws IOException, ServletException
        {

        // Set only in the edit branch, where the category's short description is looked up.
        OrgCache orgCache = null;

        HttpSession session = request.getSession();

        logger.info("MIAdminCategoriesAction entered");

        SessionBean sb  = (SessionBean)session.getAttribute("SessionData");
        String forward;

        // A missing session bean is replaced by an empty one, so the logon check always gets an
        // object.
        if (sb == null)
            {
            sb = new SessionBean();

            }

        // A non-null result is a forward name for a failed check. The bean's errors are shown
        // there, and the request is forwarded rather than redirected.
        if ((forward = AuthUtil.checkLogonFunction(sb, request, "CONTENTACCESS")) != null)
        {
            saveErrors(request, sb.getErrors());
            return new ActionForward(forward, false);
        }

        // A stale or repeated submit gets an error and a new token, and goes back to the mapping's
        // input page.
        if (!isTokenValid(request))
            {
            /* Check to see if transaction token has expired */

            ActionErrors errors = new ActionErrors();

            errors.add(ActionErrors.GLOBAL_MESSAGE,
                           new ActionError("error.transaction.token"));

            saveErrors( request, errors );
            resetToken(request);
            saveToken(request);

            return (new ActionForward(mapping.getInput()));
        }

        MIForm miForm   = (MIForm)form;
        String action   = request.getParameter("action");


        logger.debug("==> Requested action: " + action);

        if (action.equals("add"))
            {
            // An edit index of -1 marks a new category; the edit branch sets it to the row being
            // changed.
            miForm.setEdit(-1);
            miForm.setAccessLevelList(null);
            action = "MIAdminCategoryEdit";
            }

        else if (action.equals("edit") || action.equals("editCat"))
            {
            int idx = -1;

            miForm.setAccessLevelList(null);

            // "edit" takes the first checked row, so chk ["3","5"] edits row 3 and ignores row 5.
            // "editCat" reads the row from the subAction parameter.
            if (action.equals("edit"))
                {
                String[] chk = miForm.getChk();

                // With nothing checked, the user returns to the list through the "success" forward
                // with an error.
                if (chk == null || chk.length == 0)
                    {
                    logger.debug("No selection");

                    ActionErrors errors = new ActionErrors();

                    errors.add(ActionErrors.GLOBAL_MESSAGE,
                                   new ActionError("error.noselection"));

                    saveErrors( request, errors );
                    saveToken(request);

                    return mapping.findForward("success");
                    }

                idx = Integer.parseInt(chk[0]);
                }
            else
                idx = Integer.parseInt(request.getParameter("subAction"));

            // idx indexes the form's categories list. The form gets the duplicate() result and
            // remembers the row in edit.
            ContentManagementBean cmb = miForm.getCategories().get(idx);

            miForm.setCmb(cmb.duplicate());
            miForm.setEdit(idx);
            String shortDescription = null;
            // Without an OrgCache instance the description lookup cannot be done, so the request
            // ends in "failure".
            try
                {
                orgCache = OrgCache.getInstance();
                }
            catch (Exception ex)
                {
                ActionErrors errors = new ActionErrors();

                errors.add(ActionErrors.GLOBAL_MESSAGE,
                               new ActionError("error.process"));

                saveErrors( request, errors );
                saveToken(request);

                return mapping.findForward("failure");
                }

            // Content code "INDEX" looks up the content type code under "RPTCATEGORY". Any other
            // code looks itself up under "RPTSUBCATEGORY".
            if ("INDEX".equals(cmb.getContentCode()))
                shortDescription = orgCache.getOrgRefCodeDesc(cmb.getIpOrg(), "RPTCATEGORY", cmb.getContentTypeCode());
            else
                shortDescription = orgCache.getOrgRefCodeDesc(cmb.getIpOrg(), "RPTSUBCATEGORY", cmb.getContentCode());

            // Event parameters for the "REPORTADMIN"/"CATEDIT" event. The category's content
            // management id is passed twice, and the acting person, org and remote host come from
            // the session bean.
            Map parameters = new HashMap();

            parameters.put("Category", cmb.getContentTypeCode());
            parameters.put("SubCategory", cmb.getContentCode());
            parameters.put("LoginAccess", cmb.getLoginAccessCode());
            parameters.put("ShortDescription", shortDescription);

            MIReportProcess.createEvent(null, "REPORTADMIN", "CATEDIT", parameters, sb.getPrsnBean().getIpPerson(), cmb.getContentManagementId(), sb.getOrgBean().getIpOrg(), sb.getRemoteHost(), cmb.getContentManagementId());

            // A null result means the category loaded; otherwise the errors are shown through
            // "failure".
            ActionErrors errors = MIAdminProcess.loadCategory(miForm);

            if (errors != null)
                {
                saveErrors( request, errors );
                saveToken(request);

                return mapping.findForward("failure");
                }

            action = "MIAdminCategoryEdit";
            }

        else if (action.equals("confirmDelete"))
            {
            // If the delete fails, the user stays on the list through "success" with the errors.
            ActionErrors errors = MIAdminProcess.deleteCategories(miForm, sb);

            if (errors != null)
                {
                saveErrors( request, errors );
                saveToken(request);

                return mapping.findForward("success");
                }
            else
                {
                // This session key makes the admin console open on its categories section.
                session.setAttribute("ADMIN_CONSOLE_OPEN_SECTION_KEY", "CONTENT_CATEGORIES");
                action = "MIAdminConsole";
                }
            }
        else if (action.startsWith("topNav"))
            session.removeAttribute(mapping.getName());

        saveToken(request);

        logger.info("MIAdminCategoriesAction exiting with action: " + action);

        // An action that no branch handled is used as the forward name unchanged.
        return mapping.findForward(action);
        }
    }
