package com.brinorix.mi.web.action;

import com.brinorix.data.SessionBean;
import com.brinorix.data.TaskScheduleBean;
import com.brinorix.mi.data.ReportBroadcastBean;
import com.brinorix.mi.process.MIAdminProcess;
import com.brinorix.mi.process.ReportBroadcastProcess;
import com.brinorix.mi.servlet.TaskScheduler;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.util.AuthUtil;
import com.brinorix.util.UtilInteger;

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
 * Action class for the Manage Report Broadcast Schedules feature
 * The schedule changing portions of the manage
 * report broadcast schedules feature service the
 * MIAdminSchedule.jsp page.
 */
public final class MIAdminScheduleEditAction extends Action {
//*****************************************************************************************************
  private static final String revisionId = "$Id: MIAdminScheduleEditAction.java,v 1.4 2013/10/04 03:49:39 jdoe Exp $";

  static Category logger = Category.getInstance(MIAdminScheduleEditAction.class.getName());
    
//*****************************************************************************************************
  /**
   * <code>execute</code> method overrides the standard <code>execute</code> in Struts. Retrieves the
   * task schedule information for the schedule requested for editing.
   * 
   * @param mapping  The ActionMapping used by MIFormAction to select this action instance.
   * @param form     The ActionForm for this action (MIForm).
   * @param request  The HTTP Request we are processing.
   * @param response The HTTP Response we are processing.
   * 
   * @return         The forward to surface or resolve event.
   */
  public ActionForward execute(ActionMapping mapping,  ActionForm form, HttpServletRequest request, HttpServletResponse response) 
     throws IOException, ServletException {

    ActionForward af = null;
    HttpSession session = request.getSession();
    
    logger.info("MIAdminScheduleEditAction entered");

    // get the session variable and create it if it doesn't exist.
    SessionBean sb = (SessionBean)session.getAttribute("SessionData");
    if (sb == null) sb = new SessionBean();

    // check for valid session. redirect to desired page if not. Check permission to it.
    String redirect = AuthUtil.checkLogonFunction(sb, request, "ORGCONFIG");
    
    // user does not have correct permissions
    if (redirect != null) {
      saveErrors(request, sb.getErrors());
      return new ActionForward(redirect, false);
    }
    
    /*
     * isTokenValid = True 	:The user's session is valid and the token matches what was sent.
     * 				= False 	:The user's session is new.
     * 						:The token in the form does not match the one in the session.
     * 						:The variable [TOKEN_KEY] is not in the form. 
     */
    if (!isTokenValid(request)) {
      ActionErrors ae = new ActionErrors();
      ae.add(ActionErrors.GLOBAL_MESSAGE,new ActionError("error.transaction.token"));
      saveErrors(request, ae);
      resetToken(request);
      saveToken(request);
      // After a token mismatch a fresh token is stored, so the re-shown input page can be
      // submitted once more.
      return new ActionForward(mapping.getInput());
    }

    MIForm dynagrid = (MIForm) form;

    String reqAction = request.getParameter("action");
    logger.debug("==> Requested action: " + reqAction);

    // if user selected cancel, go back to the schedule list without
    // saving anything
    if (reqAction.equals("cancel")) {
      // Cancel drops the working schedule bean, so the next edit starts from stored data.
      dynagrid.setSwb(null);
      reqAction = "MIAdminSchedule";
    } else if (reqAction.equals("save")) {
      // consolidate the schedule information in preparation to save.
      dynagrid.getSwb().consolidate();
      // get the scheduler bean
      TaskScheduleBean  tsb = dynagrid.getSwb().getTsb();
      // if this is a broadcast, update the broadcast before checking
      // if it is a valid schedule
      if ("BROADCAST".equals(tsb.getScheduleSubjectCode()) &&
    	  "BROADCASTID".equals(tsb.getScheduleUnitCode())) {
        // get broadcast bean. Same updates to broadcast and broadcast schedule bean
        ReportBroadcastBean rbb = (ReportBroadcastBean)dynagrid.getBcMap().get(tsb.getScheduleUnitId());
        // The broadcast takes its start and end dates from the form's date fields, and
        // updateBroadcast runs before the schedule validity check, so it runs even when the
        // schedule is then rejected.
        rbb.setStartDate(dynagrid.getStart().getDate());
        rbb.setEndDate(dynagrid.getEnd().getDate());
        dynagrid.setBroadcast(rbb);
        dynagrid.setSchedule(tsb);
        ReportBroadcastProcess.updateBroadcast(rbb, tsb, sb.getPrsnBean().getIpPerson());
      }

      // make sure the schedule is valid
      if (!TaskScheduler.getInstance().isScheduleValid(tsb)) {
        ActionErrors ae = new ActionErrors();
        ae.add(ActionErrors.GLOBAL_MESSAGE,new ActionError("error.reports.schedule.invalid"));
        saveErrors(request, ae);

        // save token to prevent duplicate form submission.
        saveToken(request);

        // An invalid schedule goes to the "success" forward with an error, not to "failure". The
        // working schedule stays on the form so the user can correct it.
        return mapping.findForward("success");
      }

      // The minimum interval applies only to broadcast schedules whose frequency is in minutes.
      // Other frequency types go straight to the save.
      if ("BROADCAST".equals(tsb.getScheduleSubjectCode()) &&
      		"MINUTES".equals(tsb.getFrequencyTypeCode())) {
      	try {
      		String minBMinutes = ReportBroadcastProcess.getMinimumBroadcastMinutes(sb);
	    		if (minBMinutes != null && minBMinutes.length() > 0) {
	    			// The parsed minimum is compared with the frequency unit. For example, a
	    			// minimum of "15" rejects 10 minutes and accepts 15. The default passed for a
	    			// setting that cannot be parsed is 0.
	    			int minBMinutesInt = UtilInteger.TryParse(minBMinutes, Integer.valueOf(0));
	    			if (tsb.getFrequencyUnit() < minBMinutesInt) {
	            ActionErrors ae = new ActionErrors();
	            ae.add(ActionErrors.GLOBAL_MESSAGE,new ActionError("mi.text.minuteslessthanmin"));
	            saveErrors(request, ae);

	            // save token to prevent duplicate form submission.
	            saveToken(request);

	            return mapping.findForward("success");
	    			}
	    		}
    		} catch (Exception e) {
      		// A failure while reading or checking the minimum is only logged, and the save goes
      		// ahead without the check.
      		logger.error(e.getMessage());
    		}
      }

      // save the scheduler information
      ActionErrors ae = MIAdminProcess.saveTaskSchedule(tsb);
      if (ae != null) {
        saveErrors(request, ae);

        // save token to prevent duplicate form submission.
        saveToken(request);

        // Errors from the save itself go to the "failure" forward, unlike validation errors.
        return mapping.findForward("failure");
      }
      reqAction = "MIAdminSchedule";
    } else if (reqAction.startsWith("topNav")) {
      // The form bean is held in the session under the mapping name, so removing that attribute
      // discards the form when the user leaves through the top navigation.
      session.removeAttribute(mapping.getName());
    }

    // save token to prevent duplicate form submission.
    saveToken(request);

    logger.info("MIAdminScheduleEditAction exiting with action: " + reqAction);

    // The forward name is the action value itself. Cancel and a successful save are rewritten to
    // MIAdminSchedule, and any other value must match a forward in the mapping.
    return mapping.findForward(reqAction);
  }

// END OF CLASS *******************************************************************************
}
