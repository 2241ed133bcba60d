/*
 * Handles the MI administrator requests by turning the "action" request parameter into the name of
 * a Struts forward. Every request first passes a licence check, then a logon check, then the
 * Struts transaction-token check, and any failure returns before the form is used. Each branch
 * then fills the shared MIForm through MIAdminProcess, MIReportProcess or GeoPackProcess and
 * replaces the action with the name of the page to show. On a process error the branch saves the
 * errors, renews the token and forwards to "failure". After the token check, the token is saved
 * again before every return, so the next submit is accepted.
 */
package com.brinorix.mi.web.action;

import com.brinorix.adapter.LDAPAuthentication;
import com.brinorix.adapter.YFConfigAuthentication;
import com.brinorix.data.PersonSearchBean;
import com.brinorix.data.RefCodeUtilBean;
import com.brinorix.data.SessionBean;
import com.brinorix.interfaces.Authentication;
import com.brinorix.mi.process.GeoPackProcess;
import com.brinorix.mi.process.MIAdminProcess;
import com.brinorix.mi.process.MIReportProcess;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.util.AuthUtil;
import com.brinorix.util.BOFinder;
import com.brinorix.util.LDAPUtil;
import com.brinorix.util.LicenceControl;
import com.brinorix.util.OrgCache;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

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
 * Admin Action class used to execute MI requests, for administrators.
 */

public final class MIAdminAction extends Action {
	private static final String revisionId = "$Id: MIAdminAction.java,v 1.24 2014/06/20 02:06:14 jdoe Exp $";
	static Category log = Category.getInstance(MIAdminAction.class.getName());

	/**Constructs the MIAdminAction. */
	public MIAdminAction() {
		//do nothing
	}

