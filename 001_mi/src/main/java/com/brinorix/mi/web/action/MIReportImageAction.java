/*
 * Streams one report image or chart straight into the HTTP response. The report wrapper comes from
 * the session MIForm: the dashboard tab, popup, discussion, storyboard or current report is chosen
 * by the mapping path, and its report id must equal the reportId parameter. The bytes come from
 * stored SVG text when svg=true, otherwise from a multi-chart section, otherwise from the named
 * entry of the images map. Any failure is logged, saves an error.process message and forwards to
 * "failure".
 */
package com.brinorix.mi.web.action;

import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.util.BinaryObject;
import com.brinorix.mi.web.form.DashboardTabForm;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.util.Const;
import com.brinorix.util.UtilInteger;

import java.io.BufferedOutputStream;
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

/**
 * Provides access to report charts
 */
public final class MIReportImageAction extends Action {
	private static final String VERSION_ID = "$Id: MIReportImageAction.java,v 1.16 2013/11/08 02:01:11 rroe Exp $";

	static Category LOG = Category.getInstance ( MIReportImageAction.class.getName() );

	/**
	 * Provides access to report charts
	 */
	public ActionForward execute (
			ActionMapping mapping,
			ActionForm form,
			HttpServletRequest request,
			HttpServletResponse response
	) throws IOException, ServletException			{
		HttpSession session = request.getSession();
		LOG.debug("MIReportImageAction entered");

		// The form is taken from the session, not from the request's form parameter.
		MIForm aForm = (MIForm)session.getAttribute("MIForm");

		ReportWrapperBean rwb = null;
		String attName = null;
		String contentType = null;

		byte[] bytes = null;
		try {
		
			// A missing or non-numeric reportId throws here and is handled by the catch block
			// below.
			Integer rid = Integer.valueOf(request.getParameter("reportId"));
			String imgName = request.getParameter("img");
			if(rid == null || Const.ZERO.equals(rid))
				throw new Exception("ReportId not specified. Query string: " + request.getQueryString());
			
			if ("/MIDashImage".equals(mapping.getPath()))
			{
				DashboardTabForm dtf = aForm.getCurrentTab();
				if (dtf != null)
				{
					rwb = dtf.getReport(rid);
				}
			}
			else if ("/MIPopupImage".equals(mapping.getPath()))
			{
				rwb = aForm.getPopupRwb();
			}
			else if ("/MIDiscussionImage".equals(mapping.getPath()))
			{
				rwb = aForm.getRwb();
			}
			else if ("/MIStoryboardImage".equals(mapping.getPath()))
			{
				// When the storyboard does not hold the report, the popup report is tried; the id
				// check further down still applies.
				rwb = aForm.getSso().getReportWrapperBean(rid);
				if(rwb == null)
					rwb = aForm.getPopupRwb();
			}
			else
			{
				// The default path uses the current report, or else the main one, and when the id
				// differs it looks the report up among the related reports.
				rwb = aForm.getCurrentRwb();
				if (rwb == null)
				{
					rwb = aForm.getRwb();
				}
				if (!rid.equals(rwb.getReportHeader().getReportId()))				
					rwb = rwb.getRelatedReports().get(rid);
					
			}
			// Any wrapper whose header id differs from the requested id is rejected, including a
			// popup fallback that belongs to another report.
			if (rwb != null && !rid.equals(rwb.getReportHeader().getReportId()))				
				rwb = null;
				
			if (rwb == null)   {
				// @error cannot find ReportWrapperBean
				throw new Exception("Report not found. Query string: " + request.getQueryString());
			}
			// With svg=true, the stored SVG text is sent encoded as UTF-8.
			if ("true".equals(request.getParameter("svg"))) {
				bytes = ((String)rwb.getSvgImages().get(imgName)).getBytes("UTF-8");
				request.setAttribute("ContentType", "image/svg+xml");	
			}
			else {
				// When multiChartId yields a value, the chart for that id and section is fetched,
				// with Const.ZERO given as the fallback for reportSection.
				Integer multiChartId = UtilInteger.TryParse(request.getParameter("multiChartId"));
				if (null != multiChartId) {
					Integer section = UtilInteger.TryParse(request.getParameter("reportSection"), Const.ZERO);
					bytes = rwb.getChartImageData(section, multiChartId);
					if (null != bytes) {
						request.setAttribute("ContentType", rwb.getChartImageMimeType(section, multiChartId.intValue()));
					}
				}
				// When no chart bytes were found, the named image is used instead.
				if (null == bytes)
				{
					Object that = rwb.getImages().get(imgName);
					// A BinaryObject entry brings its own MIME type, while a raw byte[] entry
					// leaves the content type unset.
					if ( that instanceof BinaryObject )
					{
						bytes = (byte[])((BinaryObject)rwb.getImages().get(imgName)).getBinaryData();
                        String mimeType = ((BinaryObject)rwb.getImages().get(imgName)).getMimeType();
                        request.setAttribute("ContentType", mimeType);
					}
					else if (that instanceof byte[])
						bytes = (byte[])rwb.getImages().get(imgName);
				}
			}
			// A missing image is turned into the same failure path as a missing report.
			if(bytes == null)   {
				// @error cannot find image name in ReportWrapperBean
				throw new Exception("Image not found. Query string: " + request.getQueryString());
			}
		}
		catch(Exception e) {
			e.printStackTrace();
			LOG.warn(e);
			ActionErrors errors = new ActionErrors();
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process"));
			saveErrors(request, errors);
			return (mapping.findForward("failure"));
		}
		request.setAttribute("ImageData", bytes);
		bytes = (byte[]) request.getAttribute("ImageData");
		// The content type is set only when a source supplied one.
		String contentTypeAttribute = (String) request.getAttribute("ContentType");
		if (contentTypeAttribute != null)
			response.setContentType(contentTypeAttribute);
		
		// The stream is buffered with 32500 bytes.
		BufferedOutputStream outs = new BufferedOutputStream(response.getOutputStream(), 32500);
	
		if (bytes != null && bytes != null) {
			outs.write(bytes);
			outs.flush();
		}
		LOG.debug("MIReportImageAction exiting");
		// Returning null tells Struts that the response has already been written.
		return null;

	}
    
}
