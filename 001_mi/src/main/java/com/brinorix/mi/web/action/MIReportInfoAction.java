/*
 * Serves information about a report the user has open, working from the MIForm kept in the session
 * rather than from the request form. After the popup logon check, the "sql" action finds the
 * report through its report context. It builds a text file holding a comment header and the SQL
 * for the report, then adds the same for each advanced subquery child that has SQL. The text goes
 * into a PDFBean request attribute, and the "PDFoutput" forward renders that bean.
 */
package com.brinorix.mi.web.action;

import com.brinorix.data.PDFBean;
import com.brinorix.data.SessionBean;
import com.brinorix.mi.data.ReportAssociateBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.process.MIReportGeneratorProcess;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.report.ReportContext;
import com.brinorix.util.AuthUtil;
import com.brinorix.util.UtilString;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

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
 * Miscellaneous actions involved with displaying information about a report 
 */
public final class MIReportInfoAction extends Action 
{
	private static final String revisionId = "$Id: MIReportInfoAction.java,v 1.10 2013/02/12 01:22:16 devuser Exp $";

	/**
	 * One static logger shared by every request this action handles.
	 */
	static Category log = Category.getInstance(MIReportInfoAction.class.getName());

	/**
	 * Handles report-info requests. "sql" returns the report's last SQL query (the SQL it would run
	 * when it has not run yet), plus any subquery
	 * SQL, as a downloadable text file. Any other action value is used directly as a forward name.
	 */
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
	  throws IOException, ServletException
	{
		HttpSession session = request.getSession();

		/* Check user is logged on */
		SessionBean sessionData = (SessionBean) session.getAttribute("SessionData");
		// An empty SessionBean stands in when the session has none, so the logon check below
		// always gets an object to judge.
		if (sessionData==null) {
			sessionData = new SessionBean();
		}
    	// A non-null result is the path to go to instead. The errors gathered on sessionData are
    	// saved so that page can show them, and false makes it a forward rather than a redirect.
    	String msg = AuthUtil.checkLogonFunctionPopup(sessionData, request, "MIREPORT");		
    	if (msg!=null) {
	        saveErrors(request, sessionData.getErrors());
        	return(new ActionForward(msg, false));
    	}

		log.debug("Entering MIReportInfoAction");

    	String action = request.getParameter("action");

    	if (action.equals("sql")) {
    		
    		/* Print the SQL query for a report - the query is stored in the report bean 
    		 * 
    		 */
    		MIForm miForm = (MIForm) session.getAttribute("MIForm");

    		/* Get hold of the requested report object */
    		String rid = request.getParameter("reportId"); 
    		// The reportId parameter is used as a string key into the context map of the session
    		// MIForm, so it must match that key exactly.
    		ReportContext reportContext = miForm.getReportContextMap().get(rid);
    		
    		ReportWrapperBean rwb = null;
    		if (reportContext!=null) {
    			rwb = reportContext.getReport();
    		}
    		// A missing context and a context without a report both end in 404. Returning null
    		// tells Struts the response is already complete.
    		if (rwb==null) {
    			response.sendError(HttpServletResponse.SC_NOT_FOUND);
    			return null;
    		}
    		
    		/* Build the text of the query */
    		StringBuffer sb = new StringBuffer(2000);

    		// The header is written as a SQL block comment, so the downloaded file can still be
    		// run as it is.
    		sb.append("/*\n");
    		sb.append(" * ").append(rwb.getReportHeader().getReportName()).append("\n");
    		sb.append(" *\n");
    		sb.append(" * ").append(UtilString.getResourceString("mi.text.datasource")).append(": ").append(rwb.getSource().getSourceName()).append("\n");
			if (rwb.getReportView()!=null) {
				sb.append(" * ").append(UtilString.getResourceString("mi.text.view")).append(": ").append(rwb.getReportView().getViewDescription()).append("\n");
			}
    		// H gives an unpadded hour, so a time after nine in the morning prints as 9:05:07, not
    		// 09:05:07.
    		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd H:mm:ss");
    		sb.append(" * ").append(sdf.format(new Date())).append("\n");
    		sb.append(" */\n\n");

    		// reportContext cannot be null here because rwb came from it. The SQL of the last run
    		// is preferred, and checkSql is only asked for SQL when the report has not run yet.
    		sb.append(rwb.getLastSQLQuery() != null ? rwb.getLastSQLQuery() : MIReportGeneratorProcess.checkSql(rwb, sessionData, reportContext.getReportRunMode()));
    		sb.append("\n");
    		
    		/* If we have subqueries, add those too */
    		ReportWrapperBean childRwb = null;
			// Each child is looked up in the related-reports map by its child id. Children that
			// are absent or have no last SQL are skipped silently, with no checkSql fallback as
			// the main report has.
			for (ReportAssociateBean troll : rwb.getAdvancedSubQueryList()) {
				childRwb = rwb.getRelatedReports().get(troll.getChildReportId());
				if (childRwb!=null && childRwb.getLastSQLQuery()!=null) {
		    		sb.append("\n\n/*\n");
		    		sb.append(" * ").append(childRwb.getReportHeader().getReportName()).append("\n");
		    		sb.append(" *\n");
		    		sb.append(" * ").append(UtilString.getResourceString("mi.text.datasource")).append(": ").append(childRwb.getSource().getSourceName()).append("\n");
					if (childRwb.getReportView()!=null) {
						sb.append(" * ").append(UtilString.getResourceString("mi.text.view")).append(": ").append(childRwb.getReportView().getViewDescription()).append("\n");
					}
		    		sb.append(" */\n\n");
		    		sb.append(childRwb.getLastSQLQuery());
		    		sb.append("\n");
					
				}
			}
			
    		
    		// The text is encoded as UTF-8 bytes. The report name gives one file name, while
    		// setSafeFilename sets the fixed name "ReportSql.sql".
    		PDFBean pdfBean = new PDFBean(rwb.getReportHeader().getReportName() + ".sql", sb.toString().getBytes("UTF-8"));
			pdfBean.setContentType("text/plain");
			pdfBean.setSafeFilename("ReportSql.sql");
			pdfBean.setAttachment(true);
			request.setAttribute("PDFBean", pdfBean);

			return mapping.findForward("PDFoutput");
    	}

		log.debug("Exiting MIReportInfoAction with action: " + action);

		return mapping.findForward(action);
    }
}
