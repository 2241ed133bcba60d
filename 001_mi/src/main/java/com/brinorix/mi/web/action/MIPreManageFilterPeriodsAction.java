/*
 * Struts page-load action for managing filter periods. It checks logon and access to the
 * MANAGEFILTERPERIOD function, then fills the form's chk array with the ids of every active
 * single, between and between-time period for the form's primary org. A failed access check
 * forwards to the path AuthUtil returns, an exception while reading periods forwards to "failure",
 * and otherwise a refresh token is saved before "success".
 */
package com.brinorix.mi.web.action;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.util.PredefDateUtil;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.util.AuthUtil;

import java.io.IOException;
import java.util.ArrayList;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * PageLoad handler for controller MIPreManageFilterPeriodsAction
 *
 */
public final class MIPreManageFilterPeriodsAction extends Action
{
    private static final String cvsVersion = "$Id: MIPreManageFilterPeriodsAction.java,v 1.5 2011/10/11 00:24:21 rlee Exp $";

    private static Logger log = Logger.getLogger(MIPreManageFilterPeriodsAction.class.getName());

    public ActionForward execute
    (ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            HttpServletResponse response)

    throws IOException, ServletException
    {
        // Extract attributes and parameters we will jeed
        String af = null;
        HttpSession session = request.getSession();

        log.info("MIPreManageFilterPeriodsAction entered");

        // Get Session Bean
        SessionBean sBean = (SessionBean) session.getAttribute("SessionData");
        if (sBean == null)
            sBean = new SessionBean();

        af = null;

        // Check access to the MANAGEFILTERPERIOD function
        af = AuthUtil.checkLogonFunction(sBean, request, "MANAGEFILTERPERIOD");

        // If invalid
        if (af != null) {
            // Login or Popup Error
            saveErrors(request, sBean.getErrors());
            return (new ActionForward(af, false));
        }

        MIForm mForm = (MIForm) form;

        // Clearing chk first means a failure while loading leaves it null rather than holding
        // selections from an earlier request.
        mForm.setChk(null);

        //build the chk array from the keys of all active periods
        try
        {
        	ArrayList<String> keys = new ArrayList<String>();
        	// Keys from the three maps are appended in order (single, between, between-time) with
        	// no de-duplication, so 2 single, 1 between and 0 time periods give a 3-element array.
        	keys.addAll( PredefDateUtil.getInstance().getActiveSinglePeriods(mForm.getIpPrimaryOrg()).keySet() );
        	keys.addAll( PredefDateUtil.getInstance().getActiveBetweenPeriods(mForm.getIpPrimaryOrg()).keySet());
        	keys.addAll( PredefDateUtil.getInstance().getActiveBetweenTimePeriods(mForm.getIpPrimaryOrg()).keySet());
        	
        	// The array is sized to the list, so toArray fills it in place.
        	String[] periodId = new String[keys.size()];
        	keys.toArray(periodId);
        	mForm.setChk(periodId);
		}
        catch (Exception e)
		{
			e.printStackTrace();

			// This path saves neither errors nor a token.
			return (mapping.findForward("failure"));
		}

        saveToken(request);

        log.info("MIPreManageFilterPeriodsAction exiting");

        return (mapping.findForward("success"));
    }
}
