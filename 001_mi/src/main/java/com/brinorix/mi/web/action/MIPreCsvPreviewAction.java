/*
 * Rebuilds the CSV preview page's form state when control returns to it. After the MIREPORT logon
 * check, it loads the view category descriptions and the CSV parse options for the form's source
 * and import type. It then sets a default number of display rows and loads the view security
 * settings. It forwards to "success", or to "failure" with a fresh token if the descriptions fail
 * to load.
 */
package com.brinorix.mi.web.action;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.process.CSVParseProcess;
import com.brinorix.mi.process.CSVViewProcess;
import com.brinorix.mi.process.MIReportProcess;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.util.AuthUtil;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * MIPreCsvPreviewAction forward back from CsvPreview Page
 * 
 */
public class MIPreCsvPreviewAction
  extends Action
{
  private static final String rcsVersion = "$Id: MIPreCsvPreviewAction.java,v 1.13 2014/08/07 08:09:47 devthree Exp $";
  private static final Logger log = Logger.getLogger( MIPreCsvPreviewAction.class.getName() );
        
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
    log.info("MIPreCsvPreviewAction entered");
    SessionBean psb = (SessionBean) session.getAttribute( "SessionData" );
    if ( psb == null ) psb = new SessionBean();
    String strAction = AuthUtil.checkLogonFunction( psb, request, "MIREPORT" );
    if ( strAction != null )
    {
      // Errors collected during the logon check are saved on the request.
      saveErrors( request, psb.getErrors() );
      // The logon failure path is forwarded to (false), so its page shows the errors.
      return new ActionForward( strAction, false );
    }

    // Reaching this line means the logon check returned null, so the final forward is "success".
    if ( strAction == null) strAction = "success";

    MIForm objForm = (MIForm) form;

    // A non-null result carries the errors from loading the descriptions; null means they loaded.
    ActionErrors errors = MIReportProcess.loadViewCatDescs(objForm, false);
    
    if ( errors != null )
    {
      // send back errors
      saveErrors( request, errors );
      // set up token to go back
      saveToken( request );
      afReturn = mapping.findForward( "failure" );
      return afReturn;
    }
    
    // The access level list is cleared before the parse options and view security are loaded.
    objForm.setAccessLevelList(null);
    // The source id and the import type both come from the form's CSV view bean; the import type
    // is derived from its view type code.
    CSVParseProcess.loadCsvParseOptions( objForm, objForm.getCsvRvb().getSourceId(), CSVParseProcess.CSVParseOptions.ImportType.getImportTypeFromViewTypeCode(objForm.getCsvRvb().getViewTypeCode()) );
    
    // A display row count of zero or less is replaced by 20, so a positive setting left by an
    // earlier visit is kept.
    if ( objForm.getCsvDisplayRows() <= 0 )
    {
      // set default
      objForm.setCsvDisplayRows(20);    
    }    
    
    CSVViewProcess.loadViewSecurity( objForm);

   log.info("MIPreCsvPreviewAction exiting");
   afReturn = mapping.findForward( strAction );

   return afReturn;
  }

}
