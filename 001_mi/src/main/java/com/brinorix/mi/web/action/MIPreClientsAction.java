/*
 * Prepares the client organisations list page. After the licence-dependent logon check, it gates
 * access on the licence's Clients feature and on client orgs being enabled in the org cache. It
 * decides whether authentication is LDAP-based, either directly or through the primary org's
 * AUTHTYPE parameter, and loads LDAP groups into the form if so. It then loads and sorts the
 * client orgs for the primary org and resets search, paging and per-user state. Each refusal saves
 * errors and a token and forwards to "failure".
 */
package com.brinorix.mi.web.action;

import com.brinorix.adapter.LDAPAuthentication;
import com.brinorix.adapter.YFConfigAuthentication;
import com.brinorix.data.SessionBean;
import com.brinorix.interfaces.Authentication;
import com.brinorix.mi.process.MIAdminProcess;
import com.brinorix.mi.process.MIClientProcess;
import com.brinorix.mi.util.ClientOrgComparator;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.AuthUtil;
import com.brinorix.util.BOFinder;
import com.brinorix.util.LicenceControl;
import com.brinorix.util.OrgCache;

import java.io.IOException;
import java.util.Collections;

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

public final class MIPreClientsAction extends Action
{
    private static final String rcsVersion = "$Id: MIPreClientsAction.java,v 1.5 2014/07/21 06:19:55 devtwo Exp $";

    /**
     * Log4j logging instance.
     */
    static Category log = Category.getInstance( MIPreClientsAction.class.getName() );

    /**
     * Forwards control based on the logon status
     *
     * Pick up the request and forward information to forwarding object
     *
     */
    public ActionForward execute( ActionMapping mapping,
                                  ActionForm form,
                                  HttpServletRequest request,
                                  HttpServletResponse response )
      throws IOException, ServletException
    {
		ActionForward afReturn = null;
		HttpSession session = request.getSession();

		log.info("MIPreClientsAction entered");
		String strAction = "";
        int iRSCount  = 0;

  	    LicenceControl lc = null;

		try
		{
			lc  = LicenceControl.getInstance();
		}
		catch ( Exception ex )
		{
			// problem getting licence
		}

		// get the global authority
		SessionBean psb = (SessionBean) session.getAttribute("SessionData");
		if ( psb == null )
		{
			psb = new SessionBean();
		}

		// An invalid licence limits the check to plain logon; a valid one checks the CLIENTORGS
		// function.
		if ( ! lc.isValid() )
		{
			strAction = AuthUtil.checkLogon( psb, request, true );
		}
		else
		{
			strAction = AuthUtil.checkLogonFunction( psb, request, "CLIENTORGS" );
		}
		if ( strAction != null )
		{
			saveErrors( request, psb.getErrors() );
			return new ActionForward( strAction, false );
		}

         // check the number of Clients in licence file against clients table
        int iFeature  = 0; 
        int iClients  = 0;
        boolean bFeature = false;

        try
        {
          // If the Clients feature is missing or not a number, the exception leaves iFeature at 0.
          // If the client count cannot be read, iClients stays 0 and bFeature stays false.
          iFeature = Integer.parseInt( lc.getFeature( "Clients" ) );
          iClients = lc.getClients().intValue(); 
          // bFeature is set only when more clients exist than the licence allows.
          if ( iClients > iFeature )
          {
            bFeature = true;
          }    
        }
        catch ( Exception ex )
        {
          // fails if the licence has no Clients feature
        }

		// deny access when no clients are licenced and the client count does not exceed the licence
		if ( ( iFeature <= 0  ) &&
             ( bFeature == false ) )
		{
			// Client Orgs not licenced, deny access
        	ActionErrors errors = new ActionErrors();
			// Access is refused only when the licensed count is zero or less and no excess was
			// found. For example, feature 5 passes; feature 0 with 3 existing clients passes
			// because bFeature is true; feature 0 with 0 clients is refused.
			errors.add( ActionErrors.GLOBAL_MESSAGE, new ActionError(  "mi.text.licence.noclient.msg" ) );
			saveErrors( request, errors );
			saveToken( request );
			afReturn = mapping.findForward( "failure" );
			return afReturn;
		}

        try
        {
          // Any exception from the org cache is swallowed, so a failed lookup lets the user
          // through instead of refusing access.
          if ( ! OrgCache.getInstance().isClientOrgsEnabled() )
          {
			 ActionErrors errors = new ActionErrors();
             errors.add( ActionErrors.GLOBAL_MESSAGE, new ActionError(  "mi.text.client.orgs.disabled" ) );
             saveErrors( request, errors );
			 saveToken( request );
			 afReturn = mapping.findForward( "failure" );
			 return afReturn;
          }
        }
        catch ( Exception ex )
        {
          // tolerate errors here
        }

		MIForm objForm = (MIForm) form;

        boolean ldapAuth = false;
        try
        {
          // Any failure in the authentication lookup leaves ldapAuth false.
          Authentication auth = (Authentication) BOFinder.getInstance().find( Authentication.class.getName() );
          if ( auth instanceof LDAPAuthentication )
          {
            ldapAuth = true;
          }
          else if ( auth instanceof YFConfigAuthentication )
          {
            // With YFConfigAuthentication, LDAP is assumed only when the primary org's AUTHTYPE
            // parameter equals "LDAP" exactly; a null parameter gives false.
            if ( "LDAP".equals( OrgCache.getInstance().getOrgParm( objForm.getIpPrimaryOrg(), "AUTHTYPE" ) ) )
            {
              ldapAuth = true;
            }
          }
        }
        catch ( Exception ex )
        {
            // assume non-LDAP authentication
        }

        // if doing LDAP Authentication, get a list of known LDAPGroups
        if ( ldapAuth == true )
        {
          // The groups are loaded into the form's existing ldapGroups collection for the primary
          // org, with the flag passed as false.
          MIAdminProcess.loadAdminLDAPGroups( objForm.getIpPrimaryOrg(), objForm.getLdapGroups(), false );
        }

        try
        {
          // load ClientOrgLIst
          objForm.setClientOrgList( MIClientProcess.loadClientOrgs( null, objForm.getIpPrimaryOrg(), true ) );
          // The list is sorted in place by a ClientOrgComparator built for the primary org.
          Collections.sort( objForm.getClientOrgList(), new ClientOrgComparator( objForm.getIpPrimaryOrg() ) );
        }
        catch ( ActionErrorsException eae )
        {
          // create error
          saveErrors( request, eae.getErrors() );
          // set up token to go forward
          saveToken( request );
          afReturn = mapping.findForward( "failure" );
          return afReturn;
        }


		// The selection is cleared, and the search results are set to the same sorted list, so the
		// page first shows every loaded client in that order.
		objForm.setChk( null );
		// set search result = org
		objForm.setSearchResults( objForm.getClientOrgList() );
		objForm.setSearchText( null );
		// set paging information
		objForm.setPageStart( 0 );
		// Paging restarts at the first row, with 15 rows per page.
		objForm.setPageSize( 15 );
        // The per-user session bean and client list are cleared, so no user detail carries over
        // from an earlier visit.
        objForm.setUserPsb( null );
        objForm.setUserClientList( null );

		// set up token to go forward
		saveToken( request );

		log.info("MIPreClientsAction exiting");
	    afReturn = mapping.findForward("success");
	    return afReturn;
    }
}
