package com.brinorix.mi.web.action;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.util.AuthUtil;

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
 * Action Class for loading Report Delivery Rules page
 */
public final class MIPreDeliveryRulesAction extends Action
{
    private static final String                  cvsVersion = "$Id: MIPreDeliveryRulesAction.java,v 1.3 2008/07/15 04:17:39 mjones Exp $";

        static Category log        = Category.getInstance(MIPreDeliveryRulesAction.class.getName());

        /**
         * Checks logon against MIREPORT with the popup variant, then resets the delivery rule
         * selections on the form.
         */
        public ActionForward execute(ActionMapping mapping, ActionForm form, // --------------------------
                        HttpServletRequest request, HttpServletResponse response)
                        throws IOException, ServletException {

                // Extract attributes and parameters we will jeed
                String af = null;
                HttpSession session = request.getSession();

                log.info("MIPreDeliveryRulesAction entered");

                // Check Permissions - If not allowed to see page we will be logged
                // on or popup error
                af = null;
                // Get Session Bean
                SessionBean sBean = (SessionBean) session
                                .getAttribute("SessionData");
                if (sBean == null)
                        sBean = new SessionBean();

                // The popup variant of the check is used here, unlike the plain logon function
                // check on the other pages.
                af = AuthUtil.checkLogonFunctionPopup(sBean, request, "MIREPORT");

                // If invalid
                if (af != null) {
                        // Login or Popup Error
                        saveErrors(request, sBean.getErrors());
                        // False forwards to the returned path on the server.
                        return new ActionForward(af, false);
                }

                MIForm miForm = (MIForm) form;

                // Clear the session variables for we are starting from the beginning
                miForm.setFilter(null);
                miForm.setReportChk(null);
                // Edit is reset to -1 along with the filter and checkbox selections so nothing
                // from an earlier visit is still marked.
                miForm.setEdit(-1);

                log.info("MIPreDeliveryRulesAction exiting");
                return (mapping.findForward("success"));
        }
}
