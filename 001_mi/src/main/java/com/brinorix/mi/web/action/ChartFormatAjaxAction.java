/*
 * Serves the chart formatting dialogs over AJAX: runAction reads the "action" request parameter
 * and either builds a format model for one part of a chart (series, settings, title, legend, axis,
 * background, labels, GIS layers or combination charts) or saves posted JSON into it. Every branch
 * works on one ReportWrapperBean, taken from the form or else from the session. Most save branches
 * keep the same order: parse the JSON into a SaveImpl model, apply it through
 * ReportFormatSaveProcess, reload the wrapper's formats with
 * ReportFormatProcess.loadReportFormats, then build and return a fresh model. The private helpers
 * each ask the wrapper for one model and turn it into a JSON string.
 */
package com.brinorix.mi.web.action;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.data.ChartFieldBean;
import com.brinorix.mi.data.ReportFormatBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.models.report.ChartAxisFormatModel;
import com.brinorix.mi.models.report.ChartAxisFormatModelSaveImpl;
import com.brinorix.mi.models.report.ChartBackgroundFormatModel;
import com.brinorix.mi.models.report.ChartBackgroundFormatModelSaveImpl;
import com.brinorix.mi.models.report.ChartCombiFormatModel;
import com.brinorix.mi.models.report.ChartCombiFormatModelSaveImpl;
import com.brinorix.mi.models.report.ChartGISFormatModel;
import com.brinorix.mi.models.report.ChartGISFormatModelSaveImpl;
import com.brinorix.mi.models.report.ChartLabelFormatModel;
import com.brinorix.mi.models.report.ChartLabelFormatModelSaveImpl;
import com.brinorix.mi.models.report.ChartLegendFormatModel;
import com.brinorix.mi.models.report.ChartLegendFormatModelSaveImpl;
import com.brinorix.mi.models.report.ChartSeriesFormatModel;
import com.brinorix.mi.models.report.ChartSeriesFormatModelSaveImpl;
import com.brinorix.mi.models.report.ChartSettingsFormatModel;
import com.brinorix.mi.models.report.ChartSettingsFormatModelSaveImpl;
import com.brinorix.mi.models.report.ChartTitleFormatModel;
import com.brinorix.mi.models.report.ChartTitleFormatModelSaveImpl;
import com.brinorix.mi.process.MIReportGeneratorProcess;
import com.brinorix.mi.process.ReportFormatProcess;
import com.brinorix.mi.process.ReportFormatSaveProcess;
import com.brinorix.mi.process.ReportRunner;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.util.AjaxResult;
import com.brinorix.util.LanguageInfo;
import com.brinorix.util.UtilInteger;
import com.brinorix.web.action.AjaxAction;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;
import org.json.JSONObject;

public class ChartFormatAjaxAction extends AjaxAction

{
    
    private static final Logger logger = Logger.getLogger( ChartFormatAjaxAction.class.getName() );

