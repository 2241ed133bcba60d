package com.brinorix.mi.web.action;

import com.brinorix.data.SessionBean;
import com.brinorix.util.AuthUtil;
import com.brinorix.util.LicenceControl;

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
 * Action for the image uploader window.
 */
public final class MIPreImageUploadIEAction extends Action
{

        static Category log        = Category.getInstance(MIPreImageUploadIEAction.class.getName());

        /**
         * Only checks access for the uploader window and does no form work.
         */
        public ActionForward execute(ActionMapping mapping, ActionForm form, // --------------------------
                        HttpServletRequest request, HttpServletResponse response)
                        throws IOException, ServletException {

                // Extract attributes and parameters we will jeed
                String af = null;
                HttpSession session = request.getSession();

                log.info("MIPreImageUploadIEAction entered");

                // Do we need to do the License Control Check?
                boolean licChk = false;
                LicenceControl lc = null;
                try {
                        // Failing to get the licence counts as an invalid licence.
                        lc = LicenceControl.getInstance();
                } catch (Exception e) {
                        licChk = true;
                }

                // If invalid then set boolean
                if (!lc.isValid())
                        licChk = true;

                // Check Permissions - If not allowed to see page we will be logged
                // on or popup error
                af = null;
                // Get Session Bean
                SessionBean sBean = (SessionBean) session
                                .getAttribute("SessionData");
                if (sBean == null)
                        sBean = new SessionBean();

                af = null;
                // With a bad licence only a logon is needed, not the MIREPORT function.
                if (licChk) // If Bad licence no not display and don't care,
                        // just allow access - But force logon
                        af = AuthUtil.checkLogon(sBean, request, true);
                else
                        // With a valid licence check access to the MIREPORT function
                        af = AuthUtil.checkLogonFunction(sBean, request, "MIREPORT");

                // If invalid
                if (af != null) {
                        // Login or Popup Error
                        saveErrors(request, sBean.getErrors());
                        // Unlike the data source summary page, a failed check here redirects the
                        // client.
                        return new ActionForward(af, true);
                }

                log.info("MIPreImageUploadIEAction exiting");
                return (mapping.findForward("success"));
        }
}
