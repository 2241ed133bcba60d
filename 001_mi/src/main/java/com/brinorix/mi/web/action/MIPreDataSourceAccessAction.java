package com.brinorix.mi.web.action;

import com.brinorix.data.AccessLevelBean;
import com.brinorix.data.PersonBean;
import com.brinorix.data.PersonSearchBean;
import com.brinorix.data.SessionBean;
import com.brinorix.mi.process.MIAdminProcess;
import com.brinorix.mi.process.MIGroupProcess;
import com.brinorix.mi.process.MIReportProcess;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.process.PersonProcess;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.AuthUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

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
 * Action to prepare the data source access screen. It clears the access entry fields and loads the
 * people and groups in the form's access level list into the access map, flagging those without
 * data source access in a warning map.
 */

public final class MIPreDataSourceAccessAction extends Action {
	/** Used to test against CVS */
	private static final String revisionTag = "$Id: MIPreDataSourceAccessAction.java,v 1.8 2013/09/25 23:57:55 rroe Exp $";

	/** Category for logging */
	static Category logger = Category
			.getInstance(MIPreDataSourceAccessAction.class.getName());

	/**
	 * Loads the access details of the data source into the form.
	 * 
	 * @param mapping
	 *            The ActionMapping
	 * @param form
	 *            The ActionForm
	 * @param request
	 *            Interface to server request
	 * @param response
	 *            Interface to server response
	 * 
	 * @exception throws
	 *                IOException, ServletException
	 * 
	 * @return the forward to be made
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		Object doubleEverSubmittedCheck = null; // for preventing back button
												// pressed and then a save
												// actioned

		HttpSession session = request.getSession();

		logger.info("MIPreDataSourceAccessAction entered");

		// handle case where the SSBean is not in the session (i.e. session
		// timeout)
		SessionBean sBean = (SessionBean) session
				.getAttribute("SessionData");
		if (sBean == null) {
			sBean = new SessionBean();
		}

		// Check the user is logged in
		String logon = AuthUtil.checkLogonFunction(sBean, request, "MIREPORT");
		if (logon != null) {
			this.saveErrors(request, sBean.getErrors());
			return new ActionForward(logon, false);
		}

		// Get the report form
		MIForm report = (MIForm) form;

		// Clean up Data Source objects
		report.setAccessName(null);
		report.setAccessIpPerson(null);
		
		report.setAlb(null);
		report.getAlb().setAccessSubjectCode("PERSON");

		report.setEntityId(null);
		report.setChk(null);
		report.setEdit(-1);

		// Subjects without access to the data source are flagged with a warning
		Map warningMap = new HashMap();
		PersonSearchBean psSearch = null;
		boolean hasSourceAccess = false;
		for (AccessLevelBean alb: report.getAccessLevelList()) {
			try {
				hasSourceAccess = MIAdminProcess.checkDataSourceAccess(report.getIpPrimaryOrg(), alb.getAccessGroupId());
				if ("PERSON".equals(alb.getAccessSubjectCode())) {
					PersonBean pBean = new PersonBean();
					PersonProcess.loadPerson(null, alb.getAccessGroupId(), pBean);
					psSearch = new PersonSearchBean(pBean);
					final String email = MIReportProcess.loadEmailAddress(null, pBean.getIpPerson());
					psSearch.setEmailAddress(email);
				} else {
					try {
						final String groupName =
								MIGroupProcess.loadGroupName(null, alb
										.getAccessGroupId());
						psSearch = new PersonSearchBean();
						psSearch.setFullName(groupName);
						psSearch.setIpPerson(alb.getAccessGroupId());
						psSearch.setSubjectType("GROUP");
					} catch (Exception e) {
						logger.error(e, e);
						continue;
					}
				}
				report.getAccessMap().put(psSearch.getIpPerson(), psSearch);
				if (!hasSourceAccess){
					warningMap.put(alb.getAccessGroupId(), Boolean.TRUE);
				}
			} catch (ActionErrorsException ex) {
				this.saveErrors(request, ex.getErrors());
				this.saveToken(request);
				return (mapping.findForward("failure"));
			}
		}
		report.setWarningMap(warningMap);

		this.saveToken(request);

		logger.info("MIPreDataSourceAccessAction exiting");
		// Returns to screen
		return (mapping.findForward("success"));
	}
}