    /**
     * Both overrides answer the AjaxAction base class: checkLogon returns true, and MIREPORT is
     * the function code supplied for this action.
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

    /**
     * Dispatches on the action parameter: each recognised value returns JSON content, and an
     * unrecognised or missing action returns null. Numeric parameters that fail to parse fall back
     * to defaults instead of failing the request, and those defaults differ from branch to branch.
     */
    @Override
    protected AjaxResult runAction( @SuppressWarnings( "unused" ) ActionMapping mapping, ActionForm form, HttpServletRequest request, @SuppressWarnings( "unused" ) HttpServletResponse response ) throws Exception
    {
        logger.info( "ChartFormatAjaxAction entered" );

        final HttpSession session = request.getSession();
        final SessionBean sessionBean = (SessionBean) session.getAttribute( "SessionData" );
        final String action = request.getParameter( "action" );
        logger.debug( "Requested action: " + action );

        String seriesFormatJson = null;
        String titleFormatJson = null;
        String legendFormatJson = null;
        String axisFormatJson = null;
        String backgroundFormatJson = null;
        String labelFormatJson = null;
        String combiChartJson = null;
        String gisFormatJson = null;
        final String settingsFormatJson;

        // The form's wrapper takes precedence; the session attribute ReportWrapperBean is read
        // only when the form carries none.
        ReportWrapperBean rwb = ( (MIForm) form ).getRwb();
        if ( rwb == null )
        {
            rwb = (ReportWrapperBean) session.getAttribute( "ReportWrapperBean" );
        }

        Integer chartId = null;
        Integer chartFieldId = null;
        Integer setFieldId = null;
        // A missing or malformed chartId is swallowed and leaves chartId null, which is then
        // passed unchanged to every model builder and save call below.
        try
        {
            chartId = Integer.parseInt( request.getParameter( "chartId" ) );
        }
        catch( final Exception ex )
        {
        }
        // On load, a chartFieldId that is absent or not a number becomes 0 before the series model
        // is built.
        if ( "loadChartSeriesFormat".equals( action ) == true )
        {
            try
            {
                chartFieldId = Integer.parseInt( request.getParameter( "chartFieldId" ) );
            }
            catch( final Exception ex )
            {
                chartFieldId = 0;
            }
            seriesFormatJson = seriesFormatJson( rwb, sessionBean, chartId, chartFieldId );
            return AjaxResult.createResult( seriesFormatJson, "application/json" );
        }
        else if ( "saveChartSeriesFormat".equals( action ) )
        {
            // Two ids arrive: fieldSelected names the field whose edits the JSON holds, while the
            // response is built for newFieldSelected, so one request can save one field and return
            // the model of another. Each id defaults to 0 when it cannot be parsed.
            Integer fieldSelected = 0;
            Integer newFieldSelected = 0;
            try
            {
                fieldSelected = Integer.parseInt( request.getParameter( "fieldSelected" ) );
            }
            catch( final Exception ex )
            {
            }
            try
            {
                newFieldSelected = Integer.parseInt( request.getParameter( "newFieldSelected" ) );
            }
            catch( final Exception ex )
            {
            }

            final String json = request.getParameter( "json" );

            final ChartSeriesFormatModel seriesFormat = ChartSeriesFormatModelSaveImpl.fromJSON( json );

            // A null lookup result means fieldSelected matched none of the chart's fields. The
            // colour-only flag is tested against null before it is unboxed, and when it is true
            // the formats are applied even with no matched field, so the save process then
            // receives a null field.
            final ChartFieldBean chartFieldSelected = rwb.getChart( chartId ).getChartFieldById( fieldSelected );

            // Process normal chart formats
            if ( chartFieldSelected != null || ( seriesFormat.getColourOnly() != null && seriesFormat.getColourOnly() == true ) )
            {
                final ReportFormatSaveProcess formatProcess = new ReportFormatSaveProcess( rwb, sessionBean, null, chartFieldSelected );
                formatProcess.applyChartSeriesFormats( seriesFormat, chartId );
            }
            // Process pivot table chart formats
            else
            {
                // For a pivot report with a positive fieldSelected, a new ChartFieldBean holding
                // only that id is built and handed to the save process. With any other report
                // type, or an id of 0 or below, nothing is applied, but formats are still reloaded
                // and the response is still returned.
                if ( "PIVOT".equals( rwb.getReportHeader().getDataOutputCode() ) == true && fieldSelected.intValue() > 0 )
                {
                    final ChartFieldBean actualChartField = new ChartFieldBean();
                    actualChartField.setChartFieldId( fieldSelected );

                    final ReportFormatSaveProcess formatProcess = new ReportFormatSaveProcess( rwb, sessionBean, null, actualChartField );
                    formatProcess.applyChartSeriesFormats( seriesFormat, chartId );
                }
            }
            // Reloading runs after the apply step and before the model is rebuilt, the same apply,
            // reload, build order as the other save branches.
            ReportFormatProcess.loadReportFormats( rwb );

            seriesFormatJson = seriesFormatJson( rwb, sessionBean, chartId, newFieldSelected );
            return AjaxResult.createResult( seriesFormatJson, "application/json" );
        }
        else if ( "loadChartSettingsFormat".equals( action ) == true )
        {
            settingsFormatJson = settingsFormatJson( rwb, sessionBean, chartId );
            return AjaxResult.createResult( settingsFormatJson, "application/json" );
        }
        else if ( "saveChartSettingsFormat".equals( action ) == true )
        {
            final String json = request.getParameter( "json" );

            final ChartSettingsFormatModel settingsFormat = ChartSettingsFormatModelSaveImpl.fromJSON( json );

            // The settings, title, legend, background and label saves share one shape: the save
            // process is created with null in its third position and applies the whole parsed
            // model to chartId.
            final ReportFormatSaveProcess formatProcess = new ReportFormatSaveProcess( rwb, sessionBean, null );
            formatProcess.applyChartSettingsFormats( settingsFormat, chartId );
            ReportFormatProcess.loadReportFormats( rwb );
            settingsFormatJson = settingsFormatJson( rwb, sessionBean, chartId );
            return AjaxResult.createResult( settingsFormatJson, "application/json" );
        }
        else if ( "loadChartTitleFormat".equals( action ) == true )
        {
            titleFormatJson = titleFormatJson( rwb, sessionBean, chartId );
            return AjaxResult.createResult( titleFormatJson, "application/json" );
        }
        else if ( "saveChartTitleFormat".equals( action ) == true )
        {
            final String json = request.getParameter( "json" );

            final ChartTitleFormatModel titleFormat = ChartTitleFormatModelSaveImpl.fromJSON( json );

            final ReportFormatSaveProcess formatProcess = new ReportFormatSaveProcess( rwb, sessionBean, null );
            formatProcess.applyChartTitleFormats( titleFormat, chartId );
            ReportFormatProcess.loadReportFormats( rwb );
            titleFormatJson = titleFormatJson( rwb, sessionBean, chartId );
            return AjaxResult.createResult( titleFormatJson, "application/json" );
        }
        else if ( "loadChartLegendFormat".equals( action ) == true )
        {
            legendFormatJson = legendFormatJson( rwb, sessionBean, chartId );
            return AjaxResult.createResult( legendFormatJson, "application/json" );
        }
        else if ( "saveChartLegendFormat".equals( action ) == true )
        {
            final String json = request.getParameter( "json" );

            final ChartLegendFormatModel legendFormat = ChartLegendFormatModelSaveImpl.fromJSON( json );

            final ReportFormatSaveProcess formatProcess = new ReportFormatSaveProcess( rwb, sessionBean, null );
            formatProcess.applyChartLegendFormats( legendFormat, chartId );
            ReportFormatProcess.loadReportFormats( rwb );
            legendFormatJson = legendFormatJson( rwb, sessionBean, chartId );
            return AjaxResult.createResult( legendFormatJson, "application/json" );
        }
        else if ( "loadChartAxisFormat".equals( action ) == true )
        {
            // setFieldId starts at 0, so an unparsable fieldId is logged as an error and the axis
            // model is loaded for field 0.
            setFieldId = 0;
            try
            {
                setFieldId = Integer.parseInt( request.getParameter( "fieldId" ) );
            }
            catch( final Exception ex )
            {
                logger.error( "Cannot parse selected field for load chart axis format: " + request.getParameter( "fieldId" ) );
            }
            axisFormatJson = axisFormatJson( rwb, sessionBean, chartId, setFieldId );
            return AjaxResult.createResult( axisFormatJson, "application/json" );
        }
        else if ( "saveChartAxisFormat".equals( action ) )
        {
            final String json = request.getParameter( "json" );

            final ChartAxisFormatModel axisFormat = ChartAxisFormatModelSaveImpl.fromJSON( json );

            // The axis formats are applied before fieldId is read; that id only chooses which axis
            // model comes back in the response.
            final ReportFormatSaveProcess formatProcess = new ReportFormatSaveProcess( rwb, sessionBean, null );
            formatProcess.applyChartAxisFormats( axisFormat, chartId );

            try
            {
                setFieldId = Integer.parseInt( request.getParameter( "fieldId" ) );
            }
            catch( final Exception ex )
            {
                // On save, an unparsable fieldId falls back to 1, not to 0 as in the load branch,
                // and the log line records that fallback value rather than the raw parameter.
                setFieldId = 1;
                logger.error( "Cannot parse selected field for load chart axis format: " + setFieldId );
            }
            ReportFormatProcess.loadReportFormats( rwb );
            axisFormatJson = axisFormatJson( rwb, sessionBean, chartId, setFieldId );
            return AjaxResult.createResult( axisFormatJson, "application/json" );
        }
        else if ( "loadChartBackgroundFormat".equals( action ) == true )
        {
            backgroundFormatJson = backgroundFormatJson( rwb, sessionBean, chartId );
            return AjaxResult.createResult( backgroundFormatJson, "application/json" );
        }
        else if ( "saveChartBackgroundFormat".equals( action ) == true )
        {
            final String json = request.getParameter( "json" );

            final ChartBackgroundFormatModel backgroundFormat = ChartBackgroundFormatModelSaveImpl.fromJSON( json );

            final ReportFormatSaveProcess formatProcess = new ReportFormatSaveProcess( rwb, sessionBean, null );
            formatProcess.applyChartBackgroundFormats( backgroundFormat, chartId );
            ReportFormatProcess.loadReportFormats( rwb );
            backgroundFormatJson = backgroundFormatJson( rwb, sessionBean, chartId );
            return AjaxResult.createResult( backgroundFormatJson, "application/json" );
        }
        else if ( "loadChartLabelFormat".equals( action ) == true )
        {
            labelFormatJson = labelFormatJson( rwb, sessionBean, chartId );
            return AjaxResult.createResult( labelFormatJson, "application/json" );
        }
        else if ( "saveChartLabelFormat".equals( action ) == true )
        {
            final String json = request.getParameter( "json" );

            final ChartLabelFormatModel labelFormat = ChartLabelFormatModelSaveImpl.fromJSON( json );

            final ReportFormatSaveProcess formatProcess = new ReportFormatSaveProcess( rwb, sessionBean, null );
            formatProcess.applyChartLabelFormats( labelFormat, chartId );
            ReportFormatProcess.loadReportFormats( rwb );
            labelFormatJson = labelFormatJson( rwb, sessionBean, chartId );
            return AjaxResult.createResult( labelFormatJson, "application/json" );
        }
        else if ( "loadChartGISFormat".equals( action ) == true )
        {
            setFieldId = 0;
            try
            {
                setFieldId = Integer.parseInt( request.getParameter( "fieldId" ) );
            }
            catch( final Exception ex )
            {
                logger.warn( "Cannot parse selected field for load chart gis format: " + request.getParameter( "fieldId" ) );
            }
            // The session bean fills two slots of gisFormatJson, the session argument and the
            // LanguageInfo argument; this compiles only because SessionBean is assignable to
            // LanguageInfo.
            gisFormatJson = gisFormatJson( rwb, sessionBean, chartId, setFieldId, sessionBean );
            return AjaxResult.createResult( gisFormatJson, "application/json" );
        }
        else if ( "saveChartGISFormat".equals( action ) == true )
        {
            // Same two-id pattern as the series save, but a fieldSelected of 0 skips the GIS save
            // entirely. The branch then only reloads, updates the display layers and returns the
            // model for newFieldSelected.
            Integer fieldSelected = 0;
            Integer newFieldSelected = 0;
            try
            {
                fieldSelected = Integer.parseInt( request.getParameter( "fieldSelected" ) );
            }
            catch( final Exception ex )
            {
            }
            try
            {
                newFieldSelected = Integer.parseInt( request.getParameter( "newFieldSelected" ) );
            }
            catch( final Exception ex )
            {
            }

            final String json = request.getParameter( "json" );

            if ( fieldSelected != 0 )
            {
                final ChartGISFormatModelSaveImpl gisFormat = ChartGISFormatModelSaveImpl.fromJSON( json );

                final ReportFormatSaveProcess formatProcess = new ReportFormatSaveProcess( rwb, sessionBean, null );
                formatProcess.applyChartGISFormats( gisFormat, chartId, fieldSelected, sessionBean );
            }

            ReportFormatProcess.loadReportFormats( rwb );

            // After the reload, the layer's display flag is derived again from two stored formats
            // keyed by the field number: for fieldSelected 3 the lookups use GISSELECTDEFAULT3 and
            // GISLAYER3.
            final ReportFormatBean reportFormatDefaultBean = rwb.getReportFormat( "CHART", null, "GISSELECTDEFAULT" + fieldSelected, null, chartId );

            final ReportFormatBean reportFormatFile = rwb.getReportFormat( "CHART", null, "GISLAYER" + fieldSelected, null, chartId );

            // Only a field with a GISLAYER format changes the display map. That format's value is
            // the map key, set to false when the default format's code is DESELECTED and to true
            // otherwise, including when no default format exists.
            if ( reportFormatFile != null )
            {
                if ( reportFormatDefaultBean != null && "DESELECTED".equals( reportFormatDefaultBean.getFormatCode() ) == true )
                {
                    rwb.getDisplayLayers().put( reportFormatFile.getFormatValue(), false );
                }
                else
                {
                    rwb.getDisplayLayers().put( reportFormatFile.getFormatValue(), true );
                }
            }

            gisFormatJson = gisFormatJson( rwb, sessionBean, chartId, newFieldSelected, sessionBean );
            return AjaxResult.createResult( gisFormatJson, "application/json" );
        }
        else if ( "loadCombiChartFormat".equals( action ) == true )
        {
            // currentCombiChart is read with UtilInteger.TryParse, given 0 as its second argument.
            combiChartJson = combiFormatJson( rwb, sessionBean, chartId, UtilInteger.TryParse( request.getParameter( "currentCombiChart" ), 0 ) );

            return AjaxResult.createResult( combiChartJson, "application/json" );
        }
        else if ( "addGISLayer".equals( action ) == true )
        {
            final String layerType = request.getParameter( "selectedType" );

            // Scans upward from 1 for the first number that has no GISLAYER format on this chart:
            // with layers 1, 2 and 4 stored, the new layer gets 3, so gaps in the numbering are
            // reused.
            Integer newLayerId = 1;
            while ( rwb.getReportFormat( "CHART", null, "GISLAYER" + newLayerId, null, chartId ) != null )
            {
                newLayerId++;
            }

            final ReportFormatSaveProcess formatProcess = new ReportFormatSaveProcess( rwb, sessionBean, null );
            // The third argument is true for every selectedType other than REPORT, including a
            // missing type. selectedId is parsed with the one-argument TryParse.
            formatProcess.addChartGISLayer( chartId, newLayerId, !"REPORT".equals( layerType ), UtilInteger.TryParse( request.getParameter( "selectedId" ) ) );

            // The report is run again after the layer is added, and before the formats are
            // reloaded and the JSON for the new layer is built.
            MIReportGeneratorProcess.runReport( rwb, sessionBean, ReportRunner.RunMode.Report );

            ReportFormatProcess.loadReportFormats( rwb );
            gisFormatJson = gisFormatJson( rwb, sessionBean, chartId, newLayerId, sessionBean );
            return AjaxResult.createResult( gisFormatJson, "application/json" );
        }
        else if ( "deleteGISLayer".equals( action ) == true )
        {
            final String layerId = request.getParameter( "layerId" );

            final ReportFormatSaveProcess formatProcess = new ReportFormatSaveProcess( rwb, sessionBean, null );
            // DELETEALL clears every GIS layer of the chart and runs the report again. Any other
            // value goes as a raw string to delChartGISLayer, without a report run. Either way the
            // reply is the GIS model for field 0.
            if ( "DELETEALL".equals( layerId ) == true )
            {
                formatProcess.clearGISLayers( chartId );
                MIReportGeneratorProcess.runReport( rwb, sessionBean, ReportRunner.RunMode.Report );
            }
            else
            {
                formatProcess.delChartGISLayer( chartId, layerId );
            }

            ReportFormatProcess.loadReportFormats( rwb );
            gisFormatJson = gisFormatJson( rwb, sessionBean, chartId, 0, sessionBean );
            return AjaxResult.createResult( gisFormatJson, "application/json" );
        }
        else if ( "saveCombiChartFormat".equals( action ) )
        {
            // Both combination ids fall back to 0. A currentCombiChart of 0 skips the save, and
            // the reply is built for newCombiChart straight from the wrapper, with no
            // loadReportFormats call in this branch.
            final Integer currentCombiChart = UtilInteger.TryParse( request.getParameter( "currentCombiChart" ), 0 );
            final Integer newCombiChart = UtilInteger.TryParse( request.getParameter( "newCombiChart" ), 0 );

            final String json = request.getParameter( "json" );

            final ChartCombiFormatModelSaveImpl impl = ChartCombiFormatModelSaveImpl.fromJSON( json );

            final ReportFormatSaveProcess formatProcess = new ReportFormatSaveProcess( rwb, sessionBean, null );

            if ( currentCombiChart != 0 )
            {
                formatProcess.applyCombinationFormats( impl, chartId, currentCombiChart );
            }
            combiChartJson = combiFormatJson( rwb, sessionBean, chartId, newCombiChart );
            return AjaxResult.createResult( combiChartJson, "application/json" );
        }
        else
        {
            // An unrecognised or missing action yields null from runAction.
            return null;
        }
    }

