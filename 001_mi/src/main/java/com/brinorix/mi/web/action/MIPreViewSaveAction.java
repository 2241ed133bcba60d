/*
 * Struts action that checks the MIREPORT logon and then sets the form's snapshot start date from
 * the view's test SQL date-time, or clears it when that value is unset. It then forwards to
 * success without saving a token. A failed logon check forwards to the path the check returned,
 * with the session's errors.
 */
package com.brinorix.mi.web.action;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.util.AuthUtil;
import com.brinorix.util.Const;
import com.brinorix.util.DateStr;
import com.brinorix.util.i4DateTime;

import java.io.IOException;
import java.util.Calendar;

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
 * This action sets the snapshot start date of the form for a view preview.
 */
public final class MIPreViewSaveAction extends Action {
    private static final String revisionId = "$Id$";
    
    static Category logger = Category.getInstance(MIPreViewSaveAction.class.getName());

    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException {

        HttpSession session = request.getSession();

        logger.info("MIPreViewSaveAction entered");

        MIForm reportForm = (MIForm)form;

        SessionBean sess = (SessionBean)session.getAttribute("SessionData");
        if (sess == null) {
            sess = new SessionBean();
        }
        
        // On a failed check the start date is left untouched and the session's errors are copied
        // to the request.
        String checkLogonResult = AuthUtil.checkLogonFunction(sess, request, "MIREPORT");
        if (checkLogonResult != null) {
            saveErrors(request, sess.getErrors());
            return new ActionForward(checkLogonResult, false);
        }

        // Both null and a value equal to Const.BDZERO count as unset, so the form's start is
        // cleared rather than built from them.
        if (reportForm.getRvb().getTestSQLDateTime() != null && !Const.BDZERO.equals(reportForm.getRvb().getTestSQLDateTime())) {
        	// The stored value is converted with the GMT zone argument, and the resulting calendar
        	// is wrapped in a DateStr for the form's start field.
        	Calendar now = i4DateTime.getAsCalendar(reportForm.getRvb().getTestSQLDateTime(), "GMT");
        	reportForm.setStart(new DateStr(now));
        } else {
        	reportForm.setStart(null);
        }

        logger.info("MIPreViewSaveAction exiting");
        return  mapping.findForward("success");
    }
}
