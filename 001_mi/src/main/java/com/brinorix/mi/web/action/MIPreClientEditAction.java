package com.brinorix.mi.web.action;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.process.MIClientProcess;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.AuthUtil;
import com.brinorix.util.LicenceControl;
import com.brinorix.util.UtilComparator;

import java.io.IOException;
import java.util.Collections;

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
 * Implementation of <strong>Action</strong> that sets up
 * for the edit client page
 *
 */
public final class MIPreClientEditAction extends Action
{
    private static final String rcsVersion = "$Id: MIPreClientEditAction.java,v 1.3 2014/07/21 06:19:55 devtwo Exp $";


    /**
     * Log4j logging instance.
     */
    static Category log = Category.getInstance( MIPreClientEditAction.class.getName() );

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
		HttpSession session= request.getSession();
		log.info("MIPreClientEditAction entered");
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

		// With an invalid licence only a plain logon is checked; with a valid one the user also
		// needs the CLIENTORGS function.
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

    MIForm objForm = (MIForm) form;

    // The users loaded are those of the form's current client org, limited by the primary org and
    // the form's LDAP groups.
    try
    {
      // load UserList
      objForm.setUserList( MIClientProcess.loadUsersForClient( null, objForm.getIpPrimaryOrg(), objForm.getClientOrg().getIpOrg(), objForm.getLdapGroups() ) );
      // The sort is by last name, then first name, ignoring case, so "adams" comes before "Baker".
      UtilComparator uc = new UtilComparator( new String[] { "LastName","FirstName" } );  
      uc.setCaseSensitive( false );
      Collections.sort( objForm.getUserList(), uc );  
    }
    catch ( ActionErrorsException eae )
    {
      // create error
      saveErrors( request, eae.getErrors() );
      // set up token to go forward
      saveToken( request );
      // When the users cannot be loaded, the failure page gets the errors and no paging or search
      // state is set.
      afReturn = mapping.findForward( "failure" );
      return afReturn;
    }


    // set search result = users
    objForm.setSearchResults( objForm.getUserList() );
    
		// set paging information
		objForm.setPageStart( 0 );
		// The search results are the user list itself; paging starts at row 0 with 15 rows per
		// page.
		objForm.setPageSize( 15 );

		// Selections and search state from earlier pages are cleared.
		objForm.setChk( null );
		objForm.setSearchList( null );
		objForm.setSearchText( null );
		objForm.setSearchRole( null );

        // set next action
		strAction = null;
		// edit if the role may update client orgs, otherwise view
		if ( psb.getCurrRole().isCRUD( "CLIENTORGS", "U" ) )
        {
			strAction = "edit";
		}
		else
		{
			strAction = "view";
		}

        // set up token to go forward
        saveToken( request );

		log.info("MIPreClientEditAction exiting with action: " + strAction );
	    // The forward name is "edit" when the role holds update ("U") rights on CLIENTORGS and
	    // "view" otherwise, so the mapping needs both.
	    afReturn = mapping.findForward( strAction );

	    return afReturn;
    }
}
