/*
 * Prepares the add-client page. It obtains the licence control and checks logon: only a plain
 * logon check when the licence is invalid, otherwise the CLIENTORGS function check. It then
 * requires create permission on CLIENTORGS. It resets the form's client, selection, user, search
 * and paging state, seeding the new client's time zone from the logged-on user's organisation. A
 * token is saved on both the permission-failure and the success paths.
 */
package com.brinorix.mi.web.action;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.util.AuthUtil;
import com.brinorix.util.LicenceControl;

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

public final class MIPreClientAddAction extends Action
{
    private static final String rcsVersion = "$Id: MIPreClientAddAction.java,v 1.2 2014/05/09 04:09:08 devone Exp $";

    /**
     * Log4j logging instance.
     */
    static Category log = Category.getInstance( MIPreClientAddAction.class.getName() );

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

		log.info("MIPreClientAddAction entered");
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

		// With an invalid licence only logon is checked here; with a valid one the CLIENTORGS
		// function is checked. Create permission is checked below in both cases.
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
			// A non-null result from either check is a path that is forwarded to, carrying the
			// session bean's errors.
			return new ActionForward( strAction, false );
		}

		// check create permission
		if ( ! psb.getCurrRole().isCRUD( "CLIENTORGS", "C" ) )
		{
			// A role without the "C" right on CLIENTORGS gets a single global error and is sent to
			// "failure" with a fresh token.
			ActionErrors errors = new ActionErrors();
			errors.add( ActionErrors.GLOBAL_MESSAGE, new ActionError(  "error.logon.invalid.function" ) );
			saveErrors( request, errors );
			saveToken( request );
			afReturn = mapping.findForward( "failure" );
			return afReturn;
		}

        MIForm objForm = (MIForm) form;
        // The client org is cleared, and the one read back is given the logged-on organisation's
        // local time zone code as its default.
        objForm.setClientOrg( null );
        objForm.getClientOrg().setLocalTimeZoneCode( psb.getOrgBean().getLocalTimeZoneCode() );
        // The selection, user list, search results, search text and search role are cleared so
        // nothing from an earlier page visit shows on the add page.
        objForm.setChk( null );
		objForm.setUserList( null );
		objForm.setSearchResults( null );
		objForm.setSearchText( null );
		objForm.setSearchRole( null );
		// set paging information
		objForm.setPageStart( 0 );
		// The list paging restarts at the first row, with 15 rows per page.
		objForm.setPageSize( 15 );

        // set up token to go forward
        saveToken( request );

        log.info("MIPreClientAddAction exiting");
	    afReturn = mapping.findForward("success");
        return afReturn;
    }
}