    /**
     * Pivot reports get their series model from createPivotChartSeriesFormatModel, and all others
     * from createChartSeriesFormatModel. Here equals is called on the output code itself, so the
     * header must hold a non-null code, unlike the "PIVOT".equals tests in runAction.
     */
    private String seriesFormatJson( final ReportWrapperBean rwb, final SessionBean session, final Integer chartId, final Integer fieldId )
    {
        ChartSeriesFormatModel seriesFormat = null;
        if ( rwb.getReportHeader().getDataOutputCode().equals( "PIVOT" ) == true )
        {
            seriesFormat = rwb.createPivotChartSeriesFormatModel( session, chartId, fieldId );
        }
        else
        {
            seriesFormat = rwb.createChartSeriesFormatModel( session, chartId, fieldId );
        }

        // The org.json bean constructor builds the object from the model's public getters, so the
        // client receives exactly what those getters expose; each helper below works the same way.
        final JSONObject jsonObject = new JSONObject( seriesFormat );
        return jsonObject.toString();
    }

    private String settingsFormatJson( final ReportWrapperBean rwb, final SessionBean sessionBean, final Integer chartId )
    {
        final ChartSettingsFormatModel settingsFormat = rwb.createChartSettingsFormatModel( sessionBean, chartId );

        final JSONObject jsonObject = new JSONObject( settingsFormat );
        return jsonObject.toString();
    }

