/*
 * Prepares the chart builder page for the report held in the form. After the MIREPORT logon check,
 * it drops any drilldown or drill-anywhere state together with the data produced under it, then
 * clears brushing. It reruns the report in edit mode when no usable data set or result set is
 * left, which is why the clearing must come first. It then makes sure the report has a default
 * chart, clears zoom and shown-series state on each chart, and stores a new report context in the
 * form, keyed by report id, before forwarding to "success".
 */
package com.brinorix.mi.web.action;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.charting.ChartUtil;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.process.ReportChartProcess;
import com.brinorix.mi.process.ReportRunner;
import com.brinorix.mi.util.ChartObject;
import com.brinorix.mi.util.DummyDataSet;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.report.ReportContextSessionImpl;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.AuthUtil;

import java.io.IOException;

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
 * Action to set up the Chart Builder page.
 */
public class MIPreChartBuilderAction
  extends Action
{
  static Category log = Category.getInstance( MIPreChartBuilderAction.class.getName() );
  
  /**
   * execute method
   */
  public ActionForward execute( ActionMapping mapping,
                               ActionForm form,
                               HttpServletRequest request,
                               HttpServletResponse response )
    throws IOException, ServletException
  {
    ActionForward afReturn = null;
    HttpSession session = request.getSession();

    MIForm objForm = (MIForm) form;
    SessionBean psb = (SessionBean) session.getAttribute( "SessionData" );
    // A missing session bean is replaced by an empty one, so the logon check below still runs and
    // routes the user to its own forward.
    if ( psb == null ) psb = new SessionBean();
    
    // check security
    String strAction = AuthUtil.checkLogonFunction( psb, request, "MIREPORT" );
    if ( strAction != null )
    {
      saveErrors( request, psb.getErrors() );
      // A non-null result from the logon check is a path; it is forwarded to (false means no
      // redirect), so the saved errors stay on the request.
      return new ActionForward( strAction, false );
    }

    ReportWrapperBean rwb = objForm.getRwb();
    
    // Clearing the data set and result set along with the drilldown map makes the data check below
    // rerun the report without the drill filter.
    if ( ! rwb.getDrillDownMap().isEmpty())
    {
      // Clear any current drilldown
      rwb.setDrillDownMap( null );
      rwb.setDataSet( null );
      rwb.setResultSet( null );
    }
    
    // Drill-anywhere state is handled the same way, and its data is discarded as well.
    if ( rwb.getDrillAnywhereObject() != null )
    {
      // clear current drillanywhere state
      rwb.resetDrillAnywhereObject();
      rwb.setDataSet( null );
      rwb.setResultSet( null );
    }
    
    // clear any current brushing on all charts if set
    ChartUtil.clearAllBrushing( rwb );
        
    // A DummyDataSet counts as having no data, so placeholder data also triggers a real run.
    if ( rwb.getDataSet() == null || rwb.getDataSet() instanceof DummyDataSet || rwb.getResultSet() == null )
    {
      // the report must be run to get the data
      ReportRunner runner = new ReportRunner( rwb, psb, ReportRunner.RunMode.EditReport );
      runner.runReport();
    }
    
    // This compares references, so the current report is replaced whenever the form holds a
    // different object, even an equal one.
    if ( objForm.getCurrentRwb() != objForm.getRwb() )
    {
      // the "original" report has changed!
      objForm.setCurrentRwb( rwb );
    }

    // A report counts as chartless when hasChart is false or the default chart id is null or zero;
    // in any of these cases a chart is created.
    if ( ! rwb.hasChart() || rwb.getDefaultChartId() == null || rwb.getDefaultChartId().intValue() == 0 )
    {
     // create a new chart of the default type
      try
      {
        ReportChartProcess.createNewChartForReport( null, rwb, 1 );
        // A plain REPORT template is switched to REPORTANDCHART once a chart has been added to it.
        if ( "REPORT".equals(rwb.getReportHeader().getReportTemplateCode()) )
        {
          rwb.getReportHeader().setReportTemplateCode( "REPORTANDCHART" );
        }
      }
      catch ( ActionErrorsException eae )
      {
        // send back errors
        saveErrors( request, eae.getErrors() );
        // On a chart creation failure the errors and a new token are saved before forwarding to
        // "failure".
        saveToken( request );
        return mapping.findForward( "failure" );
      }
    }
    
    // clear out zoom
    rwb.getZoomX().clear();
    rwb.getZoomY().clear();
    rwb.getZoomLevel().clear();
    
    // Every chart in the report definition has its shown-series list emptied, looked up by that
    // chart's id.
    for ( ChartObject chartObj : rwb.getReportDefinition().getChartObjects().values() )
    {
      rwb.getChartShowSeriesList(  chartObj.getChart().getChartId() ).clear();
    }
    
    // build the Report Context
    ReportContextSessionImpl reportContext = new ReportContextSessionImpl(rwb, request.getRemoteHost(), ReportRunner.RunMode.Report, psb);
    
    // Save ReportContext to page form for page persistence
    objForm.setReportContextMap(null);
    // The context uses the Report run mode, not the EditReport mode of the run above, and records
    // the client's remote host. The map reset drops earlier contexts, and this one is stored under
    // the report id as a string.
    objForm.getReportContextMap().put(rwb.getReportId().toString(), reportContext);

    afReturn = mapping.findForward( "success" );
    return afReturn;
  }
  
}
