/*
 * Loads and saves the formatting of a single report column over AJAX. loadColumnFormat builds a
 * ColumnFormatModel for a field and returns it as JSON. saveColumnFormat applies the posted JSON
 * through ReportFormatSaveProcess, then persists it in two ReportFormatProcess steps, the field
 * display format first and the report field formats second, and replies with the model for the
 * next selected field. The wrapper is taken only from the form, with no session fallback.
 */
package com.brinorix.mi.web.action;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.models.report.ColumnFormatModel;
import com.brinorix.mi.models.report.ColumnFormatModelSaveImpl;
import com.brinorix.mi.process.ReportFormatProcess;
import com.brinorix.mi.process.ReportFormatSaveProcess;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.AjaxResult;
import com.brinorix.web.action.AjaxAction;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;
import org.json.JSONObject;

public class ColumnFormatAjaxAction extends AjaxAction

{
    
    private static final Logger logger = Logger.getLogger( ColumnFormatAjaxAction.class.getName() );
    private static final String version = "$Id: ColumnFormatAjaxAction.java,v 1.6 2013/10/29 02:09:16 builder Exp $";

    public ColumnFormatAjaxAction()
    {
        logger.trace( version );
    }

    /**
     * As in the chart format action, checkLogon returns true and MIREPORT is the function code
     * supplied to AjaxAction.
     */
    @Override
    protected boolean checkLogon()
    {
        return true;
    }

    @Override
    protected String checkLogonFunction()
    {
        return "MIREPORT";
    }

    @Override
    protected AjaxResult runAction( @SuppressWarnings( "unused" ) ActionMapping mapping, ActionForm form, HttpServletRequest request, @SuppressWarnings( "unused" ) HttpServletResponse response ) throws Exception
    {
        logger.info( "ColumnFormatAjaxAction entered" );

        final SessionBean sessionBean = (SessionBean) request.getSession().getAttribute( "SessionData" );
        final String action = request.getParameter( "action" );
        logger.debug( "Requested action: " + action );

        String columnFormatJson = null;
        final ReportWrapperBean rwb = ( (MIForm) form ).getRwb();

        if ( "loadColumnFormat".equals( action ) == true )
        {
            // fieldId stays null when it is missing or not an integer, and that null goes to
            // createColumnFormatModel unchanged.
            Integer fieldId = null;
            try
            {
                fieldId = Integer.valueOf( request.getParameter( "fieldId" ) );
            }
            catch( final Exception ex )
            {
            }
            columnFormatJson = columnFormatJson( rwb, sessionBean, fieldId );
            return AjaxResult.createResult( columnFormatJson, "application/json" );
        }
        else if ( "saveColumnFormat".equals( action ) == true )
        {
            final String json = request.getParameter( "json" );
            Integer fieldId = null;
            try
            {
                fieldId = Integer.valueOf( request.getParameter( "fieldId" ) );
            }
            catch( final Exception ex )
            {
            }

            // Without a valid fieldId nothing is applied or saved, but the reply is still built
            // for newFieldSelected.
            if ( fieldId != null )
            {
                final ColumnFormatModel columnFormat = ColumnFormatModelSaveImpl.fromJSON( json );

                // The save process is bound to this field's id, where the chart saves pass null in
                // that position.
                final ReportFormatSaveProcess formatProcess = new ReportFormatSaveProcess( rwb, sessionBean, fieldId );
                formatProcess.applyColumnFormats( columnFormat );

                // Save field display format
                ActionErrors errors = ReportFormatProcess.saveFieldDisplayFormat( fieldId, rwb );
                // Each save step returns ActionErrors or null. A non-null result is thrown as
                // ActionErrorsException, so a display-format failure stops the request before the
                // report field formats are saved and before any JSON is built.
                if ( errors != null )
                {
                    throw new ActionErrorsException( errors );
                }

                // Save report field formats
                errors = ReportFormatProcess.saveReportFieldFormats( rwb, fieldId, false );
                if ( errors != null )
                {
                    throw new ActionErrorsException( errors );
                }
            }

            // newFieldSelected defaults to 0, so an unparsable value returns the model for field 0
            // rather than for the field just saved.
            Integer newFieldSelected = 0;
            try
            {
                newFieldSelected = Integer.parseInt( request.getParameter( "newFieldSelected" ) );
            }
            catch( final Exception ex )
            {
            }

            columnFormatJson = columnFormatJson( rwb, sessionBean, newFieldSelected );
            return AjaxResult.createResult( columnFormatJson, "application/json" );
        }
        else
        {
            return null;
        }
    }

    /**
     * Asks the wrapper for the column model and serialises it through org.json's bean constructor,
     * which reads the model's public getters.
     */
    private String columnFormatJson( final ReportWrapperBean rwb, final SessionBean sessionBean, final Integer fieldId )
    {
        final ColumnFormatModel columnFormat = rwb.createColumnFormatModel( sessionBean, fieldId );

        final JSONObject jsonObject = new JSONObject( columnFormat );
        return jsonObject.toString();
    }

}