    private String titleFormatJson( final ReportWrapperBean rwb, final SessionBean sessionBean, final Integer chartId )
    {
        final ChartTitleFormatModel titleFormat = rwb.createChartTitleFormatModel( sessionBean, chartId );

        final JSONObject jsonObject = new JSONObject( titleFormat );
        return jsonObject.toString();
    }

    private String legendFormatJson( final ReportWrapperBean rwb, final SessionBean sessionBean, final Integer chartId )
    {
        final ChartLegendFormatModel legendFormat = rwb.createChartLegendFormatModel( sessionBean, chartId );

        final JSONObject jsonObject = new JSONObject( legendFormat );
        return jsonObject.toString();
    }

    /**
     * The field id arrives from runAction, which defaults it to 0 on load and to 1 on save when it
     * cannot be parsed.
     */
    private String axisFormatJson( final ReportWrapperBean rwb, final SessionBean sessionBean, final Integer chartId, final Integer chartFieldId )
    {
        final ChartAxisFormatModel axisFormat = rwb.createChartAxisFormatModel( sessionBean, chartId, chartFieldId );

        final JSONObject jsonObject = new JSONObject( axisFormat );
        return jsonObject.toString();
    }

    private String backgroundFormatJson( final ReportWrapperBean rwb, final SessionBean sessionBean, final Integer chartId )
    {
        final ChartBackgroundFormatModel backgroundFormat = rwb.createChartBackgroundFormatModel( sessionBean, chartId );

        final JSONObject jsonObject = new JSONObject( backgroundFormat );
        return jsonObject.toString();
    }

