/*
 * Returns the colour picker's palettes as JSON. For the loadColours action it reads two
 * organisation parameters for the form's organisation from OrgCache, splits each with
 * UtilString.splitColorString and sends both lists in one object; any other action yields null.
 */
package com.brinorix.mi.web.action;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.util.AjaxResult;
import com.brinorix.util.OrgCache;
import com.brinorix.util.UtilString;
import com.brinorix.web.action.AjaxAction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;
import org.json.JSONObject;

/**
 *  ColourPickerAJaX AJaX Action
 */
public class ColourPickerAjaxAction extends AjaxAction
{
    private static final String version = "$Id: ColourPickerAjaxAction.java,v 1.3 2013/11/07 02:43:18 devuser Exp $";
    private static final Logger logger = Logger.getLogger( ColourPickerAjaxAction.class.getName() );

    public ColourPickerAjaxAction()
    {
        logger.trace( version );
    }

    @Override
    protected boolean checkLogon()
    {
        /* logon is required */
        return true;
    }

    /**
     * Returns null as the function code, unlike the report format actions, which return MIREPORT.
     */
    @Override
    protected String checkLogonFunction()
    {
        return null;
    }

    @Override
    protected AjaxResult runAction( @SuppressWarnings( "unused" ) ActionMapping mapping, ActionForm form, HttpServletRequest request, @SuppressWarnings( "unused" ) HttpServletResponse response )
            throws Exception
    {
        logger.info( "ColourPickerAjaxAction entered" );

        final SessionBean sessionBean = (SessionBean) request.getSession().getAttribute( "SessionData" );
        final String action = request.getParameter( "action" );
        logger.debug( "Requested action: " + action );

        final MIForm uform = (MIForm) form;

        if ( "loadColours".equals( action ) == true )
        {
            String reportColourString = null;
            String standardColourString = null;
            // A failure while reading either parameter is logged and the request carries on. Any
            // parameter not yet read stays null and is still passed to splitColorString.
            try
            {
                reportColourString = OrgCache.getInstance().getOrgParm( uform.getIpOrg(), "CUSTOMSCHEME" );
                standardColourString = OrgCache.getInstance().getOrgParm( uform.getIpOrg(), "COLOURPICKERSTANDARDCOLOURS" );
            }
            catch( final Exception ex1 )
            {
                logger.error( ex1, ex1 );
            }
            final ArrayList<String[]> reportColours = UtilString.splitColorString( reportColourString );
            final ArrayList<String[]> standardColours = UtilString.splitColorString( standardColourString );
            // The reply has two keys: reportColours from CUSTOMSCHEME and standardColours from
            // COLOURPICKERSTANDARDCOLOURS, each holding the list of string arrays that
            // splitColorString returns.
            final Map<String, Object> map = new HashMap<String, Object>();

            map.put( "reportColours", reportColours );
            map.put( "standardColours", standardColours );
            final JSONObject jsonObject = new JSONObject( map );

            final String JSONS = jsonObject.toString();
            return AjaxResult.createResult( JSONS, "application/json" );
        }
        // Any action other than loadColours returns null.
        return null;
    }
}