	/**
	 * Returns one of four things: the path given by the logon check (not a redirect), the
	 * mapping's input page when the token is stale, "success" or "failure" with saved errors, or
	 * the forward named by the final action value, which must exist in the Struts mapping.
	 */
	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {

		String action = null;
		HttpSession session = request.getSession();

		log.info("MIAdminAction entered");

		//See if MI-only licence
		int invalid = 0;
		// Kept for the licence limits checked later in newSource and newClient.
		LicenceControl k = null;
		try {
			k = LicenceControl.getInstance();
		}
		catch (Exception e) {
			invalid = 1;			//invalid licence
		}
		if (k == null || !k.isValid()) {
			invalid = 1;  //invalid licence
		}

		// Always gives the checks below a bean; a bean created here is not put into the session.
		SessionBean sb = (SessionBean)session.getAttribute("SessionData");
		if (sb==null)
			sb = new SessionBean();

		String s = null;
		// With a bad licence only the plain logon check runs; otherwise the user must also hold
		// the MIREPORT function.
		if (invalid == 1) {
			//Licence problem, show error
			s = AuthUtil.checkLogon(sb, request, true);
		}
		else {
			//Only allow Admin function
			s = AuthUtil.checkLogonFunction(sb, request, "MIREPORT");
		}
		// A non-null result is a forward path, and the errors collected in the session bean are
		// shown there.
		if (s!=null) {
			saveErrors(request, sb.getErrors());
			return new ActionForward(s, false);
		}
		// A stale or missing token gets a new token and a return to the input page with
		// error.transaction.token, so the same form can be sent again.
		if (!isTokenValid(request)) {
			ActionErrors errors = new ActionErrors();
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.transaction.token"));
			saveErrors(request, errors);
			resetToken(request);
			saveToken(request);
			return new ActionForward(mapping.getInput());
		}

		MIForm myForm = (MIForm) form;
		action = request.getParameter("action");
		ActionErrors errors;
		log.debug("==> Requested action: " + action);

		if (action.equals("categories")) {
			errors = MIAdminProcess.loadCategories(myForm, sb, sb);
			if (errors != null) {
				saveErrors(request, errors);
				saveToken(request);
				return mapping.findForward("failure");
			}
			action = "MIAdminCategories";
		}
		else if (action.equals("newGroup")) {
			//See if LDAP authentication selected
			boolean isLDAP = false;
			// isLDAP becomes true when the default Authentication is LDAP, or when it is the
			// config-based one and the primary org's AUTHTYPE parameter is "LDAP". Any exception
			// leaves it false, so no LDAP group list is built.
			try {
				//Check default authentication
				Authentication auth =
						(Authentication) BOFinder.getInstance().find(Authentication.class.getName());
				if (auth instanceof LDAPAuthentication) {
					//Global LDAP
					isLDAP = true;
				}
				else if (auth instanceof YFConfigAuthentication) {
					//See if LDAP used for current org
					String v = OrgCache.getInstance().getOrgParm(myForm.getIpPrimaryOrg(),  "AUTHTYPE");
					if ("LDAP".equals(v))
						//Org LDAP
						isLDAP = true;
				}
			}
			catch (Exception e) {
				//Ignore
			}
			if (isLDAP) {
				//LDAP - read groups
				Map groups = LDAPUtil.ListGroups(myForm.getIpPrimaryOrg());
				ArrayList<RefCodeUtilBean> refCodes = new ArrayList<RefCodeUtilBean>();
				Iterator<String> it = null;
				// Each map key (a DN) and its value become one RefCodeUtilBean, in the map's key
				// order.
				for (it = groups.keySet().iterator(); it.hasNext();) {
					String dn = it.next();
					String v = (String)groups.get(dn);
					RefCodeUtilBean bean = new RefCodeUtilBean(null, dn, v);
					refCodes.add(bean);
				}

				myForm.setLdapGroups(refCodes);
			}

			//Read groups
			errors = MIAdminProcess.loadAdminGroups(myForm);
			if (errors != null) {
				saveErrors( request, errors);
				saveToken( request);
				return ( mapping.findForward("failure"));
			}

			//Clear current group
			myForm.setAgb(null);
			action = "MIAdminGroupsEdit";
		}
		else if (action.equals("userSearch")) {
			//Load users
			errors = MIAdminProcess.loadUsers(myForm, sb);
			if (errors != null) {
				saveErrors( request, errors);
				saveToken( request);
				return ( mapping.findForward("failure"));
			}
			//Always sort by Name
			myForm.setSortCode("LASTNAME");

			//Sort results
			errors = MIAdminProcess.sortUsers(myForm);
			if (errors != null) {
				saveErrors( request, errors);
				saveToken( request);
				return ( mapping.findForward("failure"));
			}
			
			//Only show people where first/last name STARTS with Search String
			StringTokenizer st = new StringTokenizer(myForm.getSearchString(), ",");
			String s1 = null;
			String s2 = null;
			if ( st.hasMoreTokens() ) s1 = st.nextToken().trim();
			if ( st.hasMoreTokens() ) s2 = st.nextToken().trim();

			PersonSearchBean r;
			ArrayList<PersonSearchBean> searchResults = new ArrayList<PersonSearchBean>();

			for ( int i = 0; i < myForm.getUserList().size(); i++ ) {
				r = (PersonSearchBean) myForm.getUserList().get(i);
				if ( s1 == null )
					searchResults.add(r);
				else if ( s2 == null ) {
					// With one term, a user matches when either non-blank name starts with it,
					// ignoring case. For example, "jo" matches first name "John" or last name
					// "Jones". Users with both names null are skipped.
					if ( r.getFirstName() == null && r.getLastName() == null ) continue;

					if ( r.getFirstName() != null && r.getLastName() != null &&
							r.getFirstName().trim().length() > 0 && r.getLastName().trim().length() > 0 ) {
						// here we have both first and last names
						if ( r.getFirstName().toUpperCase().startsWith(s1.toUpperCase()) ||
								r.getLastName().toUpperCase().startsWith(s1.toUpperCase()) ) 
							searchResults.add(r);
					}
					else if ( r.getFirstName() != null && r.getFirstName().trim().length() > 0 ) {
						// here we have first name only
						if ( r.getFirstName().toUpperCase().startsWith(s1.toUpperCase()) )
							searchResults.add(r);
					}
					else if ( r.getLastName() != null && r.getLastName().trim().length() > 0 ) {
						// here we have last name only
						if ( r.getLastName().toUpperCase().startsWith(s1.toUpperCase()) )
							searchResults.add(r);
					}
	
				}
				else {
					// With two terms, the first is matched against the last name and the second
					// against the first name, so "Smith, Jo" matches John Smith. A user with only
					// a last name matches on the last name alone, and a user with only a first
					// name never matches.
					if ( r.getFirstName() == null && r.getLastName() == null ) continue;

					// here we have first name, last name
					if ( r.getFirstName() != null && r.getLastName() != null &&
							r.getFirstName().trim().length() > 0 && r.getLastName().trim().length() > 0) {
						if ( r.getLastName().toUpperCase().startsWith(s1.toUpperCase()) &&
								r.getFirstName().toUpperCase().startsWith(s2.toUpperCase()) )
							searchResults.add(r);
					}
					else if ( r.getLastName() != null && r.getLastName().trim().length() > 0 ) {
						if ( r.getLastName().toUpperCase().startsWith(s1.toUpperCase()) )
							searchResults.add(r);							
					}
				}
			}

			// The prefix-filtered list is stored before filterUsers runs on it, with a flag for
			// whether the session holds RESTRICTROLES.
			myForm.setSearchResults(searchResults);

			//Filter users
			errors = MIAdminProcess.filterUsers(myForm, sb.hasFunction("RESTRICTROLES"));
			if (errors != null) {
				saveErrors( request, errors);
				saveToken( request);
				return ( mapping.findForward("failure"));
			}

			//Reset paging
			myForm.setPageStart(0);
			// The result list has changed, so paging restarts at the first row and earlier
			// check-box selections are dropped.
			myForm.setChk(null);
		}
		else if (action.equals("newSource")) {
			//Clear selections
			myForm.setReportChk(null);
			myForm.setChk(null);

			//Ensure allowed access to data source maintenance (DATASOURCE or DATASOURCEADMIN)
			if (!sb.getCurrRole().isCRUD("DATASOURCE", "C") &&
					!sb.getCurrRole().isCRUD("DATASOURCEADMIN", "C")) {
				// Reached only when the role has create rights on neither DATASOURCE nor
				// DATASOURCEADMIN. This refusal, like the licence refusals below, forwards to
				// "success" rather than "failure".
				errors = new ActionErrors();
				errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.reports.source.noaccess.create"));
				saveErrors(request, errors);
				saveToken(request);
				return mapping.findForward("success");
			}

			//Ensure maximum number of data sources not exceeded (if set)
			try {
				// Applies the licence limit on data sources to the org being administered. If the
				// licence check throws, the missing/invalid licence error is shown instead.
				if (!k.isNewDataSourceAllowed(sb.getPersonSearchIpOrg())) {
					errors = new ActionErrors();
					errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.licence.datasource"));
					saveErrors(request, errors);
					saveToken(request);
					return mapping.findForward("success");
				}
			}
			catch (Exception e1) {
				//Problem with licence - display error
				errors = new ActionErrors();
				errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.licence.missing.invalid"));
				saveErrors(request, errors);
				saveToken(request);
				return mapping.findForward("success");
			}

			//Default values for source
			myForm.setRvsb(null);
			// The reset bean gets the org and the default codes for a new relational source, and
			// any stored password is cleared.
			myForm.getRvsb().setIpOrg(sb.getPersonSearchIpOrg());
			myForm.getRvsb().setDatabaseTypeCode("RDBMS");
			myForm.getRvsb().setConnectionTypeCode("GENERICUSER");
			myForm.getRvsb().setCloseSessionCode("ENDOFSESSION");
			myForm.getRvsb().setAuthenticateTypeCode("SYSTEM");
			myForm.setPassword(null);

			myForm.setTextEdit(-1);
			action = "MIDataSourceEdit";
		}
		else if (action.equals("newView")) {
			//Load data sources
			errors = MIReportProcess.loadDataSources(myForm, sb);
			if (errors != null) {
				saveErrors( request, errors);
				saveToken( request);
				return ( mapping.findForward("failure"));
			}

			//Clear selections
			myForm.setReportChk(null);
			myForm.setChk(null);

			//Ensure allowed access to view layout maintenance (DATAVIEW or DATASOURCEADMIN)
			if (!sb.getCurrRole().isCRUD("DATAVIEW", "C") &&
					!sb.getCurrRole().isCRUD("DATASOURCEADMIN", "C")) {
				errors = new ActionErrors();
				errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.reports.view.noaccess.create"));
				saveErrors(request, errors);
				saveToken(request);
				return mapping.findForward("success");
			}

			//Load groups
			errors = MIReportProcess.loadGroups(null, myForm);
			if (errors != null) {
				saveErrors( request, errors);
				saveToken( request);
				return ( mapping.findForward("failure"));
			}

			//Blank bean to ensure save will create new
			myForm.setRvb(null);
			myForm.setTextEdit(-1);
			action = "MIViewInitial";
		}
		else if (action.equals("newCategory")) {
			//Set edit row to new entry
			myForm.setEdit(-1);
			action = "MIAdminCategoryEdit";
		}
		else if (action.equals("roles") || action.equals("newUser")) {

			//Roles only Tab, or the role choice of a new user
			errors = MIAdminProcess.loadRoles(myForm, sb);
			if (errors != null) {
				saveErrors(request, errors);
				saveToken(request);
				return mapping.findForward("failure");
			}
			// "newUser" keeps its own name as the forward, while "roles" is mapped to the
			// MIAdminRoles page.
			if (action.equals("roles"))
				action = "MIAdminRoles";
		}
		else if (action.equals("newClient")) {
			// Adding a client needs create rights on CLIENTORGS.
			if (!sb.getCurrRole().isCRUD("CLIENTORGS", "C")) {
				errors = new ActionErrors();
				errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.logon.invalid.function"));
				saveErrors(request, errors);
				saveToken(request);
				return mapping.findForward("success");
			}

			//Check number of current clients vs maximum allowed
			int max = 0;
			// Both counts stay 0 if any step throws, such as a missing or non-numeric "Clients"
			// feature, and max 0 gives the no-client message. For example, with a feature of "5",
			// five clients is refused and four goes on.
			int cur = 0;
			try {
				String s1 = k.getFeature("Clients");
				max = Integer.parseInt(s1);
				cur = k.getClients().intValue();
			}
			catch (Exception e) {
				//Ignore
			}
			if (max <= 0) {
				errors = new ActionErrors();
				errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("mi.text.licence.noclient.msg"));
				saveErrors(request, errors);
				saveToken(request);
				return mapping.findForward("success");
			}
			else if (cur >= max) {
				errors = new ActionErrors();
				errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("mi.text.licence.nomoreclients.msg"));
				saveErrors(request, errors);
				saveToken(request);
				return mapping.findForward("success");
			}