    private String labelFormatJson( final ReportWrapperBean rwb, final SessionBean sessionBean, final Integer chartId )
    {
        final ChartLabelFormatModel labelFormat = rwb.createChartLabelFormatModel( sessionBean, chartId );

        final JSONObject jsonObject = new JSONObject( labelFormat );
        return jsonObject.toString();
    }

    /**
     * createChartGISFormatModel is given the chart id, the field id and languageInfo; every caller
     * in runAction fills languageInfo with the session bean.
     */
    private String gisFormatJson( final ReportWrapperBean rwb, final SessionBean sessionBean, final Integer chartId, final Integer chartFieldId, final LanguageInfo languageInfo )
    {
        final ChartGISFormatModel gisFormat = rwb.createChartGISFormatModel( chartId, chartFieldId, languageInfo );

        final JSONObject jsonObject = new JSONObject( gisFormat );
        return jsonObject.toString();
    }

    /**
     * combinationChartId selects which combination chart's model is built: callers pass
     * currentCombiChart on load and newCombiChart after a save, with 0 when the parameter cannot
     * be parsed.
     */
    private String combiFormatJson( final ReportWrapperBean rwb, final SessionBean sessionBean, final Integer chartId, final Integer combinationChartId )
    {
        final ChartCombiFormatModel combiFormat = rwb.createCombiFormatModel( sessionBean, chartId, combinationChartId );

        final JSONObject jsonObject = new JSONObject( combiFormat );
        return jsonObject.toString();

    }
}
