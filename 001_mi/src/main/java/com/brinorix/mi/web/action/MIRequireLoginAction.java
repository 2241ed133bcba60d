package com.brinorix.mi.web.action;

import com.brinorix.data.OrganisationDisplayBean;
import com.brinorix.ip.web.form.LogonForm;
import com.brinorix.mi.process.MIClientProcess;
import com.brinorix.util.ActionErrorsException;

import java.io.IOException;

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
 * Asks the visitor to log on before an address that needs a logged on user (a report, dashboard,
 * storyboard or timeline link) is served. The action that needs the logon keeps the address in
 * the session under {@link #URL_KEY}, with the organisations the address names under
 * {@link #PRIMARYORG_KEY} and {@link #CLIENTORG_KEY}, and forwards "authenticate" here. The logon
 * page is shown for those organisations; once the logon action has logged the user on it sets
 * {@link #AUTHENTICATED_KEY} and sends the user back to the saved address, whose action then
 * drops these session entries.
 */
public final class MIRequireLoginAction extends Action {

	private static Logger logger = Logger.getLogger(MIRequireLoginAction.class.getName());

	/** Session key of the address to go back to after logon (String). */
	public static final String URL_KEY = MIRequireLoginAction.class.getName() + ".URL";

	/** Session key of the primary organisation the address names (Integer). */
	public static final String PRIMARYORG_KEY = MIRequireLoginAction.class.getName() + ".PrimaryOrg";

	/** Session key of the client organisation the address names (Integer). */
	public static final String CLIENTORG_KEY = MIRequireLoginAction.class.getName() + ".ClientOrg";

	/** Session key of the flag (Boolean.TRUE) set when the user has logged on for the saved address. */
	public static final String AUTHENTICATED_KEY = MIRequireLoginAction.class.getName() + ".Authenticated";

	public MIRequireLoginAction() {}

	public ActionForward execute(
			ActionMapping mapping,
			ActionForm form,
			HttpServletRequest request,
			HttpServletResponse response)
	throws IOException, ServletException {

		logger.info("MIRequireLoginAction entered");
		HttpSession session = request.getSession();

		LogonForm logonForm = (LogonForm) form;
		logonForm.setPassword(null);

		// the user logs on to the organisations the saved address names
		Integer primaryOrg = (Integer) session.getAttribute(PRIMARYORG_KEY);
		Integer clientOrg = (Integer) session.getAttribute(CLIENTORG_KEY);
		if (primaryOrg != null) {
			logonForm.setOrg(primaryOrg);
		}
		logonForm.setClientReferenceId(null);
		if (primaryOrg != null && clientOrg != null && !clientOrg.equals(primaryOrg)) {
			try {
				for (OrganisationDisplayBean client : MIClientProcess.loadClientOrgs(null, primaryOrg, false)) {
					if (clientOrg.equals(client.getIpOrg())) {
						logonForm.setClientReferenceId(client.getInternalReferenceId());
						break;
					}
				}
			} catch (ActionErrorsException e) {
				// the user can still give the client reference on the logon page
				logger.error("Client organisations of " + primaryOrg + " could not be loaded: " + e.getErrorText());
			}
		}

		saveToken(request);

		logger.info("MIRequireLoginAction exiting");
		return mapping.findForward("success");
	}
}