			//Check Client Org allowance
			try {
				// The current org's CLIENTORGS parameter must be "YES", and this refusal goes to
				// "failure". If reading the parameter throws, the error is ignored and the add
				// goes ahead.
				String s1 = OrgCache.getInstance().getOrgParm(sb.getOrgBean().getIpOrg(), "CLIENTORGS");
				if (!"YES".equals(s1)) {
					//Not allowed - error
					errors = new ActionErrors();
					errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("mi.text.client.orgs.disabled"));
					saveErrors(request, errors);
					saveToken(request);
					return mapping.findForward("failure");  //Display the error
				}
			}
			catch (Exception e) {
				//Ignore
			}
			action = "MIClientAdd";
		}
		else if ("upload".equals(action)) {
			//Upload geopack file
			errors = GeoPackProcess.uploadGeoPackFile(myForm);
			// Upload errors are saved, but the flow still goes on to the admin console, opened on
			// the Geo Pack Manager section through a session attribute.
			if (errors != null) {
				saveErrors(request, errors);
			}
			
			// Open Admin Console on Geo Pack Manager
			session.setAttribute("ADMIN_CONSOLE_OPEN_SECTION_KEY", "GEO_PACK_MANAGER");
			
			// Go to Admin Console
			action = "MIAdmin";
		}
		else {
			// Any other action is passed through as the forward name. A "topNav" action drops the
			// session-scoped form stored under the mapping's name.
			if (action.startsWith("topNav")) {
				//Top navigation - clear form so returns whatever top Tab clicked
				session.removeAttribute(mapping.getName());
			}

			// The LDAP group list is kept only for the MIAdminConsole and MIClients pages.
			if (!"MIAdminConsole".equals(action) && !"MIClients".equals(action))
				//Clear LDAP groups
				myForm.setLdapGroups(null);
		}

		//Return token to prevent double-inserts
		saveToken(request);

		log.info("MIAdminAction exiting with action: " + action);
		// By this point action holds a forward name rather than the request's command.
		return (mapping.findForward(action));
	}
}
